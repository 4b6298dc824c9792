package app.core.io;

/**
 * Loads an int buffer, hands out Counters by key, and steps forward.
 */
public interface Cursor
{
    void update(int[] buffer);

    void clear();

    Counter get(int key);

    void advance();
}
