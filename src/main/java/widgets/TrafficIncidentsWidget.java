/*
 * Widget with no label, images, frames or description, an anchor of -1, and a loadProperties that
 * always reports failure. As a text visitor, it sends a command event with no command through the
 * manager's dispatcher. It does so on visit when traffic is shown on the map, on exit when it is
 * not, and never on enter.
 */
package widgets;

import app.ui.layout.Widget;
import app.text.callback.TextVisitor;

import app.ui.widget.ToolkitImage;
import app.ui.widget.event.CommandEvent;

import inca.app.addressbook.AppSettings;

import java.util.Hashtable;
import java.util.Vector;

public class TrafficIncidentsWidget
    extends Widget
    implements TextVisitor {

    public final void enter(Widget w) {
    }

    public final void visit(Widget w) {
        // The flag is read at each call, so for a given setting only one of visit and exit
        // dispatches.
        if (AppSettings.trafficOnMap) {
            CommandEvent cmd = new CommandEvent(null);
            manager.getCommandDispatcher().dispatch(cmd);
        }
    }
    
    public final void exit(Widget w) {
        if (!AppSettings.trafficOnMap) {
            CommandEvent cmd = new CommandEvent(null);
            manager.getCommandDispatcher().dispatch(cmd);
        }
    }

    public final ToolkitImage getNormalImage() {
        return null;
    }
    
    public final ToolkitImage getSelectedImage() {
        return null;
    }
    
    public final String getLabel() {
        return null;
    }
    
    public final String getDescription() {
        return null;
    }
    
    public final Vector getSelectionFrames() {
        return null;
    }
    
    public final int getAnchor() {
        return -1;
    }
    
    public final boolean loadProperties(Object o, Hashtable table) {
        return false;
    }  
}
