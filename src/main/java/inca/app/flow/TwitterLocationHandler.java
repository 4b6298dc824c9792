/*
 * Sends twitter access and location requests for an ItemView screen and reacts to the replies that
 * TwitterResponseHandler parses. awaitingResponse marks a request whose failure must refresh the
 * screen. locationRequired, set by requestAccess, decides whether an access reply shows the screen
 * or only updates it. A type 10 reply marks twitter enabled and stores the user's image and geo
 * flag in AppSettings, and a type 11 reply marks it disabled.
 */
package inca.app.flow;

import app.route.RouteItem;
import app.net.RequestDispatcher;
import inca.app.addressbook.AppSettings;
import inca.app.gui.view.ItemView;
import inca.parking.request.ParkingRequest;
import inca.parking.request.ResponseParser;
import app.ui.widget.ToolkitImage;

public final class TwitterLocationHandler
        extends TwitterResponseHandler {
    private ItemView screen;
    private String latitude;
    private String longitude;
    /**
     * True from a request that sets it until the next reply or error; while true, the error paths
     * refresh the screen.
     */
    private boolean awaitingResponse = false;

    private boolean locationRequired = false;


    public TwitterLocationHandler(ItemView screen) {
        this.screen = screen;
    }


    public final void setLocation(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }


    /**
     * awaitingResponse is raised only when a location download is wanted, so a failed plain access
     * check shows its dialog without refreshing the screen.
     */
    public final ParkingRequest requestAccess(boolean shouldDownloadLocation) {
        ParkingRequest request1 = new ParkingRequest("twitter", (byte) 1);
        request1.putParam("request_type", Integer.toString(9));
        RequestDispatcher.getInstance().submit(request1, this);

        this.locationRequired = shouldDownloadLocation;
        if (shouldDownloadLocation) {
            this.awaitingResponse = true;
        }
        return request1;
    }


    /**
     * Sends the coordinates last given to setLocation.
     */
    public final ParkingRequest sendLocation() {
        ParkingRequest request1 = new ParkingRequest("twitter", (byte) 1);
        request1.putParam("request_type", Integer.toString(1));
        request1.putParam("lat", this.latitude);
        request1.putParam("long", this.longitude);

        RequestDispatcher.getInstance().submit(request1, this);
        this.awaitingResponse = true;
        return request1;
    }


    /**
     * Clears awaitingResponse for every reply type, including types not handled below.
     */
    public final void onResponse(int requestType, ResponseParser params) {
        this.awaitingResponse = false;

        switch (requestType) {
            case 4:
                // A type 4 reply is applied only while the screen is not visible.
                if (!this.screen.isVisible()) {
                    this.screen.refresh();
                    this.screen.setItem(params);
                }
                break;

            case 11:
                SocialNetsHandler.setNetEnabled("twitter", false);
                if (this.locationRequired) {
                    if (!this.screen.isVisible()) {
                        this.screen.show();
                    }
                } else {
                    this.screen.setIndex(this.screen.getIndex());
                }
                break;

            case 10:
                SocialNetsHandler.setNetEnabled("twitter", true);

                String geoEnabled = params.getString("geo_enabled");
                // Any geo_enabled value other than "false" sets pendingRestart.
                AppSettings.pendingRestart = !geoEnabled.equals("false");

                byte[] imageData = params.getBinary("user_image");
                ToolkitImage image = ToolkitImage.decode(imageData, 0, imageData.length);
                image = RouteItem.iconOrDefault(image);
                AppSettings.preferencesStore = image;

                if (this.locationRequired) {
                    if (!this.screen.isVisible()) {
                        this.screen.show();
                    }
                } else {
                    this.screen.setCount(this.screen.getIndex());
                }
                break;
        }
    }

    /**
     * Returns true so the base class does not show its own dialog; this handler shows the error
     * itself after refreshing any waiting screen.
     */
    public final boolean onErrorCode(int errorType) {
        if (this.awaitingResponse) {
            this.screen.refresh();
        }
        this.awaitingResponse = false;
        RouteItem.showDialog(errorType);

        return true;
    }

    /**
     * A transport failure follows the same pattern, using code 22.
     */
    public final boolean onFailure() {
        if (this.awaitingResponse) {
            this.screen.refresh();
        }
        this.awaitingResponse = false;
        RouteItem.showDialog(22);

        return true;
    }
}
