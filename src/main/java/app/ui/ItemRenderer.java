/*
 * Draws combo box items with one shared AnimatedLabel that is restyled on each call. The returned
 * component is therefore the same object every time, and its text and image reflect only the
 * latest call. Only the row equal to the combo's committed index gets a real list image, chosen by
 * whether the list draws it as selected. Other rows get a transparent image with the same size as
 * the selected image, so all rows keep the same image space.
 */
package app.ui;

import app.screen.SkinRenderer;
import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.ToolkitImage;
import app.ui.widget.ListComponent;
import app.ui.widget.model.Listener;

final class ItemRenderer
    implements Listener {

    private ComboBox combo;

    /** Item renderer component. */
    private Drawable itemLabel;

    private ToolkitImage normalFont;

    private ToolkitImage selectedFont;

    private ToolkitImage sizeBounds;

    public ItemRenderer(ComboBox combo) {
        this.combo = combo;

        // create label for rendering items
        itemLabel = new AnimatedLabel();
        itemLabel.setStyleName("TMComboBoxItem");
        normalFont = SkinRenderer.getInstance().listFonts[0];
        selectedFont = SkinRenderer.getInstance().listFonts[1];

        int w = selectedFont.getWidth();
        int h = selectedFont.getHeight();
        // The fill is made fully transparent, so only the size of this image matters.
        sizeBounds = ToolkitImage.create(w, h, 0xffffffff).withAlpha((byte)0);
    }

    public final Component renderItem(ListComponent list, Object item, int index,
                                  boolean isSelected) {
        // set item text to the renderer label
        itemLabel.setText(item.toString());

        if (isSelected) {
            itemLabel.setSelected(true);
        } else {
            itemLabel.setSelected(false);
        }

        // This uses the combo's committed index, which does not change while the pop-up is open,
        // not the list's current highlight.
        if (ComboBox.getSelectedIndex(combo) == index) {
            if (isSelected) {
                itemLabel.setImage(selectedFont);
            } else {
                itemLabel.setImage(normalFont);
            }
        } else {
            itemLabel.setImage(sizeBounds);
        }

        return itemLabel;
    }

    /**
     * Returns no sizing cell, so callers must handle null.
     */
    public final Component getCellForSize(ListComponent list) {
        return null;
    }

}
