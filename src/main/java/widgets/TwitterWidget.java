/*
 * Before allowing focus, makes sure the twitter account state is known. When SocialNetsHandler
 * reports state 0, it shows a wait dialog, sends a status request and refuses focus. The reply
 * arrives through the Writer callbacks onResponse or onError; both close the dialog and call
 * startSearch, and a successful reply first stores the account flags and user image. The dialog's
 * command 100038 sets cancelled, after which a later reply or error is ignored.
 */
package widgets;

import app.core.io.ServerMessage;
import app.core.io.Writer;
import app.lookup.StringTable;
import app.route.RouteItem;
import app.net.RequestDispatcher;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.BorderLayout;
import app.ui.layout.BorderedWidget;
import app.ui.layout.DialogScreen;
import app.ui.AnimatedLabel;
import app.ui.WaitIndicator;
import inca.app.flow.SocialNetsHandler;
import inca.app.addressbook.AppSettings;
import inca.parking.request.ParkingRequest;
import inca.parking.request.ResponseParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class TwitterWidget extends SearchResultsWaiterWidget implements Writer {
    private DialogScreen loadingDialog;
    /**
     * Controls whether isFocusable shows the wait dialog before sending the request.
     */
    private boolean showDialog = true;
    private ParkingRequest request = null;
    /**
     * Reset to false each time a new status request is sent.
     */
    private boolean cancelled = false;


    public final boolean isFocusable(){
        int status = SocialNetsHandler.getNetState("twitter");
        if (status != 0) {
            return super.isFocusable();
        } else {
            if(showDialog) {
                Panel pane = new Panel(new BorderLayout());

                AnimatedLabel label = new AnimatedLabel(StringTable.get(400));
                label.setFont(4);
                label.setName("TMDialogContent");
                pane.add("North",label);

                WaitIndicator indicator = new WaitIndicator();
                indicator.start(true);
                pane.add("South",indicator);

                loadingDialog = new DialogScreen(pane, null, new BorderedWidget(StringTable.get(23), 100038));

                loadingDialog.applyDayNightStyle(true);
                loadingDialog.setCommandListener(this);
                loadingDialog.show();
            }
            cancelled = false;
            // The status request uses request type 9 with this widget as callback. Focus is
            // refused for now, and the flow continues in onResponse or onError.
            ParkingRequest statusRequest = new ParkingRequest("twitter", (byte) 1);
            statusRequest.putParam("request_type", Integer.toString(9));
            RequestDispatcher.getInstance().submit(statusRequest, this);
            return false;
        }
    }

    public final boolean onResponse(ServerMessage msg, byte type, byte[] body) {
        // A cancelled request returns true at once without touching any state.
        if(cancelled){
            return true;
        }
        saveState();

        DataInputStream reader = new DataInputStream(new ByteArrayInputStream(body));
        ResponseParser parser = new ResponseParser();
        // Response type 10 stores the geo flag and user image and enables the network, while 11
        // disables it. Any other type, or a failed parse, changes nothing, and startSearch still
        // runs.
        if(parser.parse(reader)){
            int responseType = Integer.parseInt(parser.getString("response_type"));
            switch(responseType) {
                case 10:
                    String geotagEnabled = parser.getString("geo_enabled");
                    // Only the exact string false clears the flag; any other value sets it.
                    AppSettings.pendingRestart = !(geotagEnabled.equals("false"));
                    byte[] iconData = parser.getBinary("user_image");
                    ToolkitImage secondIcon = ToolkitImage.createImage(iconData, 0, iconData.length);
                    AppSettings.preferencesStore = RouteItem.iconOrDefault(secondIcon);
                    SocialNetsHandler.setNetEnabled("twitter", true);
                    break;

                case 11:
                    SocialNetsHandler.setNetEnabled("twitter", false);
                    break;

            }
        }
        startSearch();
        return false;
    }
    
    /**
     * Deactivates and forgets the dialog, so a repeated call does nothing.
     */
    private void saveState()
    {
       if (loadingDialog != null)
       {
           loadingDialog.deactivate();
           loadingDialog = null;
       }
    }

    public final void onComplete(ServerMessage msg) {}

    public final void onAck(ServerMessage msg, boolean done) {}

    /**
     * Unless cancelled, an error is handled like an unrecognized reply: the dialog is closed and
     * the search still starts.
     */
    public final void onError(ServerMessage msg, byte type, String text) {
        if(cancelled){
            return;
        }
        saveState();
        startSearch();
    }

    public final void onCommand(CommandEvent e) {
        switch(e.getCommand().getId()){
            // Marks the request cancelled and closes the dialog. Nothing here withdraws the
            // request already submitted; its reply is simply ignored.
            case 100038:
                cancelled = true;
                saveState();
                e.consume();
        }
    }
}
