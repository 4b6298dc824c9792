/*
 * Asks the user to accept a disclaimer before the app goes on, and stores the session's subject in
 * the shared settings first. When logged in, or when the config flag is false, it opens disclaimer
 * screen 525 at once and binds itself to it. Otherwise a two-command dialog comes first, and
 * onCommand handles the result. Command 100032 closes the dialog and opens the screen. Command
 * 100031 shuts the app down.
 */
package inca.app.flow;

import app.lookup.ServerParams;
import app.lookup.StringTable;
import app.ui.layout.BaseScreen;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;
import app.ui.widget.Command;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.handler.UpdateListener;
import inca.app.resources.AppConfigProvider;
import inca.app.gui.touch.screens.info.DisclaimerScreen;

public final class GpsDisclaimerFlow implements CommandListener, UpdateListener {
    private PolarisApp app;
    public ServerSession model;    
    private BaseScreen screen;    
    private DialogScreen dialog;
    private GpsDisclaimerFlow self;

    public GpsDisclaimerFlow(PolarisApp app0) {
        app = app0;
        self = this;
    }
    public final void attach(ServerSession itemInfo) {
        model = itemInfo;
                
        // The shared lock makes lastQuery and settingsLoaded change together for any other thread
        // that reads them under the same lock.
        synchronized (AppSettings.lock) {
            AppSettings.lastQuery = model.subject;
            AppSettings.settingsLoaded = true;
        }
        
        if (ServerParams.loggedIn) {
            showScreen();
        } else {
            // The pre-disclaimer dialog appears only when not logged in and the flag is true.
            if(AppConfigProvider.getInstance().getConfig().getBoolean("DISPLAY_MESSAGE_BEFORE_DISCLAIMER_FOR_NON_INTERNAL_GPS") == false) {
                showScreen();
            } else {        
                Command rejectCmd = new Command(StringTable.get(25), 100031);
                Command acceptCmd = new Command(StringTable.get(24), 100032);        
                dialog = new DialogScreen(StringTable.get(509), acceptCmd, rejectCmd);
                dialog.setCommandListener(self);
                ScreenStack.hideOverlay();        
                dialog.refresh();                
            }            
        }
    }
    
    /**
     * Screen 525 must be a DisclaimerScreen, or the cast throws ClassCastException.
     */
    private void showScreen() {
        screen = app.openScreen(525);
        ((DisclaimerScreen)screen).bindDisclaimer(this);
    }
    
    public final void dismiss() {
    }
    /**
     * Only the two dialog ids consume the event. Any other id returns early and leaves the event
     * unconsumed.
     */
    public final void onCommand(CommandEvent evt) {
        switch(evt.getCommand().getId()) {
            case 100031 : app.shutdown(false);break;
            case 100032 : 
                // The dialog is deactivated and dropped before the disclaimer screen opens, so the
                // dialog is gone once the screen shows.
                dialog.deactivate();
                dialog = null;
                showScreen();
                break;
            default:return;
        }
        evt.consume();
    }
}
