/*
 * Holds the twitter user name and token for a Container screen and applies twitter account replies
 * to it. A type 10 reply marks twitter enabled, stores the geo flag and user image in AppSettings,
 * and activates the screen. A type 11 reply marks twitter disabled and deactivates the screen.
 * loadImageInBackground starts an ImageFetcher thread, which reaches the screen through the static
 * getScreen accessor.
 */
package inca.app.flow;

import app.route.RouteItem;
import inca.app.addressbook.AppSettings;
import inca.app.gui.view.Container;
import inca.parking.request.ResponseParser;
import app.ui.widget.ToolkitImage;

public final class TwitterProfileHandler
        extends TwitterResponseHandler {
    private Container screen;
    private String userName;

    public TwitterProfileHandler(Container screen) {
        this.screen = screen;
    }


    public final void setCredentials(String userName, String userToken) {
        this.userName = userName;
        this.userToken = userToken;
    }

    private String userToken;

    public final String getUserName() {
        return this.userName;
    }

    public final String getUserToken() {
        return this.userToken;
    }

    public final void onResponse(int requestType, ResponseParser params) {
        switch (requestType) {

            case 11:
                SocialNetsHandler.setNetEnabled("twitter", false);
                this.screen.deactivate();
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
                this.screen.activate();
                break;
        }
    }

    /**
     * Starts the thread and returns at once; if starting the thread throws, the error is printed
     * and no images are loaded.
     */
    public final void loadImageInBackground() {
        ImageFetcher loaderThread = new ImageFetcher(this);
        Thread thread;
        try {
            thread = new Thread(loaderThread);
            thread.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static package-level accessor that lets ImageFetcher read the private screen field.
     */
    static Container getScreen(TwitterProfileHandler connector) {
        return connector.screen;
    }
}
