/*
 * Wraps the MIDP RecordStore calls so that failures become status codes or a null handle instead
 * of exceptions. getStoreStatus gives 0 when the store opens, -1 when it does not exist and -2 on
 * any other error. openStore returns null on any error, and deleteStore returns 0 or -2.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStoreAccess {
    public final int getStoreStatus(String name) {
        int status = 0;

        try {
            RecordStore store;
            (store = RecordStore.openRecordStore(name, false)).closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            status = -1;
        } catch (Exception e) {
            status = -2;
        }

        return status;
    }

    public final RecordHandle openStore(String name, boolean create) {
        RecordHandle handle = null;

        try {
            RecordStore store = RecordStore.openRecordStore(name, create);
            handle = new RecordHandle(store, name);
        } catch (Exception e) {
        }

        return handle;
    }

    public final int deleteStore(String name) {
        int status = 0;

        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            status = -2;
        }

        return status;
    }
}
