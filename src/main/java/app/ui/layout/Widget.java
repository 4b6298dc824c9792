package app.ui.layout;

import app.lookup.BitmapCache;
import app.text.callback.TextVisitor;
import app.carousel.Carousel;
import app.text.font.BitmapFontBase;
import app.ui.widget.Surface;
import app.ui.widget.FontBase;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.anim.Animation;
import app.ui.widget.anim.Animated;
import app.ui.widget.geom.Bounds;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// =================================================================================================
// SUBCLASSING NOTES:
// - The constructor() should not build the widget, because widget properties are not known at this
//   time. INSTEAD, build the widget in loadProperties(), which receives the properties defined in
//   the metadata.
// =================================================================================================

/**
 * Base class for widgets that have an image, a label and a description. It provides care for
 * standard rendering modes (normal, selected) as well as auxiliary functions such as transition
 * handling. Overriding classes provide the anchor, the images, the label, the description and
 * the property loading.
 */

public abstract class Widget extends Panel
{
    // Public:

    // Set to true when the widget is created.
    public boolean visible;

    // Private:

    // The manager for this screen.
    protected BaseScreen manager;

    // Widget transition: this animation is run on entry/exit transitions of the widget.
    private Animation transition;

    /**
     * Runs over the selection frame indices. When it ends it is cleared and the action handler is
     * notified.
     */
    private Animation selectionAnim;

    // Action handler to notify on selection action end (if used).
    protected Carousel actionHandler;


    private boolean finished;
    /**
     * When false, playTransition() only reports the end of the transition and animates nothing. It
     * is set through setReversible().
     */
    private boolean reversible;
    // Listeners notified of transition events.
    private Vector listeners;

    protected int startPosition;

    /**
     * Current transition value. It is copied from the animation when the transition starts and on
     * every tick.
     */
    int elapsed;

    protected int displayIndex;

    // True while the widget slides in.
    protected boolean slidingIn;

    /**
     * Read from the "WidgetEntry" setting when the widget is created. It is 0 while animations are
     * disabled.
     */
    private int entryDuration;

    // Alignment derived from the anchor.
    int anchorMode;
    boolean anchorRelative;
    /**
     * Set by lockAnchor(). From then on, computeAnchor() leaves anchorMode and anchorRelative
     * unchanged.
     */
    private boolean anchorLocked;

    /**
     * -1 means computeAnchor() must query getAnchor() again on its next call.
     */
    private int cachedAnchor;

    // Pressed (touched) state.
    protected boolean pressed;


   // Font for the helper text.
   private BitmapFontBase style;

    // Set once the widget has been created or marked as measured.
    private boolean measured;

    private String widgetId;

    /**
     * Returns the unique identifier for this widget for the screen, as defined in the metadata.
     */

    public final String getWidgetId() {
        return widgetId;
    }

    /**
     * Returns the anchor flags of the widget. The value is read by computeAnchor().
     */

    public abstract int getAnchor();

    /**
     * Forces computeAnchor() to query getAnchor() again.
     */

    public final void invalidateAnchor(boolean allowDynamic) {
        cachedAnchor = -1;
    }

    /**
     * Sets the style of the helper text to use.
     */

    public final void setStyle(BitmapFontBase style) {
        this.style = style;
    }

    /**
     * Marks the widget as having been measured.
     */

    public final void markMeasured(boolean val) {
        measured = true;
    }

    public final boolean isMeasured() {
        return measured;
    }

    /**
     * Sets the carousel to notify when a selection animation ends.
     */

    public final void setActionHandler(Carousel view) {
        actionHandler = view;
    }

    /**
     * Starts playing a transition animation on the widget.
     *
     * @param showing True if widget is being shown, false if hidden. An animation is only played
     * when showing a reversible widget.
     */

    public final void playTransition(boolean showing) {
        // The start callback runs even when nothing is animated.
        onTransitionStart();
        if (reversible && showing) {
            // Cleared so that the end of this transition sends event 1 instead of completing a
            // slide.
            slidingIn = false;
            transition = manager.layout(this, transition, entryDuration);

            // Seeds elapsed with the start value, so it is valid before the first tick.
            elapsed = transition.getStartValue();
            transition.start();
            finished = false;
            // Registration makes the manager call tick(). tick() unregisters the widget once the
            // transition is done.
            manager.addAnimated((Animated) this);
            notifyListeners(0);
        } else {
            // Nothing to animate: report the end of the transition right away.
            notifyListeners(1);
        }
    }

