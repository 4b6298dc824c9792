/*
 * Wraps a single LocationTextField in the center of a border layout, never mirrored, and passes
 * key presses, key releases and highlighting straight to it. After setListener is called, text
 * changes in the field come back here and are relayed to the given ModelListener.
 */
package app.ui.layout2;

import app.core.io.ContentCallback;
import app.core.io.Context;
import app.ui.ModelListener;
import app.ui.widget.Panel;
import app.ui.widget.TextValue;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.BorderLayout;

public final class SharePanel extends Panel implements ContentCallback, CommandListener, ModelListener {

    private LocationTextField locationField;
    private ModelListener listener;
    private Context services;

    public SharePanel(Context sysServices) {
        super(new BorderLayout());
        setMirrored(false);
        // A null context is rejected with IllegalArgumentException.
        if (sysServices == null) {
            throw new IllegalArgumentException("sysServices is null");
        }
        this.services = sysServices;

        locationField = new LocationTextField();
        locationField.setMirrored(false);
        locationField.getPadding().setPadding(3, 0);

        add("Center", locationField);
    }

    public final String getText() {
        return locationField.getText();
    }

    public final void setListener(ModelListener listener) {
        // The field always reports to this panel, so calling setListener again only swaps the
        // outer listener.
        locationField.setChangeListener(this);
        this.listener = listener;
    }

    public final void setHighlighted(boolean enabled) {
        locationField.setHighlighted(enabled);
    }

    public final void handleKeyPress(int key) {
        locationField.handleKeyPress(key);
    }

    public final void onCommand(CommandEvent ev) {
    }

    public final void onModelChanged(TextValue value) {
        // Changes that arrive while the outer listener is null are dropped.
        if (listener != null) {
            listener.onModelChanged(value);
        }
    }

    public final void handleKeyRelease(int key) {
        locationField.handleKeyRelease(key);
    }
}
