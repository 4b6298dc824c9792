/*
 * Serves widget styles and single style properties from a table of per-name style specifications
 * supplied at run time. load takes a Hashtable that maps style names to StyleSpec entries and also
 * carries, under the dataInputStream key, the stream those specs read from. Lookups follow a
 * name's parent chain, named by a property on each spec, and some also fall back to the root style
 * stored under the empty name. readStyle merges a fresh Style from up to four such walks, and the
 * typed getters return the first value found or a fixed default.
 */
package app.ui.layout;

import app.ui.widget.FontBase;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;
import app.text.font.BitmapFontBase;
import java.io.DataInputStream;
import java.util.Hashtable;

public final class ResourceLoader extends ConfigStore {
    private DataInputStream dataInput;
    private Hashtable entries;

    /**
     * Lazily creates the shared instance held in the inherited static field; an instance already
     * there is returned unchanged.
     */
    public static ConfigStore getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    protected ResourceLoader() {
    }

    private boolean hasEntries() {
        if (entries != null) {
            return true;
        }
        return false;
    }

    public final void load(Hashtable hashtable) {
        // Clearing first drops the previous stream and table; the new table then serves both as
        // the source of the stream and as the name-to-StyleSpec index.
        clear();
        dataInput = (DataInputStream)hashtable.get("dataInputStream");
        entries = hashtable;
    }

    protected final void clear() {
        dataInput = null;
        entries = null;
    }

    public final Style getDefaultStyle(String name) {
        return readStyle(name, 0);
    }

    public final Style getPressedStyle(String name) {
        return readStyle(name, 1);
    }

    public final Style getFocusedStyle(String name) {
        return readStyle(name, 2);
    }

    public final Style getDisabledStyle(String name) {
        return readStyle(name, 3);
    }

    // merges the named style, then the default state and finally the root style ""
    private synchronized Style readStyle(String name, int state) {
        // A new Style is built on each call. For getPressedStyle("Button") the order is Button and
        // its parents pressed, then Button and its parents default, then the root pressed and
        // default. A null name counts as the root, whose merges then run only once.
        Style style = new Style();
        int mask = 0;
        if (name == null) {
            name = "";
        }
        mask |= mergeStyle(style, name, state, 0, true);
        if (state != 0) {
            // The union of masks from earlier merges is handed to each later merge.
            mask |= mergeStyle(style, name, 0, mask, true);
        }
        if (!name.equals("")) {
            mask |= mergeStyle(style, "", state, mask, true);
            if (state != 0) {
                mergeStyle(style, "", 0, mask, true);
            }
        }
        return style;
    }

    private int mergeStyle(Style style, String name, int state, int mask, boolean inherit) {
        // Walks from the given spec up through its parents, ending at a null name or at a name
        // with no entry in the table.
        do {
            if (name == null) {
                break;
            }
            StyleSpec spec = (StyleSpec)entries.get(name);
            if (spec == null) {
                break;
            }
            mask |= spec.applyTo(style, dataInput, state, mask);
            name = getParentName(name);
        } while (inherit && name != null);
        return mask;
    }

    private String getParentName(String name) {
        // The parent is read with getProperty, which does not inherit this key, so a style's
        // parent comes only from its own spec.
        return (String)getProperty(name, StyleSpec.propertyTypes[6]);
    }

    public final boolean hasDefaultStyle(String name) {
        // Each of these four checks answers false until load has supplied a table.
        if (!hasEntries()) {
            return false;
        }
        return hasStyleFor(name, 0);
    }

    public final boolean hasPressedStyle(String name) {
        if (!hasEntries()) {
            return false;
        }
        return hasStyleFor(name, 1);
    }

    public final boolean hasFocusedStyle(String name) {
        if (!hasEntries()) {
            return false;
        }
        return hasStyleFor(name, 2);
    }

    public final boolean hasDisabledStyle(String name) {
        if (!hasEntries()) {
            return false;
        }
        return hasStyleFor(name, 3);
    }

