package inca.app.cache;

import app.core.io.Reporter;
import app.ui.widget.Dispatcher;
import app.ui.widget.TextItem;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import inca.app.PolarisApp;

// Command listener for the report dialog.
// Command 4 passes both texts to the reporter, 5 flushes the reporter; both then show the previous dispatcher.
// Command 6 shuts the app down.
final class ApiResultListener implements CommandListener
{
    // Caller's callback; notified on commands 4 and 5
    private Reporter callback;

    private TextItem titleItem;
    private TextItem closeItem;

    // Shown again after commands 4 and 5
    private Dispatcher menu;

    public ApiResultListener(Reporter callback, TextItem titleItem, TextItem closeItem, Dispatcher menu)
    {
        this.callback = callback;
        this.titleItem = titleItem;
        this.closeItem = closeItem;
        this.menu = menu;
    }

    @Override
    public final void onCommand(CommandEvent event)
    {
        switch (event.getCommand().getId())
        {
            case 4:
                // The first text is the message item and the second the user's input, in the order
                // ApiCallbacks passes them.
                this.callback.report(this.titleItem.getText(), this.closeItem.getText());
                // menu is null when no dispatcher was showing as the dialog opened.
                if(this.menu != null)
                    this.menu.show();
                break;

            case 5:
                this.callback.flush();
                if(this.menu != null)
                    this.menu.show();
                break;

            case 6:
                // Uses the static PolarisApp instance, since this listener holds no app reference.
                PolarisApp.instance.shutdown(false);
                break;
        }
    }
}
