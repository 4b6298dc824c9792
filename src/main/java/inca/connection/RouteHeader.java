package inca.connection;

/**
 * One constraint of a route request (RequestFlags.headers): its kind, a count and whether it is
 * in force. Written by RouteDataMessage as byte kind, short count, boolean valid.
 */
public final class RouteHeader {
    public byte kind;
    public short count;
    public boolean valid;
}
