/*
 * Holds location items in one label-to-item table plus three ordered key lists (contacts under
 * type 60, recent under 62, favorites under 64), along with a pending entry, a self entry and
 * current and tentative selections. Store, remove and selection calls update the lists, set
 * per-list dirty flags and stamp lastChangeTime. saveState turns a change older than 4000 ms into
 * a write and rewrites only the changed list blocks, while loadState rebuilds the lists from the
 * same four blocks. Unresolved entries go to the host for fetching through queueEntry. With
 * USE_UDM_ADDRESS_BOOK on, notifyUdmUpdate sends changes over the host channel, and
 * handleUdmMessage applies server batches and lists back onto the book.
 */
package inca.app.addressbook;

import app.core.io.Bundle;
import app.core.io.Buffer;
import app.core.io.ServerMessage;
import app.core.io.Sender;
import app.core.io.TimerNode;

import app.location2.LocationItem;

import app.map.Tile;

import app.ui.layout.DialogScreen;

import inca.app.PolarisApp;

import inca.app.callbacks.ActionListener;

import inca.app.resources.AppConfigProvider;

import inca.app.flow.UdmChannel;

import inca.app.gui.messaging.SmsSender;

import inca.app.message.BatchMessage;
import inca.app.message.ListMessage;
import inca.app.message.PositionMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps location items by key and in three key lists: contacts, recent entries and favorites.
 * To look up an entry by key use getEntry().
 * Use getKeyList() to get the list of keys for a specific location item type.
 *
 * A selected entry is only kept as pending entry if its key is in none of the lists.
 *
 * Bundle implementation:
 * 1st block contains:
 *	0. Format version
 *	1. SmsSender last sms ID
 *	2. AddressBook.revision
 *	3. LocationItem.nextLocalId
 *	4. pendingEntry != null, pendingEntry
 *	5. selfEntry != null, selfEntry
 *
 * 2nd block contains:
 *	0. Size of contacts list
 *	1. contacts
 *
 * 3rd block contains:
 *	0. Size of recent list
 *	1. recent entries
 *
 * 4th block contains:
 *	0. Size of favorites list
 *	1. favorites
 */

public final class AddressBook implements Sender {

    /**
     * Written to and read from block 1, replaced by server messages, and sent with every
     * acknowledgement built in notifyUdmUpdate.
     */
    public static int revision = 0;
    /**
     * Shared by all instances and bumped on mutations; callers compare getModCount() values to see
     * whether anything changed since they last looked.
     */
    private static int modCount = 0;
    /**
     * The key lists hold only labels, so every listed key is expected to resolve here; saveState,
     * getContactEntries and collectEntries dereference the lookup without a null check.
     */
    private Hashtable entriesByKey;
    private Vector contactKeys;
    private Vector recentKeys;
    private Vector favoriteKeys;
    /**
     * Only set when the current selection's label is in none of the three lists; it is persisted
     * in block 1 and merged into the recent results of collectEntries.
     */
    private LocationItem pendingEntry = null;
    /**
     * Recent entries are evicted once their count reaches this value; getFreeContactSlots measures
     * contacts against it.
     */
    public  int maxEntries;
    /**
     * Favorites are evicted once their count exceeds this value.
     */
    public  int maxTempEntries;
    public LocationItem tentativeEntry=null;
    public LocationItem currentEntry=null;
    private LocationItem displayedEntry;
    private LocationItem selfEntry;

    /**
     * deferEntry fills this queue; takePendingEntries hands it out and starts a new one.
     */
    private Vector queuedEntries = null;
    /**
     * Batch handed out by the last takePendingEntries call; its items stay flagged until the next
     * call or a shutdown save releases them.
     */
    private Vector pendingFlushEntries = null;

    private UdmChannel udmChannel = null;
    private PolarisApp host;
    /**
     * Set by saveState once a change is old enough; queueEntry moves it into touchPending so the
     * write waits for the fetch that queueEntry starts.
     */
    private boolean dirty = false;
    private boolean touchPending = false;
    /**
     * Zero means no unsaved change; otherwise the time of the latest change, which saveState ages
     * against 4000 ms.
     */
    private long lastChangeTime = 0;
    // 0: pending entry, 1: contacts, 2: recent, 3: favorites
    private boolean[] dirtyLists;
    private ActionListener listener;

    /**
     * Creates empty lists and reads the UDM setting once; the channel is taken from the host only
     * when that setting is on, so it stays null otherwise.
     */
    public AddressBook(PolarisApp app) {
        this.host = app;

        entriesByKey = new Hashtable();
        contactKeys = new Vector();
        recentKeys = new Vector();
        favoriteKeys = new Vector();
        queuedEntries = new Vector();

        dirtyLists = new boolean[4];
        for (int i = 0; i < 4; i++) {
            dirtyLists[i] = false;
        }

        pendingEntry = null;
        udmChannel = null;

        boolean useUDM = AppConfigProvider.getInstance()
                .getConfig().getBoolean("USE_UDM_ADDRESS_BOOK");
        if (useUDM && udmChannel == null) {
            udmChannel = host.getUdmChannel();
        }
        // Limits start from AddressBookLimits but are public fields, so they can be changed after
        // construction.
        maxEntries = AddressBookLimits.MAX_ENTRIES;
        maxTempEntries = AddressBookLimits.MAX_TEMP_ENTRIES;
    }

