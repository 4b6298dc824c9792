package app.core.io;

/**
 * Target handed over together with a Translator when content-handler invocations are registered
 * (Context.setCallbacks, Notifier.notifyChange). The receivers only keep it; nothing is called on it.
 */
public interface ContentCallback
{
}
