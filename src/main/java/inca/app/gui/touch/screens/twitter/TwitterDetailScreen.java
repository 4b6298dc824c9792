/*
 * Acts on a Twitter request from a location detail. init splits a 'type;command' string, takes the
 * coordinates and an address from the LocationItem, and then either opens the compose screen,
 * opens the sign-in screen, requests access or fetches nearby tweets. A TwitterLocationHandler
 * built with this object does the requests, and the public methods open the compose screen
 * (setCount), the sign-in screen (setIndex) or the tweet list (setItem), or close the wait dialog
 * (refresh). While a request runs, a cancellable dialog is shown; its button cancels the pending
 * request through the dispatcher and sets the flag that isVisible returns.
 */
package inca.app.gui.touch.screens.twitter;

import app.location2.LocationItem;
import app.lookup.StringTable;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.detail.DetailListener;
import inca.app.flow.SocialNetsHandler;
import inca.app.flow.TwitterLocationHandler;
import inca.app.gui.view.ItemView;
import inca.app.gui.touch.screens.details.WeatherDetailsScreen;
import inca.parking.request.ParkingRequest;
import inca.parking.request.ResponseParser;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.BorderLayout;
import app.ui.layout.BaseScreen;
import app.ui.layout.BorderedWidget;
import app.ui.layout.DialogScreen;
import app.ui.AnimatedLabel;
import app.ui.WaitIndicator;

import java.util.Hashtable;

public class TwitterDetailScreen implements CommandListener, DetailListener, ItemView {

    private int tweetId;
    private int tweetIndex;
    private TwitterLocationHandler fetcher;
    private PolarisApp app;
    private boolean moreLoaded = false;
    private int action;
    private DialogScreen dialog;        // Our dialog box
    private boolean showDialog = true;
    private ParkingRequest pendingTweet = null;
    private boolean confirmed = false;
    private String fromUser;
    private String address;

    public final void init(String kind, LocationItem locationItem, BaseScreen base) {
        // kind must contain ';': 'l;post' gives type 'l' and command 'post'.
        String type = kind.substring(0, kind.indexOf(";"));
        String command = kind.substring(kind.indexOf(";") + 1, kind.length());
        // base must be a WeatherDetailsScreen, or the cast fails.
        app = ((WeatherDetailsScreen) base).app;
        // The item's latitude and longitude are kept as tweetId and tweetIndex and passed as
        // strings to the handler and every screen opened here.
        tweetId = locationItem.latitude;
        tweetIndex = locationItem.longitude;
        fetcher = new TwitterLocationHandler(this);
        fetcher.setLocation(String.valueOf(tweetId), String.valueOf(tweetIndex));
        Hashtable attributes = locationItem.attributes;
        // Type 'l' reads the address from 'FD'; any other type tries 'DZL', then 'actual_address'.
        if (type.equals("l")) {
            address = (String) attributes.get("FD");
        } else {
            address = (String) attributes.get("DZL");
            if (address == null) {
                address = (String) attributes.get("actual_address");
            }

        }
        // A missing or empty address is replaced by string 534, so later screens get the table
        // text instead of null.
        if (address == null) {
            address = StringTable.get(534);

        } else {
            if (address.equals("")) {
                address = StringTable.get(534);
            }

        }
        // action becomes 1 for post and 2 for reply and is what getIndex returns. State 1 is
        // treated as 0 when AppSettings.preferencesStore is null, so access is requested again.
        // State 0 requests access, 1 opens the compose screen and 2 opens sign-in.
        if (command.equals("post")) {
            int state = SocialNetsHandler.getNetState("twitter");
            action = 1;
            if (state == 1) {
                if (AppSettings.preferencesStore == null) {
                    state = 0;
                }

            }
            switch (state) {
                case 0: {
                    fetcher.requestAccess(false);
                    return;
                }
                case 1: {
                    setCount(1);

                }
                ;
                break;
                case 2: {
                    setIndex(1);
                    return;
                }
            }
            return;
        } else if (command.equals("reply")) {
            fromUser = (String) attributes.get("from_user");
            int state = SocialNetsHandler.getNetState("twitter");
            action = 2;
            if (state == 1) {
                if (AppSettings.preferencesStore == null) {
                    state = 0;

                }
            }
            switch (state) {
                case 0: {
                    fetcher.requestAccess(false);
                    return;
                }
                case 1: {
                    setCount(2);

                }
                ;
                break;
                case 2: {
                    setIndex(2);
                    return;
                }
            }
            return;
        } else if (command.equals("moretweets")) {
            // States 1 and 2 both fetch tweets at once. State 0 first requests access and shows
            // the dialog.
            int state = SocialNetsHandler.getNetState("twitter");
            switch (state) {
                case 0:
                    // The access request is already sent; pendingTweet keeps it so the dialog's
                    // cancel button can withdraw it. moreLoaded stops show() from opening another.
                    pendingTweet = fetcher.requestAccess(true);
                    showConfirmDialog();
                    moreLoaded = true;
                    return;

                case 1:

                case 2:
                    show();
                    break;
            }
        }
    }

