package app.ui.widget;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import app.ui.widget.anim.Animated;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.LayoutManager;

/**
 * Top-level screen (form) of the toolkit. Minimal part: only the entry points through which the
 * Toolkit hands paint, key, pointer and size events to the current screen; the widget structure
 * (Panel base, commands, focus, layout) extends this class.
 */
public class Dispatcher extends Panel {
    /** Key codes of the MIDP handsets the program runs on (soft keys, clear/back). */
    public static final int SOFT_KEY_LEFT = -6;
    public static final int SOFT_KEY_RIGHT = -7;
    public static final int KEY_SELECT = -5;
    public static final int KEY_FIRE = -5;
    public static final int KEY_ENTER = -5;
    public static final int KEY_CONFIRM = -5;
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_MENU = SOFT_KEY_LEFT;
    public static final int MENU_KEY = SOFT_KEY_LEFT;
    public static final int KEY_BACK = SOFT_KEY_RIGHT;
    public static final int BACK_KEY = SOFT_KEY_RIGHT;
    public static final int BACK_ACTION = SOFT_KEY_RIGHT;
    public static final int CANCEL = -8;

    /** Milliseconds between animation frames. */
    private static final int FRAME_MS = 40;
    private static Timer frameTimer;

    private final Panel contentPane;
    private String title;
    /** The listener that gets the command events of this screen. */
    protected CommandListener listener;
    private final Vector commands = new Vector();
    private final EventQueue eventQueue = new EventQueue();
    private Command backCommand;
    private Command defaultCommand;
    private Component focused;
    /** Component that receives the pointer events of the current gesture. */
    protected Component pointerCapture;
    private final Vector animations = new Vector();
    private TimerTask frameTask;
    private boolean framePosted;
    /** The thread painting this screen, while it paints. */
    private Thread painter;
    /** A part asked for a paint while the screen drew it. */
    private boolean drawAsked;

    public Dispatcher() {
        this(false);
    }

    /** A screen whose content pane lies in the centre; scrollable makes the content scroll. */
    public Dispatcher(boolean scrollable) {
        super(new BorderLayout());
        contentPane = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
        contentPane.setName("ContentPane");
        contentPane.setScrollable(scrollable);
        super.addToLayout("Center", contentPane);
        setName("Form");
    }

    public Dispatcher(String title) {
        this(false);
        setTitle(title);
    }

    /**
     * Paints the screen; what its layout asks for (a layout, a list row built for it) it draws, what
     * its drawing asks for (a new list's rows after its first paint, a text's lines) comes next.
     */
    public void paint(Surface g) {
        painter = Thread.currentThread();
        try {
            paintScreen(g);
        } finally {
            painter = null;
        }
        if (drawAsked) {
            drawAsked = false;
            repaint();
        }
    }

    /** A key was pressed. */
    public void onCommand(int keyCode) {
        dispatchKeyPressed(keyCode);
    }

    public void dispatchKeyReleased(int keyCode) {
        if (focused != null) {
            focused.onKeyReleased(keyCode);
        }
    }

    public void dispatchKeyRepeat(int keyCode) {
        dispatchKeyPressed(keyCode);
    }

    public void pointerPressed(int x, int y) {
        onPointerPressed(x, y);
    }

    /** The screen's press hook, which screens extend: the press goes to the component under it. */
    public void onPointerPressed(int x, int y) {
        dispatchPointerPressed(x, y);
    }

    public void pointerDragged(int x, int y) {
        onPointerDragged(x, y);
    }

    public void pointerReleased(int x, int y) {
        onPointerReleased(x, y);
    }

    /** The screen's drag and release hooks, as the press hook: they go to the captured component. */
    public void onPointerDragged(int x, int y) {
        dispatchPointerDragged(x, y);
    }

    public void onPointerReleased(int x, int y) {
        dispatchPointerReleased(x, y);
    }

    /** The display size changed from oldWidth x oldHeight to the toolkit's current size. */
    public void onSizeChangedAll(int oldWidth, int oldHeight) {
        Toolkit tk = Toolkit.getInstance();
        setBounds(0, 0, tk.getWidth(), tk.getHeight());
        layout();
        updateSize(tk.getWidth(), tk.getHeight());
        repaint();
    }

    /** Hook: the screen became the current screen. */
    protected void onResume() {
    }

