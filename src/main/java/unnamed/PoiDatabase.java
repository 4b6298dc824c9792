package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The POI category tree (TrafficNode) loaded from the resource "/poi.bin" (RMS store first,
 * then the JAR): the tree of categories, then the text index with the category images by name.
 */
public final class PoiDatabase extends ResourceLoader {
  private TrafficNode root;
  private TextIndex textIndex;

  public PoiDatabase(RecordStoreAccess access) {
    super(access);
    super.description = "poi";
    super.resourceName = "/poi.bin";
  }

  protected final void readData(DataInputStream in) throws IOException {
    TrafficNode node = new TrafficNode(this);
    TrafficNode.load(node, in);
    TextIndex index = new TextIndex();
    index.read(in);
    this.root = node;
    this.textIndex = index;
  }

  public final InputStream openStream(String path) {
    return ResourceManager.getInstance().openStream(super.description, path);
  }

  public final InputStream openStreamById(int id) {
    return null;
  }

  /** The root of the category tree, or null before load. */
  public final TrafficNode getRoot() {
    return this.root;
  }

  /** The category with the id, searched depth first from the root. */
  public final TrafficNode findNodeById(int id) {
    return find(this.root, id);
  }

  private static TrafficNode find(TrafficNode node, int id) {
    if (node == null) {
      return null;
    }
    if (node.getId() == id) {
      return node;
    }
    TrafficNode[] children = node.getChildren();
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        TrafficNode found = find(children[i], id);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  public final void unload() {
    this.root = null;
    this.textIndex = null;
  }

  public static TextIndex getTextIndex(PoiDatabase db) {
    return db.textIndex;
  }
}
