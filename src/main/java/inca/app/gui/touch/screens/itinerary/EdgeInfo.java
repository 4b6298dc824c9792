package inca.app.gui.touch.screens.itinerary;

import app.ui.layout.BaseScreen;
import app.ui.list.widget.VirtualListPanel;
import app.ui.widget.Command;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.Movable;

/**
 * Selection listener of a list: each time the list's selection moves to another row, the screen
 * gets a command event with the given command id (the route alternatives list sends 1008, so the
 * selected alternative is highlighted).
 */
final class EdgeInfo implements Movable {

    private final BaseScreen screen;
    private final VirtualListPanel list;
    private final Command command;
    /** Row last reported; -1 when none was reported yet. */
    private int reportedIndex;

    EdgeInfo(BaseScreen screen, VirtualListPanel list, int commandId, int reportedIndex) {
        this.screen = screen;
        this.list = list;
        this.command = new Command(null, commandId);
        this.reportedIndex = reportedIndex;
    }

    public void onSelectionChanged(int oldIndex, int newIndex) {
        if (newIndex == reportedIndex) {
            return;
        }
        reportedIndex = newIndex;
        screen.onCommand(new CommandEvent(list, command));
    }
}
