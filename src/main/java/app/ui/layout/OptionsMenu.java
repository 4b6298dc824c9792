/*
 * Popup options menu drawn over an OptionsMenuScreen, whose items vector holds Commands and nested
 * OptionsMenus. buildMenu turns them into OptionsMenuEntry rows in menuPanel, wraps the menu and a
 * backdrop in a stacked panel on the screen, and takes over the screen's action listener.
 * focusIndex tracks the highlighted row and is moved by handleKey through focusNext and
 * focusPrevious, which skip unselectable rows. Confirming a row either closes the menu and
 * dispatches its Command or builds the chosen submenu. close removes the panels and gives the
 * listener, focus and buttons back to the screen.
 */
package app.ui.layout;

import app.lookup.BitmapCache;
import app.screen.SkinRenderer;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.style.ConfigStore;

import java.util.Enumeration;
import java.util.Vector;

public final class OptionsMenu extends Panel implements  CommandListener
{
    /**
     * When false, each built row gets the OptionsMenuItemNight style; the value is also passed to
     * the skin when the backdrop is created.
     */
    public boolean nightMode = true;
    /**
     * Shared by all instances; close clears it, and so does buildMenu when it produces no rows.
     */
    public static boolean active;

    /**
     * Widest offsetX among command rows, measured by buildMenu while each row is selected.
     */
    private int maxItemWidth;
    /**
     * Sum of the row heights added before the sixth command row, recomputed on each buildMenu.
     */
    public int totalHeight;
    public OptionsMenuScreen screen;
    public MenuPanel menuPanel;
    /**
     * The screen's listener, captured when the menu opens; it receives commands the Command itself
     * leaves unconsumed and is restored on close.
     */
    private CommandListener listener;
    String name;
    Vector items;
    private OptionsMenu parentMenu;
    /**
     * Number of rows in menuPanel, so valid focus indices run from 0 to visibleCount - 1.
     */
    private int visibleCount;
    private int focusIndex;
    private int baseIndex;
    /**
     * Key that opens the focused row's submenu; it is swapped with collapseKey for right-to-left
     * layouts.
     */
    private int expandKey;
    private int collapseKey;
    /**
     * Handed back to the screen as its focus when the menu closes.
     */
    Component savedItem;
    /**
     * When true, focus wraps past either end; read from the OptionsMenu section of the config
     * store.
     */
    private boolean cyclic;
    /**
     * Reported as the menu's size by getSize and as menuPanel's offsetX.
     */
    public int offsetX;
    public int offsetY;
    public boolean centerMenu;

    public OptionsMenu(OptionsMenuScreen ownerScreen, String title, byte flags)
    {
        this(ownerScreen, title);
    }

    /**
     * Sets the keys and style, an empty item list and a menuPanel placed in the centre of a
     * BorderLayout; rows are only added later by buildMenu.
     */
    private OptionsMenu(OptionsMenuScreen ownerScreen, String title)
    {
        this.expandKey = BaseScreen.KEY_RIGHT;
        this.collapseKey = BaseScreen.KEY_LEFT;

        if ( isRightToLeft() )
        {
            this.expandKey = BaseScreen.KEY_LEFT;
            this.collapseKey = BaseScreen.KEY_RIGHT;
        }

        this.centerMenu = false;

        if (this.centerMenu)
        {
            setStyleName("OptionsCenterMenu");
        }
        else
        {
            setStyleName("OptionsMenu");
        }

        this.screen = ownerScreen;

        this.name = title;
        this.baseIndex = 0;
        this.items = new Vector();
        this.menuPanel = new MenuPanel(this);

        // Rows stack top to bottom; menuPanel holds focus and scrolls, while the outer panel is
        // not focusable itself.
        this.menuPanel.setLayout(new FlowLayout(FlowLayout.Y_AXIS));

        this.menuPanel.setFocusable(true);
        this.menuPanel.setScrollable(true);
        this.menuPanel.setOpaque(false);

        setScrollable(true);
        setFocusable(false);

        setLayout(new BorderLayout());
        addToCenter("Center", this.menuPanel);

        this.cyclic = ConfigStore.getInstance().getBoolean("OptionsMenu", "cyclic");
    }

