/*
 * Carousel widget for traffic on a map screen, with a fixed label and icon. It loads only when its
 * manager is a MapScreen and either updates with notifications are enabled or the teaser is shown.
 * Activating it toggles map tracking in the first case; otherwise it shows the teaser alert, whose
 * OK accepts the teaser on the host.
 */
package widgets;

import app.lookup.StringTable;

import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;

import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.gui.touch.screens.MapScreen;

import java.util.Hashtable;
import java.util.Vector;

public class TrafficOnMapWidget extends TeaserWidget
    implements CommandListener {

    private PolarisApp host;

    public TrafficOnMapWidget() {
    }
    
    public final int getAnchor() {
        return 0;
    }
    
    public final String getLabel() {
        return StringTable.get(90);
    }
    
    public final ToolkitImage getSelectedImage() {
        return null;
    }
    
    public final ToolkitImage getNormalImage() {
        return loadImage("/i/carousel/carousel_common/traffic_cicon.png", true);
    }

    public final Vector getSelectionFrames() {
        return null;
    }
    
    public final String getDescription() {
        return null;
    }

    public final boolean loadProperties(Object obj, Hashtable ht) {
        host = (PolarisApp) obj;
        
        // The manager is read during loading, so it must already be set; teaser keys are read only
        // for a map screen.
        if (manager instanceof MapScreen) {
            super.readTeaserParams(ht);

            if ((AppSettings.hasUpdates && AppSettings.notificationsEnabled) ||
                super.showTeaser) {
                return true;
            }
        }
        return false;
    }

    public final boolean isFocusable() {
        if (manager instanceof MapScreen) {
            // Tracking is set to the opposite of the traffic-on-map flag, so enabled traffic turns
            // tracking off.
            if(AppSettings.hasUpdates && AppSettings.notificationsEnabled) {
                ((MapScreen) manager).setTrackingEnabled(!AppSettings.trafficOnMap);
            } else if (super.showTeaser) {
                super.showAlert(StringTable.get(720), this);
            }
        }

        // Repaints and returns false in every case, so this widget never keeps focus.
        manager.repaint();
        
        return false;
    }

    public final void onCommand(CommandEvent evt) {
        Command c = evt.getCommand();

        if (c == null) return;
        
        switch (c.getId()) {
        case 1:
            host.acceptTeaser();
            break;
        }
    }
    
    public final void onSlideComplete() {
        if (manager instanceof MapScreen) {
            ((MapScreen) manager).setTrackingEnabled(false);
        }
    }
    
    /**
     * With updates and notifications on, or the teaser hidden, touchability follows the
     * traffic-on-map flag; a shown teaser without them gives false.
     */
    public final boolean isTouchable() {
        return (AppSettings.hasUpdates && AppSettings.notificationsEnabled ||
                !super.showTeaser) ? AppSettings.trafficOnMap : false;
    }
}
