/*
 * Non-touch traffic notification widget that rebuilds its children from the first traffic event in
 * a list model. With no events it shows a message chosen by the configured traffic source;
 * otherwise it shows a title, a delay line, an event icon and an action hint. onTransitionStart
 * and onItemsChanged both clear and rebuild the content, and onItemsChanged also swaps the compact
 * icon that onLayoutChanged draws. onDetach stores the current position distance, which
 * updateStatusText turns into the bold distance text returned by getDescription. Pressing fire
 * opens a pop-up listing the events through a cached renderer.
 */
package widgets;

import app.lookup.BitmapCache;
import app.lookup.DistanceFormat;
import app.lookup.StringTable;
import app.route.TrafficInfo;

import app.ui.widget.Surface;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.event.ActionHandler;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Bounds;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.GridLayout;
import app.ui.widget.model.ListModel;
import app.ui.layout.BaseScreen;
import app.ui.layout.PopUpScreen;
import app.ui.layout.Widget;
import app.ui.AnimatedLabel;
import app.ui.ComboListView;
import app.ui.RendererCache;
import app.ui.TextArea;
import app.text.font.BitmapFontBase;
import inca.app.PolarisApp;

import java.util.Hashtable;
import java.util.Vector;

/**
 * selectedIndex and statusText carry state from onDetach to getDescription. icon carries the
 * compact image from onItemsChanged to onLayoutChanged. detailsPanel and eventRenderer are created
 * by the fire command and checked again on later item changes.
 */
public class TrafficWidget extends Widget implements CommandListener, ActionHandler {
    /**
     * Stays -1 until onDetach stores the current position distance in it; updateStatusText
     * subtracts the first event's x from it.
     */
    private int selectedIndex = -1;
    /**
     * Null whenever the computed difference is not positive; getDescription returns it unchanged.
     */
    private String statusText;

    private ToolkitImage icon;

    private PopUpScreen detailsPanel;
    private RendererCache eventRenderer;

    public final boolean loadProperties(Object source, Hashtable props) {
        // Always throws, so this class cannot be set up through property loading; the message
        // names the touch variant.
        throw new IllegalArgumentException("This is not touch widget - use TrafficWidgetTouch");
    }

    /**
     * With no events, delay stays 0 and the text is cleared. Example: selectedIndex 1500 and
     * event.x 1200 give 300, which is formatted as a bold number followed by its unit and then
     * passed through normalizeName. While selectedIndex is still -1, the difference is negative
     * and the text is null.
     */
    private void updateStatusText() {
        int eventCount = ((ListModel) null).size();
        int delay = 0;
        if (eventCount > 0) {
            TrafficInfo event = (TrafficInfo) ((ListModel) null).elementAt(0);
            delay = selectedIndex - event.x;
        }
        if (delay <= 0) {
            statusText = null;
        } else {
            // The number and the unit are formatted by separate calls, so only the number sits
            // inside the bold tags.
            String deltaText = "<b>" + DistanceFormat.formatDistance(false, delay, (byte) 0, (char) 0, false) + "</b>"
                    + DistanceFormat.formatDistanceUnit(false, delay, (byte) 1);
            statusText = BitmapFontBase.normalizeName(deltaText);
        }
    }

    /**
     * Moves focus here through the manager before returning the inherited answer, so merely asking
     * for focusability also takes focus.
     */
    public final boolean isFocusable() {
        manager.setFocus(this);
        return super.isFocusable();
    }

    /**
     * Clearing comes first because buildContent only adds children; rebuilding without removeAll
     * would stack a second copy of the layout.
     */
    public final void onTransitionStart() {
        resetContent();
        buildContent();
        manager.setFocus(this);
        repaint();
    }

