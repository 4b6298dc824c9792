package app.core.io;

/**
 * Named collection of record stores; openStore creates a missing one only when asked.
 */
public interface Bundle
{
    public Buffer openStore(String name, boolean createIfMissing);

    public int delete(String name);

    public String[] list();
}
