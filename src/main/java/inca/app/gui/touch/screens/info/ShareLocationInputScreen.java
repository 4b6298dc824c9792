/*
 * Collects a location name in a text field and hands it to a screen controller's session.
 * `setActionListener` stores the controller and shows the screen. The OK button (1007) either
 * sends action 3 with the entered name while a progress dialog is up, or shows an error dialog
 * when the field is empty. `hideProgress` closes that progress dialog. The base screen's shared OK
 * command shuts the app down instead.
 */
package inca.app.gui.touch.screens.info;

import app.lookup.StringTable;

import app.ui.layout.DialogScreen;
import app.ui.ModeTextField;
import app.ui.AnimatedLabel;
import app.ui.layout.ScreenStack;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.event.CommandEvent;
import app.ui.layout.BaseScreen;
import app.ui.layout2.DirectionalItem;
import app.ui.widget.Command;
import inca.app.PolarisApp;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.flow.ScreenController;
import inca.app.flow.ServerSession;

public class ShareLocationInputScreen extends TouchScreen
{
    private ScreenController location;
    private ModeTextField inputField;
    /**
     * Holds a dialog only while a request is pending; `hideProgress` nulls it, so a repeated call
     * does nothing.
     */
    private DialogScreen progressDialog;

    public ShareLocationInputScreen()
    {
        super(PolarisApp.instance, 528);

        this.setLayout(new FlowLayout(FlowLayout.Y_AXIS));

        addNamedHeaderButton(StringTable.get(157), true, "TopBarBackBtnClose");

        AnimatedLabel label = new AnimatedLabel(StringTable.get(158));
        this.addComponent(label);

        this.inputField = new ModeTextField();
        this.inputField.resetCursor(true);
        this.inputField.clearPendingReset();
        this.inputField.setCursorVisible(true);
        this.inputField.setName("ShareLocationTextField");

        this.addComponent(this.inputField);

        DirectionalItem okButton = new DirectionalItem(new Command(null, 1007), this, "NavScreenOptionsCloseBtn");
        okButton.addItem(2, StringTable.get(2), 1);
        this.addComponent(okButton);
    }

    public final void setActionListener(ScreenController location)
    {
        this.location = location;
        super.show();
    }

    public final void onCommand(CommandEvent evt)
    {
        super.onCommand(evt);

        if (evt.isConsumed())
            return;

        Command cmd = evt.getCommand();

        // This is an identity comparison with the shared base OK command; the overlay is hidden
        // before the app shuts down.
        if (cmd == BaseScreen.okCommand)
        {
            ScreenStack.hideOverlay();
            this.app.shutdown(false);
        }
        else if (cmd.getId() == 1007)
        {
            String location = inputField.getText();
            // Null or empty text shows error string 160. Text made only of spaces is not trimmed
            // and counts as a name.
            if (location != null && location.length() != 0)
            {
                String locName = location;

                this.progressDialog = new DialogScreen(StringTable.get(159), false);
                this.progressDialog.show();

                ServerSession session = this.location.session;
                // The name is written into the session before action 3 is sent, so the action
                // carries it.
                session.locationName = locName;
                session.sendAction((byte) 3, this.location);
            }
            else
            {
                DialogScreen dialog = new DialogScreen(StringTable.get(160), false);
                dialog.show();
            }
        }

        // The event is consumed on every path past the base handler.
        evt.consume();
    }

    public final void hideProgress()
    {
        if (this.progressDialog != null)
        {
            this.progressDialog.deactivate();
            this.progressDialog = null;
        }
    }
}