    private void buildContent() {
        ListModel list = null;

        if (list.size() == 0) {
            int code;

            byte trafficSource = ((PolarisApp) null).core.settings.trafficSource;
            // Maps the traffic source to a string table entry: 2 and 5 share one, 3 and 4 each
            // have their own, and every other value, including 0 and 1, falls to the default.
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
                    code = 94;
                    break;
            }
            setLayout(new BorderLayout());

            String path;
            // The image uses a different test than the switch: only sources 0 and 1 get the
            // no-reports image, and every other source gets the no-service image.
            if (trafficSource == 1 || trafficSource == 0) {
                path = "/i/traffic/no_reports.png";
            }
            else {
                path = "/i/traffic/no_service.png";
            }
            AnimatedLabel label = new AnimatedLabel(BitmapCache.loadBitmap(path));
            label.getInsets().setSpacing(0);
            add("West", label);

            TextArea textArea = new TextArea();
            textArea.setName("TrafficNtfyTitle");
            textArea.setFont(6);
            textArea.setAlign(2);
            textArea.setWrap(true);
            textArea.setText(StringTable.get(code));
            add("Center", textArea);
        }
        else {
            String title;
            // One event uses a fixed singular title; otherwise entry 176 has its <num events>
            // placeholder replaced by the count, so 3 events put 3 in its place.
            if (list.size() == 1) title = StringTable.get(177);
            else title = StringTable.format(176, "<num events>", String.valueOf(list.size()));
            AnimatedLabel label1 = new AnimatedLabel(title);
            label1.setName("TrafficNtfyTitle");
            
            // The delay is taken from the first event's iconCount and treated as minutes.
            int delay = ((TrafficInfo) list.elementAt(0)).iconCount;
            String delayStr;
            // Example: 125 splits into 2 and 5, the 5 is padded to 05, and the result is 2:05
            // followed by unit entry 231. Exactly 60 gives 1:00. A value of 45 takes the minutes
            // branch as 45 plus unit entry 230. Zero or a negative value uses the fixed entry 518.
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
            AnimatedLabel label2 = new AnimatedLabel(delayStr);
            label2.setName("TrafficNtfySubTitle");
            setLayout(new BorderLayout());

            // The icon and the stacked title and delay labels sit side by side in a grid panel,
            // with the action hint placed below in the South slot.
            Panel panel = new Panel(new GridLayout(4));
            Panel panel2 = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
            panel2.add(label1);
            panel2.add(label2);
            // The large icon path is derived from the first event's endSegment through
            // TrafficInfo.iconPath.
            ToolkitImage img = BitmapCache.loadBitmap(TrafficInfo.iconPath(((TrafficInfo) list.elementAt(0)).endSegment));
            AnimatedLabel label3 = new AnimatedLabel(img);
            label3.setName("TrafficNtfyIcon");
            panel.add(label3);
            panel.add(panel2);
            panel.getMargins().setGap(0, 4);

            String string = BitmapFontBase.normalizeName(StringTable.get(178));
            AnimatedLabel label = new AnimatedLabel(string);
            label.setName("TrafficNtfyAction");
            label.setFont(4);
            label.setWrap(false);
            label.setCentered(true);
            add("Center", panel);
            add("South", label);
        }

