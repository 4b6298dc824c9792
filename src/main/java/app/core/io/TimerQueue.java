package app.core.io;

/**
 * Deadline-ordered circular doubly linked list; links change only under the shared lock, which is
 * also the timer thread's wait monitor.
 */
final class TimerQueue
{
    private TimerNode head = null;
    private Object lock;

    TimerQueue(Object lock)
    {
        this.lock = lock;
    }

    final long insertNode(TimerNode node, boolean notify)
    {
        long deadline = 0L;
        if (node == null) return deadline;

        // An already queued node is unlinked first, so it appears at most once.
        if (node.next != null)
            removeNode(node, false);

        long now = System.currentTimeMillis();
        // priority is the delay in ms: now 1000 with priority 5 gives deadline 1005.
        node.deadline = now + node.priority;
        synchronized (lock)
        {
            if (head == null)
            {
                node.prev = node.next = node;
                head = node;
            }
            else
            {
                // the ring is kept sorted by deadline, starting at head
                TimerNode cursor = head;
                // count stays -1 only when the node goes before head, which then makes it the new
                // head.
                int count = -1;
                do
                {
                    // Strict < puts equal deadlines after existing ones, keeping insertion order.
                    if (node.deadline < cursor.deadline) break;
                    count++;
                    cursor = cursor.next;
                }
                while (cursor != head);

                // Splice in before cursor; if the loop wrapped, cursor is head and the node
                // becomes the tail.
                node.next = cursor;
                node.prev = cursor.prev;
                cursor.prev.next = node;
                cursor.prev = node;
                if (count == -1)
                    head = node;
            }
            deadline = head.deadline;
            if (notify)
                lock.notifyAll();
        }
        return deadline;
    }

    final void removeNode(TimerNode node, boolean notify)
    {
        synchronized (lock)
        {
            if (node.next != null && node.prev != null)
            {
                if (head == node)
                {
                    // Head was the only node, so the ring becomes empty.
                    if (head == node.next)
                         head = null;
                    else head = node.next;
                }
                node.prev.next = node.next;
                node.next.prev = node.prev;
                node.next = node.prev = null;
                if (notify)
                    lock.notifyAll();
            }
            else
            {
                // Not queued: just make sure both links are null.
                node.next = node.prev = null;
            }
        }
    }

    /**
     * Waits until head is due, or without limit when empty; any notify or interrupt returns early,
     * so callers recheck the deadline.
     */
    final TimerNode waitNext(long currentTime)
    {
        synchronized (lock)
        {
            try
            {
                if (head == null)
                {
                    lock.wait();
                }
                else
                {
                    long delta = head.deadline - currentTime;
                    if (delta > 0L)
                        lock.wait((int)delta);
                }
            }
            catch (InterruptedException ex) {}
        }
        return head;
    }

    /**
     * Drops every node at once and waits for the timer thread's final notify only while it is
     * still running.
     */
    final void clear(boolean notify)
    {
        synchronized (lock)
        {
            head = null;
            lock.notifyAll();
            try
            {
                if (IncaTimer.isRunning())
                    lock.wait();
            }
            catch (Exception ex) {}
        }
    }
}
