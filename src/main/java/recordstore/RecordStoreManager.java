package recordstore;

import app.core.io.Buffer;
import app.core.io.Bundle;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The device's record-store Bundle (RMS): opens named stores as RecordStoreBuffer, deletes and
 * lists them. Results follow the file-system Bundle: 0 for success, -2 for failure.
 */
public final class RecordStoreManager implements Bundle
{
    public RecordStoreManager()
    {
    }

    /**
     * Returns null when the store does not exist (and createIfMissing is false) or cannot be
     * opened.
     */
    public final Buffer openStore(String name, boolean createIfMissing)
    {
        try
        {
            return new RecordStoreBuffer(RecordStore.openRecordStore(name, createIfMissing));
        }
        catch (RecordStoreNotFoundException e)
        {
            return null;
        }
        catch (RecordStoreException e)
        {
            return null;
        }
    }

    public final int delete(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
            return 0;
        }
        catch (RecordStoreException e)
        {
            return -2;
        }
    }

    public final String[] list()
    {
        return RecordStore.listRecordStores();
    }
}
