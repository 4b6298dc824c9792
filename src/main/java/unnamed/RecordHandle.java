/*
 * Wraps an RMS RecordStore and turns exceptions into return codes: 0 on success, -3 when the store
 * is full, -2 for any other failure. Reads return null, and counts and sizes return 0, when they
 * fail. Several methods only forward under other names: the three-argument write and readInto go
 * to append, the indexed readInto to the indexed write, flush and release to close, and readRecord
 * to read.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordHandle {
    private RecordStore store;

    
    public RecordHandle(RecordStore store, String uniqueId) {
        this.store = store;
    }

    
    /**
     * Replaces the contents of the existing record id; it does not add one.
     */
    public final int write(int id, byte[] data, int off, int length) {
        int err = 0;
        try {
            this.store.setRecord(id, data, off, length);
        } catch (RecordStoreFullException e) {
            err = -3;
        } catch (Exception e) {
            err = -2;
        }
        return err;
    }
    
    public final int close() {
        int err = 0;
        try {
            this.store.closeRecordStore();
        } catch (Exception e) {
            err = -2;
        }
        return err;
    }

    /** Adds a record (the same as append). */
    public final int write(byte[] data, int off, int length) {
        return append(data, off, length);
    }

    /** Ends the use of the handle: the store is closed, which commits it. */
    public final int flush() {
        return close();
    }

    public final int append(byte[] data, int off, int length) {
        int err = 0;
        try {
            this.store.addRecord(data, off, length);
        } catch (RecordStoreFullException e) {
            err = -3;
        } catch (Exception e) {
            err = -2;
        }
        return err;
    }

    /**
     * A null result cannot be told apart from a failed read.
     */
    public final byte[] read(int id) {
        byte[] ret = null;
        try {
            ret = this.store.getRecord(id);
        } catch (Exception e) {
        }
        return ret;
    }

    public final int size() {
        int ret = 0;
        try {
            ret = this.store.getNumRecords();
        } catch (Exception e) {
        }
        return ret;
    }
    
    /**
     * index is a record id; 0 is returned both for an empty record and on failure.
     */
    public final int getRecordSize(int index) {
        int ret = 0;
        try {
            ret =this.store.getRecordSize(index);
        } catch (Exception e) {
        }
        return ret;
    }

    // Names the resource store uses for the same operations.

    public final byte[] readRecord(int id) {
        return read(id);
    }

    public final int release() {
        return close();
    }

    /** Adds a record (same as append). */
    public final int readInto(byte[] data, int off, int length) {
        return append(data, off, length);
    }

    /** Sets a record (same as write). */
    public final int readInto(int id, byte[] data, int off, int length) {
        return write(id, data, off, length);
    }
}
