/*
 * Skins the toolkit's widgets. A lazily created singleton loads the bitmaps for scroll thumbs,
 * buttons, combo markers and the widget closer from BitmapCache, and mirrors or swaps the end caps
 * when the renderer is right-to-left. The paint methods draw text cells, text fields with caret,
 * hint and autocomplete suffix, scroll thumbs, carousel items and the closer onto a Surface,
 * taking clip, padding and font from each component. Factory methods build tooltips, dialogs,
 * carousel items, option-menu backdrops and gradient backgrounds. initResources or
 * loadButtonImages must run before any paint that reads scrollImages or popupStrip, and applyTheme
 * reloads the scroll images only when the text direction changes.
 */
package app.screen;

import app.ui.layout.BorderedWidget;
import app.ui.layout.DialogScreen;
import app.ui.layout.OptionsMenu;
import app.ui.layout.Widget;
import app.carousel.Carousel;
import app.carousel.CarouselBase;
import app.carousel.CarouselItemView;
import app.lookup.BitmapCache;
import app.lookup.BlockCache;
import app.lookup.DistanceFormat;
import app.lookup.ImageReference;
import app.lookup.StringTable;
import app.lookup.TextLayout;
import app.text.font.BitmapFontBase;
import app.ui.AnimatedLabel;
import app.ui.ModeTextField;
import app.ui.TextArea;
import app.ui.WaitIndicator;
import app.ui.widget.Surface;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.TextValue;
import app.ui.widget.FontBase;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.TextValue;
import app.ui.widget.geom.Bounds;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.style.Border;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;
import app.ui.widget.skin.Renderer;
import app.ui.widget.text.ArrayGuard;

import java.util.Vector;

public class SkinRenderer extends Renderer {
	/**
	 * The shared renderer, created by the first getInstance call.
	 */
	protected static SkinRenderer instance = null;

	/**
	 * Combo marker pair filled by setMarkerImages: index 0 is the normal marker, index 1 the
	 * selected one.
	 */
	public ToolkitImage[] markerImages;
	/**
	 * Closer font, text, length limit, colour and top margin, all filled on the first
	 * paintCloseWidget call from the "WidgetClose" config section.
	 */
	private FontBase closeFont;
	private String closeText;
	private int closeTextMaxLength;
	private int closeTextColor;
	private int closeTopMargin;
	/**
	 * Cached colour for autocomplete suffix text; -1 means it has not been read yet, so
	 * paintTextCell looks it up in ConfigStore when it paints its first suffix.
	 */
	private int autoCompleteTextId = -1;

	/**
	 * Set once paintCloseWidget has loaded its config and images; the three closer images below
	 * stay null until then.
	 */
	private boolean closerLoaded = false;
	private ToolkitImage closerMid = null;
	private ToolkitImage closerLeft = null;
	private ToolkitImage closerRight = null;

	/**
	 * Returns the shared renderer, constructing it on first use. The constructor loads nothing, so
	 * a caller still has to run initResources or loadButtonImages before painting.
	 */
	public static SkinRenderer getInstance() {
		if (instance == null) {
			instance = new SkinRenderer();
		}

		return instance;
	}

	/**
	 * Protected so that subclasses can extend the renderer; other code reaches it through
	 * getInstance.
	 */
	protected SkinRenderer() {
	}

	/**
	 * Loads the images that list and combo painting need and reads the ticker timing into the
	 * public fields speed, pauseBeforeAnim, pauseAfterAnim and incrementPosition. The flag value
	 * passed to setFlags is used as given. The screen strip is loaded, but its result is not kept.
	 */
	public final void initResources() {
		super.setFlags(4542793);
		setOpaque(false);
		popupStrip = BitmapCache.loadBitmap("/i/gui/general/popup_strip.png");
		BitmapCache.loadBitmap("/i/gui/general/screen_strip.png");
		ToolkitImage normalMarker = BitmapCache.loadBitmap("/i/gui/combo/combo_marker.png");
		ToolkitImage flippedMarker = BitmapCache.loadBitmap("/i/gui/combo/combo_marker_sel.png");
		// The transparent marker pair reuses normalMarker as its second entry.
		setMarkerImages(normalMarker, flippedMarker);
		ToolkitImage transparentMarker = BitmapCache.loadBitmap("/i/gui/combo/combo_marker_trans.png");
		setTransMarkerImages(transparentMarker, normalMarker);

		// The scroll images go through setScrollImages, which mirrors each one if the renderer is
		// right-to-left at the moment of this call.
		ToolkitImage scrollTop = BitmapCache.loadBitmap("/i/gui/scroll/scroll_top.png");
		ToolkitImage scrollMid = BitmapCache.loadBitmap("/i/gui/scroll/scroll.png");
		ToolkitImage scrollBottom = BitmapCache.loadBitmap("/i/gui/scroll/scroll_bottom.png");
		setScrollImages(scrollTop, scrollMid, scrollBottom);

		// The keys are read from the "TickerListCellRenderer" section and must match the spelling
		// in the configuration data exactly as written here.
		ConfigStore config = ConfigStore.getInstance();
		speed = config.getInt("TickerListCellRenderer", "SPEED");
		pauseBeforeAnim = config.getInt("TickerListCellRenderer", "PAUSE_BEFORE_ANIM");
		pauseAfterAnim = config.getInt("TickerListCellRenderer", "PAUSE_AFTER_ANIM");
		incrementPosition = config.getInt("TickerListCellRenderer", "INCREMENT_POSIOTION");
		setTiled(true);
	}

