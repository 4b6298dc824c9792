/*
 * Choice entry in a component tree, read from a binary stream after the shared base fields.
 */
package app.ui.component;

import java.io.DataInputStream;

public final class ChoiceComponent extends Component {

    public String text;
    public String value;
    public byte align;
    public byte mode;
    public boolean selectable;
    public boolean checked;

    /**
     * These defaults hold until readFrom runs; type 5 matches the case the container dispatches to
     * this class on.
     */
    public ChoiceComponent() {
        this.value = "";

        this.align = 0;

        this.mode = 1;

        this.selectable = true;

        this.checked = false;

        this.type = 5;
    }

    public final void readFrom( DataInputStream data )
    {
        readFrom( data, true );
    }

    /**
     * Reads fields in a fixed order with no tags: text and value as modified UTF-8, an align byte,
     * the selectable and checked flags, then a mode byte. The container passes readBase false
     * because it has already consumed the base fields.
     */
    public final void readFrom( DataInputStream data, boolean readBase ) {
        try {
            if( readBase ) {
                super.readFrom( data );
            }

            this.text = data.readUTF();
            this.value = data.readUTF();
            this.align = data.readByte();
            this.selectable = data.readBoolean();
            this.checked = data.readBoolean();
            this.mode = data.readByte();
        }
        catch( Throwable thrown ) {
            // Any IOException, including EOF on a short stream, leaves here unchecked, and the
            // fields read before it stay assigned.
            throw sneakyThrow( thrown );
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown;
    }
}
