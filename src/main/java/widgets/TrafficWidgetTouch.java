/*
 * Touch traffic widget that shows either a no-traffic message or a header for the first traffic
 * event, and expands that header into a scrollable event list with a close button. loadProperties
 * binds it to the host's traffic event model and registers it as a listener, which onTransitionEnd
 * undoes. updateContent rebuilds the collapsed view. onCommand opens the list for the header's
 * command id 100089 and closes it for id 100088, switching notifications and parent scrolling off
 * and on to match. The list panels and close button are built on first open and kept in fields for
 * later opens and for day/night restyling.
 */
package widgets;

import app.lookup.StringTable;
import app.lookup.BitmapCache;
import app.route.TrafficInfo;

import app.ui.widget.Command;
import app.ui.widget.Drawable;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.event.ActionHandler;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.model.ListModel;
import app.ui.widget.model.ItemModel;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;
import app.ui.layout.NotificationManager;
import app.ui.AnimatedLabel;
import app.ui.TextArea;
import app.ui.layout2.DirectionalItem;
import app.ui.layout2.ListItem;
import app.ui.list.widget.VirtualListPanel;
import ui.touch.TouchContainer;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;

import java.util.Hashtable;
import java.util.Vector;

public class TrafficWidgetTouch extends TeaserWidget implements CommandListener, ActionHandler {
    /**
     * headerPanel is recreated by every updateContent with events present. listContainer, the two
     * separator containers, eventListView and closeButton are built once on first expand and
     * reused afterwards.
     */
    private ListItem headerPanel;
    private Panel listContainer;
    private Panel topSeparatorContainer;
    private Panel bottomSeparatorContainer;
    private VirtualListPanel eventListView;
    private DirectionalItem closeButton;
    private AnimatedLabel moreButton;

    private String title;
    private ToolkitImage icon;

    /**
     * host and events are assigned only in loadProperties, so every method that reads them depends
     * on it having run past its early return.
     */
    private PolarisApp host;
    private ItemModel events;

    /**
     * Returns false without binding anything when there are no updates and the teaser is not
     * shown; otherwise it loads the label and icon, binds to the event model and sets a border
     * layout.
     */
    public final boolean loadProperties(Object source, Hashtable props) {
        readTeaserParams(props);
        if (!AppSettings.hasUpdates && !showTeaser) {
            return false;
        }
        title = StringTable.get(90);
        icon = loadImage("/i/carousel/carousel_common/traffic_cicon.png", true);

        host = (PolarisApp) source;
        events = host.core.settings.trafficService.getEvents();
        // This registration is paired with removeListener in onTransitionEnd.
        events.addListener(this);
        setReversible(false);
        setLayout(new BorderLayout());
        return true;
    }
    
    public final void onTransitionStart() {
        // Children are cleared first because updateContent only adds.
        removeAll();
        updateContent();
    }

