/*
 * Stores numbered byte records on the file system in two files, a ".mta" index and a ".bin" data
 * file that records are appended to. Only one stream on the data file is open at a time:
 * switchMode swaps between an appending output stream and a marked input stream that read rewinds
 * and skips forward to reach a record. The index holds recordCount, the data end offset and one
 * long per slot 0..recordCount; it is written on creation, on each switch to writing and on the
 * final close. openCount counts handles shared through FileStoreManager, and only the last close
 * releases the files and unregisters the store.
 */
package inca.storage;

import app.core.io.Buffer;
import app.lookup.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileRecordStore implements Buffer {

    private String name;
    private FileConnection indexFile;
    private FileConnection dataFile;
    private DataInputStream input;
    private OutputStream output;
    private boolean reading = false;
    private int recordCount;
    private int dataOffset;
    private FileStoreManager manager;
    /**
     * 0 means closed, and every record method then fails; FileStoreManager raises it when the same
     * name is opened again.
     */
    protected int openCount = 0;
    // per record: data position in the high 32 bits, length in the low 32 bits; 0 marks an empty slot
    private long[] offsets;

    /**
     * Mode 3 is Connector.READ_WRITE. An existing, readable index leaves the store in read mode;
     * an unreadable one makes the store delete both files and fall through to creation; a missing
     * or unreadable store is created only when create is true, otherwise an exception is thrown.
     */
    public final void open(String storeName, boolean create, FileStoreManager manager) throws Exception {
        this.name = storeName;
        this.indexFile = (FileConnection) Connector.open((new StringBuffer()).append(manager.getDirectory()).append(storeName).append(".mta").toString(), 3);
        this.dataFile = (FileConnection) Connector.open((new StringBuffer()).append(manager.getDirectory()).append(storeName).append(".bin").toString(), 3);
        this.manager = manager;
        this.openCount = 1;
        boolean exists;
        boolean indexLoaded = true;
        if (exists = this.indexFile.exists()) {
            if (indexLoaded = this.loadIndex()) {
                this.input = this.dataFile.openDataInputStream();

                try {
                    // Marking the whole file lets read reset to the start from any position; if
                    // the mark cannot be made, the reset in read fails and read reopens the stream
                    // instead.
                    this.input.mark((int)this.dataFile.fileSize());
                } catch (OutOfMemoryError e) {
                    (new StringBuffer()).append("in switchStreamAndSave(probably mark value to big):").append(e.getClass()).append(" :").append(e.getMessage()).toString();
                }

                this.reading = true;
            } else {
                // unreadable index: drop the store and start over
                this.openCount = 0;
                this.delete();
                this.openCount = 1;
                this.indexFile = (FileConnection) Connector.open((new StringBuffer()).append(manager.getDirectory()).append(storeName).append(".mta").toString(), 3);
                this.dataFile = (FileConnection) Connector.open((new StringBuffer()).append(manager.getDirectory()).append(storeName).append(".bin").toString(), 3);
            }
        }

        if (!exists || !indexLoaded) {
            if (!create) {
                this.dataFile.close();
                this.indexFile.close();
                throw new Exception("Store doesnt exist");
            } else {
                this.indexFile.create();
                this.dataFile.create();
                this.recordCount = 0;
                // Slot 0 is never filled by addRecord, whose first record goes to index 1; 20
                // slots are room for the first 19 records.
                this.offsets = new long[20];
                this.offsets[0] = 0L;
                this.dataOffset = 0;
                this.saveIndex();
                // A fresh file is written from position 0, which matches dataOffset 0.
                this.output = this.dataFile.openOutputStream();
            }
        }
    }

    /**
     * Fills only a slot that is still empty and within 0..recordCount, returning 0; an occupied or
     * out-of-range slot, a closed store or a write error gives -2. Example: dataOffset 100 and
     * length 30 store (100 << 32) | 30 and move dataOffset to 130.
     */
    public final int setRecord(int recordId, byte[] data, int offset, int length) {
        if (this.openCount > 0) {
            try {
                if (recordId <= this.recordCount && this.offsets[recordId] == 0L) {
                    if (this.reading) {
                        this.switchMode();
                    }

                    this.output.write(data, offset, length);
                    this.offsets[recordId] = ((long)this.dataOffset << 32) | (long)length;
                    this.dataOffset += length;
                    return 0;
                }
            } catch (Exception e) {
                (new StringBuffer()).append("got exception:").append(e.getClass().toString()).append(", message:").append(e.getMessage()).toString();
                DebugLog.flush();
            }
        }
        return -2;
    }

    /**
     * Returns 0 when it only drops one shared handle or fully closes, and -2 when already closed
     * or on error.
     */
    public final int close() {
        if (this.openCount > 0) {
            if (this.openCount > 1) {
                --this.openCount;
                return 0;
            }

            try {
                // Only the stream of the current mode is open, so only that one is closed.
                if (!this.reading) {
                    this.output.flush();
                    this.output.close();
                } else {
                    this.input.close();
                }

                // The index is saved while its connection is still open, since it is closed two
                // lines later.
                this.saveIndex();
                this.openCount = 0;
                // Resetting the count makes size report 0 after close.
                this.recordCount = 0;
                this.dataFile.close();
                this.indexFile.close();
                this.manager.removeStore(this.name);
                return 0;
            } catch (Exception e) {
                (new StringBuffer()).append("got exception:").append(e.getClass().toString()).append(", message:").append(e.getMessage()).toString();
                DebugLog.flush();
            }
        }

        return -2;
    }

    /**
     * Appends a record in the next slot, recordCount + 1, and returns 0 rather than the new id.
     * Null bytes still use up a slot but leave its entry 0, so it reads as empty and setRecord can
     * fill it later.
     */
    public final int addRecord(byte[] bytes, int offset, int length) {
        if (this.openCount > 0) {
            try {
                long location = 0L;
                if (this.reading) {
                    this.switchMode();
                }

                int index;
                long position;
                // Grows by 20 once the new index reaches the end, e.g. length 20 and recordCount
                // 19 give index 20, and the array becomes 40 long with the old entries copied.
                if ((index = this.recordCount + 1) >= this.offsets.length) {
                    FileRecordStore store = this;
                    int oldLength;
                    long[] oldOffsets = this.offsets;
                    this.offsets = new long[(oldLength = this.offsets.length) + 20];
                    System.arraycopy(oldOffsets, 0, store.offsets, 0, oldLength);
                }

                if (bytes != null) {
                    this.output.write(bytes, offset, length);
                    position = (long)this.dataOffset << 32;
                    location = position | (long)length;
                    this.dataOffset += length;
                }

                ++this.recordCount;
                this.offsets[index] = location;
                return 0;
            } catch (Exception e) {
                (new StringBuffer()).append("got exception:").append(e.getClass().toString()).append(", message:").append(e.getMessage()).toString();
                DebugLog.flush();
            }
        }

        return -2;
    }

    /**
     * Returns null for a closed store, an out-of-range or empty slot, a short skip or any error,
     * including an array index error from a negative id.
     */
    public final byte[] read(int recordId) {
        if (this.openCount > 0) {
            try {
                if (recordId <= this.recordCount) {
                    if (!this.reading) {
                        this.switchMode();
                    }

                    long location;
                    int size;
                    int position;
                    if ((location = this.offsets[recordId]) != 0L) {
                        // The low 32 bits hold the length and the high 32 the position, e.g. (100
                        // << 32) | 30 gives size 30 and position 100.
                        size = (int)location;
                        position = (int)(location >> 32);

                        try {
                            // reset returns to the mark at the file start; when it fails,
                            // reopening the stream also puts it at position 0.
                            this.input.reset();
                        } catch (IOException e) {
                            (new StringBuffer()).append("stream unable to reset:").append(e.getMessage()).toString();
                            this.input.close();
                            this.input = this.dataFile.openDataInputStream();
                        }

                        // Reads only when the full position was skipped, so a partial skip returns
                        // null rather than wrong bytes.
                        if (position == skipFully(this.input, position)) {
                            byte[] bytes = new byte[size];
                            this.input.readFully(bytes);
                            return bytes;
                        }
                    }
                }
            } catch (Exception e) {
                (new StringBuffer()).append("got exception:").append(e.getClass().toString()).append(", message:").append(e.getMessage()).toString();
                DebugLog.flush();
            }
        }

        return null;
    }

    public final int size() {
        return this.recordCount;
    }

    /**
     * The cast keeps the low 32 bits, the length, so an empty slot, a closed store or an
     * out-of-range id gives 0.
     */
    public final int getRecordSize(int recordId) {
        if (this.openCount > 0) {
            try {
                if (recordId <= this.recordCount) {
                    return (int)this.offsets[recordId];
                }
            } catch (Exception e) {
                (new StringBuffer()).append("got exception:").append(e.getClass().toString()).append(", message:").append(e.getMessage()).toString();
                DebugLog.flush();
            }
        }

        return 0;
    }

    /**
     * Callers must first bring openCount to 0; both files are deleted and closed and the name is
     * removed from the manager.
     */
    protected final void delete() throws Exception {
        if (this.openCount > 0) {
            throw new Exception("Can not delete an open store");
        } else {
            this.indexFile.delete();
            this.indexFile.close();
            this.dataFile.delete();
            this.dataFile.close();
            this.manager.removeStore(this.name);
        }
    }

    /**
     * Layout: int recordCount, int dataOffset, then recordCount + 1 longs, e.g. 3 records give 8 +
     * 4 × 8 = 40 bytes.
     */
    private void saveIndex() throws IOException {
        DataOutputStream stream = this.indexFile.openDataOutputStream();
        try {
            stream.writeInt(this.recordCount);
            stream.writeInt(this.dataOffset);

            for(int i = 0; i <= this.recordCount; ++i) {
                stream.writeLong(this.offsets[i]);
            }

            stream.flush();
        } finally {
            stream.close();
        }
    }

    /**
     * Any IOException, including an EOFException from a short file, makes the caller treat the
     * store as unreadable; 20 spare slots are left for addRecord.
     */
    private boolean loadIndex() throws IOException {
        DataInputStream stream = null;

        try {
            stream = this.indexFile.openDataInputStream();
            this.recordCount = stream.readInt();
            this.dataOffset = stream.readInt();
            this.offsets = new long[this.recordCount + 20];

            for(int i = 0; i <= this.recordCount; ++i) {
                this.offsets[i] = stream.readLong();
            }

            stream.close();
            return true;
        } catch (IOException e) {
            if (stream != null) {
                stream.close();
            }

            return false;
        }
    }

    /**
     * Switching to write opens the output at dataOffset so new records follow the last one, then
     * saves the index; switching to read flushes and closes the output before reopening and
     * marking the input, so read sees the written bytes.
     */
    private void switchMode() throws IOException {
        if (this.reading) {
            this.input.close();
            this.output = this.dataFile.openOutputStream(this.dataOffset);
            this.reading = false;
            this.saveIndex();
        } else {
            this.output.flush();
            this.output.close();
            this.input = this.dataFile.openDataInputStream();

            try {
                this.input.mark((int)this.dataFile.fileSize());
            } catch (OutOfMemoryError e) {
                (new StringBuffer()).append("in switchStreamAndSave(probably mark value to big):").append(e.getClass()).append(" :").append(e.getMessage()).toString();
            }

            this.reading = true;
        }
    }

    // skips up to ten more times when the stream skips fewer bytes than asked
    private long skipFully(InputStream inputStream, int offset) throws IOException {
        long skipped;
        // The returned total is compared with offset by read; a skip of 0 still uses one of the
        // attempts.
        int attempts = 10;
        long step = (skipped = inputStream.skip(offset));
        if (step != offset) {
            int remaining = (int)(offset - step);
            (new StringBuffer()).append(this.name).append(" : skipFully :  still has - ").append(remaining).append(" to read").toString();

            while(remaining > 0 && attempts > 0) {
                step = inputStream.skip(remaining);
                (new StringBuffer()).append(this.name).append(" : skipFully : skippedBytes was - ").append(step).append(" for offset - ").append(remaining).toString();
                skipped += step;
                --attempts;
                remaining = (int)((long)remaining - step);
            }
        }

        return skipped;
    }

    /**
     * Forcing openCount to 1 makes close do the full release even while other handles still share
     * the store.
     */
    public final int destroy() {
        this.openCount = 1;
        return this.close();
    }
}
