package app.ui.widget;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The device keyboard as the text input sees it: the key mappings of the input modes, whether the
 * keyboard's own (platform) input is enabled and the input language it is set to. The engine sets
 * it up at login from the primary input language.
 */
public final class Keyboard {
    private static boolean enabled = true;
    private static String language;

    private Keyboard() {
    }

    /**
     * Copies the entries of mappings (mode name to key table) into table. An entry of a mode that
     * table already has replaces it only when replace is set.
     */
    public static void loadMappings(Hashtable table, Hashtable mappings, boolean replace) {
        for (Enumeration e = mappings.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            if (replace || !table.containsKey(key)) {
                table.put(key, mappings.get(key));
            }
        }
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** The input language (TextAreaMessage.getId) the keyboard is set to. */
    public static void setLanguage(String id) {
        language = id;
    }
}