    private void updateContent() {
        if(events.size() == 0) {

            // The name set here is overwritten in the default branch below. Sources 2 to 5 keep
            // the TrafficUnavailable name, and every other source gets the NoTraffic name, each
            // with a Night suffix when it is not day.
            setName("TrafficNtfyTrafficUnavailableComponent"+ (isDay() ? "" : "Night"));

            int code;

            byte trafficSource = host.core.settings.trafficSource;
            switch (trafficSource) {
                case 2:
                case 5:
                    code = 507;
                    break;
                case 3:
                    code = 96;
                    break;
                case 4:
                    code = 95;
                    break;
                default:
                    setName("TrafficNtfyNoTrafficComponent"+ (isDay() ? "" : "Night"));
                    code = 94;
                    break;
            }

            String path;
            // Only sources 0 and 1 use the no-reports image; every other source shows the
            // no-service image.
            if (trafficSource == 1 || trafficSource == 0) {
                path = "/i/widgets/traffic/traffic_common/trafficwidg_icon_no_reports.png";
            }
            else {
                path = "/i/widgets/traffic/traffic_common/trafficwidg_icon_no_service.png";
            }
            AnimatedLabel label = new AnimatedLabel(BitmapCache.loadBitmap(path));
            add("West", label);

            TextArea titleArea = new TextArea();
            titleArea.setName(new StringBuffer().append("TrafficNtfyNoTrafficTitle").append(isDay() ? "" : "Night").toString());
            titleArea.setFont(4);
            titleArea.setAlign(2);
            titleArea.setWrap(false);
            titleArea.setText(StringTable.get(code));
            titleArea.setCentered(false);
            add("Center", titleArea);
        } else {
            setName(isDay() ? "TrafficNtfyTrafficEventsComponent" : "TrafficNtfyTrafficEventsComponentNight");
            String title;
            // A single event uses a fixed title; more events fill the <num events> placeholder of
            // entry 176 with the count.
            if (events.size() == 1) title = StringTable.get(177);
            else title = StringTable.format(176, "<num events>", String.valueOf(events.size()));
            Drawable titleLabel = new AnimatedLabel(title);
            titleLabel.setName(isDay() ? "TrafficNtfyTitle" : "TrafficNtfyTitleNight");

            int delay = ((TrafficInfo) events.elementAt(0)).iconCount;
            String delayStr;
            // Example: 75 becomes 1:15 followed by unit entry 231, while 9 stays 9 followed by
            // unit entry 230. A value of 0 or less uses entry 518.
            if (delay >= 60) { // <delay> as hours:minutes
                String minutes = "";
                if (delay % 60 < 10) {
                    minutes = "0";
                }

                delayStr = StringTable.format(179, "<delay>", new StringBuffer().append(delay / 60).append(":").append(minutes).append(delay % 60).append(' ').append(StringTable.get(231)).toString());
            } else if (delay > 0) { // <delay> as minutes
                delayStr = StringTable.format(179, "<delay>", new StringBuffer().append(String.valueOf(delay)).append(' ').append(StringTable.get(230)).toString());
            } else {
                delayStr = StringTable.get(518);
            }
            Drawable delayLabel = new AnimatedLabel(delayStr);
            delayLabel.setName(isDay()?"TrafficNtfySubTitle":"TrafficNtfySubTitleNight");

            Panel titlePanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
            titlePanel.add(titleLabel);
            titlePanel.add(delayLabel);

            String name;
            // Maps the first event's endSegment to the header icon; 3 and any unlisted value both
            // give the general icon.
            switch (((TrafficInfo) events.elementAt(0)).endSegment) {
                case 1:
                    name = "/i/widgets/traffic/traffic_common/trafficwidg_icon_accident.png";
                    break;
                case 2:
                    name = "/i/widgets/traffic/traffic_common/trafficwidg_icon_roadblock.png";
                    break;
                case 3:
                    name = "/i/widgets/traffic/traffic_common/trafficwidg_icon_general.png";
                    break;
                case 4:
                    name = "/i/widgets/traffic/traffic_common/trafficwidg_icon_construction.png";
                    break;
                case 5:
                    name = "/i/widgets/traffic/traffic_common/trafficwidg_icon_traffic_high.png";
                    break;
                case 6:
                    name = "/i/widgets/traffic/traffic_common/trafficwidg_icon_traffic_low.png";
                    break;
                default:
                    name = "/i/widgets/traffic/traffic_common/trafficwidg_icon_general.png";
                    break;
            }

            ToolkitImage img = BitmapCache.loadBitmap(name);
            Drawable iconLabel = new AnimatedLabel(img);

            // The header is a list item bound to command 100089, so tapping it reaches onCommand
            // and opens the event list. Its bottom padding starts at the closed value read from
            // the style config.
            headerPanel = new ListItem(new Command(null, 100089), this);
            headerPanel.setLayout(new BorderLayout());
            headerPanel.setName("TrafficDetailsHeader");
            headerPanel.getInsets().setPadding(2, ConfigStore.getInstance().getInt("TrafficDetailsHeader", "closeBtmPad"));
            
            Panel topNE = new Panel(new BorderLayout());
            topNE.add("North", iconLabel);
            headerPanel.add("West", topNE);
                                                
            headerPanel.add("Center", titlePanel);

            // The more icon marks the collapsed state; opening hides it and closing shows it
            // again.
            moreButton = new AnimatedLabel(BitmapCache.loadBitmap(isDay() ? ":r/i/widgets/traffic/traffic_day/trafficwidg_more_icon.png" : ":r/i/widgets/traffic/traffic_night/trafficwidg_more_icon_night.png"));
            headerPanel.add("East", moreButton);

            add("North", headerPanel);
        }
        repaint();
    }

