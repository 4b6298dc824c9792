/*
 * Stand-in for JSR-211 javax.microedition.content on the emulator. One Registry and one
 * ContentHandlerServer per class name; a handler's ID is its class name, so invoke(invocation)
 * delivers to getServer(invocation.getID()).
 * Launch argument: if the system property stub.content.args is set, the first server created
 * receives an invocation carrying it as its one argument, as if the MIDlet had been started
 * through the content handler, e.g. -Dstub.content.args="APP_ID=me|ACTION=SEARCH|CITY=Delft".
 */
package javax.microedition.content;

import java.util.Hashtable;

public class Registry
{
    private static final Hashtable registries = new Hashtable();
    private static final Hashtable servers = new Hashtable();
    private static boolean launched;

    private ResponseListener listener;

    private Registry()
    {
    }

    public static Registry getRegistry(String classname)
    {
        synchronized (registries)
        {
            Registry registry = (Registry) registries.get(classname);
            if (registry == null)
            {
                registry = new Registry();
                registries.put(classname, registry);
            }
            return registry;
        }
    }

    public static ContentHandlerServer getServer(String classname)
    {
        ContentHandlerServer server;
        Invocation launch = null;
        synchronized (servers)
        {
            server = (ContentHandlerServer) servers.get(classname);
            if (server != null)
            {
                return server;
            }
            server = new ContentHandlerServer();
            servers.put(classname, server);
            String args = System.getProperty("stub.content.args");
            if (!launched && args != null)
            {
                launch = new Invocation();
                launch.setID(classname);
                launch.setArgs(new String[] {args});
            }
            launched = true;
        }
        if (launch != null)
        {
            server.deliver(launch);
        }
        return server;
    }

    public void setListener(ResponseListener listener)
    {
        this.listener = listener;
    }

    /**
     * Hands the invocation to the server of the class named by its ID. Returns false: the caller
     * never needs to exit first.
     */
    public boolean invoke(Invocation invocation)
    {
        invocation.invoker = this;
        getServer(invocation.getID()).deliver(invocation);
        return false;
    }

    void responseReady()
    {
        ResponseListener current = listener;
        if (current != null)
        {
            current.invocationResponseNotify(this);
        }
    }
}
