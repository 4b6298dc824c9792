package app.text.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.junit.Test;

import app.core.io.ResourceLoader;

/**
 * Text is measured and wrapped with the metrics of a bitmap font read by BitmapFontBase/RangedBitmapFont
 * from /fonts/font_params.bin and /fonts/&lt;name&gt;_&lt;size&gt;_&lt;weight&gt;.dat.
 */
public class RangedBitmapFontTest {

    /** Glyph advances of the one range of the test font: a 6, b 7, c 5; space 4; letter gap 1. */
    @Test
    public void measuresAndWrapsWithBitmapFontMetrics() throws IOException {
        final Hashtable files = new Hashtable();
        files.put("/fonts/font_params.bin", fontParams());
        files.put("/fonts/test_12_p.dat", fontData());
        BitmapFontBase.resourceLoader = new ResourceLoader(null) {
            public InputStream openStream(String path) {
                byte[] data = (byte[])files.get(path);
                return data == null ? null : new ByteArrayInputStream(data);
            }

            protected void readData(DataInputStream input) {
            }
        };

        assertTrue(BitmapFontBase.loadParams());
        BitmapFontBase font = BitmapFontBase.getFont("size=medium,style=plain");

        assertTrue(font instanceof RangedBitmapFont);
        assertEquals(14, font.stringWidth("ab"));      // 6 + 1 + 7
        assertEquals(17, font.stringWidth("a b"));     // no letter gap next to a space
        assertEquals(14, font.getHeight());            // strike position 11 + slant 3
        assertEquals(9, font.getAscent());

        // "ab ab ab" in 20 pixels breaks after each "ab "
        char[] text = "ab ab ab".toCharArray();
        assertEquals(3, font.charsWidthClipped(text, 0, 8, 20));
        assertEquals(6, font.charsWidthClipped(text, 3, 5, 20));
    }

    private static byte[] fontParams() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeUTF("true");                           // bitmap (not system) font
        out.writeUTF("test");                           // font name
        out.writeUTF("latin");                          // one range
        out.writeUTF(" xs:8, s:10, m:12, l:14, xl:16"); // size suffixes
        out.writeUTF("100000");                         // glyph cache bytes
        return bytes.toByteArray();
    }

    /** One range "latin" with the glyphs a, b, c (no alpha data, no kerning table). */
    private static byte[] fontData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] header = {0, 0, 3, 1, 4, 16, 0, 8, 10, 9, 11, 3, 2};
        for (int i = 0; i < header.length; i++) {
            out.writeInt(header[i]);   // -, data size, glyphs, gap, space, tab, -, cell, rows, ascent, strike, slant, underline
        }
        out.writeUTF("latin");
        out.writeChar('a');
        out.writeChar('c');
        out.writeBoolean(false);
        out.writeByte(0);
        out.writeBoolean(false);       // no subpixel
        out.writeBoolean(false);       // no kerning
        out.writeByte(0);
        out.writeInt(0);
        out.writeUTF("abc");
        for (int i = 0; i < 3; i++) {
            out.writeInt(0);           // glyph offsets
        }
        out.write(new byte[] {6, 7, 5}); // advances
        out.write(new byte[] {3, 3, 3}); // tops
        out.write(new byte[] {3, 3, 3}); // rows
        return bytes.toByteArray();
    }
}
