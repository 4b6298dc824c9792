package unnamed;

/**
 * Time conversions of the traffic screen: a time in seconds (as the server sends it) to
 * milliseconds.
 */
public final class TimeUtil {
  private TimeUtil() {
  }

  public static long toMillis(long seconds) {
    return seconds * 1000L;
  }
}
