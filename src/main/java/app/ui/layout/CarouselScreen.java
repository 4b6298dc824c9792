/*
 * A screen that shows a content panel in its "Center" slot, with a two-state opener that shows and
 * hides a carousel. The constructor installs a CustLayerPlacer as the center layout, a transparent
 * grid panel as the first content, and a CycleToggleGroup whose two items fire commands 1004 and
 * 1005, which onCommand handles. Pointer presses, drags and releases go either to the component
 * that captured the pointer or to the component under the point, and focus is saved on press so it
 * can be restored on release. Header helpers build header panels through UiFactory, and every
 * content setter ends in setHeader.
 */
package app.ui.layout;

import app.carousel.Carousel;
import app.screen.UiFactory;
import app.ui.layout2.CycleToggleGroup;
import app.ui.layout2.DirectionalItem;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.TextField;
import app.ui.widget.Panel;
import app.ui.widget.anim.Animation;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.GridLayout;

import java.util.Vector;

public class CarouselScreen extends BaseScreen {
    /**
     * Toggle with the show item first and the hide item second; it is added to the
     * "CarouselOpener" slot only while a carousel is set.
     */
    public CycleToggleGroup opener;
    private Command hideCmd;
    private Command showCmd;
    /**
     * Command list kept without duplicates by insertCommand; getExtraHeight reports its size.
     */
    private Vector commands = new Vector();
    private CustLayerPlacer eventHandler;
    /**
     * Focus holder saved by a press on a draggable component and restored by the matching release;
     * null when nothing needs restoring.
     */
    private Component pressedItem = null;

    public CarouselScreen(int elementsFlag) {
        super(elementsFlag);
        eventHandler = new CustLayerPlacer(this, getCenter());
        getCenter().setLayout(eventHandler);
        Panel header = new Panel(new GridLayout());
        header.setOpaque(false);
        setHeader(header);
        setBackCommand(BaseScreen.okCommand);
        setTitle(null);
        hideCmd = new Command("", 1004);
        showCmd = new Command("", 1005);
        String likeName = "CarouselOpener";
        String str = isPortrait() ? ".port" : ".land";
        // Item names are prefix, orientation and state, so in portrait this item is
        // "CarouselOpener.port.off".
        DirectionalItem offItem = new DirectionalItem(hideCmd, this, new StringBuffer().append(likeName).append(str).append(".off").toString());
        offItem.addNamedItem(4);
        DirectionalItem onItem = new DirectionalItem(showCmd, this, new StringBuffer().append(likeName).append(str).append(".on").toString());
        onItem.addNamedItem(4);
        // onItem is passed first and offItem second; updateOpeners later renames items[0] as the
        // ".on" entry and items[1] as ".off".
        opener = new CycleToggleGroup(onItem, offItem, false);
    }

    protected void applyMargins() {
        super.applyMargins();
        if (isFloating()) {
            // A screen with its own "floatingBody" style gets a body named from its id, so an id
            // of "Home" gives "Home.floatingBody"; any other screen shares "Screen.floatingBody".
            if (ConfigStore.getInstance().getProperty(describe(), "floatingBody") != null) {
                contentPane.setName(new StringBuffer().append(getScreenId()).append(".floatingBody").toString());
            } else {
                contentPane.setName("Screen.floatingBody");
            }
        }
    }

    /**
     * Slot names the screen's layout knows; this class itself fills "Center" and "CarouselOpener".
     */
    protected String[] getKeyLabels() {
        return new String[]{"Center", "Notification", "Tooltip", "Widget", "Header", "Carousel", "CarouselOpener", "Banner", "Dialog", "CustLayer", "PopUp"};
    }

    public void addCommand(Command cmd) {
    }

    public void removeCommand(Command cmd) {
        if (cmd == null) {
            throw new IllegalArgumentException("cmd is null");
        } else if (!commands.contains(cmd)) {
            commands.addElement(cmd);
        }
    }

    public final void deleteCommand(Command cmd) {
        if (commands.contains(cmd)) {
            commands.removeElement(cmd);
        }
    }

