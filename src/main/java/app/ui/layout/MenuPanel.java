/*
 * Item container owned by an OptionsMenu, which fills it with rows; it reports that menu's offsetX
 * as its own and passes focus changes straight to Panel.
 */
package app.ui.layout;

import app.ui.widget.Component;
import app.ui.widget.Panel;

public final class MenuPanel extends Panel
{
    private OptionsMenu menu;

    MenuPanel(OptionsMenu ownerMenu)
    {
        this.menu = ownerMenu;
    }

    public final int getOffsetX()
    {
        return this.menu.offsetX;
    }

    public final void setFocusedItem(Component item)
    {
        super.setFocusedItem(item);
    }
}
