/*
 * Declares mode access, activation, saved-state lookup, clearing and updating for a controller.
 */
package unnamed;

public interface Controller
{
    void setMode(int mode);

    void activate();

    int getMode();

    int indexOf(SavedState state);

    int clear();

    void update();
}