    /**
     * Rows are appended to menuPanel without clearing it first. With no rows the menu is not
     * shown; otherwise it is attached to the screen and the first selectable row is focused.
     */
    final void buildMenu()
    {
        this.visibleCount = 0;

        int itemCount = 0;

        Enumeration itemEnum = this.items.elements();

        this.totalHeight = 0;
        this.maxItemWidth = 0;

        Component optionsMenuEntry;

        while(itemEnum.hasMoreElements())
        {
            Object o;

            // Any element that is not a Command is cast to OptionsMenu and becomes a submenu row.
            if (!((o = itemEnum.nextElement()) instanceof Command))
            {
                OptionsMenu subMenu = (OptionsMenu)o;
                OptionsMenu owner = this;
                int noVisibleItems = 0;
                
                Enumeration entryEnum = subMenu.items.elements();
                
                // Looks for the first submenu entry with a non-null label. An empty submenu, or
                // one whose entries are all unlabelled, gets no row; entries labelled null, null,
                // "Save" stop at the third with noVisibleItems 0.
                while(true)
                {
                    if(!entryEnum.hasMoreElements())
                    {
                        noVisibleItems = 1;
                        break;
                    }
                    if(((Command)entryEnum.nextElement()).getLabel() != null)
                    {
                        noVisibleItems = 0;
                        break;
                    }
                }
                
                if (noVisibleItems == 1)
                {
                    optionsMenuEntry = null;
                }
                else
                {
                    // Submenu rows carry an indicator bitmap for the normal state and one for the
                    // selected state.
                    Component subMenuItem = new OptionsMenuEntry(subMenu, BitmapCache.getBitmap("/i/gui/general/submenu_ind.png"),
                            BitmapCache.getBitmap("/i/gui/general/submenu_ind_sel.png"), 0, true);

                    if(!owner.nightMode)
                    {
                        subMenuItem.setStyleName("OptionsMenuItemNight");
                    }
                    
                    optionsMenuEntry = subMenuItem;
                }
            }
            else
            {
                Command command = (Command)o;
                OptionsMenu menu = this;
                Component menuItem = null;
                
                // 1001 marks a separator line
                if (command.getId() == 1001)
                {
                    // Separators are neither selectable nor enabled, so focusNext and
                    // focusPrevious step over them.
                    menuItem = new OptionsMenuEntry(BitmapCache.getBitmap("/i/gui/general/seperator_bright.png"), 0);
                    menuItem.setSelectable(false);
                    menuItem.setEnabled(false);
                }
                else if (command.getLabel() != null)
                {
                    menuItem = new OptionsMenuEntry(command, 0);
                }
                
                // menuItem is still null for a command with a null label, so that command adds no
                // row and is not styled.
                if (menuItem != null && !menu.nightMode)
                {
                    menuItem.setStyleName("OptionsMenuItemNight");
                }
                
                optionsMenuEntry = menuItem;
            }

            if (optionsMenuEntry != null)
            {
                // only the first six entries count toward the menu height
                if (itemCount < 6)
                {
                    // The limit counts only command rows: separators and submenu rows still add
                    // height while fewer than six commands have been counted. For example, rows of
                    // 40, 20 (separator) and 40 pixels give a totalHeight of 100 and an itemCount
                    // of 2.
                    int height = this.totalHeight;
                    OptionsMenuEntry entry = (OptionsMenuEntry)optionsMenuEntry;
                    this.totalHeight = height + optionsMenuEntry.getBounds().getHeight();
                }
                if((o instanceof Command) && ((Command)o).getId() != 1001)
                {
                    itemCount++;
                    // offsetX is read while the row is selected, and the row is then deselected so
                    // that no row starts highlighted.
                    optionsMenuEntry.setSelected(true);
                    this.maxItemWidth = Math.max(this.maxItemWidth, optionsMenuEntry.getOffsetX());
                    optionsMenuEntry.setSelected(false);
                }
                this.menuPanel.addComponent(optionsMenuEntry);
                this.visibleCount++;
            }
        }

        // No rows: the screen's buttons and overlay come back and nothing is attached.
        if (this.visibleCount == 0)
        {
            this.screen.restoreButtons();
            this.screen.enableOverlay();
            active = false;
        }
        else
        {
            // Starting at the last index lets focusNext(false) wrap to 0 and stop on the first
            // selectable row; with a separator at 0 and a command at 1, focus lands on 1.
            this.focusIndex = this.visibleCount - 1;

            SkinRenderer.getInstance().layoutPanel(this);

            // Captured before setActionListener below replaces it with this menu, so that close
            // can hand it back.
            this.listener = this.screen.getActionListener();

            Component backdrop = SkinRenderer.getInstance().createBackdrop(this, this.nightMode);
            Panel panel;
            (panel = new Panel(new StackLayout())).setPadding(new Dimension(this.screen.getWidth(), this.screen.getHeight()));
            panel.addComponent(backdrop);
            panel.addComponent(this);
            this.screen.addToCenter("OptonsMenu", panel);
            this.screen.updateComponent(this);

            focusNext(false);

            // Focus and selection both go to the row that focusNext chose.
            this.menuPanel.setFocusedItem(this.menuPanel.getComponentAt(this.focusIndex));
            this.menuPanel.getComponentAt(this.focusIndex).setSelected(true);
            this.screen.setActionListener((CommandListener) this);
            this.screen.repaint();
        }
    }

