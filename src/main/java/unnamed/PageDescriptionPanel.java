/*
 * Scrollable panel that shows the current item's description as wrapped text followed by up to
 * four flag icons, above the rows the base class paints. onEnter resets the text and empties the
 * icon slots, so it must run before loadInfo, which writes into them. loadInfo reads the item from
 * the owning ItemListScreen, wraps its description and chooses icons from flag bits 1, 2, 4 and 8.
 * paintContent then draws the text and the icons right to left, starting no higher than two thirds
 * of the panel height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageDescriptionPanel extends ScrollableList {

    private ItemListScreen info;
    private TextLayout textBlock;

    private Image[] icons;

    private byte flags;

    /**
     * The owner is cast to ItemListScreen, so any other ScreenContext fails with
     * ClassCastException.
     */
    public PageDescriptionPanel(int x, ScreenContext owner) {
        super(x, Strings.get(190));

        this.info = (ItemListScreen) owner;
    }

    public final void onEnter() {
        super.onEnter();

        textBlock = null;
        icons = new Image[4];

        setSpacing(6);
    }

    protected final void paintContent(Graphics g) {
        int rowHeight = AppSettings.quinaryIcon.height - 1;
        int y = 6;
        if (super.beginPaint(g)) {

            if (textBlock != null && textBlock.rewind()) {
                g.setColor(this.textColor);
                y = super.drawRowsAt(textBlock,
                        AppSettings.quinaryIcon,
                        6,
                        6,
                        rowHeight);
            }

            // icons are laid out right to left, wrapping to a new row when out of space
            int iconX = this.width - 24;
            y += 6;

            // Icons start no higher than two thirds of the height; a height of 200 gives 2 * (200
            // / 3) = 132.
            if (y < (2 * (this.height / 3))) {
                y = 2 * (this.height / 3);
            }

            if (icons != null) {
                for (int i = 0; i < icons.length ; i++){
                    if (icons[i] != null) {
                        g.drawImage(icons[i], iconX, y, Graphics.TOP | Graphics.RIGHT);
                        iconX -= icons[i].getWidth() + 6;
                    }
                    // Wraps to a new row when iconX plus the next icon's width falls below 6; the
                    // row moves down by the current icon's height, or by the next icon's height
                    // when the current slot is empty.
                    if ((i + 1) < icons.length && icons[i + 1] != null) {
                        if ((iconX + icons[i + 1].getWidth()) < 6) {
                            y += (icons[i] != null ? icons[i] : icons[i + 1]).getHeight() + 6;
                            iconX = this.width - 24;
                        }
                    }
                }
            }
        }
        super.paintItems(g, y);
    }

    public final void loadInfo() {
        super.loadInfo();

        ItemData desc = info.currentPage;
        flags = desc.flags;
        String description = desc.description;

        // Wraps to the panel width less 18 and 12 pixels, for example 146 on a width of 176.
        this.textBlock = TextUtil.wrapString(description,
                AppSettings.quinaryIcon,
                20,
                width - 18 - 12);

        // Each set bit fills its own fixed slot; slots left null are skipped when painting.
        if ((flags & 1) > 0) {
            icons[0] = info.owner.getImage(80);
        }

        if ((flags & 2) > 0) {
            icons[1] = info.owner.getImage(103);
        }

        if ((flags & 4) > 0) {
            icons[2] = info.owner.getImage(141);
        }


        if ((flags & 8) > 0) {
            icons[3] = info.owner.getImage(102);
        }

    }
}
