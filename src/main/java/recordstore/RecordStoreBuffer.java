package recordstore;

import app.core.io.Buffer;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * One open RMS record store seen as a Buffer. Record ids start at 1. Write results: 0 for
 * success, -3 when the store is full, -2 for any other failure.
 */
public final class RecordStoreBuffer implements Buffer
{
    private RecordStore store;
    private final String name;

    RecordStoreBuffer(RecordStore store) throws RecordStoreException
    {
        this.store = store;
        this.name = store.getName();
    }

    public final int addRecord(byte[] buf, int off, int len)
    {
        try
        {
            store.addRecord(buf, off, len);
            return 0;
        }
        catch (RecordStoreFullException e)
        {
            return -3;
        }
        catch (Exception e)
        {
            return -2;
        }
    }

    /**
     * Null for a missing or empty record.
     */
    public final byte[] read(int index)
    {
        try
        {
            return store.getRecord(index);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public final int setRecord(int index, byte[] buf, int off, int len)
    {
        try
        {
            store.setRecord(index, buf, off, len);
            return 0;
        }
        catch (RecordStoreFullException e)
        {
            return -3;
        }
        catch (Exception e)
        {
            return -2;
        }
    }

    public final int size()
    {
        try
        {
            return store.getNumRecords();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public final int close()
    {
        try
        {
            store.closeRecordStore();
            return 0;
        }
        catch (Exception e)
        {
            return -2;
        }
    }

    /**
     * Closes the store and deletes it with all its records.
     */
    public final int destroy()
    {
        close();
        try
        {
            RecordStore.deleteRecordStore(name);
            return 0;
        }
        catch (Exception e)
        {
            return -2;
        }
    }

    /**
     * Size in bytes of one record; 0 when it is missing.
     */
    public final int getRecordSize(int index)
    {
        try
        {
            return store.getRecordSize(index);
        }
        catch (InvalidRecordIDException e)
        {
            return 0;
        }
        catch (Exception e)
        {
            return 0;
        }
    }
}
