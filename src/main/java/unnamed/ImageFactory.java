package unnamed;

import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * Images of the keypad UI: by path (through ImageCache, loaded once) and by numeric id (images
 * registered under an id by the loaders, such as POI and manoeuvre icons).
 */
public final class ImageFactory {
  private final Hashtable byId = new Hashtable();

  /** The image of a path; with fail, a missing image is an error (null otherwise). */
  public final Image getImage(String path, boolean fail) {
    return ImageCache.getImage(path, fail);
  }

  public final void putImage(int id, Image image) {
    if (image != null) {
      this.byId.put(new Integer(id), image);
    }
  }

  public final boolean hasImage(int id) {
    return this.byId.containsKey(new Integer(id));
  }

  /** The image registered under the id (or its PNG "/i/<id>.png" when allowed to load). */
  public final Image getImage(int id, boolean load) {
    Image img = (Image) this.byId.get(new Integer(id));
    if (img == null && load) {
      img = ImageCache.getImage("/i/" + id + ".png", false);
      this.putImage(id, img);
    }
    return img;
  }

  public final Image getIcon(int id, boolean load) {
    return this.getImage(id, load);
  }

  public final Image load(int id, boolean cache) {
    return this.getImage(id, true);
  }
}
