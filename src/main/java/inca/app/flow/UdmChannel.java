package inca.app.flow;

import app.core.io.ServerMessage;
import app.core.io.Sender;
import app.core.io.Writer;
import app.location2.LocationItem;
import inca.app.PolarisApp;
import inca.app.message.BatchMessage;
import inca.app.message.ListMessage;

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
    public final void send(ServerMessage message, Sender sender, boolean followUp)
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

    private Sender take(ServerMessage message)
    {
        synchronized (senders)
        {
            return (Sender) senders.remove(message);
        }
    }

    public final boolean onResponse(ServerMessage message, byte code, byte[] data)
    {
        Sender sender = take(message);
        if (sender != null)
        {
            if (message instanceof BatchMessage)
            {
                readUploadReply((BatchMessage) message, data);
            }
            else if (message instanceof ListMessage)
            {
                readSyncReply((ListMessage) message, data);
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

    /**
     * The reply to a sync or an SMS acknowledgement (15), in this project's layout (the original's
     * is not known), per kind as the address book and the SMS sender read it: byte n, then n times
     * byte kind, int count (kind 1 the address-book revision, kind 7 the last SMS id), byte
     * removed + removed x long place id (times, count in offsets), byte added + added x place
     * (kind 7 the received links, else nodes; count in flags). The readers take times and nodes
     * from index 0 for the address book's kind, so kind 7 (its links alone) leaves them.
     */
    private static void readSyncReply(ListMessage message, byte[] data)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0, n = in.readByte(); i < n && i < message.kinds.length; i++)
            {
                message.kinds[i] = in.readByte();
                message.counts[i] = in.readInt();
                long[] removed = new long[message.offsets[i] = in.readByte()];
                for (int j = 0; j < removed.length; j++)
                {
                    removed[j] = in.readLong();
                }
                LocationItem[] places = new LocationItem[message.flags[i] = in.readByte()];
                for (int j = 0; j < places.length; j++)
                {
                    places[j] = new LocationItem();
                    places[j].readFrom(in);
                }
                if (message.kinds[i] == 7)
                {
                    message.links = places;
                }
                else
                {
                    message.times = removed;
                    message.nodes = places;
                }
            }
        }
        catch (IOException e)
        {
        }
    }

    public final void onError(ServerMessage message, byte code, String text)
    {
        Sender sender = take(message);
        if (sender != null)
        {
            sender.handleUdmResult(message, text);
        }
    }

    public final void onAck(ServerMessage message, boolean retryable)
    {
    }

    /** A request that ends without an answer or an error is reported as failed without text. */
    public final void onComplete(ServerMessage message)
    {
        Sender sender = take(message);
        if (sender != null)
        {
            sender.handleUdmResult(message, null);
        }
    }
}
