package app.core;

import app.map.RouteSegment;
import app.map.TileBlock;
import app.map.TileCache;
import app.map.TileKey;

/**
 * Contract for scheduling, cancelling, finding and costing tile entries, looked up by key, id or
 * route segment.
 */
public interface Scheduler
{
    public boolean scheduleEntry(TileBlock entry);

    public boolean cancelEntry(TileKey key);

    public TileBlock findEntry(RouteSegment element);

    public TileBlock findEntryById(int id);

    public long computeCost(TileCache cache, TileKey[] keys);

    public boolean updateEntry(TileKey key, long time, int count);

    public boolean isReady();
}
