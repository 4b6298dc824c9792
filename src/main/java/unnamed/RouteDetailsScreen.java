package unnamed;

import javax.microedition.lcdui.Image;

public final class RouteDetailsScreen extends BaseScreen {
    private NearbyPoiScreen route;
    private FormRow[] menuItems;
    private MenuItem[] commands;
    private ChoiceScreen routeOptions;

    public RouteDetailsScreen(int id, ScreenContext context) {
        super(id, Strings.get(162), 2);
        this.route = (NearbyPoiScreen)context;
        this.pageIndex = 0;
        this.focusIndex = 0;
    }

    public final void buildMenu() {
        super.buildMenu();
        super.resetMenu();
        // The options screen is created and opened on every menu build, before the items that
        // refer to it are added.
        this.routeOptions = new ChoiceScreen(this);
        ChoiceScreen.open(this.routeOptions, this);
        // Slot 2 holds an InputItem; handleCommand and handleMenuSelect cast it back to read the
        // typed text.
        this.menuItems = new FormRow[4];
        InputItem input = new InputItem(this, 2, 2);
        input.setMargins(1, 0, 0, 0);
        input.setCaption(Strings.getText(197), 0);
        input.spacing += 7;
        this.menuItems[2] = input;
        FormRow item = new FormRow(this, 3);
        item.setMargins(1, 0, 0, 0);
        item.spacing = 7;
        item.rows++;
        item.setBounds(359, 0, -1);
        // The height is two fifths of the screen; for example, a 320-pixel screen gives 128.
        item.setSize(this.screenHeight * 2 / 5, -1);
        this.menuItems[3] = item;
        item = new FormRow(this, 1);
        item.setMargins(1, 0, 0, 0);
        item.spacing = 7;
        this.menuItems[1] = item;
        item = new FormRow(this, 0);
        item.setMargins(1, 0, 0, 0);
        this.menuItems[0] = item;
        this.setMenuItems(this.menuItems);
        // Only two commands are created, so commands[2] stays null and the loop below skips it;
        // the branch for it in handleCommand never matches a real command.
        this.commands = new MenuItem[3];
        this.commands[0] = new MenuItem((short)359, 9);
        this.commands[1] = new MenuItem((short)390);
        this.setMode(6);

        for(int i = 0; i < 3; ++i) {
            if (this.commands[i] != null) {
                this.addCommand(this.commands[i]);
            }
        }

        this.setMode(9);
        this.setMode(8);
        this.setMode(11);
        this.setMode(0);
    }

    /** Adds the canvas's standard command of this index (menu, paste, copy, 123, back), as the address form's setCommandSlot. */
    protected final void setMode(int slot) {
        this.setCommandSlot(slot);
    }

    /**
     * Both rows are refreshed from the route, updating GPS status before it is read. The search
     * image fetched first is overwritten before use.
     */
    private void refreshRouteInfo() {
        Object unused = null;
        Image image = ImageCache.getImage("/i/general/search.png");
        Object unusedFirst = null;
        Object unusedSecond = null;
        this.route.updateGps();
        ListItem listItem = this.menuItems[1];
        image = this.route.getGpsIcon();
        String status = this.route.getStatusText();
        listItem.setIcon(image, true);
        listItem.setText(status);
        listItem = this.menuItems[0];
        image = this.route.getCategoryImage(this.route.getCategory());
        listItem.setIcon(image, true);
        listItem.setText(NearbyPoiScreen.describeCategory(this.route.getCategory()));
        super.refreshLayout();
    }

    public final void onShowContent() {
        super.onShowContent();
        FormRow item = this.menuItems[2];
        // The input text is cleared each time the content is shown.
        item.setText((String)null);
        // When the action is allowed, focus goes to the input item (2); otherwise it goes to the
        // GPS status item (1).
        if (this.route.isActionAllowed()) {
            super.selectMenu(2, false);
        } else {
            super.selectMenu(1, false);
        }

        // This enables command 1, while updateCommandState later leaves it enabled only while the
        // input item is selected.
        this.commands[1].setEnabled(true);
    }

    public final void onExit() {
        this.route.clearDetailMode();
        super.onExit();
    }

    protected final void onRefresh() {
        this.route.updateGps();
        this.refreshRouteInfo();
    }

    public final void handleCommand(MenuItem command) {
        if (command == this.commands[0]) {
            this.route.setQuery(((InputItem)this.menuItems[2]).text);
            this.route.confirmSelection();
        } else if (command == this.commands[1]) {
            ChoiceScreen.populate(this.routeOptions);
        } else if (command == this.commands[2]) {
            controller.openScreen(610, 0);
        } else {
            super.handleCommand(command);
        }

    }

    /**
     * Command 1 opens the options list, so it is enabled only when type 2 (the input) is selected;
     * with no selection it is disabled.
     */
    public final void updateCommandState() {
        boolean enabled = false;
        ListItem selected = super.getSelectedItem();
        if (selected != null && selected.type == 2) {
            enabled = true;
        }

        this.commands[1].setEnabled(enabled);
        super.refreshView();
    }

    protected final void handleMenuSelect(ListItem item) {
        switch(item.id) {
            case 0:
                this.route.reloadCategory();
                return;
            case 1:
                this.route.abort();
                return;
            case 2:
                ChoiceScreen.populate(this.routeOptions);
                return;
            case 3:
                this.route.setQuery(((InputItem)this.menuItems[2]).text);
                this.route.confirmSelection();
                return;
            default:
        }
    }

    public final void onRouteChanged() {
        this.route.updateGps();
        // The row is rewritten and the layout redone only when GPS actually changed, which avoids
        // a relayout on every route event.
        if (this.route.hasGpsChange()) {
            ListItem listItem = this.menuItems[1];
            listItem.setIcon(this.route.getGpsIcon(), true);
            listItem.setText(this.route.getStatusText());
            super.refreshLayout();
        }
    }

    public final void onResume() {
        this.refreshRouteInfo();
        super.refreshLayout();
    }

    final void setRouteDescription(String description) {
        this.menuItems[2].setText(description);
    }
}