    /**
     * A null command is rejected and a command already present is ignored, so a repeated insert
     * leaves the index unchanged.
     */
    public final void insertCommand(Command cmd, int index) {
        if (cmd == null) {
            throw new IllegalArgumentException("cmd is null");
        } else if (!commands.contains(cmd)) {
            commands.insertElementAt(cmd, index);
        }
    }

    public final int getExtraHeight() {
        return commands.size();
    }

    public final Command getCommand(int index) {
        return (Command) commands.elementAt(index);
    }

    public final void clearCommands() {
        commands.removeAllElements();
    }

    public final int getPreferredHeight() {
        return 0;
    }

    public int nextIndex(Panel container, int oldIndex, int newIndex) {
        return oldIndex;
    }

    /**
     * Takes the old pane out of the center before adding the new one under "Center", then records
     * it; passing null removes the old pane and leaves contentPane null.
     */
    public final void setHeader(Panel header) {
        if (contentPane != null) {
            removeFromCenter(contentPane);
        }
        if (header != null) {
            addToCenter("Center", header);
        }
        contentPane = header;
    }

    // The screen's content calls reach its own content, the panel in the "Center" slot.
    public void setContent(Panel content) {
        setHeader(content);
    }

    public void setContentPane(Panel content) {
        setHeader(content);
    }

    public void addContainer(Panel content) {
        setHeader(content);
    }

    /**
     * Adds to the current content pane instead of replacing it, unlike setContent.
     */
    public void addContent(Panel p) {
        getContentPane().addComponent(p);
    }

    public void clearContent() {
        getContentPane().removeAll();
    }

    /**
     * dialog must not be null because getScreen is called on it; a dialog whose screen is not the
     * current one is attached, otherwise only the gap is reset.
     */
    public final void setDialog(DialogScreen dialog) {
        super.setDialog(dialog);
        if (dialog.getScreen() != ScreenStack.getCurrent()) {
            dialog.getScreen().onAttach();
        } else {
            resetGap();
        }
    }

    /**
     * Super sizing runs first, then the opener names are refreshed for the new orientation before
     * the opener and any carousel take the size.
     */
    public void updateSize(int width, int height) {
        super.updateSize(width, height);
        updateOpeners();
        opener.setContainerSize(width, height);
        if (carousel != null) {
            carousel.resize(width, height);
        }
    }

    /**
     * pressedItem is cleared on every press so a release never restores focus from an earlier
     * gesture; a TextField keeps focus after release because no holder is saved for it.
     */
    public void onPointerPressed(int x, int y) {
        Component c = findTarget(x, y);
        pressedItem = null;
        track(c);
        if (!(c == null || c == this || !c.isVisible() || !c.isEnabled())) {
            if (c.isDraggable()) {
                // keep the previous focus so it can be restored on release
                if (!(c instanceof TextField)) {
                    pressedItem = saveFocus();
                }
                setFocus(c);
            }
            c.onPointerPressed(x, y);
        }
    }

    /**
     * While a component holds the pointer, drags go only to it, even outside its bounds, and are
     * dropped if it is hidden or disabled.
     */
    public final void onPointerDragged(int x, int y) {
        Component c;
        if (pointerCapture != null) {
            if (pointerCapture.isVisible() && pointerCapture.isEnabled()) {
                pointerCapture.onPointerDragged(x, y);
                return;
            }
            return;
        } else if (!((c = findTarget(x, y)) == null || c == this || !c.isVisible() || !c.isEnabled())) {
            c.onPointerDragged(x, y);
        }
    }

    /**
     * With a capture, focus is restored before the release is delivered and tracking is ended by
     * track(null) even when the captured component is hidden; without a capture, the release goes
     * to the hit component with no focus restore.
     */
    public void onPointerReleased(int x, int y) {
        Component c;
        if (pointerCapture != null) {
            if (pointerCapture.isVisible() && pointerCapture.isEnabled()) {
                if (pointerCapture.isDraggable() && pressedItem != null) {
                    setFocus(pressedItem);
                    pressedItem = null;
                }
                pointerCapture.onPointerReleased(x, y);
            }
            track(null);
            return;
        } else if (!((c = findTarget(x, y)) == null || c == this || !c.isVisible() || !c.isEnabled())) {
            c.onPointerReleased(x, y);
        }
    }

