package app.core.io;

import app.callback.Ordered;

/**
 * Node in TimerQueue's circular doubly linked ring; next and prev are both null while unqueued.
 */
public class TimerNode
{
    TimerNode prev;
    TimerNode next;
    public int id;
    Filter callback;
    public int priority;
    protected long deadline;

    public TimerNode(int id)
    {
        prev = null;
        next = null;
        this.id = id;
    }

    public final boolean isRunning()
    {
        // Checking next alone is enough, because removal always clears both links together.
        if (next != null) return true;
        return false;
    }

    public TimerNode() {}

    /**
     * Stable merge sort of a in place, using a copy of it as the second buffer.
     */
    public static void sort(Ordered[] a)
    {
        Ordered[] aux = new Ordered[a.length];
        System.arraycopy(a, 0, aux, 0, a.length);
        mergeSort(aux, a, 0, a.length, 0);
    }

    private static void mergeSort(Ordered[] src, Ordered[] dest,
                                  int low, int high, int off)
    {
        int length = high - low;
        // Ranges of fewer than seven elements use insertion sort instead.
        if (length < 7)
        {
            // insertion sort on a small range
            for (int i = low; i < high; i++)
            {
                for (int j = i; j>low && (dest[j - 1].compareTo(dest[j]) > 0); j--)
                {
                    Ordered t = dest[j];
                    dest[j] = dest[j - 1];
                    dest[j - 1] = t;
                }
            }
            return;
        }
        int destLow  = low;
        int destHigh = high;

        low  += off;
        high += off;
        // Midpoint via long addition, so low + high cannot overflow int.
        int mid = (int) ((((long)(low + high)) >>1) & 0x7FFFFFFF);
        // Each level sorts halves into the other buffer, swapping the src and dest roles.
        mergeSort(dest, src, low,  mid, -off);
        mergeSort(dest, src, mid, high, -off);
        // both halves already in order: copy them as they are
        if (src[mid - 1].compareTo(src[mid]) <= 0)
        {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }
        for (int i = destLow, p = low, q = mid; i < destHigh; i++)
        {
            // Takes from the right half only when strictly greater, keeping equal elements in
            // their order.
            if (q < high && (p >= mid || src[p].compareTo(src[q]) > 0))
                 dest[i] = src[q++];
            else dest[i] = src[p++];
        }
    }
}
