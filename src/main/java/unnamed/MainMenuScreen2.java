/*
 * Shows a wrapped block of text from the ContentUpdater above two menu entries. Selecting an entry
 * resumes the updater and, when server parameters 8 and 10, or 8 and 11, are both set, sends an
 * SMS on channel 700 built from them. The items are rebuilt on every show, while the wrapped text
 * is computed only once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen2 extends ScrollableList {
    private MenuItem[] items;

    private ContentUpdater settings;

    private TextLayout field;

    private int selectedIndex;

    public MainMenuScreen2(int id, ScreenContext parent) {
        super(id, (String) null);
        this.field = null;
        // The parent context is cast to ContentUpdater, so any other parent fails here.
        this.settings = (ContentUpdater) parent;
    }

    public final void onCreateItems() {
        super.onCreateItems();
        this.items = new MenuItem[3];
    }

    public final void onShow() {
        // Clears the previous entries so that repeated shows do not add duplicates.
        this.resetItems();
        this.items[0] = new MenuItem((short) 360, 9);
        this.items[1] = new MenuItem((short) 362, 0);
        this.addItem(this.items[0]);
        this.addItem(this.items[1]);
        StoredSettings.shownOnce = true;
        if (this.field == null) {
            // The text block is wrapped to 200 pixels wide and to the list height minus 30, then
            // kept for later shows.
            int height = this.size - 18 - 12;
            this.field = TextUtil.wrapString(this.settings.getAppName(), AppSettings.quinaryIcon, 200, height);
        }

    }

    protected final void paintContent(Graphics graphics) {
        int contentHeight = 0;
        if (super.beginPaint(graphics)) {
            int lineGap = AppSettings.quinaryIcon.lineHeight - 1;
            graphics.setColor(super.textColor);
            if (this.field != null) {
                // The returned height pushes the menu items below the text; it stays 0 when
                // beginPaint declines or there is no text.
                contentHeight = super.drawRowsAt(this.field, AppSettings.quinaryIcon, 6, 0, lineGap);
            }
        }

        super.paintItems(graphics, contentHeight);
    }

    public final void onItemSelected(MenuItem item) {
        for (int index = 0; index < 3; ++index) {
            if (item == this.items[index]) {
                this.selectedIndex = index;
                break;
            }
        }

        // The first entry resumes before sending with parameter 10; the second sends with
        // parameter 11 before resuming.
        switch (this.selectedIndex) {
            case 0:
                this.settings.onResume(true);
                if (AppSettings.hasServerParam((short) 8) && AppSettings.hasServerParam((short) 10)) {
                    ((SmsChannel) this.TimeUtil.getChannel(700)).sendMessage(AppSettings.getServerParam((short) 8), AppSettings.getServerParam((short) 10), true);
                }
                break;
            case 1:
                if (AppSettings.hasServerParam((short) 8) && AppSettings.hasServerParam((short) 11)) {
                    ((SmsChannel) this.TimeUtil.getChannel(700)).sendMessage(AppSettings.getServerParam((short) 8), AppSettings.getServerParam((short) 11), true);
                }

                this.settings.onResume(true);
                break;
            case 2:
                this.onBack();
                break;
            default:
                super.onItemSelected(item);
        }

    }

    protected final void onBack() {
        this.TimeUtil.showScreen(9);
    }
}
