/*
 * Lists the server profiles held by a LocationShare owner and offers seven actions on the selected
 * one. onShow builds the action items and commands. onLoad copies each profile's name and icon
 * into the owner's arrays, clamps the owner's selection and rebuilds the list. onItemSelected and
 * onOptionChanged hand the chosen entry's index to the owner.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Menu screen listing server profiles with actions on the selected entry.
 */
public final class SettingsMenu extends BaseScreen {

    private LocationShare owner;
    private MenuItem[] items;

    public SettingsMenu(int id, ScreenContext parent) {
        super(id, Strings.get(160), 1);
        this.owner = (LocationShare) parent;
    }

    public final void onShow() {
        super.onShow();
        super.initLayout();
        super.clearCommands();
        short[] labelIds = {436, 365, 348, 345, 356, 357, 358, 547};
        // Only the first seven label ids become items; each item's array index is what
        // onItemSelected switches on.
        items = new MenuItem[7];

        for (int i = 0; i < 7; ++i) {
            items[i] = new MenuItem(labelIds[i]);
        }

        items[3].setIndex(1);

        for (int i = 0; i < 7; ++i) {
            if (items[i] != null) {
                this.addItem(items[i]);
            }
        }

        this.setCommand(11);
        this.setCommand(0);
        this.setCommand(6);
    }

    public final void onUpdate() {
        super.onUpdate();
        // Points the owner at this screen's current screen on every update.
        this.owner.returnScreen = this.getCurrentScreen();
    }

    /**
     * Loads server profiles into the list and enables or disables actions based
     * on owner state.
     */
    protected final void onLoad() {
        super.setTitleId(284);
        super.clearList();

        LocationShare share = this.owner;
        ServerProfile[] profiles = ServerProfiles.getAll();

        share.mode = profiles.length;
        // The owner's arrays are reallocated only when the profile count changed; otherwise they
        // are reused and overwritten.
        if (share.fieldValues == null || share.fieldValues.length != share.mode) {
            share.fieldValues = new String[share.mode];
            share.icons = new Image[share.mode];
        }

        for (int i = 0; i < share.mode; ++i) {
            String name = profiles[i].toString();
            // A profile with an empty name shows string 222 instead.
            share.fieldValues[i] = name.length() > 0 ? name : Strings.get(222);
            share.icons[i] = profiles[i].profile.getIcon(true);
        }

        // Clamps the selection into range, e.g. 3 profiles and selectedId 5 gives 2.
        if (share.selectedId < 0) {
            share.selectedId = 0;
        } else if (share.selectedId >= share.mode) {
            share.selectedId = share.mode - 1;
        }

        if (share.selectedId >= 0) {
            share.currentEntry = ServerProfiles.get(share.selectedId);
        }

        for (int i = 0; i < 7; ++i) {
            if (items[i] != null) {
                // Every action needs at least one profile; item 4, and with profiles items 5 and
                // 6, then follow remoteMode.
                items[i].setEnabled(owner.mode > 0);
            }
        }

        items[4].setEnabled(true);
        items[4].setEnabled(owner.remoteMode);
        if (owner.mode > 0) {
            items[6].setEnabled(owner.remoteMode);
            items[5].setEnabled(owner.remoteMode);
        }

        // With no profiles the list stays empty, since clearList ran above.
        if (owner.mode <= 0) {
            return;
        }

        ListItem[] itemList = new ListItem[owner.mode];

        for (int i = 0; i < owner.mode; ++i) {
            String text = owner.fieldValues[i];
            Image icon = owner.icons[i];
            // Each entry's id is its profile index, which the owner's actions receive.
            itemList[i] = new ListItem(this, i, icon, text, 3);
        }

        super.setItems(itemList);
    }

    protected final void onCleanup() {
        this.clearList();
    }

    /**
     * Routes the selected item to the corresponding owner action.
     */
    public final void onItemSelected(MenuItem item) {
        ListItem selected;
        // -1 is passed on when nothing is selected.
        short selectedId = (selected = this.getSelectedItem()) == null ? (short) -1 : selected.id;
        int itemIndex = -1;

        for (int i = 0; i < 7; ++i) {
            if (item == this.items[i]) {
                itemIndex = i;
                break;
            }
        }

        switch (itemIndex) {
        case 0:
            this.owner.viewOnMap(selectedId);
            return;
        case 1:
            this.owner.openFromList(selectedId);
            return;
        case 2:
            this.owner.openEntry(selectedId);
            return;
        case 3:
            this.owner.dialEntry(selectedId);
            return;
        case 4:
            this.owner.cancelRequest();
            return;
        case 5:
            this.owner.requestLocation(selectedId);
            return;
        case 6:
            this.owner.sendLocation(selectedId);
            return;
        }

        // Items not found in the array fall through to the base handling.
        super.onItemSelected(item);
    }

    protected final void onOptionChanged(ListItem item) {
        LocationShare share = this.owner;

        if (share.getMode() == 4) {
            share.viewOnMap(item.id);
        } else {
            share.openEntryChecked(item.id);
        }
    }
}
