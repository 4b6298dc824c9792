/*
 * A list item laid out in up to five border regions, each holding a label, text area or image
 * child whose name is the item's name plus the region suffix. Its preferred size comes from the
 * config store's "size" entry, or else from the border's center part. It takes the max dimensions
 * when the container is wider than tall and the min ones otherwise. Pointer input goes to an
 * optional ItemListener instead of resetting the item itself, and the enabled, pressed, selected
 * and highlighted flags are pushed down to every child.
 */
package app.ui.layout2;

import app.lookup.ImageReference;
import app.ui.AnimatedLabel;
import app.ui.TextArea;
import app.ui.widget.Surface;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.style.Border;
import app.ui.widget.style.ConfigStore;

public class DirectionalItem extends ListItem {

    /**
     * Indexed by slot 0 to 4 in step with directionNames; slot 2 is the center region.
     */
    protected static final String[] directionSuffixes = { ".north", ".south", ".center", ".west", ".east" };
    public static final String[] directionNames = { "North", "South", "Center", "West", "East" };

    private ItemListener selectionListener;
    private ImageReference cachedImage;
    private int containerWidth;
    private int containerHeight;
    private boolean expanded;
    private boolean dirty;
    private boolean armed;
    protected int maxWidth;
    protected int minWidth;
    private int minHeight;
    private int maxHeight;

    /**
     * Reads sizes from the config entry under the item's name: two values set a fixed width and
     * height, while four values are minWidth, minHeight, maxWidth and maxHeight; any other length
     * is ignored. For {10, 20, 30, 40}, widths become 10..30 and heights 20..40. Fields that are
     * already nonzero are not cleared first, so resetLayout zeroes them before calling this.
     */
    protected final void loadSize() {
        int[] sizes;
        if ((sizes = ConfigStore.getInstance().getIntArray(getName(), "size")) != null) {
            if (sizes.length == 2) {
                this.minWidth = this.maxWidth = sizes[0];
                this.minHeight = this.maxHeight = sizes[1];
            } else if (sizes.length == 4) {
                this.minWidth = sizes[0];
                this.maxWidth = sizes[2];
                this.minHeight = sizes[1];
                this.maxHeight = sizes[3];
            }
        }
        // Sizes not configured fall back to the border's center part
        Border border;
        // Only dimensions still zero take the part's width (for widths) or height (for heights),
        // so configured values win.
        if ((border = getBorder()) != null && border.parts != null && border.parts[8] != null) {
            int minDim = border.parts[8].getHeight();
            int maxDim = border.parts[8].getWidth();
            this.minWidth = this.minWidth == 0 ? maxDim : this.minWidth;
            this.maxWidth = this.maxWidth == 0 ? maxDim : this.maxWidth;
            this.minHeight = this.minHeight == 0 ? minDim : this.minHeight;
            this.maxHeight = this.maxHeight == 0 ? minDim : this.maxHeight;
        }
        // Each dimension still zero then copies its partner, so a config of {0, 20, 30, 0} ends
        // with widths 30..30 and heights 20..20.
        this.minWidth = this.minWidth == 0 ? this.maxWidth : this.minWidth;
        this.maxWidth = this.maxWidth == 0 ? this.minWidth : this.maxWidth;
        this.minHeight = this.minHeight == 0 ? this.maxHeight : this.minHeight;
        this.maxHeight = this.maxHeight == 0 ? this.minHeight : this.maxHeight;
    }

    public DirectionalItem(Command cmd, CommandListener listener, String name) {
        super(cmd, listener);
        this.expanded = false;
        this.armed = false;
        this.dirty = false;
        setLayout(new BorderLayout());
        setName(name);
        Toolkit tk = Toolkit.getInstance();
        // Starts from the full screen size; the owner can later report the real container size
        // through setContainerSize or setContainerWidth.
        setContainerSize(tk.getScreenWidth(null), tk.getScreenHeight(null));
    }

