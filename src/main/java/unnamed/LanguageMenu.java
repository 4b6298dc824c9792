package unnamed;

public final class LanguageMenu extends BaseScreen {
    public LanguageMenu(int r, ScreenContext p) {
        super(r, AppSettings.serverName, 2);
        config = (LanguageChanger)p;
    }

    public final void buildItems() {
        super.buildItems();
        super.resetItems();

        // languageItems has one more slot than languageCodes, so row i maps to code i - 1.
        languageCodes = Languages.languages;
        languageItems = new FormRow[languageCodes.length + 1];

        // Extra entry at index 0
        FormRow firstRow = new FormRow(this, 0);
        // Row 0 is not a language; its text is set in onShow from string 126.
        firstRow.setFlag(16, true);
        firstRow.setFlag(15, true);
        firstRow.setFlag(8, true);
        languageItems[0] = firstRow;
        addEntry(firstRow);

        // Add language items (index+1 because row 0 is the extra entry)
        for (int i = 0; i < languageCodes.length; i++) {
            FormRow row = new FormRow(this, i + 1);
            row.setMargins(1, 0, 0, 0);
            row.setText(ByteUtil.toText(languageCodes[i]));
            languageItems[i + 1] = row;
            addEntry(row);
        }

        backItem = new MenuItem((short) 353);
    }

    public final void onShow() {
        clearCommands();
        addCommand(backItem);

        addStandardCommand(0);
        // The extra command is offered only while the changer reports switching.
        if (config.switching) {
            addStandardCommand(6);
        }
        String firstLabel = Strings.get(126);
        FormRow firstRow = (FormRow)getItem(0);
        firstRow.setText(firstLabel);

        // Find and select the current language in the list.
        for (int i = 1; i < languageItems.length; i++) {
            FormRow row = languageItems[i];
            if (ByteUtil.toText(BaseMidlet.m_tmpCurrentLang).equals(row.getText())) {
                selectItem(i, false);
                break;
            }
        }
    }

    protected final void onSelect(ListItem item) {
        // Row 0 has no code, so selecting it changes nothing.
        if (item.index > 0) {
            config.setLanguage(languageCodes[item.index - 1]);
        }
    }

    protected final void onCommand(MenuItem command) {
        // The back command applies whatever row is selected before leaving.
        if (command == backItem) {
            onSelect(getSelectedItem());
        } else {
            super.onCommand(command);
        }
    }

    private LanguageChanger config;

    // The language codes offered by the menu.
    private String[] languageCodes;

    // Command that applies the selected row.
    private MenuItem backItem;

    // One row per language, plus the extra first row.
    private FormRow[] languageItems;
}
