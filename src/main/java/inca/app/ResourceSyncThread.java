package inca.app;

import inca.app.flow.LanguageChanger;
import inca.app.addressbook.AppSettings;

final class ResourceSyncThread extends Thread {
    private PolarisApp app;

    public ResourceSyncThread( PolarisApp app) {
        super("res_synch");
        this.app = app;
    }

    /**
     * Runs on the res_synch thread. The city is resolved only when lastKnownCity is empty.
     */
    public final void run() {
     app.languageChanger = new LanguageChanger(app);
        if (AppSettings.lastKnownCity.length() <= 0) {
            PolarisApp.applyDefaultLanguage(app);
        }

        int status = app.languageChanger.validateLanguage(AppSettings.lastKnownCity, AppSettings.userAgent);
     // The status is set to sync done before the next flow is chosen. Results 1 and 4 open screen
     // 297, and any other result starts the app flow.
     app.setInitState(PolarisApp.STATE_CONFIG);
        // The engine thread builds the position engine, skin and fonts after STATE_CONFIG; the
        // app flow needs them, so it waits for STATE_READY.
        app.waitForState(PolarisApp.STATE_READY);
        if (status != 1 && status != 4) {
         app.startAppFlow();
        } else {
         app.onExitRequested(297);
        }

    }
}
