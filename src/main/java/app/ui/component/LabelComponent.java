/*
 * Focusable text label with an icon name, decoded after the shared base fields.
 */
package app.ui.component;

import java.io.DataInputStream;

public final class LabelComponent extends Component {

    public String text;
    public String icon;

    public LabelComponent() {
        this.text = null;

        this.icon = null;
        this.type = 3;
        this.focusable = true;
    }

    /**
     * Only this two-argument form is overridden, so calling readFrom(data) alone runs the base
     * reader and leaves text and icon unread. The container always calls this form with false.
     */
    public final void readFrom( DataInputStream data, boolean readBase ) {
        try {
            if( readBase ) {
                super.readFrom( data );
            }

            this.text = data.readUTF();
            this.icon = data.readUTF();
        }
        catch( Throwable thrown ) {
            throw sneakyThrow( thrown );
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown;
    }
}
