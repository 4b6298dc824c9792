/*
 * Font wrapper whose queries all forward to the Toolkit's font provider along with a handle
 * created at construction; the shared EMPTY instance has a null handle, and both draw methods do
 * nothing.
 */
package app.ui.widget;

public final class TextIndex extends FontBase {
    private Object handle = null;
    static FontBase EMPTY = new TextIndex(null);

    public TextIndex(int face, int style, int size) {
        this.handle = Toolkit.getInstance().getFontProvider().createHandle(face, style, size);
    }

    private TextIndex(Object placeholder) {
    }

    public final int indexOfChar(char c) {
        return Toolkit.getInstance().getFontProvider().indexOfChar(this.handle, c);
    }

    public final int indexOfChars(char[] str, int offset, int len) {
        return Toolkit.getInstance().getFontProvider().indexOfChars(this.handle, str, offset, len);
    }

    public final int indexOfRange(String str, int offset, int len) {
        // Passes the substring from offset for len characters, so offset + len must not exceed the
        // string's length or substring throws.
        return Toolkit.getInstance().getFontProvider().indexOfString(this.handle, str.substring(offset, offset + len));
    }

    public final int indexOfString(String str) {
        return Toolkit.getInstance().getFontProvider().indexOfString(this.handle, str);
    }

    public final int getLength() {
        return Toolkit.getInstance().getFontProvider().getLength(this.handle);
    }

    public final void drawChar(Surface g, char c, int x, int y) {
    }

    public final void drawChars(Surface g, char[] data, int offset, int length, int x, int y) {
    }

    final Object getHandle() {
        return this.handle;
    }
}
