/*
 * Passes the URL from the Param-Server application property to the platform as soon as the MIDlet
 * starts, then ends itself whether or not the platform accepted the request.
 */
package midlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class VirtualPreload extends MIDlet {
    @Override
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.notifyDestroyed();
    }

    @Override
    protected void pauseApp() {

    }

    @Override
    protected void startApp() throws MIDletStateChangeException {
        try {
            String url = getAppProperty("Param-Server");
            // Throws ConnectionNotFoundException when the platform cannot handle the URL.
            platformRequest(url);
            this.destroyApp(true);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
            // Exits on failure as well, so the MIDlet never stays active.
            this.destroyApp(true);
        }

    }
}
