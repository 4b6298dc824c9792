/*
 * A clickable panel that keeps a byte state: 0 clears selection, 1 sets pressed, 2 sets selected
 * and 3 disables. Pointer release and key release both end in handleInput. On a press inside an
 * enabled item, handleInput selects the item and posts a CommandEvent for its command to the
 * listener set. Key focus can hop to a left or right neighbor ListItem, kept in activeChild, so
 * one row can hold several focusable parts. Pointer hits use a configurable hot zone that can
 * reach past the bounds.
 */
package app.ui.layout2;

import app.ui.widget.Surface;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.listener.ListenerSet;

public class ListItem extends Panel {

    private ListenerSet listeners;
    private ListItem activeChild;
    private Command command;
    private Component leftNeighbor;
    private Component rightNeighbor;
    protected int[] hotZone;
    protected byte state;

    public ListItem(Command cmd, CommandListener listener) {
        this.listeners = new ListenerSet();
        this.command = cmd;
        if (cmd != null) {
            setCommand(cmd);
        }
        addListener(listener);
        // The state field starts at 0, so this call changes nothing, because setState acts only on
        // a different value.
        setState((byte) 0);
        setOpaque(false);
        this.hotZone = ConfigStore.getInstance().getIntArray(getName(), "hotZone");
        // Focus starts on the item itself until a key moves it to a neighbor.
        this.activeChild = this;
    }

    public void handleInput(boolean pressed, boolean inside) {
        if (isEnabled() && this.state != 3) {
            if (pressed && inside) {
                setState((byte) 2);
                fireAction();
            } else {
                setState((byte) 0);
            }
            repaint();
        }
    }

    public void setState(byte newState) {
        if (newState != this.state) {
            // Storing the state first stops recursion: case 3 calls setEnabled(false), which calls
            // setState(3) again and now finds no change.
            this.state = newState;
            switch (newState) {
                case 0:
                    setSelected(false);
                    break;
                case 2:
                    setSelected(true);
                    break;
                case 1:
                    setPressed(true);
                    break;
                case 3:
                    setEnabled(false);
                    break;
            }
        }
    }

    public void setEnabled(boolean enabled) {
        if (enabled != isEnabled()) {
            // The state is switched first, so disabling sets state 3 before the base flag, and
            // enabling resets the state to 0.
            setState(enabled ? (byte) 0 : (byte) 3);
            super.setEnabled(enabled);
        }
    }

    public final byte getState() {
        return this.state;
    }

    public void setName(String name) {
        super.setName(name);
        this.hotZone = ConfigStore.getInstance().getIntArray(getName(), "hotZone");
    }

    public final void addListener(CommandListener listener) {
        this.listeners.add(listener);
    }

    public boolean activate() {
        if (isEnabled() && this.state != 3) {
            setState((byte) 1);
            repaint();
            return true;
        }
        return false;
    }

    public final void onPointerExit(int x, int y) {
        handleInput(false, false);
    }

    public final void deselect(boolean withAnimation) {
        if (isEnabled() && this.state != 3) {
            setState((byte) 0);
        }
    }

    public void applyStyle(Surface canvas) {
        super.applyStyle(canvas);
    }

    protected final void fireAction() {
        if (this.command != null) {
            // Without a command nothing is sent, so an item built with a null command never
            // notifies its listeners.
            this.listeners.setEvent(new CommandEvent(this.command));
        }
    }

    public final void setFocusIndex(int index) {
    }

    public final void handleKeyPress(int key) {
        // If the focused part has scrolled out of view, focus falls back to the item itself before
        // the key is handled.
        if (!this.activeChild.isFullyVisible()) {
            this.activeChild = this;
        }
        // Game action 2 moves focus to the left neighbor and 5 to the right, each clearing the old
        // part's state first. Action 8 presses the focused part, and handleKeyRelease completes
        // it.
        switch (Toolkit.getInstance().getGameAction(key)) {
            case 2:
                this.activeChild.setState((byte) 0);
                setActiveChild(getLeftNeighbor());
                break;
            case 5:
                this.activeChild.setState((byte) 0);
                setActiveChild(getRightNeighbor());
                break;
            case 8:
                this.activeChild.activate();
                break;
        }
    }

    /** The command this item fires when activated. */
    public void setCommand(Command cmd) {
        this.command = cmd;
    }

