/*
 * A form item of type 5 whose resource key is localized into the label, with an enabled flag and a
 * list of ItemOption entries. The option list is read through the ItemOption constructor and
 * written inline by write in the same field order. The localized label is left out of the stream
 * and rebuilt on the next read.
 */
package inca.app.form.model;

import inca.app.resources.AppConfigProvider;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ResourceItem extends Item {
    private String resourceKey;
    private String resolvedPath;
    public final boolean enabled;
    public final Vector options;

    public ResourceItem(DataInputStream in) throws IOException {
        super((byte) 5, in);
        this.resourceKey = in.readUTF();
        this.resolvedPath = AppConfigProvider.getInstance().getLocalizer().localize(this.resourceKey);
        this.enabled = in.readBoolean();
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Negative option count: " + count);
        }
        this.options = new Vector();
        for (int i = 0; i < count; i++) {
            this.options.addElement(new ItemOption(in));
        }
    }

    /**
     * An index at or past the end is ignored; only the selected flag of an existing option
     * changes.
     */
    public final void setOptionSelected(int idx, boolean value) {
        if (idx < this.options.size()) {
            ((ItemOption) this.options.elementAt(idx)).selected = value;
        }
    }

    public final void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeUTF(this.resourceKey);
        out.writeBoolean(this.enabled);
        out.writeInt(this.options.size());
        for (int i = 0; i < this.options.size(); i++) {
            ItemOption opt = (ItemOption) this.options.elementAt(i);
            out.writeUTF(opt.key);
            out.writeUTF(opt.messageKey);
            out.writeBoolean(opt.selected);
        }
    }

    public final String getLabel() {
        return this.resolvedPath;
    }
}