    /** Hook: the screen was laid out for a new display size of width x height. */
    public void updateSize(int width, int height) {
    }

    // ------------------------------------------------------------------ showing

    private boolean showing;

    /** The screen the stack is activating through onAttach below, while it is shown. */
    static Dispatcher activated;

    /**
     * The screen stack activates a screen through this hook (BaseScreen.callSuperOnAttach): it is
     * shown unless it is already current or being shown.
     */
    protected void onAttach() {
        if (!showing && !isCurrent()) {
            activated = this;
            try {
                show();
            } finally {
                activated = null;
            }
        }
    }

    /**
     * Hook: the show of a screen the stack activates runs this where it attaches the screen; the
     * screen's own onAttach, which asked the stack for it, is not run again.
     */
    protected void onActivated() {
    }

    /** Makes this the current screen of the toolkit, laid out for the display size. */
    public void show() {
        showing = true;
        Toolkit tk = Toolkit.getInstance();
        Dispatcher previous = tk.getDispatcher();
        if (previous != null && previous != this) {
            previous.stopFrames();
            detachTree(previous);
            previous.onHide();
        }
        // A screen shown at a size it was not laid out for gets the updateSize hook as well.
        boolean resized = getWidth() != tk.getWidth() || getHeight() != tk.getHeight();
        setBounds(0, 0, tk.getWidth(), tk.getHeight());
        layout();
        if (resized) {
            updateSize(tk.getWidth(), tk.getHeight());
        }
        if (previous != this) {
            attachTree(this);
            onShow();
        }
        tk.dispatch(this);
        onResume();
        if (focused == null) {
            setFocused(nextFocusable(null, true));
        }
        if (!animations.isEmpty()) {
            startFrames();
        }
        showing = false;
        repaint();
    }

    /** True when this screen is the toolkit's current screen. */
    public boolean isCurrent() {
        Toolkit tk = Toolkit.getInstance();
        return tk != null && tk.getDispatcher() == this;
    }

    public boolean isShowing(Component c) {
        return isCurrent() && c.isShown();
    }

    public int getScreenWidth() {
        return getWidth();
    }

    public int getScreenHeight() {
        return getHeight();
    }

    // ------------------------------------------------------------------ content and title

    public Panel getContentPane() {
        return contentPane;
    }

    // The screen's own add, remove and layout calls go to its content pane.

    public void addComponent(Component c) {
        contentPane.addComponent(c);
    }

    public void addComponentAt(int index, Component c) {
        contentPane.addComponentAt(index, c);
    }

    public void addToLayout(Object constraint, Component c) {
        contentPane.addToLayout(constraint, c);
    }

    public void removeComponent(Component c) {
        contentPane.removeComponent(c);
    }

    public void removeAll() {
        contentPane.removeAll();
    }

    public void setLayout(LayoutManager layout) {
        contentPane.setLayout(layout);
    }

    public LayoutManager getLayout() {
        return contentPane.getLayout();
    }

    /** Adds a panel to the content. */
    public void addContent(Panel p) {
        contentPane.addComponent(p);
    }

    public void addContainer(Panel p) {
        contentPane.addComponent(p);
    }

    /** Replaces the content pane's children with p. */
    public void setContent(Panel p) {
        contentPane.removeAll();
        contentPane.addComponent(p);
    }

    public void setContentPane(Panel p) {
        setContent(p);
    }

    public void setContentPanel(Panel p) {
        setContent(p);
    }

    /** Removes everything from the content pane. */
    public void clearContent() {
        contentPane.removeAll();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        repaint();
    }

    // ------------------------------------------------------------------ commands

    /** Adds a command to the screen's soft keys (the first one is the left soft key). */
    public void addCommand(Command c) {
        if (!commands.contains(c)) {
            commands.addElement(c);
        }
        repaint();
    }

    /** Adds a command at index among the screen's commands. */
    public void addCommand(Command c, int index) {
        commands.removeElement(c);
        commands.insertElementAt(c, Math.min(Math.max(index, 0), commands.size()));
        repaint();
    }

    public void removeCommand(Command c) {
        commands.removeElement(c);
        if (c == backCommand) {
            backCommand = null;
        }
        if (c == defaultCommand) {
            defaultCommand = null;
        }
        repaint();
    }

