package app.ui.layout.item;

/**
 * Marker for a child of a SizedLayout row in MODE_EQUAL that keeps its own width: the row's width
 * left after such children is shared by the others.
 */
public interface FixedItem {
}
