package app.core;

import app.core.io.Config;
import app.map.RouteSegment;
import app.map.Tile;

/**
 * Worker lifecycle (start, stop, reset) plus queries for results, elapsed time, retries, priority
 * and completion.
 */
public interface Worker
{
    public void start();

    public void handleResult(Tile tile);

    public void stop();

    public Tile[] fetchResults(RouteSegment element);

    public long getElapsedTime();

    public int getRetryCount();

    public int getPriority();

    public boolean isFinished();

    public void applyConfig(Config config);

    public void reset();
}
