package app.display;

/**
 * Display mode kept with the persisted settings (AppSettings reads and writes it).
 */
public final class DisplayOptions
{
    public static int mode = 0;

    private DisplayOptions()
    {
    }
}
