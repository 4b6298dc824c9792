package app.core;

public final class EmptyStrings
{
    /**
     * Shared zero-length array, usable wherever an empty String[] is needed without allocating
     * one.
     */
    public static final String[] EMPTY = {};
}
