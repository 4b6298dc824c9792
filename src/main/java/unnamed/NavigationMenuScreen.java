package unnamed;

import javax.microedition.lcdui.Image;

public final class NavigationMenuScreen extends BaseScreen {
    private ServerLink navigator;
    private boolean inboxHasNew;
    private FormRow[] menuItems;
    private MenuItem[] commands;

    public NavigationMenuScreen(int id, ScreenContext context) {
        super(id, AppSettings.serverName, 2);
        this.navigator = (ServerLink)context;
    }

    public final void buildMenu() {
        super.buildMenu();
        super.resetMenu();
        // Slots are indexed by item type, so index 3 is filled below but never added to the list;
        // the visible order is 0, 1, 2, 4, 5, 6.
        this.menuItems = new FormRow[7];
        this.inboxHasNew = false;
        // The first image is fetched with false as the second argument while every other icon
        // passes true.
        Image image = ImageCache.getImage("/i/general/plan_route.png", false);
        FormRow item = new FormRow(this, 0);
        item.setMargins(1, 0, 0, 0);
        item.setImage(image, 445, 0);
        this.menuItems[0] = item;
        image = ImageCache.getImage("/i/general/my_location.png", true);
        item = new FormRow(this, 1);
        item.setMargins(1, 0, 0, 0);
        item.setImage(image, 443, 0);
        this.menuItems[1] = item;
        image = ImageCache.getImage("/i/general/poi.png", true);
        item = new FormRow(this, 2);
        item.setMargins(1, 0, 0, 0);
        item.setImage(image, 500, 0);
        this.menuItems[2] = item;
        image = ImageCache.getImage("/i/general/address_book.png", true);
        item = new FormRow(this, 4);
        item.setMargins(1, 0, 0, 0);
        item.setImage(image, 446, 0);
        this.menuItems[4] = item;
        image = ImageCache.getImage("/i/general/inbox.png", true);
        item = new FormRow(this, 5);
        item.setMargins(1, 0, 0, 0);
        item.setImage(image, 482, 0);
        this.menuItems[5] = item;
        image = ImageCache.getImage("/i/general/preferences.png", true);
        item = new FormRow(this, 6);
        item.setMargins(1, 0, 0, 0);
        item.setImage(image, 501, 0);
        this.menuItems[6] = item;
        image = ImageCache.getImage("/i/general/upgrade.png", true);
        item = new FormRow(this, 3);
        item.setMargins(1, 0, 0, 0);
        item.setImage(image, 496, 0);
        this.menuItems[3] = item;
        this.addItem(this.menuItems[0]);
        this.addItem(this.menuItems[1]);
        this.addItem(this.menuItems[2]);
        this.addItem(this.menuItems[4]);
        this.addItem(this.menuItems[5]);
        this.addItem(this.menuItems[6]);
        this.commands = new MenuItem[3];
        this.setMode(11);
        this.commands[0] = new MenuItem((short)547);
        this.addCommand(this.commands[0]);
        this.commands[1] = new MenuItem((short)344);
        this.addCommand(this.commands[1]);
        // The third command exists only when a route is present; otherwise commands[2] stays null
        // and handleCommand can never match it.
        if (hasRoute()) {
            this.commands[2] = new MenuItem((short)382, 0, -97);
            this.addCommand(this.commands[2]);
        } else {
            // Without a route the mode set above is replaced by 0.
            this.setMode(0);
        }

    }

    public final void onRefresh() {
        this.needsRefresh = true;
        this.refreshInboxIcon();
    }

    /**
     * Matching is by reference against the command array; a null slot never equals a real command,
     * and unmatched commands fall through to the base class.
     */
    public final void handleCommand(MenuItem command) {
        int index = -1;

        for(int i = 0; i < 3; ++i) {
            if (command == this.commands[i]) {
                index = i;
                break;
            }
        }

        switch(index) {
            case 0:
                controller.openScreen(100, 0);
                return;
            case 1:
                controller.switchScreen(1);
                return;
            default:
                super.handleCommand(command);
        }
    }

    /**
     * Item type 6 falls through into the empty cases, and type 3 is never added to the list, so
     * neither does anything beyond what is shown.
     */
    protected final void handleMenuSelect(ListItem item) {
        switch(item.id) {
            case 0:
                this.navigator.resume();
                return;
            case 1:
                this.navigator.handleResult();
                return;
            case 2:
                this.navigator.requestStart();
                return;
            case 4:
                this.navigator.finish();
                return;
            case 5:
                this.navigator.suspend();
                return;
            case 6:
                this.navigator.notifyReady();
            case 3:
            default:
        }
    }

    public final void onResume() {
        this.refreshInboxIcon();
        this.updateMenu();
    }

    /**
     * The inboxHasNew flag makes this idempotent: the icon is only swapped when the unread state
     * actually flips, so repeated refreshes do not reload the image.
     */
    private void refreshInboxIcon() {
        Object unused = null;
        boolean hasUnread = SmsListScreen.hasUnread();
        Image image;
        // This relies on buildMenu having run, since menuItems[5] must exist.
        if (hasUnread && !this.inboxHasNew) {
            image = ImageCache.getImage("/i/general/inbox_new.png", true);
            this.menuItems[5].setIcon(image, true);
            this.inboxHasNew = true;
        }

        if (!hasUnread && this.inboxHasNew) {
            image = ImageCache.getImage("/i/general/inbox.png", true);
            this.menuItems[5].setIcon(image, true);
            this.inboxHasNew = false;
        }

    }

    protected final void onBack() {
        controller.goBack();
    }

    protected final void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
    }
}
