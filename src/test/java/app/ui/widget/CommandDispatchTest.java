package app.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;

import java.util.Vector;

import org.junit.Test;

/**
 * A click on a button fires its command: the listeners see the event first, and the command acts
 * only while nobody consumed it.
 */
public class CommandDispatchTest {
    private final Vector calls = new Vector();
    private CommandEvent received;

    private Command command(final boolean consume) {
        return new Command("OK", 1007) {
            public void dispatch(CommandEvent e) {
                calls.addElement("command");
                if (consume) {
                    e.consume();
                }
            }
        };
    }

    private CommandListener listener(final String name, final boolean consume) {
        return new CommandListener() {
            public void onCommand(CommandEvent e) {
                calls.addElement(name);
                received = e;
                if (consume) {
                    e.consume();
                }
            }
        };
    }

    @Test
    public void tapReachesTheListenerBeforeTheCommand() {
        Command cmd = command(false);
        Button button = new Button(cmd);
        button.addListener(listener("listener", false));
        button.onPointerReleased(0, 0);
        assertEquals("[listener, command]", calls.toString());
        assertSame(cmd, received.getCommand());
        assertSame(cmd, received.getSource());
    }

    @Test
    public void eventConsumedByTheListenerNeverReachesTheCommand() {
        Button button = new Button(command(false));
        button.addListener(listener("listener", true));
        button.onClick();
        assertEquals("[listener]", calls.toString());
    }

    @Test
    public void listenersAfterTheOneThatConsumedAreSkipped() {
        Button button = new Button(command(false));
        button.addListener(listener("first", true));
        button.addListener(listener("second", false));
        button.onClick();
        assertEquals("[first]", calls.toString());
    }

    @Test
    public void buttonWithoutCommandNamesItselfAsSource() {
        Button button = new Button("Menu");
        button.addListener(listener("listener", false));
        button.onClick();
        assertSame(button, received.getSource());
        assertNull(received.getCommand());
    }
}
