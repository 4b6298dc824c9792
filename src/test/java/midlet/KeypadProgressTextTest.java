package midlet;

import static midlet.KeypadStartTest.controller;
import static midlet.KeypadStartTest.field;
import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.loader;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The progress screen of the keypad program (screen 3, a handler's job with its text) draws its
 * text in lines as wide as the screen, centred, every time it is painted; the navigator's minute
 * timer does not put it over the menu.
 */
public class KeypadProgressTextTest {

    /** The height of the rows that hold the text's colour inside the screen's box, after a paint. */
    private static int textHeight(Object screen, Method draw) throws Throwable {
        Image image = Image.createImage(240, 400);
        MethodHandles.lookup().unreflect(draw).invoke(screen, image.getGraphics());
        int[] row = new int[200];
        int top = -1;
        int bottom = -1;
        for (int y = 40; y < 360; y++) {
            image.getRGB(row, 0, 200, 20, y, 200, 1);
            int n = 0;
            for (int x = 0; x < 200; x++) {
                n += (row[x] & 0xFFFFFF) == 0x2B3B41 ? 1 : 0;
            }
            if (n > 2 && (row[0] & 0xFFFFFF) != 0x2B3B41) { // the frame: lines across, a column at each side
                top = top < 0 ? y : top;
                bottom = y;
            }
        }
        return top < 0 ? 0 : bottom - top + 1;
    }

    @Test
    public void theProgressTextIsOneLineAcrossTheScreen() throws Throwable {
        start();
        home();
        Object app = controller.getField("current").get(null);
        MethodHandles.publicLookup().unreflect(controller.getMethod("showProgress", int.class, String.class))
                .invoke(app, 0, "Searching near York...");
        Object screen = waitFor("unnamed.TrackListScreen");
        Method draw = loader.loadClass("unnamed.Widget").getDeclaredMethod("draw", Graphics.class);
        draw.setAccessible(true);
        int first = textHeight(screen, draw);
        assertTrue("text rows " + first, first > 0 && first < 30); // one line, not a letter a line
        assertTrue(textHeight(screen, draw) == first); // drawn again the same way
        // the navigator's minute timer leaves the menu in front (it asks for the status screen 3 each minute)
        Object menu = home();
        MethodHandles.publicLookup().unreflect(controller.getMethod("switchTo", int.class)).invoke(app, 3);
        assertTrue(menu == waitFor("unnamed.NavigationMenuScreen"));
    }

    /** The message screen (2) with one text has its Close once, however often it is shown. */
    @Test
    public void aOneTextMessageHasItsCloseOnce() throws Throwable {
        start();
        home();
        Object app = controller.getField("current").get(null);
        for (int i = 0; i < 2; i++) {
            MethodHandles.publicLookup().unreflect(controller.getMethod("showMessage", Object.class, String.class, int.class))
                    .invoke(app, null, "Message sent", 1);
            assertEquals(1, field(waitFor("unnamed.DetailScreen"), "buttonCount"));
            home();
        }
    }

    /** A message wider than the screen is wrapped at the screen's width (less its margins), not at its height. */
    @Test
    public void aMessageWiderThanTheScreenIsWrapped() throws Throwable {
        start();
        home();
        Object app = controller.getField("current").get(null);
        MethodHandles.publicLookup().unreflect(controller.getMethod("showMessage", Object.class, String.class, int.class))
                .invoke(app, null, "The message has been sent to 07700900123", 1);
        Object screen = waitFor("unnamed.DetailScreen");
        Object text = field(screen, "textBox");
        int lines = ((Number) field(text, "charCount")).intValue();
        int widest = ((Number) field(text, "layoutWidth")).intValue();
        assertTrue(lines + " lines, " + widest + " px", lines > 1 && widest <= (Integer) field(screen, "width") - 30);
    }
}