    /**
     * Re-enables notifications in case the widget leaves while the list is open, stops listening
     * to the event model, and detaches the model from the list view if one was built.
     */
    public final void onTransitionEnd() {
        NotificationManager.getInstance().setEnabled(true);
        super.onTransitionEnd();
        events.removeListener(this);	
        if (this.eventListView != null) this.eventListView.setModel((ItemModel) null);

    }

    /**
     * Rebuilds the collapsed content, then restyles the lazily built list parts with the current
     * isDay value. The cell renderer is replaced because it takes the day flag at construction.
     */
    public final void onPressChanged() {
        removeAll();
        updateContent();

        if (this.eventListView != null) {
            this.eventListView.setCellFactory(new TrafficEventRendererTouch(this.eventListView, isDay()));
            this.listContainer.setName(new StringBuffer().append("TrafficListContainer").append(isDay() ? "" : "Night").toString());
            this.topSeparatorContainer.setName(new StringBuffer().append("TrafficListSeparatorContainer").append(isDay() ? "" : "Night").toString());
            this.bottomSeparatorContainer.setName(new StringBuffer().append("TrafficListSeparatorContainer").append(isDay() ? "" : "Night").toString());
        }
    }

    public final boolean isModal() {
        return true;
    }

    /**
     * With updates available it takes focus. Without them it shows an alert with this widget as
     * listener and refuses focus.
     */
    public final boolean isFocusable() {
        boolean res = false;
        if(AppSettings.hasUpdates) {
            manager.setFocus(this);
            res = true;
        } else {
            showAlert(StringTable.get(720), (CommandListener) this);
        }
        
        return res;
    }

    public final int getPreferredHeight() {
        // Reports zero height while the close button is shown and attached, which is the case
        // while the list is expanded; otherwise it uses the inherited height.
        if ((this.closeButton != null) && (this.closeButton.isShown()) && (this.closeButton.getParent() != null)) return 0;
        
        return super.getPreferredHeight();
    }

    /**
     * Width is the manager width minus the paddings at sides 1 and 3. Height is capped by the
     * content pane height minus margins 0 and 2. Example: a pane of 600 with margins 8 and 12
     * gives a cap of 580, so a preferred height of 700 becomes 580 and 400 stays 400.
     */
    public final Dimension calcPreferredSize() {
        Dimension preferredSize = super.calcPreferredSize();
        Style padInsets = getInsets();
        preferredSize.setWidth(manager.getWidth() - padInsets.getPadding(false, 1) - padInsets.getPadding(false, 3));
        int topPad  = padInsets.getMargin(0);
        int bottomPad = padInsets.getMargin(2);
        int availHeight = manager.getContentPane().getHeight() - topPad - bottomPad;
        preferredSize.setHeight(Math.min(preferredSize.getHeight(), availHeight));

        return preferredSize;
    }

    public final ToolkitImage getNormalImage() {
        return this.icon;
    }

    public final ToolkitImage getSelectedImage() {
        return null;
    }

    public final void onItemsChanged(int widgetState, int transition) {
        // Any change in the event model rebuilds the collapsed view from scratch.
        removeAll();
        updateContent();
    }

    public final String getDescription() {
        return null;
    }

    public final int getAnchor() {
        // The anchor value depends only on orientation.
        return manager.isPortrait() ? 68 : 66;
    }

    public final String getLabel() {
        return title;
    }

    public final Vector getSelectionFrames() {
        return null;
    }

