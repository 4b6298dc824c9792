package inca.app.data;

import app.lookup.BitmapCache;
import app.lookup.DelimTokenizer;
import app.ui.widget.ToolkitImage;

import inca.app.resources.AppConfigProvider;
import inca.app.resources.Country;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The country list ("countries" resource) and the country in use. The file is the one the keypad
 * generation reads (unnamed.CountryList): a short image count, each image as a short length and its
 * PNG bytes; a byte group count; per group a UTF name and a short entry count, each entry as UTF
 * name (the country id, such as "GB--"), UTF map data name, UTF info and a short image index.
 * An entry's code is its id up to the first '-', its flag the image index, and its info holds the
 * point and zoom the map moves to ("latitude,longitude,zoom", millionths of a degree). The first
 * entry is the fallback. current is the country picked by the user or followed from the map;
 * fallback the one used while nothing else is known.
 */
public final class Countries
{
    /** The entries per group, in file order. */
    public Country[][] groups = new Country[0][];
    /** The number of entries over all groups. */
    public int recentCount;
    public Country current;
    public Country fallback;

    public Countries()
    {
    }

    public final void read(DataInputStream in) throws IOException
    {
        for (int i = in.readShort(); i > 0; i--)
        {
            in.skipBytes(in.readShort());
        }
        int groupCount = in.readByte();
        Country[][] read = new Country[groupCount][];
        int total = 0;
        for (int g = 0; g < groupCount; g++)
        {
            in.readUTF();
            int count = in.readShort();
            read[g] = new Country[count];
            for (int i = 0; i < count; i++)
            {
                String id = in.readUTF();
                in.readUTF();
                DelimTokenizer point = new DelimTokenizer(in.readUTF(), ",");
                read[g][i] = new Country(id, new DelimTokenizer(id, "-").nextToken(),
                        Integer.parseInt(point.nextToken()), Integer.parseInt(point.nextToken()),
                        Integer.parseInt(point.nextToken()), g, 0, in.readShort());
            }
            total += count;
        }
        groups = read;
        recentCount = total;
        fallback = total > 0 ? read[0][0] : null;
        if (current == null)
        {
            current = fallback;
        }
    }

    /** The entry whose code or id equals code (ignoring case); null when there is none. */
    private Country find(String code)
    {
        if (code == null || code.length() == 0)
        {
            return null;
        }
        for (int g = 0; g < groups.length; g++)
        {
            for (int i = 0; i < groups[g].length; i++)
            {
                Country entry = groups[g][i];
                if (code.equalsIgnoreCase(entry.code) || code.equalsIgnoreCase(entry.id))
                {
                    return entry;
                }
            }
        }
        return null;
    }

    /** Makes the entry of code current; an unknown code leaves the fallback current. */
    public final void select(String code)
    {
        Country entry = find(code);
        current = entry != null ? entry : fallback;
    }

    /** The flag image of country, or null for the separator entry. */
    public final ToolkitImage getFlag(Country country)
    {
        if (country == null || country.id == null)
        {
            return null;
        }
        return BitmapCache.loadBitmap("/i/countries/flag_" + country.flag + ".png");
    }

    /** The country of the current language, used when neither the map nor the list gives one. */
    public static String getDefaultCode()
    {
        Languages languages = AppConfigProvider.getInstance().getLanguages();
        if (languages != null && languages.current != null)
        {
            return languages.current.defaultCountry;
        }
        return null;
    }
}
