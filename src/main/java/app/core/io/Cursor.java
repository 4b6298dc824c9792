package app.core.io;

/**
 * Loads an int buffer, hands out Counters by key, and steps forward.
 */
public interface Cursor
{
    void open(int[] buffer);

    void close();

    Counter getCounter(int key);

    void start();
}
