/*
 * A button with an icon and a label of up to two lines, styled differently for portrait and
 * landscape. The constructor chooses the orientation style, loads its size, then adds the image
 * and the label. createItem sizes the label from the button width minus margins and configured
 * insets, and switches to the two-line style when the text wraps. addComponent places a child by
 * direction name and accepts positions 0 to 4 only.
 */
package inca.app.gui.touch.screens.tools;

import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandListener;
import app.ui.widget.style.ConfigStore;
import app.ui.layout2.DirectionalItem;
import app.ui.AnimatedLabel;
import app.ui.TextArea;

/**
 * Button for the Tools Screen
 * the button contains an image and a label of up to two lines of text
 */
public final class ToolsButton
extends DirectionalItem {

    public ToolsButton(Command command, CommandListener cl, ToolkitImage image) {
        
        super(command, cl, null);
        String styleName = (isPortrait())?
                "ToolsScreenBtnPortrait" : "ToolsScreenBtnLandscape";
        setName(styleName);
        
        loadSize();

        addImage(2, image);
        // Create the style item with text area for label
        addItem(1, command.getLabel(), 2);
    }

    protected final Drawable createImage(ToolkitImage image){
        AnimatedLabel img = new AnimatedLabel(image);
        img.setName("ToolsScreenBtnIcon");
        img.setAnchor(AnimatedLabel.CENTER);
        return img;
    }

    protected final Component createItem(String text, int anchor, int maxWidth) {

        ConfigStore config = ConfigStore.getInstance();

        boolean portrait = isPortrait();
        // this.maxWidth is the inherited field, not the parameter; portrait uses minWidth instead.
        int containerWidth = portrait ? minWidth : this.maxWidth;

        int[] ii = (int[])config.getValues(
                portrait?
                        "ToolsScreenBtnPortrait" : "ToolsScreenBtnLandscape",
                        0,
                3);

        // For example, a container width of 120, margins of 4 and 4, and ii[2] = ii[3] = 6 leave a
        // text width of 100.
        int textWidth = containerWidth 
        - (getMargins().getMargin(1) 
         + getMargins().getMargin(3)
         + ii[2] + ii[3]);

        TextArea dynamicText = new TextArea(text, 1, textWidth, 2);
        dynamicText.setName("ToolsScreenBtnInnerText1Line");
        dynamicText.setAutoGrow(true);
        dynamicText.setMaxHeight(2);
        int preferredHeight = dynamicText.getPreferredHeight();
        // switch to the two-line style when the label wraps
        if(preferredHeight == 2){
            dynamicText.setName("ToolsScreenBtnInnerText2Line");
            dynamicText.setRowSpacing(config.getValue("ToolsScreenBtnInnerText2Line", "Rg"));
        }
        dynamicText.setAlignment(2);
        return dynamicText;
    }

    public final void addComponent(int position, Component comp) {

        // Positions outside 0 to 4 are silently dropped, so directionNames is indexed only within
        // that range.
        if((position < 0) || (position > 4)){
            return;
        }

        super.addToLayout(DirectionalItem.directionNames[position], comp);

    }
    
    private static boolean isPortrait(){
                
        // Square screens count as landscape, since the test uses a strict less-than.
        return (Toolkit.getInstance().getScreenWidth() < 
                Toolkit.getInstance().getScreenHeight());
    }
}