    public void setName(String name) {
        super.setName(name);
        int itemCount = getComponentCount();
        for (int i = 0; i < itemCount; i++) {
            Component child = getComponent(i);
            // A child whose constraint is not one of directionNames falls back to index 2, so it
            // gets the center suffix.
            int slotIndex = indexOfDirection(getLayout().getConstraint(child));
            String suffix = directionSuffixes[slotIndex];
            child.setName(new StringBuffer().append(name).append(suffix).toString());
        }
        this.hotZone = ConfigStore.getInstance().getIntArray(name, "hotZone");
    }

    public final void setSelectionListener(ItemListener listener) {
        this.selectionListener = listener;
    }

    public final ItemListener getSelectionListener() {
        return this.selectionListener;
    }

    public void addItem(int slot, String text, int lines) {
        Component comp = createItem(text, lines, 4);
        addComponent(slot, comp);
    }

    public void addSizedItem(int slot, String text, int lines, int margin) {
        Component comp = createItem(text, lines, margin);
        addComponent(slot, comp);
    }

    public final Component addToggleItem(int slot, String text, int lines, int margin, boolean multiline) {
        // Builds with margin value 1 and, for more than one line, an auto-growing text area whose
        // maximum height is lines. It returns the child so the caller can keep a handle on it.
        Component comp = buildItem(text, lines, 1, true);
        addComponent(slot, comp);
        return comp;
    }

    public final void addImageItem(int slot, String imageName) {
        if (slot < 0 || slot > 4) return;
        ToolkitImage[] frames;
        if ((frames = loadImages(imageName, directionSuffixes[slot])) != null) {
            AnimatedLabel label = new AnimatedLabel();
            label.setMirrored(isMirrored());
            label.setAlignment(AnimatedLabel.CENTER);
            label.setVerticalAlignment(AnimatedLabel.CENTER);
            addComponent(slot, label);
            String suffix = directionSuffixes[slot];
            // Set after addComponent, so the image base name replaces the item-name prefix that
            // addComponent gave the label.
            label.setName(new StringBuffer().append(imageName).append(suffix).toString());
        }
    }

    public final void addNamedItem(int slot) {
        addImageItem(slot, getName());
    }

    public void addComponent(int slot, Component child) {
        if (slot < 0 || slot > 4) return;
        String suffix = directionSuffixes[slot];
        String fullName = new StringBuffer().append(getName()).append(suffix).toString();
        child.setName(fullName);
        super.add(directionNames[slot], child);
    }

    protected Component createItem(String text, int lines, int margin) {
        return buildItem(text, lines, margin, false);
    }

    /**
     * More than one line yields a TextArea. In multiline mode its maximum height is lines and it
     * grows with its text; otherwise it holds exactly lines lines. One line or fewer yields an
     * AnimatedLabel whose horizontal alignment is margin itself, vertically centered. Either child
     * copies the item's mirroring.
     */
    private Component buildItem(String text, int lines, int margin, boolean multiline) {
        Component result;
        if (lines > 1) {
            TextArea textArea = new TextArea(text);
            if (multiline) {
                textArea.setMaxHeight(lines);
            } else {
                textArea.setLineCount(lines);
            }
            textArea.setAutoGrow(multiline);
            textArea.setFocusEnabled(false);
            if (margin == 4) {
                textArea.setAlignment(2);
            }
            result = textArea;
        } else {
            AnimatedLabel label = new AnimatedLabel(text);
            label.setAlignment(margin);
            label.setVerticalAlignment(AnimatedLabel.CENTER);
            result = label;
        }
        result.setMirrored(isMirrored());
        return result;
    }

    protected Drawable createImage(ToolkitImage image) {
        AnimatedLabel label = new AnimatedLabel(image);
        label.setAlignment(AnimatedLabel.CENTER);
        return label;
    }

    public final void addImage(int slot, ToolkitImage image) {
        addComponent(slot, createImage(image));
    }

