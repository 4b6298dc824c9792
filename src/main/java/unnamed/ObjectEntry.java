/*
 * Loads one entry from a DataInputStream: version, mode and flags, then an image header whose load
 * result sets state to 0, or leaves -1 if not loaded. readChildren then fills the child list, and
 * resolveLabel picks the label from the owner's navState. reset drops the header cache and marks
 * the entry unloaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectEntry
{
	private final RouteScreen owner;
	public DetailedAddressItem[] children;
	public ImageHolder header;
	public String label;
	public int version;
	public int slot;
	public byte state;
	public byte kind;
	public byte mode;
	public short flags;

	/**
	 * typ is cut to a byte, so 200 is stored as -56.
	 */
	public ObjectEntry(RouteScreen route, int typ, boolean relestream)
	{
		this.owner = route;
		this.version = -1;
		this.kind = (byte) typ;
		this.header = new ImageHolder();
		this.state = -1;
	}

	final byte read(DataInputStream in) throws IOException
	{
		// Drops children from an earlier read; only readChildren fills them again.
		this.children = null;
		// The read order fixes the stream layout: an int, a byte, a short, then the header.
		this.version = in.readInt();
		this.mode = in.readByte();
		this.flags = in.readShort();
		this.state = -1;
		if (this.header != null)
		{
			this.header.read(in, false);
			if (this.header.loaded)
				this.state = 0;
		}
		return this.state;
	}

	final void readChildren(DataInputStream in) throws IOException
	{
		// Skips two ints that precede the count.
		in.readInt(); in.readInt();
		int count = in.readInt();
		// A negative count gives an empty array; there is no upper limit.
		if (count < 0) count = 0;
		this.children = new DetailedAddressItem[count];
		for (int i = 0; i < count; i++)
		{
			DetailedAddressItem child = this.children[i];
			if (child == null)
				this.children[i] = child = new DetailedAddressItem();
			else
				child.reset();
			child.read(in, false, 1);
			// Keeps the child's read type in formatCode before forcing type to 13.
			child.formatCode = child.type;
			child.type = 13;
		}
	}

	final void resolveLabel(DataItem parent, ObjectEntry slot)
	{
		// This case does not return, so a slot whose state is 0 or more clears the label again;
		// with navState 1 and slot.state 0, the label ends up null.
		if (this.owner.navState == 1)
			this.label = Strings.getString(156);
		if (this.owner.navState == 10)
		{
			this.label = Strings.getString(306);
			return;
		}
		// With a null parent, or a parent of type 12, navState 2 falls through to the slot check.
		if ((this.owner.navState == 2) && parent != null && parent.type != 12)
		{
			this.label = parent.getDisplayText(true);
			return;
		}
		if (this.owner.navState == 3)
		{
			this.label = null;
			return;
		}
		// A null slot leaves whatever label is already set.
		if (slot == null)
			return;
		if (slot.state >= 0)
			this.label = null;
	}

	final void reset()
	{
		if (this.header != null)
			this.header.cache = null;
		this.state = -1;
	}
}
