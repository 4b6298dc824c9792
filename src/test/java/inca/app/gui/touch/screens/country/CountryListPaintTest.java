package inca.app.gui.touch.screens.country;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.lookup.BitmapCache;
import app.ui.ModeTextField;
import app.ui.widget.Surface;
import app.ui.widget.Dispatcher;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Toolkit;
import inca.app.PolarisApp;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A list screen (the country chooser, 539, its rows built by a ListRow while the list paints) asks
 * by its first paint for the one that draws its rows, then for no further paint by painting, and
 * for one when its rows change.
 */
public class CountryListPaintTest {
    @Test(timeout = 60000)
    public void paintingAsksForNoNextPaintAndAFilterDoes() throws Exception {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        ModeTextField.setModeLists(new String[] {"Abc"}, new String[] {"/i/gui/txt_area_im/input_mode_abc_first.png"}, true);
        new PolarisApp(EmulatedDevice.inertContext());
        ChooseCountryScreen chooser = new ChooseCountryScreen();
        final int[] asked = new int[1];
        countingPaints(chooser, asked, g -> {
            asked[0] = 0;
            chooser.paint(g);
            // the first paint draws the empty message and asks for the one that draws the rows
            assertEquals(1, asked[0]);
            asked[0] = 0;
            chooser.paint(g);
            assertEquals(0, asked[0]);

            chooser.getFocusedComponent().onKeyPressed('n');
            assertTrue(asked[0] > 0);
        });
    }

    public interface Painting { void run(Surface g) throws Exception; }

    /** Lays the screen out at 240x400 and runs the painting with a toolkit that counts in asked[0] the paints asked for. */
    public static void countingPaints(Dispatcher screen, final int[] asked, Painting painting) throws Exception {
        Toolkit counting = new Toolkit(null) {
            public void repaint() {
                asked[0]++;
            }
        };
        Field instance = Toolkit.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object installed = instance.get(null);
        Field current = Toolkit.class.getDeclaredField("current");
        current.setAccessible(true);
        instance.set(null, counting);
        current.set(counting, screen);
        try {
            screen.setBounds(0, 0, 240, 400);
            screen.layout();
            painting.run(new Surface(Image.createImage(240, 400).getGraphics()));
        } finally {
            instance.set(null, installed);
        }
    }
}
