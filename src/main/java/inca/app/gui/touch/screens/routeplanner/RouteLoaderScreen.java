/*
 * Builds the dialog shown while a route is loading: a message label, an optional description of
 * the route preference and avoided road kinds, and a looping wait animation. The model's keepRoute
 * flag is copied when the dialog is built. That copy decides what the dialog's command does: it is
 * passed to the model through setKeepRoute, and the dialog deactivates itself only when the route
 * is not kept. Deactivating clears keepRoute and currentScreen on the model. setMessage swaps the
 * main text while the dialog is up. showMessage closes the dialog and shows a simple dialog in its
 * place.
 */
package inca.app.gui.touch.screens.routeplanner;

import app.lookup.StringTable;

import inca.app.PolarisApp;
import inca.app.resources.AppConfigProvider;
import inca.app.listeners.MessageHandler;
import inca.app.addressbook.AppSettings;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.Panel;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.FlowLayout;
import app.ui.layout.DialogScreen;
import app.ui.AnimatedLabel;
import app.ui.TextArea;
import app.ui.WaitIndicator;
import app.text.font.BitmapFontBase;

public final class RouteLoaderScreen extends DialogScreen implements MessageHandler
{
    private AnimatedLabel messageLabel;

    private WaitIndicator loadingAnim;

    private PolarisApp routeModel;
    
    private boolean keepRoute;
    
    private TextArea tipLabel;

    public RouteLoaderScreen(PolarisApp model, boolean details)
    {
        super((Component) null, (Command) null, new Command(StringTable.get(23)));
        routeModel = model;
        // Assigns the inherited content field and keeps a typed local, so every later component
        // goes into the dialog body stacked vertically.
        Panel content = (Panel) (this.content = new Panel());
        content.setLayout(new FlowLayout(FlowLayout.Y_AXIS));
        messageLabel = new AnimatedLabel(StringTable.get(145));
        messageLabel.setName("RouteLoaderMsgLable");
        messageLabel.setAlignment(AnimatedLabel.CENTER);
        content.addComponent(messageLabel);
        if (details)
        {
            // A routePreference of 0 picks entry 102; any other value picks 103.
            final String msg = AppSettings.routePreference == 0 ? StringTable.get(102) : StringTable.get(103);
            final Drawable routeTypeLabel = new AnimatedLabel(msg);
            routeTypeLabel.setName("RouteLoaderTypeLable");
            routeTypeLabel.setAlignment(Drawable.CENTER);
            content.addComponent(routeTypeLabel);
            
            // list the avoided road kinds as a comma separated tip
            StringBuffer tipBuf = new StringBuffer();
            boolean somethingAvoided = false;
            
            // Each set bit of routeAvoidFlags adds one item. A comma goes before an item only when
            // an earlier item was added, so flags 1 and 2 give " A, B." and flag 2 alone gives "
            // B.".
            if ((AppSettings.routeAvoidFlags & 1) == 1)
            {
                tipBuf.append(" ");
                tipBuf.append(StringTable.get(113));
                somethingAvoided = true;
            }
            if ((AppSettings.routeAvoidFlags & 2) == 2)
            {
                if (somethingAvoided)
                {
                    tipBuf.append(",");
                }
                tipBuf.append(" ");
                tipBuf.append(StringTable.get(114));
                somethingAvoided = true;
            }
            // Bit 4 counts only while the SHOW_AVOID_FERRIES feature is enabled; otherwise it is
            // ignored even when set.
            if (AppConfigProvider.getInstance().getConfig().isEnabled("SHOW_AVOID_FERRIES")
                    && (AppSettings.routeAvoidFlags & 4) == 4)
            {
                if (somethingAvoided)
                {
                    tipBuf.append(",");
                }
                tipBuf.append(" ");
                tipBuf.append(StringTable.get(115));
                somethingAvoided = true;
            }
            // Bit 0x10 is likewise ignored unless SHOW_AVOID_PA is enabled.
            if (AppConfigProvider.getInstance().getConfig().isEnabled("SHOW_AVOID_PA")
                    && (AppSettings.routeAvoidFlags & 0x10) == 16)
            {
                if (somethingAvoided)
                {
                    tipBuf.append(",");
                }
                tipBuf.append(" ");
                tipBuf.append(StringTable.get(515));
                somethingAvoided = true;
            }
            
            if (somethingAvoided)
            {
                tipBuf.append(".");
            }
            
            String value = null;
            // With no avoided kinds the buffer is empty and the tip text stays null; otherwise
            // header entry 112 is prefixed before normalizeName runs.
            if (tipBuf.length() > 0)
            {
                value = BitmapFontBase.normalizeName(StringTable.get(112) + tipBuf.toString());
            }
            else
            {
                value = null;
            }

            tipLabel = new TextArea(value);
            tipLabel.setFocusEnabled(false);
            tipLabel.setAlignment(Drawable.CENTER);
            tipLabel.setName("CarRouteLoaderTip");
            tipLabel.setAutoGrow(true);
            content.addComponent(tipLabel);
        }
        
        ConfigStore cfg = ConfigStore.getInstance();
        // The sprite path holds a <frame> placeholder for the frame images, and the frame rate is
        // read from the FindMeBtn style.
        loadingAnim = new WaitIndicator(null, 
                "/i/loading_sprite_large/loading_sprite_large_<frame>.png", 
                cfg.getValue("FindMeBtn", "spriteFrameRate"));
        
        loadingAnim.setName("RouteLoaderAnim");
        loadingAnim.setVisible(true);
        content.addComponent(loadingAnim);
        
        // The flag is read once here. Later changes to the model, including the reset in
        // deactivate, do not change what onCommand decides.
        keepRoute = routeModel.keepRoute;
    }

    public final void activate()
    {
        super.activate();
        // The animation starts only after the dialog itself is active.
        loadingAnim.start(true);
    }

    public final void deactivate()
    {
        super.deactivate();
        // Runs from both onCommand and showMessage, so either path leaves the model with keepRoute
        // false and no current screen.
        routeModel.keepRoute = false;
        routeModel.currentScreen = null;
    }

    public final void onCommand(CommandEvent e)
    {
        super.onCommand(e);
        final RouteLoaderScreen evtOwner = this;
        // When the route is kept, the pending message is emptied and the dialog stays open;
        // otherwise setKeepRoute(false) is passed and the dialog closes.
        if (evtOwner.keepRoute)
        {
            evtOwner.routeModel.pendingMessage = "";
        }
        evtOwner.routeModel.setKeepRoute(evtOwner.keepRoute);
        if (!evtOwner.keepRoute)
        {
            evtOwner.deactivate();
        }
    }
    
    public final void showMessage(String identifier)
    {
        // The loader is deactivated before the replacement dialog is created, so the model is
        // detached from this screen first.
        deactivate();
        createSimple(identifier, false);
    }
    
    public final void setMessage(String value)
    {
        messageLabel.setText(value);
        // Revalidates so the layout follows the new text length.
        revalidate();
    }
}
