package inca.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.layout.CodeBufferSet;
import app.line.LineState;
import app.ui.widget.EmulatedDevice;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The guidance stream while the transport is not ready: a lost line (status 3) before any reply
 * was filled holds the lost notice back, and once a reply was filled the next lost line sends the
 * notice (type 0) instead of a plain lost reply (type 1).
 */
public class LostNoticeTest
{
    @Test
    public void heldLostNoticeIsSentOnceAReplyWasFilled() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        RouteListener listener = (RouteListener) Proxy.newProxyInstance(RouteListener.class.getClassLoader(),
            new Class[] {RouteListener.class}, (proxy, method, args) -> null);
        StreamController stream = new SessionController(listener, EmulatedDevice.inertContext(), null, null).link;
        Method prepare = StreamController.class.getDeclaredMethod("prepareReply", Packet.class, LineState.class, boolean.class);
        prepare.setAccessible(true);
        Field requestPending = StreamController.class.getDeclaredField("requestPending");
        requestPending.setAccessible(true);
        // the send queue as setup makes it
        Field sendQueue = StreamController.class.getDeclaredField("sendQueue");
        sendQueue.setAccessible(true);
        sendQueue.set(stream, new CodeBufferSet());
        LineState lost = new LineState();
        lost.status = 3;
        Packet reply = new Packet();

        // the first send of the route, with the line lost and nothing filled yet
        assertFalse((Boolean) prepare.invoke(stream, reply, lost, true));
        // a reply was filled while the line was back (as fillReply marks it)
        requestPending.set(stream, true);
        assertTrue((Boolean) prepare.invoke(stream, reply, lost, false));
        assertEquals(0, reply.getType());
    }
}
