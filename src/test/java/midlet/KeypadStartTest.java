package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The keypad MIDlet started by MicroEmulator with the suite descriptor loads its data files and
 * shows the main menu, whose first row is the "plan route" text of its string table; the down key
 * moves the focus to the second row.
 */
public class KeypadStartTest {

    private static Class controller;
    private static ClassLoader loader;
    private static Object canvas;

    /** Starts the MIDlet once in this JVM and waits for its first screen. */
    private static synchronized Object start() throws Throwable {
        if (controller == null) {
            String jad = System.getProperty("suite.jad", "target/suite.jad");
            Headless.main(new String[] {"--propertiesjad", jad, "midlet.SonyEr"});
            for (long end = System.currentTimeMillis() + 20000; canvas == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet != null && midlet.getClass().getName().equals("midlet.SonyEr")) {
                    Class c = midlet.getClass().getClassLoader().loadClass("unnamed.ActionTarget");
                    Object app = c.getField("current").get(null);
                    if (app != null && c.getMethod("getCurrentScreen").invoke(app) != null) {
                        controller = c;
                        loader = c.getClassLoader();
                        Field instance = loader.loadClass("unnamed.GameScreen").getDeclaredField("instance");
                        instance.setAccessible(true);
                        canvas = instance.get(null);
                    }
                }
            }
        }
        assertNotNull("no screen after the start", canvas);
        return screen();
    }

    // method handles, as reflection's generated accessors would be defined in the MIDlet's loader
    private static Object screen() throws Throwable {
        return MethodHandles.publicLookup().unreflect(controller.getMethod("getCurrentScreen"))
                .invoke(controller.getField("current").get(null));
    }

    /** Waits a little for the screen of this class (screens are shown by the program's threads). */
    private static Object waitFor(String name) throws Throwable {
        Object shown = screen();
        for (long end = System.currentTimeMillis() + 5000; !shown.getClass().getName().equals(name) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shown = screen();
        }
        assertEquals(name, shown.getClass().getName());
        return shown;
    }

    /** The device's key (raw code, as the canvas gets it) goes down and up. */
    private static void key(int code) throws Throwable {
        MethodHandles.publicLookup().unreflect(canvas.getClass().getMethod("keyPressed", int.class)).invoke(canvas, code);
        MethodHandles.publicLookup().unreflect(canvas.getClass().getMethod("keyReleased", int.class)).invoke(canvas, code);
        Thread.sleep(300); // the key repeater acts on the scheduler's thread
    }

    @Test
    public void startShowsTheMainMenuAndKeysMoveThroughIt() throws Throwable {
        Object menu = start();
        assertEquals("unnamed.NavigationMenuScreen", menu.getClass().getName());

        Object rows = field(menu, "items");
        assertEquals(6, ((java.util.Vector) rows).size());
        Object first = ((java.util.Vector) rows).elementAt(0);
        String planRoute = (String) loader.loadClass("unnamed.Strings").getMethod("get", int.class).invoke(null, 445);
        assertEquals(planRoute, field(first, "text"));
        assertEquals("Planifier", planRoute);
        int at = ((Integer) field(menu, "selectedIndex")).intValue();
        key(-2); // down
        assertEquals(at + 1, field(menu, "selectedIndex"));
        key(-1); // up
    }

    /**
     * The left soft key opens the options list of the main menu (help, about); down and select
     * open the about screen, whose right soft key ("menu") leads back.
     */
    @Test
    public void softKeysOpenTheOptionsAndTheAboutScreenAndLeadBack() throws Throwable {
        Object menu = start();
        key(-6);
        Object panel = field(canvas, "currentPanel");
        assertEquals(Boolean.TRUE, field(panel, "shown"));
        assertEquals(2, field(panel, "itemCount"));
        key(-2);
        key(-6); // select
        Object about = waitFor("unnamed.AboutScreen");
        String version = new String((char[]) field(about, "versionText"));
        assertTrue(version, version.endsWith(" 1.0.0"));
        key(-7);
        assertEquals(menu, waitFor("unnamed.NavigationMenuScreen"));
    }

    private static Object field(Object o, String name) throws Throwable {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
