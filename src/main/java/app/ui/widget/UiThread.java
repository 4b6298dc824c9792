package app.ui.widget;

/**
 * The application's view of the toolkit's UI thread: init with the application context (the
 * MIDlet), run code on the UI thread synchronously or asynchronously.
 */
public final class UiThread {
    private static UiThread instance;

    private UiThread() {
    }

    /** Starts the toolkit for the given context (a MIDlet). */
    public static synchronized void init(Object context) {
        Toolkit.init(context);
        if (instance == null) {
            instance = new UiThread();
        }
    }

    public static UiThread getInstance() {
        return instance;
    }

    public boolean isCurrent() {
        return Toolkit.getInstance().isUiThread();
    }

    public void runAsync(Runnable r) {
        Toolkit.getInstance().post(r);
    }

    /** Runs r on the UI thread and waits until it has run; a RuntimeException of r is rethrown. */
    public void runSync(final Runnable r) {
        if (isCurrent()) {
            r.run();
            return;
        }
        final RuntimeException[] failure = new RuntimeException[1];
        final boolean[] done = new boolean[1];
        Toolkit.getInstance().post(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    failure[0] = e;
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
