/*
 * Shows one page of address results held by a NearbyPoiScreen and turns user input into calls back
 * on that shared state. updateContent rebuilds the list from state.items for the rows between
 * state.offset and state.end. It adds paging rows before and after the results when more exist,
 * and clears state.pending; onShow and onResume rebuild only while pending is set. Each list row
 * carries its result index, or -1 for rows that page back and -2 for rows that page forward. Item
 * selection and the eight menu buttons both use that index to decide which state method to call.
 */
package unnamed;

public final class AddressResultsScreen
    extends BaseScreen
{
    private ListItem[] items;
    private ListItem moreAbove;
    private ListItem headerItem;
    private ListItem moreBelow;
    private ListItem footerItem;
    private MenuItem[] buttons;
    /**
     * The shared results state; the context passed in must be a NearbyPoiScreen or the cast
     * throws.
     */
    private NearbyPoiScreen state;

    public AddressResultsScreen(int  id, ScreenContext context)
    {
        super(id, Strings.getString(157), 1);
        this.state = (NearbyPoiScreen)context;
    }

    public final void buildItems()
    {
        super.buildItems();
        super.refresh();
        super.setFlag(245);
        this.buttons = new MenuItem[8];
        // Button slots 6 and 7 reuse labels 391 and 392, which also title the paging rows, and the
        // handlers treat those two slots as page back and page forward.
        short[] labelIds = {436, 348, 366, 345, 365, 346, 391, 392};
        for (int  index = 0; index < this.buttons.length; index++)
            this.buttons[index] = new MenuItem(labelIds[index]);
        this.buttons[3].setIndex(1);
        for (int  index = 0; index < this.buttons.length; index++)
            if (this.buttons[index] != null)
                super.addButton(this.buttons[index]);
        super.setLayout((2 | 1) | 8);
        super.setLayout(4 | 2);
        super.setLayout(0);
        // Twenty rows are built once and reused for every page, so a page may hold at most twenty
        // results.
        this.items = new ListItem[20];
        for (int  index = 0; index < this.items.length; index++)
            this.items[index] = new ListItem(this, index);
        // Each paging direction gets two rows with the same index: one carries the text label and
        // the other is added beside it. Selecting either row pages back (-1) or forward (-2).
        this.moreAbove = new ListItem(this, -1);
        this.headerItem = new ListItem(this, -1);
        this.moreBelow = new ListItem(this, -2);
        this.footerItem = new ListItem(this, -2);
        char[] aboveLabel = Strings.getChars(391, "...");
        this.moreAbove.setLabel(aboveLabel, 1, -1);
        char[] belowLabel = Strings.getChars(392, "...");
        this.moreBelow.setLabel(belowLabel, 1, -1);
    }

    public final void onShow()
    {
        super.onShow();
        if (this.state.pending)
            this.updateContent();
    }

    public final void onResume()
    {
        if (this.state.pending)
            this.updateContent();
        this.updateButtons();
    }

    public final void onHide()
    {
        super.clearItems();
    }

    public final void updateContent()
    {
        // Every button is disabled first, so an empty result leaves all of them off.
        super.clearItems();
        for (int  index = 0; index < this.buttons.length; index++)
            if (this.buttons[index] != null)
                this.buttons[index].setEnabled(false);
        int  count;
        // count is the number of results on this page. For example, offset 20 and end 35 give 15
        // rows, read from state.items[0..14], so items holds only the current page.
        if ((count = this.state.end - this.state.offset) > 0) {
            super.showMessage(Strings.formatString(155, "<ADDRS_FOUND>", String.valueOf(count)), -1);
            StringBuffer  text = new StringBuffer();
            for (int  index = 0; index < count; index++) {
                DetailedAddressItem  entry = this.state.items[index];
                text.setLength(0);
                text.append(entry.getDisplayText(false));
                // A row reads as display text, then town, distance and note, each joined by a
                // comma. Blank parts are left out, and a sortKey of -1 means no distance is shown.
                if (entry.town != null && entry.town.trim().length() > 0) {
                    text.append(", ");
                    text.append(entry.town);
                }
                if (entry.sortKey != -1) {
                    text.append(", ");
                    text.append(TextUtil.formatDistance(StoredSettings.isMetric(), entry.sortKey, (byte)1, '\032', false));
                }
                if (entry.note != null && entry.note.trim().length() > 0) {
                    text.append(", ");
                    text.append(entry.note);
                }
                this.items[index].setContent(this.state.getItemImage(entry), text.toString(), 0);
            }
            for (int  index = 0; index < this.buttons.length; index++)
                if (this.buttons[index] != null)
                    this.buttons[index].setEnabled(true);
            // Paging back is offered only after the first page; otherwise button 6 stays disabled.
            if (this.state.offset > 0) {
                super.addListItem(this.moreAbove);
                super.addListItem(this.headerItem);
            } else {
                this.buttons[6].setEnabled(false);
            }
            count = this.state.end - this.state.offset;
            super.addItems(this.items, 0, count);
            // Paging forward is offered only while results remain beyond end. For example, end 20
            // with total 20 disables button 7.
            if (this.state.end < this.state.total) {
                super.addListItem(this.footerItem);
                super.addListItem(this.moreBelow);
            } else {
                this.buttons[7].setEnabled(false);
            }
        } else {
            super.showMessage(Strings.getString(158), -1);
        }
        super.finishLayout();
        super.setDirty(false);
        // count is zero or less when nothing was found, so focus is set only on a filled page.
        if (count > 0)
            super.focusItem(this.items[0], false);
        // Clearing pending stops later onShow and onResume calls from rebuilding the same page.
        this.state.pending = false;
        super.updateContent();
    }

    /**
     * Enables each button by what it needs: 6 only when offset is above zero, 7 only when end is
     * below total, and the rest only when the focused row is a result rather than a paging row.
     * Does nothing when no row is focused.
     */
    private void updateButtons()
    {
        ListItem  selected;
        if ((selected = super.getSelectedItem()) == null)
            return;
        for (int  index = 0; index < this.buttons.length; index++) {
            MenuItem  button;
            if ((button = this.buttons[index]) != null) {
                boolean  enabled = false;
                if (index == 6) {
                    if (this.state.offset > 0)
                        enabled = true;
                } else if (index == 7) {
                    if (this.state.end < this.state.total)
                        enabled = true;
                } else if (selected.index != -1 && selected.index != -2) {
                    enabled = true;
                }
                button.setEnabled(enabled);
            }
        }
        super.finishLayout();
    }

    protected final void onDataChanged()
    {
        this.updateButtons();
    }

    /**
     * The index is narrowed to short. Paging rows call loadPage with true for back and false for
     * forward; a result row stores its index in state before the default action runs.
     */
    protected final void onItemSelected(ListItem item)
    {
        short  index;
        if ((index = (short) item.index) == -1) {
            this.state.loadPage(true);
            return;
        } else if (index == -2) {
            this.state.loadPage(false);
            return;
        } else {
            this.state.selectedIndex = index;
            this.state.onItemAction();
        }
    }

    public final void onCommand(MenuItem command)
    {
        // Finds the command's slot in buttons; a command not found leaves -1 and falls through to
        // the base handler.
        int  buttonIndex = -1;
        for (int  index = 0; index < this.buttons.length; index++)
            if (command == this.buttons[index]) {
                buttonIndex = index;
                break;
            }
        boolean  hasSelection = false;
        ListItem  selected;
        // The focused result index is copied into state before dispatch so the state methods act
        // on it. Paging rows have a negative index, so hasSelection stays false and the item
        // actions 0 to 5 do nothing.
        if ((selected = super.getSelectedItem()) != null && selected.index >= 0) {
            hasSelection = true;
            this.state.selectedIndex = selected.index;
        }
        switch (buttonIndex) {
        case 0:
            if (hasSelection)
                this.state.onItemAction();
            break;
        case 1:
            if (hasSelection)
                this.state.showItemOnMap();
            break;
        case 2:
            if (hasSelection)
                this.state.openItemLink();
            break;
        case 3:
            if (hasSelection)
                this.state.showItemDetails();
            break;
        case 4:
            if (hasSelection)
                this.state.selectItem();
            break;
        case 5:
            if (hasSelection)
                this.state.viewItem();
            break;
        case 6:
            this.state.loadPage(true);
            break;
        case 7:
            this.state.loadPage(false);
            break;
        default:
            super.onCommand(command);
        }
    }

    /**
     * Records the focused result before leaving, so state keeps the last position.
     */
    protected final void onBack()
    {
        ListItem  selected;
        if ((selected = super.getSelectedItem()) != null && selected.index >= 0)
            this.state.selectedIndex = selected.index;
        super.onBack();
    }
}