    public final void onCommand(CommandEvent e) {
        // Id 1 flags a pending update and starts the package update, 2 is consumed with no action,
        // 100088 collapses the list and 100089 expands it. Unlisted ids are left unconsumed.
        switch (e.getCommand().getId()) {
            case 1:
                host.setUpdatePending(true);
                host.startPackageUpdate();
                e.consume();
                break;
            case 2:
                e.consume();
                break;
            case 100088:
                // Hides the list and close button, removes everything and re-adds only the header
                // with the closed padding. It then restores notifications, parent scrolling and
                // the more icon, undoing each step of case 100089.
                this.listContainer.setVisible(false);
                this.closeButton.setVisible(false);
                removeAll();
                this.headerPanel.getInsets().setPadding(2, ConfigStore.getInstance().getInt("TrafficDetailsHeader", "closeBtmPad"));
                add("North", this.headerPanel);
                NotificationManager.getInstance().setEnabled(true);
                if (getParentContainer() != null) {
                    getParentContainer().setScrollEnabled(true);
                }
                this.moreButton.setVisible(true);
                e.consume();
                break;
            case 100089:
                // Acts only while collapsed, meaning the close button is not yet built or not
                // attached, so tapping the header while the list is open only consumes the event.
                if ((this.closeButton == null) || (this.closeButton.getParent() == null)) {
                    this.headerPanel.getInsets().setPadding(2, ConfigStore.getInstance().getInt("TrafficDetailsHeader", "openBtmPad"));
                    // With no events the list stays unbuilt, but the padding change and the
                    // disabling of notifications and scrolling below still run.
                    if (this.events.size() != 0) {
                        this.events.select(0);
                        // Built once on first open; later opens reuse the same panels, list view
                        // and renderer.
                        if (this.listContainer == null) {
                            this.listContainer = new Panel(new BorderLayout());
                            this.listContainer.setName(new StringBuffer().append("TrafficListContainer").append(isDay() ? "" : "Night").toString());

                            this.topSeparatorContainer = new Panel(new BorderLayout());
                            this.topSeparatorContainer.setName(new StringBuffer().append("TrafficListSeparatorContainer").append(isDay() ? "" : "Night").toString());
                            
                            Panel sep = new Panel();
                            sep.setName("TrafficListTopSeparator");
                            sep.setBackground(sep.getInsets().getTheme().getSeparator());
                            this.topSeparatorContainer.add("Center", sep);
                            this.listContainer.add("North", this.topSeparatorContainer);
                            
                            this.eventListView = new VirtualListPanel();
                            this.eventListView.resetOnResize = true;
                            this.eventListView.setName(new StringBuffer().append("TrafficDetailsList").append(isDay() ? "" : "Night").toString());
                            this.eventListView.setCellFactory(new TrafficEventRendererTouch(this.eventListView, isDay()));
                            this.eventListView.setRowGap(2);
                            this.listContainer.add("Center", new TouchContainer(this.eventListView, true));
                            
                            this.bottomSeparatorContainer = new Panel(new BorderLayout());
                            this.bottomSeparatorContainer.setName(new StringBuffer().append("TrafficListSeparatorContainer").append(isDay() ? "" : "Night").toString());
                            
                            sep = new Panel();
                            sep.setName("TrafficListBottomSeparator");
                            sep.setBackground(sep.getInsets().getTheme().getSeparator());
                            this.bottomSeparatorContainer.add("Center", sep);
                            this.listContainer.add("South", this.bottomSeparatorContainer);
                        }

                        if (this.closeButton == null) {
                            // The close button carries command 100088, so pressing it routes back
                            // to the collapse case.
                            this.closeButton = new DirectionalItem(new Command(StringTable.get(207), 100088), this,
                                    "TrafficDetailsCloseButton");
                            this.closeButton.addItem(2, StringTable.get(207), 1);
                        }

                        this.moreButton.setVisible(false);
                        this.listContainer.setVisible(true);
                        this.closeButton.setVisible(true);

                        add("Center", this.listContainer);
                        add("South", this.closeButton);
                        
                        // Layout is recomputed after the list and close button are added, and only
                        // then is the event model handed to the list view.
                        invalidate();
                        validate();
                        this.eventListView.setModel(this.events);
                    }

                    // Notifications and parent scrolling stay off while the list is open. Closing
                    // re-enables both.
                    NotificationManager.getInstance().setEnabled(false);
                    if (getParentContainer() != null) {
                        getParentContainer().setScrollEnabled(false);
                    }
                }

                e.consume();
                break;
        }
    }

}
