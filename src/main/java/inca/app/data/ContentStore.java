package inca.app.data;

import app.core.io.Bundle;

/**
 * The store that downloaded content is kept in (the file system bundle of the platform); set once
 * at start-up before anything reads or writes content.
 */
public final class ContentStore
{
    private static Bundle store;

    private ContentStore()
    {
    }

    public static synchronized void init(Bundle bundle)
    {
        store = bundle;
    }
}
