/*
 * A form item of type 4 whose text is its label.
 */
package inca.app.form.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SeparatorItem extends Item {
    private String separator;

    public SeparatorItem(DataInputStream in) throws IOException {
        super((byte) 4, in);
        this.separator = in.readUTF();
        // Empty text is replaced by a fixed placeholder, which write then emits, so an empty
        // separator does not come back empty.
        if (this.separator.length() == 0) {
            this.separator = "NO TEXT SEPERATOR";
        }
    }

    public final void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeUTF(this.separator);
    }

    public final String getLabel() {
        return this.separator;
    }
}
