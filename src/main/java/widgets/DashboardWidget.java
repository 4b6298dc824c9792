/*
 * Dashboard tile with two half-width columns: distance to the destination with its unit, and
 * remaining time with a units label. When the latest packet is urgent, the tile shows a centred
 * no-GPS message instead. onData feeds packet values into the column updaters, which cache
 * formatted texts and their pixel widths, so paint only lays them out. setPressed picks one of two
 * image sets and derives the tile step and text baselines. onTransitionStart calls setPressed and
 * force-refreshes both columns, so it has to run before paint and getPreferredSize, which use the
 * images. On right-to-left layouts, unitsFirst reverses the order inside each column.
 */
package widgets;

import app.lookup.DistanceFormat;
import app.lookup.BitmapCache;
import app.lookup.StringTable;

import app.ui.widget.text.ArrayGuard;
import app.ui.widget.geom.Dimension;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.Toolkit;
import app.ui.widget.Surface;
import app.ui.widget.ToolkitImage;
import app.ui.layout.Widget;
import app.text.font.BitmapFontBase;

import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.connection.Packet;

import java.util.Hashtable;
import java.util.Vector;

public class DashboardWidget extends Widget {
	private PolarisApp host;
	private ToolkitImage		background;
	private boolean		nightMode = true;
	private ToolkitImage		destIcon;
	private ToolkitImage		timeIcon;
	private	int			rowHeight;
	private	String		iconBasePath;
	private String		backgroundPath;
	private String		disabledBackgroundPath;
	private BitmapFontBase	dataFont;
	private BitmapFontBase	unitsFont;
	private int			columnGap;
	private int			lineColor;
	private int			dataColor;
	private BitmapFontBase	noGpsFont;
	private int 		firstIndex;
	private int			secondIndex;
	private String		firstValueText;
	private String		firstUnitsText;
	private String		secondValueText;
	private String		unitsText;
	private String		noGpsText;
	private int			firstValueWidth;
	private int			firstUnitsWidth;
	private int			secondValueWidth;
	private int			unitsWidth;
	private int			noGpsWidth;
	private int			dataBaseline;
	private int			unitsBaseline;
	private boolean		unitsEnabled;
	private boolean		hasGpsData;

