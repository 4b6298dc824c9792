package app.core.io;

/**
 * Key/value preferences with a bulk load and a per-key clear.
 */
public interface Preferences
{
    public void load();

    public void clear(String key);

    public void put(String key, String val);
}
