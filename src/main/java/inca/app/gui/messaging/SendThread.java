package inca.app.gui.messaging;

import app.core.io.Preferences;

import java.util.Enumeration;

/**
 * Sending thread
 */
final class SendThread extends Thread {
    /** SMS or link message to send */
    private final boolean message;

    /** The text to send */
    private final String text;
    
    private SmsSender owner;

    /**
     * Creates a new <code>SendThread</code> instance.
     * @param message whether we're sending a message or links
     * @param text the text to send
     */
    public SendThread(SmsSender owner, String name, boolean message, String text) {
        super(name);
        this.message = message;
        this.text = text;
        this.owner = owner;
    }

    /** @see java.lang.Runnable#run() */
    public void run() {
    	// One connection is reused, opened and closed per recipient.
    	Preferences connection = SmsSender.getApp(owner).context.createResourceLoader();
        String url = null;

        try {
            Enumeration e = owner.recipients.elements();

            while (e.hasMoreElements()) {
                String address = (String)e.nextElement();

                if (message) {
                    url = "sms://" + address;
                }
                else {
                    // Link sends go to port 16700; plain messages go to the number alone.
                    url = "sms://" + address + ":" + 16700;
                }

                connection.open(url);
                try {
                    connection.send(url, text);
                } finally {
                    connection.close();
                }
                // finish runs after each recipient, not once. The first exception stops the
                // remaining recipients and passes that exception to finish.
                SmsSender.finish(owner, null, message);
            }
        }
        catch (Exception ex) {

            SmsSender.finish(owner, ex, message);
        }
    }
}
