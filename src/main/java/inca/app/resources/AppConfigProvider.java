package inca.app.resources;

import app.core.io.Bundle;
import app.core.io.Context;
import app.ui.layout.StyleSpec;
import app.ui.widget.style.ConfigStore;

import inca.app.data.Countries;
import inca.app.data.InputLanguages;
import inca.app.data.Languages;
import inca.app.data.SensorService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Gives access to the configuration ("customization") and localization ("dictionary") resources
 * and opens resource streams: the copy downloaded into the resource's record store when there is
 * one, else the file bundled with the application. Tables are read on first use and read again
 * after their resource was updated (select) or after reload. The configuration and dictionary
 * tables are kept in a cache (name to table) that can be emptied to free memory.
 */
public final class AppConfigProvider
{
    private static AppConfigProvider instance = null;

    private final Hashtable cache = new Hashtable();
    private Bundle bundle = null;
    private TextResources textResources = null;
    private SoundResources soundResources = null;
    private FontResources fontResources = null;
    private Languages languages = null;
    private Countries countries = null;
    private InputLanguages languageStates = null;
    private SensorService sensor = null;
    private Hashtable theme = null;

    private AppConfigProvider()
    {
    }

    public static synchronized AppConfigProvider getInstance()
    {
        if (instance == null)
        {
            instance = new AppConfigProvider();
        }
        return instance;
    }

    /**
     * Binds the provider to the store that holds the downloaded resources (the platform is not
     * needed by this provider); called once at start, before initialize.
     */
    public static void create(Bundle bundle, Context context)
    {
        AppConfigProvider provider = getInstance();
        ResourceManager.setRecordStore(bundle);
        synchronized (provider)
        {
            provider.bundle = bundle;
        }
    }

    /**
     * Loads the text table (StringTable) and prepares the sound and font loaders; the
     * configuration and dictionary are read on first use.
     */
    public final synchronized void initialize()
    {
        textResources = new TextResources(bundle);
        textResources.load();
        soundResources = new SoundResources(bundle);
        fontResources = new FontResources(bundle);
        cache.clear();
        languageStates = null;
    }

    /** True once the text table is loaded: every message of the program is one of its ids. */
    public final synchronized boolean isValid()
    {
        return textResources != null && textResources.loaded;
    }

    public final synchronized SoundResources getSoundResources()
    {
        return soundResources;
    }

    /** The opener the font classes read their files with. */
    public final synchronized FontResources getFontConfig()
    {
        return fontResources;
    }

    /**
     * The stream of resource file url ("/text.bin") of resource name ("text"); null when neither a
     * downloaded nor a bundled copy exists.
     */
    public static InputStream openResource(String name, String url)
    {
        byte[] data = ResourceManager.readResource(name, url);
        if (data != null)
        {
            return new ByteArrayInputStream(data);
        }
        return AppConfigProvider.class.getResourceAsStream(url);
    }

    public final synchronized ItineraryListAdapter getConfig()
    {
        ItineraryListAdapter config = (ItineraryListAdapter) cache.get("customization");
        if (config == null)
        {
            ItineraryListAdapter table = new ItineraryListAdapter();
            try
            {
                InputStream in = openResource("customization", "/customization.bin");
                if (in != null)
                {
                    DataInputStream data = new DataInputStream(in);
                    table.read(data);
                    data.close();
                }
            }
            catch (Exception e)
            {
                // an unreadable configuration leaves the keys read so far
            }
            config = table;
            cache.put("customization", config);
        }
        return config;
    }

    public final synchronized Localizer getLocalizer()
    {
        Localizer localizer = (Localizer) cache.get("dictionary");
        if (localizer == null)
        {
            Localizer table = new Localizer();
            try
            {
                InputStream in = openResource("dictionary", "/dictionary.bin");
                if (in != null)
                {
                    DataInputStream data = new DataInputStream(in);
                    table.read(data);
                    data.close();
                }
            }
            catch (Exception e)
            {
                // an unreadable dictionary leaves the entries read so far
            }
            localizer = table;
            cache.put("dictionary", localizer);
        }
        return localizer;
    }

