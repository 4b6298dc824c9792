/*
 * Shows two tabs taken from the route model's first two segments, each a text label, with the
 * selected tab's image drawn below them. The selected tab's label is laid out over up to two lines
 * and the other over one. paintTabs records each tab's bottom edge in tabBottoms, so a touch in
 * layoutItem can pick the tab whose band contains it. Fire passes the selected tab to the model's
 * invalidateSequence. When the model's images become ready, updateContent copies them in; until
 * then emptyText is drawn unless the model reports failure.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabScreen
    extends ButtonGroup
{
    private RouteDataHandler model;
    private byte selectedTab;
    private Image[] tabImages;
    private int  contentTop;
    /**
     * Top of the image area: 16 + 8 pixels of padding, three font lines and 2 divider pixels below
     * the widget top. This is exactly one two-line selected tab plus one one-line tab as paintTabs
     * spaces them.
     */
    private int  imageY;
    private String[] tabLabels;
    private TextLayout[] tabRows;
    private TextFont font;
    private char[] emptyText;
    private LayoutBox scrollBar;
    /**
     * Y of the divider under each tab, written by paintTabs and read by layoutItem.
     */
    private int[] tabBottoms;

    public TabScreen(int  id, ScreenContext context)
    {
	super(id, Strings.getString(188));
        this.font = settings.quinaryIcon;
        this.model = (RouteDataHandler)context;
    }

    public final void layoutContent()
    {
        super.layoutContent();
        this.emptyText = TextUtil.loadText(131);
        this.contentTop = 0;
        // For example, font height 12 and top 20 put the image at 20 + 24 + 36 + 2 = 82.
        this.imageY = super.top + 16 + 8 + 3 * this.font.height + 2;
        // Gives the model the width, and the height below imageY, available for the image.
        this.model.areaX = ((Widget)this).width;
        this.model.areaY = ((Widget)this).bottom - this.imageY;
        super.setLayout(5);
        super.setLayout(12);
        // A box over the tab band, from the widget top to imageY, is added as an item, and
        // layoutItem and activateItem act on boxes with anchor 1.
        this.scrollBar = new LayoutBox(0, super.top, ((Widget)this).width, this.imageY, 1);
        this.scrollBar.setFlag(1 | 2, true);
        super.addItem(this.scrollBar);
    }

    public final void onShow()
    {
        super.onShow();
        // Each show starts on the first tab and rebuilds layouts and images; segments must hold at
        // least two entries.
        this.selectedTab = 0;
        this.tabLabels = new String[2];
        this.tabRows = new TextLayout[2];
        this.tabImages = new Image[2];
        this.tabBottoms = new int[2];
        for (int  index = 0; index < this.tabLabels.length; index++)
            this.tabRows[index] = new TextLayout();
        TabInfo[] segments = this.model.segments;
        for (int  index = 0; index < 2; index++) {
            this.tabLabels[index] = segments[index].label;
            ImageHolder holder;
            // Only images whose holder reports ready are taken; the rest stay null until
            // updateContent.
            if ((holder = segments[index].image) != null && holder.ready)
                this.tabImages[index] = holder.getImage();
        }
        this.layoutRows();
        // With no first image yet, the model is asked for data; updateContent copies images once
        // their holders are ready.
        if (this.tabImages[0] == null)
            this.model.requestData();
    }

    public final void onHide()
    {
        super.onHide();
        this.tabLabels = null;
        this.tabRows = null;
        this.tabLabels = null;
    }

    /**
     * Wraps each label to the width less 8 pixels per side, with two lines for the selected tab
     * and one for the other.
     */
    private void layoutRows()
    {
        int  wrapWidth = ((Widget)this).width - 16;
        for (int  index = 0; index < this.tabLabels.length; index++) {
            int  maxLines = this.selectedTab == index ? 2 : 1;
            this.tabRows[index].setText(this.tabLabels[index]);
            TextUtil.layoutText(this.tabRows[index], this.font, maxLines, wrapWidth);
        }
    }

    protected final void onCommand(MenuItem command)
    {
    }

    /**
     * Acts only on state 2.
     */
    protected final void onFire(int  state)
    {
        if (state == 2)
            this.model.invalidateSequence(this.selectedTab);
    }

    /**
     * Moves to the previous tab on state 2 and lays out again, so the line counts follow the
     * selection.
     */
    protected final void moveSelectionUp(int  state)
    {
        if (state == 2 && this.selectedTab > 0) {
            this.selectedTab--;
            this.layoutRows();
            super.relayout();
        }
    }

    protected final void moveSelectionDown(int  state)
    {
        if (state == 2 && this.selectedTab < 1) {
            this.selectedTab++;
            this.layoutRows();
            super.relayout();
        }
    }

    protected final void onBack()
    {
        this.model.markDirty();
        super.onBack();
    }

    public final void updateContent()
    {
        ImageHolder holder;
        TabInfo[] segments = this.model.segments;
        for (int  index = 0; index < 2; index++)
            if ((holder = segments[index].image) != null && holder.ready)
                this.tabImages[index] = holder.getImage();
        super.relayout();
    }

    protected final void paintTabs(Graphics graphics)
    {
        super.paintBackground(graphics);
        graphics.setColor(13421772);
        graphics.fillRect(0, super.top, ((Widget)this).width, super.bottom - super.top);
        int  rowY = super.top;
        for (int  tab = 0; tab < this.tabRows.length; tab++) {
            TextLayout rows = this.tabRows[tab];
            boolean  selected = this.selectedTab == tab;
            if (rows.rewind()) {
                if (selected) {
                    rowY += 4;
                    graphics.setColor(16737792);
                    graphics.fillRect(4, rowY, ((Widget)this).width - 8, 2 * this.font.height + 8);
                }
                // autoConnect chooses left-anchored text at x 8; otherwise text is right-anchored
                // at width - 8.
                int  anchor = settings.autoConnect ? 4 | 16 : 8 | 16;
                graphics.setColor(selected ? 16777215 : 2833217);
                int  lineHeight = this.font.height;
                int  textX = settings.autoConnect ? 8 : ((Widget)this).width - 4 - 4;
                rowY += 4;
                short lineCount = rows.charCount;
                while (rows.hasMore()) {
                    rows.drawLine(graphics, this.font, textX, rowY, anchor);
                    rowY += lineHeight;
                }
                rowY += 4;
                // pad up to two lines for the selected tab, one for the others
                rowY += ((selected ? 2 : 1) - lineCount) * lineHeight;
                if (selected) {
                    rowY += 4;
                }
            }
            // The last tab's divider runs to the right edge; the others stop 4 pixels short.
            int  lineEnd = tab == this.tabRows.length - 1 ? ((Widget)this).width : ((Widget)this).width - 4;
            graphics.setColor(9410199);
            this.tabBottoms[tab] = rowY;
            graphics.drawLine(4, rowY, lineEnd, rowY);
            rowY++;
        }
        // The selected tab's image fills the area below imageY. With no image, emptyText is
        // centred there unless the model has failed.
        if (this.tabImages[this.selectedTab] != null) {
            graphics.drawImage(this.tabImages[this.selectedTab], 0, this.imageY, 4 | 16);
        } else if (!this.model.failed) {
            graphics.setColor(2833217);
            int  centerX = ((Widget)this).width / 2;
            int  centerY = this.imageY + this.model.areaY / 2;
            settings.messageFont.drawText(this.emptyText, graphics, centerX, centerY, 1 | 64);
        }
    }

    /**
     * For the band box, touchY = y - 1 is matched to the first non-selected tab whose band,
     * between the previous divider and its own, contains it. For example, with tab 0 selected and
     * dividers at 60 and 90, y 75 picks tab 1.
     */
    protected final void layoutItem(LayoutBox item, int  x, int  y)
    {
        if (item.anchor == 1) {
            int  touchY = -1 + y;
            for (int  tab = 0; tab < this.tabBottoms.length; tab++)
                if (this.selectedTab != tab && touchY < this.tabBottoms[tab] && (tab == 0 || touchY > this.tabBottoms[tab - 1])) {
                    this.selectedTab = (byte)tab;
                    this.layoutRows();
                    super.relayout();
                    break;
                }
        }
    }

    /**
     * Activating the band acts like fire.
     */
    protected final void activateItem(LayoutBox item)
    {
        if (item.anchor == 1)
            this.onFire(2);
    }
}
