/*
 * Builds a new component tree for each traffic event in a list: an icon and title taken from the
 * event's end segment, a delay line, a position counter and a read-only description. With more
 * than one item, the header and description are framed by up and down scroll images; a single item
 * shows them without. getCellForSize offers no sizing cell.
 */
package widgets;

import app.lookup.BitmapCache;
import app.lookup.StringTable;
import app.route.TrafficInfo;

import app.ui.layout.CenterLayout;
import app.ui.AnimatedLabel;
import app.ui.TextArea;

import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.ToolkitImage;
import app.ui.widget.ListComponent;
import app.ui.widget.Panel;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.model.Listener;

public class TrafficEventRenderer implements Listener {
    public final Component renderItem(ListComponent list, Object o, int idx, boolean selected) {
        TrafficInfo info = (TrafficInfo) o;
        Panel mockPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
        mockPanel.setName("TrafficDetailsCellContainer");

        AnimatedLabel iconLabel = new AnimatedLabel(BitmapCache.getBitmap(TrafficInfo.iconPath(info.endSegment)));
        iconLabel.setName("TrafficDetailsCellIcon");

        AnimatedLabel titleLabel = new AnimatedLabel(TrafficInfo.labelFor(info.endSegment));
        titleLabel.setName("TrafficDetailsCellTitle");

        String delayText;
        // The value is shown as a duration. From 60 up it becomes hours and zero-padded minutes,
        // so 125 gives "2:05" with unit text 231. From 1 to 59 it is shown as is, so 45 gives "45"
        // with unit text 230. Zero or below shows text 518 with no number.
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

        AnimatedLabel subTitleLabel = new AnimatedLabel(delayText);
        subTitleLabel.setName("TrafficDetailsCellSubTitle");

        // The counter is one-based against the list size, so index 0 of 3 shows "(1/3)".
        Drawable indicatorLabel = new AnimatedLabel("(" + (idx + 1) + "/" + list.getItemCount() + ")");
        indicatorLabel.setName("TrafficDetailsCellIndicator");
        indicatorLabel.setAlignment(Drawable.CENTER);

        TextArea descLabel = new TextArea();
        descLabel.setName("TrafficDetailsCellDesc");
        // The description cannot take focus or be edited, and it grows with its text.
        descLabel.setFocusEnabled(false);
        descLabel.setTextAlignment(2);
        descLabel.setAutoGrow(true);
        descLabel.setEditable(false);
        descLabel.setText(info.description);

        Panel labelPanel = new Panel();
        labelPanel.setLayout(new FlowLayout(FlowLayout.Y_AXIS));
        labelPanel.addComponent(titleLabel);
        labelPanel.addComponent(subTitleLabel);

        Panel headerPanel = new Panel(new CenterLayout());
        headerPanel.setName("TrafficDetailsCellHeader");
        headerPanel.addAt("West", iconLabel);
        headerPanel.addAt("CenterNoStretch", labelPanel);
        headerPanel.addAt("South", indicatorLabel);
        
        // Scroll images appear only when the list has another item to scroll to.
        if(list.getItemCount() > 1) {
            Panel iconPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
            
            // Scroll indicators
            ToolkitImage downBitmap = BitmapCache.getBitmap("/i/gui/scroll/scroll_down.png");
            ToolkitImage upBitmap = BitmapCache.getBitmap("/i/gui/scroll/scroll_up.png");
            
            AnimatedLabel downLabel = new AnimatedLabel(downBitmap);
            Drawable upLabel = new AnimatedLabel(upBitmap);
            
            downLabel.setName("TrafficDetailsCellDown");
            
            downLabel.setAlignment(AnimatedLabel.CENTER);
            upLabel.setAlignment(Drawable.CENTER);

            // Header and description sit together in an inner panel, so the up and down images
            // frame them as one block.
            iconPanel.addComponent(headerPanel);
            iconPanel.addComponent(descLabel);
            
            mockPanel.addComponent(upLabel);
            mockPanel.addComponent(iconPanel);
            mockPanel.addComponent(downLabel);
        } else  {
            mockPanel.addComponent(headerPanel);
            mockPanel.addComponent(descLabel);
        }

        return mockPanel;
    }

    /**
     * Returns null, so no prototype cell is offered for sizing.
     */
    public final Component getCellForSize(ListComponent list) {
        return null;
    }
}
