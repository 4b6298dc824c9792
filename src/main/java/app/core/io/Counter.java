package app.core.io;

/**
 * Mutable int holder starting at zero, with no synchronization of its own.
 */
public class Counter
{
    private int value;

    public Counter()
    {
        value = 0;
    }

    public final void setValue(
                           int value)
    {
        this.value = value;
    }

    public final int getValue()
    {
        return this.value;
    }
}
