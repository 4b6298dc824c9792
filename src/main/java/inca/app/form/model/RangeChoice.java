/*
 * A Choice of kind 0 that carries a minimum and a maximum int after the common fields, read and
 * written in that order.
 */
package inca.app.form.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RangeChoice extends Choice {
    private int minValue;
    private int maxValue;

    public RangeChoice(DataInputStream in) throws IOException {
        super(0, in);
        this.minValue = in.readInt();
        this.maxValue = in.readInt();
    }

    public final void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeInt(this.minValue);
        out.writeInt(this.maxValue);
    }
}
