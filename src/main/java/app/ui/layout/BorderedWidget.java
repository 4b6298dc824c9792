package app.ui.layout;

import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;

/**
 * Command that also passes its unconsumed events to an optional handler.
 */

public class BorderedWidget extends Command {
    
    /**
     * May be null, and then unconsumed events go nowhere further.
     */
    private CommandListener styleHandler;

    public BorderedWidget(String value) {
        super(value);
    }

    public BorderedWidget(String value, int layout) {
        super(value, layout);
    }

    public BorderedWidget(String value, ToolkitImage icon, int layout) {
        super(value, icon, layout);
    }
    
    public BorderedWidget(String value, int layout, 
            CommandListener handler) {
        super(value, layout);
        this.styleHandler = handler;
    }

    public BorderedWidget(String value, int layout, ToolkitImage icon, 
            CommandListener handler) {
        super(value, icon, layout);
        this.styleHandler = handler;
    }
    
    public final void setStyleHandler(CommandListener handler) {
        this.styleHandler = handler;
    }

    /**
     * The handler that receives unconsumed events (the component that owns this command, e.g. a
     * text field); may be null.
     */
    public final CommandListener getOwner() {
        return styleHandler;
    }
    
    /**
     * The superclass handles the event first. The handler sees it only if it is still unconsumed.
     */
    public void dispatch(CommandEvent callback) {
        super.dispatch(callback);
        if (!callback.isConsumed() && styleHandler != null)
            styleHandler.onCommand(callback);
    }
    
    /**
     * Always null.
     */
    public Object getContent() {
        return null;
    }

}
