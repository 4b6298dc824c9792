package app.ui.widget.style;

import app.ui.widget.FontBase;
import app.ui.widget.skin.Renderer;
import java.util.Hashtable;

/**
 * The theme store: per-state styles and custom properties by style name, plus the current
 * look-and-feel renderer. The implementation (app.ui.layout.ResourceLoader) reads them from the
 * loaded theme; this base adds the accessor names callers use.
 *
 * State codes: 0 default, 1 pressed, 2 focused, 3 disabled. A null key means the default key of
 * the value's type.
 */
public abstract class ConfigStore {
    protected static ConfigStore instance;

    private Renderer skin;
    private boolean mirrored;

    /** The store in use; created on first use. */
    public static ConfigStore getInstance() {
        return app.ui.layout.ResourceLoader.getInstance();
    }

    public static ConfigStore get() {
        return getInstance();
    }

    public static ConfigStore getStore() {
        return getInstance();
    }

    // ------------------------------------------------------------------ implementation

    /** Replaces the theme with the given one (style name -> spec, plus its data stream). */
    public abstract void load(Hashtable theme);

    /** Drops the theme. */
    protected abstract void clear();

    public abstract Style getDefaultStyle(String name);

    public abstract Style getPressedStyle(String name);

    public abstract Style getFocusedStyle(String name);

    public abstract Style getDisabledStyle(String name);

    public abstract boolean hasDefaultStyle(String name);

    public abstract boolean hasPressedStyle(String name);

    public abstract boolean hasFocusedStyle(String name);

    public abstract boolean hasDisabledStyle(String name);

    /** Style attribute index (0 width .. 11 clip) of a style in a state. */
    public abstract Object getIndexedProperty(String name, int state, int index);

    public abstract Object getProperty(String name, String key);

    public abstract int getIntProperty(String name, String key);

    public abstract boolean getBooleanProperty(String name, String key);

    public abstract int[] getIntArrayProperty(String name, String key);

    /** A colour property. */
    public abstract int getIntAttribute(String name, String key);

    /** A font property. */
    public abstract FontBase getImage(String name, String key);

    // ------------------------------------------------------------------ caller names

    public int getInt(String name, String key) {
        return getIntProperty(name, key);
    }

    public int getIntValue(String name, String key) {
        return getIntProperty(name, key);
    }

    public int getColor(String name, String key) {
        return getIntAttribute(name, key);
    }

    public int getValue(String name, String key) {
        return getIntAttribute(name, key);
    }

    public FontBase getFont(String name, String key) {
        return getImage(name, key);
    }

    public FontBase getObject(String name, String key) {
        return getImage(name, key);
    }

    public String getString(String name, String key) {
        return (String) getProperty(name, key);
    }

    public boolean getBoolean(String name, String key) {
        return getBooleanProperty(name, key);
    }

    public int[] getIntArray(String name, String key) {
        return getIntArrayProperty(name, key);
    }

    public Object lookup(String name, int state, int index) {
        return getIndexedProperty(name, state, index);
    }

    public Object get(String name, int state, int index) {
        return getIndexedProperty(name, state, index);
    }

    public Object getByte(String name, int state, int index) {
        return getIndexedProperty(name, state, index);
    }

    public Object getResource(String name, int state, int index) {
        return getIndexedProperty(name, state, index);
    }

    public Object loadImage(String name, int state, int index) {
        return getIndexedProperty(name, state, index);
    }

    public Object getValues(String name, int state, int index) {
        return getIndexedProperty(name, state, index);
    }

    public Style lookup(String name) {
        return getDefaultStyle(name);
    }

    public Style getInsets(String name) {
        return getDefaultStyle(name);
    }

    public Style getSkin(String name) {
        return getDefaultStyle(name);
    }

    // ------------------------------------------------------------------ look-and-feel

    /** Sets the look-and-feel renderer that paints the widgets. */
    public void setSkin(Renderer renderer) {
        skin = renderer;
    }

    public Renderer getSkin() {
        return skin;
    }

    public Renderer getPainterFactory() {
        return skin;
    }

    /** Switches the display mode: records whether images are mirrored (the text direction itself
     * is kept by the renderer). */
    public void applyMode(boolean rtl, boolean mirrored) {
        this.mirrored = mirrored;
    }

    /** Whether images are mirrored, as last set by applyMode. */
    public boolean isMirrored() {
        return mirrored;
    }
}
