package ui.touch;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;

/**
 * Pointer press, drag and release on a long scroll container move its scroll offset; a drag past
 * an end springs back to that end.
 */
public class TouchContainerDragTest {
    private Dispatcher screen;
    private TouchContainer container;

    /** The drag handler reads pointer speed from the Toolkit. */
    @BeforeClass
    public static void initToolkit() throws Exception {
        EmulatedDevice.install();
    }

    /** A 240x300 screen whose centre is a vertical scroll container holding 20 rows of 50. */
    @Before
    public void buildScreen() {
        screen = new Dispatcher();
        container = new TouchContainer();
        for (int i = 0; i < 20; i++) {
            Component row = new Component();
            row.setPreferredSize(new Dimension(240, 50));
            container.addComponent(row);
        }
        screen.getContentPane().setLayout(new BorderLayout());
        screen.getContentPane().add("Center", container);
        screen.setBounds(0, 0, 240, 300);
        screen.layout();
    }

    private void finishAnimation() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(40);
            screen.animate();
        }
    }

    @Test
    public void dragMovesTheContent() throws Exception {
        screen.pointerPressed(100, 250);
        screen.pointerDragged(100, 200); // passes the 10 px threshold: scrolling starts here
        screen.pointerDragged(100, 150);
        screen.pointerDragged(100, 80);

        assertEquals(120, container.getOffsetY());

        screen.pointerReleased(100, 80);
        finishAnimation();
        assertEquals(120, container.getOffsetY());
    }

    @Test
    public void dragPastTheTopSpringsBackToZero() throws Exception {
        screen.pointerPressed(100, 50);
        screen.pointerDragged(100, 70);
        screen.pointerDragged(100, 170);

        assertEquals(-100, container.getOffsetY());

        screen.pointerReleased(100, 170);
        finishAnimation();
        assertEquals(0, container.getOffsetY());
    }

    @Test
    public void dragPastTheBottomSpringsBackToTheEnd() throws Exception {
        container.setOffsetY(650);
        screen.pointerPressed(100, 250);
        screen.pointerDragged(100, 230);
        screen.pointerDragged(100, 30);

        assertEquals(850, container.getOffsetY());

        screen.pointerReleased(100, 30);
        finishAnimation();
        // 20 rows of 50 in a 300 high view
        assertEquals(700, container.getOffsetY());
    }

    @Test
    public void dragUpOnContentShorterThanTheViewSpringsBackToZero() throws Exception {
        while (container.getComponentCount() > 3) { // 3 rows of 50 in a 300 high view
            container.removeComponent(container.getComponent(3));
        }
        screen.layout();
        screen.pointerPressed(100, 250);
        screen.pointerDragged(100, 230);
        screen.pointerDragged(100, 180);

        assertEquals(50, container.getOffsetY());

        screen.pointerReleased(100, 180);
        finishAnimation();
        assertEquals(0, container.getOffsetY());
    }

    @Test
    public void tapDuringTheSpringBackPutsTheContentBackInBounds() throws Exception {
        screen.pointerPressed(100, 50);
        screen.pointerDragged(100, 70);
        screen.pointerDragged(100, 170);
        screen.pointerReleased(100, 170);

        screen.pointerPressed(100, 170); // before the spring-back has run a frame
        screen.pointerReleased(100, 170);
        finishAnimation();
        assertEquals(0, container.getOffsetY());
    }
}