    protected static ToolkitImage[] loadImages(String baseName, String suffix) {
        ConfigStore store = ConfigStore.getInstance();
        // A null suffix reads the base name alone; base "Arrow" with ".east" reads "Arrow.east".
        String key = (suffix != null) ? new StringBuffer().append(baseName).append(suffix).toString() : baseName;
        return new ToolkitImage[] {
            (ToolkitImage) store.getResource(key, 0, 7),
            (ToolkitImage) store.getResource(key, 1, 7),
            (ToolkitImage) store.getResource(key, 2, 7),
            (ToolkitImage) store.getResource(key, 3, 7)
        };
    }

    public void setState(byte newState) {
        byte oldState = getState();
        super.setState(newState);
        // Only an actual change drops the cached image and re-lays out the item, so repeated calls
        // with the same value do nothing extra here.
        if (newState != oldState) {
            this.cachedImage = null;
            revalidate();
            repaint();
        }
    }

    public final boolean activate() {
        return super.activate();
    }

    public final void handleInput(boolean pressed, boolean inside) {
        // With a listener, the listener decides the item's state and receives inside as the active
        // flag; without one, the item simply returns to state 0.
        if (this.selectionListener != null) {
            this.selectionListener.onItemActivated(this, inside);
        } else {
            setState((byte) 0);
        }
        // The action fires only for a press that ends inside an enabled item, whatever the
        // listener did.
        if (pressed && inside && isEnabled()) {
            fireAction();
        }
    }

    public final void applyStyle(Surface style) {
        this.dirty = false;
        super.applyStyle(style);
    }

    public final void setEnabled(boolean enabled) {
        // The item and each direct child get the same flag, so labels and images draw in the
        // matching look; the next two setters do the same for pressed and selected, as does
        // setHighlighted.
        super.setEnabled(enabled);
        int count = getComponentCount();
        for (int i = 0; i < count; i++) {
            getComponent(i).setEnabled(enabled);
        }
    }

    public final void setSelectable(boolean selectable) {
    }

    public final void setPressed(boolean pressed) {
        super.setPressed(pressed);
        int count = getComponentCount();
        for (int i = 0; i < count; i++) {
            getComponent(i).setPressed(pressed);
        }
    }

    public final void setSelected(boolean selected) {
        super.setSelected(selected);
        int count = getComponentCount();
        for (int i = 0; i < count; i++) {
            getComponent(i).setSelected(selected);
        }
    }

    public final void setHighlighted(boolean highlighted) {
        super.setHighlighted(highlighted);
        int count = getComponentCount();
        for (int i = 0; i < count; i++) {
            getComponent(i).setHighlighted(highlighted);
        }
    }

    protected static int indexOfDirection(Object dir) {
        for (int i = 0; i < directionNames.length; i++) {
            if (directionNames[i].equals(dir)) return i;
        }
        return 2;
    }

    public final void setContainerSize(int width, int height) {
        this.containerWidth = width;
        this.containerHeight = height;
        loadSize();
    }

    /** Like setContainerSize, for a change of the container's width only. */
    public final void setContainerWidth(int width) {
        setContainerSize(width, this.containerHeight);
    }

    /** Redraws the item in its current flags (selected, pressed...) after a caller changed them. */
    public final void updateState() {
        this.cachedImage = null;
        repaint();
    }

    /** Drops the measured sizes and the cached image so the next layout measures the item anew. */
    public final void resetLayout() {
        this.cachedImage = null;
        this.minWidth = this.maxWidth = this.minHeight = this.maxHeight = 0;
        loadSize();
    }

    public final Dimension getPreferredSize() {
        // Falls back to the base size only when no bound was found at all.
        if (this.minWidth <= 0 && this.maxWidth <= 0 && this.minHeight <= 0 && this.maxHeight <= 0) {
            return super.getPreferredSize();
        }
        // A 320 by 240 container is landscape and gets maxWidth by maxHeight, while 240 by 320
        // gets minWidth by minHeight; a square container counts as portrait.
        boolean landscape = this.containerWidth > this.containerHeight;
        int width = landscape ? this.maxWidth : this.minWidth;
        int height = landscape ? this.maxHeight : this.minHeight;
        return new Dimension(width, height);
    }
}
