package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads and writes resources kept in record stores.
 */
public final class ResourceStoreManager {

    /**
     * Must be set with setStore before any other method here is used.
     */
    private static RecordStoreAccess store;

    // API
    public static void setStore(RecordStoreAccess store) {
        ResourceStoreManager.store = store;
    }

    public static void readVersion(PreferenceStore resource) {
        byte[] content;
        String text = null;

        try {

            // Open or create store
            resource.store =
                ResourceStoreManager.store.openStore(resource.getName(), true);
            // A store with no non-empty version in record 1 is rebuilt empty.
            if (!ResourceStoreManager.hasVersion(resource.store)) ResourceStoreManager.clearResource(resource);

            // Retrieve version string
            content = resource.store.readRecord(1);
            if (content != null) {
                DataInputStream dis =
                    new DataInputStream(new ByteArrayInputStream(content));
                text = dis.readUTF();
                dis.close();
            }

            // Retrieve initial value for version string
            if (text == null) {
                String fileName =
                    "/" +
                     resource.getName() +
                      ".ver";
                InputStream is =
                    resource.getClass().getResourceAsStream(fileName);

                // Read and close
                if (is != null) {

                    // Read version string
                    DataInputStream dis = new DataInputStream(is);
                    text = dis.readUTF();
                    is.close();
                }
            }
            resource.setValue(text);
        }

        // Silently recover from MIDLet internal error
        // We reset the resource (almost invisible user impact).
        catch (Exception e) {
            // On any failure the resource ends up with no keys.
            resource.keys = new String[0];
            resource.count = 0;
        }
    }

    public static Hashtable readIndex(String storeName) {
        RecordHandle rs = null;
        Hashtable entries = null;

        try {

            // Open existing store
            if ((rs = ResourceStoreManager.store.openStore(storeName, false)) != null) {
                entries = ResourceStoreManager.buildIndex(rs);
            }
        }

        // Silently recover from MIDLet internal error
        catch (Exception e) {}
        if (rs != null) rs.release();
        // Null means the store is missing or reading failed.
        return entries;
    }

    /**
     * Read a byte array (or null) given its Record Store entry.
     * @param storeName, the record store entry
     * @param keyName, the key entry inside the store
     * @return the byte array or null
     */
    public static byte[] readEntry(String storeName, String keyName) {
        byte[] data = null;
        RecordHandle store = null;

        try {
            Integer index;
            Hashtable entries;
            if ((store = ResourceStoreManager.store.openStore(storeName, false)) != null) {
                entries = ResourceStoreManager.buildIndex(store);

                // Read and close
                if ((index = (Integer)entries.get(keyName)) != null) {
                    // Record numbers come from the index built on records 2 and up.
                    data = store.readRecord(index.intValue());
                }
            }
        }

        // Silently recover from MIDLet internal error
        catch (Exception e) {}

        if (store != null) store.release();
        return data;
    }

    /**
     * Directly read a byte array at given index inside Record store.
     * @param storeName, the record store entry
     * @param imageEntry, the record index inside the store
     * @return the byte array content
     */
    public static byte[] readEntryAt(String storeName, int imageEntry) {
        byte[] data = null;
        RecordHandle store = null;

        // Read and close
        if ((store = ResourceStoreManager.store.openStore(storeName, false)) != null) {
            data = store.readRecord(imageEntry);
        }
        if (store != null) store.release();
        return data;
    }


    private static Hashtable buildIndex(RecordHandle store) throws IOException {
        int indexLength;
        byte[] index;
        DataInputStream dis;
        Hashtable entries;
        String hstring;

        int keyCount;
        int keyIndex;
        int i;

        keyCount = store.size();
        // Content records start at 3, so the key count is size minus 2. A store of size 5 gives 3
        // keys.
        indexLength = keyCount - 3 + 1;
        // Sized at about 10/7 of the key count so the table stays under about 70% full.
        entries = new Hashtable((indexLength * 10) / 7);

        // Load index: record 2 holds the keys, content records start at 3
        if ((index = store.readRecord(2)) != null) {
            dis = new DataInputStream(new ByteArrayInputStream(index));
            for (i = 0; i < indexLength; i++) {
                hstring = dis.readUTF();

                // Use indexRank to compute storeRank when reading
                keyIndex = i + 3;
                // The key at position i maps to record i + 3.
                entries.put(hstring, new Integer(keyIndex));
            }
            dis.close();
        }
        return entries;
    }

    public static void fillBuffer(RecordHandle rs, byte[] buffer, int index) {

        // Pad the store with empty records up to the target index
        int result = 0;
        // Slot index maps to record index + 3. Index 0 is record 3.
        int target = index + 3;
        for (int storeSize = rs.size();
              (storeSize < target) && ((result = rs.readInto(null, 0, 0)) == 0); storeSize++) {
        }

        // Write the buffer at the target index
        if (result == 0) result = rs.readInto(target, buffer, 0, buffer.length);
        // A result of -3 marks the app as done. Any other failure is dropped.
        if ((result != 0) && (result == -3)) AppState.getInstance().done = true;
    }

    public static boolean exists(String resourceName) {
        RecordHandle store = null;
        boolean exists = false;

        try {
            if ((store = ResourceStoreManager.store.openStore(resourceName, false)) != null) {
                exists = ResourceStoreManager.hasVersion(store);
            }
        }

        // Silently recover from MIDLet internal error
        catch (Exception e) {}
        if (store != null) store.release();

        return(exists);
    }

    // === INTERNAL STATIC METHODS ===
    // internals
    private static boolean hasVersion(RecordHandle store) {
        byte[] content;
        DataInputStream dis;
        String version;
        boolean exists = false;

        try {

            // Read string version
            if ((content = store.readRecord(1)) != null) {
                dis = new DataInputStream(new ByteArrayInputStream(content));
                version = dis.readUTF();
                dis.close();

                // An empty version string counts as no version.
                if (version.length() > 0) exists = true;
            }
        }

        // Silently recover from MIDLet internal error
        catch (Exception e) {}

        return exists;
    }

    public static void clearResource(PreferenceStore resource) {
        boolean cleared = false;
        String errorText;
        try {

            // Release and delete the store, then recreate it empty
            if (!resource.modified) {
                if ((resource.store.release() == 0) &&
                     (ResourceStoreManager.store.deleteStore(resource.getName()) == 0)) {
                    resource.store =
                        ResourceStoreManager.store.openStore(resource.getName(), true);

                    if (resource.store != null) {

                        // Clear version
                        resource.store.readInto(null, 0, 0);

                        // Clear keys
                        resource.store.readInto(null, 0, 0);

                        // Clear values
                        resource.store.readInto(null, 0, 0);

                        // Mark resource as modified
                        resource.modified = true;
                        cleared = true;
                    }
                }
                // Any failed step throws, so the caller knows the store may be gone or half built.
                if (!cleared) {
                    errorText = "ResourceStoreManager.clearResourceRMS: RMS " + resource.getName() + " failed to clear";
                    throw new Exception(errorText);
                }
            }
        }

        // Pass any failure on to the caller without declaring it
        catch (Throwable t) {
            // Passes checked exceptions through without declaring them. Callers may get any
            // Throwable.
            throw ResourceStoreManager.<RuntimeException>rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
