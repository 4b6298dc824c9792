package app.ui.layout;

/**
 * A component that sizes its parts from the size of the container it is shown in.
 */
public interface LayoutHost {
    /** The container is now width x height. */
    void setContainerSize(int width, int height);
}
