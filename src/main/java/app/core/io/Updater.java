package app.core.io;

import app.map.Tile;

/**
 * Refreshes state as a whole via update(), or for a single tile via update(tile).
 */
public interface Updater
{
    void update();

    void update(Tile tile);
}
