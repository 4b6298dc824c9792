/*
 * Decodes one text-input mode definition from a stream and registers its label variants with
 * WidgetUtil. The record gives a kind byte, a name, two characters, two flags and a symbol. A bit
 * mask then chooses which variants exist, followed by hint tables and one icon file name per
 * chosen variant. labels and iconPaths end up parallel, in bit order 1, 2, 4, 8, while isPrimary
 * and getId expose the kind and the name.
 */
package app.ui.textarea;

import app.ui.widget.WidgetUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class TextAreaMessage {

    /**
     * Shared by every instance; it is the label for the variant that option bit 8 selects.
     */
    public static String defaultLabel = "123";

    private String name;
    public String[] labels;
    public String[] iconPaths;
    private char symbol;
    private char secondChar;
    private char firstChar;
    private boolean capitalize;
    /**
     * Only the value 1 makes isPrimary return true.
     */
    private byte kind;

    public boolean enabled;
    public String title;

    public final void readFrom( DataInputStream data ) {
        try {
            this.kind = data.readByte();
            this.name = data.readUTF();
            this.firstChar = data.readChar();
            this.secondChar = data.readChar();
            this.enabled = data.readBoolean();
            this.capitalize = data.readBoolean();

            if( this.capitalize ) {
                Character.toUpperCase( this.firstChar );
                Character.toUpperCase( this.secondChar );
            }

            // The symbol char follows the two flags and is passed to WidgetUtil.checkSymbol before
            // any hints are read.
            this.symbol = data.readChar();

            WidgetUtil.checkSymbol( this.symbol );

            // find what options are available
            byte options = data.readByte();

            // read default hint count
            int hintCount = data.readInt();

            Hashtable defaultHints = new Hashtable();

            Hashtable upperCaseHints = null;
            // The upper-case table exists only when bit 4 is set, which lets it be filled in the
            // same pass as the default hints.
            if( (options & 4) == 4 ) {
                upperCaseHints = new Hashtable();
            }

            // read default hints keyed by id, with upper case copies if needed
            for( int i = 0; i < hintCount; i++ ) {
                int id = data.readInt();
                String hint = data.readUTF();
                // A repeated id keeps the last hint read.
                defaultHints.put( new Integer( id ), hint );

                if( upperCaseHints != null ) {
                    upperCaseHints.put( new Integer( id ), hint.toUpperCase() );
                }
            }

            // read hints for the default label
            int defaultLabelHintCount = data.readInt();

            Hashtable defaultLabelHints = new Hashtable();

            for( int i = 0; i < defaultLabelHintCount; i++ ) {
                int id = data.readInt();
                String hint = data.readUTF();
                defaultLabelHints.put( new Integer( id ), hint );
            }

            // read icon count
            int defaultIconCount = data.readByte();

            // Both arrays are sized by the count in the stream, not by the number of set bits. A
            // count smaller than the number of set bits throws ArrayIndexOutOfBoundsException,
            // which the IOException handler does not catch. A larger count leaves trailing null
            // entries.
            this.labels = new String[defaultIconCount];
            this.iconPaths = new String[defaultIconCount];

            // Each chosen variant takes the next slot. With options 6, slot 0 is the name with the
            // default hints, slot 1 is the upper-case name with the upper-case hints, and two icon
            // names are read in that order.
            int currentIconIndex = 0;

            // name with capitalized first letter, without hints
            if(  (options & 1) == 1 ) {

                // upper case name
                String upper = new StringBuffer().append(
                        Character.toUpperCase( this.name.charAt( 0 ) ) ).append(
                        this.name.substring( 1 ) ).toString();

                // This variant is registered with an empty hint table and true as the third
                // argument, unlike the others. Building upper above needs a non-empty name,
                // because charAt(0) throws on an empty one.
                WidgetUtil.addLabel( upper, new Hashtable(), true );

                this.labels[currentIconIndex] = upper;

                // An icon name is read only when its bit is set, so the stream must hold exactly
                // one name per set bit, in bit order.
                this.iconPaths[currentIconIndex] =
                        new StringBuffer().append( "/i/gui/txt_area_im/" ).append( data.readUTF() ).toString();
                currentIconIndex++;
            }

            // name with default hints
            if(  (options & 2) == 2 ) {

                WidgetUtil.addLabel( this.name, defaultHints, false );

                this.labels[currentIconIndex] = this.name;

                this.iconPaths[currentIconIndex] =
                        new StringBuffer().append( "/i/gui/txt_area_im/" ).append( data.readUTF() ).toString();
                currentIconIndex++;
            }

            // upper case name with upper case hints
            if(  (options & 4) == 4 ) {
                // upper case name
                String upper = this.name.toUpperCase();

                WidgetUtil.addLabel( upper, upperCaseHints, false );

                this.labels[currentIconIndex] = upper;

                this.iconPaths[currentIconIndex] =
                        new StringBuffer().append( "/i/gui/txt_area_im/" ).append( data.readUTF() ).toString();
                currentIconIndex++;
            }

            // default label with its own hints
            if(  (options & 8) == 8 ) {
                WidgetUtil.addLabel( TextAreaMessage.defaultLabel, defaultLabelHints, false );

                this.labels[currentIconIndex] = TextAreaMessage.defaultLabel;

                // Bit 8 is handled last, so its slot index is not advanced.
                this.iconPaths[currentIconIndex] =
                        new StringBuffer().append( "/i/gui/txt_area_im/" ).append( data.readUTF() ).toString();
            }
        }         catch( IOException ioException ) {
            // read errors are ignored
        }
    }

    /**
     *
     * @return true if primary, false otherwise
     */
    public final boolean isPrimary() {
        if( this.kind == 1 ) {
            return true;
        }

        return false;
    }

    /** The input language's name, which is also the mode name its key table is registered under. */
    public final String getId() {
        return this.name;
    }
}
