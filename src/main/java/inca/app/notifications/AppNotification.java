package inca.app.notifications;

import app.ui.layout.Notification;
import app.ui.layout.NotificationManager;
import app.ui.layout2.DirectionalItem;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;

/**
 * A navigation notice (GPS lost, updating route, traffic update) that slides in over the current
 * screen: an optional icon on the left, a title and an optional second line. The id is the
 * notification's name; a sticky notice is kept queued when another one displaces it. It is only
 * drawn while visible (guidance keeps it visible while the route session is active).
 */
public class AppNotification extends Notification implements CommandListener {
    /** Command id of a press on the notice; subclasses that react to it override onPressed. */
    public static final int PRESS_COMMAND = 100091;

    protected ToolkitImage icon;
    protected String title;
    protected String subtitle;
    private final boolean sticky;
    private String titleStyle = "NotificationText";
    private String subtitleStyle = "NotificationSubText";
    private boolean visible = true;
    protected DirectionalItem view;

    /** Navigation notices show on the screens whose category mask (gap) has bit 8: the guidance screens. */
    public AppNotification(String id, int timeout, ToolkitImage icon, String title, String subtitle, boolean sticky) {
        super(id, 8, timeout);
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.sticky = sticky;
    }

    public boolean isSticky() {
        return this.sticky;
    }

    /** Style names of the title and the second line. */
    public final void setTexts(String titleStyle, String subtitleStyle) {
        this.titleStyle = titleStyle;
        this.subtitleStyle = subtitleStyle;
        if (this.view != null) {
            fillView();
        }
    }

    public final void show() {
        setVisible(true);
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        if (this.view != null) {
            this.view.setVisible(visible);
        }
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public Component createView() {
        this.view = new DirectionalItem(new Command(null, PRESS_COMMAND), this, "Notification");
        fillView();
        this.view.setVisible(this.visible);
        return this.view;
    }

    /** Replaces the title and second line, e.g. when the state the notice reports changed. */
    protected final void setContent(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        if (this.view != null) {
            fillView();
        }
    }

    private void fillView() {
        this.view.removeAll();
        if (this.icon != null) {
            this.view.addImage(3, this.icon);
        }
        if (this.title != null) {
            // slot 2 is the centre; the text items are renamed after their style, as image items
            // are named after their image
            Component text = addText(this.title, 2);
            text.setName(this.titleStyle);
        }
        if (this.subtitle != null) {
            Component text = addText(this.subtitle, 4);
            text.setName(this.subtitleStyle);
        }
        this.view.invalidate();
    }

    private Component addText(String text, int slot) {
        this.view.addItem(slot, text, 1);
        return this.view.getComponent(this.view.getComponentCount() - 1);
    }

    public void onCommand(CommandEvent event) {
        if (event.getCommand().getId() == PRESS_COMMAND) {
            onPressed();
            event.consume();
        }
    }

    /** A press removes the notice; subclasses add their action. */
    protected void onPressed() {
        NotificationManager.getInstance().removeNotification(this, false);
    }
}
