/*
 * Base state object whose abstract init runs from the constructor, before subclass field
 * initializers.
 */
package unnamed;

public abstract class ReusableState {

    public int left = 0, top = 0;

    public byte state;

    public abstract void init();

    public ReusableState() {
        init();
    }

}
