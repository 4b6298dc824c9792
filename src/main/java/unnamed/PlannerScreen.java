/*
 * Route planner screen for one destination. A header row describes the destination, three equally
 * wide action rows start driving, start the travel mode stored in StoredSettings, or show the map,
 * and a header strip shows a GPS icon beside a status text. Row actions and the seven menu entries
 * are all forwarded to the RouteItem parent, as navigate calls with different mode numbers or as
 * direct calls. onShow and onUpdate commit the navigator's state and reload the status text, but
 * onUpdate refreshes only when the selection has changed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlannerScreen extends BaseScreen {
    private RouteItem navigator;

    private Image locationIcon;

    private FormRow[] rows;

    private MenuItem[] menuItems;

    private char[] addressChars;

    private TextFont addressFont;

    private Image addressImage;

    private int addressHeight;

    public PlannerScreen(int id, ScreenContext parent) {
        super(id, null, 2);
        super.setHeader(Strings.getString(230), -1);
        // The parent context must be a RouteItem, because every action goes through it.
        this.navigator = (RouteItem) parent;
        this.focusIndex = 0;
        this.topIndex = 0;
    }

    public final void onCreateItems() {
        super.onCreateItems();
        super.setupLayout();
        this.locationIcon = ImageCache.getImage("/i/general/my_location.png");
        this.rows = new FormRow[4];
        FormRow headerRow = new FormRow(this, 0);
        headerRow.setPadding(2, 0, 0, 0);
        // The destination row is one pixel shorter than its default height.
        --headerRow.height;
        this.rows[0] = headerRow;
        FormRow driveRow = new FormRow(this, 1);
        driveRow.setPadding(1, 0, 1, 0);
        driveRow.height = 12;
        driveRow.setStyle(8, true);
        driveRow.setIcon(ImageCache.getImage("/i/general/nav_drive.png"), true);
        driveRow.setTextId(407, 0, -1);
        this.rows[1] = driveRow;
        FormRow walkRow = new FormRow(this, 2);
        walkRow.setPadding(1, 0, 1, 0);
        walkRow.height = 12;
        walkRow.setStyle(8, true);
        walkRow.setIcon(ImageCache.getImage("/i/general/nav_walk.png"), true);
        walkRow.setTextId(StoredSettings.getTravelTextId(), 0, -1);
        this.rows[2] = walkRow;
        FormRow mapRow = new FormRow(this, 3);
        mapRow.setPadding(1, 0, 1, 0);
        mapRow.height = 12;
        mapRow.setStyle(8, true);
        mapRow.setIcon(ImageCache.getImage("/i/general/nav_show_on_map.png"), true);
        mapRow.setTextId(424, 0, -1);
        this.rows[3] = mapRow;
        int maxWidth = 0;

        int index;
        // Rows 1 to 3 are widened to the widest preferred width but to at least two thirds of the
        // screen; for example, size 240 with a widest row of 120 gives 160.
        for (index = 1; index < 4; ++index) {
            if (this.rows[index] != null && maxWidth < this.rows[index].getPreferredWidth()) {
                maxWidth = this.rows[index].getPreferredWidth();
            }
        }

        if (maxWidth < (this.size << 1) / 3) {
            maxWidth = (this.size << 1) / 3;
        }

        for (index = 1; index < 4; ++index) {
            if (this.rows[index] != null) {
                this.rows[index].setMinWidth(maxWidth, -1);
            }
        }

        for (index = 0; index < 4; ++index) {
            if (this.rows[index] != null) {
                this.addRow(this.rows[index]);
            }
        }

        this.addressChars = TextUtil.toDisplay(NavController.getStatusMessage(this.TimeUtil, false, 1));
        this.addressImage = NavController.getGpsIcon(this.TimeUtil);
        // Uses the larger quinaryIcon font when it fits the available width. It falls back to
        // quaternaryIcon when the status text, the icon and a 1-pixel gap would overflow the
        // screen.
        if (this.getAvailableWidth() > AppSettings.quinaryIcon.lineHeight) {
            this.addressFont = AppSettings.quinaryIcon;
        } else {
            this.addressFont = AppSettings.quaternaryIcon;
        }

        if (this.addressFont.stringWidth(this.addressChars) > this.size - this.addressImage.getWidth() - 1) {
            this.addressFont = AppSettings.quaternaryIcon;
        }

        this.addressHeight = this.addressImage.getHeight();
        if (this.addressFont.lineHeight > this.addressHeight) {
            this.addressHeight = this.addressFont.lineHeight;
        }

        this.addressHeight += 3;
        this.setHeaderHeight(this.addressHeight);
        this.menuItems = new MenuItem[7];
        this.menuItems[0] = new MenuItem((short) 425);
        this.menuItems[1] = new MenuItem((short) 426);
        this.menuItems[2] = new MenuItem((short) 348);
        this.menuItems[3] = new MenuItem((short) 345);
        this.menuItems[4] = new MenuItem((short) 346);
        this.menuItems[5] = new MenuItem((short) 411);
        // This entry's label is replaced with StoredSettings.driveFromText in refreshAddress.
        this.menuItems[6] = new MenuItem("Drive from");
        this.menuItems[2].setIndex(2);
        this.addCommand(6);

        for (index = 0; index < 5; ++index) {
            if (this.menuItems[index] != null) {
                this.addItem(this.menuItems[index]);
            }
        }

        this.addItem(this.menuItems[5]);
        this.addCommand(11);
        this.addItem(this.menuItems[6]);
        this.addCommand(10);
        this.addCommand(0);
    }

    protected final void paintHeader(Graphics graphics) {
        graphics.drawLine(0, 0, this.size, 0);
        // Draws from an immutable copy made with Image.createImage.
        Image image = Image.createImage(this.addressImage);
        char[] chars = this.addressChars;
        int centerY = 0 + (this.addressHeight >> 1);
        // Centers the icon and text as one group whose width is text width plus icon width plus 2.
        // For example, size 240, text 100 and icon 16 give width 118 and left edge 61.
        int totalWidth = this.addressFont.stringWidth(chars) + image.getWidth() + 2;
        int left = this.size - totalWidth >> 1;
        // With autoConnect the icon sits at the left (VCENTER|LEFT, 6) and the text is
        // right-aligned to the group's end. Otherwise the icon is at the right end (VCENTER|RIGHT,
        // 10) and the text starts at the left edge.
        if (AppSettings.autoConnect) {
            graphics.drawImage(image, left, centerY, 6);
            // The text is raised by half its line height so it centers on the same line as the
            // icon.
            this.addressFont.drawChars(chars, graphics, left + totalWidth, centerY - (this.addressFont.lineHeight >> 1), 24);
        } else {
            graphics.drawImage(image, left + totalWidth, centerY, 10);
            this.addressFont.drawChars(chars, graphics, left, centerY - (this.addressFont.lineHeight >> 1), 20);
        }

    }

    public final void onShow() {
        // Records the current selection as the last one before committing the navigator.
        this.navigator.route.lastSelection = this.navigator.route.selectionIndex;
        this.navigator.commit();
        ListItem headerRow = this.rows[0];
        // The destination icon variant depends on whether the selection's heading equals 1; a
        // destination without an icon shows the location pin.
        Image icon = this.navigator.route.destination.getIcon(this.navigator.selection.heading == 1);
        DataItem destination = this.navigator.route.destination;
        String description = this.TimeUtil.describeItem(destination, false, 2, 2);
        if (icon == null) {
            icon = this.locationIcon;
        }

        headerRow.setIcon(icon, true);
        headerRow.setText(description, 0, icon == null ? -1 : 0);
        this.reloadAddress();
        // Sets the travel-mode label again because the stored setting may have changed since the
        // rows were built.
        this.rows[2].setTextId(StoredSettings.getTravelTextId(), 0, -1);
        this.setRowSelected(this.rows[1], false);
        this.refreshAddress();
    }

    private void refreshAddress() {
        ListItem current;
        // Nothing is updated while there is no current row.
        if ((current = this.getCurrentRow()) == null) {
            return;
        } else {
            this.menuItems[6].setLabel(StoredSettings.driveFromText);
            this.refreshLayout();
        }
    }

    protected final void onRefresh() {
        this.refreshAddress();
    }

    protected final void onRowAction(ListItem row) {
        switch (row.kind) {
            case 0:
                this.navigator.beginStep();
                break;
            case 1:
                // In any mode other than 1, the drive row uses navigation type 0. In mode 1,
                // verbose builds in advanced mode still use type 0 with the extra flag; otherwise
                // type 2 is used.
                if (this.navigator.route.settings.getMode() != 1) {
                    this.navigator.navigate(0, false, false);
                } else if (FeatureFlags.VERBOSE && StoredSettings.advancedMode) {
                    this.navigator.navigate(0, false, true);
                } else {
                    this.navigator.navigate(2, false, false);
                }
                break;
            case 2:
                this.navigator.navigate(1, false, false);
                break;
            case 3:
                this.navigator.goToDestination();
        }

    }

    public final void onUpdate() {
        this.navigator.commit();
        // Skips reloading the text and repainting when the selection is unchanged.
        if (this.navigator.hasSelectionChanged()) {
            this.reloadAddress();
            this.refresh();
        }

    }

    private void reloadAddress() {
        this.addressChars = TextUtil.toDisplay(NavController.getStatusMessage(this.TimeUtil, false, 1));
        this.addressImage = NavController.getGpsIcon(this.TimeUtil);
        // Only ever switches down to quaternaryIcon, so a shorter text later keeps the smaller
        // font.
        if (this.addressFont.stringWidth(this.addressChars) > this.size - this.addressImage.getWidth() - 1) {
            this.addressFont = AppSettings.quaternaryIcon;
        }

    }

    public final void onItemSelected(MenuItem item) {
        int selected = -1;

        // Maps the chosen entry to its array index; -1 falls through to the superclass.
        for (int index = 0; index < 7; ++index) {
            if (item == this.menuItems[index]) {
                selected = index;
                break;
            }
        }

        switch (selected) {
            case 0:
                this.navigator.navigate(0, false, false);
                break;
            case 1:
                this.navigator.navigate(3, false, false);
                break;
            case 2:
                this.navigator.confirmSelection(true);
                break;
            case 3:
                this.navigator.showRoute();
                break;
            case 4:
                this.navigator.navigateToDestination();
                break;
            case 5:
                // Makes the same advanced-mode choice as the drive row, with the second flag set.
                if (FeatureFlags.VERBOSE && StoredSettings.advancedMode) {
                    this.navigator.navigate(2, true, true);
                } else {
                    this.navigator.navigate(2, true, false);
                }
                break;
            case 6:
                this.navigator.navigate(4, false, false);
                break;
            default:
                super.onItemSelected(item);
        }

    }

    protected final void onBack() {
        this.TimeUtil.finishScreen();
        // Clears the parent's waiting flag after the screen is finished and before the normal back
        // handling.
        this.navigator.awaitingResult = false;
        super.onBack();
    }
}