    /**
     * Advances the running transition and selection animations by one step.
     */

    public final boolean tick() {
        // The result is true when any animation of this widget stepped on this tick.
        boolean res = super.tick();
        if (transition != null) {
            boolean done = transition.step();
            elapsed = transition.getValue();
            // Refreshes the screen only while the widget is showing.
            if (manager.isShowing(this)) {
                manager.refresh();
            }
            if (done) {
                transition = null;
                finished = false;
                if (selectionAnim == null) {
                    manager.removeAnimated((Animated) this);
                }
                // A transition started by slideIn() ends through completeSlide(), which sends
                // event 2. Other transitions send event 1.
                if (!slidingIn) {
                    notifyListeners(1);
                } else {
                    completeSlide();
                }
            } else {
                notifyListeners(0);
            }
            res = true;
        }
        if (selectionAnim != null) {
            if (selectionAnim.step()) {
                selectionAnim = null;
                if (transition == null) {
                    manager.removeAnimated((Animated) this);
                }
                // The handler is notified before its selecting flag is cleared.
                actionHandler.setWidget(this);
                actionHandler.busy = false;
            }
            res = true;
        }
        return res;
    }

    /**
     * Returns true if the widget runs a transition or a selection animation.
     */

    public final boolean isBusy() {
        return transition != null || selectionAnim != null;
    }

    // ================================================================= Focus & pressing handling

    /**
     * Returns true if the widget can be focused. Returns true by default.
     */

    public boolean isFocusable() {
        return true;
    }

    /**
     * Returns true if the widget is modal. Default implementation returns false.
     */

    public boolean isModal() {
        return false;
    }

    /**
     * Callback for start of transition animation.
     */

    public void onTransitionStart() {
    }

    /**
     * Callback for end of entry or focus transitions. Default implementation does nothing.
     */

    public void onTransitionEnd() {
    }

    /**
     * Returns true if the widget has been marked as finished.
     */

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Adds a listener for transition events.
     */

    public final void addListener(TextVisitor listener) {
        // Created on first use. Without any listener, notifyListeners() returns at once.
        if (listeners == null) {
            listeners = new Vector();
        }
        // Duplicates are not checked. A listener added twice receives each event twice.
        listeners.addElement(listener);
    }

    public final void removeListener(TextVisitor listener) {
        if (listeners != null) {
            // Vector.removeElement() drops only the first occurrence of the listener.
            listeners.removeElement(listener);
        }
    }

    /**
     * Slides the widget in when the screen's current widget is reversible, resuming a running
     * transition. Otherwise the slide is completed at once.
     */

    public final void slideIn() {
        // Only the screen's current widget's reversible flag is checked, not this widget's flag.
        if (manager.widget != null
            && manager.widget.reversible) {

            int delta = entryDuration;
            if (transition != null) {
                // Resume: scale the duration to the remaining distance.
                delta = delta * (-getPreferredSize().getHeight() - transition.getValue()) / -getPreferredSize().getHeight();
            }
            // Set before the transition starts, so tick() ends it through completeSlide().
            slidingIn = true;
            transition = manager.layout(this, transition, delta);
            transition.start();
            manager.addAnimated((Animated) this);
            return;
        }
        completeSlide();
    }

    // Completes sliding in and signals listeners. The slidingIn flag is set to false before
    // sending the event.

    final void completeSlide() {
        // Repaints the old bounds before the widget moves to its resting position.
        manager.repaint(getX(), getY(), getWidth(), getHeight());
        onSlideComplete();
        slidingIn = false;
        // The widget always comes to rest at the manager's first position.
        setY(manager.widgetMargins[0]);
        notifyListeners(2);
    }

    /**
     * Hook called before slidingIn is cleared and before listeners get event 2.
     */
    public void onSlideComplete() {
    }

    // Notifies listeners: 0 while a transition runs, 1 when it ends, 2 when a slide-in completes.

