/*
 * Shuts the app down on its own thread. It stops everything and cancels the timer node between
 * short pauses, then reports -99 and exits the context.
 */
package inca.app;

import app.core.io.IncaTimer;
import app.core.io.TimerNode;

final class ShutdownThread extends Thread {
    private PolarisApp app;
    private final TimerNode channel;

    public ShutdownThread( PolarisApp app,  TimerNode channel) {
        this.app = app;
        this.channel = channel;
    }

    public final void run() {
        try {
            Thread.sleep(20L);
            PolarisApp.stopAll(this.app);
            IncaTimer.cancel(this.channel);
            Thread.sleep(20L);
        } catch (Exception e) {
        }

        // Runs even when the first block failed, and swallows its own exceptions.
        try {
            app.isAccepted(-99);
         app.context.exit();
        } catch (Exception e) {
        }

    }
}
