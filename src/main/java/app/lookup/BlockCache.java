package app.lookup;

import app.ui.widget.ToolkitImage;
import app.ui.widget.Toolkit;

import java.util.Vector;

/**
 * The BlockCache class serves image areas from a number of large cache images
 * (one per slot, each tileWidth by tileHeight). Areas are handed out from top
 * to bottom in the current page. When the page is full, the next page is reused
 * in rollover order and the references to areas that get overwritten are
 * cleared. Clients must use ImageReference to acquire references.
 * @see app.lookup.ImageReference
 */
public final class BlockCache {

  /**
   * Number of cache images to maintain.
   */
  private static int slotCount = 0;
  private static Vector    offsets[];
  private static Vector    entries[];
  private static ToolkitImage    blocks[];
  /**
   * Metrics for the cache pages (identical across pages).
   */
  private static int       tileWidth;
  private static int       tileHeight;
  /**
   * Keeps track of how much height is used in the current page.
   */
  private static int       used    = 0;
  private static int       current = 0;

  /**
   * Cache initialization flag.
   */
  private static boolean   ready   = false;

  /**
   * Initialize the image cache.
   */
  private synchronized static void init() {
    if (!ready && slotCount > 0) {
      Toolkit tk = Toolkit.getInstance();
      int w = tk.getWidth(null);
      int h = tk.getHeight(null);
      tileWidth = w;
      tileHeight = h;
      if (offsets == null) {
        offsets = new Vector[0];
      }
      if (entries == null) {
        entries = new Vector[0];
      }
      if (blocks == null) {
        blocks = new ToolkitImage[0];
      }
      used = 0;
      for (int i = 0; i < slotCount; i++) {
        createSlot(i);
      }
      ready = true;
    }
  }

  /**
   * If any of the parameters have changed since the cache was last
   * initialized, we need to re-initialize to reduce internal fragmentation.
   * This is safe call as it does not free up the cache pages, it simply
   * clears the registers for re-use.
   * @param w
   *          The maximum width of the images to fit in the pages of the cache.
   * @param h
   *          The maximum height of the images to fit in the pages of the cache.
   */
  synchronized public static void invalidate(int w, int h) {
    if (ready && slotCount > 0) {
      // A first page of the requested size means nothing needs rebuilding, so existing references
      // stay valid.
      if (blocks != null && blocks[0] != null && blocks[0].getWidth() == w
          && blocks[0].getHeight() == h) {
        return;
      }
      Vector v;
      for (int i = 0; i < slotCount; i++) {
        if ((v = entries[i]) != null) {
          for (int j = 0, jMax = v.size(); j < jMax; j++) {
            ((ImageReference) v.elementAt(j)).image = null;
          }
        }
      }
      // Clearing ready makes the next acquire run init again, which resets used to zero.
      ready = false;
    }
  }

  /**
   * Utility method to create cache slots.
   * @param i
   *          The index of the cache slot to create.
   */
  private static void createSlot(int i) {
    blocks[i] = ToolkitImage.create(tileWidth, tileHeight, 0xFFFFFFFF);
    offsets[i] = new Vector();
    entries[i] = new Vector();
  }

  /**
   * Acquire a cache slot.
   * @param w
   *          The width of the slot. May not be greater than the cache page
   *          width.
   * @param h
   *          The height of the slot. May not be greater than the cache
   *          page height.
   * @return The image reference to the cache page, or null if the slot does
   *         not fit or the cache is not ready.
   */
  synchronized public static ImageReference acquire(int w, int h) {
    // Initialization waits for the first acquire. While slotCount is zero the cache never becomes
    // ready, and every call returns null.
    if (slotCount > 0 && !ready) {
      init();
    }
    if (w > tileWidth || h > tileHeight || !ready) {
      return null;
    } else {
      if (h >= tileHeight / 2 && slotCount < 0) {
        while (slotCount < 0) {
          createSlot(slotCount);
          slotCount++;
        }
      }
      // An area never spans two pages. When h does not fit below the used height, the next page in
      // rollover order is used from the top. Example: tileHeight 100, used 80 and h 30 put the
      // area at offset 0 of the next page.
      if (used + h > tileHeight) {
        current = (current + 1) % (slotCount > 0 ? slotCount : 1);
        used = 0;
      }
      Vector offs = offsets[current];
      Vector astrs = entries[current];
      // Release the references to areas that the new slot overlaps.
      for (int i = 0, iMax = offs.size(); i < iMax; i++) {
        int chk = ((Integer) (offs.elementAt(i))).intValue();
        // Any area that starts inside [used, used + h) is evicted. Its reference's image is
        // cleared so holders can see the area is gone.
        if (chk >= used && chk < used + h) {
          offs.removeElementAt(i);
          ((ImageReference) astrs.elementAt(i)).image = null;
          astrs.removeElementAt(i);
          // Stepping back keeps the loop on the element that shifted into index i after the
          // removal.
          i--;
          iMax--;
        }
      }
      FrameImage frame = new FrameImage(0, used, w, h, null);
      frame.source = blocks[current];
      ImageReference result = new ImageReference(frame, null);
      // offsets and entries stay parallel: the same index in both describes one area.
      offsets[current].addElement(new Integer(used));
      entries[current].addElement(result);
      used += h;
      return result;
    }
  }

}