	/**
	 * Loads the full button set: plain and combo buttons in normal, disabled and selected states,
	 * each as a three-slice array, plus the check box, radio button and marker images. It also
	 * reloads the popup strip and the scroll images, but unlike initResources it sets no flags and
	 * reads no ticker config.
	 */
	public void loadButtonImages() {
		popupStrip = BitmapCache.loadBitmap("/i/gui/general/popup_strip.png");
		BitmapCache.loadBitmap("/i/gui/general/screen_strip.png");

		ToolkitImage scrollTop = BitmapCache.loadBitmap("/i/gui/scroll/scroll_top.png");
		ToolkitImage scrollMid = BitmapCache.loadBitmap("/i/gui/scroll/scroll.png");
		ToolkitImage scrollBottom = BitmapCache.loadBitmap("/i/gui/scroll/scroll_bottom.png");
		setScrollImages(scrollTop, scrollMid, scrollBottom);

		ToolkitImage btnLeft = BitmapCache.loadBitmap("/i/gui/button/btn_left.png");
		ToolkitImage btnHSeq = BitmapCache.loadBitmap("/i/gui/button/btn_hseg.png");
		ToolkitImage btnRight = BitmapCache.loadBitmap("/i/gui/button/btn_right.png");
		// The slice order is [left cap, horizontal segment, right cap] in all three plain button
		// arrays.
		buttonImages = new ToolkitImage[3];
		buttonImages[0] = btnLeft;
		buttonImages[1] = btnHSeq;
		buttonImages[2] = btnRight;

		ToolkitImage btnLeftDis = BitmapCache.loadBitmap("/i/gui/button/btn_left_dis.png");
		ToolkitImage btnHSeqDis = BitmapCache.loadBitmap("/i/gui/button/btn_hseg_dis.png");
		ToolkitImage btnRightDis = BitmapCache.loadBitmap("/i/gui/button/btn_right_dis.png");
		buttonDisabledImages = new ToolkitImage[3];
		buttonDisabledImages[0] = btnLeftDis;
		buttonDisabledImages[1] = btnHSeqDis;
		buttonDisabledImages[2] = btnRightDis;

		ToolkitImage btnLeftSel = BitmapCache.loadBitmap("/i/gui/button/btn_left_sel.png");
		ToolkitImage btnHSeqSel = BitmapCache.loadBitmap("/i/gui/button/btn_hseg_sel.png");
		ToolkitImage btnRightSel = BitmapCache.loadBitmap("/i/gui/button/btn_right_sel.png");
		buttonSelectedImages = new ToolkitImage[3];
		buttonSelectedImages[0] = btnLeftSel;
		buttonSelectedImages[1] = btnHSeqSel;
		buttonSelectedImages[2] = btnRightSel;

		// Combo buttons swap their end caps in right-to-left mode
		ToolkitImage btnComboLeft = BitmapCache.loadBitmap("/i/gui/button/btn_left.png");
		ToolkitImage btnComboHSeq = BitmapCache.loadBitmap("/i/gui/button/btn_hseg.png");
		ToolkitImage btnComboRight = BitmapCache.loadBitmap("/i/gui/button/combo_right.png");
		// Index 1 is always the middle segment. Only the caps at 0 and 2 depend on isRtl when this
		// runs: in right-to-left mode index 0 holds combo_right and index 2 holds btn_left. A
		// later change of direction shows only after this method is called again.
		comboButtonImages = new ToolkitImage[3];
		comboButtonImages[1] = btnComboHSeq;
		if (isRtl()) {
			comboButtonImages[0] = btnComboRight;
			comboButtonImages[2] = btnComboLeft;
		} else {
			comboButtonImages[0] = btnComboLeft;
			comboButtonImages[2] = btnComboRight;
		}

		ToolkitImage btnComboLeftDis = BitmapCache.loadBitmap("/i/gui/button/btn_left_dis.png");
		ToolkitImage btnComboHSeqDis = BitmapCache.loadBitmap("/i/gui/button/btn_hseg_dis.png");
		ToolkitImage btnComboRightDis = BitmapCache.loadBitmap("/i/gui/button/combo_right_dis.png");
		comboButtonDisabledImages = new ToolkitImage[3];
		comboButtonDisabledImages[1] = btnComboHSeqDis;
		if (isRtl()) {
			comboButtonDisabledImages[0] = btnComboRightDis;
			comboButtonDisabledImages[2] = btnComboLeftDis;
		} else {
			comboButtonDisabledImages[0] = btnComboLeftDis;
			comboButtonDisabledImages[2] = btnComboRightDis;
		}

		ToolkitImage btnComboLeftSel = BitmapCache.loadBitmap("/i/gui/button/btn_left_sel.png");
		ToolkitImage btnComboHSeqSel = BitmapCache.loadBitmap("/i/gui/button/btn_hseg_sel.png");
		ToolkitImage btnComboRightSel = BitmapCache.loadBitmap("/i/gui/button/combo_right_sel.png");
		comboButtonSelectedImages = new ToolkitImage[3];
		comboButtonSelectedImages[1] = btnComboHSeqSel;
		if (isRtl()) {
			comboButtonSelectedImages[0] = btnComboRightSel;
			comboButtonSelectedImages[2] = btnComboLeftSel;
		} else {
			comboButtonSelectedImages[0] = btnComboLeftSel;
			comboButtonSelectedImages[2] = btnComboRightSel;
		}

		// The selected-state check box images are loaded but not kept.
		ToolkitImage cbChecked = BitmapCache.loadBitmap("/i/gui/check_box/cb_checked.png");
		ToolkitImage cbUnchecked = BitmapCache.loadBitmap("/i/gui/check_box/cb_unchecked.png");
		ToolkitImage cbCheckedDis = BitmapCache.loadBitmap("/i/gui/check_box/cb_checked_dis.png");
		ToolkitImage cbUncheckedDis = BitmapCache.loadBitmap("/i/gui/check_box/cb_unchecked_dis.png");
		BitmapCache.loadBitmap("/i/gui/check_box/cb_checked_sel.png");
		BitmapCache.loadBitmap("/i/gui/check_box/cb_unchecked_sel.png");
		setCheckBoxImages(cbChecked, cbUnchecked, cbCheckedDis, cbUncheckedDis);

		ToolkitImage rbChecked = BitmapCache.loadBitmap("/i/gui/rb/rb_checked.png");
		ToolkitImage rbUnchecked = BitmapCache.loadBitmap("/i/gui/rb/rb_unchecked.png");
		ToolkitImage rbCheckedDis = BitmapCache.loadBitmap("/i/gui/rb/rb_checked_dis.png");
		ToolkitImage rbUncheckedDis = BitmapCache.loadBitmap("/i/gui/rb/rb_unchecked_dis.png");
		BitmapCache.loadBitmap("/i/gui/rb/rb_checked_sel.png");
		BitmapCache.loadBitmap("/i/gui/rb/rb_unchecked_sel.png");
		setRadioButtonImages(rbChecked, rbUnchecked, rbCheckedDis, rbUncheckedDis);

		cbChecked = BitmapCache.loadBitmap("/i/gui/check_box/cb_checked.png");
		cbUnchecked = BitmapCache.loadBitmap("/i/gui/check_box/cb_unchecked.png");
		cbCheckedDis = BitmapCache.loadBitmap("/i/gui/check_box/cb_checked_dis.png");
		cbUncheckedDis = BitmapCache.loadBitmap("/i/gui/check_box/cb_unchecked_dis.png");
		BitmapCache.loadBitmap("/i/gui/check_box/cb_checked_sel.png");
		BitmapCache.loadBitmap("/i/gui/check_box/cb_unchecked_sel.png");
		setCheckBoxImages(cbChecked, cbUnchecked, cbCheckedDis, cbUncheckedDis);

		rbChecked = BitmapCache.loadBitmap("/i/gui/rb/rb_checked.png");
		rbUnchecked = BitmapCache.loadBitmap("/i/gui/rb/rb_unchecked.png");
		rbCheckedDis = BitmapCache.loadBitmap("/i/gui/rb/rb_checked_dis.png");
		rbUncheckedDis = BitmapCache.loadBitmap("/i/gui/rb/rb_unchecked_dis.png");
		BitmapCache.loadBitmap("/i/gui/rb/rb_checked_sel.png");
		BitmapCache.loadBitmap("/i/gui/rb/rb_unchecked_sel.png");
		setRadioButtonImages(rbChecked, rbUnchecked, rbCheckedDis, rbUncheckedDis);

		ToolkitImage normalMarker = BitmapCache.loadBitmap("/i/gui/combo/combo_marker.png");
		ToolkitImage flippedMarker = BitmapCache.loadBitmap("/i/gui/combo/combo_marker_sel.png");
		setMarkerImages(normalMarker, flippedMarker);

		ToolkitImage transparentMarker = BitmapCache.loadBitmap("/i/gui/combo/combo_marker_trans.png");
		setTransMarkerImages(transparentMarker, normalMarker);
	}

	/**
	 * Builds scrollImages as [top, middle, bottom]. In right-to-left mode each image is replaced
	 * by a horizontally flipped copy from BitmapCache and a null input stays null. The slot order
	 * never changes; only each bitmap is mirrored.
	 */
	private void setScrollImages (ToolkitImage top, ToolkitImage middle, ToolkitImage bottom)
	{
		scrollImages = new ToolkitImage [3];
		if (isRtl()) {
			scrollImages [0] = (top != null ? BitmapCache.flipHorizontal (top) : null);
			scrollImages [1] = (middle != null ? BitmapCache.flipHorizontal (middle) : null);
			scrollImages [2] = (bottom != null ? BitmapCache.flipHorizontal (bottom) : null);
			return;
		}
		scrollImages [0] = top;
		scrollImages [1] = middle;
		scrollImages [2] = bottom;
	}

	private void setCheckBoxImages (ToolkitImage checked, ToolkitImage unchecked, ToolkitImage checkedDis, ToolkitImage uncheckedDis)
	{
		ToolkitImage[] images = new ToolkitImage[] { unchecked, checked };
		ToolkitImage[] imagesDis = new ToolkitImage[] { uncheckedDis, checkedDis };
	}

	private void setRadioButtonImages(ToolkitImage checked,ToolkitImage unchecked,ToolkitImage checkedDis,ToolkitImage uncheckedDis )
	{
		ToolkitImage[] images = new ToolkitImage[]{unchecked, checked};
		ToolkitImage[] imagesDis = new ToolkitImage[]{uncheckedDis, checkedDis};
	}

	private void setMarkerImages(ToolkitImage normalImage,ToolkitImage flippedImage)
	{
		markerImages = new ToolkitImage[] { normalImage, flippedImage };
	}

	private void setTransMarkerImages(ToolkitImage transparentImage, ToolkitImage normalImage)
	{
		listFonts = new ToolkitImage[] { transparentImage, normalImage };
	}

	/**
	 * Packed as 0xAARRGGBB, the same layout fillGradient builds: black with alpha 0xB2, which is
	 * 178 of 255.
	 */
	public final int getShadowColor() {
		return 0xB2000000;
	}

	/**
	 * Applies the inherited setting first. A per-component "isRTL" property in ConfigStore, looked
	 * up by the component's name, then overrides it; with no such property the inherited result
	 * stands. A property stored as anything but a Boolean makes the cast throw ClassCastException.
	 */
	public final void applyRtlSetting(Component c) {
		super.applyRtlSetting(c);

		Boolean b = (Boolean) ConfigStore.getInstance().getProperty(c.getName(), "isRTL");

		if (b != null) {
			c.setRtl(b.booleanValue());
		}
	}

	/**
	 * Copies the font and colour of the owner's style onto the surface. The text paint methods
	 * call this before drawing so that the surface matches the component.
	 */
	public final void applyTextStyle(Surface g, Component owner) {
		Style i = owner.getStyle();

		g.setFont(i.getFont());
		g.setColor(i.getColor());
	}

