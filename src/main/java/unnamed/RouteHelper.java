package unnamed;

/**
 * Reads the slot entries of a road segment for guidance (RouteNavigator): the name entry, the
 * segment title, the speed-limited flag, and the point index of a segment record.
 */
public final class RouteHelper {
  /** Slot entry flag bit of a limited (speed-restricted) segment. */
  public static final int FLAG_LIMITED = 1;

  private RouteHelper() {
  }

  /** The segment's name entry: slot type 0 (its street) when present, else type 1, else null. */
  public static ResourceEntry findEntry(SlotState slots) {
    ResourceEntry entry = slots.getSlot(0);
    return entry != null ? entry : slots.getSlot(1);
  }

  /**
   * Title of a segment: the entry's name, followed by the map entry's name when given, then the
   * suffix when given, separated by ", ".
   */
  public static String buildTitle(ResourceEntry entry, ResourceEntry mapEntry, String suffix) {
    StringBuffer sb = new StringBuffer();
    if (entry != null) {
      sb.append(entry.getName());
    }
    if (mapEntry != null) {
      String name = mapEntry.getName();
      if (name.length() > 0) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(name);
      }
    }
    if (suffix != null && suffix.length() > 0) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(suffix);
    }
    return sb.length() > 0 ? sb.toString() : null;
  }

  /** True when any slot entry of the segment carries the limited flag. */
  public static boolean isLimited(SlotState slots) {
    for (int i = 0; i < slots.slotCount; ++i) {
      if (slots.slots[i] != null && (slots.slots[i].flags & FLAG_LIMITED) != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Index of the last point of the segment record: its length in metres less one, or -1 for an
   * unknown segment.
   */
  public static int findIndex(Buffer store, SearchResult segment) {
    if (segment.segment < 0 || segment.segment >= store.getCount()) {
      return -1;
    }
    return segment.offset > 0 ? segment.offset - 1 : segment.length - 1;
  }
}
