package app.levels;

/**
 * Three threshold levels kept with the persisted settings (AppSettings reads and writes them).
 */
public final class Thresholds
{
    public static int first = 0;
    public static int second = 0;
    public static int third = 0;

    private Thresholds()
    {
    }
}
