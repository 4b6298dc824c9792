package app.core.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base for resources read from a stream at path; subclasses open the stream and parse its
 * contents.
 */
public abstract class ResourceLoader
{
    public static final String[] RESOURCE_DIRS = {
        "text", "images", "sounds", "languages", "countries",
        "charset", "fonts", "ctemplate", "customization",
        "carousel", "dictionary", "lwuit"
    };

    protected Bundle source;
    public String name;
    protected String path;
    public boolean loaded;

    protected ResourceLoader(Bundle source)
    {
        loaded = false;
        this.source = source;
    }

    /**
     * Returns at once when already loaded; a null stream or any exception leaves loaded false, so
     * a later call tries again.
     */
    public boolean load()
    {
        if (loaded) return true;

        try
        {
            DataInputStream input = null;
            InputStream stream = openStream(path);
            String msg = "Loading " + path;

            if (stream != null)
            {
                input = new DataInputStream(stream);
                try
                {
                    readData(input);
                }
                finally
                {
                    input.close();
                }
                // Set only after readData and close have both returned.
                loaded = true;
            }
        }
        catch (Exception ex) {}

        return loaded;
    }

    public abstract InputStream openStream(
                           String path);

    protected abstract void readData(DataInputStream input)
                                     throws IOException;

    public void unload()
    {
    }
}
