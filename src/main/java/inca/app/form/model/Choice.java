/*
 * Holds one selectable entry of a ChoiceItem and moves it to and from a data stream; subclasses
 * add their fields after the five common ones. write puts the kind first as an int, while the
 * stream constructor starts at the label, because ChoiceItem reads that int itself to pick the
 * subclass before the constructor runs.
 */
package inca.app.form.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Choice {
    public int kind;
    public String label;
    public String option;
    public String extra;
    public boolean selected;

    public Choice(int kind, String label, String option, String extra, boolean selected) {
        this.kind = kind;
        this.label = label;
        this.option = option;
        this.extra = extra;
        this.selected = selected;
    }

    protected Choice(int kind, DataInputStream in) throws IOException {
        this.kind = kind;
        this.label = in.readUTF();
        this.option = in.readUTF();
        this.extra = in.readUTF();
        this.selected = in.readBoolean();
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(this.kind);
        out.writeUTF(this.label);
        out.writeUTF(this.option);
        out.writeUTF(this.extra);
        out.writeBoolean(this.selected);
    }
}
