/*
 * Builds and fills the rows of the places list. Each row has an icon to the west and two text
 * lines to the center. createCell makes one widget set for the selected row (index 0) and one for
 * normal rows (index 1). configureItem reuses the matching set for each item, so no row gets its
 * own widgets. It picks the icon from the item's route type and fills both lines with fallbacks
 * that end in a string-table entry.
 */
package inca.app.gui.touch.screens.location;

import app.ui.AnimatedLabel;
import app.ui.TextArea;
import app.ui.layout2.ListRow;
import app.ui.list.widget.VirtualListPanel;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.layout.BorderLayout;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.StringTable;

public final class MyPlacesCellFactory extends ListRow {
	/**
	 * All three arrays are indexed 0 for the selected row and 1 for normal rows. createCell fills
	 * them, and configureItem dereferences them, so a cell of that kind must be created first.
	 */
	private TextArea secondLineLabels[];
	private AnimatedLabel iconLabels[];
	private AnimatedLabel firstLineLabels[];

	public MyPlacesCellFactory(MyPlacesScreen myplaces) {
		// 1013 and 1012 are the same command ids that MyPlacesScreen.onCommand handles, opening
		// the item on the map or in weather details.
		super(myplaces, myplaces.list, 1013, 1012);
		firstLineLabels = new AnimatedLabel[2];
		secondLineLabels = new TextArea[2];
		iconLabels = new AnimatedLabel[2];
	}

	protected final void configureItem(VirtualListPanel list, Panel component,
			Object item, int index, boolean isSelectedItem) {
		int j = isSelectedItem ? 0 : 1;
		LocationItem place = (LocationItem) item;
		byte route = place.getRouteType();
		AnimatedLabel label =  iconLabels[j];
		String icon = null;
		boolean selected = isSelectedItem;
		// Route -1 and 62 share the recent icon, 60 uses saved and 64 uses received. Any other
		// code leaves icon null, so the label's image is cleared.
		switch(route){
		case -1:
		case 62:
			icon = selected ? "/i/myplaces_filter/myplaces_filter_common/pbtn_icon_recent.png"
					: "/i/myplaces_filter/myplaces_filter_common/btn_icon_recent.png";
			break;
		case 60:
			icon = selected ? "/i/myplaces_filter/myplaces_filter_common/pbtn_icon_saved.png"
					: "/i/myplaces_filter/myplaces_filter_common/btn_icon_saved.png";
			break;
		case 64:
			icon = selected ? "/i/myplaces_filter/myplaces_filter_common/pbtn_icon_received.png"
					: "/i/myplaces_filter/myplaces_filter_common/btn_icon_received.png";
			break;
		}
		label.setImage(icon != null ? BitmapCache.loadBitmap(icon) : null);
		
		String strText[] = null;
		byte placetype = route;
		// Type-15 items that are not received, and all saved items, show name and area. A saved
		// item with empty area and empty fd text ends up with string 534 on line two.
		if ((place.type == 15 && placetype != 64)
				|| placetype == 60) {
			strText = new String[2];
			strText[0] = place.getDisplayName();
			strText[1] = place.getAreaName();
			if (strText[1] == null || strText[1].length() == 0)
				strText[1] = place.getFdText();
			if (strText[1] == null || strText[1].length() == 0)
				strText[1] = StringTable.get(534);
		} else if (placetype == 62) {
			strText = new String[2];
			strText[0] = null;

			strText[1] = place.getAreaName();
			if (strText[1] == null || strText[1].length() == 0)
				strText[1] = place.getFdText();
			if (strText[1] == null || strText[1].length() == 0)
				strText[1] = StringTable.get(534);
		} else if (placetype == 64) {
			strText = new String[2];
			strText[0] = place.getDisplayName();
			strText[1] = place.getSecondaryName();
			if (strText[1] != null && strText[1].length() > 0)
				strText[1] = new StringBuffer().append(StringTable.get(193)).append(" ")
						.append(strText[1]).toString();
		} else {
			strText = new String[2];
			strText[0] = place.getDisplayName();
			if (strText[0] == null || strText[0].length() == 0)
				strText[0] = StringTable.get(534);

			strText[1] = place.getAreaName();
			if (strText[1] == null || strText[1].length() == 0)
				strText[1] = place.getFdText();
			if (strText[1] == null || strText[1].length() == 0)
				strText[1] = StringTable.get(534);
		}
		// An unresolved item never shows an empty first line, whatever branch ran.
		if (!place.resolved && (strText[0] == null || strText[0].length() == 0))
			strText[0] = StringTable.get(534);
		// A single space keeps the second line from being empty.
		if (strText[1] == null || strText[1].length() <= 0)
			strText[1] = " ";

		firstLineLabels[j].setText(strText[0]);
		// The second line gets two lines only when there is no first line. Otherwise it is capped
		// at one.
		secondLineLabels[j].setMaxLines(strText[0] == null ? 2 : 1);
		secondLineLabels[j].setText(strText[1]);

	}

	protected final Panel createNormalContent(Object object) {
		return createCell(1);
	}

	protected final Panel createSelectedContent(Object object) {
		return createCell(0);
	}

	private Panel createCell(int i) {
		firstLineLabels[i] = new AnimatedLabel();
		firstLineLabels[i].setStyleName("MyPlacesFirstLineItem");
		secondLineLabels[i] = new TextArea("");
		secondLineLabels[i].setMaxLines(1);
		secondLineLabels[i].setScrollable(false);
		secondLineLabels[i].setAutoGrow(false);
		secondLineLabels[i].setFocusEnabled(false);
		secondLineLabels[i].setStyleName("MyPlacesSecondLineItem");
		Panel panel = new Panel(new BorderLayout());

		Panel textPanel = new Panel(new BorderLayout());
		textPanel.add("North", firstLineLabels[i]);
		textPanel.add("South", secondLineLabels[i]);
		this.iconLabels[i] = new AnimatedLabel();

		panel.add("Center", textPanel);
		panel.add("West", iconLabels[i]);

		return panel;
	}

	public final Component getContent() {
		return null;
	}

	/**
	 * Every row is reported as having an arrow.
	 */
	protected final boolean hasArrow(Object object) {
		return true;
	}
}
