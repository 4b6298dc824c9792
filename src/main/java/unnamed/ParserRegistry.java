package unnamed;

/**
 * Holds the listener that receives the elements of the server form document being parsed
 * (one document at a time).
 */
public final class ParserRegistry {
  private static Listener listener;

  private ParserRegistry() {
  }

  public static void setListener(Listener l) {
    listener = l;
  }

  public static void clearListener() {
    listener = null;
  }

  public static Listener getListener() {
    return listener;
  }
}
