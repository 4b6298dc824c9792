package app.core.io;

/**
 * Announces a change by method name, passing the translator and content callback.
 */
public interface Notifier
{
    void notifyChange(Translator translator, String method, ContentCallback callback);
}
