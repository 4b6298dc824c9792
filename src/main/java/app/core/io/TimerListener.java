package app.core.io;

/**
 * Callbacks for a timer firing or being cancelled, each given the timer's int tag.
 */
public interface TimerListener
{
    public void onTimerFired(int tag);

    public void onTimerCancelled(int tag);
}
