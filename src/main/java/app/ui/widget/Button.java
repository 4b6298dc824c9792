/*
 * Focusable push button whose mode field drives its look: 2 after construction or resume, 1 while
 * pressed, 0 after release or suspend. Key, pointer and mouse events all funnel into activate and
 * deactivate. deactivate repaints and gives the listener set a CommandEvent whose source is the
 * Command when the button was built from one. Painting and sizing are delegated to the painter
 * factory from ConfigStore.
 */
package app.ui.widget;

import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Dimension;
import app.ui.widget.listener.ListenerSet;
import app.ui.widget.style.Border;
import app.ui.widget.style.ConfigStore;

public class Button extends Drawable {
    private static String DEFAULT_LABEL = "Button";
    private ListenerSet dispatcher;
    private int mode;
    private ToolkitImage normalStyle;
    private ToolkitImage activeStyle;
    private Command source;

    public Button() {
        this("");
    }

    public Button(String label) {
        this(label, null);
    }

    public Button(Command command) {
        this(command.getLabel(), command.getStyle());
        this.setCommand(command);
        this.source = command;
        this.setStyleClass(DEFAULT_LABEL);
    }

    /**
     * All public constructors end here; the normal and active styles start as the same image, and
     * mode 2 makes getCurrentStyle use the default style until the first press.
     */
    private Button(String label, ToolkitImage currentStyle) {
        super(label);
        this.dispatcher = new ListenerSet();
        this.mode = 2;
        this.setFocusable(true);
        this.setStyle(currentStyle);
        this.normalStyle = currentStyle;
        this.activeStyle = currentStyle;
        this.setStyleClass(DEFAULT_LABEL);
    }

    protected final void onSuspend() {
        super.onSuspend();
        this.mode = 0;
    }

    final void onResume() {
        super.onResume();
        this.mode = 2;
    }

    public final ToolkitImage getNormalStyle() {
        return this.normalStyle;
    }

    public final ToolkitImage getActiveStyle() {
        return this.activeStyle;
    }

    public final void addListener(CommandListener l) {
        this.dispatcher.add(l);
    }

    /**
     * Mode 0 uses activeStyle and mode 1 uses normalStyle, each falling back to createDefaultStyle
     * when null; mode 2 always uses the default, and any other mode returns null.
     */
    public final ToolkitImage getCurrentStyle() {
        ToolkitImage style = null;
        switch (this.mode) {
            case 0:
                if ((style = this.activeStyle) == null) {
                    style = this.createDefaultStyle();
                }
                break;
            case 1:
                if ((style = this.normalStyle) == null) {
                    style = this.createDefaultStyle();
                }
                break;
            case 2:
                style = this.createDefaultStyle();
        }

        return style;
    }

    /**
     * Sets the event the dispatcher holds for listeners, with the Command as its source when there
     * is one, else this button.
     */
    final void rebuildListeners() {
        super.rebuildListeners();
        if (this.source != null) {
            this.dispatcher.setEvent(new CommandEvent(this.source));
        } else {
            this.dispatcher.setEvent(new CommandEvent(this));
        }

    }

    public final void activate() {
        if (this.isEnabled()) {
            this.mode = 1;
            this.repaint();
        }

    }

    /**
     * Unlike activate, this also rebuilds the listener event, which is why onClick runs both
     * steps.
     */
    public final void deactivate() {
        if (this.isEnabled()) {
            this.mode = 0;
            this.repaint();
            this.rebuildListeners();
        }

    }

    public final void onKeyPressed(int keyCode) {
        // Only game action 8 presses the button; other keys are ignored.
        if (Toolkit.getInstance().getGameAction(keyCode) == 8) {
            this.activate();
        }

    }

    public final void onKeyReleased(int keyCode) {
        if (Toolkit.getInstance().getGameAction(keyCode) == 8) {
            this.deactivate();
        }

    }

    public final void onStyleChanged(int margin) {
    }

    /**
     * Runs a full press and release at once, so the button repaints and its listener event is
     * rebuilt as for a key press and release.
     */
    protected final void onClick() {
        this.activate();
        this.deactivate();
    }

    /** A tap released on the button clicks it. */
    public final void onPointerReleased(int x, int y) {
        this.onClick();
    }

    public final boolean isFocusable() {
        return true;
    }

    public final void onMouseEnter(int button, int clickCount) {
        this.activate();
    }

    /**
     * Leaving with the mouse counts as a release, so hovering in and out rebuilds the listener
     * event just as a click does.
     */
    public final void onMouseExit(int button, int clickCount) {
        this.deactivate();
    }

    public final void paint(Surface g) {
        ConfigStore.getInstance().getPainterFactory().paint(g, this);
    }

    protected final Dimension createPainter() {
        return ConfigStore.getInstance().getPainterFactory().createPainter(this);
    }

    public final Border getBorder() {
        // While pressed, the border comes from the theme skin; in every other mode the inherited
        // border is used.
        return this.mode != 1 ? super.getBorder() : this.getTheme().getSkin().getBorder();
    }
}
