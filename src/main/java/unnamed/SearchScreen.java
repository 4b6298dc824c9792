/*
 * Form where the user enters a value that is handed to the ContentUpdater as its app name. It has
 * an optional info row from server parameter 1, a text input and a submit button. onPrepare
 * rebuilds the menu and picks the header and button texts based on whether ContentUpdater is busy
 * and on FeatureFlags.VERBOSE.
 */
package unnamed;

public final class SearchScreen extends BaseScreen {
    private MenuItem[] items;

    private InputItem input;

    private FormRow button;

    private String value;

    private ContentUpdater settings;

    public SearchScreen(int id, ScreenContext parent) {
        super(id, "", 2);
        this.settings = (ContentUpdater) parent;
        this.topIndex = 0;
    }

    public final void onCreateItems() {
        super.onCreateItems();
        super.setupLayout();
        // The info row appears only when server parameter 1 is present.
        if (AppSettings.hasServerParam((short) 1)) {
            FormRow infoRow = new FormRow(this, 2);
            infoRow.setStyle(16, true);
            infoRow.setStyle(15, true);
            infoRow.setStyle(8, true);
            infoRow.setText(AppSettings.getServerParam((short) 1), 20, 0);
            this.addRow(infoRow);
        }

        this.input = new InputItem(this, 1, -1);
        this.button = new FormRow(this, 0);
        this.button.setStyle(8, true);
        this.addRow(this.input);
        this.addRow(this.button);
    }

    public final void onPrepare() {
        super.onPrepare();
        this.resetItems();
        this.items = new MenuItem[1];
        this.items[0] = new MenuItem((short) 547);
        this.addItem(this.items[0]);
        this.addCommand(9);
        this.addCommand(0);
        int textId;
        if (ContentUpdater.busy) {
            this.addCommand(5);
            if (FeatureFlags.VERBOSE) {
                textId = 183;
            } else {
                textId = 184;
            }

            super.setHeader(Strings.getString(textId), -1);
            if (FeatureFlags.VERBOSE) {
                textId = 498;
            } else {
                textId = 495;
            }
        } else {
            textId = 185;
            super.setHeader(Strings.getString(textId), -1);
            textId = 499;
        }

        this.input.setHint(Strings.getHint(255), 0);
        this.input.setPadding(1, 0, 3, 0);
        // Moves the input down 6 pixels and makes it 15 pixels taller than its layout default.
        this.input.top += 6;
        this.input.height += 15;
        this.value = this.settings.appName;
        // Each prepare clears the input, while value keeps the updater's current appName.
        this.input.setText((String) null);
        this.button.setPadding(1, 0, 5, 0);
        // The button is capped at a quarter of the screen width.
        this.button.setMaxWidth(this.size >> 2, -1);
        this.button.setText(Strings.getString(textId), 1, -1);
    }

    protected final void onRefresh() {
        // Back handling is enabled only while the button row has focus.
        this.back = this.getCurrentRow().kind == 0;
    }

    public final void onShow() {
        this.scrollTo(1, false);
    }

    public final void onItemSelected(MenuItem item) {
        // The first menu entry opens screen 100; any other entry submits the input text.
        if (item == this.items[0]) {
            this.TimeUtil.navigateTo(100, 0);
        } else {
            this.value = this.input.text;
            this.settings.setAppName(this.value);
        }

    }

    protected final void onRowAction(ListItem row) {
        // The input (kind 1) and the button (kind 0) both submit; the info row does nothing.
        switch (row.kind) {
            case 0:
            case 1:
                this.value = this.input.text;
                this.settings.setAppName(this.value);
                break;
            default:
        }

    }

    protected final void onBack() {
        // While the updater is busy, back works normally; otherwise it exits the application.
        if (ContentUpdater.busy) {
            super.onBack();
        } else {
            this.TimeUtil.exit();
        }

    }
}
