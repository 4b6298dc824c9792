package app.ui.list.widget;

import app.ui.AnimatedLabel;
import app.ui.TextArea;
import app.ui.layout2.DirectionalItem;
import app.ui.layout2.ItemListener;
import app.ui.layout2.ListItem;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.ToolkitImage;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.style.ConfigStore;

/**
 * A styled toggle item for a directional layout.
 */
public final class ToggleItem extends DirectionalItem implements CommandListener, ItemListener
{
    private String title;
    private ToolkitImage[] setStyles;
    private ToolkitImage[] unsetStyles;
    private boolean selected = false;
    private int cellIndex;
    private ToolkitImage[][] styleTable = new ToolkitImage[5][];
    private TextArea sizeField;
    
    /**
     * @param name The widget name (used as a prefix to load associated images).
     */
    
    public ToggleItem(String name, int id)
    {
        super(new Command("", 0), null, name);
        this.title = name;
        // The constructor always places the toggle label in slot 3. Every ToggleItem registers
        // itself as its own selection listener, so clicks reach handleClick.
        this.cellIndex = 3;
        if (cellIndex >= 0 && cellIndex <= 4)
        {
            setSelectionListener(this);
            // Both image sets are loaded once, under the constructor name. Either set can be null,
            // and applyStyles then skips it.
            setStyles = loadStyles(true);
            unsetStyles = loadStyles(false);
            return;
        }
        throw new IndexOutOfBoundsException();
    }
    
    /**
     * @param name The widget name (used as a prefix to load associated images).
     * @param label The label of the toggle item.
     */
    
    public ToggleItem(String name, int id, String label)
    {
        super(new Command(label, 0), null, name);
        this.title = name;
        this.cellIndex = 3;
        if (cellIndex >= 0 && cellIndex <= 4)
        {
            setSelectionListener(this);
            setStyles = loadStyles(true);
            unsetStyles = loadStyles(false);
            return;
        }
        throw new IndexOutOfBoundsException();
    }
    
    /**
     * Only slots that already hold styles are reloaded under the new name. A slot whose images no
     * longer load is cleared, so setState leaves its child untouched. The Set and UnSet images
     * still use the constructor name.
     */
    public final void setName(String name)
    {
        super.setName(name);
        if (styleTable != null)
        {
            ToolkitImage[] images;
            for (int i = 0; i < styleTable.length; i++)
            {
                if (styleTable[i] != null)
                {
                    // Reload all icons with the new name
                    if ((images = DirectionalItem.loadImages(name, directionSuffixes[i])) != null) {
                        storeStyles(i, images[0], images[1], images[2], images[3]);
                    }
                    else {
                        styleTable[i] = null;
                    }
                }
            }
        }
    }
    
    /**
     * id picks one of the four images stored per slot, so it must be 0 to 3. A missing state image
     * falls back to state 0. Children in slots without styles are skipped, and children in styled
     * slots must be Drawable.
     */
    public final void setState(byte id)
    {
        int i;
        Component item;
        ToolkitImage icon;
        super.setState(id);
        int count = getComponentCount();
        for (i = 0; i < count; i++)
        {
            item = getComponent(i);
            int style = indexOfDirection(getLayout().getConstraint(item));
            if (styleTable[style] != null) {
                if ((icon = styleTable[style][id]) == null) {
                    icon = styleTable[style][0]; // Fall back to the first state's image
                }
                ((Drawable) item).setImage(icon);
            }
        }
    }
    
    /**
     * @see DirectionalItem
     * @param id The direction slot of the item.
     * @param name The text of the item.
     */
    
    public final void addItem(int id, String name, int x)
    {
        // Size 4 makes createItem switch the text alignment from 4 to 2.
        addSizedItem(id, name, x, 4);
    }
    
    /**
     * @see DirectionalItem
     * @param id The direction slot of the item.
     * @param name The text of the item.
     * @param size The size of the item.
     */
    
    public final void addSizedItem(int id, String name, int x, int size)
    {
        ConfigStore.getInstance().getString(this.title, "tsize");
        // sizeField only keeps the most recently added text item.
        sizeField = (TextArea) createItem(name, x, size);
        addComponent(id, sizeField);
    }
    
    protected final Component createItem(String name, int x, int y)
    {
        TextArea msg = new TextArea(name, 1, 0);
        msg.getStyle().setFont(getStyle().getFont());
        msg.setFocusEnabled(false);
        msg.setAlignment(Drawable.CENTER);
        msg.setAutoGrow(true);
        msg.setMaxHeight(2);
        // Here y carries the size passed to addSizedItem, not a coordinate.
        if (y == 4) {
            msg.setAlignment(2);
        }
        return msg;
    }
    
    /**
     * This stores the chosen images in slot cellIndex and adds a new label showing state 0 of
     * them. When that image set is null, only refresh runs.
     */
    public final void setChecked(boolean isSelect)
    {
        selected = isSelect;
        if (selected) {
            applyStyles(setStyles);
        }
        else {
            applyStyles(unsetStyles);
        }
        
        // Refresh the toggle item
        revalidate();
    }
    
    /**
     * @return Is this item currently selected by the user.
     */
    
    public final boolean isSelected() {
        return (selected);
    }
    
    private void applyStyles(ToolkitImage[] styles)
    {
        if (styles != null)
        {
            // A style set must hold at least four images, in the order normal, selected, normal2,
            // selected2.
            storeStyles(cellIndex, styles[0], styles[1], styles[2], styles[3]);
            AnimatedLabel toggle = new AnimatedLabel(styles[0]);
            toggle.setAlignment(AnimatedLabel.CENTER);
            addComponent(cellIndex, toggle);
        }
    }
    
    private void storeStyles(int index, ToolkitImage normal, ToolkitImage selected,
        ToolkitImage normal2, ToolkitImage selected2)
    {
        // A negative index is ignored. The table has five slots, so an index above 4 throws.
        if (index >= 0)
        {
            styleTable[index] = new ToolkitImage[4];
            styleTable[index][0] = normal;
            styleTable[index][1] = selected;
            styleTable[index][2] = normal2;
            styleTable[index][3] = selected2;
        }
    }
    
    /**
     * The item is its own selection listener: an activation toggles it like its command does.
     */
    public final void onItemActivated(ListItem item, boolean active)
    {
        if (active) {
            onCommand(new CommandEvent((Object) this));
        }
    }
    
    public final void onCommand(CommandEvent e)
    {
        // Ignore events that were already handled
        if (e.isConsumed()) {
            return;
        }

        selected = !selected;
        setChecked(selected);
        e.consume();
    }
    
    public final void addComponent(int id, Component component)
    {
        // Slot ids outside 0 to 4 are dropped without error.
        if (id >= 0 && id <= 4)
        {
            // A TextArea taller than one row gets "2Row" in its name, so its style is looked up
            // under a different key.
            if (component instanceof TextArea && ((TextArea) component).getPreferredHeight() > 1) {
                component.setName(getName() + "2Row" + directionSuffixes[id]);
            }
            else {
                component.setName(getName() + directionSuffixes[id]);
            }
            super.addComponent(directionNames[id], component);
        }
    }
    
    private ToolkitImage[] loadStyles(boolean isSet)
    {
        ToolkitImage[] list = null;
        String filename = this.title;
        if (isSet) {
            list = DirectionalItem.loadImages(filename, "Set");
        }
        else {
            list = DirectionalItem.loadImages(filename, "UnSet");
        }
        return (list);
    }
}
