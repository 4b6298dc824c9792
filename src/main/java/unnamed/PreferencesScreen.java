/*
 * Builds the preferences menu as rows of an icon plus a label, and sends each row's id to the
 * ServerLink parent or to the owner. buildItems fills four of the five slots. Slot 3 stays null
 * and is skipped when rows are added, so no row with id 3 is created here. The row ids are the
 * keys that onItemSelected switches on.
 */
package unnamed;

public final class PreferencesScreen
extends BaseScreen
{

    public PreferencesScreen(int settingId, ScreenContext parent)
    {
        super(settingId, Strings.get(186), 2);
        // The parent must be a ServerLink, or the cast throws.
        settings = (ServerLink)parent;
        addCommand(12);
    }

    public void buildItems()
    {
        super.buildItems();
        super.refresh();
        menuItems = new FormRow[5];
        FormRow settingsItem = new FormRow(this, 0);
        settingsItem.setLayout(1, 4, 0, 0);
        settingsItem.setImage(ImageCache.getImage("/i/general/preferences_settings.png"), 473, 0);
        menuItems[0] = settingsItem;
        FormRow upgradeItem = new FormRow(this, 1);
        upgradeItem.setLayout(1, 4, 0, 0);
        // With server parameter 2 present the upgrade row gets label 496; otherwise it gets label
        // 363.
        if(AppSettings.hasServerParam((short)2))
            upgradeItem.setImage(ImageCache.getImage("/i/general/preferences_upgradesubscription.png"), 496, 0);
        else
            upgradeItem.setImage(ImageCache.getImage("/i/general/preferences_upgradesubscription.png"), 363, 0);
        menuItems[1] = upgradeItem;
        FormRow helpItem = new FormRow(this, 2);
        helpItem.setLayout(1, 4, 0, 0);
        helpItem.setImage(ImageCache.getImage("/i/general/preferences_help.png"), 547, 0);
        menuItems[2] = helpItem;
        FormRow aboutItem = new FormRow(this, 4);
        aboutItem.setLayout(1, 4, 0, 0);
        aboutItem.setImage(ImageCache.getImage("/i/general/preferences_about.png"), 344, 0);
        menuItems[4] = aboutItem;
        for(int i = 0; i < menuItems.length; i++)
            if(menuItems[i] != null)
                addEntry(menuItems[i]);

        addCommand(6);
    }

    protected void onItemSelected(ListItem item)
    {
        int itemId = item.id;
        switch(itemId)
        {
        case 0:
            settings.showError();
            break;

        case 1:
            // Parameter 13 supplies the address for the upgrade connection, with string 4 as the
            // second argument. Without it, refreshView runs only when parameter 2 is absent, so
            // with parameter 2 alone the row does nothing.
            if(AppSettings.hasServerParam((short)13))
            {
                String url = AppSettings.getServerParam((short)13);
                String referer = Strings.get(4);
                owner.connection.makeUpgradeConnection(url, referer);
            } else
            if(!AppSettings.hasServerParam((short)2))
                settings.refreshView();
            break;

        case 2:
            owner.openScreen(100, 0);
            break;

        case 3:
            settings.beginRetry();
            break;

        case 4:
            settings.showInfo();
            break;

        default:
            break;
        }
    }

    public void refreshResults()
    {
        refreshLayout();
    }

    private ServerLink settings;
    private FormRow menuItems[];
}
