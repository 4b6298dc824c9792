/*
 * Pooled state for one slot: position, parallel id and weight arrays, flag words and a list of
 * ResourceEntry slots. init resets an instance for reuse. copyTo transfers everything into another
 * instance, growing its arrays when needed. getSlot and findBestSlot search only the first
 * slotCount slots, so slotCount, not slots.length, bounds valid entries. Equality compares only
 * left.
 */
package unnamed;

public class SlotState extends ReusableState
{
    /** Map layer of the slot and the number of resources it holds (set by Buffer). */
    public byte layer;
    public short resourceCount;

  public int[] ids;
  public int[] weights;
  public int count;
  public boolean active;
  public int[] flags;
  public short mode;
  public ResourceEntry[] slots;
  public short slotCount;
  public byte[] data;
  public byte[] extraData;
  public Buffer handler;
  public byte priority;
  
  public final void init() {
    super.left = 0;
    super.top = 0;
    this.state = -1;
    this.count = 0;
    // Arrays that are null or longer than 20 are replaced with length-5 ones, so a large array
    // from earlier use is not kept. Otherwise the old array is reused, since count is reset to 0.
    if (this.ids == null || this.ids.length > 20) {
      this.ids = new int[5];
      this.weights = new int[5];
    }
    // Flags are cut back to a single word and zeroed.
    if (this.flags == null || this.flags.length > 1) {
      this.flags = new int[1];
    }
    for (int i = 0; i < this.flags.length; i++) {
      this.flags[i] = 0;
    }
    this.active = false;
    this.slotCount = 0;
    this.priority = -1;
    this.data = null;
    this.extraData = null;
    this.handler = null;
    // Existing slot entries are reset and kept for reuse; slotCount 0 marks them all unused.
    if (this.slots != null) {
      for (int i = 0; i < this.slots.length; ++i) {
        if (this.slots[i] != null) {
          this.slots[i].reset();
        }
      }
    }
  }
  
  public boolean equals(final Object o) {
    boolean equal = false;
    // Two states are equal when their left values match, whatever their other fields hold.
    if (o != null && o instanceof SlotState && super.left == ((SlotState)o).left) {
      equal = true;
    }
    return equal;
  }
  
  public final ResourceEntry getSlot(final int type) {
    ResourceEntry resourceEntry = null;
    if (this.slots != null) {
      // Returns the first of the used slots with the given type, or null.
      for (int i = 0; i < this.slotCount; ++i) {
        if (this.slots[i].type == type) {
          return this.slots[i];
        }
      }
    }
    return resourceEntry;
  }
  
  public final ResourceEntry findBestSlot() {
    ResourceEntry preferred = null;
    ResourceEntry fallback = null;
    int preferredType = 0;
    int fallbackType = 0;
    // Priority 2 or lower prefers type 1 and falls back to type 0; higher priority prefers type 0
    // and falls back to type 1.
    if (this.priority <= 2) {
      preferredType = 1;
    }
    else {
      fallbackType = 1;
    }
    if (this.slots != null && this.slots.length > 0) {
      for (int i = 0; i < this.slotCount; ++i) {
        final ResourceEntry slot;
        // Slots with a negative resource index or type -1 are skipped. The first preferred match
        // ends the search, while a fallback keeps the last one seen. For example, at priority 3
        // with types [1, 0], slot 0 becomes the fallback and slot 1 is returned.
        if (!((slot = this.slots[i]).resourceIndex < 0) && slot.type != -1) {
          if (slot.type == preferredType) {
            preferred = slot;
            break;
          }
          if (slot.type == fallbackType) {
            fallback = slot;
          }
        }
      }
    }
    return (preferred != null) ? preferred : fallback;
  }
  
  public final void copyTo(final SlotState slotState) {
    // A null target is ignored. The target's ids and flags must be non-null, as init leaves them.
    if (slotState != null) {
      slotState.left = super.left;
      slotState.top = super.top;
      slotState.priority = this.priority;
      slotState.state = this.state;
      // The target's arrays are reallocated only when shorter. For example, count 7 with a target
      // length of 5 gives new length-7 arrays.
      if (slotState.ids.length < this.count) {
        slotState.ids = new int[this.count];
        slotState.weights = new int[this.count];
      }
      for (int i = 0; i < this.count; ++i) {
        slotState.ids[i] = this.ids[i];
        slotState.weights[i] = this.weights[i];
      }
      slotState.count = this.count;
      if (slotState.flags.length < this.flags.length) {
        slotState.flags = new int[this.flags.length];
      }
      for (int j = 0; j < this.flags.length; ++j) {
        slotState.flags[j] = this.flags[j];
      }
      slotState.mode = this.mode;
      int targetLength;
      if ((targetLength = ((slotState.slots == null) ? 0 : slotState.slots.length)) < this.slotCount) {
        slotState.slots = new ResourceEntry[this.slotCount];
      }
      for (int k = 0; k < this.slotCount; ++k) {
        // Entries missing in the target are created owned by the target. Only type, flags,
        // resource index and image offset are copied into each.
        if (slotState.slots[k] == null) {
          slotState.slots[k] = new ResourceEntry(slotState);
        }
        final ResourceEntry resourceEntry;
        (resourceEntry = slotState.slots[k]).type = this.slots[k].type;
        resourceEntry.flags = this.slots[k].flags;
        resourceEntry.resourceIndex = this.slots[k].resourceIndex;
        resourceEntry.imageOffset = this.slots[k].imageOffset;
      }
      slotState.slotCount = this.slotCount;
      // The data arrays and handler are shared by reference, not duplicated.
      slotState.data = this.data;
      slotState.extraData = this.extraData;
      slotState.handler = this.handler;
    }
  }
}
