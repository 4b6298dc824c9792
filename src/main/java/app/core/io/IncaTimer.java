package app.core.io;

import app.ui.widget.Toolkit;

/**
 * Single background thread that fires TimerNodes; the static calls act on one instance and do
 * nothing before startTimer.
 */
public final class IncaTimer extends Thread
{
    private static int idCounter = 0;
    private static IncaTimer instance;
    private static boolean running = true;
    private Object lock = new Object();
    private TimerQueue queue = new TimerQueue(lock);
    private ExpiryRunner runner = new ExpiryRunner(queue);

    public static final TimerNode schedule(TimerNode node, Filter filter, int uid)
    {
        if (instance == null) return null;

        if (node == null)
            node = new TimerNode(--idCounter);

        node.callback = filter;
        // The period in ms is clamped to at least 5, so uid 2 gives 5 and uid 40 gives 40.
        node.priority = (uid < 5) ? 5 : uid;
        instance.queue.insertNode(node, true);
        return node;
    }

    public static final TimerNode schedule(int id, Filter filter, int uid)
    {
        TimerNode node = null;
        if (instance != null)
        {
            node = new TimerNode(id);
            node.callback = filter;
            node.priority = (uid < 5) ? 5 : uid;
            instance.queue.insertNode(node, true);
        }
        return node;
    }

    public static final void cancel(TimerNode node)
    {
        if (instance == null || node == null) return;

        // A node whose next is null is not queued, so there is nothing to remove.
        if (node.next == null) return;

        instance.queue.removeNode(node, true);
    }

    public static final void startTimer(int uid)
    {
        if (instance == null)
        {
            instance = new IncaTimer();
            // A non-positive uid keeps the default thread priority.
            if (uid > 0) instance.setPriority(uid);
            instance.start();
        }
    }

    public static final boolean shutdown()
    {
        boolean result = false;
        if (instance != null && instance.isAlive())
        {
            result = true;
            // running is cleared before the queue, so the woken timer thread leaves its loop.
            running = false;
            instance.queue.clear(true);
            instance = null;
        }
        return result;
    }

    private IncaTimer()
    {
        super("IncaTimer");
        running = true;
    }

    public final void run()
    {
        while (running)
        {
            long remaining = 0L;
            long now = 0L;
            try
            {
                now = System.currentTimeMillis();
                TimerNode node = queue.waitNext(now);
                if (node != null)
                {
                    remaining = node.deadline - now;
                    // Woken before the head is due (insert, remove or timeout); loop and wait
                    // again.
                    if (remaining > 1L)
                    {
                        if (!running) break;
                        continue;
                    }
                    if (!running) break;
                    // The one runner is reused; each due node replaces its task.
                    runner.task = node;
                    Toolkit.getInstance().post(runner);
                }
                continue;
            }
            catch (Throwable t) {}
        }

        // Wakes any thread waiting in TimerQueue.clear for the loop to end.
        synchronized (lock)
        {
            lock.notifyAll();
        }
    }

    static boolean isRunning()
    {
        return running;
    }
}