	/**
	 * Colours, fonts and spacing come from ConfigStore under the "DashboardWidget" key.
	 * unitsEnabled follows the day display setting and is passed to every distance format call.
	 * The no-GPS and units texts never change, so they are measured once here.
	 */
	public boolean loadProperties(Object space, Hashtable params) {
		this.host = (PolarisApp)space;
		iconBasePath = "/i/carousel/carousel_common/db_cicon";
		backgroundPath = iconBasePath + ".png";
		disabledBackgroundPath = iconBasePath + "_dis.png";
		ConfigStore cfs = ConfigStore.getInstance();
		dataColor = cfs.getColor("DashboardWidget", "dataColor");
		lineColor = cfs.getColor("DashboardWidget", "lineColor");
		dataFont = (BitmapFontBase)cfs.getObject("DashboardWidget", "data");
		unitsFont = (BitmapFontBase)cfs.getObject("DashboardWidget", "units");
		noGpsFont = (BitmapFontBase)cfs.getObject("DashboardWidget", "noGps");
		columnGap = cfs.getInt("DashboardWidget", "unitsSpacing");
		unitsEnabled = AppSettings.isDisplayModeDay();
		hasGpsData = false;
		String noGpsString =
		   StringTable.getString(93);
		String unitsString =
		   StringTable.getString(231);
		noGpsText = ArrayGuard.check(noGpsString);
		unitsText = ArrayGuard.check(unitsString);
		noGpsWidth = noGpsFont.stringWidth(noGpsText);
		unitsWidth = unitsFont.stringWidth(unitsText);
		// When true, drawColumn draws units, gap, value and then icon, instead of icon, value, gap
		// and then units.
		unitsFirst = isRightToLeft();
		return true;
	}
	/* (non-Javadoc)
	 * @see app.ui.layout.Widget#onTransitionStart()
	 * Sets the pressed state.
	 * Updates the times and distances.
	 */
	public void onTransitionStart() {
		super.onTransitionStart();
		// Reloads the images for the current mode, which also sets rowHeight and the baselines
		// used by paint.
		setPressed(nightMode);
		// The update is forced because firstIndex and secondIndex start at 0; a non-forced call
		// with 0 would return early and leave the texts null.
		updateFirstColumn(firstIndex, true);
		updateSecondColumn(secondIndex, true);
	}
	/* (non-Javadoc)
	 * @see app.ui.layout.Widget#onSlideComplete()
	 * Releases the destination icon.
	 */
	public void onSlideComplete() {
		super.onSlideComplete();
		// destIcon is loaded again by setPressed on the next onTransitionStart.
		destIcon = null;
	}
	/**
	 * Updates the state of the first column in the widget display (Destination data, units).
	 * @param distance The distance to show.
	 * @param forceUpdate Updates the texts even if the value is unchanged.
	 */
	private void updateFirstColumn(int distance, boolean forceUpdate) {
		// Skips reformatting and remeasuring when a packet repeats the last value; a distance of
		// 500 followed by 500 does no work.
		if (!forceUpdate && distance == firstIndex)
			return;
		firstIndex = distance;
		// The value and the unit are formatted by separate calls, so each can be drawn in its own
		// font and measured on its own.
		firstValueText = DistanceFormat.formatDistance(unitsEnabled,
		   firstIndex, (byte) 0, '\0', false);
		firstValueWidth = dataFont.stringWidth(firstValueText);
		String distanceUnit =
		   DistanceFormat.formatDistanceUnit(unitsEnabled,
		   firstIndex, (byte) 1);
		firstUnitsText = ArrayGuard.check(distanceUnit);
		firstUnitsWidth = unitsFont.stringWidth(firstUnitsText);
	}
	/**
	 * Updates the state of the second column in the widget display (time and units).
	 * @param estimatedTimeOfArrival The remaining time to show.
	 * @param forceUpdate Updates the text even if the value is unchanged.
	 */
	private void updateSecondColumn(int estimatedTimeOfArrival, boolean forceUpdate) {
		if (!forceUpdate && estimatedTimeOfArrival == secondIndex)
			return;
		secondIndex = estimatedTimeOfArrival;
		// Only the value text changes here; the units label was fixed in loadProperties.
		secondValueText = DistanceFormat.formatTime(
		   secondIndex, false, (byte) 0);
		secondValueWidth = dataFont.stringWidth(secondValueText);
		markMeasured(true);
	}
	/* (non-Javadoc)
	 * @see app.ui.layout.Widget#getPreferredSize()
	 */
	public Dimension getPreferredSize() {
		Toolkit toolkit = Toolkit.getInstance();
		// The height is the background image's height, so setPressed must have run first.
		return new Dimension(
		 toolkit.measureWidth(getWidth()), background.getHeight());
	}
	/* (non-Javadoc)
	 * @see app.ui.layout.Widget#onData(java.lang.Object)
	 */
	public void onData(Object data) {
		Packet packet = (Packet)data;
		// An urgent packet only clears hasGpsData and returns early, so the last column texts stay
		// cached for when data comes back.
		if (packet.urgent) {
			hasGpsData = false;
			return;
	   	}
		hasGpsData = true;
		updateFirstColumn(packet.getCount(), false);
		// In navigation modes 10 and 16, the time shown is the packet length plus getTimeToNext
		// for the packet count; for example 120 + 300 gives 420. In other modes it is the packet
		// length alone.
		boolean onRoute = (host.navigationMode ==
		   10 || host.navigationMode ==
		   16);
		if (onRoute) {
			int sectionOffset = host.sessionController.mainChannel.getTimeToNext(packet.getCount());
			updateSecondColumn(sectionOffset + packet.getLength(), false);
		} else
			updateSecondColumn(packet.getLength(), false);
	}
	/* (non-Javadoc)
	 * @see app.ui.layout.Widget#paint(app.ui.widget.Surface)
	 */
	public void paint(Surface graphics) {
		int width = getWidth();
		int height = getHeight();
		// Tiles the background across the width in steps of its own image width; a 480-pixel tile
		// and a 40-pixel image give 12 copies, at x = 0 to 440.
		for (int i = 0; i < width; i += rowHeight)
			graphics.drawImage(background, i, getY());
		graphics.setColor(lineColor);
		graphics.drawLine(0, height, width, height);
		int offLeft = getX();
		int offTop = getY();
		// After this point, coordinates are relative to the widget's origin; the translation is
		// reversed at the end of paint.
		graphics.translate(offLeft, offTop);

		if (!hasGpsData) {
			graphics.setColor(lineColor);
			graphics.setFont(noGpsFont);
			// Centres the message both ways; a width of 480 and a text width of 200 give left =
			// 140.
			int left = (width - noGpsWidth) / 2;
			int top = (background.getHeight() - noGpsFont.getLineHeight()) / 2;
			graphics.drawString(noGpsText, left, top);
		} else {
			graphics.drawLine(width / 2, 0, width / 2, height);
			graphics.setColor(dataColor);
			// Centres each column's content (value + gap + units + icon) inside its half. With a
			// width of 480 and widths 60 + 8 + 30 + 32 = 130, the first column starts at (240 -
			// 130) / 2 = 55, and the second starts at 240 plus the same kind of offset.
			int left = (width / 2 -
			  (firstValueWidth + columnGap + firstUnitsWidth + destIcon.getWidth())) / 2;
			drawColumn(graphics, left, destIcon, firstValueText, firstValueWidth, firstUnitsText, firstUnitsWidth);
			left = width / 2 +
			  (width / 2 - (secondValueWidth + columnGap + unitsWidth + timeIcon.getWidth())) / 2;
			drawColumn(graphics, left, timeIcon, secondValueText, secondValueWidth, unitsText, unitsWidth);
		}
		graphics.translate(-offLeft, -offTop);	
	}

