package inca.app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import app.core.io.Context;
import app.core.io.ParamParser;
import app.location.LocationSource;
import app.lookup.BitmapCache;
import app.screen.SkinRenderer;
import app.screen.UiFactory;
import app.text.font.BitmapFontBase;
import app.ui.ModeTextField;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.style.ConfigStore;
import inca.app.PolarisApp;
import inca.connection.PositionEngine;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A SHARE deep link (the content handler's launch argument) ends on the pin bubble screen (515),
 * shown with the share bubble over the map at the given place.
 */
public class DeepLinkShareTest
{
    @Test(timeout = 60000)
    public void shareLinkShowsTheShareBubble() throws Exception
    {
        PolarisApp app = startWithAFix();

        ActionRunner runner = new ActionRunner(app, null);
        runner.setParams(ParamParser.parseParams("APP_ID=me|ACTION=SHARE|LAT=51.51|LON=-0.12"));
        try
        {
            runner.run();
        }
        catch (RuntimeException e)
        {
            // the stack has made the screen current; only the drawing needs a display the test lacks
        }
        assertEquals(515, ScreenStack.getCurrent().getScreenId());
    }

    // a link without ACTION threw a NullPointerException when there was no position fix
    @Test(timeout = 60000)
    public void linkWithoutAnActionShowsTheErrorWithoutAFix() throws Exception
    {
        PolarisApp app = startWithAFix();
        Field source = PositionEngine.class.getDeclaredField("positionSource");
        source.setAccessible(true);
        source.set(app.positionEngine, null); // no fix yet
        ActionRunner runner = new ActionRunner(app, null);
        runner.setParams(ParamParser.parseParams("APP_ID=me|VERSION=4"));
        ConfigStore.getInstance().setSkin(UiFactory.getInstance2());
        SkinRenderer.getInstance().initResources();
        DialogScreen before = ScreenStack.getOverlay();
        try
        {
            runner.run();
        }
        catch (RuntimeException e)
        {
            // the error notice is up; only the drawing needs a display the test lacks
        }
        finally
        {
            // the other toolkit tests draw without a theme
            ConfigStore.getInstance().setSkin(null);
            BitmapFontBase.fontCache.clear();
            ConfigStore.getInstance().load(new java.util.Hashtable());
        }
        assertNotSame("no error notice for the link", before, ScreenStack.getOverlay());
        ScreenStack.getOverlay().deactivate();
    }

    /** The touch program as links find it: start files, main map, and a position source that delivers (links wait for one). */
    static PolarisApp startWithAFix() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        ModeTextField.setModeLists(new String[] {"Abc"}, new String[] {"/i/gui/txt_area_im/input_mode_abc_first.png"}, true);
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        PolarisApp app = new PolarisApp(context);
        app.positionEngine = new PositionEngine(context);
        Field source = PositionEngine.class.getDeclaredField("positionSource");
        source.setAccessible(true);
        source.set(app.positionEngine, Proxy.newProxyInstance(LocationSource.class.getClassLoader(),
            new Class[] {LocationSource.class}, (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(2)
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        EmulatedDevice.joinMainMap(app);
        return app;
    }
}
