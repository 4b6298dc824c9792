package app.ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Display runtime of the toolkit (singleton): screen size, the UI thread (post, lock,
 * isUiThread), the host lcdui canvas with key and pointer input, and the native font and image
 * access used by TextIndex and the images. The current top-level screen (Dispatcher) receives
 * paint and input.
 */
public class Toolkit implements Runnable {
    /** Monitor of the UI thread's queue; TaskRunner also waits on it. */
    public static final Object lock = new Object();

    /** Left soft key code of most MIDP handsets. */
    public static final int SOFT_KEY_LEFT = KeyCodes.KEY_SOFT;
    /** Send/call key code of most MIDP handsets. */
    public static final int CALL_KEY = -10;

    private static Toolkit instance;

    private final Display display;
    private final HostCanvas canvas;
    private final Vector queue = new Vector();
    private Thread uiThread;
    /** The task the UI thread is running, null between tasks. */
    private Runnable running;
    private Dispatcher current;
    private boolean repaintEnabled = true;
    private final FontProvider fontProvider = new FontProvider();
    private final ImageAccess imageAccess = new ImageAccess();

    // pointer velocity tracking
    private boolean trackVertical = true;
    private int lastPos;
    private int prevPos;
    private long lastTime;
    private long prevTime;

    protected Toolkit(Display display) {
        this.display = display;
        this.canvas = new HostCanvas(this);
    }

    /**
     * Creates the toolkit for a MIDlet (the application context) and starts its UI thread. A
     * second call keeps the first toolkit.
     */
    public static synchronized Toolkit init(Object midlet) {
        if (instance == null) {
            instance = new Toolkit(Display.getDisplay((MIDlet)midlet));
            instance.uiThread = new Thread(instance, "UI");
            instance.uiThread.start();
        }
        return instance;
    }

    /** The toolkit, or null before init. */
    public static Toolkit getInstance() {
        return instance;
    }

    public static Toolkit get() {
        return instance;
    }

    public static Toolkit getDefault() {
        return instance;
    }

    // ---------------------------------------------------------------- UI thread

