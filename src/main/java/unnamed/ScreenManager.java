package unnamed;

import java.util.Vector;

/**
 * Collects the parameters (ScreenParam) of the server form screen being parsed: a parameter
 * registers itself when its element starts (addParameter) and is closed when the element
 * ends (endParameter).
 */
public final class ScreenManager {
  private static final Vector parameters = new Vector();
  private static ScreenParam open;

  private ScreenManager() {
  }

  public static void addParameter(ScreenParam p) {
    parameters.addElement(p);
    open = p;
  }

  public static void endParameter() {
    open = null;
  }

  /** The parameter whose element is open, or null. */
  public static ScreenParam currentParameter() {
    return open;
  }

  /** Parses a form document (XML) for the controller; see FormParser. */
  public static void parse(CDeckController controller, java.io.DataInputStream in) throws java.io.IOException {
    FormParser.parse(controller, in);
  }

  /** Takes the parameters collected so far and starts a new collection. */
  public static ScreenParam[] takeParameters() {
    ScreenParam[] all = new ScreenParam[parameters.size()];
    parameters.copyInto(all);
    parameters.removeAllElements();
    open = null;
    return all;
  }
}
