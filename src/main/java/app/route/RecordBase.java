/*
 * Base record with mode and state; its constructor calls the subclass reset.
 */
package app.route;

public abstract class RecordBase
  {
  public byte mode;
  public int state;

  public RecordBase()
    {
    state = 0;
    reset();
    }

  public abstract void reset();
  }
