/*
 * A ContainerItem of type 7 followed in the stream by LocationItem data, which supplies the label;
 * write emits the container fields before the location so the order matches reading.
 */
package inca.app.form.model;

import app.location2.LocationItem;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ListItem extends ContainerItem {
    public ListItem(DataInputStream in) throws IOException {
        super((byte) 7, in);
        this.data = new LocationItem();
        this.data.readFrom(in);
    }

    public final String getLabel() {
        return this.data.getLabel();
    }

    public final void write(DataOutputStream out) throws IOException {
        super.write(out);
        this.data.write(out);
    }
}
