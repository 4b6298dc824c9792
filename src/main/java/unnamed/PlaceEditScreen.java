package unnamed;

/**
 * Screen 651: the place of the saved-places handler (LocationShare) being added or edited, with
 * its name, address and phone. OK hands an edited saved place to the handler (onEntryEdited), which
 * asks to confirm a change; a new place, or a confirmed change, is sent to the server (type 16, one
 * added or changed entry), and the handler keeps it when the server has it (onItemChosen).
 */
final class PlaceEditScreen extends BaseScreen
{
    private final LocationShare share;
    private InputItem nameField;
    private InputItem addressField;
    private InputItem phoneField;
    private MenuItem okButton;

    PlaceEditScreen(int id, ScreenContext handler)
    {
        super(id, Strings.get(284), 2);
        share = (LocationShare) handler;
    }

    public final void buildLayout()
    {
        super.buildLayout();
        super.clearItems();
        nameField = addField(0, 257);
        addressField = addField(1, 260);
        phoneField = addField(2, 258);
        phoneField.inputMode = 12;
        okButton = new MenuItem((short) 355);
        addCommand(okButton);
        addStandardCommand(0);
    }

    private InputItem addField(int index, int label)
    {
        InputItem field = new InputItem(this, index, -1);
        field.setLabel(Strings.getLabel(label), 0);
        field.setLayout(1, 2, 1, 0);
        addItem(field);
        return field;
    }

    public final void refreshText()
    {
        super.refreshText();
        ServerProfile entry = share.currentEntry;
        if (owner.getLevel() == 2)
        {
            // the change of a saved place is confirmed: it is sent to the server (type 16, one
            // changed entry), whose answer keeps it (onItemChosen)
            owner.setState(0);
            entry.name = text(nameField);
            entry.path = text(addressField);
            entry.host = text(phoneField);
            StateMessage changed = new StateMessage();
            changed.itemsB[0] = entry;
            changed.timestamps[0] = entry.timestamp;
            changed.bCount = 1;
            ((NetworkService) share.service).send(changed, share, true);
            return;
        }
        show(nameField, entry.name, 257);
        show(addressField, entry.path, 260);
        show(phoneField, entry.host, 258);
        super.setFocus(nameField, true);
    }

    public final void onButtonClick(MenuItem item)
    {
        if (item != okButton)
        {
            super.onButtonClick(item);
        }
        else if (share.selectedId >= 0)
        {
            owner.setState(0);
            share.onEntryEdited(text(nameField), text(phoneField), text(addressField));
            if (owner.getLevel() == 1)
            {
                // nothing changed
                owner.goBack();
            }
        }
        else
        {
            ServerProfile entry = share.currentEntry;
            entry.name = text(nameField);
            entry.path = text(addressField);
            entry.host = text(phoneField);
            StateMessage added = new StateMessage();
            added.itemsA[0] = entry;
            added.aCount = 1;
            ((NetworkService) share.service).send(added, share, true);
        }
    }

    /** An empty field shows its label (name, address, phone), as the address form's fields do. */
    private static void show(InputItem field, String text, int label)
    {
        field.setText(text);
        if (text == null || text.length() == 0)
        {
            field.setLabel(Strings.getLabel(label), 0);
        }
    }

    private static String text(InputItem field)
    {
        return field.text == null ? "" : field.text;
    }
}
