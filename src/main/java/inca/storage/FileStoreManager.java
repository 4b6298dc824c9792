/*
 * Keeps a name-keyed table of open FileRecordStore objects in one directory, so opening a name
 * again shares the same store and raises its open count instead of opening the files twice. Stores
 * remove themselves through removeStore on final close or delete. list derives store names from
 * the ".bin" files in the directory.
 */
package inca.storage;

import app.core.io.Buffer;
import app.core.io.Bundle;
import app.lookup.DebugLog;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileStoreManager implements Bundle {

    private String directory;
    private Hashtable openStores;

    public FileStoreManager(String storeDirectory) {
        if (storeDirectory == null) {
            // A null directory falls back to the platform's private file directory property.
            this.directory = System.getProperty("fileconn.dir.private");
        } else {
            this.directory = storeDirectory;
        }
        this.openStores = new Hashtable();
    }

    /**
     * Returns null when opening fails, including when create is false and no store exists.
     */
    public final Buffer openStore(String storeName, boolean create) {
        FileRecordStore store = null;
        Object existing;
        if ((existing = this.openStores.get(storeName)) != null) {
            (store = (FileRecordStore) existing).openCount++;
            return store;
        } else {
            try {
                (store = new FileRecordStore()).open(storeName, create, this);
                // Registered only after open succeeds, so a failed open leaves no entry.
                this.openStores.put(storeName, store);
            } catch (Exception e) {
                (new StringBuffer()).append("got exception:").append(e.getClass().toString()).append(", message:").append(e.getMessage()).toString();
                DebugLog.flush();
                return null;
            }

            return store;
        }
    }

    /**
     * Opens without create just to get the store, undoes that extra count, then deletes; -2
     * results when the store does not exist or when other handles keep it open, since delete then
     * throws.
     */
    public final int delete(String storeName) {
        FileRecordStore store;
        try {
            if ((store = (FileRecordStore) this.openStore(storeName, false)) != null) {
                --store.openCount;
                store.delete();
                return 0;
            }
        } catch (Exception e) {
            (new StringBuffer()).append("got exception:").append(e.getClass().toString()).append(", message:").append(e.getMessage()).toString();
            DebugLog.flush();
        }

        return -2;
    }

    /**
     * Returns null when the directory cannot be opened or listed; otherwise one name per ".bin"
     * entry.
     */
    public final String[] list() {
        Vector names = new Vector(10);
        String[] result = null;
        FileConnection connection = null;

        try {
            connection = (FileConnection) Connector.open(this.directory, 3);
            Enumeration entries = connection.list();

            int i;
            while(entries.hasMoreElements()) {
                String entry;
                if ((entry = (String)entries.nextElement()).endsWith(".bin")) {
                    // Cuts at the last dot, so "scores.bin" becomes "scores".
                    names.addElement(entry.substring(0, entry.lastIndexOf('.')));
                }
            }

            result = new String[names.size()];

            for(i = 0; i < names.size(); ++i) {
                result[i] = (String)names.elementAt(i);
            }
        } catch (IOException e) {
        } catch (Exception e) {
            result = null;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    public final String getDirectory() {
        return this.directory;
    }

    protected final void removeStore(String storeName) {
        this.openStores.remove(storeName);
    }
}
