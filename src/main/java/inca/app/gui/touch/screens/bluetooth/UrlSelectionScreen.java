/*
 * Lets the user pick a server URL from the EmptyStrings.EMPTY table, whose entries are split at
 * '=' into a label and a URL, and confirm it before startup goes on. The constructor places a
 * disabled virtual-gateway toggle and a 'Select URL' button that opens an OptionGroup list above
 * Approve and Exit buttons and a wait indicator. Picking an option reaches onChanged, which writes
 * the label and URL onto that button. Approve stores the URL, and a help URL derived from it, in
 * AppSettings under its lock, pops the screen and resumes startup on a new thread through run;
 * Exit shuts the application down.
 */
package inca.app.gui.touch.screens.bluetooth;

import app.core.EmptyStrings;
import app.lookup.DelimTokenizer;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.cameraReport.OptionGroup;
import inca.app.gui.touch.screens.cameraReport.SelectionListener;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.GridLayout;
import app.ui.layout.BorderedWidget;
import app.ui.layout.LayersContainer;
import app.ui.layout.ScreenStack;
import app.ui.AnimatedLabel;
import app.ui.WaitIndicator;
import app.screen.UiFactory;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;
import app.ui.list.widget.ToggleItem;

import java.util.Vector;

public class UrlSelectionScreen extends TouchScreen implements SelectionListener, Runnable {

    private DirectionalItem approveButton;
    private WaitIndicator disclaimerText;
    private ToggleItem virtualGatewayBox;
    private OptionGroup serverList;

    public UrlSelectionScreen() {
        // 577 is this screen's id within the application; other screens in this code are fetched
        // by such ids through app.getScreen.
        super(PolarisApp.instance, 577);
        setLayout(new BorderLayout());
        setName("SettingScreen");
        setTitle("URL Selection", false);

        // Other settings panel
        TouchContainer settingsPanel = new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true);
        settingsPanel.addComponent(createTitleLabel("Other Settings:"));
        Panel otherSettingsGroup = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
        virtualGatewayBox = new ToggleItem("SettingScreenChkBox", 3, "useVirtualGateWay");
        // Nothing in this class enables or selects the toggle, so Approve normally skips the
        // redirect rewrite.
        virtualGatewayBox.setEnabled(false);
        virtualGatewayBox.addSizedItem(2, "Use Virtual Gateway", 1, 1);
        virtualGatewayBox.setSelected(false);
        otherSettingsGroup.addComponent(virtualGatewayBox);
        UiFactory.getInstance();
        settingsPanel.addComponent(UiFactory.wrapCentered(otherSettingsGroup, "SettingsButtonGroupBox"));

        // Server URL panel
        Panel serverPanel = settingsPanel;
        settingsPanel.addComponent(createTitleLabel("Server URL:"));
        // Only the label before the first '=' is listed, and each list index equals its table
        // index; onCommand and onChanged rely on this to find the URL part of the same entry.
        Vector items = new Vector();
        for (int i = 0; i < EmptyStrings.EMPTY.length; i++) {
            items.addElement(firstSegment(EmptyStrings.EMPTY[i]));
        }
        // This screen is passed as the SelectionListener that receives onChanged.
        serverList = new OptionGroup(items, -1, this);
        serverList.setEnabled(false);
        Panel serverUrlGroup = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
        // Command id 1009 routes presses to the list-opening branch of onCommand; setBackButton
        // lets onChanged find this item again to show the choice.
        DirectionalItem serverUrlItem = new DirectionalItem(new Command(null, 1009), this, "SettingScreenBtn");
        serverUrlItem.setEnabled(false);
        serverUrlItem.addSizedItem(2, "Select URL", 2, 1);
        serverUrlItem.addNamedItem(4);
        serverList.setBackButton(serverUrlItem);
        serverUrlGroup.addComponent(serverUrlItem);
        UiFactory.getInstance();
        serverPanel.addComponent(UiFactory.wrapCentered(serverUrlGroup, "SettingsButtonGroupBox"));

        addComponentToLayer("Center", settingsPanel);

        Panel buttonGroup = new Panel(new GridLayout(1, 2));
        buttonGroup.setName("DisclaimerButtonsPane");
        // Approve sends id 1007 and Exit id 1008 to onCommand.
        approveButton = new DirectionalItem(new BorderedWidget("Approve", 1007), this, "DisclaimerScreenBtn");
        approveButton.addItem(2, "Approve", 1);
        buttonGroup.addComponent(approveButton);
        DirectionalItem disagreeButton = new DirectionalItem(new BorderedWidget("Exit", 1008), this, "DisclaimerScreenBtn");
        disagreeButton.addItem(2, "Exit", 1);
        buttonGroup.addComponent(disagreeButton);


        // The indicator stays disabled and idle until Approve starts it.
        disclaimerText = new WaitIndicator();
        disclaimerText.setEnabled(false);

