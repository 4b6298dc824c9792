package app.ui.widget.event;

/**
 * Selection listener of a list model: called after the selected index moved from oldIndex to
 * newIndex.
 */
public interface Movable {
    void onSelectionChanged(int oldIndex, int newIndex);
}
