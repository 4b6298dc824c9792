/*
 * Shows disclaimer text from a GPS disclaimer flow, with answer buttons built from the flow
 * model's menu info. `bindDisclaimer` must run before the screen is used: it builds the text
 * scroller and the button rows, then shows the screen. Choosing button 1, 2 or 3 stores that id as
 * the map style, opens a route loading screen and sends action 7 to the model. Button 4 shuts the
 * app down. On each size change the width is split evenly among the buttons of each row.
 */
package inca.app.gui.touch.screens.info;

import app.lookup.StringTable;

import app.ui.widget.Panel;
import app.ui.widget.Command;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.layout.BaseScreen;
import app.ui.layout2.DirectionalItem;
import app.ui.TextArea;
import ui.touch.TouchContainer;
import inca.app.PolarisApp;
import inca.app.flow.GpsDisclaimerFlow;
import inca.app.flow.SessionInfo;
import inca.app.addressbook.AppSettings;
import inca.app.gui.route.RouteLoadingScreen;

public class DisclaimerScreen extends inca.app.gui.touch.screens.TouchScreen
{
    private GpsDisclaimerFlow location;
    /**
     * Two rows indexed 0 and 1, both null until `bindDisclaimer`; a row stays null when no button
     * lands in it.
     */
    private Panel[] buttonRows;
    private Panel buttonsPane = null;
    /** The scroll view around the disclaimer text, set by bindDisclaimer. */
    private TouchContainer scroll;

    public DisclaimerScreen()
    {
        super(PolarisApp.instance, 525);

        this.setName("DisclaimerScreen");
        // The same command, id 100071 with label 19, is also given to the header button that
        // `onResumed` builds.
        this.addCommand(new Command(StringTable.get(19), 
                100071));
    }

    public final void onResumed()
    {
        super.onResumed();
        // The header button is rebuilt on every resume, so it is always the current header
        // component.
        this.setHeaderComponent(this.createHeaderButton(StringTable.get(155), new Command(StringTable.get(19), 
                100071), true, true, this, false, "TopBarBackBtnClose"));
    }

    public final void bindDisclaimer(GpsDisclaimerFlow location)
    {
        this.location = location;

        Panel cp = getContentPane();

        cp.setLayout(new BorderLayout());

        // The text and the buttons come from the same `menuInfo` object.
        String disclaimer = this.location.model.menuInfo.title;

        TextArea msg = new TextArea(disclaimer);
        msg.setName("DisclaimerTextArea");
        msg.setWrapEnabled(false);
        // Focus moving down or left from the text points back at the text itself, so those key
        // moves stay on it.
        msg.setNextFocusDown(msg);
        msg.setNextFocusLeft(msg);

        TouchContainer scroller1 = new TouchContainer(msg, true);
        cp.add("Center", scroller1);
        this.scroll = scroller1;

        this.buttonRows = new Panel[2];
        SessionInfo buttons = this.location.model.menuInfo;

        // `count` drives the loop; `codes[i]` and `items.elementAt(i)` are paired by index, so
        // both must hold at least `count` entries.
        for (int i = 0; i < buttons.count; i++)
        {
            int id = buttons.codes[i];
            DirectionalItem buttonItem = new DirectionalItem(new Command(null, id), this, "DisclaimerScreenBtn");

            String label = (String) buttons.items.elementAt(i);
            buttonItem.addItem(2, label, 1);

            // Id 2 goes to the lower row and every other id to the upper row. For example, ids 1,
            // 3, 2 give row 0 = [1, 3] and row 1 = [2].
            int rowIndex = (id == 2) ? 1 : 0;
            // A row panel is created only when its first button arrives.
            if (this.buttonRows[rowIndex] == null)
            {
                this.buttonRows[rowIndex] = new Panel(new FlowLayout(FlowLayout.X_AXIS));
                this.buttonRows[rowIndex].setName("DisclaimerButtonsContainer");
                this.buttonRows[rowIndex].setBackgroundVisible(false);
            }

            this.buttonRows[rowIndex].addComponent(buttonItem);
        }

        this.buttonsPane = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
        this.buttonsPane.setName("DisclaimerButtonsPane");

        this.setName("DisclaimerScreenBG");
        this.getStyle().setListener(this.getBackgroundPainter());

        // Rows are stacked in index order, and null rows are skipped.
        for (int i = 0; i < buttonRows.length; i++)
        {
        	if(buttonRows[i]!=null)
        	{
        		buttonsPane.addComponent(buttonRows[i]);
        	}
        }

        this.getContentPane().add("South", buttonsPane);

        msg.setFocusable(true);
        cp.layoutNow();

        this.setFocused(scroller1);

        super.show();
    }

    private TouchContainer getScroll()
    {
        return this.scroll;
    }

    public final boolean consumesKey(int keyCode)
    {
        // When the key code equals either constant, focus goes to the scroller before the base
        // class decides whether the key is consumed.
        if (keyCode == BaseScreen.ORIENT_BOTTOM || keyCode ==  BaseScreen.ORIENT_TOP)
        {
            this.getScroll().setFocus();
        }

        return super.consumesKey(keyCode);
    }

    public final void onCommand(CommandEvent evt)
    {
        super.onCommand(evt);
        
        if (evt.isConsumed())
        	return;

        switch (evt.getCommand().getId())
        {
            case 1:
            case 2:
            case 3:
                // The command id (1, 2 or 3) is stored as the map style byte before the route
                // loading starts.
                this.saveSettingsStore((byte) (evt.getCommand().getId()));
                
                RouteLoadingScreen dialog = new RouteLoadingScreen(this.location.model);
                dialog.show();
                
                this.location.model.sendAction((byte) 7, this.location);

                break;
            case 4:
                this.app.shutdown(false);
                break;
            // Unknown ids return without consuming the event, so other listeners can still handle
            // them.
            default:
                return;
        }
        
        evt.consume();
    }

    private void saveSettingsStore(byte s)
    {
        // Both fields are written under the shared settings lock, so a reader holding the lock
        // sees them change together.
        synchronized (AppSettings.lock)
        {
            AppSettings.mapStyle = s;
            AppSettings.settingsLoaded = true;
        }
    }
    
    public final void onSizeChanged(int w, int h)
    {
        super.onSizeChanged(w, h);

        // `buttonRows` is null until `bindDisclaimer`, so size changes before it do nothing here.
        if (buttonRows != null)
        {
            distributeWidth(w);
            this.getContentPane().revalidate();
        }
    }

    /**
     * For each row, the width left after the pane's side paddings and every button's side margins
     * is divided evenly. For example, 480 - (8 + 8) - 2 × (4 + 4) = 448, giving 224 per button.
     * Integer division drops any remainder.
     */
    private void distributeWidth(int usableWidth)
    {
        int width;
        for (int i = 0; i < buttonRows.length; i++)
        {
            if (buttonRows[i] != null)
            {
                width = usableWidth;
                int buttonCount = this.buttonRows[i].getComponentCount();

                if (buttonsPane != null)
                {
                    width -= this.buttonsPane.getStyle().getPadding(1) + this.buttonsPane.getStyle().getPadding(3);
                }

                for (int k = 0; k < buttonCount; k++)
                {
                    width -= this.buttonRows[i].getComponent(k).getStyle().getMargin(1)
                            + this.buttonRows[i].getComponent(k).getStyle().getMargin(3);
                }
                for (int j = 0; j < buttonCount; j++)
                {
                    this.buttonRows[i].getComponent(j).setPreferredWidth(width / buttonCount);
                }
            }
        }
    }
}
