package unnamed;

/**
 * A timer entry of the Scheduler: id, listener, priority and due time.
 */
public class ScreenTimer {

    /** Id passed to the listener's accepts(id) when the timer fires. */
    public int id;

    /** Called when the timer fires; returning true queues the timer again. */
    public ItemFilter listener;

    /** Delay in ms before the timer fires (Scheduler.schedule's third argument). */
    public int priority;

    /** Queue the timer is in, or null when it is not queued. */
    public Object owner;

    /** Set by the owner of the timer while it wants the timer to run. */
    public boolean scheduled;

    /** True while the timer sits in the scheduler queue. */
    public boolean active;

    /** Repeat delay kept by timers that reschedule themselves (KeyRepeater). */
    public int delay;

    /** Time in ms at which the timer is due. */
    public long dueTime;

    /** Next timer in the queue (ordered by dueTime). */
    public ScreenTimer next;

    public ScreenTimer(int id) {
        this.id = id;
    }
}