    /** The language list; empty when the "languages" resource cannot be read. */
    public final synchronized Languages getLanguages()
    {
        if (languages == null)
        {
            Languages list = new Languages();
            try
            {
                InputStream in = openResource("languages", "/languages.bin");
                if (in != null)
                {
                    DataInputStream data = new DataInputStream(in);
                    list.read(data);
                    data.close();
                }
            }
            catch (Exception e)
            {
                // an unreadable list leaves no languages to pick
            }
            languages = list;
        }
        return languages;
    }

    /**
     * True when a language of the list is in use (one was picked and its resources are here):
     * without it the program cannot go on past the start.
     */
    public final synchronized boolean isLoggedIn()
    {
        return getLanguages().current != null;
    }

    /**
     * The input languages of the text fields, read from the "charset" resource on first use; both
     * are null when it cannot be read.
     */
    public final synchronized InputLanguages getLanguageStates()
    {
        if (languageStates == null)
        {
            InputLanguages states = new InputLanguages();
            try
            {
                InputStream in = openResource("charset", "/charset.bin");
                if (in != null)
                {
                    DataInputStream data = new DataInputStream(in);
                    states.read(data);
                    data.close();
                }
            }
            catch (Exception e)
            {
                // an unreadable list leaves the input languages read so far
            }
            languageStates = states;
        }
        return languageStates;
    }

    public final synchronized boolean hasLanguageStates()
    {
        return getLanguageStates().primary != null;
    }

    /** The cache of configuration tables; emptying it makes them be read again on next use. */
    public final synchronized Hashtable getCache()
    {
        return cache;
    }

    /** The accelerometer when one was started, else null. */
    public final synchronized SensorService getSensor()
    {
        return sensor;
    }

    /**
     * Reads the widget theme ("lwuit" resource): an int count of styles, each a UTF name and its
     * style header (StyleSpec), then the style records, which the specs read later through the
     * stream kept under "dataInputStream" (marked at the start of the records).
     */
    public final synchronized void prepareUi()
    {
        Hashtable table = new Hashtable();
        try
        {
            InputStream in = openResource("lwuit", "/lwuit.bin");
            if (in != null)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0)
                {
                    bytes.write(buffer, 0, read);
                }
                in.close();
                byte[] content = bytes.toByteArray();
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(content));
                int count = data.readInt();
                for (int i = 0; i < count; i++)
                {
                    String name = data.readUTF();
                    StyleSpec spec = new StyleSpec(name);
                    spec.load(data);
                    table.put(name, spec);
                }
                data.mark(content.length);
                table.put("dataInputStream", data);
            }
        }
        catch (Exception e)
        {
            // an unreadable theme leaves the styles read so far
        }
        theme = table;
    }

    /** Hands the theme read by prepareUi to the widget style store. */
    public final synchronized void finishUi()
    {
        if (theme != null)
        {
            ConfigStore.getInstance().load(theme);
            theme = null;
        }
    }

    /** The country list; empty when the "countries" resource cannot be read. */
    public final synchronized Countries getCountries()
    {
        if (countries == null)
        {
            Countries list = new Countries();
            try
            {
                InputStream in = openResource("countries", "/countries.bin");
                if (in != null)
                {
                    DataInputStream data = new DataInputStream(in);
                    list.read(data);
                    data.close();
                }
            }
            catch (Exception e)
            {
                // an unreadable list leaves the groups read so far
            }
            countries = list;
        }
        return countries;
    }

    /**
     * Called when resource name is being replaced by a downloaded copy: its table is read again
     * on next use.
     */
    public final synchronized void select(String name)
    {
        if ("customization".equals(name) || "dictionary".equals(name))
        {
            cache.remove(name);
        }
        else if ("charset".equals(name))
        {
            languageStates = null;
        }
        else if ("languages".equals(name))
        {
            languages = null;
        }
        else if ("countries".equals(name))
        {
            countries = null;
        }
    }

    /**
     * After a language change: drops the configuration and dictionary so they are read again, and
     * reads the text table of the new language.
     */
    public final synchronized void refresh()
    {
        cache.clear();
        if (textResources != null)
        {
            textResources.loaded = false;
            textResources.load();
        }
    }
}