    /**
     * The key code is passed to onSizeChanged with 0 before default handling; onTimerCancelled
     * does the same with 1 and the type.
     */
    public void dispatchKeyReleased(int code) {
        onSizeChanged(0, code);
        super.dispatchKeyReleased(code);
    }

    final boolean handleKey(int keyCode) {
        return false;
    }

    public void onTimerCancelled(int type) {
        onSizeChanged(1, type);
        DialogScreen overlay;
        // On CANCEL with an overlay showing, the overlay's secondary button command fires first,
        // else the primary, else the overlay is deactivated; an overlay with only a primary button
        // gets its primary command. The default handling is skipped in that case.
        if (type == Dispatcher.CANCEL && (overlay = ScreenStack.getOverlay()) != null) {
            if (overlay.secondaryButton != null) {
                overlay.onCommand(new CommandEvent(overlay.secondaryButton));
            } else if (overlay.primaryButton != null) {
                overlay.onCommand(new CommandEvent(overlay.primaryButton));
            } else {
                overlay.deactivate();
            }
        } else {
            super.onTimerCancelled(type);
        }
    }

    /**
     * A dialog left from an earlier display is removed when the screen is shown again, and the gap
     * is reset.
     */
    public void onShow() {
        if (dialog != null) {
            resetGap();
            removeFromCenter(dialog);
            dialog = null;
        }
    }

    public void onHide() {
    }

    /**
     * Does nothing when no popup is set, so repeated calls are harmless.
     */
    public final void clearPopUp() {
        if (popUp != null) {
            removeFromCenter(popUp);
            resetGap();
            popUp = null;
        }
    }

    /**
     * Only events the base class left unconsumed are handled; 1004 comes from hideCmd and 1005
     * from showCmd, and both need a carousel set. Other ids return unconsumed so later listeners
     * still see them.
     */
    public void onCommand(CommandEvent evt) {
        super.onCommand(evt);
        if (!evt.isConsumed()) {
            switch (evt.getCommand().getId()) {
                case 1004:
                    updateComponent(carousel);
                    carousel.activate();
                    opener.selectIndex(1);
                    break;
                case 1005:
                    updateComponent(carousel);
                    carousel.hideBanner(false);
                    break;
                default:
                    return;
            }
            evt.consume();
        }
    }

    /**
     * Unlike the style overload, this one also makes cmd the back command.
     */
    public final Panel addBackButton(String name, Command cmd) {
        Panel header = createHeaderButton(name, cmd, true, true, this, false, "TopBarBackBtn");
        setHeaderComponent(header);
        setBackCommand(cmd);
        return header;
    }

    public final Panel addBackButton(String name, int style) {
        // The bordered widget with id 1015 is passed to createHeaderButton as the button's
        // command, with this screen as its style handler.
        BorderedWidget bw = new BorderedWidget(null, 1015);
        bw.setStyleHandler(this);
        Panel header = createHeaderButton(name, bw, true, true, this, false, "TopBarBackBtn");
        setHeaderComponent(header);
        return header;
    }

    /**
     * Shows title in the header bar of this screen; with back set the bar starts with a back
     * button that fires okCommand.
     */
    public final void setTitle(String title, boolean back) {
        addHeaderButton(title, back);
    }

    /**
     * Shows title in the header bar of this screen, after a back button (see addBackButton).
     */
    public final void setTitle(String title, int style) {
        addBackButton(title, style);
    }

    /**
     * loopItem is passed as the clickable flag, so false gives a header with no button.
     */
    public final Panel addHeaderButton(String name, boolean loopItem) {
        return addNamedHeaderButton(name, loopItem, "TopBarBackBtn");
    }

    public final Panel addNamedHeaderButton(String str, boolean loopItem, String name) {
        Panel header = createHeaderButton(str, BaseScreen.okCommand, loopItem, true, this, false, name);
        setHeaderComponent(header);
        return header;
    }

