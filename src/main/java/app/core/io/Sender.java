package app.core.io;

/**
 * Sends a message with a string parameter, or cancels a given message.
 */
public interface Sender
{
    public void send(Message2 message, String param);

    public void cancel(Message2 message);
}
