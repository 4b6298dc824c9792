package inca.app.gui.touch.screens.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Panel;
import inca.app.GuidanceController;
import inca.app.PolarisApp;
import inca.app.addressbook.AddressBook;
import inca.connection.PositionEngine;
import inca.connection.SessionController;


import org.junit.Test;

/**
 * The pedestrian navigation screen (530) as guidance opens it: the instruction the itinerary
 * controller sets is shown in its instruction layer below the header, with the previous, next and
 * expand buttons still in the panel, and the header's options button wide enough to tap.
 */
public class WalkInstructionPanelTest
{
    @Test(timeout = 60000)
    public void instructionIsShownBelowTheHeader() throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        Context context = EmulatedDevice.inertContext();
        PolarisApp engine = new PolarisApp(context);
        engine.addressBook = new AddressBook(engine);
        // the engine's guidance parts, as its start makes them
        engine.positionEngine = new PositionEngine(context);
        engine.guidance = new GuidanceController();
        engine.navigation = engine.sessionController = new SessionController(engine.guidance, context, null, engine.positionEngine);

        PedNavScreen screen;
        int optionsWidth;
        int prevWidth;
        int nextWidth;
        try
        {
            screen = new PedNavScreen();
            screen.setInstruction("In 300 m, turn left onto Street 12");
            screen.setWidth(240);
            screen.setHeight(400);
            // the screen's layers laid out with the instruction layer's bit pending
            screen.nextIndex(screen.getCenter(), 1 << screen.getCenter().getLayerIndex("PedInstruction"), 0);
            // the header's options button (east of the back button and the switch bar)
            optionsWidth = ((Panel) screen.getHeader(false).getContent()).getComponent(2).getPreferredWidth();
            // the panel's previous and next buttons
            prevWidth = ((Panel) screen.instructionLayer.getComponent(0)).getComponent(0).getPreferredWidth();
            nextWidth = ((Panel) screen.instructionLayer.getComponent(0)).getComponent(1).getPreferredWidth();
        }
        finally
        {
            // the other toolkit tests draw without a theme
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFontBase.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
        }
        Panel layer = screen.instructionLayer;
        assertTrue(layer.isVisible());
        assertTrue(layer.getWidth() >= 240);
        assertTrue(layer.getHeight() > 0);
        assertEquals(0, layer.getOffsetY());
        Panel panel = (Panel) layer.getComponent(0);
        assertEquals(3, panel.getComponentCount());
        // a button a finger can hit, as wide as the back button (the theme gave it none: 8 px)
        assertEquals(40, optionsWidth);
        // previous and next as wide (the theme gave them no size either: nothing to tap)
        assertEquals(40, prevWidth);
        assertEquals(40, nextWidth);
    }

    /** While the voice plays (the guidance's start state), the options offer Mute, not Sound on. */
    @Test(timeout = 60000)
    public void optionsOfferMuteWhileSoundPlays() throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        Context context = EmulatedDevice.inertContext();
        PolarisApp engine = new PolarisApp(context);
        engine.addressBook = new AddressBook(engine);
        engine.positionEngine = new PositionEngine(context);
        engine.guidance = new GuidanceController();
        engine.navigation = engine.sessionController = new SessionController(engine.guidance, context, null, engine.positionEngine);
        // the guidance's start (onFinished): muted = !AppSettings.reportingEnabled, the sound as it starts
        java.lang.reflect.Field muted = GuidanceController.class.getDeclaredField("muted");
        muted.setAccessible(true);
        muted.setBoolean(engine.guidance, !inca.app.addressbook.AppSettings.reportingEnabled);
        Panel row;
        try
        {
            java.lang.reflect.Field menu = PedNavScreen.class.getDeclaredField("optionsMenu");
            menu.setAccessible(true);
            Object options = menu.get(new PedNavScreen());
            java.lang.reflect.Field inner = options.getClass().getDeclaredField("innerPanel");
            inner.setAccessible(true);
            row = (Panel) inner.get(options);
        }
        finally
        {
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFontBase.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
        }
        java.lang.reflect.Field command = app.ui.layout2.ListItem.class.getDeclaredField("command");
        command.setAccessible(true);
        assertEquals(app.lookup.StringTable.get(66), ((app.ui.widget.Command) command.get(row.getComponent(0))).getLabel());
    }
}