    public int getCommandCount() {
        return commands.size();
    }

    public Command getCommand(int index) {
        return (Command)commands.elementAt(index);
    }

    /** The command of the right soft key (back), also added to the commands. */
    public void setBackCommand(Command c) {
        backCommand = c;
        if (c != null) {
            addCommand(c);
        }
    }

    public Command getBackCommand() {
        return backCommand;
    }

    /** Adds c to the screen's soft-key commands (see addCommand). */
    public void addButton(Command c) {
        addCommand(c);
    }

    /** Puts c on the left soft key: it becomes the first of the screen's commands. */
    public void setLeftCommand(Command c) {
        if (c != null) {
            addCommand(c, 0);
        }
    }

    /** Puts c on the right soft key: it becomes the back command. */
    public void setRightCommand(Command c) {
        backCommand = c;
        if (c != null && !commands.contains(c)) {
            commands.addElement(c);
        }
        repaint();
    }

    /** The command of the select (fire) key. */
    public void setDefaultCommand(Command c) {
        defaultCommand = c;
    }

    public Command getDefaultCommand() {
        return defaultCommand;
    }

    /** Left soft key: the first command that is not the back command. */
    public Command getSoftLeftCommand() {
        for (int i = 0; i < commands.size(); i++) {
            if (commands.elementAt(i) != backCommand) {
                return (Command)commands.elementAt(i);
            }
        }
        return null;
    }

    /** Right soft key: the back command, else the second command. */
    public Command getSoftRightCommand() {
        if (backCommand != null) {
            return backCommand;
        }
        return commands.size() > 1 ? (Command)commands.elementAt(1) : null;
    }

    /** Select key: the default command. */
    public Command getSelectCommand() {
        return defaultCommand;
    }

    /** Hook: a running key timer (long press) was cancelled. */
    protected void onTimerCancelled() {
    }

    /** The queue that hands command events to this screen (same as getEventQueue). */
    public EventQueue getCommandDispatcher() {
        return eventQueue;
    }

    /** The queue whose events this screen handles later on the UI thread. */
    public EventQueue getEventQueue() {
        return eventQueue;
    }

    /**
     * Handles a command event: the event's command acts first, then, unless it consumed the
     * event, the screen's command listener gets it.
     */
    public void dispatchCommand(CommandEvent e) {
        if (e.getCommand() != null) {
            e.getCommand().dispatch(e);
        }
        if (!e.isConsumed() && listener != null) {
            listener.onCommand(e);
        }
    }

    public void postEvent(CommandEvent e) {
        eventQueue.add(e);
    }

    /** Command events waiting for the UI thread; each is handled by dispatchCommand. */
    public final class EventQueue {
        EventQueue() {
        }

        public void add(final CommandEvent e) {
            Toolkit.getInstance().post(new Runnable() {
                public void run() {
                    dispatchCommand(e);
                }
            });
        }

        /** Queues e like add. */
        public void dispatch(CommandEvent e) {
            add(e);
        }

        /** Runs r later on the UI thread, after the events queued before it. */
        public void post(Runnable r) {
            Toolkit.getInstance().post(r);
        }
    }

