package ui.touch;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.Toolkit;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;

/**
 * Pointer press, drag and release on a long scroll container move its scroll offset; a drag past
 * an end springs back to that end.
 */
public class TouchContainerDragTest {
    private Dispatcher screen;
    private TouchContainer container;

    /** The drag handler reads pointer speed from the Toolkit, whose host canvas needs a device. */
    @BeforeClass
    public static void initToolkit() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            private final InputMethod input = new J2SEInputMethod();

            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return TouchContainerDragTest.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        J2SEDevice device = new J2SEDevice();
        DeviceFactory.setDevice(device);
        device.init(context);
        if (Toolkit.getInstance() == null) {
            Constructor c = Toolkit.class.getDeclaredConstructor(new Class[] {javax.microedition.lcdui.Display.class});
            c.setAccessible(true);
            Field f = Toolkit.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, c.newInstance(new Object[] {null}));
        }
    }

    /** A 240x300 screen whose centre is a vertical scroll container holding 20 rows of 50. */
    @Before
    public void buildScreen() {
        screen = new Dispatcher();
        container = new TouchContainer();
        for (int i = 0; i < 20; i++) {
            Component row = new Component();
            row.setPreferredSize(new Dimension(240, 50));
            container.addComponent(row);
        }
        screen.getContentPane().setLayout(new BorderLayout());
        screen.getContentPane().add("Center", container);
        screen.setBounds(0, 0, 240, 300);
        screen.layout();
    }

    private void finishAnimation() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(40);
            screen.animate();
        }
    }

    @Test
    public void dragMovesTheContent() throws Exception {
        screen.pointerPressed(100, 250);
        screen.pointerDragged(100, 200); // passes the 10 px threshold: scrolling starts here
        screen.pointerDragged(100, 150);
        screen.pointerDragged(100, 80);

        assertEquals(120, container.getOffsetY());

        screen.pointerReleased(100, 80);
        finishAnimation();
        assertEquals(120, container.getOffsetY());
    }

    @Test
    public void dragPastTheTopSpringsBackToZero() throws Exception {
        screen.pointerPressed(100, 50);
        screen.pointerDragged(100, 70);
        screen.pointerDragged(100, 170);

        assertEquals(-100, container.getOffsetY());

        screen.pointerReleased(100, 170);
        finishAnimation();
        assertEquals(0, container.getOffsetY());
    }

    @Test
    public void dragPastTheBottomSpringsBackToTheEnd() throws Exception {
        container.setOffsetY(650);
        screen.pointerPressed(100, 250);
        screen.pointerDragged(100, 230);
        screen.pointerDragged(100, 30);

        assertEquals(850, container.getOffsetY());

        screen.pointerReleased(100, 30);
        finishAnimation();
        // 20 rows of 50 in a 300 high view
        assertEquals(700, container.getOffsetY());
    }
}
