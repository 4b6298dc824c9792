/*
 * Starts a server page search from this widget's property table and hands the results to the map
 * search results screen. loadProperties must run first, because it sets the host, the parameter
 * table and the category that startSearch reads. Activation through isFocusable may first check
 * the teaser provider. saveState then launches the request and records the manager's focus and
 * tooltip. onResultsReady, onFailure, onDismiss and the cancel command each call restoreState to
 * put them back, and searchResults keeps the pending page so the cancel command can withdraw it.
 */
package widgets;

import app.core.cell.CellInfo;
import app.core.io.ServerMessage;
import app.location2.LocationItem;
import app.lookup.ImageCache;
import app.lookup.StringTable;
import app.route.RouteItem;

import app.ui.layout.Tooltip;
import app.ui.layout.ScreenStack;

import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Dimension;

import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.flow.PageRequest;
import inca.app.form.model.PageResponse;
import inca.app.form.model.SynchRequest;
import inca.app.gui.touch.screens.results.MapSearchResultsScreen;
import inca.app.gui.touch.screens.results.ResultsScreenListener;
import inca.app.callbacks.PlaceScreen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SearchResultsWaiterWidget
    extends TeaserWidget
    implements CommandListener, ResultsScreenListener {

    private PolarisApp host = null;
    /**
     * Page of the most recent request; set to null once the cancel command withdraws it from the
     * dispatcher.
     */
    private SynchRequest searchResults = null;
    private Hashtable searchParams;
    private Component focusTarget;
    /**
     * Tooltip the manager held when the search started; it is handed back as notification owner on
     * restore and then cleared, so it is handed back only once.
     */
    private Tooltip pendingCommand;
    private String description;
    private String searchCategory;
    private ToolkitImage icon;
    private ToolkitImage disabledIcon;
    private String imageName;
    private String locManipulationMode = null;

    public SearchResultsWaiterWidget() {
    }

    @Override
    public final boolean loadProperties(Object obj, Hashtable ht) {
        // The cast sits outside the try, so an object of another type ends in a ClassCastException
        // instead of a false result.
        host = (PolarisApp) obj;

        searchParams = ht;
        boolean success = true;

        try {
            readTeaserParams(ht);
            description = (String) ht.get("DESC");
            imageName = (String) ht.get("IMAGE");

            String sc = (String) ht.get("SEARCH_CATEGORY");
            // Falls back to the description when SEARCH_CATEGORY is missing or empty, so a table
            // with DESC "Cafes" and no SEARCH_CATEGORY searches the category "Cafes".
            searchCategory = sc != null && sc.length() > 0 ? sc : description;

            icon = loadImage(imageName + ".png", true);
            disabledIcon = loadImage(imageName + "_dis.png", true);

            // Only the value "twitter" changes anything, in onResultsReady; any other value, or
            // none, leaves results as received.
            locManipulationMode = (String) ht.get("LOC_MANIPULATION_MODE");
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }
    
    /**
     * Always returns false; activation is carried out here as a side effect, either by starting
     * the search or by showing the teaser alert.
     */
    @Override
    public boolean isFocusable() {
        boolean ok = true;

        // show the teaser only when a provider is specified for it
        if (!AppSettings.adsDisabled && super.showTeaser &&
            super.providerId != null && super.providerId.length() > 0) {
            
            // True when the provider id matches one of the map layer ids; the search then starts
            // at once.
            ok = super.completeSlide();
            
            if (ok) {
                this.saveState();
            } else {
                // The alert gets OK and cancel commands with this widget as listener, so OK
                // arrives in onCommand as id 1.
                super.showAlert(StringTable.get(625), this);
            }
        } else {
            this.saveState();
        }

        return false;
    }

    /**
     * startSearch runs before focus is read, so the recorded target is the focus after the request
     * is issued; when the carousel's action handler has focus, the focus it had before is kept
     * instead.
     */
    private void saveState() {
        this.startSearch();
        focusTarget = (manager.getFocused() == actionHandler ?
                       actionHandler.previousFocus : manager.getFocused());
                                                
        pendingCommand = manager.getTooltip();
    }

    private void restoreState() {
        // Without a manager nothing is restored, and the saved focus and tooltip stay as they
        // were.
        if (manager != null) {
            manager.clearTooltip();

            if (pendingCommand != null) {
                manager.setNotificationOwner(pendingCommand);
                pendingCommand = null;
            }
            manager.setFocused(focusTarget);
        }
    }

    @Override
    public final Dimension calcPreferredSize() {
        return new Dimension(0, 0);
    }

    /**
     * The fallback argument is not used; the cache is always asked with true.
     */
    protected final ToolkitImage loadImage(String uri, boolean fallback) {
        return ImageCache.getImage(uri, true);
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

    public final java.util.Vector getSelectionFrames() {
        return loadSelectionFrames(this, imageName);
    }

    public final String getDescription() {
        return null;
    }

    /**
     * Builds a LocationItem whose attributes carry the widget's parameters, starts a page request
     * for the search category at the best known location, and keeps the resulting page.
     */
    public final void startSearch() {
        PlaceScreen selectedScreen = null;

        // remember the place screen the search was started from
        if (manager instanceof PlaceScreen) {
            selectedScreen = (PlaceScreen) manager;
            host.setPlaceScreen(selectedScreen);
        }                       
        
        LocationItem loc = null;
        LocationItem li = new LocationItem(true);
        Hashtable attrs = li.attributes;

        // Throws NullPointerException if loadProperties has not run, because searchParams is still
        // null; teaser keys such as SHOW_TEASER are copied along with the search keys.
        Enumeration keys = searchParams.keys();

        // Copy all parameters except for DESC, IMAGE, CLASS and ID.

        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            
            if (k.equals("DESC") || k.equals("IMAGE") ||
                k.equals("CLASS") || k.equals("ID")) {
                continue;
            }

            Object o = searchParams.get(k);
            attrs.put(k, o);
        }

        PageRequest r = new PageRequest(searchCategory, li);
        r.setListener(this);
        
        // With GPS present but no current fix, the engine is asked for a fresh fix; a null answer,
        // a device without GPS, or an existing fix all fall through to the host's current
        // location.
        if (host.positionEngine.hasGps() && host.positionEngine.getCurrentFix() == null) {
            CellInfo cl;
             cl = host.positionEngine.getFix(30000);
            
            if (cl != null) {
                loc = new LocationItem(cl);
            }
        }
        if (loc == null) {
            loc = host.getCurrentLocation(true);
        }

        r.setRestored(this.isPressed());

        r.load(loc);
        // Kept so that the command with id 100030 can cancel this page through the dispatcher.
        searchResults = r.getPage();
    }

    public void onCommand(CommandEvent evt) {
        Command c = evt.getCommand();

        if (c == null) {
            return;
        }
        
        // Id 1 is the OK command of the teaser alert built in TeaserWidget; id 2, its cancel,
        // matches no case and does nothing.
        switch (c.getId()) {
        case 1:
            host.acceptTeaser();
            return;

        case 100030:
            PolarisApp.getDispatcher().cancelRequests(searchResults, false);
            searchResults = null;

            // Consumed so no other listener acts on it; the manager is refreshed only after focus
            // and tooltip are put back.
            evt.consume(); 
            restoreState();
            manager.refresh();
        }
    }
    
    public final void onResultsReady(PageRequest origin, PageResponse results) {
        restoreState();
        ScreenStack.hideOverlay();

        // The screen registered under id 544 is cast to the map results screen, and the items are
        // passed to it with mode byte 1.
        MapSearchResultsScreen target = 
                (MapSearchResultsScreen) host.getScreen(544);

        // populate the results list
        Vector items = results.collectDownloads();

        // In twitter mode each item's created_at attribute is replaced in place by the output of
        // RouteItem.formatTime; every element must be a LocationItem, or the cast fails.
        if (locManipulationMode != null &&
            locManipulationMode.equals("twitter")) {
            // clean up time format
            for (int i = 0; i < items.size(); i++) {
                LocationItem li = (LocationItem) items.elementAt(i);
                Hashtable attrs = li.attributes;

                String ts = RouteItem.formatTime((String) 
                                                 attrs.get("created_at"));
                
                attrs.put("created_at", ts);
            }
        }
        
        target.loadResults(origin, items, (byte) 1);
    }

    /**
     * The failure details are ignored; only the saved focus and tooltip are put back.
     */
    public final void onFailure(ServerMessage m, byte rc, String x) {
        restoreState();
    }

    public final void onDismiss() {
        restoreState();
    }
}
