/*
 * Holds five resource slots with a title, index, selection and flags; both construction and clear
 * leave the same empty state.
 */
package unnamed;

public final class ItemSlots
{
	public ResourceEntry mainSlot;
	public ResourceEntry backSlot;
	public ResourceEntry leftSlot;
	public ResourceEntry rightSlot;
	public ResourceEntry extraSlot;
	public String title;
	public int index;
	public int selected;
	public int flags;

	public ItemSlots()
	{
		clear();
	}

	public final void clear()
	{
		this.mainSlot = null;
		this.backSlot = null;
		this.extraSlot = null;
		this.leftSlot = null;
		this.rightSlot = null;
		this.title = null;
		this.index = 0;
		// Unlike index, selected resets to -1, not 0.
		this.selected = -1;
		this.flags = 0;
	}
}
