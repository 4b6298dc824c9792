package unnamed;

/**
 * Prepares a location item from the inbox before it is used as a route point: an item without
 * a label gets its coordinates as label.
 */
public final class DataItemUtil {
  private DataItemUtil() {
  }

  public static void prepare(DataItem item) {
    if (item != null && (item.label == null || item.label.length() == 0)) {
      item.label = item.tag + "," + item.value;
    }
  }
}
