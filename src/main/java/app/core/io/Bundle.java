package app.core.io;

/**
 * Named collection of buffers; openBuffer creates a missing one only when asked.
 */
public interface Bundle
{
    public Buffer openBuffer(String name, boolean createIfMissing);

    public int getId(String name);

    public String[] getNames();
}
