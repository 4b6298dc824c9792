package app.core.io;

/**
 * Takes key/value reports; flush is a separate call from report.
 */
public interface Reporter
{
    public void report(String key, String value);

    public void flush();
}