    /**
     * Fills sign-in screen 569 with coordinates, address and fromUser. The action defaults to 2
     * and is replaced by mode unless mode is -1, so init's calls give 1 for post and 2 for reply.
     */
    public final void setIndex(int mode) {
        TwitterSignInScreen tws = (TwitterSignInScreen) app.getScreen(569);
        tws.setTweetInfo(String.valueOf(tweetId), String.valueOf(tweetIndex));
        tws.setAction(2);
        tws.setAddress(address);
        tws.setTweetText(fromUser);
        if (mode != -1) {
            tws.setAction(mode);
        }
        tws.onAttach();
    }

    /**
     * Opens compose screen 567 in the given mode: 1 posts with the address, 2 replies with
     * fromUser as target, and any other count does nothing. Mode and location are set before
     * onAttach.
     */
    public final void setCount(int count) {

        if (count == 1) {
            TwitterPostScreen tp = (TwitterPostScreen) app.getScreen(567);
            tp.setMode(1);
            tp.setLocation(String.valueOf(tweetId), String.valueOf(tweetIndex));
            tp.setAddress(address);
            tp.onAttach();
        } else if (count == 2) {

            TwitterPostScreen tp = (TwitterPostScreen) app.getScreen(567);
            tp.setMode(2);
            tp.setLocation(String.valueOf(tweetId), String.valueOf(tweetIndex));
            tp.setReplyTarget(fromUser);
            tp.onAttach();
        }
    }

    /**
     * The tweet list screen 568 is attached before the parsed reply is loaded and shown.
     */
    public final void setItem(ResponseParser v) {
        TwitterScreen tweetList = (TwitterScreen) app.getScreen(568);
        tweetList.setTweetInfo(String.valueOf(tweetId), String.valueOf(tweetIndex));
        tweetList.setAddress(address);
        tweetList.onAttach();
        tweetList.parseReply(v);
        tweetList.showTweets();
    }

    /**
     * sendLocation has already sent the request; pendingTweet keeps it so the dialog's cancel
     * button can withdraw it.
     */
    public final void show() {
        pendingTweet = fetcher.sendLocation();
        if (!moreLoaded) {
            showConfirmDialog();
        }
    }

    /**
     * 1 after a post and 2 after a reply; moretweets leaves it unchanged.
     */
    public final int getIndex() {
        return action;
    }

    /**
     * Only the dialog is closed; pendingTweet is left as it is.
     */
    public final void refresh() {
        closeDialog();
    }

    /**
     * Becomes true once the dialog's button is pressed and is never reset in this class.
     */
    public final boolean isVisible() {
        return confirmed;
    }

    // Show a cancellable wait dialog
    private void showConfirmDialog() {
        // The dialog carries one button, id 100038, handled by onCommand; each call replaces the
        // dialog field with a new DialogScreen.
        if (showDialog) {
            Panel p = new Panel(new BorderLayout());
            AnimatedLabel lbl = new AnimatedLabel(StringTable.get(400));
            lbl.setAlignment(AnimatedLabel.CENTER);
            lbl.setName("TMDialogContent");
            p.addToCenter("North", lbl);

            WaitIndicator wi = new WaitIndicator();
            wi.start(true);
            p.addToCenter("South", wi);
            dialog = new DialogScreen(p, null, new BorderedWidget(StringTable.get(23), 100038));
            dialog.applyDayNightStyle(true);
            dialog.setCommandListener(this);
            dialog.show();
        }
    }

    // Close the dialog box

    private void closeDialog() {
        // Clearing the field makes repeated calls harmless.
        if (dialog != null) {
            dialog.deactivate();
            dialog = null;
        }
    }

    /**
     * Only the dialog button is handled. The pending request is cancelled once and then cleared,
     * so a second press cancels nothing. Other ids stay unconsumed.
     */
    public final void onCommand(CommandEvent e) {
        int id = e.getCommand().getId();
        switch (id) {
            case 100038:
                if (pendingTweet != null) {
                    PolarisApp.getDispatcher().cancelRequests(pendingTweet, false);
                    pendingTweet = null;
                }
                confirmed = true;
                closeDialog();
                e.consume();
        }
    }
}
