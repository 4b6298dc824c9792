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

  /**
   * The entry at a position of the list, or null; its place's text is the entry's name (as an inbox place's is its message's), which the planner and the map show.
   * A found place (type 13) is told by its street, which holds its row's name: a named entry's name stands there.
   */
  public static ServerProfile get(int index) {
    ServerProfile p = index >= 0 && index < profiles.size() ? (ServerProfile) profiles.elementAt(index) : null;
    if (p != null) p.profile.displayText = p.name;
    if (p != null && p.profile.type == 13 && p.name.length() > 0) ((DetailedAddressItem) p.profile).street = p.name;
    return p;
  }

  /** The group (tag 1 value of a type 15 reply) the entries were last registered for. */
  public static int currentGroup;

  /** Empties the list when a new group starts. */
  public static void reset() {
    clear();
  }

  /** Adds an entry the server reports (type 15 reply). */
  public static void register(ServerProfile p) {
    if (p != null) {
      add(p);
    }
  }

  /** Removes the entry at a position of the list. */
  public static void release(int index) {
    if (index >= 0 && index < profiles.size()) {
      profiles.removeElementAt(index);
    }
  }

  /**
   * The position of an entry (an equal one) in the list; an entry not yet in the list is saved at
   * its end first, with its own copy of the place (a list's row is refilled by the list's next answer).
   */
  public static int indexOf(ServerProfile p) {
    int index = profiles.indexOf(p);
    if (index < 0) {
      p.profile = p.profile.duplicate();
      profiles.addElement(p);
      index = profiles.size() - 1;
    }
    return index;
  }
}
