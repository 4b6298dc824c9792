/*
 * Hosts a layered screen whose "Internal" layer holds a component that is handed between curtains,
 * with static fields recording which curtain is current. setCurrent records the curtain and
 * snapshots its internal component. On each update, a curtain that is not the current one removes
 * that component from itself and adds it to the current curtain's center under "Internal". update
 * also refreshes the navigator, redoes layout, deactivates the curtain and clears its pending
 * focus state. setActive forwards activation to the internal component, so one call toggles both.
 */
package app.curtain;

import app.ui.layout.LayersContainer;
import app.ui.layout.OptionsMenuScreen;
import app.ui.widget.Component;
import app.ui.widget.style.ConfigStore;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Layered container that holds the internal component of the current curtain.
 */
public final class Curtain extends LayersContainer {
    private OptionsMenuScreen navigator;
    private Component pending;
    Component lastFocus;
    Component internal;
    private boolean busy;
    private Vector entries;

    public static final int defaultHeight;
    public static final int imgStepOpacity;
    public static final int imgStepHeight;

    private static Curtain current = null;
    private static Component currentInternal = null;
    private static Component prevInternal = null;

    static {
        // Static sizes are read once, when the class is initialized, from the "Curtain" section of
        // the shared config store.
        ConfigStore config = ConfigStore.getInstance();
        defaultHeight = config.getInt("Curtain", "DEFAULT_HEIGHT");
        config.getInt("Curtain", "MENU_DISPLAYED_ROWS");
        config.getInt("Curtain", "ENTRY_STEP");
        imgStepOpacity = config.getInt("Curtain", "IMG_STEP_OPACITY");
        imgStepHeight = config.getInt("Curtain", "IMG_STEP_HEIGHT");
    }

    /**
     * Layer names for this container; update adds the shared component under the "Internal" name
     * listed here.
     */
    protected final String[] getPriorityNames() {
        return new String[]{"CurtainBg", "PrevInternal", "Internal"};
    }

    public final boolean update() {
        boolean x = super.update();
        // The navigator is sent an event for this curtain only when its widget has bit 4 of the
        // anchor set.
        if (navigator.getWidget() != null && (navigator.getWidget().getAnchor() & 4) != 0) {
            navigator.onEvent(this);
        }
        navigator.collectLeaves(this);
        final Component h = Curtain.currentInternal;
        Curtain c = Curtain.current;
        final Component curH = Curtain.prevInternal;
        if (h != null) {
            // A previous internal component that is a menu is dropped from entries.
            if ((curH instanceof CurtainMenu) && (curH != null)) {
                CurtainMenu menu = (CurtainMenu) curH;
                if (entries != null) {
                    entries.removeElement(menu);
                }
            }
            // hand the shared internal component over to the current curtain
            if (c != null && c != this) {
                // The move happens only when another curtain is current, so a curtain never
                // removes its own internal component this way. Setting c.internal lets
                // focusInternal and setActive on the receiving curtain reach the component.
                this.removeComponent(h);
                c.addToCenter("Internal", h);
                c.internal = h;
            }
        }
        // Layout is redone with clear=true before the navigator is refreshed. The curtain is then
        // deactivated and loses navigator focus. The returned value still comes from the first
        // super.update call.
        super.onLayoutChanged(true);
        pending = null;
        lastFocus = null;
        navigator.updateComponent(this);
        navigator.relayout();
        setActive(false);
        navigator.setFocus(null);
        if (entries != null) {
            Enumeration enumeration = entries.elements();
            while (enumeration.hasMoreElements()) {
                enumeration.nextElement();
            }
        }
        busy = false;
        return x;
    }


    public final void initLayers() {
    }

    public final void onDismiss() {
    }

    /**
     * Activates the shared component without changing this container's own active state.
     */
    public final void focusInternal() {
        if (internal != null) {
            internal.setActive(true);
        }
    }

    protected final void onDetach() {
        super.onDetach();
    }

    /**
     * Always refuses dismissal.
     */
    public final boolean canDismiss() {
        return false;
    }

    /**
     * Keeps the internal component's active state in step with the container's.
     */
    public final void setActive(boolean activate) {
        super.setActive(activate);
        if (internal != null) {
            internal.setActive(activate);
        }
    }

    /**
     * Both snapshots are cleared first, so passing null leaves current and both snapshots null and
     * update then moves nothing.
     */
    public static void setCurrent(Curtain curtain) {
        Curtain.current = curtain;
        Curtain.currentInternal = null;
        Curtain.prevInternal = null;
        if (curtain != null) {
            Curtain.currentInternal = curtain.internal;
            Curtain.prevInternal = null;
        }
    }

    protected final void onLayoutChanged(boolean clear) {
        super.onLayoutChanged(clear);
    }
}
