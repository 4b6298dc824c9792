package app.core.io;

final class ExpiryRunner implements Runnable
{
    private TimerQueue queue;
    TimerNode task;

    ExpiryRunner(TimerQueue queue)
    {
        this.queue = queue;
    }

    /**
     * Posted by IncaTimer when a node falls due; runs only if the node is still queued.
     */
    public final void run()
    {
        if (!task.isRunning())
            return;
        try
        {
            queue.removeNode(task, false);
            // the filter decides whether the node is scheduled again
            boolean want = task.callback.isAccepted(task.id);
            // Requeued with a fresh deadline only when the filter accepts.
            if (want)
                queue.insertNode(task, false);
        }
        catch (Throwable err) {}
    }
}
