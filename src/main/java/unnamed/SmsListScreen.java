/*
 * Shows up to 10 items received through network sync. They are kept newest first in a static list
 * that every instance shares, read lazily from a record store on first use and rewritten by
 * saveItems while dirty. A sync reply reaching onItemChosen turns its entries into unread items,
 * which addItems puts in front. The index-taking actions work on visibleItems, the snapshot
 * refreshItems takes, and each hands the item to the owner and marks it read. Deletion takes two
 * steps: promptItem stores the item's id and opens a screen, and onStart removes the item with
 * that id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SmsListScreen extends BaseComponent implements Callback, TextListener {
	/**
	 * Slots 0..itemCount-1 are valid, newest first; the array is also the lock that guards changes
	 * to the list.
	 */
	private static ItemInfo[] items = new ItemInfo[10];
	private static int itemCount = 0;
	/**
	 * Source of ids: loadItems advances it by the loaded count, and addItems advances it by one
	 * for each new item.
	 */
	private static int nextId = 0;
	/**
	 * Counts items whose selected flag is false; selected here means read.
	 */
	private static int unreadCount = 0;
	private static int lastSyncTime = 0;
	private static boolean needsLoad = true;
	private static boolean dirty = false;
	private static RecordStoreAccess storeAccess;
	/**
	 * Holds the same ItemInfo objects as items, so markRead on a snapshot entry changes the stored
	 * item too.
	 */
	private ItemInfo[] visibleItems;
	private int selectedId = -1;
	private Selectable listener;
	/**
	 * Set by setListener, so that the next sync reply or onTextEntered call calls showScreen once.
	 */
	private boolean syncPending = false;

	public static void setStoreAccess(RecordStoreAccess access) {
		storeAccess = access;
	}

	public static int getLastSyncTime() {
		if (needsLoad) {
			loadItems();
		}

		return lastSyncTime;
	}

	public static final boolean hasUnread() {
		if (needsLoad) {
			loadItems();
		}

		if (unreadCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	private static final ItemInfo[] snapshotItems() {
		if (needsLoad) {
			loadItems();
		}

		ItemInfo[] result = null;
		synchronized (items) {
			if (itemCount > 0) {
				result = new ItemInfo[itemCount];
				System.arraycopy(items, 0, result, 0, itemCount);
			}

			return result;
		}
	}

	/**
	 * Clears needsLoad before reading, so a failed load is not retried. Record 1 holds a version
	 * int, then the sync time when the version is 2 or more, then the count, then the fields below
	 * and the item's own data for each item.
	 */
	private static final void loadItems() {
		dirty = false;
		needsLoad = false;
		RecordHandle handle;
		if ((handle = storeAccess.openStore("polaris_sms", false)) != null) {
			if (handle.size() > 0) {
				byte[] data = handle.read(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

				try {
					// Records from format version 2 on carry the sync time and a type per item
					int version;
					if ((version = in.readInt()) >= 2) {
						lastSyncTime = in.readInt();
					}

					itemCount = in.readInt();
					unreadCount = 0;
					// Ids count down from the advanced nextId, so the first, newest item gets the
					// highest: with nextId 0 and 3 items, nextId becomes 3 and the items get ids
					// 2, 1 and 0.
					int id = nextId += itemCount;

					for (int i = 0; i < itemCount; ++i) {
						ItemInfo info = new ItemInfo();
						id--;
						info.index = id;
						if (version >= 2) {
							info.type = in.readByte();
							info.hint = in.readUTF();
							info.label = in.readUTF();
						} else {
							info.type = 0;
							info.label = in.readUTF();
						}

						info.detail = in.readUTF();
						info.selected = in.readBoolean();
						if (!info.selected) {
							unreadCount++;
						}

						byte kind;
						if ((kind = in.readByte()) == 13) {
							info.item = new DetailedAddressItem();
						} else if (kind == 15) {
							info.item = new GroupContact();
						} else {
							info.item = new AddressItem(kind);
						}

						info.item.read(in, true, 1);
						// Version 1 records had no hint field, so for a type 13 item the hint is
						// taken from DetailedAddressItem.extra.
						if (version < 2 && kind == 13) {
							info.hint = ((DetailedAddressItem) info.item).extra;
						}

						items[i] = info;
					}

					in.close();
				} catch (Exception e) {
					// Any read error, including a count above 10, drops the whole list and resets
					// every counter.
					items = new ItemInfo[10];
					itemCount = 0;
					nextId = 0;
					unreadCount = 0;
					lastSyncTime = 0;
				}
			}

			handle.close();
		}
	}

	/**
	 * Returns false when nothing changed. Otherwise it clears dirty and returns true after
	 * attempting the write, always in the version 2 layout with a null hint written as "". Record
	 * 1 is appended when read(1) gives null and overwritten otherwise.
	 */
	public static boolean saveItems() {
		if (!dirty) {
			return false;
		} else {
			dirty = false;
			RecordHandle handle;
			if ((handle = storeAccess.openStore("polaris_sms", true)) != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);

				try {
					synchronized (items) {
						out.writeInt(2);
						out.writeInt(lastSyncTime);
						out.writeInt(itemCount);

						for (int i = 0; i < itemCount; ++i) {
							ItemInfo info = items[i];
							out.writeByte(info.type);
							out.writeUTF(info.hint == null ? "" : info.hint);
							out.writeUTF(info.label);
							out.writeUTF(info.detail);
							out.writeBoolean(info.selected);
							info.item.write(out, true);
						}
					}

					bytes.flush();
					if (null == handle.read(1)) {
						handle.append(bytes.toByteArray(), 0, bytes.size());
					} else {
						handle.write(1, bytes.toByteArray(), 0, bytes.size());
					}

					out.close();
				} catch (Exception e) {
				} finally {
					handle.close();
				}
			}

			return true;
		}
	}

	public SmsListScreen(int id, ActionTarget owner) {
		super(702, owner);
		this.listener = null;
	}

	/**
	 * Chosen items then go to the listener rather than the owner, and a sync is requested at once.
	 */
	public final void setListener(Selectable listener) {
		this.syncPending = true;
		this.listener = listener;
		this.sendSyncRequest(true);
	}

	/**
	 * The index-taking actions need refreshItems to have run first, because they index
	 * visibleItems with no null check.
	 */
	public final void openItem(int index) {
		ItemInfo info;
		super.owner
				.showItem((info = this.visibleItems[index]).item, info.detail, info.item.getIcon(true), info.hint, null, null);
		this.markRead(index);
	}

	public final ItemInfo getItem(int index) {
		ItemInfo info = null;
		if (this.visibleItems != null) {
			info = this.visibleItems[index];
		}

		return info;
	}

	public final ItemInfo[] refreshItems() {
		this.visibleItems = snapshotItems();
		return this.visibleItems;
	}

	public final void sendItem(int index) {
		if (this.listener == null) {
			DataItem item = this.visibleItems[index].item;
			super.owner.sendItem(item);
			this.markRead(index);
			return;
		}

		DataItem item;
		// With a listener, the item goes through DataItemUtil.prepare before onSelect.
		DataItemUtil.prepare(item = this.visibleItems[index].item);
		this.listener.onSelect(item);
		this.markRead(index);
	}

	public final void callItem(int index) {
		DataItem item = this.visibleItems[index].item;
		super.owner.callItem(item, 702);
		this.markRead(index);
	}

	public final void removeItem(int index) {
		DataItem item = this.visibleItems[index].item;
		super.owner.deleteItem(item);
		this.markRead(index);
	}

	public final void copyItem(int index) {
		ItemInfo info;
		super.owner.showDetail((info = this.visibleItems[index]).detail, info.hint, info.item);
		this.markRead(index);
	}

	public final void openLink(int index) {
		String link;
		// Does nothing for an empty label, which every item built by onItemChosen has.
		if ((link = this.visibleItems[index].label) != null && link.length() > 0) {
			super.owner.openUrl(link);
			this.markRead(index);
		}
	}

	public final void promptItem(int index) {
		// Stores the id rather than the position, so onStart removes the right item even if
		// addItems has shifted the list in the meantime.
		this.selectedId = this.visibleItems[index].index;
		super.owner.openScreen(Strings.get(63), this);
	}

	private void markRead(int index) {
		// Only the first action on an unread item lowers unreadCount and sets dirty.
		if (!this.visibleItems[index].selected) {
			this.visibleItems[index].selected = true;
			--unreadCount;
			dirty = true;
		}
	}

	/**
	 * Removes the item whose id promptItem stored, shifts later items down, clears the freed slot
	 * and keeps unreadCount in step. It does nothing when no item has that id, e.g. -1.
	 */
	public final void onStart() {
		int id = this.selectedId;
		synchronized (items) {
			int found = -1;

			int i;
			ItemInfo info;
			for (i = 0; i < itemCount; ++i) {
				if ((info = items[i]).index == id) {
					found = i;
					break;
				}
			}

			if (found >= 0) {
				if (!items[found].selected) {
					unreadCount--;
				}

				for (i = found + 1; i < itemCount; ++i) {
					items[i - 1] = items[i];
				}

				--itemCount;
				items[itemCount] = null;
				dirty = true;
			}
		}

		this.selectedId = -1;
		super.owner.refreshMenu(1);
	}

	public final void onStop() {
		this.selectedId = -1;
		super.owner.refreshMenu(1);
	}

	/**
	 * Sends one tag 2 entry carrying lastSyncTime, and passes this screen to receive the result.
	 */
	public final void sendSyncRequest(boolean force) {
		StateRecord request = new StateRecord();
		request.tags[request.count] = 2;
		request.values[request.count] = lastSyncTime;
		request.count++;
		((NetworkService) super.owner.getService(652)).sendRequest(request, this, true);
	}

	public final void onTextEntered(String text) {
		if (((NetworkService) super.owner.getService(652)).connected) {
			super.owner.setProgress(true);
		}

		if (this.syncPending) {
			super.owner.showScreen(702);
			this.syncPending = false;
		}
	}

	/**
	 * Handles only records of type 15. For each tag 2 entry, the matching value becomes
	 * lastSyncTime, and every parent becomes an unread type 1 item with an empty label, its name
	 * as detail and its path as hint; the batch then goes to addItems.
	 */
	public final void onItemChosen(Record record) {
		if (record.getType() == 15) {
			int count = ((StateRecord) record).tags.length;
			if (((NetworkService) super.owner.getService(652)).connected) {
				super.owner.setProgress(!this.syncPending);
			}

			for (int i = 0; i < count; ++i) {
				if (((StateRecord) record).tags[i] == 2) {
					if (((StateRecord) record).values != null) {
						lastSyncTime = ((StateRecord) record).values[i];
					}

					if (((StateRecord) record).parents != null) {
						int received;
						ItemInfo[] newItems = new ItemInfo[received = ((StateRecord) record).parents.length];

						for (int j = 0; j < received; ++j) {
							ItemInfo info;
							(info = new ItemInfo()).type = 1;
							ServerProfile source = ((StateRecord) record).parents[j];
							info.item = source.profile;
							info.detail = source.name;
							info.hint = source.path;
							info.selected = false;
							info.label = "";
							newItems[j] = info;
						}

						this.addItems(newItems);
					}
				}
			}

			if (this.syncPending) {
				super.owner.showScreen(702);
				this.syncPending = false;
			}
		}

	}

	public final void addItems(ItemInfo[] newItems) {
		ItemInfo[] incoming = newItems;
		if (needsLoad) {
			loadItems();
		}

		int added;
		// Example: with itemCount 7 and 5 incoming, 7+5 is at least 10, so kept is 5. Old items
		// 0..4 move to 5..9, the new ones fill 0..4, and itemCount becomes 10. Incoming items past
		// the tenth are ignored.
		if ((added = newItems.length) > 10) {
			added = 10;
		}

		// Existing items kept behind the new ones, limited to 10 in total
		int kept = itemCount;
		if (itemCount + added >= 10) {
			kept = 10 - added;
		}

		synchronized (items) {
			System.arraycopy(items, 0, items, added, kept);

			for (int i = 0; i < added; ++i) {
				items[i] = incoming[i];
				items[i].index = nextId++;
			}

			itemCount = kept + added;
			// New items always count as unread, whatever their selected flag says; only the kept
			// items are checked.
			unreadCount = added;

			for (int i = added; i < itemCount; ++i) {
				if (!items[i].selected) {
					++unreadCount;
				}
			}

			dirty = true;
		}

		// Wakes the display and asks the owner to redraw, so the new items show.
		super.owner.display.turnBackLightOn();
		super.owner.requestRedraw();
	}
}