	/**
	 * Draws one column from left to right and returns its right edge. A null icon is skipped. The
	 * icon is centred vertically in the widget height, and the texts sit on the baselines computed
	 * in setPressed.
	 */
	private int drawColumn(Surface graphics, int left, ToolkitImage icon, String data, int dataWidth, String units, int unitsWidth) {
		int chipRight = 0;
		if (unitsFirst) {
			graphics.setFont(unitsFont);
			graphics.drawString(units, left, unitsBaseline);
			left += unitsWidth;
			left += columnGap;
			graphics.setFont(dataFont);
			graphics.drawString(data, left, dataBaseline);
			left += dataWidth;
         	chipRight = left;
         	if (icon != null) {
         		int top = (getHeight() - icon.getHeight()) / 2;
         		graphics.drawImage(icon, left, top);
         		chipRight += icon.getWidth();;
         	}
		} else {
			if (icon != null) {
				int top = (getHeight() - icon.getHeight()) / 2;
				graphics.drawImage(icon, left, top);
				left += icon.getWidth();
			}
			graphics.setFont(dataFont);
			graphics.drawString(data, left, dataBaseline);
			left += dataWidth;
			left += columnGap;
			graphics.setFont(unitsFont);
			graphics.drawString(units, left, unitsBaseline);
			// The right edge is the start of the units text plus its width.
			chipRight = left + unitsWidth;
		}
		return chipRight;
    }
	/* (non-Javadoc)
	 * @see app.ui.layout.Widget#getLabel()
	 */
	public String getLabel() {
		return StringTable.getString(89);
	}

	public ToolkitImage getNormalImage() {
		ToolkitImage buffer = loadImage(backgroundPath, true);
		return buffer;
	}

	public ToolkitImage getSelectedImage() {
		ToolkitImage buffer = loadImage(disabledBackgroundPath, true);
		return buffer;
	}

	public int getAnchor() {
		return 256;
	}

	public Vector getSelectionFrames() {
		// The frames are loaded from the same base path as the carousel icons.
		return loadSelectionFrames(this, iconBasePath);
	}

	public String getDescription() {
		// Returns the formatted remaining time, which is null until the second column has first
		// been updated.
		return secondValueText;
	}

	/**
	 * true loads the plain images and false loads the "_night" ones. rowHeight becomes the
	 * background width, which paint uses as its tiling step.
	 */
	public void setPressed(boolean mode) {
		nightMode = mode;
		if (nightMode) {
			background = BitmapCache.loadBitmap
			   ("/i/widgets/dashboard/db_widget_bg.png");
			destIcon =  BitmapCache.loadBitmap
			   ("/i/widgets/dashboard/db_dest_icon.png");
			timeIcon =  BitmapCache.loadBitmap
			   ("/i/widgets/dashboard/db_time_icon.png");
		} else {
			background = BitmapCache.loadBitmap
			   ("/i/widgets/dashboard/db_widget_bg_night.png");
			destIcon =  BitmapCache.loadBitmap
			   ("/i/widgets/dashboard/db_dest_icon_night.png");
			timeIcon =  BitmapCache.loadBitmap
			   ("/i/widgets/dashboard/db_time_icon_night.png");
		}
		rowHeight = background.getWidth();
		// Centres the data font's line in the background height; a 60-pixel image and a 24-pixel
		// line give 18. The units baseline is moved down by the ascent difference so both texts
		// share a baseline; ascents of 20 and 14 give 24.
		dataBaseline = (background.getHeight()
		   - dataFont.getLineHeight()) / 2;
		unitsBaseline = dataBaseline
		   + (dataFont.getAscent() - unitsFont.getAscent());
	}
	private boolean unitsFirst;
}
