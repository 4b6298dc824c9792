/*
 * Base class for the twitter handlers: it parses each server reply and routes it. A reply of type
 * 3 carries an error code that goes to onErrorCode, and any other type goes to the subclass's
 * onResponse. Unparsable data shows dialog 22. A transport error shows dialog 22 only when
 * onFailure returns false.
 */
package inca.app.flow;

import app.core.io.ServerMessage;
import app.core.io.Writer;
import app.route.RouteItem;
import inca.parking.request.ResponseParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public abstract class TwitterResponseHandler
        implements Writer {
    public final void onComplete(ServerMessage message) {
    }


    /**
     * Subclasses return true from onFailure when they have already reported the failure
     * themselves.
     */
    public final void onError(ServerMessage message, byte error, String param) {
        boolean handled;
        if (!(handled = onFailure())) {
            RouteItem.showDialog(22);
        }
    }


    public final void onAck(ServerMessage message, boolean success) {
    }


    public boolean onResponse(ServerMessage message, byte mediaType, byte[] data) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        ResponseParser params = new ResponseParser();
        boolean state;
        if ((state = params.parse(dis))) {
            // response_type must be numeric, since parseInt throws otherwise.
            int requestType = Integer.parseInt(params.getString("response_type"));

            if (requestType == 3) {
                int errorType = Integer.parseInt(params.getString("error_message"));
                // Subclasses return true when they have shown the error, which stops a second
                // dialog here.
                if (!onErrorCode(errorType)) {
                    RouteItem.showDialog(errorType);
                }
                return false;
            }
            onResponse(requestType, params);
        } else {
            RouteItem.showDialog(22);
        }
        return false;
    }

    public abstract void onResponse(int requestType, ResponseParser params);

    public boolean onErrorCode(int errorType) {
        return false;
    }

    public boolean onFailure() {
        return false;
    }
}
