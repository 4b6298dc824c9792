/*
 * Stand-in for the navigation server, touch program side (app.net.NetworkRequest): reads the
 * request envelope and body, computes the reply chunks from the request and writes them in the
 * framing NetworkRequest.readResponse reads (plain chunks, then the end chunk).
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class TouchService
{
    private TouchService()
    {
    }

    /** The reply being built: its header int and its data chunks in order. */
    static final class Reply
    {
        int header;
        final List<Integer> ids = new ArrayList<Integer>();
        final List<ByteArrayOutputStream> payloads = new ArrayList<ByteArrayOutputStream>();

        /** A new data chunk; the caller writes its payload into the returned stream. */
        DataOutputStream chunk(int id)
        {
            ids.add(id);
            payloads.add(new ByteArrayOutputStream());
            return new DataOutputStream(payloads.get(payloads.size() - 1));
        }
    }

    static void handle(String sid, byte[] body, OutputStream out) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        in.readByte();
        int header = in.readInt();
        int type = in.readByte();
        int sequence = in.readInt();
        in.readBoolean();
        int version = in.readByte();
        in.readBoolean();
        for (int n = in.readUnsignedByte(); n > 0; n--)
        {
            in.readInt();
            in.readUTF();
        }
        Reply reply = new Reply();
        reply.header = header;
        String note = answer(type, in, reply);
        DataOutputStream data = new DataOutputStream(out);
        data.writeByte(0);
        data.writeInt(reply.header);
        StringBuilder sent = new StringBuilder();
        for (int i = 0; i < reply.ids.size(); i++)
        {
            byte[] payload = reply.payloads.get(i).toByteArray();
            data.writeByte(0);
            data.writeByte(reply.ids.get(i));
            data.writeInt(payload.length);
            data.write(payload);
            sent.append(reply.ids.get(i)).append(',');
        }
        data.writeByte(0);
        data.writeByte(1);
        data.writeInt(0);
        data.flush();
        NavServer.log("sid=" + sid + " type " + type + " v" + version + " seq " + sequence
                + (note == null ? "" : " [" + note + "]") + " -> " + sent + "1");
    }

    /** Fills the reply to one request; returns a short note for the log line. */
    static String answer(int type, DataInputStream in, Reply reply) throws IOException
    {
        switch (type)
        {
            default:
                return "unknown type";
        }
    }
}
