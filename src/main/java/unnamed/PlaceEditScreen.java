package unnamed;

/**
 * Screen 651: the place of the saved-places handler (LocationShare) being added or edited, with
 * its name, address and phone. OK hands an edited saved place to the handler (onEntryEdited); a
 * new place is sent to the server (type 16, one added entry), and the handler keeps it when the
 * server has it (onItemChosen).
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
        nameField = addField(0, 256);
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
        nameField.setText(entry.name);
        addressField.setText(entry.path);
        phoneField.setText(entry.host);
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
            share.onEntryEdited(text(nameField), text(phoneField), text(addressField));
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

    private static String text(InputItem field)
    {
        return field.text == null ? "" : field.text;
    }
}
