/*
 * Signs a user in to twitter through the server and reports the outcome on a TextOutput screen.
 * requestProfile sends request type 6, and login sends type 5 with the credentials. Replies pass
 * through the base class into onResponse. Type 7 sets the screen title, stores the geo flag and
 * image, marks twitter enabled and appends a string-table message. Type 8 marks twitter disabled
 * and appends another message.
 */
package inca.app.flow;

import app.core.io.ServerMessage;
import app.lookup.ServerParams;
import app.lookup.StringTable;
import app.route.RouteItem;
import app.net.RequestDispatcher;
import inca.app.addressbook.AppSettings;
import inca.app.gui.view.TextOutput;
import inca.parking.request.ParkingRequest;
import inca.parking.request.ResponseParser;
import app.ui.widget.ToolkitImage;

public final class TwitterSignInHandler
        extends TwitterResponseHandler {
    private TextOutput screen;
    /**
     * Built once when the class loads, from string 689 formatted with the server address for the
     * <project_name> tag.
     */
    private static final String projectNameTag = StringTable.format(689, "<project_name>", ServerParams.serverAddress);


    public TwitterSignInHandler(TextOutput screen) {
        this.screen = screen;
    }


    public final void requestProfile() {
        ParkingRequest request = new ParkingRequest("twitter", (byte) 1);
        request.putParam("request_type", Integer.toString(6));
        RequestDispatcher.getInstance().submit(request, this);
    }

    public final void login(String user, String pass, boolean rememberMe) {
        ParkingRequest request = new ParkingRequest("twitter", (byte) 1);
        request.putParam("request_type", Integer.toString(5));
        request.putParam("user", user);
        request.putParam("pass", pass);
        // The flag is sent as the literal text "true" or "false".
        request.putParam("remember_me", rememberMe ? "true" : "false");
        RequestDispatcher.getInstance().submit(request, this);
    }


    public final boolean onResponse(ServerMessage msg, byte mediaType, byte[] data) {
        // flush runs before parsing, so it happens on every reply, including error replies.
        this.screen.flush();
        return super.onResponse(msg, mediaType, data);
    }


    public final void onResponse(int requestType, ResponseParser params) {
        switch (requestType) {
            case 7:
                screen.setTitle(projectNameTag);

                String geoEnabled = params.getString("geo_enabled");
                AppSettings.pendingRestart = !geoEnabled.equals("false");

                byte[] imageData = params.getBinary("user_image");
                ToolkitImage image = null;
                // A decode failure is swallowed and leaves image null before it is passed to
                // iconOrDefault.
                try {
                    image = ToolkitImage.decode(imageData, 0, imageData.length);
                } catch (Exception e) {
                }
                image = RouteItem.iconOrDefault(image);
                AppSettings.preferencesStore = image;
                SocialNetsHandler.setNetEnabled("twitter", true);
                this.screen.appendText(StringTable.get(684));
                break;
            case 8:
                SocialNetsHandler.setNetEnabled("twitter", false);
                this.screen.appendText(StringTable.get(683));
                break;
        }
    }

    /**
     * Returning true stops the base class from showing a second dialog for the same error.
     */
    public final boolean onErrorCode(int errorType) {
        this.screen.flush();
        RouteItem.showDialog(errorType);
        return true;
    }

    public final boolean onFailure() {
        this.screen.flush();
        RouteItem.showDialog(22);
        return true;
    }
}
