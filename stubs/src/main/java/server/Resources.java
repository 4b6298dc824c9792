/*
 * Stand-in for the navigation server: the resource check (request type 11). The server's copy of
 * the program's resources is the program's own bundled files (on the class path), written in the
 * language of the setting `server.language` (default enuk): a resource's version is its bundled
 * `<name>.ver`; for another language the language-dependent ones (text, sounds) carry the language
 * in their version, and a file the server holds in that language (server/<language>/, kept out of
 * the MIDlet jar, for example the French texts) is sent in place of the bundled one. A resource whose version the client does not have is announced in chunk 15
 * and its files are sent, one chunk 16 each.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Resources
{
    private Resources()
    {
    }

    static String answer(DataInputStream in, TouchService.Reply reply) throws IOException
    {
        in.readByte();
        in.readUTF();
        String language = in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readInt();
        int n = in.readShort();
        List<String> names = new ArrayList<String>();
        List<String> versions = new ArrayList<String>();
        for (int i = 0; i < n; i++)
        {
            String name = in.readUTF();
            String has = in.readUTF();
            in.readShort();
            String version = version(name, language);
            if (version != null && !version.equals(has) && !files(name).isEmpty())
            {
                names.add(name);
                versions.add(version);
            }
        }
        DataOutputStream list = reply.chunk(15);
        list.writeShort(names.size());
        for (int i = 0; i < names.size(); i++)
        {
            list.writeUTF(names.get(i));
            list.writeUTF(versions.get(i));
            list.writeShort(0);
        }
        list.writeShort(0);
        for (int i = 0; i < names.size(); i++)
        {
            for (String path : files(names.get(i)))
            {
                InputStream own = NavServer.class.getResourceAsStream("/server/" + language + "/" + path);
                byte[] data = NavServer.readAll(own != null ? own : NavServer.class.getResourceAsStream("/" + path));
                DataOutputStream out = reply.chunk(16);
                out.writeUTF(names.get(i));
                out.writeUTF(path);
                out.writeByte(1);
                out.writeUTF(versions.get(i));
                out.writeInt(data.length);
                out.write(data);
            }
        }
        return "resources " + n + " language " + language + " sent " + names;
    }

    /** The server's version of a resource, or null when it has no copy. */
    static String version(String name, String language) throws IOException
    {
        InputStream in = NavServer.class.getResourceAsStream("/" + name + ".ver");
        if (in == null)
        {
            return null;
        }
        try
        {
            String version = new DataInputStream(in).readUTF();
            boolean bundled = language.equals(System.getProperty("server.language", "enuk"));
            return !bundled && (name.equals("text") || name.equals("sounds")) ? version + "-" + language : version;
        }
        finally
        {
            in.close();
        }
    }

    /** The files a resource is made of: `<name>.bin`, or for sounds the files under s/. */
    static List<String> files(String name)
    {
        List<String> files = new ArrayList<String>();
        if (name.equals("sounds"))
        {
            URL dir = NavServer.class.getResource("/s/sound.bin");
            File[] all = dir == null || !"file".equals(dir.getProtocol()) ? null : new File(dir.getPath()).getParentFile().listFiles();
            if (all != null)
            {
                Arrays.sort(all);
                files.add("s/sound.bin");
                for (File f : all)
                {
                    if (!f.getName().equals("sound.bin"))
                    {
                        files.add("s/" + f.getName());
                    }
                }
            }
        }
        else if (NavServer.class.getResource("/" + name + ".bin") != null)
        {
            files.add(name + ".bin");
        }
        return files;
    }
}
