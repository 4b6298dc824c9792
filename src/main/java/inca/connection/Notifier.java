package inca.connection;

import app.core.io.ServerMessage;
import app.core.io.Writer;
import app.location2.LocationItem;
import app.line.LineState;
import app.net.RequestDispatcher;

/**
 * Notices of a navigation session to the server. Code 2 is a traffic update (sent when the idle
 * countdown of the route's cache time runs out, or by the guidance screen's update button): a new
 * route request for the route's alternatives from the current position, in the traffic
 * alternative direction (12), whose answer the session hands to the route listener. Code 3 tells
 * that the route was taken up again: a route message of the session's request in mode 3 (header
 * only); its replies are not used. The state is the one the notice is about; the header does not
 * carry it.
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
        if (code == 2) {
            session.submitRequest(new LocationItem((byte) 19), request.destination, request.options, (byte) 12, request.label);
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

    public final void onError(ServerMessage msg, byte type, String param) {
        if (msg == pending) {
            pending = null;
        }
    }

    public final boolean onResponse(ServerMessage msg, byte code, byte[] data) {
        return true;
    }

    public final void onAck(ServerMessage msg, boolean flag) {
    }

    public final void onComplete(ServerMessage msg) {
        if (msg == pending) {
            pending = null;
        }
    }
}
