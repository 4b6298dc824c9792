package app.location;

import app.core.cell.CellInfo;

/**
 * A source of position fixes read by PositionEngine (implemented by LocationTracker). Fixes are
 * numbered: getFixCount() is how many were published, copyFixInto() copies the latest one and
 * returns that count, so a reader keeps the returned value to see when a new fix arrives.
 */
public interface LocationSource
  {
  /** Starts delivering fixes; the argument is the source's update setting. */
  public void start(int value);

  /** Stops delivering fixes; start can be called again later. */
  public void stop();

  /** Stops for good. */
  public void shutdown();

  /** 0 while the source is not delivering. */
  public int getStatus();

  public int getFixCount();

  public int copyFixInto(CellInfo dest);
  }
