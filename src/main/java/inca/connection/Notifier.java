package inca.connection;

import app.core.io.Message2;
import app.core.io.Writer;
import app.line.LineState;
import app.net.RequestDispatcher;

/**
 * Keep-alive notices of a navigation session: tells the server that the route of the session is
 * still followed (code 2, sent when the idle countdown of the route's cache time runs out) or was
 * taken up again (code 3). A notice is a route message of the session's request in the mode of
 * the code (header only); its replies are not used. The state is the one the notice is about;
 * the header does not carry it.
 */
final class Notifier implements Writer {
    private final SessionController session;
    /** The notice in flight, replaced by the next one. */
    private RouteDataMessage pending;

    Notifier(SessionController session) {
        this.session = session;
    }

    final void send(LineState state, byte code) {
        RouteNode request = session.mainChannel.routeConfig;
        if (request == null) {
            return;
        }
        RequestDispatcher dispatcher = RequestDispatcher.getInstance();
        if (pending != null) {
            dispatcher.cancelRequests(pending, false);
        }
        pending = new RouteDataMessage();
        pending.node = request;
        pending.mode = code;
        dispatcher.submit(pending, this);
    }

    public final void onError(Message2 msg, byte type, String param) {
        if (msg == pending) {
            pending = null;
        }
    }

    public final boolean onResponse(Message2 msg, byte code, byte[] data) {
        return true;
    }

    public final void onAck(Message2 msg, boolean flag) {
    }

    public final void onComplete(Message2 msg) {
        if (msg == pending) {
            pending = null;
        }
    }
}
