package inca.app.gui.touch.screens.cameraReport;

import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.ToolkitImage;
import app.ui.widget.event.CommandListener;
import app.ui.AnimatedLabel;
import app.ui.layout2.DirectionalItem;

/**
 * Button whose icon slot 3 shows its selected state; it starts unselected. The img and text
 * arguments are ignored.
 */
public final class IconToggleButton extends DirectionalItem {
    /**
     * This is a constructor for a new icon button; img and text are not used.
     *
     * @param img not used
     * @param text not used
     * @param command Command to be sent to the CommandListener whenever
     * the button is pressed
     * @param listener CommandListener to be notified of button actions
     * @param styleName Name to reference style information
     */
    public IconToggleButton(ToolkitImage img,
                            String text,
                            Command command,
                            CommandListener listener,
                            String styleName) {
        super(command, listener, styleName);
        setIconSelected(false);
    }

    protected final Component createItem(String text,
                                         int order,
                                         int layout) {
        // The layout argument is ignored; items always use layout 1.
        return super.createItem(text, order, 1);
    }

    protected final Drawable createImage(ToolkitImage img) {
        AnimatedLabel image = new AnimatedLabel();

        image.setMode(1);
        image.setAnchor(AnimatedLabel.CENTER);
        image.setImage(img);

        return image;
    }

    /**
     * Adds the slot 3 icon item with the selected or unselected style name.
     */
    public final void setIconSelected(boolean selected) {
        if (selected) {
            addImageItem(3, "ButtonGroupButtonIconSelected");
            return;
        }
        addImageItem(3, "ButtonGroupButtonIconUnselected");
    }
}