    /** The item that key focus moves to on game action LEFT, or null. */
    public final Component getLeftNeighbor() {
        return this.leftNeighbor;
    }

    public final void setLeftNeighbor(Component neighbor) {
        this.leftNeighbor = neighbor;
    }

    /** The item that key focus moves to on game action RIGHT, or null. */
    public final Component getRightNeighbor() {
        return this.rightNeighbor;
    }

    public final void setRightNeighbor(Component neighbor) {
        this.rightNeighbor = neighbor;
    }

    private void setActiveChild(Component child) {
        // Only a fully visible ListItem can take focus, and it is shown as selected with state 2;
        // anything else leaves focus on this item.
        if (child == null || !child.isFullyVisible() || !(child instanceof ListItem)) {
            this.activeChild = this;
        } else {
            this.activeChild = (ListItem) child;
            this.activeChild.setState((byte) 2);
        }
    }

    public final void handleKeyRelease(int key) {
        switch (Toolkit.getInstance().getGameAction(key)) {
            case 8:
                this.activeChild.handleInput(true, true);
                // Forced back to state 2 after input, so the focused part stays highlighted even
                // if handleInput reset it.
                this.activeChild.setState((byte) 2);
                break;
        }
    }

    protected final void onPress() {
        activate();
        handleInput(true, true);
    }

    public final boolean isFocusable() {
        return true;
    }

    /** The toolkit's pointer hooks: a press taps the item, the release completes the press. */
    public void onPointerPressed(int x, int y) {
        onPointerDown(x, y);
    }

    public void onPointerDragged(int x, int y) {
        // Dragging re-presses the item while the pointer is inside and clears it to 0 once
        // outside; a release outside then calls handleInput with inside false and fires nothing.
        onPointerLeave(x, y);
    }

    public void onPointerReleased(int x, int y) {
        onPointerUp(x, y);
    }

    /** A press on the item's labels or icons goes to the item; an item inside keeps its own. */
    public Component findTarget(int x, int y) {
        Component c = super.findTarget(x, y);
        return c == null || c instanceof ListItem ? c : this;
    }

    public final void onPointerDown(int x, int y) {
        onTap(x, y);
    }

    public final void onPointerUp(int x, int y) {
        onPointerMove(x, y);
    }

    public void onTap(int x, int y) {
        activate();
    }

    public final void onPointerMove(int x, int y) {
        handleInput(true, contains(x, y));
    }

    public void onPointerLeave(int x, int y) {
        if (contains(x, y)) {
            if (this.state != 1) {
                activate();
            }
        } else {
            setState((byte) 0);
            repaint();
        }
    }

    public final Component findChildAt(int x, int y) {
        if (!contains(x, y)) {
            return null;
        }
        int count = getComponentCount();
        // Scans from the last child, the one drawn on top, and returns only ListItem children; a
        // hit elsewhere inside the item returns this.
        for (int i = count - 1; i >= 0; i--) {
            Component child = getComponent(i);
            if (child.contains(x, y) && (child instanceof ListItem)) {
                return child;
            }
        }
        return this;
    }

    public final boolean contains(int x, int y) {
        // A partly hidden item never takes a hit, with or without a hot zone.
        if (!isFullyVisible()) {
            return false;
        }
        int left = getAbsoluteX();
        int top = getAbsoluteY();
        // hotZone extends the bounds: top, bottom, left, right; sides swap when mirrored
        if (this.hotZone != null) {
            boolean mirrored = isMirrored();
            // hotZone {0, 0, -4, 8} spans from left - 4 to right + 8, and when mirrored from left
            // - 8 to right + 4; the array needs at least four entries.
            int offLeft = mirrored ? -this.hotZone[3] : this.hotZone[2];
            int offRight = mirrored ? -this.hotZone[2] : this.hotZone[3];
            int hotLeft = left + offLeft;
            int hotTop = top + this.hotZone[0];
            int hotRight = left + getWidth() + offRight;
            int hotBottom = top + getHeight() + this.hotZone[1];
            // Hot-zone edges are inclusive, unlike the plain bounds below, whose right and bottom
            // edges are exclusive.
            return x >= hotLeft && x <= hotRight && y >= hotTop && y <= hotBottom;
        }
        return x >= left && x < left + getWidth() && y >= top && y < top + getHeight();
    }
}
