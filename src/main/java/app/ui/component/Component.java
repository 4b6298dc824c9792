/*
 * Base node of a UI component tree: it holds the fields every component shares and decodes them
 * from a DataInputStream. Subclasses read their own fields after these. ContainerComponent first
 * decodes a plain Component to learn the type, then builds the matching subclass, copies the base
 * values over with copyFrom and reads the rest. A malformed stream surfaces as an unchecked
 * rethrow of the original IOException.
 */
package app.ui.component;

import java.io.DataInputStream;
import java.io.IOException;

public class Component {

    private int version;
    public int width;
    public boolean visible;
    public boolean focusable;
    public boolean transparent;
    public int type;
    private String label;
    public String hint;
    public int priority;
    public String title;
    private LayoutInfo layout;
    public String tooltip;
    public String description;
    public Object tag;

    public Component() {
        this.version = 1;

        this.type = 2;

        // Holds Integer.MIN_VALUE until readFrom assigns a width from the stream.
        this.width = -2147483648;

        this.visible = false;

        this.focusable = false;

        this.transparent = false;

        this.label = null;

        this.hint = null;

        this.priority = 100;

        this.title = null;

        this.layout = null;

        this.tooltip = null;

        this.description = null;

        this.tag = null;
    }

    /**
     * Sets the same defaults as the no-argument constructor, then consumes the base fields from
     * data. This leaves the stream positioned at the part specific to the subclass.
     */
    public Component( DataInputStream data ) {
        this.version = 1;

        this.type = 2;

        this.width = -2147483648;

        this.visible = false;

        this.focusable = false;

        this.transparent = false;

        this.label = null;

        this.hint = null;

        this.priority = 100;

        this.title = null;

        this.layout = null;

        this.tooltip = null;

        this.description = null;
        this.tag = null;

        readFrom( data );
    }

    /**
     * Copies version, type, width, visibility, label, hint, priority, title, description, layout
     * and tooltip. Focusable, transparent and tag are not copied, so the target keeps its own
     * constructor values for those. The layout object is shared by reference.
     */
    public final void copyFrom( Component other ) {
        this.version = other.version;
        this.type = other.type;
        this.width = other.width;
        this.visible = other.visible;
        this.label = other.label;
        this.hint = other.hint;
        this.priority = other.priority;
        this.title = other.title;
        this.description = other.description;
        this.layout = other.layout;
        this.tooltip = other.tooltip;
    }

    /**
     * readBase is ignored here; the base fields are always read.
     */
    public void readFrom( DataInputStream data,
            boolean readBase ) {
        readFrom( data );
    }

    public void readFrom( DataInputStream data ) {
        try {
            // Five fixed fields come first: version, type and width as ints, then the visible and
            // transparent flags.
            this.version = data.readInt();
            this.type = data.readInt();
            this.width = data.readInt();
            this.visible = data.readBoolean();
            this.transparent = data.readBoolean();
            // A signed-byte count of tagged optional fields follows; any field without a tag in
            // the stream keeps its default.
            int fieldCount = data.readByte();

            for( int i = 0; i < fieldCount; i++ ) {
                int fieldType = data.readByte();
                switch( fieldType ) {
                    case 2:
                        this.label = data.readUTF();
                        break;
                    case 3:
                        this.hint = data.readUTF();
                        break;
                    case 4:
                        this.priority = data.readInt();
                        break;
                    case 5:
                        this.title = data.readUTF();
                        break;
                    case 6:
                        // Tag 6 embeds a full LayoutInfo record, which consumes its own bytes from
                        // the same stream.
                        this.layout = new LayoutInfo( data );
                        break;
                    case 7:
                        this.tooltip = data.readUTF();
                        break;
                    case 8:
                        this.description = data.readUTF();
                        break;
                    default:
                        // An unknown tag stops the read, since the size of its value cannot be
                        // known.
                        throw new IOException( new StringBuffer().append( "Illegal field type of the component node: " ).append( fieldType ).append( "." ).toString() );
                }
            }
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
