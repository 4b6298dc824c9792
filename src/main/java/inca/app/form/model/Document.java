/*
 * A form document made of Page objects plus name, caption, optional icon, revision, summary and a
 * property table, read from a data stream. The stream constructor sums each page's selectableCount
 * into selectableTotal. deepCopy rebuilds the pages by writing and re-reading them, and carries
 * over the page fields the stream does not hold. The counting methods walk the pages to report how
 * many items are visible or present.
 */
package inca.app.form.model;

import app.ui.widget.ToolkitImage;
import app.lookup.ImageCache;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class Document {
    public final String name;
    private String source;
    public String footer;
    private byte kind;
    public final String caption;
    public final ToolkitImage locator;
    public int revision;
    public String summary;
    public boolean locked = false;
    public boolean closed = false;
    public final Hashtable properties;
    public Hashtable overrides;
    public final Vector pages;
    /**
     * Sum of the pages' selectableCount, added up while pages are read or copied.
     */
    public int selectableTotal;
    public boolean changed = false;

    /**
     * Shallow copy of the header fields: properties and locator are shared with the source, and
     * pages starts empty with selectableTotal at 0 so deepCopy can fill both.
     */
    public Document(Document copy) {
        this.name = copy.name;
        this.source = copy.source;
        this.footer = copy.footer;
        this.kind = copy.kind;
        this.caption = copy.caption;
        this.locator = copy.locator;
        this.revision = copy.revision;
        this.summary = copy.summary;
        this.properties = copy.properties;
        this.pages = new Vector();
    }

    // Pages are cloned by serializing and reading them back.
    public static Document deepCopy(Document source) {
        Document copy = new Document(source);
        for (int i = 0; i < source.pages.size(); i++) {
            try {
                Vector vector = copy.pages;
                Page page = (Page) source.pages.elementAt(i);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                (page).write(new DataOutputStream(bo));
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(bo.toByteArray()));
                Page page2 = new Page(data);
                // visibleCount and truncated are not part of the page stream, so they are copied
                // by hand after the round trip.
                page2.truncated = page.truncated;
                page2.visibleCount = page.visibleCount;
                copy.selectableTotal += page2.selectableCount;
                vector.addElement(page2);
            } catch (IOException e) {
                // A page that fails to round-trip is printed and left out, so the copy can have
                // fewer pages than the source.
                e.printStackTrace();
            }
        }
        return copy;
    }

    public Document(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        this.source = in.readUTF();
        this.kind = in.readByte();
        this.caption = in.readUTF();
        String iconName = in.readUTF();
        // An empty icon name leaves locator null instead of asking the image cache.
        if (iconName != null && iconName.length() > 0) {
            this.locator = ImageCache.getImage(iconName, false);
        } else {
            this.locator = null;
        }
        this.revision = in.readInt();
        this.summary = in.readUTF();
        int propOffset = in.readInt();
        // A count of zero or less leaves properties null rather than an empty table.
        if (propOffset > 0) {
            this.properties = new Hashtable();
            for (int i = 0; i < propOffset; i++) {
                this.properties.put(in.readUTF(), in.readUTF());
            }
        } else {
            this.properties = null;
        }
        int pageCount = in.readInt();
        if (pageCount < 0) {
            throw new IOException("Negative page count: " + pageCount);
        }
        this.pages = new Vector();
        for (int i2 = 0; i2 < pageCount; i2++) {
            Page page = new Page(in);
            this.selectableTotal += page.selectableCount;
            this.pages.addElement(page);
        }
        this.footer = in.readUTF();
    }

    public final int countVisibleItems() {
        int total = 0;
        for (int i = 0; i < this.pages.size(); i++) {
            Page page = (Page) this.pages.elementAt(i);
            // A page with no positive visibleCount counts all its items; for example, pages with
            // visibleCount 5 and 0, the second holding 12 items, give 17.
            total += page.visibleCount <= 0 ? page.items.size() : page.visibleCount;
        }
        return total;
    }

    public final int countAllItems() {
        int total = 0;
        for (int i = 0; i < this.pages.size(); i++) {
            Page page = (Page) this.pages.elementAt(i);
            total += page.items != null ? page.items.size() : 0;
        }
        return total;
    }

    public final String toString() {
        return this.caption;
    }
}
