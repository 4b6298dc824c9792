/*
 * Stand-in for the navigation server, keypad program side: server pages (request 25: the page
 * address and the form's fields; reply 26: the address, its images and the page document). The
 * page answered lists the fields the form sent, so each submission shows what the server got.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class KeypadForms
{
    private KeypadForms()
    {
    }

    static String submit(DataInputStream in, KeypadReply reply) throws IOException
    {
        String url = in.readUTF();
        int n = in.readShort();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < n; i++)
        {
            String key = in.readUTF();
            int type = in.readByte();
            String value;
            switch (type)
            {
                case 0: value = String.valueOf(in.readInt()); break;
                case 1: value = String.valueOf(in.readBoolean()); break;
                case 2: value = String.valueOf(in.readShort()); break;
                case 3: value = String.valueOf(in.readByte()); break;
                case 4: value = in.readUTF(); break;
                case 5:
                    KeypadPlaces.Item it = KeypadPlaces.Item.read(in);
                    value = it.lat / 1e6 + ", " + it.lon / 1e6;
                    break;
                default:
                    reply.error(-1, "Unreadable field " + key);
                    return "page " + url + ": field type " + type + " unknown";
            }
            items.append("<item type=\"text\" text=\"").append(xml(key + ": " + value)).append("\"/>");
        }
        String document = "<screen title=\"" + xml(url) + "\"><items>" + items
            + "</items><menucommands></menucommands></screen>";
        byte[] doc = document.getBytes("UTF-8");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(url);
        out.writeShort(0);
        out.writeInt(doc.length);
        out.write(doc);
        reply.block(26, bytes.toByteArray());
        return "page " + url + " with " + n + " field(s)";
    }

    private static String xml(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
