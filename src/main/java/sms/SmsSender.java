package sms;

import app.core.io.Preferences;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The platform's text-message connection (JSR-120): open a message connection for an address,
 * send a text message to an address through it, close it.
 */
public final class SmsSender implements Preferences
{
    private MessageConnection connection = null;

    public SmsSender()
    {
    }

    /**
     * Opens the connection, e.g. "sms://" for a client connection. An open connection is closed
     * first.
     */
    public final void open(String url) throws IOException
    {
        close();
        connection = (MessageConnection) Connector.open(url);
    }

    /**
     * Sends text to the address url ("sms://+15555550100"); opens a connection for it when none is
     * open.
     */
    public final void send(String url, String text) throws IOException
    {
        if (connection == null)
        {
            open(url);
        }
        TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE, url);
        message.setPayloadText(text);
        connection.send(message);
    }

    public final void close()
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (IOException e)
            {
            }
            connection = null;
        }
    }
}
