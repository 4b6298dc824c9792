package app.core.io;

import java.io.InputStream;

/**
 * Opens an input stream chosen by an int argument; passed to Context.openAudio.
 */
public interface StreamSource
{
    InputStream openSource(int arg);
}
