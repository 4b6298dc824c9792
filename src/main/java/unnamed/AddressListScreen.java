/*
 * Shows the host's current result list as selectable rows with a seven-entry action menu, and
 * sends each menu choice or row click back to the MenuHost that the screen context must be.
 * buildItems creates the menu entries that updateMenu, refreshResults and onMenuItemSelected all
 * index by position, so it has to run before them. refreshResults rebuilds the rows, the header
 * and which menu entries are enabled from host state, and updateMenu runs it again once whenever
 * the host sets refreshNeeded.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class AddressListScreen
extends BaseScreen
{

    public AddressListScreen(int settingId, ScreenContext screenContext)
    {
        super(settingId, AppSettings.serverName, 1);
        // The cast throws ClassCastException unless the context is also a MenuHost.
        host = (MenuHost)screenContext;
    }

    public void buildItems()
    {
        super.buildItems();
        super.refresh();
        short codes[] = {
            436,
            365,
            412,
            348,
            345,
            346,
            358
        };
        menuItems = new MenuItem[codes.length];
        for(int i = 0; i < codes.length; i++)
            menuItems[i] = new MenuItem(codes[i]);

        // Only the fifth entry, the one onMenuItemSelected sends to host.onItemInfo, is given an
        // index.
        menuItems[4].setIndex(1);
    }

    public void onShow()
    {
        super.onShow();
        refreshResults();
    }

    public void onRefreshEvent()
    {
        clearItems();
    }

    public void refreshResults()
    {
        clearItems();
        setHeader(host.title, -1);
        super.setFooter(host.footer);
        DataItem results[] = host.getItems();
        if(results != null)
        {
            // With the title from string 157, the header becomes string 155 with its <ADDRS_FOUND>
            // marker filled by the row count; for example, 12 results put "12" in place of the
            // marker.
            if(host.title.equals(Strings.get(157)))
            {
                String total = String.valueOf(results.length);
                char text0[] = Strings.formatChars(155, "<ADDRS_FOUND>", total);
                setHeader(new String(text0), -1);
            }
            ListItem items[] = new ListItem[results.length];
            for(int i = 0; i < results.length; i++)
            {
                DataItem result = results[i];
                String text = result.getDisplayText(false);
                Image icon = result.getIcon(true);
                // Each row's id is its position in the host's array, and this is the id the menu
                // handlers pass back to the host.
                items[i] = new ListItem(this, i, icon, text, 0);
            }

            setItems(items);
            for(int menuidx = 0; menuidx < menuItems.length; menuidx++)
                if(menuItems[menuidx] != null)
                    menuItems[menuidx].setEnabled(true);

        } else
        {
            // With no results, the header comes from string 158 and every built menu entry is
            // disabled, so only the commands stay usable.
            setHeader(Strings.get(158), -1);
            for(int menuidx = 0; menuidx < menuItems.length; menuidx++)
                if(menuItems[menuidx] != null)
                    menuItems[menuidx].setEnabled(false);

        }
        setHasItems(true);
        super.refreshResults();
    }

    public void onMenuItemSelected(MenuItem item)
    {
        ListItem listItem = getSelectedItem();
        int itemIndex = -1;
        // Finds the entry's position; an item that is not one of the seven leaves itemIndex at -1
        // and falls through to the superclass.
        for(int i = 0; i < 7; i++)
            if(item == menuItems[i])
            {
                itemIndex = i;
                break;
            }

        // With no row selected, the host receives -1.
        short itemId = -1;
        if(listItem != null)
            itemId = listItem.id;
        switch(itemIndex)
        {
        case 0:
            host.onItemAction(itemId);
            break;

        case 1:
            host.onItemOpen(itemId);
            break;

        // Position 2 does nothing here, and updateMenu never adds it to the menu.
        case 2:
            break;

        case 3:
            host.onItemMap(itemId);
            break;

        case 4:
            host.onItemInfo(itemId);
            break;

        case 5:
            host.onItemEdit(itemId);
            break;

        case 6:
            host.showDetails();
            break;

        default:
            super.onMenuItemSelected(item);
            break;
        }
    }

    protected void updateMenu()
    {
        super.clearMenu();
        // Positions 2 and 6 are kept out of the regular pass; position 6 is added only when
        // host.hasDetail is set.
        for(int si = 0; si < 7; si++)
            if(si != 2 && si != 6 && menuItems[si] != null)
                addMenuItem(menuItems[si]);
            else
            if(si == 6 && host.hasDetail)
                addMenuItem(menuItems[si]);

        addCommand(11);
        addCommand(0);
        addCommand(6);
        // Rebuilding the rows here lets the host ask for a reload; the flag is cleared afterwards
        // so the next menu update does not rebuild again.
        if(host.refreshNeeded)
        {
            refreshResults();
            host.refreshNeeded = false;
        }
    }

    protected void onBack()
    {
        owner.goBack(1);
    }

    protected void onItemSelected(ListItem item)
    {
        // A row click does the same as menu position 0.
        host.onItemAction(item.id);
    }

    private MenuHost host;
    private MenuItem menuItems[];
}
