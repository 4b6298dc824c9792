/*
 * Lists social network profiles as buttons, but only entries whose key is "twitter", ignoring
 * case. The data comes from the keys and state bytes cached in AppSettings when
 * SocialNetsHandler.hasNoZeroBytes accepts the cached bytes. Otherwise it comes from a request
 * through a SocialNetsHandler that is given this screen as its callback. onResult rebuilds the
 * list with one button per Twitter entry. onCommand then either calls onAttach on screen 569 or
 * runs that screen as an Action. A removal, a changed application or a resize rebuilds the whole
 * list.
 */
package inca.app.gui.touch.screens.profiles;

import app.lookup.StringTable;
import app.screen.UiFactory;
import app.ui.AnimatedLabel;
import app.ui.layout.ScreenStack;
import app.ui.layout.BaseScreen;
import app.ui.layout2.DirectionalItem;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import ui.touch.TouchContainer;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.FlowLayout;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.flow.SocialNetsHandler;
import inca.app.gui.callback.Action;
import inca.app.gui.callback.SmsCallback;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.view.MessageItem;

import java.util.Vector;

public class MyProfilesScreen extends TouchScreen implements SmsCallback {

    /**
     * Keys that got a button; onProfileRemoved reloads only for a name found here.
     */
    private Vector profileNames;
    private TouchContainer profileList;
    private SocialNetsHandler profileFetcher;
    /**
     * Orientation that picks the style names in onResult; it is taken at construction and
     * refreshed in updateSize.
     */
    private boolean portrait2 = isPortrait();

    public MyProfilesScreen() {
        super(PolarisApp.instance, 570);

        buildContent();
        profileNames = new Vector();
        profileFetcher = new SocialNetsHandler(this);
        // Cached data is shown at once with no request; otherwise the list keeps only its empty
        // label until a result arrives.
        if (SocialNetsHandler.hasNoZeroBytes(AppSettings.rawBlob)) {
            onResult(AppSettings.cachedTileKeys, AppSettings.rawBlob);
        } else {
            profileFetcher.requestSocialNets();
        }
    }

    /**
     * Adds the back button (command 1007) and replaces the screen content with a new scrollable
     * list that holds one empty label.
     */
    private void buildContent() {
        addBackButton(StringTable.get(681), new Command(null, 1007));

        profileList = new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true);
        this.setContent(profileList);
        this.setName("MyProfilesScreen");
        profileList.setName("TwitterBodyContainer");
        profileList.setScrollable(true);
        profileList.setCentered(true);
        profileList.setOpaque(true);
        profileList.setFocusable(false);
        
        AnimatedLabel noProfilesFoundLabel = new AnimatedLabel("");
        noProfilesFoundLabel.setName("MyProfilesLabel");
        profileList.addComponent(noProfilesFoundLabel);
    }

    public final void onResult(String[] tileKeys, byte[] activeNets) {
        // Starts from a fresh list, so each call replaces the buttons shown before.
        buildContent();
        Panel internalPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
        Component groupLabel = new AnimatedLabel(StringTable.get(691));
        if (portrait2) {
            groupLabel.setName("MyProfilesGroupLabel");
        } else {
            groupLabel.setName("MyProfilesGroupLabelLandscape");
        }

        // The group heading is added to the screen itself, not to the list.
        addComponent(groupLabel);

        for (int i = 0; i < tileKeys.length; i++) {
            if (tileKeys[i].equalsIgnoreCase("twitter")) {
                String name = StringTable.get(682) + " ";
                boolean activeBool = false;
                // State bytes pair with keys by index: 0 or 2 mean inactive and take label 683,
                // and any other value is active and takes 684. For keys {"facebook", "Twitter"}
                // and bytes {1, 0}, only index 1 gets a button, and it is inactive. activeNets
                // must reach every Twitter index.
                if (activeNets[i] != 0 && activeNets[i] != 2) {
                    activeBool = true;
                    name += StringTable.get(684);
                } else {
                    name += StringTable.get(683);
                }

                DirectionalItem profileButton = new DirectionalItem(new Command(name, 1008),
                        this, "MyProfilesBtn");
                profileButton.addSizedItem(2, name, 1, 1);
                profileButton.addNamedItem(4);

                internalPanel.addComponent(profileButton);

                // Recording the key lets onProfileRemoved match it; setNetEnabled stores the state
                // computed above.
                profileNames.addElement(tileKeys[i]);
                SocialNetsHandler.setNetEnabled(tileKeys[i], activeBool);
            }
        }

        String componentName;
        if (portrait2) {
            componentName = "MyProfilesButtonGroupBox";
        } else {
            componentName = "MyProfilesButtonGroupBoxLandscape";
        }

        UiFactory.getInstance2();
        profileList.addComponent(UiFactory.wrapCentered(internalPanel, componentName));
        relayout();
    }

    public final void onCommand(CommandEvent ce) {

        if (ce.isConsumed()) {
            return;
        }

        int id = ce.getCommand().getId();

        switch (id) {
            case 1008:
                Object source = ce.getSource();

                // Profile buttons are told apart by their text: the source's string form must
                // start with label 682. If it contains label 683, the inactive state, screen 569
                // gets onAttach; otherwise that screen, which must also implement Action, is run.
                if (!source.toString().startsWith(StringTable.get(682))) {
                    return;
                }

                BaseScreen twitterScreen = app.getScreen(569);

                boolean signInLabel = ce.getSource().toString().indexOf(StringTable.get(683)) != -1;

                if (signInLabel) {
                    twitterScreen.onAttach();
                } else {
                    Action twittAccLogoutAction = (Action) twitterScreen;
                    twittAccLogoutAction.run();
                }
                break;
            case 1007:
                ScreenStack.popScreen(true);
                break;
            default:
                break;
        }
    }

    /**
     * Reloads from the cached AppSettings data rather than a new request, and only when the name
     * is listed; indexOf matches with equals.
     */
    public final void onProfileRemoved(String profileName) {
        int index = profileNames.indexOf(profileName);

        if (index != -1) {
            // Reloads all accounts

            profileList.clear();
            profileList = null;

            buildContent();

            onResult(AppSettings.cachedTileKeys, AppSettings.rawBlob);
        }
    }

    /**
     * Called after the sign-in state of application appId changed: a listed profile is shown
     * again with its new state, as after a removal.
     */
    public final void selectApplication(String appId) {
        onProfileRemoved(appId);
    }

    /**
     * Shows the error code in a message item.
     */
    public final void onError(int ex) {
        MessageItem logoutItem = new MessageItem(ex, false, true);
        logoutItem.show();
    }

    /**
     * Records the new orientation, drops the old list and then follows the constructor's load
     * path; a fresh name list and handler mean that earlier entries do not carry over.
     */
    public final void updateSize(int w, int h) {
        super.updateSize(w, h);
        portrait2 = isPortrait();
        removeComponent(profileList);
        profileList.clear();
        buildContent();

        profileNames = new Vector();
        profileFetcher = new SocialNetsHandler(this);
        if (SocialNetsHandler.hasNoZeroBytes(AppSettings.rawBlob)) {
            onResult(AppSettings.cachedTileKeys, AppSettings.rawBlob);
        } else {
            profileFetcher.requestSocialNets();
        }
    }
}
