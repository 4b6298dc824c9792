package inca.app.gui.touch.screens.twitter;

import inca.app.PolarisApp;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.layout.BorderLayout;
import app.ui.layout.DialogScreen;
import app.ui.AnimatedLabel;
import app.ui.WaitIndicator;

/**
 * The wait indicator runs only between activate and deactivate.
 */
public final class TwitterWaitDialog extends DialogScreen {

    private WaitIndicator progressBanner;
    private AnimatedLabel messageLabel;

    public TwitterWaitDialog(PolarisApp app, String message) {
        super((Component) null, (Command) null, (Command) null);

        // Create the content
        Panel dialogPanel = new Panel();
        content = dialogPanel;
        dialogPanel.setLayout(new BorderLayout());

        progressBanner = new WaitIndicator();
        progressBanner.setVisible(true);
        dialogPanel.addToCenter("North", progressBanner);

        messageLabel = new AnimatedLabel(message);
        messageLabel.setAlignment(AnimatedLabel.CENTER);
        messageLabel.setLines(4);
        messageLabel.setName("TMDialogContent");
        dialogPanel.addToCenter("Center", messageLabel);

        dialogPanel.setSpacing(100);

        setTimeout(900000);

    }

    public final void activate() {

        progressBanner.start(true);
        super.activate();
    }

    // Stop the wait indicator; activate starts it again
    public final void deactivate() {
        // The indicator is kept, so the dialog can be activated again. It is stopped before the
        // dialog itself is deactivated.
        if (progressBanner != null) {
            progressBanner.stop();
        }
        super.deactivate();
    }
}
