/*
 * Focusable link node whose second title, URL and confirm flag are read after the shared base
 * fields.
 */
package app.ui.component;

import java.io.DataInputStream;

public final class LinkComponent extends Component {

    public String title2;
    public String url;
    public boolean confirm;

    public LinkComponent() {
        this.title2 = null;

        this.url = null;

        this.confirm = false;

        this.type = 3;
        this.focusable = true;
    }

    /**
     * Only the two-argument form is overridden, so calling readFrom(data) alone reads just the
     * base fields. Here the fields come in a fixed order: title2, url, then confirm.
     */
    public final void readFrom( DataInputStream data, boolean readBase ) {
        try {
            if( readBase ) {
                super.readFrom( data );
            }

            this.title2 = data.readUTF();
            this.url = data.readUTF();
            this.confirm = data.readBoolean();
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
