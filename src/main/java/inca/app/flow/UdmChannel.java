package inca.app.flow;

import app.core.io.Message2;
import app.core.io.Sender;
import app.core.io.Writer;
import inca.app.PolarisApp;
import inca.app.message.BatchMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Channel for the user-data (UDM) sync messages of the address book, the session and the SMS
 * sender: sends a message through the engine's request dispatcher and reports back to the sender
 * that gave it: handleUdmMessage when the server answered, handleUdmResult with the error text
 * when the request failed. Each message is reported once.
 */
public final class UdmChannel implements Writer
{
    private final PolarisApp app;
    /** Message -> Sender, for the requests still running. */
    private final Hashtable senders = new Hashtable();

    public UdmChannel(PolarisApp app)
    {
        this.app = app;
    }

    /**
     * Sends message; followUp marks a message sent in answer to an earlier server reply.
     */
    public final void send(Message2 message, Sender sender, boolean followUp)
    {
        if (message == null || sender == null)
        {
            return;
        }
        synchronized (senders)
        {
            senders.put(message, sender);
        }
        PolarisApp.getDispatcher().submit(message, this);
    }

    private Sender take(Message2 message)
    {
        synchronized (senders)
        {
            return (Sender) senders.remove(message);
        }
    }

    public final boolean onResponse(Message2 message, byte code, byte[] data)
    {
        Sender sender = take(message);
        if (sender != null)
        {
            if (message instanceof BatchMessage)
            {
                readUploadReply((BatchMessage) message, data);
            }
            sender.handleUdmMessage(message);
        }
        return true;
    }

    /**
     * The reply to an address-book upload (16), in this project's layout (the original's is not
     * known): int revision, byte count, then per uploaded place, in upload order, the list type the
     * server keeps it as (a long). The address book reads them as total and values.
     */
    private static void readUploadReply(BatchMessage message, byte[] data)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            message.total = in.readInt();
            long[] values = new long[Math.max(1, in.readByte())];
            for (int i = 0; i < values.length && in.available() >= 8; i++)
            {
                values[i] = in.readLong();
            }
            message.values = values;
        }
        catch (IOException e)
        {
        }
    }

    public final void onError(Message2 message, byte code, String text)
    {
        Sender sender = take(message);
        if (sender != null)
        {
            sender.handleUdmResult(message, text);
        }
    }

    public final void onAck(Message2 message, boolean retryable)
    {
    }

    /** A request that ends without an answer or an error is reported as failed without text. */
    public final void onComplete(Message2 message)
    {
        Sender sender = take(message);
        if (sender != null)
        {
            sender.handleUdmResult(message, null);
        }
    }
}
