/*
 * A form item of type 1 whose text doubles as its label, followed in the stream by a singleLine
 * flag; write appends both after the Item header in read order.
 */
package inca.app.form.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class InputItem extends Item {
    private String text;
    public final boolean singleLine;

    public InputItem(DataInputStream in) throws IOException {
        super((byte) 1, in);
        this.text = in.readUTF();
        this.singleLine = in.readBoolean();
    }

    public final String getLabel() {
        return this.text;
    }

    public final void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeUTF(this.text);
        out.writeBoolean(this.singleLine);
    }
}
