/*
 * Shows one carousel widget as an icon label that swaps between two images as its focus changes.
 * It records both image sizes so centre positions can be computed. While focused, it fills and
 * sizes a tooltip from the widget's description before handing everything to the skin renderer.
 * The text colour and cached height are static, so they are shared by all instances.
 */
package app.carousel;

import app.screen.SkinRenderer;

import app.ui.AnimatedLabel;

import app.ui.layout.Widget;

import app.ui.widget.Surface;
import app.ui.widget.FontBase;
import app.ui.widget.ToolkitImage;
import app.ui.widget.geom.Dimension;
import app.ui.widget.style.ConfigStore;

public final class CarouselItemView extends AnimatedLabel {
  private Carousel carousel;
  private Widget item;

  private ToolkitImage normalImage, selectedImage;
  private Dimension normalSize, selectedSize;

  private boolean focused;

  private AnimatedLabel tooltip;
  public static int cachedHeight= -1;

  /** Text colour of the tooltips of all item views, set by the carousel's day or night scheme. */
  public static int foregroundColor;

	/**
	 * Horizontal alignment of tooltip regarding to item.
	 */
	public int alignX;
	/** y-Offset for positioning the tooltip. */
	public int yOffset;

  public CarouselItemView(Carousel carousel, Widget item, ToolkitImage normalImage,
      ToolkitImage selectedImage, int indx) {
    super();
    setName("CarouselComponent");
    this.carousel = carousel;
    this.item = item;
    this.alignX = ConfigStore.getInstance().getInt("CarouselToolTip", "align");
    this.yOffset = ConfigStore.getInstance().getInt("CarouselToolTip", "y");

    // Only the first instance reads the style height; -1 marks it as not yet read.
    if(cachedHeight == -1) {
      cachedHeight= getStyle().getHeight(); 
    }
    tooltip = new AnimatedLabel();
    tooltip.setName("CarouselToolTip");
    this.selectedImage = selectedImage;
    this.normalImage = normalImage;
    // A missing selected image falls back to the normal one, so both sizes can come from images.
    if (this.selectedImage == null) {
      this.selectedImage = this.normalImage;
    }
    if (this.selectedImage != null) {
      normalSize = new Dimension(this.normalImage.getWidth(), this.normalImage
          .getHeight());
      selectedSize = new Dimension(this.selectedImage.getWidth(),
          this.selectedImage.getHeight());
    } else {
      // With no images, both sizes are 0x0, so the centre getters return 0.
      normalSize = selectedSize = new Dimension(0, 0);
    }
    // Sets the initial image through the unfocused branch.
    setFocused(false);
  }
  
  public void setFocused(boolean f) {
    focused = f;
    if (f == false && this.selectedImage != null) {
      setImage(selectedImage);
    } else {
      setImage(normalImage);
    }
  }

  public int getCenterX(boolean selected) {
    if (normalSize == null) {
      calcPreferredSize();
    }
    // The flag picks which stored size is halved; a 40x30 image gives a centre of 20.
    if (!selected && selectedSize != null) {
      return selectedSize.getWidth() / 2;
    } else {
      return normalSize.getWidth() / 2;
    }
  }

  /**
   * Returns the vertical center of the icon for the given state.
   */
  public int getCenterY(boolean isSelected) {
    if (!isSelected && selectedSize != null) {
      return selectedSize.getHeight() / 2;
    } else {
      return normalSize.getHeight() / 2;
    }
  }
  
  public void draw(Surface g) {
    //Tooltip only on focused elements
    if (focused && item.isMeasured()) {
			this.tooltip.setText(this.item.getDescription());
      tooltip.getStyle().setColor(foregroundColor);
      tooltip.setSize(tooltip.getPreferredSize());
    }
		SkinRenderer.getInstance().paintCarouselItem(g, carousel, this, item,
        tooltip, this.focused, getBounds());
  }

  public String getItemName() {
    return item.getLabel();
  }

  public String getItemLabel() {
    return item.getDescription();
  }

  public FontBase getContent() {
    return item.getTextStyle();
  }
}
