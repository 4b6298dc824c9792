/*
 * Runs timed listener callbacks on one singleton thread. start creates the thread, and until then
 * schedule returns null while cancel does nothing. schedule and scheduleNew wrap a listener in a
 * ScreenTimer, clamp its priority and add it to a TaskQueue that shares a lock with the thread.
 * run polls the queue for the next timer, fires it when due, and re-adds it only if the listener
 * accepts. stopTimer ends the loop, after which run wakes every thread waiting on the lock.
 */
package unnamed;

/*
 * This class provides a scheduler service that executes timed tasks.
 * NB: Uses a single thread environment
 */
public final class Scheduler extends Thread {

    /**
     * Ids generated for null timers count down, giving -1, -2 and so on, so they stay negative.
     */
    private static int nextId = 0;
    private Object lock;
    private TaskQueue queue;
    private boolean running = true;
    private static Scheduler instance;

    // API
    public final static ScreenTimer schedule(ScreenTimer timer,
                                             ItemFilter userDef,
                                             int priority) {
        // RT assertion
        if (Scheduler.instance == null) return(null);

        if (timer == null) timer = new ScreenTimer(--Scheduler.nextId);

        timer.listener = userDef;
        // Priority is at least 5: a request of 3 becomes 5, and 10 stays 10.
        timer.priority = (priority < 5) ? 5 : priority;
        Scheduler.instance.queue.add(timer, true);

        return(timer);
    }

    public final static ScreenTimer scheduleNew(int id,
                                                ItemFilter userDef,
                                                int priority) {
        // RT assertions
        ScreenTimer timer = null;
        // Returns null when the scheduler has not been started.
        if (Scheduler.instance != null) {
            timer = new ScreenTimer(id);
            timer.listener = userDef;
            timer.priority = (priority < 5) ? 5 : priority;
            Scheduler.instance.queue.add(timer, true);
        }
        return(timer);
    }

    /*
     * Cancel previously scheduled timer then remove from queue.
     */
    public final static void cancel(ScreenTimer timer) {
        // RT assertions
        if ((Scheduler.instance != null) &&
             (timer != null) &&
              (timer.owner != null)) {
            // Only timers with an owner are removed; their scheduled flag is then cleared.
            Scheduler.instance.queue.remove(timer, true);
            timer.scheduled = false;
        }
    }

    /*
     * Initialize the Singleton
     */
    public final static void start(int priority) {
        // A second call does nothing, including ignoring its priority.
        if (Scheduler.instance == null) {
            Scheduler.instance = new Scheduler();
            // A priority of 0 or less keeps the thread's default.
            if (priority > 0) Scheduler.instance.setPriority(priority);
            Scheduler.instance.start();
        }
    }

    public final static boolean stopTimer() {
        boolean stopped = false;
        if ((Scheduler.instance != null) && Scheduler.instance.isAlive()) {
            stopped = true;
            // Clearing running ends the loop after the current pass. Dropping the instance makes
            // later schedule calls return null and lets start create a new thread.
            Scheduler.instance.running = false;
            Scheduler.instance.queue.stop(true);
            Scheduler.instance = null;
        }
        return(stopped);
    }

    // privates
    private Scheduler() {
        lock = new Object();
        queue = new TaskQueue(this, lock);
        running = true;
    }

    public final void run() {
        ScreenTimer timer;

        while (Scheduler.isRunning(this)) {
            long currentTime = 0;
            long nextTime = 0;
            try {

                // Get next queue item
                currentTime = System.currentTimeMillis();
                if ((timer = queue.next(currentTime)) != null) {

                    // Detect ready tasks
                    nextTime = timer.dueTime - currentTime;
                    // A timer fires once it is overdue or due within 1 ms. Rechecking running
                    // keeps a stopped scheduler from firing.
                    if ((nextTime <= 1) && Scheduler.isRunning(this)) {

                        // Fire user listener
                        queue.remove(timer, false);
                        try {
                            if (timer.listener.accepts(timer.id)) queue.add(timer, false);
                            else timer.scheduled = false; // RT assertion
                        }
                        catch (Throwable t) {
                            // A throwing listener leaves its timer unscheduled. The outer catch
                            // prints the error and the loop keeps running.
                            timer.scheduled = false;
                            throw t;
                        }
                    }
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Signal completion
        synchronized(lock) {
            // Wakes threads waiting on the lock shared with the queue once the loop has ended.
            lock.notifyAll();
        }
    }

    // === EXTERNAL STATIC METHODS ===
    static boolean isRunning(Scheduler scheduler) {
        return scheduler.running;
    }
}