        Panel disclaimerPanel = new Panel(new BorderLayout());
        disclaimerPanel.addToCenter("North", disclaimerText);
        disclaimerPanel.addToCenter("South", buttonGroup);
        addComponentToLayer("South", disclaimerPanel);

    }

    /**
     * The superclass sees the event first, and nothing more happens if it consumed it. Handled ids
     * are consumed at the end; unknown ids return early and stay unconsumed.
     */
    public final void onCommand(CommandEvent e) {
        super.onCommand(e);
        if (e.isConsumed()) {
            return;
        }

        switch (e.getCommand().getId()) {
            case 1009: {
                serverList.addOption(this);
            }
            ;
            break;

            case 1007: {
                // Approve does nothing until an option has been chosen, since a negative index
                // means no selection.
                if (serverList.getSelectedIndex() >= 0) {
                    String newUrl = lastSegment(EmptyStrings.EMPTY[serverList.getSelectedIndex()]);
                    String newSearchUrl = null;
                    // The help URL is the chosen URL cut at the first 'handset' with 'gethelp'
                    // appended, so 'a/b/handset/x' gives 'a/b/gethelp'. Without 'handset' it stays
                    // null and the stored lastSearch is kept.
                    if (newUrl != null && newUrl.indexOf("handset") != -1) {
                        newSearchUrl = newUrl.substring(0, newUrl.indexOf("handset")) + "gethelp";
                    }

                    if (virtualGatewayBox.isSelected()) {
                        newUrl = newUrl.substring(0, newUrl.indexOf("handset")) + "redirect";
                    }


                    if (newUrl != null) {
                        // The three settings change together under AppSettings.lock, so code
                        // reading them under the same lock sees them as one set.
                        synchronized (AppSettings.lock) {
                            AppSettings.favoriteAddress = newUrl;
                            AppSettings.lastSearch = newSearchUrl != null
                                    ? newSearchUrl
                                    : AppSettings.lastSearch;
                            AppSettings.settingsLoaded = true;
                        }
                        ScreenStack.popScreen(true);
                        // Startup resumes on its own thread through run, so this handler returns
                        // without waiting for it.
                        Thread t = new Thread(this);
                        t.start();

                    }
                    // Hiding Approve and starting the indicator shows progress and removes the
                    // button from view.
                    approveButton.setVisible(false);
                    disclaimerText.setEnabled(true);
                    disclaimerText.start(true);
                }
            }
            ;
            break;


            case 1008: {
                app.shutdown(false);
            }
            ;
            break;

            default:
                return;
        }
        e.consume();
    }

    // Returns the part after the last '=' of an entry
    public static String lastSegment(String str) {
        // Each token overwrites the previous one, so the last survives: 'name=url' gives 'url'. If
        // the tokenizer yields no tokens, null is returned.
        DelimTokenizer tokenizer = new DelimTokenizer(str, "=");
        String sgm = null;
        while (tokenizer.hasMoreTokens()) {
            sgm = tokenizer.nextToken();

        }
        return sgm;
    }

    // Returns the part before the first '=' of an entry
    public static String firstSegment(String str) {
        // Only the first token is read: 'name=url' gives 'name'.
        DelimTokenizer tokenizer = new DelimTokenizer(str, "=");
        return tokenizer.nextToken();

    }

    /**
     * Runs on the thread started by Approve.
     */
    public void run() {
        app.continueStartup();
    }

    /**
     * The list is taken out of the center and the screen bounds are set to the list's rectangle.
     * When add is false, the Select URL button shows the chosen label and the URL part of the same
     * table entry.
     */
    public final void onChanged(OptionGroup group, boolean add) {
        removeFromCenter(group);
        setBounds(group.getX(), group.getY(), group.getWidth(), group.getHeight());
        if (!add) {
            DirectionalItem titleButton = group.getBackButton();
            titleButton.addSizedItem(2, group.getSelectedOption(), 1, 1);
            titleButton.addSizedItem(1, lastSegment(EmptyStrings.EMPTY[group.getSelectedIndex()]), 2, 1);
        }
    }

    /**
     * After the superclass picks the index, an OptionGroup in the 'PopUp' layer is stretched over
     * the whole screen from (0,0) when its bit is set in newLayers. Each layer owns one bit: with
     * PopUp at layer index 2, the mask 1 << 2 = 4 is tested.
     */
    public final int nextIndex(Panel popUp, int oldLayers, int newLayers) {
        int ret = super.nextIndex(popUp, oldLayers, newLayers);
        LayersContainer center = getCenter();
        Component layer = center.getLayer("PopUp");
        if (layer != null && layer instanceof OptionGroup) {
            boolean active = (newLayers & (1 << center.getLayerIndex("PopUp"))) != 0;
            if (active) {
                layer.setWidth(getWidth());
                layer.setHeight(getHeight());
                layer.setX(0);
                layer.setY(0);
            }
        }
        return ret;
    }

    /**
     * Builds a disabled section heading; the later LEFT alignment overrides the earlier CENTER
     * one.
     */
    private static AnimatedLabel createTitleLabel(String textLabel) {
        AnimatedLabel label = new AnimatedLabel(textLabel);
        label.setEnabled(false);
        label.setAlignment(AnimatedLabel.CENTER);
        label.setName("SettingScreenTitleGroupLabel");
        label.setAlignment(AnimatedLabel.LEFT);
        return label;
    }
}
