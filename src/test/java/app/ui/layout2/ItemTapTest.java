package app.ui.layout2;

import static org.junit.Assert.assertEquals;

import app.ui.widget.Command;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.style.ConfigStore;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * A screen's buttons (DirectionalItem) fire their command when the toolkit's press and release
 * land on them, and stay silent when the release is outside.
 */
public class ItemTapTest {
    private final Vector fired = new Vector();

    private DirectionalItem button() throws Exception {
        EmulatedDevice.install();
        // An empty theme: the items read their hot zones from the theme store.
        ConfigStore.getInstance().load(new Hashtable());
        DirectionalItem item = new DirectionalItem(new Command(null, 1), new CommandListener() {
            public void onCommand(CommandEvent e) {
                fired.addElement(new Integer(e.getCommand().getId()));
            }
        }, "DisclaimerScreenBtn");
        Panel row = new Panel();
        row.addComponent(item);
        row.setBounds(0, 0, 240, 100);
        item.setBounds(10, 20, 60, 30);
        return item;
    }

    @Test
    public void tapInsideFiresTheCommand() throws Exception {
        DirectionalItem item = button();
        item.onPointerPressed(30, 30);
        item.onPointerReleased(31, 32);
        assertEquals("[1]", fired.toString());
    }

    @Test
    public void releaseOutsideFiresNothing() throws Exception {
        DirectionalItem item = button();
        item.onPointerPressed(30, 30);
        item.onPointerDragged(150, 30);
        item.onPointerReleased(150, 30);
        assertEquals("[]", fired.toString());
    }
}