    /**
     * Advances focusIndex to the next selectable row. When cyclic is off and wrap is true, a step
     * past the end is held at the last row; wrap false lets the first step restart at 0. An
     * unselectable last row without cycling hands the search to focusPrevious: with four rows, a
     * separator last and focus at 2, DOWN tries 3 and returns to 2.
     */
    private void focusNext(boolean wrap)
    {
        boolean lastIteration;

        while (true)
        {
            ++this.focusIndex;

            if (!this.cyclic && this.focusIndex >= this.visibleCount && wrap)
            {
                this.focusIndex = this.visibleCount - 1;
            }

            if (this.focusIndex == this.visibleCount)
            {
                this.focusIndex = 0;
            }

            lastIteration = this.focusIndex == this.visibleCount - 1 && !this.cyclic;

            if (this.menuPanel.getComponentAt(this.focusIndex).isSelectable())
            {
                break;
            }

            if (lastIteration)
            {
                focusPrevious();
                break;
            }

            // Steps after the first are treated as wrapping, so without cycling they cannot pass
            // the end.
            wrap = true;
        }
    }

    /**
     * Moves focusIndex back to the previous selectable row. Without cycling it stops at 0; with
     * cycling, -1 wraps to the last row. If row 0 is unselectable and cycling is off, it searches
     * forward instead: with rows separator, A, B and focus on A, UP tries 0 and returns to A.
     */
    private void focusPrevious()
    {
        boolean firstReached;

        do
        {
            --this.focusIndex;

            if (!this.cyclic && this.focusIndex < 0)
            {
                this.focusIndex = 0;
            }

            if (this.focusIndex == -1)
            {
                this.focusIndex = this.visibleCount - 1;
            }

            firstReached = this.focusIndex == 0 && !this.cyclic;

            if (this.menuPanel.getComponentAt(this.focusIndex).isSelectable())
            {
                return;
            }
        }
        while (!firstReached);

        focusNext(false);
    }

    public final void removeItem(Command command)
    {
        this.items.removeElement(command); 
    }

    /**
     * DOWN and UP deselect the old row before moving, so only one row shows as selected. The
     * expand key opens the focused row's submenu when it has one. Other keys only repaint.
     */
    public final void handleKey(int keyCode)
    {
        OptionsMenuEntry entry;

        if (keyCode == BaseScreen.KEY_DOWN)
        {
            this.menuPanel.getComponentAt(this.focusIndex).setSelected(false);
            focusNext(true);
            this.menuPanel.getComponentAt(this.focusIndex).setSelected(true);
            this.menuPanel.setFocusedItem(this.menuPanel.getComponentAt(this.focusIndex));
        }
        else if (keyCode == BaseScreen.KEY_UP)
        {
            this.menuPanel.getComponentAt(this.focusIndex).setSelected(false);
            focusPrevious();
            this.menuPanel.getComponentAt(this.focusIndex).setSelected(true);
            this.menuPanel.setFocusedItem(this.menuPanel.getComponentAt(this.focusIndex));
        }
        else if (keyCode == this.expandKey && (entry = (OptionsMenuEntry)this.menuPanel.getComponentAt(this.focusIndex)).menu != null)
        {
            openSubmenu(entry.menu);
        }

        this.menuPanel.repaint();
    }

