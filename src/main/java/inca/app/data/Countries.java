package inca.app.data;

import app.lookup.BitmapCache;
import app.ui.widget.Image2;

import inca.app.resources.AppConfigProvider;
import inca.app.resources.Country;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The country list ("countries" resource) and the country in use. The file holds an int count of
 * groups; per group an int count of entries, each as (UTF id, UTF code, int latitude, int longitude,
 * int zoom, int mcc, int flag); then the UTF code of the fallback country (empty for none).
 * current is the country picked by the user or followed from the map; fallback the one used while
 * nothing else is known.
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
        int groupCount = in.readInt();
        Country[][] read = new Country[groupCount][];
        int total = 0;
        for (int g = 0; g < groupCount; g++)
        {
            int count = in.readInt();
            read[g] = new Country[count];
            for (int i = 0; i < count; i++)
            {
                String id = in.readUTF();
                String code = in.readUTF();
                int latitude = in.readInt();
                int longitude = in.readInt();
                int zoom = in.readInt();
                int mcc = in.readInt();
                int flag = in.readInt();
                read[g][i] = new Country(id, code, latitude, longitude, zoom, g, mcc, flag);
            }
            total += count;
        }
        groups = read;
        recentCount = total;
        fallback = find(in.readUTF());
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
    public final Image2 getFlag(Country country)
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
