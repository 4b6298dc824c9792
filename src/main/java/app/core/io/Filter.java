package app.core.io;

/**
 * IncaTimer callback: returning true from isAccepted puts the timer node back for another period.
 */
public interface Filter
{
    public boolean isAccepted(int tag);
}