    /**
     * A row with a command closes the menu first, so the screen already has its captured listener
     * back when the command runs. The Command sees the event first, and the listener only gets it
     * when it is not consumed. A row without a command opens its submenu.
     */
    private void activateFocused()
    {
        Component focusedItem = this.menuPanel.getComponentAt(focusIndex);
        OptionsMenuEntry entry;

        if ((entry = (OptionsMenuEntry)focusedItem).command != null)
        {
            close();
            this.screen.repaint();

            Command command = entry.command;
            this.screen.enableOverlay();

            CommandEvent event = new CommandEvent(command);
            command.dispatch(event);

            if (!event.isConsumed())
            {
                this.listener.onCommand(event);
            }
        }
        else
        {
            openSubmenu(entry.menu);
        }
    }

    /**
     * KEY_CONFIRM is ignored while the toolkit reports busy. Fire, select and enter leave the menu
     * open; they call onPrepare on the current stack screen and re-enable the overlay.
     */
    public final void handleCommand(int command)
    {
        if (command == BaseScreen.KEY_CONFIRM)
        {
            if (Toolkit.getInstance().isBusy())
            {
                return;
            }

            activateFocused();
        }
        else if (command == Dispatcher.KEY_FIRE || command == Dispatcher.KEY_SELECT || command == Dispatcher.KEY_ENTER)
        {
            ScreenStack.getCurrent().onPrepare();
            this.screen.enableOverlay();
        }
    }

    public final void closeToRoot()
    {
        OptionsMenu menu;

        // follow the chain of opened submenus and close the last one
        for (menu = this; menu.parentMenu != null; menu = menu.parentMenu);

        // When parentMenu is null, the loop stops at once and this menu itself is closed.
        menu.close();
    }

    /**
     * Undoes buildMenu: it detaches and empties the stacked wrapper, empties menuPanel, and hands
     * back the buttons, focus on savedItem and the captured listener.
     */
    private void close()
    {
        OptionsMenu self = this;

        // The parent is the wrapper panel that buildMenu added to the screen.
        Panel panel = getParent();
        self.screen.removeFromCenter(panel);

        if (panel != null)
        {
            panel.removeAll();
        }

        boolean restoreBounds = true;

        if (!restoreBounds)
        {
            self.screen.setBounds(self.getX(), self.getY(), self.getWidth(), self.getHeight());
        }

        self.menuPanel.removeAll();

        this.screen.restoreButtons();
        this.screen.setFocus(this.savedItem);
        this.screen.setActionListener(this.listener);
        this.screen.repaint();
        active = false;
    }

    /**
     * The submenu's buildMenu attaches it to its screen and captures that screen's current
     * listener before replacing it with the submenu.
     */
    private void openSubmenu(OptionsMenu subMenu)
    {
        this.parentMenu = subMenu;
        subMenu.buildMenu();
    }

    /**
     * The size comes from offsetX and offsetY, not from the laid-out bounds.
     */
    public final Dimension getSize()
    {
        return new Dimension(this.offsetX, this.offsetY);
    }

    /**
     * The screen's menuCommand activates the focused row. The title label, compared by identity,
     * behaves like fire, select and enter in handleCommand. Any other command is ignored.
     */
    public final void onCommand(CommandEvent event)
    {
        if (event.getCommand() == this.screen.menuCommand)
        {
            activateFocused();
        }
        else if (event.getCommand() == ((BaseScreen)this.screen).titleLabel)
        {
            ScreenStack.getCurrent().onPrepare();
            this.screen.enableOverlay();
        }
    }

    public final void setVisible(boolean visible)
    {
        super.setVisible(visible);
    }
}
