package unnamed;

/**
 * Screen that opens the selected item and shows its details.
 */
public final class ItemForm extends DetailModel implements ProgressOwner, TextCallback {

    public SavedState itemList;
    public Cursor cursor;

    public ItemForm(int screenId, ActionTarget owner) {
        super(screenId, owner);
        itemList = new SavedState();
    }

    public final void onSelect() {

        // Get current selected item ..
        ActionTarget contOwner = super.owner;
        // Nothing is shown or opened unless the owner allows it.
        if (contOwner.canOpen(true)) {
            // .. and open the form
            super.owner.showMessage(this, Strings.getString(128));
            DataItem item = contOwner.selection.selection;
            // The chosen item's tag and value identify what to open. This form receives the
            // result.
            contOwner.open(item.tag, item.value, this);
        }
    }

    /**
     * Save off the list of items
     */
    public final void onClose() {
        super.owner.selection.close(itemList);
    }

    public final void onRepaint() {
        super.owner.refreshView();
    }

    /**
     * Shows the given item.
     *
     * @param item DataItem
     */
    public final void setItem(DataItem item) {
        // The busy state is cleared before the result is shown.
        super.owner.setBusy(false);
        super.owner.showItem(item.getDisplayText(true), null, item);
    }

    public final void setText(String text) {
        super.owner.setBusy(false);
        super.owner.showItem(null, text, 4);
    }

    /**
     * onOff is not used. Every call flushes the owner and sets mode 1.
     */
    public final void setLoading(boolean onOff) {
        super.owner.flush();
        super.owner.setMode(1);
    }
}
