package inca.app.notifications;

import app.lookup.StringTable;
import app.ui.layout.BaseScreen;
import app.ui.layout.ScreenStack;
import inca.app.PolarisApp;
import inca.app.gui.touch.screens.itinerary.TrafficAlternativeScreen;
import inca.connection.StatusReport;

/**
 * Tells that alternative routes arrived (titled like the alternatives screen, 194 and 595).
 * Pressing it opens the alternatives screen over guidance (529), which its back and Drive return to.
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
            BaseScreen guidance = ScreenStack.findById(529);
            // tapped on the Overview, the notice stays on guidance, which showed it before
            if (guidance != ScreenStack.getCurrent() && guidance.getNotification() == this) {
                guidance.clearNotification();
            }
            // 564 over guidance: onResultReady pops the top (the wait of alternatives asked for
            // before guiding), here guidance itself
            ScreenStack.popToId(529, false);
            ((TrafficAlternativeScreen) this.app.getScreen(564)).onRouteResponse(this.result);
        }
    }
}
