package app.ui.widget;

/**
 * A screen whose work finishes in the background: TaskRunner waits until isDone() before it
 * posts the screen's callback.
 */
public interface Job {
    /** True once the work has finished. */
    boolean isDone();
}
