/*
 * Stand-in for JSR-211 javax.microedition.content on the emulator: the handler side of one
 * class. Invocations delivered to it (Registry.invoke, or the launch arguments, see Registry) wait
 * in a queue until getRequest takes them; the request listener is told of each one.
 */
package javax.microedition.content;

import java.util.Vector;

public class ContentHandlerServer
{
    private final Vector pending = new Vector();
    private RequestListener listener;

    ContentHandlerServer()
    {
    }

    /**
     * The oldest waiting invocation, now active. Without one: null, or with wait set, blocks until
     * one arrives.
     */
    public Invocation getRequest(boolean wait)
    {
        synchronized (pending)
        {
            while (pending.isEmpty())
            {
                if (!wait)
                {
                    return null;
                }
                try
                {
                    pending.wait();
                }
                catch (InterruptedException e)
                {
                    return null;
                }
            }
            Invocation invocation = (Invocation) pending.elementAt(0);
            pending.removeElementAt(0);
            invocation.setStatus(Invocation.ACTIVE);
            return invocation;
        }
    }

    /**
     * Records the final status and tells the invoking registry's response listener. Returns false:
     * the emulator never needs the handler to exit.
     */
    public boolean finish(Invocation invocation, int status)
    {
        invocation.setStatus(status);
        Registry invoker = invocation.invoker;
        if (invoker != null)
        {
            invoker.responseReady();
        }
        return false;
    }

    /**
     * A listener set while invocations are waiting is told at once.
     */
    public void setListener(RequestListener listener)
    {
        boolean waiting;
        synchronized (pending)
        {
            this.listener = listener;
            waiting = !pending.isEmpty();
        }
        if (listener != null && waiting)
        {
            listener.invocationRequestNotify(this);
        }
    }

    void deliver(Invocation invocation)
    {
        RequestListener current;
        synchronized (pending)
        {
            pending.addElement(invocation);
            pending.notifyAll();
            current = listener;
        }
        if (current != null)
        {
            current.invocationRequestNotify(this);
        }
    }
}