    public final Panel addHeaderComponent(Component component, boolean loop) {
        Panel header = createHeaderButton(component, BaseScreen.okCommand, true, true, this, false, "TopBarBackBtn");
        setHeaderComponent(header);
        return header;
    }

    /**
     * A clickable header gets a DirectionalItem for cmd, defaulting to okCommand. A String title
     * goes to createHeader, a Component or null title goes to the static buildHeader, and any
     * other type throws.
     */
    public final Panel createHeaderButton(Object title, Command cmd, boolean clickable, boolean fullBar, CommandListener listener, boolean longHeader, String name) {
        DirectionalItem element = null;
        if (clickable) {
            if (cmd == null) {
                cmd = BaseScreen.okCommand;
            }
            element = new DirectionalItem(cmd, listener, name);
            element.addNamedItem(3);
        }
        if (title instanceof String) {
            return UiFactory.getInstance2().createHeader((String) title, element, fullBar, false, interactive);
        }
        if (title == null || (title instanceof Component)) {
            UiFactory.getInstance2();
            return UiFactory.buildHeader((Component) title, element, fullBar, false, interactive);
        }
        throw new IllegalArgumentException("GetHeader method support only a argument that is a string or component !");
    }

    /**
     * The back button is built only when a command is given; the header is always full width.
     */
    public final Panel createTitleHeader(String title, Command command, CommandListener listener, boolean newDirection) {
        DirectionalItem buttonUse = null;
        if (command != null) {
            buttonUse = UiFactory.getInstance2().createBackButtonFor(command, listener, interactive);
        }
        return UiFactory.getInstance2().createHeader(title, buttonUse, true, true, interactive);
    }

    /**
     * Only this screen's own widget is placed and given a slide; any other widget gets anim back
     * unchanged. Mode 0 or anchor bit 64 starts from minus the right edge; mode 2 with a right
     * edge of 120 gives Animation.create(120, 0, screenSize). Modes 1 and 3 use the left edge, and
     * other modes keep the passed animation.
     */
    public final Animation layout(Component widget, Animation anim, int screenSize) {
        if (widget == this.widget) {
            eventHandler.placeItem(this.widget);
            // slide direction depends on the widget's anchor mode
            int mode = this.widget.anchorMode;
            if (mode == 0 || (widget.getAnchor() & 64) != 0) {
                anim = Animation.create(-widget.getRightEdge(), 0, screenSize);
            } else if (mode == 2) {
                anim = Animation.create(widget.getRightEdge(), 0, screenSize);
            } else if (mode == 1) {
                anim = Animation.create(-widget.getLeftEdge(), 0, screenSize);
            } else if (mode == 3) {
                anim = Animation.create(widget.getLeftEdge(), 0, screenSize);
            }
        }
        return anim;
    }

    /**
     * Animation events go to the center placer, whose result is returned.
     */
    public boolean onEvent(app.ui.widget.anim.Animated evt) {
        return eventHandler.onChildChanged(evt);
    }

    /**
     * The parent check keeps the opener from being added twice when a carousel is set again;
     * clearing the carousel removes it.
     */
    public void setCarousel(Carousel carousel) {
        super.setCarousel(carousel);
        if (carousel != null) {
            if (opener.getParent() == null) {
                addToCenter("CarouselOpener", opener);
                return;
            }
            return;
        }
        removeComponent(opener);
    }

    /**
     * A screen that is not interactive uses the night names, so in landscape the first item
     * becomes "CarouselOpenerNight.land.on"; addNamedItem(4) is called again after each rename, as
     * in the constructor.
     */
    public final void updateOpeners() {
        DirectionalItem[] items = opener.getItems();
        String likeName = interactive ? "CarouselOpener" : "CarouselOpenerNight";
        String str = isPortrait() ? ".port" : ".land";
        items[0].setName(new StringBuffer().append(likeName).append(str).append(".on").toString());
        items[1].setName(new StringBuffer().append(likeName).append(str).append(".off").toString());
        items[0].addNamedItem(4);
        items[1].addNamedItem(4);
    }
}
