package inca.app.notifications;

import app.lookup.StringTable;
import inca.app.PolarisApp;
import inca.connection.StatusReport;

/**
 * Tells that alternative routes arrived (titled like the alternatives screen, 194 and 595).
 * Pressing it hands the alternatives to guidance, which opens the alternatives screen.
 */
public final class RouteResultNotification extends AppNotification {
    private final PolarisApp app;
    private final StatusReport result;

    public RouteResultNotification(PolarisApp app, StatusReport result) {
        super("ID_NAV_ROUTE_RESULT", 0, null, StringTable.get(194), StringTable.get(595), false);
        this.app = app;
        this.result = result;
        setPriority(10);
    }

    protected final void onPressed() {
        super.onPressed();
        if (this.app.guidance != null) {
            this.app.guidance.onResultReady(this.result);
        }
    }
}