	/**
	 * Measures a TextArea. Height is rows * (lineHeight + spacing) - spacing, clamped at 0, plus
	 * the top and bottom padding (indices 0 and 2). Width is cell.getLength() plus the paddings at
	 * 3 and 1. Example: 3 rows, line height 12 and spacing 2 give 3 * 14 - 2 = 40 before padding;
	 * zero rows give -2, which is clamped to 0.
	 */
	public static Dimension measureListCell(TextArea cell, boolean constrained) {
		Dimension d = new Dimension();
		BitmapFontBase bf = (BitmapFontBase)cell.getStyle().getFont();
		FontBase bmf = bf.getBaseFont();

		// The layout is refreshed first so that getVisibleRows and getRowCount reflect the current
		// text and caret.
		cell.updateLayout(cell.getCaretPosition());

		// Number of rows to render
		int row;
		if (constrained) {
			row = cell.getVisibleRows();
			if (row == 1) {
				bmf.stringWidth(cell.getLabel());
			}
		} else {
			row = cell.getRowCount();
		}

		int lineHeight = bmf.getHeight();
		int spacing = cell.getLineSpacing();
		Style i = cell.getStyle();

		int height = (lineHeight + spacing) * row - spacing;
		if (height < 0) {
			height = 0;
		}

		// Add the left and right padding to the width
		d.setWidth(cell.getLength() + (i.getPadding(3) + i.getPadding(1)));

		// Add the top and bottom padding to the height
		d.setHeight(height + i.getPadding(0) + i.getPadding(2));

		return d;
	}

	/** Preferred size of a text field (ModeTextField's name for measureCell). */
	public final Dimension createTextFieldState(TextValue cell, boolean constrained) {
		return measureCell(cell, constrained);
	}

	public final Dimension measureCell(TextValue cell, boolean constrained) {
		BitmapFontBase bf = (BitmapFontBase)cell.getStyle().getFont();
		FontBase bmf = bf.getBaseFont();

		int bufferWidth = bmf.charWidth(TextValue.getSampleChar()) * cell.getColumns();
		int availWidth = 0;
		int rowHeight = 0;

		if(cell.getLineCount() == 1) {
			availWidth = Math.max(bmf.stringWidth(cell.getLabel()), bufferWidth);
		}
		else {
			availWidth = bufferWidth;
		}

		// Obtain the number of rows to render
		int row;
		if (constrained) {
			row = cell.getVisibleRows();
		}
		else {
			row = cell.getRowCount();
		}

		rowHeight = (bmf.getHeight() + cell.getLineSpacing())*row - cell.getLineSpacing();

		return new Dimension(availWidth + cell.getStyle().getPadding(3) + cell.getStyle().getPadding(1),
				rowHeight + cell.getStyle().getPadding(0) + cell.getStyle().getPadding(2));
	}

	/**
	 * Paints a TextArea's layout runs one row at a time and skips rows outside the clip. With a
	 * non-null cache each visible row is rendered once into a BlockCache image of boxWidth by
	 * rowHeight, cleared with the colour serial, stored at its row index and blitted on later
	 * calls. A row whose image cannot be acquired is drawn straight to g. Font effects are on for
	 * the whole pass and switched off at the end.
	 */
	public final void paintListItems(Surface g, Vector cache, int serial, TextArea cell) {
		final boolean cached = (cache != null);

		cell.updateLayout(cell.getCaretPosition());

		int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();

		// Get the font and the font height.
		final BitmapFontBase bf = (BitmapFontBase)cell.getStyle().getFont();
		bf.setEffects(true);
		applyTextStyle(g, (Component)cell);
		final int rowHeight = bf.getHeight();
		final int paint = cell.getLineSpacing();

		final Style sInsets = cell.getStyle();

		// displayAt starts at the top padding and becomes each row's y, advancing by rowHeight +
		// spacing per run.
		int displayAt = cell.getY() + sInsets.getPadding(0);

		// Centre the text block vertically
		if((cell.getFlags() & 4) != 0) {
			// Centring applies only when the bounds height does not exceed the cell height.
			// Because >> binds looser than -, the whole difference is halved. Example: height 60,
			// 2 rows of 12 with spacing 2 give a total of 26; with 4 px padding top and bottom the
			// offset is (60 - 26 - 8) >> 1 = 13.
			if (cell.getBounds().getHeight() <= cell.getHeight()) {
				final int txtHeight = cell.getRowCount();
				final int totalHeight = txtHeight * rowHeight + (txtHeight - 1) * paint;
				displayAt += cell.getHeight() - totalHeight - sInsets.getPadding(0) - sInsets.getPadding(2) >> 1;
			}
		}

		int displayText = cell.getX();
		int alignment;

		// Chooses the x anchor and the drawRun alignment. Flag bit 2 gives alignment 1 at the
		// centre, right alignment gives 2 at the right edge minus style offset 1, and otherwise 0
		// at the left padding. The clip x is moved by the same amount for centre and right, and
		// the overlap test uses that moved value.
		if((cell.getFlags() & 2) != 0) {
			alignment = 1;
			displayText += cell.getWidth() / 2;
			cx += cell.getWidth() / 2;
		} else if(cell.isRightAligned()) {
			displayText += (cell.getWidth() - cell.getStyle().getOffset(false, 1));
			cx += cell.getWidth();
			alignment = 2;
		}
		else
		{
			displayText += cell.getStyle().getPadding(1);
			alignment = 0;
		}

		// For starters, reset the layout
		final TextLayout layout = cell.getBuffer();

		// Rewinds the run iterator so that hasMoreRuns, drawRun and skipRun walk from the first
		// row.
		layout.reset();

		int row = 0;
		final int boxWidth = cell.getWidth();

		// Ensure the cache is correctly sized
		if (cached && cache.size() != layout.runCount) {
			cache.setSize(layout.runCount);
		}

		// Saved text colour: the offscreen surface is cleared with serial and then has this colour
		// set back before the run is drawn into it.
		final int sc = g.getColor();

		while (layout.hasMoreRuns()) {

			if (Bounds.overlaps(displayText, displayAt, boxWidth, rowHeight, cx, cy, cw, ch)) {
				if (layout.runCount == (row + 1)) {
					displayText += cell.getColumnCount();
				}

				if (cached) {
					ImageReference bcr = (ImageReference)cache.elementAt(row);

					// Reuse a cached rendering of the row if there is one
					if (bcr != null && bcr.image != null) {
						// The iterator must still be advanced when the cached image is used;
						// otherwise the next row would draw this row's text.
						layout.skipRun();
					} else if ((bcr = BlockCache.acquire(boxWidth, rowHeight)) != null) {
						Surface bg = bcr.getGraphics();
						bg.setColor(serial);
						bg.setClip(0,0,boxWidth,rowHeight);
						bg.clearRect(0,0,boxWidth,rowHeight);
						bg.setColor(sc);

						layout.drawRun(bg, bf, displayText, 0, alignment);
						cache.setElementAt(bcr, row);
					}

					// If all went well draw the image, otherwise just draw the text.
					if (bcr != null && bcr.image != null) {
						g.drawImage(bcr,0,displayAt);
					}
					else
					{
						layout.drawRun(g, bf, displayText, displayAt, alignment);
					}
				}
				else
				{
					layout.drawRun(g, bf, displayText, displayAt, alignment);
				}
			} else {
				// Off-clip rows still advance the iterator and displayAt, so later rows land at
				// their proper y.
				layout.skipRun();
			}

			displayAt += rowHeight + paint;
			row++;
		}
		bf.setEffects(false);
	}

