package inca.app.resources;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The application configuration ("customization" resource): string values by key, read as
 * booleans, numbers, lists or widget sets. A missing key reads as false, 0 or "".
 */
public final class ItineraryListAdapter
{
    private final Hashtable values = new Hashtable();

    public ItineraryListAdapter()
    {
    }

    /**
     * Reads an int count and that many (UTF key, UTF value) pairs; later pairs replace earlier
     * ones.
     */
    public final void read(DataInputStream in) throws IOException
    {
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            String key = in.readUTF();
            values.put(key, in.readUTF());
        }
    }

    public final void put(String key, String value)
    {
        values.put(key, value);
    }

    /** The value of key in the application configuration. */
    public static String getDefault(String key)
    {
        return AppConfigProvider.getInstance().getConfig().getString(key);
    }

    public final String getString(String key)
    {
        String value = (String) values.get(key);
        return value == null ? "" : value;
    }

    /** "true", "1" and "yes" (any case) are true. */
    public final boolean getBoolean(String key)
    {
        String value = getString(key).trim();
        return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes");
    }

    public final boolean isEnabled(String key)
    {
        return getBoolean(key);
    }

    /** 0 for a missing or non-numeric value. */
    public final int getInt(String key)
    {
        try
        {
            return Integer.parseInt(getString(key).trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public final byte getByte(String key)
    {
        return (byte) getInt(key);
    }

    /** The value split at separator; an empty value gives an empty array. */
    public final String[] getList(String key, String separator)
    {
        return split(getString(key), separator);
    }

    /**
     * The widget set stored under name: widgets separated by ';', each a ','-separated list of
     * PROPERTY=value pairs (CLASS names the widget class). Null when the set is missing.
     */
    public final Hashtable[] getWidgetSet(String name)
    {
        if (name == null || getString(name).length() == 0)
        {
            return null;
        }
        String[] widgets = getList(name, ";");
        Hashtable[] result = new Hashtable[widgets.length];
        for (int i = 0; i < widgets.length; i++)
        {
            result[i] = new Hashtable();
            String[] props = split(widgets[i], ",");
            for (int j = 0; j < props.length; j++)
            {
                int eq = props[j].indexOf('=');
                if (eq > 0)
                {
                    result[i].put(props[j].substring(0, eq).trim(), props[j].substring(eq + 1).trim());
                }
            }
        }
        return result;
    }

    private static String[] split(String text, String separator)
    {
        Vector parts = new Vector();
        if (text.length() > 0)
        {
            int start = 0;
            int end;
            while ((end = text.indexOf(separator, start)) >= 0)
            {
                parts.addElement(text.substring(start, end));
                start = end + separator.length();
            }
            parts.addElement(text.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
