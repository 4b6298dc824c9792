package unnamed;

import java.util.Vector;

/**
 * The shared-location entries (ServerProfile) known to the program, in the order they came.
 */
public final class ServerProfiles {
  private static final Vector profiles = new Vector();

  private ServerProfiles() {
  }

  public static void add(ServerProfile p) {
    profiles.addElement(p);
  }

  public static void clear() {
    profiles.removeAllElements();
  }

  public static ServerProfile[] getAll() {
    ServerProfile[] all = new ServerProfile[profiles.size()];
    profiles.copyInto(all);
    return all;
  }

  /** The entry at a position of the list, or null. */
  public static ServerProfile get(int index) {
    return index >= 0 && index < profiles.size() ? (ServerProfile) profiles.elementAt(index) : null;
  }
}
