/*
 * Counter record; reset, run by RecordBase's constructor, zeroes the counts and sets last to -1.
 */
package app.route;

public class StatsRecord extends RecordBase
  {
  public int total;
  public int hits;
  public int last;

  public StatsRecord()
    {
    super();
    }

  public final void reset()
    {
    total = 0;
    hits = 0;
    last = -1;
    }
  }
