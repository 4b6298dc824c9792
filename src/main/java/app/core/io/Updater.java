package app.core.io;

import app.map.Tile;

/**
 * Refreshes state as a whole via update, or for a single tile via apply.
 */
public interface Updater
{
    void update();

    void apply(Tile tile);
}
