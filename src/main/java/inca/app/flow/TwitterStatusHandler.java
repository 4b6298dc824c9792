/*
 * Posts a twitter status, optionally with the coordinates stored by setLocation, and updates an
 * Updatable screen from the reply. A type 2 reply resumes the screen. Error code 18 updates and
 * pauses the screen and marks twitter disabled. Any other error code is shown in a dialog, and a
 * transport failure shows dialog 22.
 */
package inca.app.flow;

import app.core.io.ServerMessage;
import app.route.RouteItem;
import app.net.RequestDispatcher;
import inca.app.gui.view.Updatable;
import inca.parking.request.ParkingRequest;
import inca.parking.request.ResponseParser;

public final class TwitterStatusHandler
        extends TwitterResponseHandler {
    private Updatable screen;
    private String latitude;
    private String longitude;

    public TwitterStatusHandler(Updatable screen) {
        this.screen = screen;
    }

    public final void setLocation(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        // Prints the coordinates to standard output in the form "lat long".
        System.out.println(new StringBuffer().append(latitude).append(" ").append(longitude).toString());
    }

    public final void postStatus(boolean withLocation, String statusText) {
        ParkingRequest request = new ParkingRequest("twitter", (byte) 1);
        request.putParam("request_type", Integer.toString(0));
        request.putParam("status", statusText);
        // Without a location, only request_type and status are sent.
        if (withLocation) {
            request.putParam("lat", this.latitude);
            request.putParam("long", this.longitude);
        }
        RequestDispatcher.getInstance().submit(request, this);
    }

    public final void onResponse(int requestType, ResponseParser params) {
        switch (requestType) {
            case 2:
                this.screen.resume();
                break;
        }
    }

    /**
     * onUpdate() runs before parsing, so it happens for every reply, including errors and unparsable
     * data.
     */
    public final boolean onResponse(ServerMessage msg, byte mediaType, byte[] data) {
        this.screen.onUpdate();
        return super.onResponse(msg, mediaType, data);
    }

    /**
     * onUpdate has already run in onResponse for this reply, so code 18 calls it twice.
     */
    public final boolean onErrorCode(int errorType) {
        if (errorType == 18) {
            this.screen.onUpdate();
            this.screen.pause();
            SocialNetsHandler.setNetEnabled("twitter", false);
        } else {
            RouteItem.showDialog(errorType);
        }
        // Always returns true, so the base class never shows its own dialog for these codes.
        return true;
    }

    public final boolean onFailure() {
        this.screen.onUpdate();
        RouteItem.showDialog(22);
        return true;
    }
}