    private void notifyListeners(int code) {
        if (listeners == null) {
            return;
        }
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            TextVisitor target = (TextVisitor) e.nextElement();
            if (code == 0) {
                target.enter(this);
            } else if (code == 1) {
                target.exit(this);
            } else if (code == 2) {
                target.visit(this);
            }
        }
    }

    /**
     * Locks the anchor to left alignment; computeAnchor() no longer changes the alignment.
     */

    public final void lockAnchor(int anchor) {
        // Mode 1 with relative alignment is the same result computeAnchor() gives for bit 8.
        anchorMode = 1;
        anchorRelative = true;
        anchorLocked = true;
    }

    /**
     * Returns the style of the helper text for this widget.
     */

    public final FontBase getTextStyle() {
        return style;
    }

    /**
     * Returns the label string.
     */

    public abstract String getLabel();

    /**
     * Returns the description string.
     */

    public abstract String getDescription();

    /**
     * Returns the normal rendering of the image.
     */

    public abstract ToolkitImage getNormalImage();

    /**
     * Returns the selected rendering of the image.
     */

    public abstract ToolkitImage getSelectedImage();

    /**
     * Returns the frames of the selection animation, or null if there are none.
     */

    public abstract Vector getSelectionFrames();

    /**
     * Loads the image with the given name.
     */

    protected ToolkitImage loadImage(String name, boolean frame) {
        return BitmapCache.getImage(name);
    }

    /**
     * Loads the frames "prefix_sel_0.png", "prefix_sel_1.png", ... until one is missing. Returns
     * null if there is no frame.
     */

    public static Vector loadSelectionFrames(Widget widget, String prefix) {
        Vector frames = new Vector();
        int count = 0;
        // Loading stops at the first missing index, so a gap ends the sequence. For example,
        // frames 0, 1 and 3 give two frames.
        for (ToolkitImage frame = widget.loadImage(prefix + "_sel_" + count + ".png", true); frame != null;
             frame = widget.loadImage(prefix + "_sel_" + count + ".png", true)) {
            frames.addElement(frame);
            count++;
        }
        // Returns null rather than an empty vector, so startSelection() treats "no frames" as "no
        // animation".
        if (count == 0) {
            return null;
        }
        return frames;
    }

    /**
     * Starts a selection animation. If the widget has no selection frames, this method does nothing
     * and returns false.
     *
     * @param onSelection Handler object to target when the animation completes.
     */

    public final boolean startSelection(Carousel onSelection) {
        Vector frames = getSelectionFrames();
        if (frames == null) {
            return false;
        }
        actionHandler = onSelection;
        // Runs over frame indices from 0 to size - 1. A single frame gives an animation from 0 to
        // 0.
        selectionAnim = Animation.create(0, frames.size() - 1, AnimationConfig.getAnimDuration("WidgetSelection"));
        manager.addAnimated((Animated) this);
        selectionAnim.start();
        return true;
    }

    /**
     * Loads the widget's properties from the metadata. Returns false if the widget is to be
     * skipped.
     */

    public abstract boolean loadProperties(Object modelItem, Hashtable props);

    // ================================================================================ Rendering

    /**
     * Paint hook. Default implementation does nothing.
     */

    public void onLayoutChanged(Surface g, boolean repaint, Bounds repaintArea) {
    }

    /**
     * Default implementation returns false.
     */

    public boolean isDecorative() {
        return false;
    }

    // ============================================================================ Miscellaneous

    /**
     * Called when the widget is detached. Default implementation does nothing.
     */

    public void onDetach() {
    }

    /**
     * Receives data for the widget. Default implementation does nothing.
     */

    public void onData(Object data) {
    }

    /**
     * Requests a new layout from the manager when invalidated.
     */

    protected void invalidate(boolean submit) {
        if (submit) {
            // Needs manager to be set. createWidgets() sets it before computeAnchor() reaches this
            // call.
            manager.requestLayout(this);
        }
        super.invalidate(submit);
    }

    /**
     * Computes and caches the anchor. Unless the anchor is locked, the alignment is derived from it.
     */

    public final int computeAnchor() {
        if (cachedAnchor == -1) {
            int anchorValue = getAnchor();
            // Rejects values outside 0..256 and the conflicting pairs of bits 2 and 4, and of bits
            // 8 and 0x10.
            if (anchorValue < 0 || anchorValue > 256 || (anchorValue & 4) != 0 && (anchorValue & 2) != 0
                || (anchorValue & 8) != 0 && (anchorValue & 0x10) != 0) {
                throw new IllegalArgumentException("Anchor must be one of Widget.ANCHOR_*: " + anchorValue);
            }
            if (!anchorLocked) {
                // The tests run in order, so bit 4 wins over bit 0x10: 0x14 gives mode 2. A value
                // matching no branch, such as 1, keeps the previous alignment.
                if (((anchorValue & 2) != 0) || (anchorValue == 32) || (anchorValue == 0)) {

                    anchorMode = 0;
                    anchorRelative = false;
                } else if (((anchorValue & 4) != 0) || ((anchorValue & 0x100) != 0)) {

                    anchorMode = 2;
                    anchorRelative = false;
                } else if ((anchorValue & 8) != 0) {
                    anchorMode = 1;
                    anchorRelative = true;
                } else if ((anchorValue & 0x10) != 0) {
                    anchorMode = 3;
                    anchorRelative = true;
                }
            }
            // Runs only when the anchor is recomputed, so a layout request is made once per
            // invalidation.
            invalidate(true);
            // Stored last. If getAnchor() or the check throws, the cache stays at -1 and the next
            // call retries.
            cachedAnchor = anchorValue;
        }
        return cachedAnchor;
    }

    /** The side the widget docks to, derived from its anchor: 0 top, 1 left, 2 bottom, 3 right. */
    public final int getDockPosition() {
        computeAnchor();
        return anchorMode;
    }

    /**
     * Sets whether the widget animates its transitions.
     */

    public final void setReversible(boolean val) {
        reversible = val;
    }

    // ------------------------------------------------------------------------- Widget factory

    /**
     * Creates one widget per properties table. Widgets that fail to load or whose
     * loadProperties() returns false are skipped. Returns null if no widget was created.
     *
     * @param propertiesArray Complete list of properties, including the common properties,
     * addresses relative to the model item and specific properties for the widget class to be
     * allocated.
     * @param manager Screen manager for the widgets.
     * @param modelItem Model item to send to the widget as data source. Can be null.
     */

    public static Widget[] createWidgets(Hashtable[] propertiesArray, BaseScreen manager,
                                         Object modelItem) {

        // A null array is rejected, while an empty array returns null.
        if (propertiesArray == null) {
            throw new IllegalArgumentException("Empty widget properties list");
        }
        Widget[] res = null;
        int playable = 0;
        boolean moreProps;
        Vector widgets = new Vector();
        for (int i = 0; i < propertiesArray.length; i++) {
            Hashtable properties = propertiesArray[i];

            String className = (String) properties.get("CLASS");
            try {
                if (className == null) {
                    throw new Exception("Missing widget CLASS property");
                }

                // Create the widget object and allow it to load its properties from the
                // description.
                Widget w = (Widget) Class.forName(className).newInstance();
                // Set first, because loadProperties() and computeAnchor() may use the manager.
                w.manager = manager;
                w.setTransparent(true);
                // Default values:
                w.setHighlighted(false);
                w.visible = true;
                w.style = BitmapFontBase.getFont("size=exsmall,style=bold");

                // Must do this before calling loadProperties() because it can use the values even
                // though they will be reloaded below.
                w.cachedAnchor = -1;
                // Read before loadProperties() so the subclass sees a valid value.
                w.entryDuration = AnimationConfig.getAnimDuration("WidgetEntry");
                w.anchorMode = 0;
                // false means the widget is built but left out of the result.
                moreProps = w.loadProperties(modelItem, properties);
                w.widgetId = (String) properties.get("ID");
                // An invalid anchor throws here, which drops only this widget.
                w.cachedAnchor = w.computeAnchor();
                w.measured = true;
                if (moreProps) {
                    widgets.addElement(w);
                }
            } catch (Exception e) {
                // A failing entry is logged and skipped, so the remaining widgets still load.
                e.printStackTrace();
            }
        }

        // Pack widgets into list.
        if ((playable = widgets.size()) > 0) {
            res = new Widget[playable];
            for (int i = 0; i < playable; i++) {
                res[i] = (Widget) widgets.elementAt(i);
            }
        }

        return res;
    }

    /**
     * Sets the pressed state for the widget.
     */

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
        onPressChanged();
    }

    /**
     * Returns true if the widget is pressed (touched).
     */

    public final boolean isPressed() {
        return pressed;
    }

    /**
     * Callback for pressed state changes. Default implementation does nothing.
     */

    public void onPressChanged() {
    }

    /**
     * Returns the preferred height for this item. By default, this method returns {@link
     * #getHeight()}, but subclasses can override it to return different values.
     */

    public int getPreferredHeight() {
        return getHeight();
    }
}
