/*
 * Lists bitmap font details: the font name, sizes and ranges from BitmapFontBase fields, then one
 * numbered row for each font in BitmapFontBase.fontCache. Every row is a label/value pair added in
 * order to a vertical panel, which is wrapped in a centred group and added to the screen. The back
 * command 1007 pops the screen, and the command handler consumes no other id.
 */
package inca.app.gui.touch.screens.bluetooth;

import inca.app.PolarisApp;
import inca.app.gui.touch.screens.TouchScreen;
import app.ui.widget.Command;
import app.text.font.BitmapFontBase;
import app.ui.widget.Panel;
import app.ui.widget.TextIndex;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.FlowLayout;
import app.ui.layout.ScreenStack;
import app.screen.UiFactory;
import app.ui.widget.FontBase;
import ui.touch.TouchContainer;
import app.ui.AnimatedLabel;

import java.util.Enumeration;

public class FontScreen extends TouchScreen {
    private TextIndex valueFont;
    private TextIndex labelFont;

    public FontScreen() {
        super(PolarisApp.instance, 10503);

        addBackButton("Font Screen", new Command(null, 1007));

        // Both text styles are built once here and shared by every row: labels use labelFont and
        // values use valueFont.
        valueFont = new TextIndex(64, 0, 16);
        labelFont = new TextIndex(64, 1, 16);

        TouchContainer centerContainer = new TouchContainer(
                new FlowLayout(FlowLayout.Y_AXIS), true);
        centerContainer.setName("SettingScreenCenterContainer");
        centerContainer.setFocusable(false);
        setContentPane(centerContainer);

        setName("SettingScreen");



        Panel buttons = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

  
        addFontRow(buttons, new AnimatedLabel("Font Name:"), new AnimatedLabel(BitmapFontBase.fontName));
        addFontRow(buttons, new AnimatedLabel("Font Sizes:"), new AnimatedLabel(BitmapFontBase.fontSize));
        addFontRow(buttons, new AnimatedLabel("Font Ranges: "), new AnimatedLabel(BitmapFontBase.fontRanges));

        Enumeration fonts = BitmapFontBase.fontCache.elements();
        // Numbering starts at 1, so the second cached font is shown as "2) " followed by its name.
        int counter = 1;
        while(fonts.hasMoreElements()){
            FontBase font = (FontBase)fonts.nextElement();
            AnimatedLabel name = new AnimatedLabel(counter++ + ") " + font.getName());
            // Every cached font gets the same fixed value text.
            AnimatedLabel yn = new AnimatedLabel("All chars are supported");
            addFontRow(buttons, name, yn);
            // Runs after addFontRow has styled the value label, so only this margin side is
            // changed afterwards.
            yn.getMargins().clearSide(0);
        }  
        
        Panel component = UiFactory.getInstance2().wrapCentered(buttons,
                "SettingsButtonGroupBox");

        addComponent(component);
    }

    /**
     * Adds a name and value row to the grid.
     *
     * @param grid grid to add to
     * @param name name to display
     * @param yesno value to display
     */
    private void addFontRow (
            Panel grid, AnimatedLabel name, AnimatedLabel yesno)
    {
        // Name and value share the same style name and differ only in font; both are selectable
        // but not focusable.
        name.setName("DeveloperScreenLabelName");
        name.getTextStyle().setFont(labelFont);
        name.getHighlightStyle().setFont(labelFont);
        name.setSelectable(true);
        name.setFocusable(false);

        yesno.setName("DeveloperScreenLabelName");
        yesno.getTextStyle().setFont(valueFont);
        yesno.getHighlightStyle().setFont(valueFont);
        yesno.setSelectable(true);
        yesno.setFocusable(false);
        // Only the value label gets focus enabled.
        yesno.setFocusEnabled(true);

        // The name is added before the value, so in the vertical flow each value sits directly
        // below its name.
        grid.addComponent(name);
        grid.addComponent(yesno);
    }

    public final void onCommand(CommandEvent evt) {
        super.onCommand(evt);
        if (evt.isConsumed()) {
            return;
        }
        // Only 1007 is consumed; other ids stay unconsumed for later handlers.
        boolean consumed = true;
        switch (evt.getCommand().getId()) {
            case 1007:
                ScreenStack.popScreen(true);
                break;
            default:
                consumed = false;
                break;
        }
        if (consumed) {
            evt.consume();
        }
    }
}
