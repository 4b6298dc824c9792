/*
 * A form item of type 9 that carries a key, the localized text of that key used as its label, and
 * an ordered list of Choice entries. Reading dispatches on each entry's leading kind int to
 * RangeChoice, ActionChoice or SimpleChoice. write emits the entries through Choice.write, which
 * puts that int back in front, so the stream reads back the same way.
 */
package inca.app.form.model;

import inca.app.resources.AppConfigProvider;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ChoiceItem extends Item {
    public String key;
    public Vector choices;
    private String resolvedKey;

    /**
     * Copies the common item fields and re-localizes the key; each entry becomes a new plain
     * Choice with the same five common fields, so the source and the copy never share Choice
     * objects.
     */
    public ChoiceItem(ChoiceItem src) {
        super(src);
        this.key = src.key;
        this.resolvedKey = AppConfigProvider.getInstance().getLocalizer().localize(this.key);
        int size = src.choices.size();
        this.choices = new Vector(size);
        for (int i = 0; i < size; i++) {
            Choice choice = (Choice) src.choices.elementAt(i);
            this.choices.addElement(new Choice(choice.kind, choice.label, choice.option, choice.extra, choice.selected));
        }
    }

    public ChoiceItem(DataInputStream in) throws IOException {
        super((byte) 9, in);
        this.key = in.readUTF();
        this.resolvedKey = AppConfigProvider.getInstance().getLocalizer().localize(this.key);
        int count = in.readInt();
        // A negative count is rejected before any entry is read; zero leaves an empty list.
        if (count < 0) {
            throw new IOException("Negative choice count: " + count);
        }
        this.choices = new Vector();
        for (int i = 0; i < count; i++) {
            Vector vector = this.choices;
            DataInputStream dataInputStream = in;
            Choice choice;
            switch (dataInputStream.readInt()) {
                case 0:
                    choice = new RangeChoice(dataInputStream);
                    break;
                case 1:
                    choice = new ActionChoice(dataInputStream);
                    break;
                case 2:
                    choice = new SimpleChoice(dataInputStream);
                    break;
                // An unknown kind stores a null entry in its place, keeping the list length equal
                // to count.
                default:
                    choice = null;
                    break;
            }
            vector.addElement(choice);
        }
    }

    public final String getLabel() {
        return this.resolvedKey;
    }

    public final void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeUTF(this.key);
        out.writeInt(this.choices.size());
        for (int i = 0; i < this.choices.size(); i++) {
            ((Choice) this.choices.elementAt(i)).write(out);
        }
    }
}
