/*
 * Stand-in for the navigation server, keypad program side: server pages. The first page comes with
 * the resource check (request 11: the stores the program keeps and their versions; reply 15 names
 * the stores whose version differs from the server's, then one 16 per file): when the setting
 * `server.pages` gives the server pages (the main page's title), store "cdeck" holds "main.xml",
 * whose rows ask the server for its other pages; without it the store is empty. A page request
 * (25: the page address and the form's fields; reply 26: the address, its images and the page
 * document) is answered with a page that lists the fields the form sent, so each submission shows
 * what the server got; a search without a text is refused.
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

    /** 11: the resource check; the pages of store "cdeck" are sent (or taken away) when the program's version differs. */
    static String resources(DataInputStream in, KeypadReply reply) throws IOException
    {
        in.readByte();
        in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readInt();
        int n = in.readShort();
        String title = System.getProperty("server.pages", "");
        byte[] page = main(title).getBytes("UTF-8");
        String version = title.length() == 0 ? "" : Integer.toHexString(java.util.Arrays.hashCode(page));
        boolean send = false;
        for (int i = 0; i < n; i++)
        {
            String name = in.readUTF();
            String has = in.readUTF();
            in.readShort();
            send |= name.equals("cdeck") && !version.equals(has);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream list = new DataOutputStream(bytes);
        list.writeShort(send ? 1 : 0);
        if (send)
        {
            list.writeUTF("cdeck");
            list.writeUTF(version);
            list.writeShort(1);
        }
        list.writeShort(0);
        reply.block(15, bytes.toByteArray());
        if (send && version.length() > 0)
        {
            bytes.reset();
            list.writeUTF("cdeck");
            list.writeUTF("cdeck/main.xml");
            list.writeByte(1);
            list.writeUTF(version);
            list.writeInt(page.length);
            list.write(page);
            reply.block(16, bytes.toByteArray());
        }
        return !send ? "pages up to date" : version.length() > 0 ? "pages sent (version " + version + ")" : "pages taken away";
    }

    /** The main page: a search field and rows that ask for the server's pages, open its help in the browser or the GPS info screen. */
    private static String main(String title)
    {
        return "<screen><title>" + xml(title) + "</title><items>"
            + "<item type=\"textbox\" key=\"query\" text=\"\"/>"
            + "<item type=\"listitem\" key=\"search\" text=\"Search\" actiontype=\"4\" target=\"search\"/>"
            + "<item type=\"listitem\" key=\"weather\" text=\"Weather\" actiontype=\"4\" target=\"weather\"/>"
            + "<item type=\"listitem\" key=\"traffic\" text=\"Traffic news\" actiontype=\"4\" target=\"traffic\"/>"
            + "<item type=\"listitem\" key=\"help\" text=\"Help\" actiontype=\"15\" target=\"http://127.0.0.1:" + NavServer.port + "/help\"/>"
            + "<item type=\"listitem\" key=\"gps\" text=\"GPS info\" actiontype=\"19\" target=\"\"/>"
            + "</items>" + BACK + "</screen>";
    }

    /** The pages' menu: the back command. */
    private static final String BACK = "<menucommands count=\"1\"><command label=\"Back\" actiontype=\"1\"/></menucommands>";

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
                case 4:
                    value = in.readUTF();
                    if (url.equals("search") && key.equals("query") && value.trim().length() == 0)
                    {
                        reply.error(-3, "Type what to search for");
                        return "page search without a text";
                    }
                    break;
                case 5:
                    KeypadPlaces.Item it = KeypadPlaces.Item.read(in);
                    value = it.lat / 1e6 + ", " + it.lon / 1e6;
                    break;
                default:
                    reply.error(-3, "Unreadable field " + key);
                    return "page " + url + ": field type " + type + " unknown";
            }
            items.append("<item type=\"text\" key=\"").append(xml(key)).append("\" text=\"").append(xml(key + ": " + value)).append("\"/>");
        }
        String document = "<screen><title>" + xml(url) + "</title><items>" + items
            + "</items>" + BACK + "</screen>";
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
