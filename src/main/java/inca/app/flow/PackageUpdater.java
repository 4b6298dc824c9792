/*
 * Each call to attach with a server session decides whether to request a package update first or
 * to show the packages screen. A state field drives the choice: it starts at 0, is set to 1 when
 * the update action is sent, and is set to 2 by dismiss. While the
 * USE_UPDATE_PACKAGES_BEFORE_DISPLAY_SCREEN flag is on and state is not 2, attach sends action 9
 * and returns. The next attach after dismiss resets state to 0 and continues. With no contacts, a
 * dialog is shown instead of the screen.
 */
package inca.app.flow;

import app.lookup.StringTable;
import inca.app.PolarisApp;
import inca.app.resources.AppConfigProvider;
import inca.app.handler.UpdateListener;
import inca.app.gui.touch.screens.info.PackagesScreen;
import app.ui.layout.BaseScreen;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;

import java.util.Vector;

public final class PackageUpdater
        implements UpdateListener {
    private int state;
    private PolarisApp app;
    public ServerSession listener;
    public Vector packages = null;


    private BaseScreen screen;


    public PackageUpdater(PolarisApp app) {
        this.app = app;
    }


    public final void attach(ServerSession callback) {
        this.listener = callback;

        if ((AppConfigProvider.getInstance().getConfig().isEnabled("USE_UPDATE_PACKAGES_BEFORE_DISPLAY_SCREEN")) && (this.state != 2)) {
            this.state = 1;
            if (AppConfigProvider.getInstance().getConfig().isEnabled("USE_UPDATE_PACKAGES_BEFORE_DISPLAY_SCREEN")) {
                this.listener.sendAction((byte) 9, this);
            }

            return;
        }

        if (this.state == 2) {
            this.state = 0;
        }


        if ((this.listener.contacts == null) || (this.listener.contacts.length == 0)) {
            String errorMessage = StringTable.get(161);

            DialogScreen result = new DialogScreen(errorMessage, false);
            result.show();
            return;
        }

        // The screen is fetched from the app once and reused on later calls.
        if (this.screen == null) {
            initScreen();
        }

        ((PackagesScreen) this.screen).loadPackages(this);
    }


    private void initScreen() {
        if (this.screen == null) {
            this.screen = this.app.getScreen(526);
        }
    }


    /**
     * Setting state to 2 lets exactly one following attach skip the update request.
     */
    public final void dismiss() {
        this.state = 2;
        initScreen();
        ScreenStack.hideOverlay();
    }
}
