package inca.app.handler;

import inca.app.flow.ServerSession;

/**
 * One step of the server-driven flow (share-location input, packages, GPS disclaimer). The
 * session attaches the handler it created for a server action and dismisses the previous one
 * before a new one takes over.
 */
public interface UpdateListener
{
    public void attach(ServerSession session);

    public void dismiss();
}
