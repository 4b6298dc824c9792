/*
 * Holds up to 15 name strings for one key, with count giving the number of filled slots.
 */
package inca.app.cache;

public final class StoredEntry {
    public int count = 0;
    public String[] names = new String[15];
}
