package app.route;

/**
 * Iterator interface for traversing route data as a sequence of segments.
 * <p>
 * Call {@link #hasNext()} to check for available segments, then
 * {@link #getStart()}, {@link #getEnd()}, and {@link #getCurrent()} to read
 * the current segment before calling {@link #advance()} to move to the next one.
 *
 * @see RouteWalker
 */
public interface SegmentIterator {
  /** Returns true if there is another segment available. */
  public boolean hasNext();

  /** Returns the current segment value. */
  public int getCurrent();

  /** Returns the start value if the current segment is the first one. */
  public int getStart();

  /** Returns the end value if the current segment is the last one. */
  public int getEnd();

  /** Advances to the next segment. */
  public void advance();
}
