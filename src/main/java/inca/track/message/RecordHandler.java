/*
 * A shared Writer that handles server responses and sends alert messages. For response type 41,
 * onResponse reads a status and a list of MapRecords and keeps them as pending or fallback,
 * depending on the request type. takeRecord then hands out the pending record and marks it
 * consumed. offerWithText builds an AlertMessage from a LocationItem and submits it through
 * RequestDispatcher with this handler as the callback.
 */
package inca.track.message;

import app.core.io.ServerMessage;
import app.core.io.Writer;
import app.location2.LocationItem;
import app.net.RequestDispatcher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class RecordHandler implements Writer {
    public int status = 0;
    private MapRecord pending;
    private boolean hidden = false;
    public MapRecord current;
    private MapRecord fallback;
    private static RecordHandler instance = null;

    /**
     * Lazily creates the shared instance on the first call.
     */
    public static RecordHandler getInstance() {
        if (instance == null) {
            instance = new RecordHandler();
        }

        return instance;
    }

    /**
     * Returns null when nothing is pending. After a response with zero records, a pending record
     * is handed out only once. Otherwise the same pending record is returned on every call. Each
     * hand-out also sets current.
     */
    public final MapRecord takeRecord(byte type) {
        MapRecord record = null;
        if (this.pending != null) {
            if (this.hidden) {
                if (this.pending.consumed) {
                    return null;
                }

                this.pending.consumed = true;
                this.current = this.pending;
                record = this.pending;
            } else {
                this.pending.consumed = true;
                this.current = this.pending;
                record = this.pending;
            }
        }

        return record;
    }

    public final void onComplete(ServerMessage message) {
    }

    public final void onError(ServerMessage message, byte code, String text) {
    }

    public final void onAck(ServerMessage message, boolean success) {
    }

    public final boolean offer(LocationItem item, byte subtype) {
        return this.offerWithText(item, subtype, (String)null);
    }

    /**
     * Returns true only when a message was submitted. That requires a non-empty AVA attribute
     * containing the subtype's decimal text, non-negative CMPID and SFID values, a non-zero arp, a
     * positive creation time, and an age below arp hours.
     */
    public final boolean offerWithText(LocationItem item, byte subtype, String text) {
        String subtypeText = "" + subtype;
        String available = null;
        if (item != null) {
            available = (String)item.attributes.get("AVA");
        }

        if (available != null && !available.equals("")) {
            // The test is a substring match, so subtype 1 also matches an AVA of "12".
            if (available.indexOf(subtypeText) < 0) {
                return false;
            } else {
                AlertMessage message;
                resolved: {
                    int cmpId;
                    int sfid;
                    long arp;
                    long now;
                    noArp: {
                        getInstance();
                        if ((cmpId = item.getCmpId()) < 0 || (sfid = item.getSfid()) < 0) {
                            message = null;
                            break resolved;
                        }

                        message = null;
                        byte asn = item.getAsn();
                        boolean hasShortName = item.getShortName() != null && item.getShortName().length() > 0;
                        long created = item.getCreationTime();
                        // An arp of 0 breaks out of the inner block, which leaves the message null
                        // and makes the method return false.
                        if ((arp = item.getArp()) == 0L) {
                            message = null;
                            break noArp;
                        }

                        // arp is given in hours
                        long maxAge = arp * 3600000L;
                        now = System.currentTimeMillis();
                        long age = now - created;
                        if (created <= 0L || maxAge != 0L && maxAge <= age) {
                            break resolved;
                        }

                        message = new AlertMessage();
                        message.timestamp = now;
                        // The item's latitude goes into durationMinutes and its longitude into
                        // count. cmpId goes into itemCount and sfid into sequence.
                        message.durationMinutes = item.latitude;
                        message.count = item.longitude;
                        message.itemCount = cmpId;
                        message.sequence = sfid;
                        message.subtype = subtype;
                        if (text == null) {
                            text = "";
                        }

                        message.text = text;
                        message.priority = asn;
                        message.hasNote = hasShortName;
                        break resolved;
                    }

                    message = null;
                }

                AlertMessage toSend;
                if ((toSend = message) != null) {
                    RequestDispatcher.getInstance().submit(toSend, this);
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true when the response type is handled and parsed, and false for any other type or
     * for a type 41 parse failure.
     */
    public final boolean onResponse(ServerMessage message, byte type, byte[] payload) {
        switch (type) {
            case 41:
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
                    this.status = in.readInt();
                    byte count = in.readByte();
                    // hidden records whether this response carried zero records, and it changes
                    // how takeRecord behaves.
                    this.hidden = count == 0;

                    for(int i = 0; i < count; ++i) {
                        MapRecord record;
                        (record = new MapRecord()).readFrom(in);
                        // A request with type code 25 stores each record as fallback. Otherwise a
                        // record with children becomes pending and one without children clears
                        // pending, so with several records the last one decides.
                        if (message.getTypeCode() == 25) {
                            this.fallback = record;
                        } else if (record.children != null && record.children.length > 0) {
                            this.pending = record;
                        } else {
                            this.pending = null;
                        }
                    }

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            case 45:
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
                    // Type 45 reads and discards a byte, an int and a byte, and returns true even
                    // if reading fails.
                    in.readByte();
                    in.readInt();
                    in.readByte();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            default:
                return false;
        }
    }
}
