/*
 * A form item of type 0 wrapping a LocationItem, whose label is taken from the location in one of
 * three forms chosen by mode. The stream form is the Item header followed by the location data.
 * mode is not written, so an item read from a stream always uses mode 0 and the default label.
 */
package inca.app.form.model;

import app.location2.LocationItem;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class SelectItem extends Item {
    private int mode = 0;

    public SelectItem(LocationItem item, String name) {
        super((byte) 0, name);
        this.data = item;
    }

    /**
     * Goes through Item(byte), which gives an empty name.
     */
    private SelectItem(LocationItem item) {
        super((byte) 0);
        this.data = item;
    }

    public SelectItem(LocationItem item, int mode) {
        this(item);
        this.mode = mode;
    }

    public SelectItem(DataInputStream in) throws IOException {
        super((byte) 0, in);
        this.data = new LocationItem();
        this.data.readFrom(in);
    }

    public final String getLabel() {
        switch (this.mode) {
            case 1:
                return this.data.getDisplayName();
            case 2:
                return this.data.getShortName();
            default:
                return this.data.getLabel();
        }
    }

    public final void write(DataOutputStream out) throws IOException {
        super.write(out);
        this.data.write(out);
    }

    // Prefers the location's own attribute table, adding the SID entry if it is missing.
    public final Hashtable getParams() {
        if (this.data.attributes == null) {
            if (this.params == null) {
                this.params = new Hashtable();
                this.params.put("SID", getLabel());
            }
            return this.params;
        }
        // SID is added to the location's own table, so the LocationItem itself is changed.
        if (!this.data.attributes.containsKey("SID")) {
            this.data.attributes.put("SID", getLabel());
        }
        return this.data.attributes;
    }
}
