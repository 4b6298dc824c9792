/*
 * Ordering contract that lets implementers compare themselves with another Ordered instance.
 */
package app.callback;

public interface Ordered
  {
  public int compareTo(Ordered obj);
  }
