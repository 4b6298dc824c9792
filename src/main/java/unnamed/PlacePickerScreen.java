package unnamed;

/**
 * Screen 600: the menu that chooses a place for the selectable on top of the address menu's
 * stack (MenuHost, its handler): the selection or my location, an address, the recent places,
 * the places nearby.
 */
public final class PlacePickerScreen extends BaseScreen {

    private final MenuHost host;

    public PlacePickerScreen(int id, ScreenContext handler) {
        super(id, Strings.get(575), 2);
        this.host = (MenuHost) handler;
    }

    public final void buildMenu() {
        super.buildMenu();
        super.resetMenu();
        String[] icons = {"my_location", "search", "address_book", "near_me"};
        int[] texts = {0, 154, 455, 454};
        for (int i = 0; i < icons.length; ++i) {
            FormRow item = new FormRow(this, i);
            item.setMargins(1, 0, 0, 0);
            item.setImage(ImageCache.getImage("/i/general/" + icons[i] + ".png", true), texts[i], 0);
            if (i == 0) {
                item.setLabel(this.host.getCommandLabel(), 0);
            }
            this.addItem(item);
        }
        // the standard commands: Menu (the right soft key) and Back
        this.addCommand(6);
        this.addCommand(0);
    }

    protected final void handleMenuSelect(ListItem item) {
        switch (item.id) {
            case 0:
                this.host.onNext();
                return;
            case 1:
                this.host.prepareDisplay();
                return;
            case 2:
                this.host.reloadItems();
                return;
            case 3:
                this.host.openMain();
                return;
            default:
        }
    }
}
