/*
 * Carries out one platformRequest for BaseMidlet on its own thread after a 300 ms pause. Type 0
 * dials the target as a "tel:" URL, and any other type passes it unchanged. A failure shows the
 * error text in a dialog, when one was given, and skips the exit; a success with the exit flag
 * shuts the engine down.
 */
package midlet;

import app.ui.layout.DialogScreen;

import javax.microedition.midlet.MIDlet;

final class PlatformRequestThread extends Thread {
    private final byte action;
    private final String target;
    private final String errorCallback;
    private final boolean stopAfter;
    private final BaseMidlet midlet;

    PlatformRequestThread(BaseMidlet host, String name, byte cmd, String str, String error, boolean exit) {
        super(name);
        midlet = host;
        action = cmd;
        target = str;
        errorCallback = error;
        stopAfter = exit;
    }

    public final void run() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException ex) {
        }

        boolean succeeded = false;
        try {
            // action 0 places a call, anything else is passed through as is
            ((MIDlet) midlet).platformRequest((action == 0 ? "tel:" : "") + target);
            succeeded = true;
        } catch (Exception ex) {
            if (errorCallback != null) {
                DialogScreen.createSimple(errorCallback, false);
            }
            return;
        }

        if (succeeded && stopAfter) {
            midlet.appEngine.shutdown(true);
        }
    }
}
