/*
 * Shows one carousel widget as a list item whose label carries the widget's label and icon in the
 * centre. The command id is the item's index, so Carousel.onCommand can map a press back to that
 * item. Painting adds the skin renderer's decoration, and the preferred width comes from
 * configuration.
 */
package app.carousel;

import app.screen.SkinRenderer;

import app.ui.AnimatedLabel;

import app.ui.layout.Widget;

import app.ui.layout2.ListItem;

import app.ui.widget.Surface;
import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.style.ConfigStore;

public final class CarouselCenterView extends ListItem {
	private Carousel carousel;
	private Widget item;

	public CarouselCenterView(Carousel carousel, Widget item, ToolkitImage icon, 
			int idx, boolean day) {
		// The command id is idx, which Carousel.onCommand reads back as the index to select.
		super(new Command(null, idx), carousel);
		this.carousel = carousel;
		this.item = item;
    String nightName = day ? "CarouselComponent" : "CarouselComponentNight";
		setName(nightName);
		setLayout(new BorderLayout());
		AnimatedLabel label = new AnimatedLabel(item.getLabel());
    label.setImage(icon);
		label.setAlign(2);
    label.setName(nightName + ".center");
    label.setPadding(4);
		addToCenter("Center", label);
	}

	public void draw(Surface g) {
		super.draw(g);
		// The flag passed is whether the widget has a selected image; no tooltip is given.
		SkinRenderer.getInstance().paintCarouselItem(g, carousel, this, item, null,
				item.getSelectedImage() != null, getBounds());
	}

	protected Dimension calcPreferredSize() {
		Dimension bounds = super.calcPreferredSize();
		// Only the height follows the content; the width is fixed by the CarouselComponent WIDTH
		// setting.
		bounds.setWidth(ConfigStore.getInstance().getInt("CarouselComponent", "WIDTH"));
		return bounds;
	}
}