	/**
	 * Draws each row of a TextValue from getRowText. It masks password text, centres or justifies
	 * rows by flag, and right-anchors input mode 3. For a ModeTextField it then adds the
	 * fixed-size mode symbol and, when the text is empty, the hint.
	 */
	public final void paintListCellText(Surface g, TextValue cell) {
		final BitmapFontBase bf = (BitmapFontBase)cell.getStyle().getFont();
		bf.setEffects(true);
		applyTextStyle(g, (Component)cell);
		final int rowCount = cell.getRowCount();
		final int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();
		final int rowHeight = bf.getHeight();
		final int paint = cell.getLineSpacing();

		final Style sInsets = cell.getStyle();

		int lineY = cell.getY() + sInsets.getPadding(0);

		// Centre the text block vertically
		if((cell.getFlags() & 4) != 0) {
			if (cell.getBounds().getHeight() <= cell.getHeight()) {
				final int txtHeight = cell.getRowCount();
				final int totalHeight = txtHeight * rowHeight + (txtHeight - 1) * paint;
				lineY += cell.getHeight() - totalHeight - sInsets.getPadding(0) - sInsets.getPadding(2) >> 1;
			}
		}

		int lineX = cell.getX() + sInsets.getPadding(1);

		int row = 0;
		while (row < rowCount) {
			// If not aligned, then horizontal position is start
			int rx = lineX;
			// The line Y is based on the line number
			int ry = lineY + ((paint + rowHeight) * row);

			// With font type 3 the clip test is bypassed and every row is drawn.
			if ((bf.getFontType() == 3) || Bounds.overlaps(rx, ry, cell.getWidth(), rowHeight, cx, cy, cw, ch)) {
				String text = cell.getRowText(row);
				String pass = "";
				// Password fields show one '*' per character
				if ((cell.getFlags() & 0x10000) != 0) {
					for(int i = 0; i < text.length(); i++) {
						pass += "*";
					}
				} else {
					pass = text;
				}

				// Flag bit 2 centres the row and bit 8 justifies it. useWidth is the content width
				// between the left and right padding.
				if (((cell.getFlags() & 2) != 0) || ((cell.getFlags() & 8) != 0)) {
					int strWidth = bf.stringWidth(pass);
					int useWidth = cell.getWidth() - sInsets.getPadding(1) - sInsets.getPadding(3);
					if ((cell.getFlags() & 8) != 0) {
						// Justify: spread the free space over the blanks, except on the last row
						useWidth = useWidth - bf.charWidth('W');
						if (strWidth < useWidth && (row < rowCount-1)) {
							int s = 0;
							for(int i = 0; i < pass.length(); i++) {
								if(pass.charAt(i) == ' ')
									s++;
							}
							if(s > 0) {
								int emptySpace = (useWidth - strWidth) / bf.charWidth(' ');
								int eachWidth = emptySpace / s;
								String tmpStr = "";
								for(int i = 0; i < pass.length(); i++) {
									tmpStr += pass.charAt(i);
									if(pass.charAt(i) == ' ') {
										for(int j = 0; j < eachWidth; j++) {
											tmpStr += ' ';
										}
									}
								}
								pass = tmpStr;
							}
						}
					} else {
						// Centring shifts rx by half the spare width; text wider than useWidth
						// makes the shift negative.
						rx = rx + (useWidth - strWidth) / 2;
					}
				} else if(cell.getInputMode() == 3) {
					// Input mode 3 ends the text at the right edge minus style offset 3.
					rx = cell.getX() + cell.getWidth() - sInsets.getOffset(false, 3) - bf.stringWidth(pass);
				}

				g.drawString(ArrayGuard.convert(pass), rx, ry);
			}

			row++;
		}
		bf.setEffects(false);
		// The symbol is drawn only for fixed-size fields that have one. When right aligned it sits
		// just inside offset 1 at the left; otherwise it sits flush against the right padding.
		// Either way it rests on the bottom padding.
		if(cell instanceof ModeTextField) {
			ModeTextField field = (ModeTextField) cell;
			ToolkitImage currentIcon = field.getCurrentSymbol();
			if(field.isFixedSize() && currentIcon != null) {
				int itemX = cell.getX();
				if(cell.isRightAligned()) {
					itemX = itemX + sInsets.getOffset(false, 1);
				} else {
					itemX = itemX + (cell.getWidth() - currentIcon.getWidth() - field.getStyle().getPadding(3));
				}
				g.drawImage(currentIcon, itemX, cell.getY() + cell.getHeight() - currentIcon.getHeight() - field.getStyle().getPadding(2));
			}

			// The hint is drawn only when the field has a hint buffer and its text is empty.
			if(field.hintBuffer != null && textOf(field).length() == 0) {
				paintLabel(g, field);
			}
		}
	}

	/**
	 * Paints a ModeTextField. Multi-word fields draw the wordTable runs inside the scrolled
	 * window. Single-word fields draw the predicted text, scrolled horizontally for the caret,
	 * followed by an optional autocomplete suffix in its own colour. An empty field with a hint
	 * shows the hint. The mode icon is drawn last, on top of the text.
	 */
	public final void paintTextCell(Surface g, ModeTextField item) {
		applyTextStyle(g, item);
		ToolkitImage currentIcon = item.getCurrentSymbol();
		int iconWidth = 0;

		Style sInsets = item.getStyle();

		int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();

		// Icon width is reserved only for a fixed-size field with an icon; otherwise it stays 0
		// and the scroll math uses the full content width.
		if(item.isFixedSize() && currentIcon != null) {
			iconWidth = currentIcon.getWidth();
		}

		if(item.hasText()) {
			final FontBase bf = sInsets.getFont();

			if(!item.isSingleWord()) {
				int lineHeight = bf.getHeight(),
					paint = item.getLineSpacing(),
					displayAt = item.getY() + sInsets.getPadding(0),
					displayText = item.getX(),
					allignment;

				// Input mode 3 anchors the runs at the right edge with alignment 2 and moves the
				// clip x to match.
				if(item.getInputMode() == 3) {
					displayText += item.getWidth() - item.getStyle().getOffset(false, 1);
					cx += item.getWidth();
					allignment = 2;
				}
				else
				{
					displayText += item.getStyle().getPadding(1);
					allignment = 0;
				}

				item.wordTable.reset();

				int row = 0;

				// Only the rows inside the scrolled window are drawn
				do {
					// The loop stops early once the runs run out. Rows before scrollOffset are
					// skipped without moving displayAt, so the first visible row lands at the top
					// padding. Example: scrollOffset 2 and lineCount 3 skip rows 0 and 1, draw
					// rows 2 to 4, and only skip row 5 before the loop ends.
					if(!item.wordTable.hasMoreRuns()) break;
					if(row >= item.scrollOffset && row < item.scrollOffset+item.getLineCount() &&
						Bounds.overlaps(displayText, displayAt, item.getWidth(), lineHeight, cx, cy, cw, ch)) {
						item.wordTable.drawRun(g,bf,displayText, displayAt, allignment);
						displayAt += bf.getHeight() + paint;
					} else {
						item.wordTable.skipRun();
					}
					row++;
				} while(row <= item.scrollOffset+item.getLineCount());
			}else {
				String text = item.getPredictedText();
				int startX = 0;
				int caret = item.getCaretPosition();

				// Narrows the clip to the content area so that scrolled text stays out of the
				// padding; the saved clip is restored after the text is drawn.
				g.clipRect(item.getX() + sInsets.getPadding(1), item.getY(), item.getWidth() - sInsets.getPadding(1) - sInsets.getPadding(3), item.getHeight());
				// Scroll the text left so that the caret stays visible
				if(caret > 0 && !item.isCursorVisible()) {
					// Applies only when the caret is past 0 and isCursorVisible is false. Example:
					// content width 100 and caret prefix 130 px give startX -30, shifting the text
					// left until the caret end meets the right edge.
					int itemWidth = item.getWidth() - sInsets.getPadding(1) - sInsets.getPadding(3) - iconWidth;
					int textWidth = bf.stringWidth(item.getLabel().substring(0, caret));
					if(textWidth > itemWidth) {
						startX = itemWidth - textWidth;
					}
				}

				int shiftX;
				// In input mode 3 the text is right-aligned and startX is subtracted, so scrolling
				// moves it the other way.
				if(item.getInputMode() != 3) shiftX = item.getX() + startX + sInsets.getPadding(1);
				else shiftX = item.getX() - sInsets.getOffset(false, 1) + item.getWidth() - bf.stringWidth(text) - startX;

				g.setFont(bf);
				g.drawString(text, shiftX, item.getY() + sInsets.getPadding(0));
				g.setClip(cx, cy, cw, ch);
				// The suffix follows the predicted text with a 1 px gap. In mode 3 it is placed
				// left of the label and suffix widths, measured from the right edge. Its colour is
				// read once into autoCompleteTextId.
				if(item.wordsEnabled) {
					shiftX += bf.stringWidth(text);
					String autocompleteString = item.getAutoCompleteSuffix();
					if(autocompleteString != null) {
						if(autoCompleteTextId == -1) {
							autoCompleteTextId = ConfigStore.getInstance().getColor("AutoCompleteTxt", null);
						}

						g.setColor(autoCompleteTextId);
						int tempX = shiftX + 1;
						if(item.getInputMode() == 3) {
							tempX = item.getX() + item.getWidth() - item.getStyle().getOffset(false, 1) - item.getStyle().getFont().stringWidth(item.getLabel()) - item.getStyle().getFont().stringWidth(autocompleteString) - 1;
						}

						g.drawString(autocompleteString, tempX, item.getY() + item.getStyle().getPadding(0));
					}
				}
			}
		} else if(item.hintBuffer != null) {
			paintLabel(g, item);
		}

		// The icon is centred vertically. In mode 3 it sits at style offset 3 on the left;
		// otherwise it sits inside padding 3 on the right.
		if(item.isFixedSize() && currentIcon != null) {
			int iconX = item.getX();
			if(item.getInputMode() != 3) {
				iconX = iconX + (item.getWidth() - iconWidth - sInsets.getPadding(3));
			} else {
				iconX = iconX + sInsets.getOffset(false, 3);
			}
			g.drawImage(currentIcon, iconX, item.getY() + (item.getHeight() - currentIcon.getHeight()) / 2);
		}
	}

