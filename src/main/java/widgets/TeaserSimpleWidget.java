/*
 * Shows a teaser dialog when activated, and on OK accepts the teaser on the host, switching it to
 * in-car mode first when IN_CAR is "true". loadProperties reports success only when completeSlide
 * fails. A PROVIDER_ID that is set but matches none of the map layer ids, for example "7" against
 * layers 3 and 5, gives true. An absent provider, or one that matches, gives false.
 */
package widgets;

import app.lookup.ImageCache;
import app.lookup.StringTable;

import app.ui.layout.Widget;

import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;

import inca.app.PolarisApp;

import java.util.Hashtable;
import java.util.Vector;

public class TeaserSimpleWidget extends TeaserWidget 
    implements CommandListener {
    
    private String description = null;
    private ToolkitImage icon;
    private ToolkitImage disabledIcon;
    private String imageName;
    private boolean inCar = false;
    private PolarisApp host = null;
    private boolean packagesAllowed = true;

    /**
     * Only the exact string "true" counts; "TRUE" or "yes" give false.
     */
    private static boolean isTrue(String val) {
        return val != null && val.length() > 0 && val.equals("true");
    }

    public final boolean loadProperties(Object obj, Hashtable ht) {
        host = (PolarisApp) obj;

        boolean result = true;

        try {
            description = (String) ht.get("DESC");
            imageName = (String) ht.get("IMAGE");
            icon = loadImage(imageName + ".png", true);
            disabledIcon = loadImage(imageName + "_dis.png", true);
            inCar = isTrue((String) ht.get("IN_CAR"));
            packagesAllowed = !isTrue((String) ht.get("NO_PACKAGES"));
            
            // Reads the teaser keys before completeSlide below, since that check uses the provider
            // id read here.
            super.readTeaserParams(ht);

            result = !super.completeSlide();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    public final int getAnchor() {
        return 0;
    }

    public final String getLabel() {
        return description;
    }

    public final ToolkitImage getNormalImage() {
        return icon;
    }

    public final ToolkitImage getSelectedImage() {
        return disabledIcon;
    }

    public final Vector getSelectionFrames() {
        return Widget.loadSelectionFrames(this, imageName);
    }

    public final String getDescription() {
        return null;
    }

    /**
     * Always returns false; activation only opens the dialog.
     */
    public final boolean isFocusable() {
        String alertText;

        if (inCar) {
            alertText = StringTable.get(722);
        } else {
            alertText = StringTable.get(721);
        }

        // NO_PACKAGES overrides the in-car choice of text; whichever text is chosen is in turn
        // replaced by TEASER_TEXT when that is set.
        if (!packagesAllowed) {
            alertText = StringTable.get(723);
        }

        // With packages disallowed, the dialog has no commands and no listener, so onCommand
        // cannot be reached from it.
        showAlertWithOptions(alertText, this, packagesAllowed);
        return false;
    }

    public final void onCommand(CommandEvent evt) {
        Command c = evt.getCommand();

        if (c == null) return;
        
        switch (c.getId()) {
        case 1:
            // In-car mode is set before acceptTeaser, so the host already has it when the teaser
            // is accepted.
            if (inCar) {
                host.setInCar(true);
            }

            host.acceptTeaser();
            break;
        }
    }

    protected final ToolkitImage loadImage(String uri, boolean fallback) {
        return ImageCache.getImage(uri, true);
    }
}