    /** Prepares g for painting this screen: lays out when needed and clips to the screen. */
    public void prepareCanvas(Surface g) {
        if (layoutDirty) {
            layout();
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    // ------------------------------------------------------------------ command listener

    public CommandListener getCommandListener() {
        return listener;
    }

    public CommandListener getActionListener() {
        return listener;
    }

    public CommandListener getListener() {
        return listener;
    }

    /** The listener that gets the command events of this screen. */
    public void setCommandListener(CommandListener l) {
        listener = l;
    }

    public void setActionListener(CommandListener l) {
        listener = l;
    }

    // ------------------------------------------------------------------ repaint

    /** A part of the screen changed: repaints the display when this screen is shown. */
    public void requestRepaint(int x, int y, int w, int h) {
        if (isCurrent() && painter != Thread.currentThread()) {
            Toolkit.getInstance().repaint();
        }
        drawAsked |= painter == Thread.currentThread();
    }

    public void repaint() {
        if (isCurrent() && painter != Thread.currentThread()) {
            Toolkit.getInstance().repaint();
        }
        drawAsked |= painter == Thread.currentThread();
    }

    public Dispatcher getDispatcher() {
        return this;
    }

    /** c changed its size needs: the screen is laid out again and repainted. */
    public void requestLayout(Component c) {
        c.invalidate();
        if (isCurrent()) {
            layout();
        }
        repaint();
    }

    public void refresh() {
        relayout();
    }

    /** Lays c out again and repaints. */
    public void refresh(Component c) {
        c.relayout();
    }

    public void relayout(Component c) {
        c.relayout();
    }

    public void revalidate(Component c) {
        c.relayout();
    }

    /** Lays out again when needed, then paints the whole tree. */
    public void paintScreen(Surface g) {
        if (isCurrent()) {
            // a screen handed to the toolkit directly takes the display size on its first paint
            Toolkit tk = Toolkit.getInstance();
            if (getWidth() != tk.getWidth() || getHeight() != tk.getHeight()) {
                setBounds(0, 0, tk.getWidth(), tk.getHeight());
            }
            if (!animations.isEmpty()) {
                startFrames();
            }
        }
        if (layoutDirty) {
            layout();
        }
        // what the layout asked for, the drawing shows
        drawAsked = false;
        super.paint(g);
    }

    // ------------------------------------------------------------------ animations

    /** Registers an animation: its update() runs once per frame until it is removed. */
    public void addAnimated(Animated a) {
        if (!animations.contains(a)) {
            animations.addElement(a);
        }
        if (isCurrent()) {
            startFrames();
        }
    }

    public void add(Animated a) {
        addAnimated(a);
    }

    /**
     * On a screen, add/remove of a single component register it as an animation (the callers'
     * use: a list that scrolls by itself); children are added with addComponent.
     */
    public void add(Component c) {
        addAnimated(c);
    }

    public void remove(Component c) {
        removeAnimated(c);
    }

    public void register(Animated a) {
        addAnimated(a);
    }

    public void setCommand(Animated a) {
        addAnimated(a);
    }

    public void setActionListener(Animated a) {
        addAnimated(a);
    }

    /** Removes a registered animation. */
    public void removeAnimated(Animated a) {
        animations.removeElement(a);
    }

    public void remove(Animated a) {
        removeAnimated(a);
    }

    public void unregister(Animated a) {
        removeAnimated(a);
    }

    public void clearCommand(Animated a) {
        removeAnimated(a);
    }

    public void removeAnimation(Component c) {
        removeAnimated(c);
    }

    public void removeNotification(Animated a) {
        removeAnimated(a);
    }

    public void releaseNotification(Animated a) {
        removeAnimated(a);
    }

    public boolean isAnimating(Animated a) {
        return animations.contains(a);
    }

    /**
     * One frame: calls update() on every registered animation (an animation may remove itself)
     * and repaints when any of them changed. Returns true when something changed.
     */
    public boolean animate() {
        boolean changed = false;
        Animated[] list = new Animated[animations.size()];
        animations.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            if (list[i].update()) {
                changed = true;
            }
        }
        if (changed) {
            repaint();
        }
        return changed;
    }

    /** Starts the frame clock, which posts animate() to the UI thread every frame. */
    private synchronized void startFrames() {
        if (frameTask != null) {
            return;
        }
        if (frameTimer == null) {
            frameTimer = new Timer();
        }
        frameTask = new TimerTask() {
            public void run() {
                postFrame();
            }
        };
        frameTimer.schedule(frameTask, FRAME_MS, FRAME_MS);
    }

    private synchronized void stopFrames() {
        if (frameTask != null) {
            frameTask.cancel();
            frameTask = null;
        }
    }

    /** Queues one frame on the UI thread unless one is still waiting. */
    private void postFrame() {
        synchronized (this) {
            if (framePosted) {
                return;
            }
            framePosted = true;
        }
        Toolkit.getInstance().post(new Runnable() {
            public void run() {
                synchronized (Dispatcher.this) {
                    framePosted = false;
                }
                if (!isCurrent() || animations.isEmpty()) {
                    stopFrames();
                    return;
                }
                animate();
            }
        });
    }

    // ------------------------------------------------------------------ focus

    public Component getFocused() {
        return focused;
    }

    public Component getFocusedComponent() {
        return focused;
    }

    /** The focused component, to be given back with setFocused later. */
    public Component saveFocus() {
        return focused;
    }

    /** Moves the focus to c (null clears it); the view stays where it is. */
    public void setFocused(Component c) {
        if (c == focused) {
            return;
        }
        Component old = focused;
        focused = c;
        if (old != null) {
            old.changeFocus(false);
        }
        if (c != null) {
            c.changeFocus(true);
        }
    }

    public void setFocusComponent(Component c) {
        setFocused(c);
    }

    public void requestFocus(Component c) {
        setFocused(c);
    }

    public void setFocus(Component c) {
        setFocused(c);
    }

    /** Scrolls the scrolling ancestors of c so that c is visible. */
    public void scrollIntoView(Component c) {
        Panel p = c.getParent();
        if (p != null) {
            p.scrollToVisible(new app.ui.widget.geom.Bounds(c.getX(), c.getY(), c.getWidth(), c.getHeight()), c);
        }
    }

    /** The focus leaves a removed subtree. */
    void componentRemoved(Component c) {
        if (focused != null && (focused == c || (c instanceof Panel && ((Panel)c).contains(focused)))) {
            focused = null;
        }
        if (pointerCapture != null && (pointerCapture == c || (c instanceof Panel && ((Panel)c).contains(pointerCapture)))) {
            pointerCapture = null;
        }
    }

    /** The next (or previous) focusable component in tree order after from, wrapping around. */
    public Component nextFocusable(Component from, boolean forward) {
        Vector all = new Vector();
        collectFocusable(this, all);
        if (all.isEmpty()) {
            return null;
        }
        int i = from == null ? -1 : all.indexOf(from);
        if (i < 0) {
            return (Component)all.elementAt(forward ? 0 : all.size() - 1);
        }
        i = forward ? i + 1 : i - 1;
        if (i >= all.size()) {
            i = 0;
        } else if (i < 0) {
            i = all.size() - 1;
        }
        return (Component)all.elementAt(i);
    }

    private static void collectFocusable(Component c, Vector out) {
        if (!c.isVisible()) {
            return;
        }
        if (c.isFocusable()) {
            out.addElement(c);
        }
        if (c instanceof Panel) {
            Panel p = (Panel)c;
            for (int i = 0; i < p.getComponentCount(); i++) {
                collectFocusable(p.getComponent(i), out);
            }
        }
    }

    /**
     * Key press: up/left and down/right move the focus to the focused component's previous or
     * next focus target (a component that keeps the focus gets the key itself); any other key
     * goes to the focused component.
     */
    protected void dispatchKeyPressed(int keyCode) {
        int action = Toolkit.getInstance().getGameAction(keyCode);
        boolean back = action == 1 || action == 2;
        boolean forward = action == 6 || action == 5;
        if (back || forward) {
            Component target;
            if (focused == null) {
                target = nextFocusable(null, forward);
            } else if (focused.getNextFocus(action) != null) {
                target = focused.getNextFocus(action);
            } else {
                target = forward ? focused.nextFocusTarget() : focused.prevFocusTarget();
            }
            if (target != null && target == focused) {
                focused.onKeyPressed(keyCode);
            } else if (target != null) {
                setFocused(target);
                scrollIntoView(target);
            }
        } else if (focused != null) {
            focused.onKeyPressed(keyCode);
        }
    }

    // ------------------------------------------------------------------ pointer

    /** The component that gets the pointer events at x,y. */
    public Component findTarget(int x, int y) {
        Component c = super.findTarget(x, y);
        return c == null ? this : c;
    }

    /** Sends the rest of the current gesture (drags and the release) to c (none when c is the screen itself). */
    public void track(Component c) {
        pointerCapture = c == this ? null : c;
    }

    /** Pointer press: the component under the point gets it and the rest of the gesture. */
    protected void dispatchPointerPressed(int x, int y) {
        Component target = findTarget(x, y);
        pointerCapture = target;
        if (target != this) {
            if (target.isFocusable()) {
                setFocused(target);
            }
            target.onPointerPressed(x, y);
        }
    }

    protected void dispatchPointerDragged(int x, int y) {
        Component target = pointerCapture;
        if (target != null && target != this) {
            target.onPointerDragged(x, y);
        }
    }

    protected void dispatchPointerReleased(int x, int y) {
        Component target = pointerCapture;
        pointerCapture = null;
        if (target != null && target != this) {
            target.onPointerReleased(x, y);
        }
    }
}
