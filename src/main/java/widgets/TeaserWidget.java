/*
 * Base for carousel teaser widgets. It reads the teaser keys of a property table, shows a teaser
 * dialog, and checks whether the configured provider is among the map layer ids. Subclasses call
 * readTeaserParams before completeSlide or the dialogs, since both read the fields it sets.
 */
package widgets;

import app.lookup.StringTable;

import app.ui.layout.DialogScreen;
import app.ui.layout.Widget;

import app.ui.widget.Command;
import app.ui.widget.event.CommandListener;

import inca.app.addressbook.AppSettings;

import java.util.Hashtable;

public abstract class TeaserWidget extends Widget {
    private String teaserText = null;
    /**
     * Changed only when SHOW_TEASER is present, so a table without that key keeps the earlier
     * value, which is false by default.
     */
    protected boolean showTeaser;
    protected String providerId = null;

    public final void readTeaserParams(Hashtable ht) {
        String s = (String) ht.get("SHOW_TEASER");
        
        if (s != null) {
            showTeaser = s.equals("true");
        }

        teaserText = (String) ht.get("TEASER_TEXT");
        providerId = (String) ht.get("PROVIDER_ID");
    }
    
    public final void showAlert(String message, CommandListener listener) {
        showAlertWithOptions(message, listener, true);
    }
    
    public final void showAlertWithOptions(String message, CommandListener listener, boolean pay) {
        String txt = message;

        // A non-empty TEASER_TEXT replaces whatever message the caller passes.
        if (teaserText != null && teaserText.length() > 0) {
            txt = teaserText;
        }

        DialogScreen dialog;

        // Command ids 1 for OK and 2 for cancel are the values the subclasses' onCommand switches
        // on; without pay the dialog has neither commands nor a listener.
        if (pay) {
            Command OK = new Command(StringTable.get(783), 1);
            Command cancel = new Command(StringTable.get(23), 2);
            dialog = new DialogScreen(txt, OK, cancel);
            dialog.setCommandListener(listener);
        } else {
            dialog = new DialogScreen(txt, false);
        }

        dialog.applyDayNightStyle(isDay());
        dialog.show();
    }

    /**
     * Day or night look, as the carousel holding the widget shows it; day when the widget is not
     * in a carousel.
     */
    protected final boolean isDay() {
        return actionHandler == null || actionHandler.isDay;
    }

    /**
     * True when no provider is set; otherwise true only if the provider equals the string form of
     * some map layer id, so provider "12" matches a layer id 12.
     */
    public final boolean completeSlide() {
        if (providerId == null || providerId.length() <= 0) {
            return true;
        }

        boolean ok = false;

        for (int i = 0; i < AppSettings.mapLayerIds.length; i++) { 
            String layerId = String.valueOf(AppSettings.mapLayerIds[i]);
            if (layerId.equals(providerId)) {
                ok = true;
                break;
            }
        }

        return ok;
    }
}