    /** The UI thread: runs posted tasks and input events in order. */
    public void run() {
        while (true) {
            Runnable task;
            synchronized (lock) {
                while (queue.isEmpty()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                task = (Runnable)queue.elementAt(0);
                queue.removeElementAt(0);
                running = task;
            }
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            synchronized (lock) {
                running = null;
                lock.notifyAll();
            }
        }
    }

    /**
     * Runs r on the UI thread. Posted from another thread, it returns once r has run: callers
     * reuse one task object for successive callbacks (NetworkRequest, IncaTimer).
     */
    public void post(Runnable r) {
        synchronized (lock) {
            queue.addElement(r);
            lock.notifyAll();
            while (!isUiThread() && uiThread != null && (running == r || queue.contains(r))) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }
    }

    public boolean isUiThread() {
        return Thread.currentThread() == uiThread;
    }

    /** True while tasks or input events wait for the UI thread. */
    public boolean isBusy() {
        synchronized (lock) {
            return !queue.isEmpty();
        }
    }

    // ---------------------------------------------------------------- screens

    /**
     * Makes screen the current top-level screen, shows the host canvas and turns repainting back
     * on (screens turn it off while they are being built).
     */
    public void dispatch(Dispatcher screen) {
        current = screen;
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
        setRepaintEnabled(true);
    }

    public Dispatcher getDispatcher() {
        return current;
    }

    /** The navigation state shared with the screens (one per toolkit). */
    public app.ui.widget.state.NavigationState getNavigationState() {
        return navigationState;
    }

    private final app.ui.widget.state.NavigationState navigationState = new app.ui.widget.state.NavigationState();

    /** The lcdui canvas the toolkit paints on. */
    public HostCanvas getCanvas() {
        return canvas;
    }

    public void setRepaintEnabled(boolean enabled) {
        repaintEnabled = enabled;
        if (enabled) {
            repaint();
        }
    }

    public void repaint() {
        if (repaintEnabled) {
            canvas.repaint();
        }
    }

    /**
     * Paints the current screen; called by the host canvas on the display's thread, so it waits
     * for the UI thread's task to end and keeps the next one queued until it has painted.
     */
    void paint(Surface g) {
        synchronized (lock) {
            while (running != null && !isUiThread()) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                    return;
                }
            }
            Dispatcher screen = current;
            if (screen != null) {
                screen.paint(g);
            }
        }
    }

    // ---------------------------------------------------------------- display size

    public int getWidth() {
        return canvas.getWidth();
    }

    public int getHeight() {
        return canvas.getHeight();
    }

    public int getWidth(Object ignored) {
        return getWidth();
    }

    public int getHeight(Object ignored) {
        return getHeight();
    }

    public int getScreenWidth() {
        return getWidth();
    }

    public int getScreenHeight() {
        return getHeight();
    }

    public int getScreenWidth(Object ignored) {
        return getWidth();
    }

    public int getScreenHeight(Object ignored) {
        return getHeight();
    }

    public int getDisplayWidth() {
        return getWidth();
    }

    public int getDisplayHeight() {
        return getHeight();
    }

    public int getDisplayWidth(Object ignored) {
        return getWidth();
    }

    public int getDisplayHeight(Object ignored) {
        return getHeight();
    }

    public int getWidthFor(Object ignored) {
        return getWidth();
    }

    public int getAvailableWidth(Object ignored) {
        return getWidth();
    }

    /** The display width (callers use it as such). */
    public int getDefaultHeight(Object ignored) {
        return getWidth();
    }

    public int measureWidth(int ignored) {
        return getWidth();
    }

    /** The visible height of the display, used as a clip height. */
    public int getViewportHeight(Object ignored) {
        return getHeight();
    }

    /** The display width, as ServerSession reports it in the session info. */
    public int getRetryCount(Object ignored) {
        return getWidth();
    }

    /** The display height, as ServerSession reports it in the session info. */
    public int hasSequence(Object ignored) {
        return getHeight();
    }

    /**
     * Whether c is covered by a native (system) text editor, in which case the field must not
     * paint itself. This toolkit edits text in place on the host canvas and never hands a
     * component to a native editor, so no component is hidden.
     */
    public boolean isHidden(Component c) {
        return false;
    }

    // ---------------------------------------------------------------- keys

    /** MIDP game action of a key code (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), 0 for none. */
    public int getGameAction(int keyCode) {
        try {
            return canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public int getKeyCategory(int keyCode) {
        return getGameAction(keyCode);
    }

    public int getSoftKeyCode() {
        return SOFT_KEY_LEFT;
    }

    public int getCallKey() {
        return CALL_KEY;
    }

    // ---------------------------------------------------------------- input from the host canvas

    void keyPressed(final int keyCode) {
        post(new Runnable() {
            public void run() {
                if (current != null) {
                    current.onCommand(keyCode);
                }
            }
        });
    }

    void keyReleased(final int keyCode) {
        post(new Runnable() {
            public void run() {
                if (current != null) {
                    current.dispatchKeyReleased(keyCode);
                }
            }
        });
    }

    void keyRepeated(final int keyCode) {
        post(new Runnable() {
            public void run() {
                if (current != null) {
                    current.dispatchKeyRepeat(keyCode);
                }
            }
        });
    }

    void pointerPressed(final int x, final int y) {
        track(x, y, true);
        post(new Runnable() {
            public void run() {
                if (current != null) {
                    current.pointerPressed(x, y);
                }
            }
        });
    }

    void pointerDragged(final int x, final int y) {
        track(x, y, false);
        post(new Runnable() {
            public void run() {
                if (current != null) {
                    current.pointerDragged(x, y);
                }
            }
        });
    }

    void pointerReleased(final int x, final int y) {
        synchronized (this) {
            if ((trackVertical ? y : x) != lastPos) {
                track(x, y, false);
            } else {
                lastTime = System.currentTimeMillis();
            }
        }
        post(new Runnable() {
            public void run() {
                if (current != null) {
                    current.pointerReleased(x, y);
                }
            }
        });
    }

    void sizeChanged(final int oldWidth, final int oldHeight) {
        post(new Runnable() {
            public void run() {
                if (current != null) {
                    current.onSizeChangedAll(oldWidth, oldHeight);
                }
                repaint();
            }
        });
    }

    // ---------------------------------------------------------------- drag velocity

    /** Tracks pointer speed along one axis (vertical or horizontal) from now on. */
    public void configure(boolean vertical, boolean enabled) {
        synchronized (this) {
            trackVertical = vertical;
            prevTime = lastTime = 0L;
        }
    }

    private synchronized void track(int x, int y, boolean restart) {
        long now = System.currentTimeMillis();
        int pos = trackVertical ? y : x;
        if (restart) {
            prevPos = pos;
            prevTime = now;
        } else {
            prevPos = lastPos;
            prevTime = lastTime;
        }
        lastPos = pos;
        lastTime = now;
    }

    /**
     * Scroll speed of the last pointer move in px/ms, positive when the pointer moves up (or left),
     * i.e. when the content offset grows.
     */
    public synchronized float getVelocity(boolean vertical) {
        long dt = lastTime - prevTime;
        if (dt <= 0L) {
            return 0f;
        }
        return (float)(prevPos - lastPos) / (float)dt;
    }

    // ---------------------------------------------------------------- native access

    public FontProvider getFontProvider() {
        return fontProvider;
    }

    public ImageAccess getImageAccess() {
        return imageAccess;
    }

    /** Native (lcdui) font measurement behind TextIndex; the handle is an lcdui Font. */
    public static class FontProvider {
        public Object createHandle(int face, int style, int size) {
            return Font.getFont(face, style, size);
        }

        /** Width of one char. */
        public int indexOfChar(Object handle, char c) {
            return ((Font)handle).charWidth(c);
        }

        /** Width of len chars from off. */
        public int indexOfChars(Object handle, char[] s, int off, int len) {
            return ((Font)handle).charsWidth(s, off, len);
        }

        /** Width of a string. */
        public int indexOfString(Object handle, String s) {
            return ((Font)handle).stringWidth(s);
        }

        /** Line height. */
        public int getLength(Object handle) {
            return ((Font)handle).getHeight();
        }
    }

    /** Native (lcdui) pixel access of images. */
    public static class ImageAccess {
        /** Copies a w*h ARGB region at x,y of an lcdui Image into buf from off, w values per row. */
        public void getRgb(Object nativeImage, int[] buf, int off, int x, int y, int w, int h) {
            ((Image)nativeImage).getRGB(buf, off, w, x, y, w, h);
        }
    }
}