	/**
	 * Draws the hint buffer in the field's hint font and colour and restores the surface's font
	 * and colour afterwards. Rewrapping to the content width happens only while hintDirty is set,
	 * and the flag is cleared first, so the wrap runs once per change.
	 */
	private static void paintLabel(Surface g, ModeTextField tc) {
		FontBase savedFont = g.getFont();
		int savedColor = g.getColor();

		g.setFont(tc.hintFont);
		g.setColor(tc.hintColor);

		int alignment;
		int tx = tc.getX();

		if (tc.getInputMode() == 3) {
			tx += (tc.getWidth() - tc.getStyle().getOffset(false, 1));
			alignment = 2;
		} else {
			tx += tc.getStyle().getPadding(1);
			alignment = 0;
		}

		if (tc.hintDirty) {
			tc.hintDirty = false;
			// Re-wrap the hint text to the field width
			DistanceFormat.wrapText(tc.hintBuffer, tc.hintFont, tc.getLineCount(), tc.getWidth() - tc.getStyle().getPadding(1) - tc.getStyle().getPadding(3));
		}

		int displayAt = tc.getY() + tc.getStyle().getPadding(0);
		// Rewinds the hint runs before each paint so that drawing starts from the first line.
		tc.hintBuffer.reset();

		while (tc.hintBuffer.hasMoreRuns()) {
			tc.hintBuffer.drawRun(g, tc.hintFont, tx, displayAt, alignment);
			displayAt += tc.hintFont.getHeight() + tc.getLineSpacing();
		}

		g.setFont(savedFont);
		g.setColor(savedColor);
	}

	/**
	 * Draws the caret as a vertical line one font height tall. The argument is cast to
	 * ModeTextField without a check, so any other TextValue throws ClassCastException. In input
	 * mode 3 x is measured back from the right edge; otherwise it is measured from the left
	 * padding plus the width of the text before the caret. xShift repeats the horizontal scrolling
	 * that the text painter applies.
	 */
	public final void paintCaret(Surface g, TextValue caret) {
		final Style i = caret.getStyle();
		FontBase font = i.getFont();
		String currentText;
		if (caret.isSingleWord()) {
			currentText = textOf(caret);
		} else {
			currentText = "";
		}

		ModeTextField textTextField = (ModeTextField)caret;
		int lengthOffset = 0;
		String autoWord = caret.getDescription();

		// For fixed-size fields the width of the description is reserved so that the caret keeps
		// clear of it.
		if(textTextField.isFixedSize())
			lengthOffset = font.stringWidth(autoWord);

		int caretBounds = 0;
		int caretPos = caret.getCaretPosition();
		int xShift = 0;
		int xpos;
		if (caret.getInputMode() == 3) {
			if(caretPos > 0) {
				if(caret.getLineCount() == 1) {
					ModeTextField tf = textTextField;
					Style style = tf.getStyle();
					FontBase textBf = style.getFont();
					String tmp = tf.getLabel();
					int descriptionWidth = textBf.stringWidth(tf.getDescription());
					int textPixelwidth = 0;
					int fieldCaretPos = tf.getCaretPosition();
					int correction = 0;

					if(fieldCaretPos > 0) {
						textPixelwidth = textBf.stringWidth(tmp.substring(0, fieldCaretPos));
					}

					int caretOffset;
					if(tf.getInputMode() == 1) {
						caretOffset = tf.getX() + style.getPadding(1) + textPixelwidth;
						if((tf.getWidth() > (textBf.getHeight() << 1)) && caretOffset >= (tf.getWidth()-descriptionWidth-style.getPadding(1))) {
							correction = tf.getWidth() - descriptionWidth - (style.getPadding(1) << 1) - textPixelwidth;
						}
					}
					else {
						// Puts the caret at the right edge minus offset 1 minus the prefix width.
						// For fields wider than two line heights, a result at or below 0 is
						// clamped to the field x.
						caretOffset = tf.getX() + tf.getWidth() - style.getOffset(false, 1) - textPixelwidth;
						if((tf.getWidth() > (textBf.getHeight() << 1)) && caretOffset <= 0) {
							caretOffset = tf.getX();
						}
					}
					xpos = caretOffset + correction;
					// When the caret would fall left of offset 1 plus the reserved width, xShift
					// pushes it right by the shortfall.
					int checkBoundary = caret.getX()+ i.getOffset(false,1)+lengthOffset;
					if(xpos < checkBoundary) {
						xShift = checkBoundary - xpos;
					}
				} else {
					// Multi-line: offsetBefore gives the start of the caret's line, and the
					// trimmed text from there to the caret is measured back from the right edge.
					int lineStart = textTextField.wordTable.offsetBefore(caretPos);
					int textPixelwidth = font.stringWidth(textTextField.getLabel().substring(lineStart,caretPos).trim());
					xpos = caret.getX()+ caret.getWidth()-i.getOffset(false,1)-textPixelwidth;
				}
			} else {
				xpos = caret.getX()+ caret.getWidth()-i.getOffset(false,1);
			}
		} else {
			if(caretPos > 0) {
				if(caret.isSingleWord()) {
					// Prefix width taken as the width up to and including the caret character
					// minus that character, so for "abc" at caret 1 it is width("ab") -
					// width('b'). At the end of the text the plain prefix is measured.
					if(caretPos < currentText.length()) {
						caretBounds = font.stringWidth(currentText.substring(0, caretPos+1)) -
							font.charWidth(currentText.charAt(caretPos));
					} else caretBounds = font.stringWidth(currentText.substring(0, caretPos));

					// Matches the single-word scrolling: a prefix wider than the content width
					// minus the reserved width gives a negative xShift. For example, 130 against
					// 100 shifts the caret by -30.
					int checkBoundary = caret.getWidth() - i.getPadding(1) - i.getPadding(3) - lengthOffset;
					int textPixelwidth = font.stringWidth(caret.getLabel().substring(0, caretPos));
					if(textPixelwidth > checkBoundary) {
						xShift = checkBoundary - textPixelwidth;
					}
				} else {
					// Finds the start of the caret's line and skips one leading blank. The length
					// is clamped to be non-negative and to stop at the end of the label, and a
					// start at or past the caret is pulled back to caretPos - 1.
					int startPos = textTextField.wordTable.offsetBefore(caretPos);
					String startBounds = textTextField.getLabel();
					if(startPos < startBounds.length() && startBounds.charAt(startPos) == ' ') startPos++;
					int length = caretPos - startPos;
					if(length < 0) length = 0;
					if(startPos >= caretPos) startPos = caretPos-1;
					if((startPos+length) > startBounds.length() || startPos > startBounds.length()) {
						length = startBounds.length() - startPos;
					}
					caretBounds = font.substringWidth(startBounds, startPos, length);
				}
			}
			// The -1 puts the line one pixel left of the glyph boundary.
			xpos = caret.getX()+ i.getPadding(1) + caretBounds - 1;
		}
		// The caret row is relative to the first visible row
		int ypos = caret.getY() + i.getPadding(0) + (textTextField.getLines() - textTextField.scrollOffset) * (font.getHeight() + caret.getLineSpacing());
		int savedColor = g.getColor();

		g.setColor(i.getColor());
		g.drawLine(xpos + xShift, ypos, xpos + xShift, ypos + font.getHeight());
		g.setColor(savedColor);
	}

	/**
	 * The thumb for a text field's scroll bar uses the "TMTextFieldScroll" style, read on first
	 * use. Its length is the viewEnd fraction of the track, but never less than the two cap
	 * heights, and its offset is the viewStart fraction of the remaining space. Example: track
	 * 100, viewEnd 0.25 gives 25 (if the caps total 25 or less), and viewStart 0.5 gives (100 -
	 * 25) * 0.5 = 37.
	 */
	public final void paintComboTrack(Surface canvas, Component box, float viewStart, float viewEnd)
	{
		if (textFieldScrollSkin == null) {
			textFieldScrollSkin = ConfigStore.getInstance().getInsets("TMTextFieldScroll");
		}

		int scrollX = box.getX();

		// Unless the box is right aligned, the thumb is moved to the right edge, inside the
		// track's insets and paddings and its own width.
		if (!box.isRightAligned()) {
			scrollX = scrollX + box.getWidth() -
			(textFieldScrollSkin.getInset (1) + textFieldScrollSkin.getInset (3) +
					textFieldScrollSkin.getPadding(1) + textFieldScrollSkin.getPadding(3)) -
					scrollImages [1].getWidth();
		}

		int scrollH = box.getHeight() - (box.getStyle().getPadding(0) + box.getStyle().getPadding(2) + textFieldScrollSkin.getPadding(0) + textFieldScrollSkin.getPadding(2));
		int scrollY = box.getY();

		int imageHeight = scrollImages [0].getHeight() + scrollImages [2].getHeight();
		int scrollHeight = Math.max(imageHeight, (int) (scrollH * viewEnd));

		int h1 = (int) (Math.max(scrollH - scrollHeight, 0) * viewStart);
		scrollY = scrollY + box.getStyle().getPadding(0) + textFieldScrollSkin.getPadding(0);

		paintTiledColumn (canvas, scrollX, scrollY+h1, scrollHeight);
	}

