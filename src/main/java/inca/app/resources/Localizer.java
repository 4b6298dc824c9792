package inca.app.resources;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The localization table ("dictionary" resource): maps keys found in server data and
 * configuration to the text of the current language. Text without an entry is shown as it is.
 */
public final class Localizer
{
    private final Hashtable entries = new Hashtable();

    public Localizer()
    {
    }

    /** Reads an int count and that many (UTF key, UTF text) pairs. */
    public final void read(DataInputStream in) throws IOException
    {
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            String key = in.readUTF();
            entries.put(key, in.readUTF());
        }
    }

    public final String localize(String key)
    {
        if (key == null)
        {
            return null;
        }
        String text = (String) entries.get(key);
        return text == null ? key : text;
    }
}
