package app.core.io;

/**
 * Byte buffer read as a whole or block by block, with lookup by value.
 */
public interface Buffer
{
    public int read(byte[] buf, int off, int len);

    public byte[] getBlock(int index);

    public int readBlock(int index, byte[] buf, int off, int len);

    public int size();

    public int capacity();

    public int count();

    public int find(int val);
}
