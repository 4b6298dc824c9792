package inca.app.gui.view;

import app.lookup.StringTable;
import app.ui.layout.DialogScreen;
import app.ui.widget.event.CommandEvent;

/**
 * A message dialog whose text is given directly or by a message code.
 */
public final class MessageItem extends DialogScreen {
    public MessageItem(String id, boolean modal, boolean cancelable) {
        super(id, false);
    }

    public MessageItem(int message, boolean modal, boolean cancelable) {
        super(textFor(message), false);
    }

    /**
     * Resolve the error code to a text.
     *
     * @param errorCode error code
     * @return the corresponding message
     */
    private static String textFor(int errorCode) {
        // Codes not listed below give the empty string.
        String message = "";

        // Some codes share a text: 16 and 17, 18 and 20, 24 and 25.
        switch(errorCode) {
            case 16:
            case 17:
                message = StringTable.get(270);
                break;

            case 18:
            case 20:
                message = StringTable.get(670);
                break;

            case 21:
                message = StringTable.get(699);
                break;

            case 22:
                message = StringTable.get(293);
                break;

            case 23:
                message = StringTable.get(696);
                break;

            case 24:
            case 25:
                message = StringTable.get(690);
                break;

            case 26:
                message = StringTable.get(739);
                break;

            case 27:
                message = StringTable.get(786);
                break;

            case 28:
                message = StringTable.get(787);
                break;
        }

        return message;
    }

    /**
     * Whether unconsumed events deactivate the dialog instead of being passed
     * to the superclass.
     */
    private boolean interactive = true;

    /**
     * While interactive, a consumed event is ignored and any other event closes the dialog.
     * Otherwise the event goes to the superclass. The interactive flag starts true and is not
     * changed here.
     */
    public void onCommand(CommandEvent event) {
        if (!interactive) {
            super.onCommand(event);
            return;
        }

        if (event.isConsumed()) {
            return;
        }

        deactivate();
    }
}
