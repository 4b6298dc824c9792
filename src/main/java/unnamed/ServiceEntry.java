/*
 * Plain holder that pairs a short code with a display label.
 */
package unnamed;

public final class ServiceEntry {
  public short code;
  public String label;
}
