package app.ui.widget;

import java.util.Hashtable;

/**
 * Registry of the text input modes that the text fields offer, filled from the input-mode
 * descriptions of the resources (TextAreaMessage): a mode name with its key table (Integer key
 * code to the characters the key cycles through), whether the mode starts a text with a capital,
 * and the symbols the symbol key offers.
 */
public final class WidgetUtil {
    private static final Hashtable modes = new Hashtable();
    private static final Hashtable firstUpperModes = new Hashtable();
    private static final StringBuffer symbols = new StringBuffer();

    private WidgetUtil() {
    }

    /**
     * Registers (or replaces) the input mode name with its key table. firstUpperCase makes the
     * first letter of a text upper case in that mode.
     */
    public static void addLabel(String name, Hashtable keys, boolean firstUpperCase) {
        modes.put(name, keys);
        if (firstUpperCase) {
            firstUpperModes.put(name, Boolean.TRUE);
        } else {
            firstUpperModes.remove(name);
        }
    }

    /** Adds c to the symbols offered by the symbol key unless it is there already. */
    public static void checkSymbol(char c) {
        for (int i = 0; i < symbols.length(); i++) {
            if (symbols.charAt(i) == c) {
                return;
            }
        }
        symbols.append(c);
    }

    /** The registered input modes: mode name to its key table. */
    public static Hashtable getModeTable() {
        return modes;
    }

    /** The key table registered for the mode name, or null. */
    public static Hashtable getModeKeys(String name) {
        return (Hashtable) modes.get(name);
    }

    public static boolean isFirstUpperCase(String name) {
        return firstUpperModes.containsKey(name);
    }

    /** The registered symbols, in the order they were added. */
    public static String getSymbols() {
        return symbols.toString();
    }
}
