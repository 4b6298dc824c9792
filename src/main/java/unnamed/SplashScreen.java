/*
 * Shows a start screen: an optional icon centred at the top, a wrapped title below it, then the
 * list's menu items. refreshLabels lays out the title for the width used by paint, and onCommand
 * turns button presses into busy-state changes on the controller.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash/home screen with branding and start button.
 */
public final class SplashScreen extends ScrollableList {
    private TextLayout titleLabel;
    private MenuItem playButton;
    private MenuItem backButton;
    private MenuItem aboutButton;
    private ContentUpdater controller;

    /**
     * Creates the splash screen and stores the controller used for navigation.
     */
    public SplashScreen(int id, ScreenContext context) {
        super(id, null);
        // The context must be a ContentUpdater; any other type fails this cast.
        this.controller = (ContentUpdater)context;
        this.titleLabel = new TextLayout();
    }

    /**
     * Creates the splash screen's menu items.
     */
    public final void buildUi() {
        super.buildUi();
        this.aboutButton = new MenuItem((short)380);
        this.addItem(this.aboutButton);
    }

    /**
     * Refreshes the title text.
     */
    public final void refreshLabels() {
        super.refreshLabels();
        // The title wraps within the screen width minus 18 and minus 12; paint centres the icon in
        // the same width minus 18.
        int textWidth = this.width - 18 - 12;
        char[] title = Strings.getCharArray(59, "<MIDLET_NAME>", AppSettings.serverName);
        this.titleLabel.setChars(title);
        TextUtil.layoutText(this.titleLabel, AppSettings.quinaryIcon, 30, textWidth);
    }

    /**
     * Paints the splash screen.
     */
    protected final void paint(Graphics graphics) {
        int y = 0;
        if (super.beginPaint(graphics)) {
            int lineHeight = AppSettings.quinaryIcon.lineHeight - 1;
            graphics.setColor(this.highlightColor);
            Image icon;
            // Without the icon the title starts at row 0.
            if ((icon = ImageCache.getImage("/i/polaris_icon.png")) != null) {
                graphics.drawImage(icon, (this.width - 18 - icon.getWidth()) / 2, 0, 0);
                y = icon.getHeight();
            }

            y = super.drawRowsAt(this.titleLabel, AppSettings.quinaryIcon, 6, y, lineHeight);
        }

        // Items are painted below the title even when beginPaint returns false, in which case they
        // start at row 0.
        super.paintItems(graphics, y);
    }

    /**
     * Handles splash screen button commands.
     */
    public final void onCommand(MenuItem item) {
        // The play button turns busy on; back and about turn it off.
        if (item == this.playButton) {
            this.controller.setBusy(true);
        } else if (item == this.backButton || item == this.aboutButton) {
            this.controller.setBusy(false);
        }
    }
}
