package app.net;

import app.core.io.Context;
import app.core.io.Writer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.After;

import server.NavServer;

/**
 * Base of the tests that talk to the server stand-in through the program's own request dispatcher.
 */
public abstract class StandInTest
{
    protected HttpServer server;

    /** The platform's default answer to a question: "", 0, false or null. */
    static Object defaultAnswer(Method method)
    {
        Class<?> t = method.getReturnType();
        return t == String.class ? "" : t.isPrimitive() && t != void.class ? Array.get(Array.newInstance(t, 1), 0) : null;
    }

    /** A platform that answers every question with its default. */
    protected static Context defaultContext()
    {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> defaultAnswer(method));
    }

    /**
     * Starts the stand-in on a free port and a fresh dispatcher on it, as at the program's start
     * (an earlier test may have shut one down).
     */
    protected RequestDispatcher startDispatcher(Writer router) throws IOException
    {
        server = NavServer.start(0);
        RequestDispatcher.instance = null;
        RequestDispatcher dispatcher = RequestDispatcher.init(router, new RequestDispatcherTest.HttpSession(),
            "http://127.0.0.1:" + server.getAddress().getPort(), 2, 0, true, false, false);
        dispatcher.debug = false;
        return dispatcher;
    }

    @After
    public void stopStandIn()
    {
        RequestDispatcher.shutdown();
        RequestDispatcher.instance = null;
        server.stop(0);
    }
}