	/**
	 * The list scroll thumb uses the "Scroll" style insets. Its y is the viewStart fraction of the
	 * track and its length the viewEnd fraction. Example: track 200 and caps of 10 each; viewStart
	 * 0.95 would put the thumb at 190, and it is clamped to 200 - 20 = 180 so that both caps stay
	 * inside the track.
	 */
	public final void paintScrollTrack(Surface canvas, Component box, float viewStart, float viewEnd)
	{
		int scrollX = box.getX();
		if (scrollImages [1] != null && !box.isRightAligned()) {
			// Calls the parent's getLeftPadding explicitly, not this class's version, which
			// returns 0.
			scrollX += box.getWidth () - super.getLeftPadding() - scrollImages [1].getWidth();
		}
		int scrollY = box.getY();
		int scrollH = box.getHeight();

		if (scrollSkin == null) {
			scrollSkin = ConfigStore.getInstance().getInsets("Scroll");
		}

		int insetLeft = scrollSkin.getInset (1);
		int insetTop = scrollSkin.getInset (0);
		scrollX += insetLeft;
		scrollY += insetTop;
		scrollH -= insetTop + scrollSkin.getInset (2);

		int h1 = (int) (scrollH * viewStart);
		int h2 = (int) (scrollH * viewEnd);
		int thumbY = scrollY + h1;

		// Keep the thumb inside the track
		if (thumbY + scrollImages [0].getHeight () + scrollImages [2].getHeight () >= scrollY + scrollH) {
			thumbY = scrollY + scrollH - scrollImages [0].getHeight () - scrollImages [2].getHeight ();
		}

		paintTiledColumn (canvas, scrollX, thumbY, h2);
	}

	/**
	 * Draws the top cap, tiles the middle image every h pixels while ypos is below maxY, then
	 * places the bottom cap where the loop stopped. The column can therefore exceed scrollH by up
	 * to h - 1. Example: caps of 5 and a middle of 7 over 50 px leave the bottom cap at 47, ending
	 * at 52. The middle image must have a positive height or the loop never ends.
	 */
	private void paintTiledColumn(Surface canvas, int scrollX, int scrollY, int scrollH) {
		canvas.drawImage (scrollImages [0], scrollX, scrollY);
		int maxY = scrollY + scrollH - scrollImages [2].getHeight ();
		int h = scrollImages [1].getHeight ();
		int ypos;
		for (ypos = scrollY + scrollImages [0].getHeight (); ypos < maxY; ypos += h) {
			canvas.drawImage (scrollImages [1], scrollX, ypos);
		}
		canvas.drawImage (scrollImages [2], scrollX, ypos);
	}

	/**
	 * Insets styles for the two scroll painters, each fetched from ConfigStore on its first use.
	 */
	private Style scrollSkin;
	private Style textFieldScrollSkin;

	/**
	 * For highlighted items or items with an image, the parent paints the item and its offsets are
	 * then set from the values last stored by paintTextRun. Otherwise only the text is painted,
	 * through paintTextRun with the item's own offsets.
	 */
	public final void paintEditor(Surface g, AnimatedLabel item) {
		if (item.isHighlighted() || (item.getImage() != null)) {
			super.paintEditor(g,item);
			item.offsetX = savedLeft;
			item.offsetY = savedTop;
			item.extent = savedRight;
		}
		else
		{
			paintTextRun(g,item,item.getLabel(),item.offsetX,item.offsetY,item.extent);
		}
	}

	/**
	 * Arguments of the most recent paintTextRun call, shared with paintEditor.
	 */
	private int savedLeft;
	private int savedTop;
	private int savedRight;

	/**
	 * Stores the offsets for paintEditor and then paints the item's description rather than the
	 * text argument. A null description draws nothing and returns 0.
	 */
	protected final int paintTextRun(Surface g, Drawable item, String text, int offsetX, int startY, int origX) {
		savedLeft = offsetX;
		savedTop = startY;
		savedRight = origX;

		String newText = item.getDescription();
		if (newText == null) {
			return 0;
		} else {
			return super.paintTextRun(g,item,newText,offsetX,startY,origX);
		}
	}

	private ToolkitImage[] scrollImages;
	private ToolkitImage popupStrip;
	/**
	 * Passed to ConfigStore.applyMode by setEnabledState, so it must be set before that call.
	 */
	private boolean mirrored;
	private ToolkitImage[] comboButtonImages;
	private ToolkitImage[] comboButtonDisabledImages;
	private ToolkitImage[] comboButtonSelectedImages;
	private ToolkitImage[] buttonImages;
	private ToolkitImage[] buttonDisabledImages;
	private ToolkitImage[] buttonSelectedImages;
	/**
	 * Ticker timing read from config by initResources.
	 */
	public int speed;
	public int pauseBeforeAnim;
	public int pauseAfterAnim;
	public int incrementPosition;

	/**
	 * Order matters here: mirrored is stored before setEnabledState reads it, and BitmapCache is
	 * told the direction before the scroll images are reloaded. They are reloaded only on a
	 * direction change, so their flip always matches isRtl. The button images are not reloaded,
	 * and setEnabledState always receives true.
	 */
	public final void applyTheme(boolean isRtl, boolean isMirrored) {
		final boolean oldRtl = isRtl();
		setRtl(isRtl);

		mirrored = isMirrored;
		BitmapCache.setReversed(isRtl);

		setEnabledState(true);

		if (isRtl != oldRtl) {
			ToolkitImage scrollTop = BitmapCache.loadBitmap("/i/gui/scroll/scroll_top.png");
			ToolkitImage scrollMid = BitmapCache.loadBitmap("/i/gui/scroll/scroll.png");
			ToolkitImage scrollBottom = BitmapCache.loadBitmap("/i/gui/scroll/scroll_bottom.png");
			setScrollImages(scrollTop, scrollMid, scrollBottom);
		}
	}

	/**
	 * Forwards to the parent, then passes the same flag and the current mirrored value to
	 * ConfigStore.applyMode.
	 */
	public final void setEnabledState(boolean isRtl) {
		super.setEnabledState(isRtl);

		ConfigStore.getInstance().applyMode(isRtl,mirrored);
	}

	/**
	 * The images of the widget closer: [0] left cap, [1] middle, [2] right cap. In right-to-left
	 * mode the caps swap sides and are mirrored, as in paintCloseWidget.
	 */
	public final ToolkitImage[] getCloseImages() {
		ToolkitImage left = BitmapCache.loadBitmap("/i/gui/general/widget_closer_left.png");
		ToolkitImage mid = BitmapCache.loadBitmap("/i/gui/general/widget_closer_mid.png");
		ToolkitImage right = BitmapCache.loadBitmap("/i/gui/general/widget_closer_right.png");
		if (isRtl()) {
			ToolkitImage tmp = right;
			right = BitmapCache.flipHorizontal(left);
			left = BitmapCache.flipHorizontal(tmp);
		}
		return new ToolkitImage[] { left, mid, right };
	}

