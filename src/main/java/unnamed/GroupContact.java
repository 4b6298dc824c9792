package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A place of type 15: a contact or group location from a server screen (C-Deck "location"
 * element), the history or a search result. Besides the common item fields it keeps a display
 * name, a details line and the attributes of its element (e.g. "url").
 */
public final class GroupContact extends DataItem {

    /** Name shown for the place (e.g. the contact's name). */
    public String name;

    /** Second line shown under the label. */
    public String details = "";

    /** Element the place came from ("location"). */
    public String kind = "";

    /** Attributes of the element, by lower-case name. */
    public Hashtable params = new Hashtable();

    /** The same table under the name screen forms use. */
    public Hashtable attributes = params;

    public GroupContact() {
        super((byte) 15);
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public boolean isSameAs(DataItem other) {
        if (!(other instanceof GroupContact)) {
            return false;
        }
        GroupContact g = (GroupContact) other;
        return label.equals(g.label) && path.equals(g.path)
                && (name == null ? g.name == null : name.equals(g.name));
    }

    public DataItem duplicate() {
        GroupContact copy = new GroupContact();
        copyTo(copy);
        copy.name = name;
        copy.details = details;
        copy.kind = kind;
        copy.params = copy.attributes = params;
        return copy;
    }

    /** The label when asked for and set, else the name, else the details line. */
    public String describe(boolean wantLabel) {
        if (wantLabel && label != null && label.length() > 0) {
            return label;
        }
        if (name != null && name.length() > 0) {
            return name;
        }
        return details;
    }

    public Image getIcon(boolean ignored) {
        return ImageCache.getImage("/i/general/pin.png", true);
    }
}