    private boolean hasStyleFor(String name, int state) {
        if (name == null) {
            name = "";
        }
        StyleSpec spec = (StyleSpec)entries.get(name);
        // A state counts as styled when its mask on the spec is non-zero. The search tries the
        // name, then its parents recursively, then the root, without falling back to the default
        // state.
        if (spec != null && spec.masks[state] != 0) {
            return true;
        }
        name = getParentName(name);
        if (name != null && hasStyleFor(name, state)) {
            return true;
        }
        spec = (StyleSpec)entries.get("");
        if (spec != null && spec.masks[state] != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final synchronized Object getIndexedProperty(String name, int state, int index) {
        StyleSpec spec = null;
        if (name != null) {
            spec = (StyleSpec)entries.get(name);
        }
        if (spec == null) {
            return null;
        }
        Object value = null;
        // A state of -1 skips the named spec and reads straight from the root; a null or unknown
        // name returns null without reaching the root.
        if (state != -1) {
            value = spec.lookupValue(dataInput, state, index);
        }
        if (value == null) {
            spec = (StyleSpec)entries.get("");
            value = spec.lookupValue(dataInput, state, index);
        }
        return value;
    }

    public final Object getProperty(String name, String key) {
        StyleSpec spec = null;
        if (name != null) {
            spec = (StyleSpec)entries.get(name);
        }
        Object value = null;
        String parent;
        // A missing value is looked up on the parent, recursively, except for the parent key
        // itself; an unknown name gives null.
        if (spec != null && (value = spec.getValue(key)) == null && !key.equals(StyleSpec.propertyTypes[6]) && (parent = getParentName(name)) != null) {
            value = getProperty(parent, key);
        }
        return value;
    }

    public final int getIntProperty(String name, String key) {
        Object value = null;
        String previous;
        do {
            value = null;
            if (name != null) {
                value = (StyleSpec)entries.get(name);
            }
            if (key == null) {
                key = StyleSpec.propertyTypes[2];
            }
            if (value != null) {
                value = (Integer)((StyleSpec) (value)).getValue(key);
            }
            if (value != null) {
                return ((Integer) (value)).intValue();
            }
            previous = name;
            // After the last parent the name becomes null, one more pass finds nothing, and the
            // loop ends with 0, the same result as a stored 0.
            name = getParentName(previous);
        } while (previous != null);
        return 0;
    }

    public final boolean getBooleanProperty(String name, String key) {
        StyleSpec spec = null;
        while (name != null) {
            // The search ends with false at the first name that has no entry.
            spec = (StyleSpec)entries.get(name);
            if (spec != null) {
                Boolean value = null;
                if (key == null) {
                    key = StyleSpec.propertyTypes[1];
                }
                if ((value = (Boolean)spec.getValue(key)) != null) {
                    return value.booleanValue();
                }
                name = getParentName(name);
            }
            else return false;
        }
        return false;
    }

    public final int[] getIntArrayProperty(String name, String key) {
        int values[] = null;
        StyleSpec spec = null;
        while (name != null) {
            spec = (StyleSpec)entries.get(name);
            if (spec != null) {
                if (key == null) {
                    key = StyleSpec.propertyTypes[3];
                }
                if (spec != null) {
                    values = (int[])spec.getValue(key);
                }
                if (values != null) {
                    return values;
                }
                name = getParentName(name);
            }
            else return null;
        }
        return null;
    }

    public final int getIntAttribute(String name, String key) {
        StyleSpec spec = null;
        while (true) {
            spec = (StyleSpec)entries.get(name);
            if (spec != null) {
                Integer integer = null;
                if (key == null) {
                    key = StyleSpec.propertyTypes[4];
                }
                if ((integer = (Integer)spec.getValue(key)) != null) {
                    return integer.intValue();
                }
                name = getParentName(name);
                if (name == null) {
                    return 0;
                }
            }
            else return 0;
        }
    }

    public final FontBase getImage(String name, String key) {
        StyleSpec spec = (StyleSpec)entries.get(name);
        if (spec == null) {
            return null;
        }
        if (key == null) {
            key = StyleSpec.propertyTypes[5];
        }
        Object value = spec.getValue(key);
        if (value == null) {
            // Without its own value the style falls back to index 5 of the default state, which
            // getIndexedProperty may take from the root style; a String result is resolved through
            // BitmapFontBase.getFont.
            value = getIndexedProperty(name, 0, 5);
        }
        if (value instanceof String) {
            value = BitmapFontBase.getFont((String) value);
        }
        return (FontBase) value;
    }    
    
}
