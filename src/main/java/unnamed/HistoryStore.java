/*
 * Keeps a most-recent-first list of up to 15 data items and three most-recent-first string lists
 * (URLs, titles, queries, 15 each), and persists them in one record store: record 1 holds a
 * version int, the current URL and the items, and record 2 holds the three lists. Nothing is read
 * until the first getCurrentUrl call, which loads both records or, when they can't be read,
 * deletes the store and recreates it empty. Changes to items or the current URL set dirty, changes
 * to the lists set modified, and save writes only the record whose flag is set. setStoreAccess
 * must be called before any load, save or migration.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class HistoryStore {
    /**
     * An empty string stands for no current URL, and getCurrentUrl reports it as null;
     * setCurrentUrl and addEntry store "" in place of null.
     */
    private static String currentUrl = "";
    private static int entryCount = 0;
    /**
     * Slots 0..entryCount-1 are valid, and slot 0 is the most recent; the length 15 is the cap
     * that addEntry and the loaders rely on.
     */
    private static DataItem[] entries = new DataItem[15];
    /**
     * Set when the items or the current URL change; save rewrites record 1 only while it is set,
     * and modified plays the same part for record 2.
     */
    private static boolean dirty = false;
    private static int urlCount = 0;
    private static int titleCount = 0;
    private static int queryCount = 0;
    private static String[] urlHistory = new String[15];
    private static String[] titleHistory = new String[15];
    private static String[] queryHistory = new String[15];
    private static boolean modified = false;
    private static boolean needsLoad = true;
    private static RecordStoreAccess storeAccess;

    public static final void setStoreAccess(RecordStoreAccess access) {
        storeAccess = access;
    }

    /**
     * Returns true when either record was due to be written. The handle opened by saveEntries is
     * passed to saveLists, so both records go through one open store, and it is closed once at the
     * end.
     */
    public static final boolean save() {
        boolean saved = false;
        RecordHandle handle = null;
        if (dirty) {
            handle = saveEntries(null);
            saved = true;
        }

        if (modified) {
            handle = saveLists(handle);
            saved = true;
        }

        if (handle != null) {
            try {
                handle.close();
            } catch (Exception e) {
            }
        }

        // Marks the data as loaded, so a later getCurrentUrl does not read the store back over
        // what is in memory.
        needsLoad = false;
        return saved;
    }

    public static final String getCurrentUrl() {
        if (needsLoad) {
            needsLoad = false;
            RecordHandle handle = storeAccess.openStore("polaris_history", false);
            // A store that can't be opened is recreated empty only when getStoreStatus reports -1
            // (not found); any other failure leaves the store untouched and the in-memory defaults
            // in place.
            if (handle == null) {
                if (storeAccess.getStoreStatus("polaris_history") == -1) {
                    resetStore();
                }
            } else {
                boolean loaded;
                // The lists are read only after the items have loaded; a failure in either step
                // wipes memory, deletes the store and rebuilds it empty.
                if (loaded = loadEntries(handle)) {
                    loaded = loadLists(handle);
                }

                handle.close();
                if (!loaded) {
                    clearAll();
                    resetStore();
                }
            }
        }

        String url;
        if ((url = currentUrl) != null && url.length() <= 0) {
            url = null;
        }

        return url;
    }

    public static final void setCurrentUrl(String url) {
        currentUrl = url == null ? "" : url;
        dirty = true;
    }

    /**
     * Returns a trimmed copy, or null rather than an empty array when there are no items.
     */
    public static final DataItem[] getEntries() {
        DataItem[] result = null;
        if (entryCount > 0) {
            result = new DataItem[entryCount];
            System.arraycopy(entries, 0, result, 0, entryCount);
        }

        return result;
    }

    public static final boolean addEntry(DataItem item) {
        // Items of type -1, 14, 12 or 11 are ignored and give false. The stored object is
        // item.duplicate(), which is matched against existing items with isSameAs.
        if (item.type != -1 && item.type != 14 && item.type != 12 && item.type != 11) {
            int found = -1;
            DataItem copy = item.duplicate();

            for(int i = 0; i < entryCount; ++i) {
                if (entries[i].isSameAs(copy)) {
                    found = i;
                    break;
                }
            }

            // Known entries move to the front, new ones are inserted there, dropping the oldest when full
            if (found > 0) {
                // Example: with items [A,B,C] and a match for C at slot 2, A and B shift to slots
                // 1..2 and the copy takes slot 0, giving [C',A,B]. A match already at slot 0
                // leaves the array as it is.
                System.arraycopy(entries, 0, entries, 1, found);
                entries[0] = copy;
                dirty = true;
            } else if (found < 0) {
                // When all 15 slots are used, the count is lowered first, so the shift overwrites
                // the oldest item in slot 14.
                if (entryCount == entries.length) {
                    --entryCount;
                }

                if (entryCount > 0) {
                    System.arraycopy(entries, 0, entries, 1, entryCount);
                }

                entries[0] = copy;
                ++entryCount;
                dirty = true;
            }

            String label;
            if ((label = copy.label) == null) {
                label = "";
            }

            // The result is true only when the item's label, with null read as "", differs from
            // the current URL, which the label then replaces.
            boolean changed = false;
            if (!label.equals(currentUrl)) {
                currentUrl = label;
                dirty = true;
                changed = true;
            }

            return changed;
        } else {
            return false;
        }
    }

    /**
     * Precondition: index lies in 0..entryCount-1. Later items move down one slot and keep their
     * order.
     */
    public static final void removeEntry(int index) {
        for(int i = index; i < entryCount - 1; ++i) {
            entries[i] = entries[i + 1];
        }

        --entryCount;
        dirty = true;
    }

    /**
     * The three list getters return a copy trimmed to the count, or null when the list is empty.
     */
    public static final String[] getUrlHistory() {
        if (urlCount <= 0) {
            return null;
        } else {
            String[] result = new String[urlCount];
            System.arraycopy(urlHistory, 0, result, 0, urlCount);
            return result;
        }
    }

    public static final String[] getTitleHistory() {
        if (titleCount <= 0) {
            return null;
        } else {
            String[] result = new String[titleCount];
            System.arraycopy(titleHistory, 0, result, 0, titleCount);
            return result;
        }
    }

    public static final String[] getQueryHistory() {
        if (queryCount <= 0) {
            return null;
        } else {
            String[] result = new String[queryCount];
            System.arraycopy(queryHistory, 0, result, 0, queryCount);
            return result;
        }
    }

    /**
     * Ignores null and strings of two characters or fewer. Matching uses equals, and a match moves
     * to the front. A new title is inserted at the front, and when 15 are held the oldest falls
     * off. A match already at slot 0 changes nothing.
     */
    public static final void addTitle(String title) {
        if (title != null && title.length() > 2) {
            int found = -1;

            for(int i = 0; i < titleCount; ++i) {
                if (titleHistory[i].equals(title)) {
                    found = i;
                    break;
                }
            }

            if (found > 0) {
                System.arraycopy(titleHistory, 0, titleHistory, 1, found);
                titleHistory[0] = title;
                modified = true;
                return;
            }

            if (found < 0) {
                if (titleCount == titleHistory.length) {
                    --titleCount;
                }

                if (titleCount > 0) {
                    System.arraycopy(titleHistory, 0, titleHistory, 1, titleCount);
                }

                titleHistory[0] = title;
                ++titleCount;
                modified = true;
            }
        }

    }

    /**
     * Follows the same most-recent-first rules as addTitle, applied to the URL list.
     */
    public static final void addUrl(String url) {
        if (url != null && url.length() > 2) {
            int found = -1;

            for(int i = 0; i < urlCount; ++i) {
                if (urlHistory[i].equals(url)) {
                    found = i;
                    break;
                }
            }

            if (found > 0) {
                System.arraycopy(urlHistory, 0, urlHistory, 1, found);
                urlHistory[0] = url;
                modified = true;
                return;
            }

            if (found < 0) {
                if (urlCount == urlHistory.length) {
                    --urlCount;
                }

                if (urlCount > 0) {
                    System.arraycopy(urlHistory, 0, urlHistory, 1, urlCount);
                }

                urlHistory[0] = url;
                ++urlCount;
                modified = true;
            }
        }

    }

    /**
     * Follows the same most-recent-first rules as addTitle, applied to the query list.
     */
    public static final void addQuery(String query) {
        if (query != null && query.length() > 2) {
            int found = -1;

            for(int i = 0; i < queryCount; ++i) {
                if (queryHistory[i].equals(query)) {
                    found = i;
                    break;
                }
            }

            if (found > 0) {
                System.arraycopy(queryHistory, 0, queryHistory, 1, found);
                queryHistory[0] = query;
                modified = true;
                return;
            }

            if (found < 0) {
                if (queryCount == queryHistory.length) {
                    --queryCount;
                }

                if (queryCount > 0) {
                    System.arraycopy(queryHistory, 0, queryHistory, 1, queryCount);
                }

                queryHistory[0] = query;
                ++queryCount;
                modified = true;
            }
        }

    }

    /**
     * Record 1 is read as an int that is ignored, the current URL as UTF, an item count, and then
     * each item as a type byte followed by its own data. A count above 15 throws on slot 15 and,
     * like any read error, ends in the catch, which resets the count to 0.
     */
    private static final boolean loadEntries(RecordHandle handle) {
        if (handle == null) {
            return false;
        } else {
            dirty = false;

            try {
                byte[] data = handle.read(1);
                DataInputStream in;
                (in = new DataInputStream(new ByteArrayInputStream(data))).readInt();
                currentUrl = in.readUTF();
                entryCount = in.readInt();

                for(int i = 0; i < entryCount; ++i) {
                    byte kind;
                    DataItem entry;
                    // The type byte chooses the class: 13 gives DetailedAddressItem, 15 gives
                    // GroupContact, and any other value gives an AddressItem built with that byte.
                    if ((kind = in.readByte()) == 13) {
                        entry = new DetailedAddressItem();
                    } else if (kind == 15) {
                        entry = new GroupContact();
                    } else {
                        entry = new AddressItem(kind);
                    }

                    entry.read(in, true, 1);
                    entries[i] = entry;
                }

                in.close();
                return true;
            } catch (Exception e) {
                entryCount = 0;
                return false;
            }
        }
    }

    /**
     * Opens the store itself, whatever handle is passed, then rewrites record 1 with version 2 in
     * the layout loadEntries reads. Errors are absorbed, and the handle, which may be null, is
     * returned so that save can reuse it and close it.
     */
    private static final RecordHandle saveEntries(RecordHandle handle) {
        dirty = false;

        try {
            handle = storeAccess.openStore("polaris_history", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (currentUrl == null) {
                currentUrl = "";
            }

            out.writeInt(2);
            out.writeUTF(currentUrl);
            out.writeInt(entryCount);

            for(int i = 0; i < entryCount; ++i) {
                entries[i].write(out, true);
            }

            handle.write(1, bytes.toByteArray(), 0, bytes.size());
            out.close();
        } catch (Exception e) {
        }

        return handle;
    }

    /**
     * Record 2 holds the URL count and URLs, the title count and titles, and the query count and
     * queries. Any error, including a count above 15, resets all three counts to 0 and returns
     * false.
     */
    private static final boolean loadLists(RecordHandle handle) {
        modified = false;
        if (handle == null) {
            return false;
        } else {
            try {
                byte[] data = handle.read(2);
                DataInputStream in;
                urlCount = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt();

                int i;
                for(i = 0; i < urlCount; ++i) {
                    urlHistory[i] = in.readUTF();
                }

                titleCount = in.readInt();

                for(i = 0; i < titleCount; ++i) {
                    titleHistory[i] = in.readUTF();
                }

                queryCount = in.readInt();

                for(i = 0; i < queryCount; ++i) {
                    queryHistory[i] = in.readUTF();
                }

                in.close();
                return true;
            } catch (Exception e) {
                queryCount = 0;
                titleCount = 0;
                urlCount = 0;
                return false;
            }
        }
    }

    /**
     * Reuses the handle from saveEntries when there is one and otherwise opens the store, then
     * writes record 2 in the layout loadLists reads.
     */
    private static final RecordHandle saveLists(RecordHandle handle) {
        modified = false;

        try {
            if (handle == null) {
                handle = storeAccess.openStore("polaris_history", false);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(urlCount);

            int i;
            for(i = 0; i < urlCount; ++i) {
                out.writeUTF(urlHistory[i]);
            }

            out.writeInt(titleCount);

            for(i = 0; i < titleCount; ++i) {
                out.writeUTF(titleHistory[i]);
            }

            out.writeInt(queryCount);

            for(i = 0; i < queryCount; ++i) {
                out.writeUTF(queryHistory[i]);
            }

            handle.write(2, bytes.toByteArray(), 0, bytes.size());
            out.close();
        } catch (Exception e) {
        }

        return handle;
    }

    // Recreates the store with an empty entry record (1) and empty list record (2)
    private static final void resetStore() {
        RecordHandle handle = null;
        try {
            // Each caller first makes sure the store is absent (not found, or deleted by
            // clearAll), so in a fresh RMS store the two appends get record ids 1 and 2.
            handle = storeAccess.openStore("polaris_history", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(2);
            out.writeUTF("");
            entryCount = 0;
            out.writeInt(0);
            handle.append(bytes.toByteArray(), 0, bytes.size());
            // Emptied so that record 2 holds only the three zero counts and not record 1's bytes
            // again.
            bytes.reset();
            titleCount = 0;
            out.writeInt(0);
            urlCount = 0;
            out.writeInt(0);
            queryCount = 0;
            out.writeInt(0);
            handle.append(bytes.toByteArray(), 0, bytes.size());
            handle.close();
        } catch (Exception e) {
            // On failure, the partly built store is deleted rather than left behind.
            if (handle != null) {
                handle.close();
            }
            try {
                storeAccess.deleteStore("polaris_history");
            } catch (Exception e1) {
            }
        }

    }

    /**
     * Zeroes every count and both flags, so save has nothing to write, and deletes the store;
     * needsLoad is left as it is.
     */
    private static void clearAll() {
        queryCount = 0;
        titleCount = 0;
        urlCount = 0;
        entryCount = 0;
        dirty = false;
        modified = false;

        try {
            storeAccess.deleteStore("polaris_history");
        } catch (Exception e) {
        }

    }

    /**
     * Rebuilds the store empty, copies up to 15 items from the legacy store's record 1 (an ignored
     * int, a count, then items read by AddressItem.readFrom), and deletes the legacy store. Items
     * read before an error are kept, because entryCount grows with each item. When the legacy
     * store can't be opened, the size call on null throws into the catch, and nothing is deleted.
     */
    public static void migrateLegacyHistory() {
        clearAll();
        resetStore();
        RecordHandle legacy = null;

        try {
            if ((legacy = storeAccess.openStore("Inca_History", false)).size() > 0) {
                byte[] data = legacy.read(1);
                DataInputStream in;
                (in = new DataInputStream(new ByteArrayInputStream(data))).readInt();
                int count;
                if ((count = in.readInt()) > 15) {
                    count = 15;
                }

                for(int i = 0; i < count; ++i) {
                    entries[entryCount++] = AddressItem.readFrom(in);
                }

                in.close();
            }
        } catch (Exception e) {
        }

        if (legacy != null) {
            try {
                legacy.close();
                storeAccess.deleteStore("Inca_History");
            } catch (Exception e) {
            }
        }

        // The newest migrated item's label becomes the current URL, and record 1 is written at
        // once.
        if (entryCount > 0) {
            currentUrl = entries[0].label;
            dirty = true;
            save();
        }

    }
}
