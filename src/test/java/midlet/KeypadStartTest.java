package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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

    @Test
    public void startShowsTheMainMenuAndKeysMoveThroughIt() throws Exception {
        String jad = System.getProperty("suite.jad", "target/suite.jad");
        Headless.main(new String[] {"--propertiesjad", jad, "midlet.SonyEr"});

        // The MIDlet's classes come from the emulator's class loader.
        Object menu = null;
        Class controller = null;
        for (long end = System.currentTimeMillis() + 20000; menu == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("midlet.SonyEr")) {
                controller = midlet.getClass().getClassLoader().loadClass("unnamed.ActionTarget");
                Object app = controller.getField("current").get(null);
                menu = app == null ? null : controller.getMethod("getCurrentScreen").invoke(app);
            }
        }
        assertNotNull("no screen after the start", menu);
        assertEquals("unnamed.NavigationMenuScreen", menu.getClass().getName());

        ClassLoader loader = controller.getClassLoader();
        Object rows = field(menu, "items");
        assertEquals(6, ((java.util.Vector) rows).size());
        Object first = ((java.util.Vector) rows).elementAt(0);
        String planRoute = (String) loader.loadClass("unnamed.Strings").getMethod("get", int.class).invoke(null, 445);
        assertEquals(planRoute, field(first, "text"));
        assertEquals("Planifier", planRoute);
        assertEquals(0, field(menu, "selectedIndex"));

        // the device's down key, as the canvas gets it
        Field instance = loader.loadClass("unnamed.GameScreen").getDeclaredField("instance");
        instance.setAccessible(true);
        Object canvas = instance.get(null);
        Method press = canvas.getClass().getMethod("keyPressed", int.class);
        press.invoke(canvas, -2);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, -2);
        assertEquals(1, field(menu, "selectedIndex"));
    }

    private static Object field(Object o, String name) throws Exception {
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
