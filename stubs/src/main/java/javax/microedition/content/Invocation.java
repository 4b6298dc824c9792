/*
 * Stand-in for JSR-211 javax.microedition.content on the emulator: a request to a content
 * handler with its arguments. On the emulator a handler's ID is its class name (see Registry).
 */
package javax.microedition.content;

public class Invocation
{
    public static final int INIT = 1;
    public static final int ACTIVE = 2;
    public static final int OK = 5;

    private String[] args = new String[0];
    private String id;
    private int status = INIT;

    /** The registry that invoked this request, told when it is finished; null for a launch request. */
    Registry invoker;

    public Invocation()
    {
    }

    public String[] getArgs()
    {
        return args;
    }

    public void setArgs(String[] args)
    {
        this.args = args == null ? new String[0] : args;
    }

    public String getID()
    {
        return id;
    }

    public void setID(String id)
    {
        this.id = id;
    }

    public int getStatus()
    {
        return status;
    }

    void setStatus(int status)
    {
        this.status = status;
    }
}
