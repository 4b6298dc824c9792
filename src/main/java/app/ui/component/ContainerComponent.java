/*
 * Container node that decodes a whole component subtree from a stream. After its own layout mode,
 * scroll flag and child count, it reads each child as a plain Component to learn its type. It then
 * builds the matching subclass, gives it the base values with copyFrom and asks it to read only
 * its own fields. Nested containers recurse the same way. A table of named LayoutInfo styles
 * follows the children.
 */
package app.ui.component;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ContainerComponent extends Component {

    public Vector children;
    public int layoutMode;
    public Hashtable styles;
    public boolean scrollable;

    public ContainerComponent() {
        this.styles = null;
        this.scrollable = false;

        this.children = new Vector( 1 );
        this.layoutMode = 2;
        this.type = 1;
    }

    public final void readFrom( DataInputStream data ) {
        readFrom( data, true );
    }

    public final void readFrom( DataInputStream data, boolean readBase ) {
        try {
            try {
                if( readBase ) {
                    super.readFrom( data );
                }

                this.layoutMode = data.readInt();
                this.scrollable = data.readBoolean();

                // A count of zero returns at once, so a childless container has no style section
                // in the stream and styles stays null.
                int k = data.readInt();

                if( k == 0 ) {
                    return;
                }

                // Children are appended, so reading into a container that already has children
                // adds to its list rather than replacing it.
                if( this.children == null ) {
                    this.children = new Vector();
                }

                Component child = null;
                Component base = null;

                for( int i = 0; i < k; i++ ) {
                    // Consumes the child's base fields; the switch below then decides which
                    // type-specific fields follow.
                    base = new Component( data );
                    switch( base.type ) {
                        case 3:
                            (child = new CommandComponent()).copyFrom( base );
                            child.readFrom( data, false );
                            break;
                        case 6:
                            (child = new EditComponent()).copyFrom( base );
                            child.readFrom( data, false );
                            break;
                        case 5:
                            (child = new ChoiceComponent()).copyFrom( base );
                            child.readFrom( data, false );
                            break;
                        case 1:
                            (child = new ContainerComponent()).copyFrom( base );
                            child.readFrom( data, false );
                            break;
                        case 9:
                            (child = new CommandComponent()).type = 9;
                            child.copyFrom( base );
                            child.readFrom( data, false );
                            break;
                        case 8:
                            (child = new LabelComponent()).copyFrom( base );
                            child.readFrom( data, false );
                            break;
                        case 10:
                            (child = new LinkComponent()).copyFrom( base );
                            child.readFrom( data, false );
                            break;
                        case 4:
                            (child = new IconComponent()).copyFrom( base );
                            child.readFrom( data, false );
                            break;
                        case 7:
                            // Type 7 carries no extra fields, so the plain base object is stored
                            // as the child.
                            child = base;
                            break;
                        default:
                            // Any other type aborts the whole read, and children already added
                            // stay in the vector.
                            throw new IOException( new StringBuffer().append( "Illegal component type " + "was found in component child: " ).append( base.type ).toString() );
                    }

                    this.children.addElement( child );
                }

                // The style count is an int. A positive value fills a table from name to
                // LayoutInfo, and a repeated name keeps the last record.
                if( (k = data.readInt()) > 0 ) {
                    this.styles = new Hashtable();
                    for( int i = 0; i < k; i++ ) {
                        String styleName = data.readUTF();
                        LayoutInfo style;
                        (style = new LayoutInfo()).readFrom( data );
                        this.styles.put( styleName, style );
                    }
                }
            }
            catch( IOException ioException ) {
                // The stack trace is printed and the same exception continues upward, turned
                // unchecked by the outer handler.
                ioException.printStackTrace();
                throw ioException;
            }
        }
        catch( Throwable thrown ) {
            throw sneakyThrow( thrown );
        }
    }

    /**
     * @return true if there are no children
     */
    public final boolean isEmpty()
     {
       return (this.children == null) || (this.children.size() == 0);
     }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown;
    }
}
