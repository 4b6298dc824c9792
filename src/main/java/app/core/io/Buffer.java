package app.core.io;

/**
 * Record store: records are added, read and overwritten by index, counted, sized and closed.
 */
public interface Buffer
{
    public int addRecord(byte[] buf, int off, int len);

    public byte[] read(int index);

    public int setRecord(int index, byte[] buf, int off, int len);

    public int size();

    public int close();

    public int destroy();

    public int getRecordSize(int val);
}
