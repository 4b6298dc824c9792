package app.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.model.ItemModel;

import org.junit.Before;
import org.junit.Test;

/** Selection of a list by keys and by touch, and scrolling the selection into view. */
public class ListSelectionTest {
    @Before
    public void setUp() throws Exception {
        ListTestSupport.installToolkit();
    }

    @Test
    public void keysMoveSelectionAndStopAtTheEnds() {
        ListComponent list = ListTestSupport.list(ListTestSupport.model(3), 100);
        list.onKeyPressed(ListTestSupport.KEY_DOWN);
        assertEquals(1, list.getSelectedIndex());
        for (int i = 0; i < 5; i++) {
            list.onKeyPressed(ListTestSupport.KEY_DOWN);
        }
        assertEquals(2, list.getSelectedIndex());
        for (int i = 0; i < 5; i++) {
            list.onKeyPressed(ListTestSupport.KEY_UP);
        }
        assertEquals(0, list.getSelectedIndex());
    }

    @Test
    public void wrappingModeAndLoopNavigationWrapAround() {
        ListComponent list = ListTestSupport.list(ListTestSupport.model(3), 100);
        list.setMode(1);
        list.onKeyPressed(ListTestSupport.KEY_UP);
        assertEquals(2, list.getSelectedIndex());
        list.onKeyPressed(ListTestSupport.KEY_DOWN);
        assertEquals(0, list.getSelectedIndex());
    }

    @Test
    public void selectedIndexIsClampedToTheItems() {
        ListComponent list = ListTestSupport.list(ListTestSupport.model(3), 100);
        list.setSelectedIndex(7);
        assertEquals(2, list.getSelectedIndex());
        list.setSelectedIndex(-4);
        assertEquals(0, list.getSelectedIndex());
    }

    @Test
    public void selectionIsScrolledIntoView() {
        // five rows of 20 in a view of 40: row 4 spans 80..100, so the view starts at 60
        ListComponent list = ListTestSupport.list(ListTestSupport.model(5), 40);
        list.setSelectedIndex(4);
        assertEquals(60, list.getOffsetY());
        list.setSelectedIndex(1);
        assertEquals(20, list.getOffsetY());
    }

    @Test
    public void touchOnARowSelectsItAndFiresTheListener() {
        ListComponent list = ListTestSupport.list(ListTestSupport.model(3), 60);
        final CommandEvent[] fired = new CommandEvent[1];
        list.setCommandListener(new CommandListener() {
            public void onCommand(CommandEvent e) {
                fired[0] = e;
            }
        });
        list.onPointerReleased(10, 45);
        assertEquals(2, list.getSelectedIndex());
        assertSame(list, fired[0].getSource());
    }

    @Test
    public void touchOnAScrolledListHitsTheRowShown() {
        ListComponent list = ListTestSupport.list(ListTestSupport.model(5), 40);
        list.setSelectedIndex(4);
        // the view starts at 60, so y 5 is row 3
        list.onPointerReleased(10, 5);
        assertEquals(3, list.getSelectedIndex());
    }
}
