package app.core.io;

/**
 * Sends a message with a string parameter, or cancels a given message.
 */
public interface Sender
{
    public void handleUdmResult(ServerMessage message, String param);

    public void handleUdmMessage(ServerMessage message);
}
