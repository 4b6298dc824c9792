package inca.app.resources;

import app.core.io.Bundle;
import app.core.io.Context;

import inca.app.data.Countries;
import inca.app.data.Languages;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Gives access to the configuration ("customization") and localization ("dictionary") resources
 * and opens resource streams: the copy downloaded into the resource's record store when there is
 * one, else the file bundled with the application. Tables are read on first use and read again
 * after their resource was updated (select) or after reload.
 */
public final class AppConfigProvider
{
    private static AppConfigProvider instance = null;

    private ItineraryListAdapter config = null;
    private Localizer localizer = null;
    private Bundle bundle = null;
    private TextResources textResources = null;
    private SoundResources soundResources = null;
    private FontResources fontResources = null;
    private Languages languages = null;
    private Countries countries = null;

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
        config = null;
        localizer = null;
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
        }
        return config;
    }

    public final synchronized Localizer getLocalizer()
    {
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
        if ("customization".equals(name))
        {
            config = null;
        }
        else if ("dictionary".equals(name))
        {
            localizer = null;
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
        config = null;
        localizer = null;
        if (textResources != null)
        {
            textResources.loaded = false;
            textResources.load();
        }
    }
}