        // Both branches end with the same container name and an explicit layout pass, so the newly
        // added children get measured.
        setName("TrafficNtfyContainer");
        layoutContent();
    }
    
    /**
     * Removes every child and drops the background image, leaving the widget empty until
     * buildContent runs again.
     */
    private void resetContent() {
        removeAll();
        getStyle().setBackgroundImage((ToolkitImage) null);
    }

    /**
     * Leaves the content empty after a slide; the next transition start or item change rebuilds
     * it.
     */
    public final void onSlideComplete() {
        resetContent();
    }

    /**
     * Stops receiving item-change callbacks once the transition has ended.
     */
    public final void onTransitionEnd() {
        super.onTransitionEnd();
        ((ListModel) null).removeListener(this);
    }
    
    public final boolean isModal() {
        return true;
    }

    public final void onCommand(int code) {
        // Only the fire key acts, and only when there is at least one event. The first event is
        // selected before the pop-up is built, which matches setSelectedIndex(0) on the list.
        if (code != BaseScreen.KEY_FIRE) return;
        ListModel list = null;
        if (list.size() == 0) return;
        list.select(0);

        ComboListView event = new ComboListView(null);
        event.setMode(10);
        event.markFixedStep(true);
        event.setName("TrafficDetailsList");
        event.setScrollbarVisible(false);
        event.setSelectedIndex(0);
        event.setLoopNavigation(true);
        
        // The renderer cache is kept in a field so that a later onItemsChanged with exactly one
        // event can clear it.
        eventRenderer = new RendererCache(null, new TrafficEventRenderer());
        event.setRendererSource(eventRenderer);

        Panel holder = new Panel(new BorderLayout());
        holder.setName("TrafficDetailsListContainer");
        holder.setOpaque(false);
        holder.add("Center", event);

        // The pop-up is fully assembled (OK command, zero margins, transparent content pane and
        // the list holder) before onAttach is called on it.
        detailsPanel = new PopUpScreen(777, manager);
        detailsPanel.setCommandListener((CommandListener) this.detailsPanel);
        detailsPanel.getMargins().setSpacing(0);
        detailsPanel.addCommand(BaseScreen.okCommand);
        detailsPanel.getContentPane().getMargins().setAll(0, 0, 0, 0);
        detailsPanel.getContentPane().setOpaque(false);
        detailsPanel.setLayout(new BorderLayout());
        detailsPanel.add("Center", holder);
        detailsPanel.onAttach();
    }

    public final Dimension calcPreferredSize() {
        // Width is always the full screen width for this widget's screen; only the height comes
        // from the inherited measurement.
        return new Dimension(Toolkit.getInstance().getScreenWidth(getScreen()), super.calcPreferredSize().getHeight());
    }

    /**
     * Picks the compact icon from the first event's endSegment, or from the traffic source when
     * there are no events, then rebuilds the content and the status text. Segment 3 and any
     * unlisted value use the general icon.
     */
    public final void onItemsChanged(int widgetState, int transition) {
        String imgName;
        if (((ListModel) null).size() == 0) {
            byte netType = ((PolarisApp) null).core.settings.trafficSource;
            if (netType == 1 || netType == 0) {
                imgName = "/i/widgets/traffic/cicon_no_reports.png";
            }
            else {
                imgName = "/i/widgets/traffic/cicon_no_service.png";
            }
        } else {
            switch(((TrafficInfo) ((ListModel) null).elementAt(0)).endSegment) {
            case 1:
                imgName = "/i/widgets/traffic/cicon_accident.png";
                break;
            case 2:
                imgName = "/i/widgets/traffic/cicon_closed.png";
                break;
            case 4:
                imgName = "/i/widgets/traffic/cicon_construction.png";
                break;
            case 5:
                imgName = "/i/widgets/traffic/cicon_traffic_high.png";
                break;
            case 6:
                imgName = "/i/widgets/traffic/cicon_traffic_low.png";
                break;
            default:
                imgName = "/i/widgets/traffic/cicon_general.png";
                break;
            }
        }
        this.icon = BitmapCache.loadBitmap(imgName);
        resetContent();
        buildContent();
        updateStatusText();


        // After the rebuild, onShow is called on an existing pop-up when the list has emptied.
        // When exactly one event remains, the cached renderer is cleared instead.
        if (((ListModel) null).size() == 0 && this.detailsPanel != null) {
            this.detailsPanel.onShow();
        } else if (this.eventRenderer != null && ((ListModel) null).size() == 1) {
            this.eventRenderer.clear();
        }

        // Repaints only for widget states 0 and 1; other states update fields and children without
        // a repaint.
        if (widgetState == 1 || widgetState == 0) {
            repaint();
        }
    }

    public final void onDetach() {
        // The stored distance is what updateStatusText compares against the first event's x.
        this.selectedIndex = ((PolarisApp) null).core.position.getDistance();
        updateStatusText();
    }

    public final String getLabel() {
        return null;
    }

    public final ToolkitImage getNormalImage() {
        return null;
    }

    public final ToolkitImage getSelectedImage() {
        return null;
    }

    public final String getDescription() {
        return this.statusText;
    }

    public final int getAnchor() {
        return 64;
    }

    public final Vector getSelectionFrames() {
        return null;
    }

    public final void onCommand(CommandEvent event) {
        // A command event with no command hides the widget and consumes the event; events that
        // carry a command pass through untouched.
        if (event.getCommand() == null) {
            hide();
            event.consume();
        }
    }

    public final void onLayoutChanged(Surface graphics, boolean force, Bounds size) {
        // Draws the compact icon at the bounds' origin only when force is set; otherwise nothing
        // is drawn.
        if (force) {
            graphics.drawImage(this.icon, size.getX(), size.getY());
        }
    }
}
