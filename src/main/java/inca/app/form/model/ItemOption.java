/*
 * One option of a ResourceItem: key, message key, a label localized from the message key at read
 * time, and a selected flag. ResourceItem.write emits the same fields in this order, without the
 * label.
 */
package inca.app.form.model;

import inca.app.resources.AppConfigProvider;
import java.io.DataInputStream;
import java.io.IOException;

public final class ItemOption {
    public final String key;
    public final String messageKey;
    public final String label;
    public boolean selected;

    public ItemOption(DataInputStream in) throws IOException {
        this.key = in.readUTF();
        this.messageKey = in.readUTF();
        this.label = AppConfigProvider.getInstance().getLocalizer().localize(this.messageKey);
        this.selected = in.readBoolean();
    }

    public final String toString() {
        return this.label;
    }
}