    public final void setListener(final ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Always clears the marker of the previously displayed entry; the selfSource argument is not
     * passed on, and false goes to replaceDisplayedEntry in its place.
     */
    public final void showEntry(final LocationItem entry, final boolean selfSource) {
        replaceDisplayedEntry(entry, false, true);
    }

    /**
     * The entry must not be null because it is marked right away; it also becomes the self entry,
     * which queues it for fetching when unresolved.
     */
    public final void replaceDisplayedEntry(LocationItem entry, boolean selfSource, boolean updateSelf) {
        if (updateSelf && displayedEntry != null) {
            displayedEntry.setRouteNextType((byte) -1);
        }
        displayedEntry = entry;
        displayedEntry.setRouteNextType((byte) 83);
        setSelfEntry(displayedEntry, selfSource);
    }

    /**
     * Returns true at once for a resolved entry. Otherwise it asks the host to fetch the location
     * and returns false; a write that saveState had made due is moved into touchPending, so it is
     * taken up again only after the next position update.
     */
    private boolean queueEntry(final LocationItem entry) {
        if (entry.resolved) {
            return true;
        }
        if (dirty) {
            dirty = false;
            touchPending = true;
        }
        host.fetchLocation(entry);
        return false;
    }

    /**
     * Type -1 drops the pending entry when its label matches. Types 60, 62 and 64 remove the key
     * from that list and mark the list dirty even if the key was absent, and the item stays in
     * entriesByKey. modCount rises for every non-null key, including unknown types.
     */
    public final boolean removeFromList(final String key, final byte type) {
        if (key == null) {
            return false;
        }

        boolean ret = false;

        switch (type) {
            case -1:
                ret = clearPendingKey(key);
                break;
            case 60:
                ret = contactKeys.removeElement(key);
                dirtyLists[1] = true;
                break;
            case 62:
                ret = recentKeys.removeElement(key);
                dirtyLists[2] = true;
                break;
            case 64:
                ret = favoriteKeys.removeElement(key);
                dirtyLists[3] = true;
                break;
            default:
                break;
        }
        modCount++;
        return ret;
    }

    /**
     * True only when a pending entry exists and its label equals the key; its block 1 flag is then
     * set so the removal is saved.
     */
    private boolean clearPendingKey(final String key) {
        boolean ret = false;
        if (pendingEntry != null) {
            if (pendingEntry.getLabel().equals(key)) {
                pendingEntry = null;
                dirtyLists[0] = true;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Moves an item into contacts. For example, an item with route type 62 is first removed from
     * recent; whether or not that removal finds the key, its type is not 60, so the item is put
     * into the table under its label. An item already typed 60 keeps whatever the table holds and
     * only has its key re-added.
     */
    private void addContactEntry(final LocationItem contact) {
        boolean moved = false;
        String key = null;

        if ((key = contact.getLabel()) == null) {
            return;
        }
        byte oldType = contact.getRouteType();

        clearPendingKey(key);

        contact.setUpdatedTime();

        // Only favorites and recent are left here; the pending slot was cleared just above and
        // contacts are the target.
        if (oldType == 64 || oldType == 62) {
            moved = !removeFromList(key, oldType);
        }

        if (moved || oldType != 60) {
            entriesByKey.put(key, contact); //replace or add record
        }

        contact.setRouteType((byte) 60);
        // addKeyToList skips keys already present, so storing a contact twice does not duplicate
        // its key.
        addKeyToList(key, (byte) 60);

        lastChangeTime = System.currentTimeMillis();
        queueEntry(contact);
        dirtyLists[1] = true;
        return;
    }

    /**
     * With 3 contacts and a limit of 10 this returns 7; nothing here stops the result from going
     * negative if the list outgrows the limit.
     */
    public final int getFreeContactSlots() {
        return maxEntries - contactKeys.size();
    }

    /**
     * The type must be 60, 62 or 64, because getKeyList returns null for anything else.
     */
    private void addKeyToList(final String key, final byte type) {
        Vector list = getKeyList(type);
        if (!list.contains(key)) {
            list.addElement(key);
        }
        return;
    }

    /**
     * Works in two phases. The batch handed out by the previous call is released here: its flags
     * are cleared and the list of each entry's route type is marked dirty. The entries deferred
     * since then become the new batch, and a fresh queue is started. An entry deferred with type
     * 62 therefore marks recent dirty only on the second call after deferEntry.
     */
    public final Vector takePendingEntries() {
        LocationItem entry;
        int idx = -1;
        boolean changed = false;

        if (pendingFlushEntries != null) {
            final int max = pendingFlushEntries.size();
            for (int i = 0; i < max; i++) {
                entry = (LocationItem) pendingFlushEntries.elementAt(i);

                entry.setPendingFlush(false);

                idx = -1;
                switch (entry.getRouteType()) {
                    case 60:
                        idx = 1;
                        break;
                    case 62:
                        idx = 2;
                        break;
                    case 64:
                        idx = 3;
                        break;
                    default:
                        break;
                }

                if (idx >= 0) {
                    dirtyLists[idx] = true;
                    changed = true;
                }
            }

        }

        // The same Vector is both returned and kept, so the caller's view and the next release
        // pass see the same batch.
        pendingFlushEntries = queuedEntries;
        queuedEntries = new Vector();

        if (changed) {
            lastChangeTime = System.currentTimeMillis();
        }

        return pendingFlushEntries;
    }

    /**
     * Flags the entry and queues it; it is handed out by the next takePendingEntries call and
     * released by the one after that.
     */
    public final void deferEntry(final LocationItem entry) {
        entry.setPendingFlush(true);
        queuedEntries.addElement(entry);
    }

    /**
     * Unknown types store nothing but still bump modCount.
     */
    public final void storeEntry(final LocationItem entry, final byte type) 
    {
        switch (type) {
            case 60:
                addContactEntry(entry);
                break;
            case 62:
                AddressBook.this.storeRecentEntry(entry);
                break;
            case 64:
                storeFavoriteEntry(entry);
                break;
            default:
                break;
        }
        modCount++;
    }

    /**
     * Returns the index of the first flagged favorite and the number flagged, clearing each flag
     * it finds. Flags [no, yes, yes] give {1, 2}, and no flags give {-1, 0}. The favorites block
     * is marked dirty either way.
     */
    public final int[] markFlaggedFavorites()
    {
        int retVal[] = new int[2];
        retVal[0] = retVal[1] = -1;

        // Every favorite key is expected to be in entriesByKey; a missing one fails on the
        // isFlagged call.
        Vector keys = this.getKeyList((byte) 64);

        int max = keys.size();
        LocationItem entry;
        int cnt = 0;

        for (int i = 0; i < max; i++) {
            entry = this.getEntry(keys.elementAt(i));
            if (entry.isFlagged()) {
                if (retVal[0] == -1) {
                    retVal[0] = i;
                }
                cnt++;
                entry.resetFlag();
            }
        }

        dirtyLists[3] = true;
        lastChangeTime = System.currentTimeMillis();
        retVal[1] = cnt;
        return retVal;
    }

    public final LocationItem getEntry(final Object key) {
        return (LocationItem) entriesByKey.get(key);
    }

    /**
     * Returns the live Vectors, so callers that change the result change the book; other types
     * give null.
     */
    public final Vector getKeyList(final byte type) {
        Vector keys = null;
        switch (type) {
            case 60:
                keys = contactKeys;
                break;
            case 62:
                keys = recentKeys;
                break;
            case 64:
                keys = favoriteKeys;
                break;
            default:
                break;
        }
        return keys;
    }

    public final void setCurrentEntry(final LocationItem entry) {
        updateEntrySelection(entry, true);
    }

    public final void clearCurrentEntry() {
        updateEntrySelection(null, true);
    }

    public final void setTentativeEntry(final LocationItem entry) {
        updateEntrySelection(entry, false);
    }

    /**
     * Shared by the current and tentative selections. A replaced old entry loses its marker.
     * Selecting the same entry again, or clearing an empty slot, returns before anything else
     * changes. A new current entry becomes pending only if its label is in no list. A new
     * tentative entry becomes the self entry and is stored as recent.
     */
    private void updateEntrySelection(final LocationItem newEntry, final boolean isCurrent) {
        String key = null;

        LocationItem oldEntry = (isCurrent) ? currentEntry : tentativeEntry;

        // The unmarking runs before the early return below, so it happens only when the selection
        // really changes.
        if (oldEntry != null && (newEntry == null || !newEntry.equals(oldEntry))) {
            oldEntry.setRouteNextType((byte) -1);
        }

        if ((oldEntry == null && newEntry == null) || (oldEntry != null && newEntry != null &&
                newEntry.equals(oldEntry))) {
            return;
        }

        if (isCurrent) {
            currentEntry = newEntry;
            if (newEntry != null) {
                newEntry.setUpdatedTime();
                key = newEntry.getLabel();
                if (key != null) {
                    dirtyLists[0] = true;

                    // Linear contains checks on all three lists decide whether the selection is
                    // already saved elsewhere.
                    if (!contactKeys.contains(key) &&
                            !recentKeys.contains(key) &&
                            !favoriteKeys.contains(key)) {
                        pendingEntry = newEntry;
                        pendingEntry.setRouteType((byte) -1);
                        pendingEntry.setRouteNextType((byte) 82);
                        lastChangeTime = System.currentTimeMillis();
                        queueEntry(pendingEntry);
                        modCount++;
                    } else {
                        pendingEntry = null;
                    }
                }
            }
        } else {
        	tentativeEntry = newEntry;
        	if (newEntry != null)
        	{
        		AddressBook.this.setSelfEntry(newEntry, true);
        		storeEntry(newEntry, (byte) 62);
        	}
        }

        if (newEntry != null) {
            // Markers 81 for current and 80 for tentative are what findFirstEntry and getEntryKind
            // test for.
            newEntry.setRouteNextType(isCurrent ? (byte) 81 : (byte) 80);
        }
        modCount++;
    }

    /**
     * Reads the four records of "polaris_locationRep" in the order saveState writes them, with
     * records numbered from 1. Loaded items are appended to the existing lists and table without
     * clearing them, so this is meant for a fresh book. Any exception or missing record ends the
     * load with false and leaves whatever was read so far in place.
     */
    public final boolean loadState(final Bundle store) 
    {
        DataInputStream in = null;
        byte[] buffer;
        boolean loaded = false;

        Buffer list = null;

        try {
            if ((list = store.openStore("polaris_locationRep", 
            		false)) == null || list.size() < 3) {
                return false;
            }

            if ((buffer = list.read(1)) == null) {
                return false;
            }
            in = new DataInputStream(new ByteArrayInputStream(buffer));

            // The format version is read to advance the stream but is not checked.
            in.readInt();
            // SmsSender last SMS ID
            SmsSender.lastSmsId = in.readInt();
            // Location revision
            revision = in.readInt();
         
            // Restored so that local IDs given out after loading continue after the saved ones.
            LocationItem.nextLocalId = in.readLong();

            LocationItem itemData = null;

            // A presence flag precedes each optional entry, matching the booleans saveState
            // writes.
            if (in.readBoolean()) {
                pendingEntry = new LocationItem(in);
            }
            
            if (in.readBoolean()) 
            {
            	selfEntry = new LocationItem(in);
            }
            in.close();

            // Contacts
            if ((buffer = list.read(2)) == null) {
                return false;
            }

            in = new DataInputStream(new ByteArrayInputStream(buffer));

            int max = in.readInt();
            String key;

            for (int i = 0; i < max; i++) {
                itemData = new LocationItem(in);

                // Items without a label are skipped; loaded items lose any marker because
                // selections are not restored.
                if ((key = itemData.getLabel()) != null) {
                    itemData.setRouteNextType((byte) -1);
                    entriesByKey.put(key, itemData);
                    contactKeys.addElement(key);
                }
            }
            in.close();

            // Recent
            if ((buffer = list.read(3)) == null) {
                return false;
            }
            in = new DataInputStream(new ByteArrayInputStream(buffer));

            max = in.readInt();

            for (int i = 0; i < max; i++) {
                itemData = new LocationItem(in);

                if ((key = itemData.getLabel()) != null) {
                    itemData.setRouteNextType((byte) -1);
                    entriesByKey.put(key, itemData);
                    recentKeys.addElement(key);
                }
            }
            in.close();

            // Favorite
            if ((buffer = list.read(4)) == null) {
                return false;
            }
            in = new DataInputStream(new ByteArrayInputStream(buffer));

            max = in.readInt();

            for (int i = 0; i < max; i++) {
                itemData = new LocationItem(in);

                if ((key = itemData.getLabel()) != null) {
                    itemData.setRouteNextType((byte) -1);
                    entriesByKey.put(key, itemData);
                    favoriteKeys.addElement(key);
                }
            }
            in.close();
            
            loaded = true;
            list.close();

        } catch (Exception e) {}

        return loaded;
    }

    /**
     * Example: with a change at 10,000 ms, a call at 13,000 ms sees only 3000 ms and returns false
     * unless shutting down, while a call at 14,500 ms sets dirty and resets lastChangeTime. On
     * shutdown, selection markers and pending-flush flags are cleared before writing so that
     * stored items carry none, and the write is forced whenever any of them exist. Returns true
     * only when every block written reached the store.
     */
    public final boolean saveState(final Bundle store, final boolean shutdown) {
        if (lastChangeTime != 0 &&
                System.currentTimeMillis() - lastChangeTime > 4000L) {
            dirty = true;
            lastChangeTime = 0;
        }

        if (!dirty && !shutdown) {
            return false;
        }
        if (shutdown) {
            if ((pendingFlushEntries != null) && (pendingFlushEntries.size() > 0)) {
                int max = pendingFlushEntries.size();
                for (int i = 0; i < max; i++) {
                    LocationItem entry = (LocationItem) pendingFlushEntries.elementAt(i);
                    entry.setPendingFlush(false);
                }
                dirty = true;
            }
            if (currentEntry != null)
            {
            	currentEntry.setRouteNextType((byte) -1);
            	dirty = true;
            }
            if (pendingEntry != null)
            {
            	pendingEntry.setRouteType((byte) -1);
            	pendingEntry.setRouteNextType((byte) -1);
            	dirty = true;
            }
            
            if (tentativeEntry != null)
            {
            	tentativeEntry.setRouteNextType((byte) -1);
            	dirty = true;
            }
            
            if (selfEntry != null)
            {
            	selfEntry.setRouteNextType((byte) -1);
            	dirty = true;
            }
            
        }
        if (!dirty) {
            return false;
        }
        // Cleared before writing, so a save that throws is not repeated until another change or a
        // shutdown call.
        dirty = false;

        boolean saved = false;
        Buffer list = null;

        try {
            DataOutputStream out = null;
            ByteArrayOutputStream strm = new ByteArrayOutputStream();
            out = new DataOutputStream(strm);

            // Block #1
            out.writeInt(1);
            // SmsSender last SMS ID
            out.writeInt(SmsSender.lastSmsId);
            // Location revision
            out.writeInt(revision);
            out.writeLong(LocationItem.nextLocalId);

            // Pending entry
            if (pendingEntry == null) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                pendingEntry.write(out, true);
            }
            
            if (selfEntry == null)
            {
            	out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                selfEntry.write(out, true);
            }
            
            // Block 1 is always written; setRecord replaces record 1 when the store has any
            // records, and addRecord on an empty store makes it record 1.
            list = store.openStore("polaris_locationRep", true);
            // The record count decides between replacing and appending for each block. Since
            // addRecord appends, the blocks must be written in order 1 to 4 to land at those
            // indexes.
            int blocks = list.size();

            if (blocks > 0) {
                list.setRecord(1,
                        strm.toByteArray(), 0, strm.size());
            } else {
                list.addRecord(strm.toByteArray(), 0, strm.size());
            }

            strm.close();
            out.close();
            LocationItem item = null;

            // Unless all four blocks already exist, every list block is written again
            boolean recreate = blocks != 4;

            // CONTACTS - Block #2
            if (recreate || dirtyLists[1]) {
                dirtyLists[1] = false;
                strm = new ByteArrayOutputStream();
                out = new DataOutputStream(strm);

                int max = contactKeys.size();
                out.writeInt(max);

                Enumeration en = contactKeys.elements();
                // The size written up front bounds the loop, so the count and the items that
                // follow it stay consistent.
                for (int i = 0; en.hasMoreElements() && i < max; i++) {
                    item = (LocationItem) entriesByKey.get((String) en.nextElement());
                    item.write(out, true);
                }

                if (blocks > 1) {
                    list.setRecord(2,
                            strm.toByteArray(), 0, strm.size());
                } else {
                    list.addRecord(strm.toByteArray(), 0, strm.size());
                }

                strm.close();
                out.close();
            }

            // RECENT - Block #3
            if (recreate || dirtyLists[2]) {
                dirtyLists[2] = false;
                strm = new ByteArrayOutputStream();
                out = new DataOutputStream(strm);

                int max = recentKeys.size();
                out.writeInt(max);

                Enumeration en = recentKeys.elements();
                for (int i = 0; en.hasMoreElements() && i < max; i++) {
                    item = (LocationItem) entriesByKey.get((String) en.nextElement());
                    item.write(out, true);
                }

                if (blocks > 2) {
                    list.setRecord(3,
                            strm.toByteArray(), 0, strm.size());
                } else {
                    list.addRecord(strm.toByteArray(), 0, strm.size());
                }

                strm.close();
                out.close();
            }

            // FAVORITE - Block #4
            if (recreate || dirtyLists[3]) {
                dirtyLists[3] = false;
                strm = new ByteArrayOutputStream();
                out = new DataOutputStream(strm);

                int max = favoriteKeys.size();
                out.writeInt(max);

                Enumeration en = favoriteKeys.elements();
                for (int i = 0; en.hasMoreElements() && i < max; i++) {
                    item = (LocationItem) entriesByKey.get((String) en.nextElement());
                    item.write(out, true);
                }

                if (blocks > 3) {
                    list.setRecord(4,
                            strm.toByteArray(), 0, strm.size());
                } else {
                    list.addRecord(strm.toByteArray(), 0, strm.size());
                }

                strm.close();
                out.close();
            }
            list.close();
            saved = true;
        } catch (Exception e) {
        }
        return saved;
    }

    // Removes the entry with the oldest update time from the given list
    private void evictOldest(byte type) {
	
		Vector keys = this.getKeyList(type);
		int size = keys.size();
		
		if (size <= 0)
			return;
		
		LocationItem oldest = null;
		Object key = null;
		Enumeration keysEn = keys.elements();
		LocationItem entry;
		
		 while (keysEn.hasMoreElements())
		 {
			 key = keysEn.nextElement();
			 if (key != null)
			 {
				 entry = getEntry(key);
				 if (entry != null)
					 if (oldest == null || entry.getUpdatedTime().compareTo(oldest.getUpdatedTime()) < 0)
						 oldest = entry;
			 }
		 }
		 removeFromList(oldest.getLabel(), type);
    }

	/**
	 * Skips contacts whose display name is empty, shrinks the array to the kept count, and sorts
	 * it with sort mode 0. For example, 5 contacts with 1 nameless give a sorted array of 4.
	 */
	public final LocationItem[] getContactEntries(final byte sorting) {
        Vector keys = getKeyList((byte) 60);
        int max = keys.size();
        LocationItem[] items = new LocationItem[max];
        int pos = 0;

        for (int i = 0; i < max; i++) {
            final LocationItem li = (LocationItem) entriesByKey.get(keys.elementAt(i));
            if (!li.getDisplayName().equals("")) {
                items[pos++] = ((LocationItem) entriesByKey.get(keys.elementAt(i)));
            }
        }
        if (pos != max) {
            // The assignment inside the call creates the smaller array before the copy runs, so
            // the first pos items move into it.
            System.arraycopy(items, 0, items = new LocationItem[pos], 0, pos);
        }

        LocationItem.setSortMode((byte) 0);
        TimerNode.sort(items);
        return items;
    }

    /**
     * Does nothing unless the UDM setting is on and the channel was taken at construction. kind 1
     * sends the item as a stop, 2 as a route, and 3 sends only its ID. An item whose ID is 0 or
     * less cannot go by ID, so kind 1 becomes a route and kind 3 becomes 0, which sends nothing;
     * for example id 0 with kind 3 returns early.
     */
    public final void notifyUdmUpdate(final LocationItem li, byte kind) 
    {
    	boolean useUDM = AppConfigProvider.getInstance().getConfig().
                getBoolean("USE_UDM_ADDRESS_BOOK");
        if (!useUDM || udmChannel == null) {
            return;
        }

        BatchMessage msg = new BatchMessage();

        msg.reset();
        msg.flags = 1;

        // An entry without ID can only be sent as route
        final long id = li.getId();
        if (id <= 0L && kind != 2) {
            if (kind == 1) {
                kind = 2;
            } else {
                kind = 0;
            }
        }

        switch (kind) {
            case 0:
                return;

            case 1:
                msg.stops[0] = li;
                msg.idCount = 0;
                msg.stopCount = 1;
                msg.routeCount = 0;
                break;

            case 2:
                msg.routes[0] = li;
                msg.idCount = 0;
                msg.stopCount = 0;
                msg.routeCount = 1;
                break;

            case 3:
                msg.ids[0] = id;
                msg.idCount = 1;
                msg.stopCount = 0;
                msg.routeCount = 0;
                break;

            default:
                break;
        }

        ListMessage ack = new ListMessage();

        // We always sync revision here!
        ack.kinds[ack.itemCount] = 1;
        ack.counts[ack.itemCount] = revision;
        ack.itemCount++;

        ack.config = msg;

        // Sent through a new lookup of the host's channel rather than the stored field.
        host.getUdmChannel().send(ack, this, false);
    }

    private void setSelfEntry(final LocationItem self, final boolean updateRealtime)
    {
	    // Queued before it becomes the self entry. My location (kinds 11 and 12) takes the user's
	    // location; a chosen place (a route origin from search, my places or the map) keeps its own.
	    queueEntry(self);
	    selfEntry = self;
	    if (self.type == 11 || self.type == 12) {
	        selfEntry.setCoordinates(AddressBook.this.host.getCurrentLocation(false));
	    }
	    
	    // No list flag is set because the self entry lives in block 1, which every save rewrites;
	    // the stamp alone schedules it.
	    lastChangeTime = System.currentTimeMillis();
	    return;
    }

    /**
     * Ignored when the UDM setting is off. A type 16 batch sets the revision from its total,
     * refreshes the stop items and sets each route item's type from the matching value. A type 15
     * list walks its slots: kind 1 carries the revision, contact IDs to remove and contacts to
     * add, and kind 7 carries the last SMS ID and items stored as favorites. Any attached config
     * is then sent back over the channel.
     */
    public final void handleUdmMessage(final ServerMessage message) 
    {
    	boolean useUDM = AppConfigProvider.getInstance().getConfig().
                getBoolean("USE_UDM_ADDRESS_BOOK");
        if (!useUDM) {
            return;
        }

        if (message.getTypeCode() == 16) {
            BatchMessage tour = (BatchMessage) message;

            revision = tour.total;
            modCount++;
            lastChangeTime = System.currentTimeMillis();

            LocationItem contact = null;
            int max;

            if (tour.stopCount > 0) {
                max = tour.stopCount;
                for (int i = 0; i < max; i++) {
                    contact = tour.stops[i];
                    if (contact == null) {
                        continue;
                    }
                    // Only the items in the batch are touched; they are not added to entriesByKey
                    // here.
                    contact.setUpdatedTime();
                }
            }

            if (tour.routeCount > 0) {
                max = tour.routeCount;
                for (int i = 0; i < max; i++) {
                    contact = tour.routes[i];
                    if (contact == null) {
                        continue;
                    }
                    // Type returned by the server
                    contact.setRouteType((byte) tour.values[i]);
                    contact.setUpdatedTime();
                    dirtyLists[1] = true;
                }
            }
            return;
        }

        if (message.getTypeCode() == 15) {
            ListMessage calls = (ListMessage) message;

            int size = calls.kinds.length;

            for (int i = 0; i < size; i++) 
            {
                if (calls.kinds[i] == 1) 
                {
                	revision = calls.counts[i];

                	// Remove contacts whose IDs are listed
                	int removeCount = calls.offsets[i];
                	// Only the first contact whose ID matches is removed for each ID. Its key
                	// leaves the list, but the item stays in the table.
                	for (int j = 0; j < removeCount; j++)
                	{
                		long id = calls.times[j];
                		// The index is counted alongside the enumeration so removeElementAt hits
                		// the key that matched.
                		int index = 0;
                		Enumeration enContacts = contactKeys.elements();
                		while (enContacts.hasMoreElements())
                		{
                			String key = (String) enContacts.nextElement();
                			LocationItem lr = (LocationItem) entriesByKey.get(key);
                			if (lr.getId() != id)
                			{
                				index++;
                				continue;
                			}
                			contactKeys.removeElementAt(index);
                			dirtyLists[1] = true;
                			modCount++;
                			lastChangeTime = System.currentTimeMillis();
                			break;
                		}
                	}

                	// Add the contacts sent
                	int addCount = calls.flags[i];
                	for (int k = 0; k < addCount; k++)
                	{
                		LocationItem lr = calls.nodes[k];
                		if (lr != null)
                		{
                			// Marked resolved first, so queueEntry inside addContactEntry skips
                			// the host fetch.
                			lr.resolved = true;
                			addContactEntry(lr);
                			modCount++;
                		}
                	}
                } 
                else if (calls.kinds[i] == 7) 
                {
                	SmsSender.lastSmsId = calls.counts[i];

                	int max = calls.flags[i];
                	for (int j = 0; j < max; j++)
                	{
                		LocationItem lr = calls.links[j];
                		if (lr != null)
                		{
                			storeEntry(lr, (byte) 64);
                		}
                	}
                }
            }

            if (calls.config != null)
            	udmChannel.send(calls.config, this, true);
        }
	}

	/**
	 * A type 15 result forwards its config again; a type 16 result opens a simple dialog with
	 * ident.
	 */
	public final void handleUdmResult(final ServerMessage uplink, final String ident) {
        byte type = uplink.getTypeCode();

        if (type == 15) {
            ListMessage lm = (ListMessage) uplink;
            if (lm.config != null) {
                udmChannel.send(lm.config, this, true);
            }
            return;
        }
        if (type == 16) {
            DialogScreen.createSimple(ident, false);
        }
    }

    /**
     * Passes the position to the listener. If queueEntry put off a write, the 4000 ms delay
     * restarts from now and the deferral ends.
     */
    public final void onEventUpdate(PositionMessage message) {
        if(listener != null){
            listener.onLocationChanged(message.position);
        }
        if (touchPending) {
            lastChangeTime = System.currentTimeMillis();
            touchPending = false;
        }
        AddressBook.incrementModCount();
        return;
    }

    /**
     * Reports the entry to the listener as a failure; the delay restarts, but touchPending stays
     * set until the next position update.
     */
    public final void onEntryChanged(final LocationItem entry, final byte mode, final String key) 
    {
        if (listener != null) {
            listener.onLocationFailed(entry);
        }
        if (touchPending) {
            lastChangeTime = System.currentTimeMillis();
        }
    }

	/**
	 * The type must name a list; null keys and keys missing from the table are skipped, and
	 * matching is left to containsText with the given languages.
	 */
	public final Vector searchEntries(final String text, final byte type, final String[] lang) {
		Vector allEntries;
		Vector keys;

		allEntries = new Vector();
		keys = getKeyList(type);

		for (Enumeration en = keys.elements(); en.hasMoreElements();) {
			final Object key = en.nextElement();
			if (key == null) {
				continue;
			}

			LocationItem entry = getEntry(key);
			if (entry == null) {
				continue;
			}
			if (entry.containsText(text, lang)) {
				allEntries.addElement(entry);
			}
		}

		return allEntries;
	}

	/**
	 * Keeps the items of one list whose packed coordinates fall inside the tile; the type must be
	 * 60, 62 or 64.
	 */
	public final Vector filterEntries(final byte type, final Tile tile) {
		Vector allEntries;
		Vector keys;

		allEntries = new Vector();
		keys = getKeyList(type);

		for (Enumeration en = keys.elements(); en.hasMoreElements();) {
			final Object key = en.nextElement();
			if (key == null) {
				continue;
			}

			LocationItem lr = getEntry(key);
			if (lr == null) {
				continue;
			}

			if (tile.contains(lr.packedCoords)) {
				allEntries.addElement(lr);
			}
		}

		return allEntries;
	}

	/**
	 * Only types 80 and 81 are answered, with the tentative or current selection when it lies
	 * inside the tile; anything else gives null.
	 */
	public final LocationItem findFirstEntry(final byte type, final Tile tile) {
		LocationItem entry = null;

		switch (type) {
			case 80:
				if (tentativeEntry != null && tile.contains(tentativeEntry.packedCoords)) {
					entry = tentativeEntry;
				}

				break;
			case 81:
				if (currentEntry != null && tile.contains(currentEntry.packedCoords)) {
					entry = currentEntry;
				}

				break;
			default:
				break;
		}

		return entry;
	}

	/**
	 * Gathers the requested lists into a table keyed by label, so an item listed twice appears
	 * once. Items with empty display names are left out. Asking for recent (62) also adds the
	 * pending entry. The result is sorted with sort mode 1, since the table's own order is not
	 * defined.
	 */
	public final LocationItem[] collectEntries(final byte[] sources) {
		Hashtable entries = new Hashtable();
		int count = sources.length;

		for (int i = 0; i < count; i++) {
			Vector keys = getKeyList(sources[i]);
			int total = keys.size();

			for (int j = 0; j < total; j++) {
				final Object key = keys.elementAt(j);
				LocationItem entry = getEntry(key);
				if (!"".equals(entry.getDisplayName())) //discard the nameless entries
				{
					entries.put(key, entry);
				}
			}

			String pendingKey;
			if (sources[i] == 62 &&
				pendingEntry != null && (pendingKey = pendingEntry.getLabel()) != null) {
				entries.put(pendingKey, pendingEntry);
			}
		}

		LocationItem[] items = new LocationItem[entries.size()];
		int pos = 0;

		for (Enumeration elements = entries.elements(); elements.hasMoreElements();) {
			items[pos++] = (LocationItem) elements.nextElement();
		}

		LocationItem.setSortMode((byte) 1);
		TimerNode.sort(items);
		return items;
	}

	public static int getModCount() {
		return modCount;
	}

	public static void incrementModCount() {
    	modCount++;
	}

	public final LocationItem getSelfEntry() {
    	return selfEntry;
	}
	
	/**
	 * Selection markers take precedence over list membership: a favorite that is also current
	 * yields 21, not 17, and an item in no list with no marker yields 12.
	 */
	public static int getEntryKind(final LocationItem itm)
    {
    	int type = -1;
    	switch(itm.getRouteNextType())
    	{
    		case 81:
    		case 82:
    			type = 21;
    			break;
    		default:
    			break;
    	}
    	
    	if (type < 0)
    	{
    		switch(itm.getRouteType())
        	{
        		case 60:
        			type = 15;
        			break;
        		case 62:
        			type = 19;
        			break;
        		case 64:
        			type = 17;
        			break;
        		default:
        			type = 12;
        			break;
        	}
    	}
    	return type;
    }

	/**
	 * Contacts and recent items keep their own list and only have their key re-added there. Other
	 * items are typed as favorites, but only items typed -1 are put into the table. Once favorites
	 * exceed maxTempEntries the oldest is evicted: with a limit of 20, the 21st favorite brings
	 * the list back to 20.
	 */
	private void storeFavoriteEntry(final LocationItem entry) {
		entry.setUpdatedTime();

		String key;
		
		if ((key = entry.getLabel()) == null)
			return;

		byte type = entry.getRouteType();
		if (type != 60 && type != 62)
		{
			if (type == -1)
			{
				entriesByKey.put(key, entry);
			}
			addKeyToList(key, (byte) 64);
			entry.setRouteType((byte) 64);

			if (favoriteKeys.size() > maxTempEntries) 
			{
				this.evictOldest((byte) 64);
			}

			dirtyLists[3] = true;
			lastChangeTime = System.currentTimeMillis();
		}
		else
		{
			addKeyToList(key, type);
		}
		queueEntry(entry);
	}
	
	/**
	 * Items already in a list keep their type and only have their key re-added. A new item at the
	 * same location as an existing recent entry refreshes that entry's time instead of being
	 * added. Otherwise it is appended as recent, and the oldest is evicted once the count reaches
	 * maxEntries: with a limit of 10, the 10th addition leaves 9.
	 */
	private void storeRecentEntry(final LocationItem recentitm)
	{
		recentitm.setUpdatedTime();
		
	    final String key;
	    
	    if ((key = recentitm.getLabel()) == null)
	    	return;

	    // The pending slot is emptied for this label, since the item is about to be listed or
	    // refreshed.
	    clearPendingKey(key);

	    byte type = recentitm.getRouteType();
	    if (type == 60 || 
	            type == 64 ||
	            type == 62)
	    {
	    	addKeyToList(key, type);
	    	queueEntry(recentitm);
	    	return;
	    }
		
		// A matching entry already in the recent list is only refreshed
		final Enumeration en = recentKeys.elements();
		Object cons = null;
		LocationItem it;
		
		while (en.hasMoreElements())
		{
			cons = en.nextElement();
			if (cons == null)
				continue;
			
			it = getEntry(cons);
			if (it == null)
				continue;
			
			// The match is by location rather than label, so the new item's own key is not added
			// when a match is found.
			if (it.isSameLocation(recentitm))
			{
				it.setUpdatedTime();
				queueEntry(recentitm);
				return;
			}
		}
		
		recentitm.setRouteType((byte) 62);
		entriesByKey.put(key, recentitm);
		
		recentKeys.addElement(key);
		dirtyLists[2] = true;
		
		lastChangeTime = System.currentTimeMillis();
		
		if (recentKeys.size() >= maxEntries)
		{
			this.evictOldest((byte) 62);
		}
		queueEntry(recentitm);
    }

}
