/*
 * Sends places by SMS and turns received SMS texts and server replies into location lists for a
 * listener. Sending works in two steps: startSend submits the place to the dispatcher, and a
 * type-37 reply supplies the text that SendThread then sends to every stored recipient, calling
 * finish after each one. Receiving works through receiveSms, which parses the text into a
 * LocationItem and posts it to the UI thread. sendAck asks the server for the places belonging to
 * a received SMS, and these come back through handleUdmMessage or handleUdmResult. Every incoming
 * path increments pendingCount under the queue lock and ends in deliver, which holds items back
 * until all pending deliveries have arrived. readField keeps its position in parsePos between
 * calls, so the fields of one message must be read in order.
 */
package inca.app.gui.messaging;

import app.async.CallbackTask;
import app.async.UiEventListener;
import app.core.io.ServerMessage;
import app.core.io.Sender;
import app.core.io.Writer;
import app.location2.LocationItem;
import app.lookup.ServerParams;
import app.lookup.StringTable;
import app.ui.layout.DialogScreen;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.resources.AppConfigProvider;
import inca.app.message.ListMessage;
import inca.app.message.TaggedMessage;
import inca.navigation.MessageListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class SmsSender implements Writer, Sender, UiEventListener {
    /** Last SMS id received from the server. */
    public static int lastSmsId;

    /** The parent application, used for GUI refresh */
    private PolarisApp midlet;

    /** Listener that receives messages and received locations. */
    public MessageListener listener = null;

    /** Queue of received <code>LocationItem</code>s. */
    private Vector queue;

    /** Pending delivery counter. */
    private int pendingCount = 0;

    /**
     * startSend sets mode to 1, and 1 is the only value onResponse acts on; with any other mode a
     * type-37 reply is ignored.
     */
    private byte mode = 1;

    /** Recipients list. */
    Vector recipients;

    /** Whether sending is in progress. */
    private boolean sending = false;

    /** Parsing position within the text. */
    private int parsePos;

    /** Parsing context separator position. */
    private int sepIndex;

    /**
     * Creates a new <code>SmsSender</code> instance.
     * @param  midlet reference to the main MIDlet
     */
    public SmsSender(PolarisApp midlet) {
        this.midlet = midlet;
        // The queue doubles as the lock that guards pendingCount, so it must exist before any
        // receive or deliver call.
        queue = new Vector(2);
    }

    public void startSend(LocationItem info, Vector recipients, String text) {
    	this.mode = 1;
    	// Recipients are stored now because they are only used later, when the server reply
    	// reaches onResponse and SendThread reads this field.
    	this.recipients = recipients;

        // These flags are set under the shared settings lock; finish clears satelliteView again
        // when sending ends.
        synchronized (AppSettings.lock) {
            AppSettings.satelliteView = true;
            AppSettings.settingsLoaded = true;
        }
        
        TaggedMessage msg = new TaggedMessage();
        msg.payload = info;
        msg.tag = text;
        // The server reply to this message comes back to onResponse, because this object is passed
        // as the callback.
        PolarisApp.getDispatcher().submit(msg, this);
        
    }

    public void sendTo(String phone, String text) {
        recipients = new Vector();
        recipients.addElement(phone);
        sendToAll(text, true);
    }

    /**
     * Initiate sending to all recipients
     * @param message whether we're sending a message or sending links
     * @param text the text string
     */
    private void sendToAll(String text, boolean message) {
        // With no recipients, no thread starts and finish is never reached.
        if (recipients == null || recipients.isEmpty()) {
            return;
        }

        // Sending runs on its own thread, so the caller is not blocked while each recipient's
        // connection is opened and closed.
        new SendThread(this,"sendSMS", message, text).start();
    }

    /** Code 0 shows a text, code 1 shows and delivers a received location. */
    public void onEvent(int code, Object data) {
        // Code 0 carries an error text posted by finish; code 1 carries a place parsed by
        // receiveSms.
        if (code == 0) {
        	String msg = (String)data;
        	listener.showMessage(msg);
        
        } else if (code == 1) {
            
        	LocationItem[] item = new LocationItem[1]; 
        	item[0] = (LocationItem) data;
        	// The place is selected on the map first and then delivered, and that delivery uses up
        	// the pendingCount increment made in receiveSms.
        	midlet.selectLocation((LocationItem) data, (byte) 1, false);
        	this.deliver(item); 
        }
    }

    /**
     * Read field.
     * @param input the input string
     * @param separator the separator to find
     * @return the next string field.
     */
    private String readField(String input, char separator) {
        // Reads from parsePos up to the next separator and moves parsePos past it. For example,
        // with "a\nb", position 0 and separator '\n', the separator is at 1, so the method returns
        // "a" and sets parsePos to 2. Two separators in a row give "". Once the position is past
        // the end, the method returns "" without moving.
        String result = "";

        if (parsePos >= input.length()) {
            return "";
        }

        sepIndex = input.indexOf(separator, parsePos);

        // With no separator left, the field runs to the end of the text and parsePos becomes
        // length + 1, so every later read returns "".
        if (sepIndex == -1) {
            sepIndex = input.length();
        }

        if (sepIndex > parsePos) {
            result = input.substring(parsePos, sepIndex);
        }

        parsePos = sepIndex + 1;

        return result;
    }

    /**
     * Acknowledge received SMS
     * @param id message text containing the "id=" field
     * @param address the address of the sender
     */
    public void sendAck(String id, String address) {
        address = parseAddress(address);

        // The value starts just after "id=" and stops at the first character that is not a letter,
        // digit, comma or period. For example, "x id=AB1,2 y" gives a start of 5 and the value
        // "AB1,2". If "id=" is missing, indexOf returns -1, so the start is 2.
        int start = id.indexOf("id=") + 3;
        int end = start;

        while (end < id.length() && "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,.".indexOf(id.charAt(end)) >= 0) {
            end++;
        }

        String idValue = id.substring(start, end);

        ListMessage ack = new ListMessage();
        ack.kinds[0] = 7;
        // The request carries kind 7 and the id of the last server result, which handleUdmMessage
        // updates.
        ack.counts[0] = lastSmsId;
        ack.itemCount = 1;
        ack.label = idValue;
        ack.payload = address;
        // The reply's received places are delivered as a received SMS's place is.
        synchronized (queue) {
            // deliver reduces this count once per call and holds items in the queue until it
            // reaches zero.
            pendingCount++;
        }
        midlet.getUdmChannel().send(ack, this, false);
    }

    private static String parseAddress(String address) {
        address = address.substring(6);

        int colonPos = address.indexOf(':');

        if (colonPos >= 0) {
            address = address.substring(0, colonPos);
        }

        return address;
    }

    /**
     * Receive the SMS message
     *
     * @param message the message content
     * @param address the originator address
     */
    public void receiveSms(String message, String address) {
        try {
            address = parseAddress(address);

            // The number after the last ';' selects the message type; anything above 2 is dropped,
            // and text that is not a number throws and ends in the empty catch.
            String ctxSep = message.substring(message.lastIndexOf(';') + 1);
            byte type = Byte.parseByte(ctxSep);

            if (type > 2) {
                return;
            }

            LocationItem item = new LocationItem();
            // Parsing starts after the first line. The next lines give the short name, fd, phone
            // number and one ignored line, followed by ';'-separated type, a category only for
            // type 13, latitude and longitude.
            parsePos = message.indexOf('\n') + 1;
            item.setShortName(readField(message, '\n'));
            item.setFd(readField(message, '\n'));
            item.setPhoneNumber(readField(message, '\n'));
            item.setSecondaryName(address);
            // The fourth line is read only to move parsePos past it.
            readField(message, '\n');
            item.type = Byte.parseByte(readField(message, ';'));

            if (13 == item.type) {
                item.setCategoryId(Integer.parseInt(readField(message, ';')));
            }

            item.latitude = Integer.parseInt(readField(message, ';'));
            item.longitude = Integer.parseInt(readField(message, ';'));
            // The packed form is refreshed only after both coordinates are set.
            item.updatePacked();
            // The count goes up only after parsing succeeds, so a malformed message leaves
            // pendingCount unchanged.
            synchronized (queue) {
                pendingCount++;
            }
            // The item is handed to onEvent with code 1 on the UI thread.
            PolarisApp.postOnUi(new CallbackTask(1, this, item));
        } catch (Exception e) {
        }
    }

    public void onComplete(ServerMessage message) {
    }

    public void onError(ServerMessage message, byte status, String id) {
    	// With several recipients a general failure text is shown; otherwise text 262 is shown
    	// with <contact> replaced by the single recipient.
    	if (recipients.size() > 1) {
    		DialogScreen.createSimple(StringTable.get(261), false);
        } else {
        	String tmp = StringTable.get(262, "<contact>", (String)recipients.elementAt(0));
        	DialogScreen.createSimple(tmp, false);
        }
    }

    public void onAck(ServerMessage message, boolean win) {
    }

    /**
     * Only type 37 is handled, and every type is reported as handled by returning true.
     */
    public boolean onResponse(ServerMessage message, byte type, byte[] data) {
        switch (type) {
            case 37:
                // The reply holds one UTF string, which is sent as link text (message false), so
                // SendThread adds port 16700 to each address.
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

                try {
                    String name = stream.readUTF();

                    switch (mode) {
                        case 1:
                            sendToAll(name, false);
                            break;

                        default:
                            break;
                    }
                } catch (IOException ioe) {
                }

                break;
        }

        return true;
    }

    /**
     * Delivers an empty result for a message of type 15.
     */
    public void handleUdmResult(ServerMessage message, String content) {
        // A type-15 result with no places still calls deliver, so the pending count goes down and
        // any queued items are released.
        if (message.getTypeCode() == 15) {
            deliver(null);
        }
    }

    /**
     * Extract received locations from a result of type 15.
     */
    public void handleUdmMessage(ServerMessage result) {
        if (result.getTypeCode() == 15) {
            ListMessage ack = (ListMessage)result;
            // The id is saved for the next acknowledgement sent by sendAck.
            lastSmsId = ack.counts[0];
            LocationItem[] items = null;

            if (ack.links != null && ack.links.length > 0) {
                items = new LocationItem[ack.links.length];
                String smsSender = null;

                // The sender is copied into every item only when the payload is a String;
                // otherwise each item's secondary name is set to null.
                if (ack.payload != null && ack.payload instanceof String) {
                    smsSender = (String)ack.payload;
                }

                for (int i = 0; i < items.length; i++) {
                    items[i] = ack.links[i];
                    items[i].setSecondaryName(smsSender);
                    // In SMS mode every received item is also marked as sent.
                    if (midlet.smsMode) {
                        items[i].markSmsSent();
                    }
                }

                deliver(items);
            }
        }
    }

    /**
     * Delivers received messages to the listener
     * @param list the list to deliver
     */
    private void deliver(LocationItem[] list) {
    	
    	// Each call counts down one pending delivery. While others are still pending, the items
    	// are added to the queue. The call that brings the count to zero shows the queued items
    	// first, followed by its own. For example, with two pending, deliver([A]) queues A, then
    	// deliver([B]) shows [A, B].
    	boolean send = false;
        LocationItem[] ordered = null;

        synchronized (queue) {
            pendingCount -= 1;
            send = (0 == pendingCount);

            if (send) {
                if (queue != null && queue.size() > 0) {
                    int listLength = list == null ? 0 : list.length;
                    ordered = new LocationItem[listLength + queue.size()];
                    int queueSize = queue.size();
                    for (int i = 0; i < queueSize; i++) {
                        ordered[i] = (LocationItem) queue.elementAt(i);
                    }

                    queue.removeAllElements();

                    for (int i = 0; i < listLength; i++) {
                        ordered[queueSize + i] = list[i];
                    }
                }
                else {
                    // With nothing queued, the list is passed on as it is, which may be null.
                    ordered = list;
                }
            }
            else {
               if(list != null) {
                   for(int i=0; i< list.length; i++){
                    queue.addElement(list[i]);
                   }
               }
            }
        }

        // The listener is called outside the lock, so it cannot block other threads that are
        // counting.
        if (send) {
        	listener.showItems(ordered);
        }
    }

    /**
     * Gets the application reference.
     * @param  sender the sender
     * @return the application reference
     */
    static PolarisApp getApp(SmsSender sender) {
        // SendThread uses this to reach the application's context.
        return sender.midlet;
    }

    /**
     * Session is finished.
     * @param  ex      an exception that possibly indicates error
     * @param  message whether a message was sent rather than links
     */
    static void finish(SmsSender sender, Exception ex, boolean message) {
        // SendThread calls finish after each recipient on success and once on failure, and every
        // call clears the sending flag in the shared settings.
        synchronized (AppSettings.lock) {
            AppSettings.satelliteView = false;
            AppSettings.settingsLoaded = true;
        }

        String errorMessage = null;

        // For plain messages only a failure has an effect: parameter 16 hides the compass, and
        // when privacy is enabled and parameter 8 is set, text 264 is prepared and the GPS
        // indicator is turned on.
        if (message) {
            if (ex != null) {
                if (ServerParams.hasParam((short) 16)) {
                    AppSettings.compassVisible = false;
                }

                if (AppConfigProvider.getInstance().getConfig().isEnabled("USE_PRIVACY")
                    && ServerParams.hasParam((short) 8)) {
                    errorMessage = StringTable.get(264);
                    AppSettings.gpsIndicator = true;
                }
            }
        } else {
            // For links, success resumes the application; failures map to text 260 for
            // SecurityException, 310 for IO, illegal-argument or null-pointer exceptions, and 261
            // for anything else.
            if (ex == null && !message) {
                sender.midlet.resumeApp();
            } else {
                if (ex instanceof SecurityException) {
                    errorMessage = StringTable.get(260);
                } else if (ex instanceof IOException ||
                           ex instanceof IllegalArgumentException || ex instanceof NullPointerException) {
                    errorMessage = StringTable.get(310);
                } else {
                    errorMessage = StringTable.get(261);
                }
            }
        }

        if (errorMessage != null) {
            // The text reaches listener.showMessage on the UI thread through onEvent with code 0.
            PolarisApp.postOnUi(new CallbackTask(0, sender, errorMessage));
        }

        sender.sending = false;
    }
}
