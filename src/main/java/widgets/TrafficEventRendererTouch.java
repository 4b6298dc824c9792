/*
 * Renders traffic events for a virtual list by reusing one cell. The first valid call builds the
 * cell and its labels; every call then refills them from the given TrafficInfo and returns that
 * same cell. A caller therefore has to use a returned cell before asking for the next item,
 * because the next call overwrites its contents. Style names get a "Night" suffix when the
 * instance is constructed with daytime false, and that choice is fixed for the instance.
 */
package widgets;

import app.lookup.BitmapCache;
import app.lookup.StringTable;
import app.route.TrafficInfo;

import app.ui.AnimatedLabel;
import app.ui.TextArea;
import app.ui.layout2.ListItem;
import app.ui.list.widget.KineticScroller;
import app.ui.list.widget.VirtualListPanel;

import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;

public class TrafficEventRendererTouch extends KineticScroller {
    private VirtualListPanel model;
    private ListItem cellPanel;

    private AnimatedLabel iconLabel;
    private AnimatedLabel titleLabel;
    private AnimatedLabel subTitleLabel;
    private TextArea descLabel;
    
    private boolean daytime;
    
    public TrafficEventRendererTouch(VirtualListPanel model, boolean daytime) {
        super();
        
        this.model = model;
        this.daytime = daytime;
    }

    public final Component getContent() {
        return null;
    }

    public final ListItem createItem(VirtualListPanel list, Object o, int idx, boolean selected) {
        // An index outside the range from 0 to size minus one returns null before anything is
        // built or changed.
        if(idx >= model.getModel().getSize()|| idx < 0) {
            return null;
        } else if (cellPanel == null) {
            cellPanel = new ListItem(null, null);
            cellPanel.setName("TrafficDetailsCellContainer" + ((daytime)?"":"Night"));
            cellPanel.setLayout(new BorderLayout());

            iconLabel = new AnimatedLabel();
            Panel iconPanel = new Panel(new BorderLayout());
            iconPanel.setName("TrafficIconCont");
            iconPanel.addAt("North", iconLabel);
            cellPanel.addAt("West", iconPanel);
            
            titleLabel = new AnimatedLabel();
            titleLabel.setName("TrafficNtfyTitle" + ((daytime)?"":"Night"));

            subTitleLabel = new AnimatedLabel();
            subTitleLabel.setName("TrafficNtfySubTitle" + ((daytime)?"":"Night"));

            descLabel = new TextArea();
            descLabel.setName("TrafficDetailsCellDesc" + ((daytime)?"":"Night"));
            descLabel.setAutoGrow(true);

            Panel labelPanel = new Panel();
            labelPanel.setLayout(new FlowLayout(FlowLayout.Y_AXIS));
            labelPanel.addComponent(titleLabel);
            labelPanel.addComponent(subTitleLabel);
            labelPanel.addComponent(descLabel);

            cellPanel.addAt("Center", labelPanel);
        }

        TrafficInfo info = (TrafficInfo) o;
        iconLabel.setIcon(BitmapCache.getBitmap(TrafficInfo.iconPath(info.endSegment)));
        titleLabel.setText(TrafficInfo.labelFor(info.endSegment));

        String delayText;
        // Same duration rule as the list renderer: 75 gives "1:15" with unit text 231, 20 gives
        // "20" with unit text 230, and zero or less gives text 518.
        int durationMin = info.lengthMeters;

        if (durationMin >= 60) {
            delayText = StringTable.format(179, "<delay>", 
                                      (durationMin/60) + ":" + 
                                      ((durationMin%60)<10?"0":"") + 
                                      durationMin%60 + " " + StringTable.get(231));
        } else {
            if(durationMin > 0) {
                delayText = StringTable.format(179, "<delay>", String.valueOf(durationMin) + " " + StringTable.get(230));
            } else {
                delayText = StringTable.get(518);
            }
        }
        subTitleLabel.setText(delayText);

        // Alignment is set on every fill rather than once when the cell is built.
        descLabel.setTextAlignment(1);
        descLabel.setText(info.description);

        return cellPanel;
    }
}
