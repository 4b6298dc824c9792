package inca.app.data;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The language list ("languages" resource) and the language in use. The file holds an int count
 * and per entry (UTF code, UTF name, boolean standard, UTF long name, UTF short name, UTF place
 * name, UTF default country, UTF first and second input language, int alias count, that many UTF
 * aliases), then the int index of the current language (-1 for none).
 */
public final class Languages
{
    public Language[] entries = new Language[0];
    public Language current;

    public Languages()
    {
    }

    public final void read(DataInputStream in) throws IOException
    {
        int count = in.readInt();
        Language[] read = new Language[count];
        for (int i = 0; i < count; i++)
        {
            Language entry = new Language();
            entry.code = in.readUTF();
            entry.name = in.readUTF();
            entry.standard = in.readBoolean();
            entry.longName = in.readUTF();
            entry.shortName = in.readUTF();
            entry.placeName = in.readUTF();
            entry.initialPlaceName = entry.placeName;
            entry.defaultCountry = in.readUTF();
            entry.firstLanguage = in.readUTF();
            entry.secondLanguage = in.readUTF();
            int aliasCount = in.readInt();
            if (aliasCount > 0)
            {
                entry.aliases = new String[aliasCount];
                for (int j = 0; j < aliasCount; j++)
                {
                    entry.aliases[j] = in.readUTF();
                }
            }
            read[i] = entry;
        }
        entries = read;
        int index = in.readInt();
        current = index >= 0 && index < count ? read[index] : null;
    }

    /** Makes the entry of code (ignoring case) current; an unknown code leaves current as it is. */
    public final void select(String code)
    {
        if (code == null)
        {
            return;
        }
        for (int i = 0; i < entries.length; i++)
        {
            if (code.equalsIgnoreCase(entries[i].code))
            {
                current = entries[i];
                return;
            }
        }
    }

    /** Brings the place name of the current language back to the one read from the list. */
    public final void reset()
    {
        if (current != null)
        {
            current.placeName = current.initialPlaceName;
        }
    }
}
