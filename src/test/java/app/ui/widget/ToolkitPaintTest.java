package app.ui.widget;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * The host canvas paints on the display's thread while the UI thread runs its tasks (a frame in
 * which the map carousel swaps its items back): the paint waits for the task, so no screen is
 * drawn half-changed (Carousel.draw met the carousel's panel null).
 */
public class ToolkitPaintTest {
    @Test(timeout = 10000)
    public void paintWaitsForTheUiThreadsTask() throws Exception {
        EmulatedDevice.install();
        Toolkit toolkit = new Toolkit(null) {
        };
        boolean[] busy = new boolean[2];
        Field current = Toolkit.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(toolkit, new Dispatcher() {
            public void paint(Surface g) {
                busy[1] = busy[0];
            }
        });
        Thread ui = new Thread(toolkit);
        ui.setDaemon(true);
        ui.start();
        CountDownLatch started = new CountDownLatch(1);
        toolkit.post(() -> {
            busy[0] = true;
            started.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            busy[0] = false;
        });
        started.await();
        toolkit.paint(new Surface(null));
        assertFalse(busy[1]);
    }
}
