package app.ui.widget;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test set-up shared by the toolkit tests: MicroEmulator's default device without a window (lcdui
 * images and canvases need one), and the Toolkit on it without a MIDlet's Display.
 */
public final class EmulatedDevice {

    private EmulatedDevice() {
    }

    /**
     * The device with the start's files loaded as the start loads them: configuration, font
     * parameters, theme and UI resources (a fresh record store each time).
     */
    public static inca.app.resources.AppConfigProvider loadStartFiles() throws Exception {
        install();
        inca.app.resources.AppConfigProvider.create(new recordstore.RecordStoreManager(), null);
        inca.app.resources.AppConfigProvider provider = inca.app.resources.AppConfigProvider.getInstance();
        provider.initialize();
        app.text.font.BitmapFontBase.resourceLoader = provider.getFontConfig();
        app.text.font.BitmapFontBase.loadParams();
        provider.prepareUi();
        provider.finishUi();
        return provider;
    }

    /**
     * The start's files, the bitmap cache and the guidance screens' skin with its resources, as
     * the start loads them before a guidance screen is made.
     */
    public static void loadGuidanceStart() throws Exception {
        loadStartFiles();
        app.lookup.BitmapCache.init(null);
        app.ui.widget.style.ConfigStore.getInstance().setSkin(app.screen.UiFactory.getInstance2());
        app.screen.SkinRenderer.getInstance().initResources();
    }

    /** A platform that answers 0 and false and nothing else, as the guidance screens' tests run on. */
    public static app.core.io.Context inertContext() {
        return (app.core.io.Context) java.lang.reflect.Proxy.newProxyInstance(app.core.io.Context.class.getClassLoader(),
            new Class[] {app.core.io.Context.class}, (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    /**
     * Joins the touch program's main map to the app as its start does: the map view, the tile
     * manager with a session that sends nothing, the address book and the screen factory.
     */
    public static void joinMainMap(inca.app.PolarisApp program) throws Exception {
        Field view = inca.app.PolarisApp.class.getDeclaredField("mapView");
        view.setAccessible(true);
        view.set(program, new inca.app.gui.touch.screens.map.MapScreen(program));
        Field owner = inca.navigation.map.TileManager.class.getDeclaredField("owner");
        owner.setAccessible(true);
        owner.set(inca.navigation.map.TileManager.getInstance(), java.lang.reflect.Proxy.newProxyInstance(
            app.core.io.Session.class.getClassLoader(), new Class[] {app.core.io.Session.class},
            (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        program.addressBook = new inca.app.addressbook.AddressBook(program);
        program.addToCenter(app.lookup.ServerParams.serverAddress, new inca.app.ScreenFactory());
    }

    /**
     * Puts in a toolkit without a host display, which only records the screen it shows, and
     * returns the toolkit it replaced, for putToolkit to put back.
     */
    public static Object recordingToolkit() throws Exception {
        return putToolkit(new Toolkit(null) {
            private Dispatcher shown;

            public void dispatch(Dispatcher screen) {
                shown = screen;
            }

            public Dispatcher getDispatcher() {
                return shown;
            }
        });
    }

    /** Makes the toolkit the shared one and returns the one it replaced. */
    public static Object putToolkit(Object toolkit) throws Exception {
        Field instance = Toolkit.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object replaced = instance.get(null);
        instance.set(null, toolkit);
        return replaced;
    }

    /** Installs the device once and returns the Toolkit instance. */
    public static synchronized Toolkit install() throws Exception {
        if (DeviceFactory.getDevice() == null) {
            J2SEDevice device = new J2SEDevice();
            DeviceFactory.setDevice(device);
            device.init(new EmulatorContext() {
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();
                private final InputMethod input = new J2SEInputMethod();

                /** No window: repaint requests of the canvas go nowhere. */
                private final DisplayComponent screen = new DisplayComponent() {
                    public void addDisplayRepaintListener(DisplayRepaintListener l) {
                    }

                    public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                    }

                    public MutableImage getDisplayImage() {
                        return null;
                    }

                    public void repaintRequest(int x, int y, int w, int h) {
                    }
                };

                public DisplayComponent getDisplayComponent() {
                    return screen;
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
                    return EmulatedDevice.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            });
        }
        if (Toolkit.getInstance() == null) {
            Field instance = Toolkit.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, new Toolkit(null) {
            });
        }
        return Toolkit.getInstance();
    }
}
