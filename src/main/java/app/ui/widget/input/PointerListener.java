package app.ui.widget.input;

/**
 * A component that takes pointer input for itself, such as a popup that claims every point while
 * it is shown and closes on a release outside its bounds (SearchFiltersComponent).
 */
public interface PointerListener {

    /** True while all pointer input goes to this component. */
    boolean isModal();

    void onPointerPressed(int x, int y);

    void onPointerReleased(int x, int y);
}