	/**
	 * Paints the closer: the left cap, the middle image stepped one pixel at a time across the
	 * text width, the right cap, and the text on top. The first call loads the config, images and
	 * text, swapping and mirroring the caps for right-to-left.
	 */
	protected void paintCloseWidget(Surface canvas, Component c) {
		if (!closerLoaded) {
			ConfigStore config = ConfigStore.getInstance();

			closeTextMaxLength  =  config.getInt("WidgetClose", "CarLengthLimit");
			closeTextColor      =  config.getColor("WidgetClose", "textColor");
			closeTopMargin      =  config.getInt("WidgetClose", "TopMargin");
			closeFont           =  config.getFont("WidgetClose", null);

			closerMid = BitmapCache.loadBitmap("/i/gui/general/widget_closer_mid.png");
			closerLeft = BitmapCache.loadBitmap("/i/gui/general/widget_closer_left.png");
			closerRight = BitmapCache.loadBitmap("/i/gui/general/widget_closer_right.png");

			// In right-to-left mode the end caps swap sides and are mirrored
			if (isRtl()) {
				ToolkitImage tmp = closerRight;
				closerRight = BitmapCache.flipHorizontal(closerLeft);
				closerLeft = BitmapCache.flipHorizontal(tmp);
			}

			closeText = StringTable.getString(207);

			if (isRtl()) {
				closeText = ArrayGuard.convert(closeText);
			}

			closerLoaded = true;
		}

		final int cx = canvas.getClipX();
		final int cy = canvas.getClipY();
		final int cw = canvas.getClipWidth();
		final int ch = canvas.getClipHeight();

		int midX, rightX, textW, accLength;
		canvas.setFont(closeFont);

		// Shortens the text to closeTextMaxLength characters, ending in "...". A limit of 10 turns
		// a 14-character text into its first 7 plus "...". The field itself is replaced, so later
		// calls see the shortened text. A limit below 3 makes substring throw.
		if (closeText.length() > closeTextMaxLength) {
			closeText = closeText.substring(0, closeTextMaxLength-3) + "...";
		}

		textW = closeFont.stringWidth(closeText);
		midX = c.getX() + closerLeft.getWidth();
		rightX = midX + textW;
		int ovr = 0;
		// imgY centres the middle image vertically on the component.
		final int imgY = c.getY() + (c.getHeight() / 2) - (closerMid.getHeight() / 2);

		// Widen the clip when the closer is wider than the component
		accLength = closerLeft.getWidth() + closerRight.getWidth() + textW;
		// When the closer is wider than the component, the clip is widened by the excess and the
		// canvas shifted left by half of it, centring the closer. Example: a component of 80 with
		// caps 10 + 10 and text 90 gives an excess of 30 and a shift of 15.
		ovr = (accLength > c.getWidth()) ? (accLength - c.getWidth()) : 0;
		canvas.setClip(cx - (ovr / 2), cy, cw + ovr, ch);
		canvas.translate(-(ovr / 2), 0);
		canvas.drawImage(closerLeft, c.getX(), imgY);

		for (int i = midX; i< rightX; i++) {
			canvas.drawImage(closerMid, i, imgY);
		}

		canvas.drawImage(closerRight, midX + textW, imgY);

		canvas.setColor(closeTextColor);
		canvas.drawString(closeText, midX, (imgY + closeTopMargin));
		// The translation is undone and the caller's clip restored before returning.
		canvas.translate((ovr / 2), 0);
		canvas.setClip(cx, cy, cw, ch);
	}

	/**
	 * Gradient shared by every carousel; prepareCarousel replaces it whenever the item width is
	 * positive.
	 */
	private static ToolkitImage carouselImage = null;

	public CarouselBase createCarouselRenderer(Carousel owner) {
		return new CarouselBase(owner);
	}

	/**
	 * Each item view is made non-focusable.
	 */
	public Component createCarouselItem(Carousel owner, Widget itemWidget, ToolkitImage image1, ToolkitImage image2, int alignX, boolean selected) {
		CarouselItemView item = new CarouselItemView(owner, itemWidget, image1, image2,alignX);
		item.setFocusable(false);
		return item;
	}

	/**
	 * Draws the item's image and lets the widget redraw. When supported and the label is
	 * non-empty, it clips to the carousel, positions the label from the alignX percentage and
	 * centres it vertically, paints its border and the label, then restores the clip. The closer
	 * follows when the widget has a parent.
	 */
	public void paintCarouselItem(Surface canvas, Carousel owner, Component item, Widget widget, AnimatedLabel itemLable, boolean gicSupported, Bounds paint) {
		CarouselItemView carouselItem = (CarouselItemView)item;
		canvas.drawImage(carouselItem.getImage(),carouselItem.getX(),carouselItem.getY());

		if(widget != null)
			widget.onLayoutChanged(canvas,gicSupported,paint);
		if(gicSupported && (itemLable.getLabel() != null && itemLable.getLabel().length() > 0)) {
			final int cx = canvas.getClipX();
			final int cy = canvas.getClipY();
			final int cw = canvas.getClipWidth();
			final int ch = canvas.getClipHeight();
			canvas.setClip(owner.getX(), owner.getY(),owner.getWidth(),owner.getHeight());
			String label = carouselItem.getItemLabel();
			if(label != null) {
				canvas.setFont(carouselItem.getContent());
				int width = carouselItem.getWidth();
				// Example: width 200 and alignX 25 put the label at x + 200 - 50 = x + 150.
				int clipX = carouselItem.getX() + width - (width * carouselItem.alignX)/100;

				int clipY = carouselItem.getY()+carouselItem.getHeight()/2 - itemLable.getHeight()/2;
				itemLable.setX(clipX);
				itemLable.setY(clipY);

				Border bo = itemLable.getStyle().getBorder();
				bo.paint(canvas, itemLable);
				itemLable.paint(canvas);
			}
			canvas.setClip(cx,cy,cw,ch);
		}
		if(gicSupported && widget != null && widget.getParent() != null) {
			paintCloseWidget(canvas, carouselItem);
		}
	}

	/**
	 * Centres the converted item name horizontally on the item, at a y given by yOffset plus the
	 * parent's y, in the class-wide foreground colour.
	 */
	public void paintCarouselLabel(Surface canvas, Component item) {
		CarouselItemView carouselItemView = (CarouselItemView)item;

		String itemLabel = ArrayGuard.convert(carouselItemView.getItemName());
		FontBase font = carouselItemView.getStyle().getFont();

		canvas.setColor(CarouselItemView.foregroundColor);
		int startX = (carouselItemView.getX() + carouselItemView.getWidth()/2)-font.stringWidth(itemLabel)/2;
		int startY = carouselItemView.yOffset+carouselItemView.getParent().getY();
		font.drawChars(canvas, itemLabel.toCharArray(), 0, itemLabel.length(), startX, startY);
	}

	/**
	 * Selection events are ignored.
	 */
	public void onItemSelected(Carousel owner, Component item, int eventType, int selectedIndex) {
	}

	/**
	 * Returns s unchanged when it fits. Otherwise it searches from length - 1 down to 1 for the
	 * longest prefix that fits in cellWidth minus the width of "...", stopping at 1 even if that
	 * prefix is too wide. The min and max steps cap the prefix at length - 3 characters, so the
	 * result is never longer than s. Example: "abcd" with a fitting prefix of 3 becomes "a...".
	 */
	public static String ellipsize(String s, int cellWidth, FontBase font) {
		if (cellWidth < font.stringWidth(s)) {
			int maxIndex = s.length()-1;
			String ellipses = "...";
			int adjustedWidth = cellWidth - font.stringWidth(ellipses);

			while(maxIndex > 0) {
				if(font.substringWidth(s, 0, maxIndex) <= adjustedWidth) {
					break;
				}

				--maxIndex;
			}

			maxIndex = Math.min(ellipses.length() + maxIndex, s.length());
			maxIndex = Math.max(0, maxIndex - ellipses.length());
			s = s.substring(0, maxIndex) + ellipses;
		}

		return s;
	}

	/**
	 * Clamps m in place and returns it. Width is kept within [W - padding[2] - padding[3], W -
	 * offset[2] - offset[3]], and height within [H - padding[0] - padding[1], H - base - offset[0]
	 * - offset[1]]. The maximum is applied last, so it wins when the minimum exceeds it. Example:
	 * W 240, paddings 5 and 5, offsets 2 and 2 give [230, 236], and a width of 300 becomes 236.
	 */
	public Dimension clampBounds(int W, int H, Dimension m, int base, int[] padding, int[] offset) {
		int w = m.getWidth();
		int min = (W - padding[2] - padding[3]); // WidthMinusAllPaddings
		int max    = W - offset[2] - offset[3]; // WidthMinusAllOffsets

		if (w < min) {
			w = min;
		}

		if (w > max) {
			w = max;
		}

		m.setWidth(w);

		w = m.getHeight();
		min = (H - padding[0] - padding[1]);
		max = H - base - offset[0] - offset[1];

		if (w < min) {
			w = min;
		}

		if (w > max) {
			w = max;
		}

		m.setHeight(w);
		return m;
	}

	/**
	 * Returns null for a null array. Each non-null string becomes a read-only, auto-growing
	 * TextArea stacked vertically; null entries are skipped, and an empty array gives an empty
	 * panel. The style name gains a "Night" suffix when isDay is false.
	 */
	public Component createTooltip(String[] toolTips, FontBase toolTipFont, boolean isDay) {
		if (toolTips == null) {
			return null;
		}

		Panel tp = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

		for (int i = 0; i < toolTips.length; i++) {
			if (toolTips[i] != null) {
				TextArea t = new TextArea();
				t.setName("ScreenTooltipText" + (isDay ? "" : "Night"));
				if (toolTipFont != null) t.getStyle().setFont(toolTipFont);

				t.setAlignment(6);
				t.setAutoGrow(true);
				t.setEditable(false);
				t.setText(toolTips[i]);
				tp.addComponent(t);
			}
		}

		return tp;
	}

