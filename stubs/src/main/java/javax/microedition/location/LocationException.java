/*
 * Stand-in for JSR-179 javax.microedition.location on the emulator: thrown when no location
 * provider can be had.
 */
package javax.microedition.location;

public class LocationException extends Exception
{
    public LocationException()
    {
    }

    public LocationException(String message)
    {
        super(message);
    }
}
