/*
 * Builds a tree of nodes read depth-first from a data stream, each node holding an id, two strings
 * and its children. load fills a root node, and readFrom recurses, linking each child to its
 * parent before reading it. getImage and getPath climb the parent chain until they reach a node
 * whose name field is non-empty, so a child inherits the image and path of its nearest such
 * ancestor. Every node in a tree shares the PoiDatabase it was built with, which supplies the
 * image bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class TrafficNode
{
    private int id;
    private String path;
    private String name;
    private TrafficNode parent;
    private TrafficNode[] children;
    private final PoiDatabase loader;
    
    private TrafficNode(final PoiDatabase loader, final byte b) {
        this.loader = loader;
    }
    
    /**
     * If the nearest node with a non-empty name field has no bytes in the text index, the result
     * is null and no further ancestor is tried.
     */
    public final Image getImage() {
        Image image = null;
        if (this.name != null && this.name.length() != 0) {
            final String name = this.name;
            final TextIndex textIndex = PoiDatabase.getTextIndex(this.loader);
            final byte[] lookupBytes;
            if ((lookupBytes = textIndex.lookupBytes(name)) != null) {
                image = Image.createImage(lookupBytes, 0, lookupBytes.length);
            }
        }
        else {
            if (this.parent != null) {
                image = this.parent.getImage();
            }
        }
        return image;
    }
    
    /**
     * Returns the name field of this node or of its nearest ancestor with a non-empty one, and
     * null when none has one.
     */
    public final String getPath() {
        if (this.name != null && this.name.length() != 0) {
            return this.name;
        }
        if (this.parent != null) {
            return this.parent.getPath();
        }
        return null;
    }
    
    public final int getId() {
        return this.id;
    }
    
    public final String getName() {
        return this.path;
    }
    
    public final TrafficNode[] getChildren() {
        return this.children;
    }
    
    /**
     * An index out of range, or a node with no children, gives null rather than an exception.
     */
    public final TrafficNode getChild(final int index) {
        TrafficNode trafficNode = null;
        if (this.children != null && index >= 0 && index < this.children.length) {
            trafficNode = this.children[index];
        }
        return trafficNode;
    }
    
    public final TrafficNode getParent() {
        return this.parent;
    }
    
    /**
     * Each record is an int id, a UTF path, a UTF name and a short child count, followed by the
     * children's records in turn; a count of zero or less leaves children null, so getChildren can
     * return null.
     */
    private void readFrom(final DataInputStream dataInputStream) throws IOException {
        this.id = dataInputStream.readInt();
        this.path = dataInputStream.readUTF();
        this.name = dataInputStream.readUTF();
        final short childCount;
        if ((childCount = dataInputStream.readShort()) > 0) {
            this.children = new TrafficNode[childCount];
            for (int i = 0; i < childCount; ++i) {
                // Each child shares this node's loader, so the whole tree uses one database.
                this.children[i] = new TrafficNode(this.loader, (byte)0);
                this.children[i].parent = this;
                this.children[i].readFrom(dataInputStream);
            }
        }
    }
    
    public final String toString() {
        if (this.path != null && !this.path.equals("")) {
            return this.path;
        }
        // A null or empty path prints as ROOT.
        return new String("ROOT");
    }
    
    TrafficNode(final PoiDatabase poiDatabase) {
        this(poiDatabase, (byte)0);
    }
    
    /**
     * Reads a node and its whole subtree into a node made with the package constructor.
     */
    static void load(final TrafficNode node, final DataInputStream dataInputStream) throws IOException {
        node.readFrom(dataInputStream);
    }
}