	/**
	 * Builds a waiting dialog: the message text in the centre and a wait indicator, already
	 * started, in the south. The frame gets its title from the string table and the given width,
	 * and is styled for day or night.
	 */
	public static DialogScreen createDialogPanel(boolean isNight, int dialogWidth) {
		final Panel contnent = new Panel(new BorderLayout());

		// The main text...
		final TextArea textArea = new TextArea();
		textArea.setName("TMDialogContent");
		textArea.setAutoGrow(true);
		textArea.setAlignment(6);
		textArea.setText(StringTable.getString(400));
		contnent.addToRegion("Center", textArea);

		// The bottom part of the dialog is a wait indicator.
		final WaitIndicator wi = new WaitIndicator();
		wi.start(true);
		contnent.addToRegion("South", wi);

		final DialogScreen dialog = new DialogScreen(contnent, null, new BorderedWidget(StringTable.getString(23), dialogWidth));
		dialog.applyDayNightStyle(isNight);
		return dialog;
	}

	/**
	 * Adds the right command to the screen and makes the left command the dialog's button. A
	 * header strip goes north and the content in the centre. The south holds both buttons in a
	 * grid when both commands exist, the left button alone when only it exists, and otherwise a
	 * plain strip label. popupStrip must already be loaded. In night mode the content background
	 * comes from config.
	 */
	public void decorateDialog(DialogScreen dialogScreen, Component mainMenu, Command left, Command right) {
		if (right != null) {
			dialogScreen.getScreen().addCommand(right);
		}

		if (left != null) {
			dialogScreen.setButton(left);
		}

		// Put the content between two strip borders
		final Component content = mainMenu;
		content.setName("TMDialogContent");

		final Component header = new AnimatedLabel();
		// The first command is the dialog's own button, in its footer; a tap on it reaches the dialog.
		final Component footer = left != null ? new app.ui.widget.Button(left) : (Component) new AnimatedLabel();
		header.setName("TMDialogSripBorder");
		// Only the button footer forwards taps to the dialog; a label footer gets the strip style
		// name instead.
		if (left != null) ((app.ui.widget.Button) footer).addListener(dialogScreen); else footer.setName("TMDialogSripBorder");
		header.setSize(new Dimension(dialogScreen.getWidth(), popupStrip.getHeight()));
		if (left == null) footer.setSize(new Dimension(dialogScreen.getWidth(), popupStrip.getHeight()));
		dialogScreen.setLayout(new BorderLayout());
		dialogScreen.addToRegion("North",header);
		dialogScreen.addToRegion("Center",content);
		// The second command is a button beside the first.
		Panel buttons = new Panel(new app.ui.widget.layout.GridLayout(1, 2));
		if (left != null && right != null) {
			app.ui.widget.Button second = new app.ui.widget.Button(right);
			second.addListener(dialogScreen);
			buttons.addComponent(footer);
			buttons.addComponent(second);
		}
		// The grid has components only when both commands exist. With only a right command the
		// south is the strip label, and that command reaches the user only through the screen's
		// command list.
		dialogScreen.addToRegion("South", buttons.getComponentCount() > 0 ? buttons : footer);
		if (dialogScreen.isNightMode()) {
			int color = ConfigStore.getInstance().getColor("TMDialogContent", "Night");
			mainMenu.getStyle().setBackgroundColor(color);
		}
	}

	/**
	 * A non-focusable, auto-growing TextArea built with the given text and 4 as its second
	 * constructor argument.
	 */
	public TextArea createDialogText(String text, boolean black, boolean adjusted) {
		final TextArea r = new TextArea(text, 4);
		r.setName("TMDialogMainText");
		r.setAlignment(6);
		r.setAutoGrow(true);
		r.setFocusEnabled(false);

		return r;
	}

	/**
	 * This override returns 0; paintScrollTrack calls the parent's version explicitly.
	 */
	public final int getLeftPadding() {
		return 0;
	}

	/**
	 * Returns 0 when the top scroll image is null; scrollImages itself must already exist, or the
	 * index throws.
	 */
	public final int getPopupWidth() {
		if (scrollImages [0] != null) {
			return scrollImages [0].getWidth();
		}
		return 0;
	}

	/**
	 * Builds the item background: in day mode the start colour is the carousel's base colour,
	 * otherwise it comes from config. The gradient is a tenth of the item width wide, full height,
	 * split at 30% of the height with middle alpha 0xA5. Example: a 300 by 80 item gives a 30 by
	 * 80 image split at 24. With width 0 the previously built static image, if any, is reused.
	 */
	public void prepareCarousel(Carousel owner, Component itemView, boolean isDay, boolean selectionEnabled) {
		int beginClr = isDay ? owner.getStyle().getBaseColor() : ConfigStore.getInstance().getColor("Carousel", "Night");
		if(itemView.getWidth() > 0) {
			carouselImage = createGradientImage(itemView.getWidth()/10, itemView.getHeight(), beginClr, itemView.getHeight()*30/100, 0xA5, 0x0);
		}
		if(carouselImage != null) {
			itemView.getStyle().setBackgroundImage(carouselImage);
			itemView.getStyle().setLayoutMode((byte) 4);
		}
	}

	/**
	 * Builds one line of pixels whose alpha ramps 0 to midAlpha over [0, splitAt) and midAlpha to
	 * 0xff over the rest. The line runs along the height for directions 0 and 2 and along the
	 * width otherwise, and is copied across the image. Direction 0 reads it reversed, making the
	 * top opaque and the bottom transparent; direction 2 does the opposite. splitAt must lie
	 * within the line. Alpha bits already in skinColor are ORed into the result.
	 */
	public static ToolkitImage createGradientImage(int width,int height,int skinColor,int splitAt,int midAlpha,int direction) {
		int limitLine;
		if(direction == 0 || 2 == direction) limitLine = height;
		else limitLine = width;

		final int[] linePix = new int[limitLine];

		// Alpha ramps from 0 to midAlpha up to splitAt, then from midAlpha to opaque
		fillGradient(linePix, skinColor, 0, splitAt, 0, midAlpha);
		fillGradient(linePix, skinColor, splitAt, limitLine, midAlpha, 0xff);

		final int[] rgbData = new int[height * width];

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				if(0 == direction || 2 == direction) {
					final int count = (direction == 2) ? (i) : (height - i -1);
					rgbData[i * width + j] = linePix[count];
				} else {
					final int count  = (direction == 3) ? (j) : (width - j -1);
					rgbData[i * width + j] = linePix[count];
				}
			}
		}

		return ToolkitImage.createImage(rgbData, width, height);
	}

	/**
	 * Fills [xbgnd, xend) with the colour at a linearly interpolated alpha, truncated to an int.
	 * Example: 0 to 0xA5 over 24 pixels steps by 6.875 per pixel. An empty range divides by zero
	 * in float, giving no exception, and the loop does not run. A negative alpha gives a constant
	 * alpha of -ybegin.
	 */
	private static void fillGradient(int[] bgnd, int rgb, int xbgnd, int xend, int ybegin, int yend) {
		float a;
		float dy;
		if (ybegin >= 0 && yend >= 0) {
			dy = (float)(yend - ybegin) / (xend - xbgnd);
			a = (float)ybegin;
		} else {
			dy = 0.0f;
			a = (float) -ybegin;
		}

		for (int k = xbgnd; k < xend; k++) {
			bgnd[k] = ((int)a << 24) | rgb;
			a += dy;
		}
	}

	/**
	 * Sizes the menu to the screen width and to totalHeight plus the top and bottom padding,
	 * storing the two in offsetX and offsetY. It then places the menu just above the screen's
	 * preferred-height area. Example: bounds 320, preferred height 40 and menu height 100 give y =
	 * 180.
	 */
	public static void layoutPanel(OptionsMenu optionMenu) {
		optionMenu.offsetY = optionMenu.totalHeight+ (optionMenu.getStyle().getPadding(0)+ optionMenu.getStyle().getPadding(2));
		optionMenu.offsetX = optionMenu.screen.getWidth();
		optionMenu.setSize(new Dimension(optionMenu.offsetX, optionMenu.offsetY));
		// Place the menu at the bottom of the screen
		optionMenu.setY(optionMenu.screen.getBounds().getHeight()-optionMenu.screen.getPreferredHeight() - optionMenu.offsetY);
	}

	/**
	 * Covers the area from the top of the screen down to the menu's y, so it must run after
	 * layoutPanel has placed the menu. The style name gains "Night" when isDay is false.
	 */
	public static Component createBackdrop (OptionsMenu optionMenu, boolean isDay) {
		AnimatedLabel backDrop = new AnimatedLabel(" ");
		backDrop.setY(0);
		int width = optionMenu.screen.getWidth();
		int height = optionMenu.getY();
		backDrop.setSize(new Dimension(width,height));
		backDrop.setName("OptionsMenuBackdrop"+ (isDay?"":"Night"));
		return backDrop;
	}
}
