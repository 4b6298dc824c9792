package inca.app.gui.touch.screens.cameraReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.lookup.ImageCache;
import app.text.font.BitmapFontBase;
import app.ui.TextArea;
import app.ui.widget.Button;
import app.ui.widget.Component;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Panel;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.gui.builder.MenuManager;
import inca.app.resources.AppConfigProvider;
import inca.app.resources.BundleResources;
import recordstore.RecordStoreManager;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;

/**
 * The Tools grid's about and support screens, built from their templates as the program builds
 * them: their rows show the filled fields, and the support screen's call button dials. Minimize
 * puts the program in the background and leaves it running.
 */
public class ToolsInfoScreensTest {
    private static void collect(Component c, Vector texts, Vector buttons) {
        if (c instanceof TextArea) {
            texts.addElement(((TextArea) c).getText());
        }
        if (c instanceof Button) {
            buttons.addElement(c);
        }
        if (c instanceof Panel) {
            for (int i = 0; i < ((Panel) c).size(); i++) {
                collect(((Panel) c).getChild(i), texts, buttons);
            }
        }
    }

    @Test
    public void aboutAndSupportShowTheirFieldsAndSupportCalls() throws Exception {
        EmulatedDevice.install();
        AppConfigProvider.create(new RecordStoreManager(), null);
        AppConfigProvider provider = AppConfigProvider.getInstance();
        provider.initialize();
        BitmapFontBase.resourceLoader = provider.getFontConfig();
        BitmapFontBase.loadParams();
        app.screen.SkinRenderer skin = app.screen.UiFactory.getInstance2();
        app.ui.widget.style.ConfigStore.getInstance().setSkin(skin);
        provider.prepareUi();
        provider.finishUi();
        skin.initResources();
        final String[] dialled = new String[1];
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
            (proxy, method, args) -> {
                if (method.getName().equals("dial")) {
                    dialled[0] = (String) args[0];
                }
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });
        MenuManager.init(new PolarisApp(context));
        ImageCache.setSource(new BundleResources(null, "ctemplate", "/ctemplate/"));
        AppSettings.clientVersion = "2.5";
        AppSettings.sequenceNumber = 42;

        Vector texts = new Vector(), buttons = new Vector();
        collect(new AboutScreen(), texts, buttons);
        assertTrue(texts.toString(), texts.contains("Version 2.5") && texts.contains("Serial 42"));
        assertEquals(1, buttons.size());

        texts.removeAllElements();
        buttons.removeAllElements();
        collect(new SupportScreen(), texts, buttons);
        assertTrue(texts.toString(), texts.contains("Serial 42"));
        ((Button) buttons.lastElement()).onPointerReleased(0, 0);
        assertEquals("+15555550100", dialled[0]);
    }

    @Test
    public void minimizeGoesToTheBackgroundWithoutEnding() throws Exception {
        final Vector calls = new Vector();
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
            (proxy, method, args) -> {
                calls.addElement(method.getName());
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });
        // the handler is one per run: the other tests' one is put back afterwards
        java.lang.reflect.Field owner = CommandHandler.class.getDeclaredField("app");
        java.lang.reflect.Field handler = CommandHandler.class.getDeclaredField("instance");
        owner.setAccessible(true);
        handler.setAccessible(true);
        Object owned = owner.get(null), before = handler.get(null);
        handler.set(null, null);
        CommandHandler.init(new PolarisApp(context));
        calls.removeAllElements();
        CommandHandler.getInstance().onCommand(new app.ui.widget.event.CommandEvent(new app.ui.widget.Command("", 100074)));
        handler.set(null, before);
        owner.set(null, owned);
        assertTrue(calls.toString(), calls.contains("pause") && !calls.contains("exit"));
    }
}
