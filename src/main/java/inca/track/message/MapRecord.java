/*
 * A record parsed from a DataInputStream. It carries a title, three length-prefixed byte blobs, a
 * label, a byte-to-name attribute table, child LocationItems and a trailing int id. withChild
 * copies a record so it holds exactly one given child, and broadcast pushes an asn value to every
 * non-null child. instanceCount counts every construction through either constructor.
 */
package inca.track.message;

import app.location2.LocationItem;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

public final class MapRecord {
    public static byte TYPE_0 = 0;
    public static byte TYPE_1 = 1;
    public static byte TYPE_2 = 2;
    public static byte TYPE_3 = 3;
    public static byte TYPE_4 = 4;
    public static byte TYPE_5 = 5;
    public static byte TYPE_8 = 8;
    public static byte TYPE_9 = 9;
    public static byte TYPE_11 = 11;
    private static int instanceCount = 0;
    public byte kind;
    public String title;
    public int dataLength;
    public byte[] data;
    public int extraLength;
    public byte[] extraData;
    public String label;
    public int textLength;
    public byte[] textData;
    private byte keyCount;
    private byte[] keyBytes;
    private String[] keyNames;
    public byte childCount;
    public LocationItem[] children;
    private int id;
    /**
     * Maps Byte keys to names, filled from the key arrays by readFrom or by the private
     * constructor.
     */
    public Hashtable attributes = null;
    public boolean active = false;
    public boolean consumed = false;

    public MapRecord() {
        ++instanceCount;
        this.attributes = new Hashtable(10);
    }

    /**
     * Used only by withChild. childCount is set to 1 whatever the count argument says, matching
     * the one-element children array. Attributes are rebuilt only when both key arrays exist and
     * have equal length.
     */
    private MapRecord(byte kind, String title, int dataLength, byte[] data, int extraLength, byte[] extraData, String label, int textLength, byte[] textData, byte keyCount, byte[] keyBytes, String[] keyNames, byte unusedCount, LocationItem[] children, int id) {
        ++instanceCount;
        this.kind = kind;
        this.title = title;
        this.dataLength = dataLength;
        this.data = data;
        this.extraLength = extraLength;
        this.extraData = extraData;
        this.label = label;
        this.textLength = textLength;
        this.textData = textData;
        this.keyCount = keyCount;
        this.keyBytes = keyBytes;
        this.keyNames = keyNames;
        this.childCount = 1;
        this.children = children;
        this.id = id;
        this.attributes = new Hashtable(10);
        if (this.keyBytes != null && this.keyNames != null && this.keyBytes.length == this.keyNames.length) {
            int length = this.keyBytes.length;

            for(int i = 0; i < length; ++i) {
                this.attributes.put(new Byte(this.keyBytes[i]), this.keyNames[i]);
            }

        }
    }

    /**
     * Nothing happens when childCount is 0 or there are no children. Null slots are skipped.
     */
    public final void broadcast(byte asn) {
        if (this.childCount != 0 && this.children != null) {
            int length = this.children.length;

            for(int i = 0; i < length; ++i) {
                if (this.children[i] != null) {
                    this.children[i].setAsn(asn);
                }
            }

        }
    }

    /**
     * The copy shares the byte arrays and key arrays with this record rather than copying them.
     * Its active and consumed flags start at their false defaults.
     */
    public final MapRecord withChild(LocationItem child) {
        LocationItem[] children;
        (children = new LocationItem[1])[0] = child;
        MapRecord record = new MapRecord(this.kind, this.title, this.dataLength, this.data, this.extraLength, this.extraData, this.label, this.textLength, this.textData, this.keyCount, this.keyBytes, this.keyNames, (byte)1, children, this.id);
        return record;
    }

    /**
     * Field order on the stream is: kind, title, then three blocks of int length plus bytes, with
     * the label UTF placed between the second and third block. Next come the key pairs, two
     * skipped values, the children and finally the id.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        this.kind = in.readByte();
        this.title = in.readUTF();
        this.dataLength = in.readInt();
        // A length of zero or below reads no bytes and leaves the array as it was, which is null
        // on a new record.
        if (this.dataLength > 0) {
            this.data = readBytes(in, this.dataLength);
        }

        this.extraLength = in.readInt();
        if (this.extraLength > 0) {
            this.extraData = readBytes(in, this.extraLength);
        }

        this.label = in.readUTF();
        this.textLength = in.readInt();
        if (this.textLength > 0) {
            this.textData = readBytes(in, this.textLength);
        }

        // keyCount is a signed byte, so a count byte above 127 reads as negative and no pairs are
        // read.
        this.keyCount = in.readByte();
        int i;
        if (this.keyCount > 0) {
            this.keyBytes = new byte[this.keyCount];
            this.keyNames = new String[this.keyCount];

            for(i = 0; i < this.keyCount; ++i) {
                this.keyBytes[i] = in.readByte();
                this.keyNames[i] = in.readUTF();
                this.attributes.put(new Byte(this.keyBytes[i]), this.keyNames[i]);
            }
        }

        // A char and a byte are read and discarded to keep the stream aligned.
        in.readChar();
        in.readByte();
        this.childCount = in.readByte();
        // Every child gets type 18 and the same creation time taken once here.
        long now = System.currentTimeMillis();
        if (this.childCount > 0) {
            this.children = new LocationItem[this.childCount];

            for(i = 0; i < this.childCount; ++i) {
                this.children[i] = new LocationItem();
                this.children[i].readFrom(in);
                this.children[i].type = 18;
                this.children[i].setCreationTime(now);
            }
        }

        this.id = in.readInt();
        // The id follows the children on the stream. When the first child has a negative CMPID,
        // every child is given the record id as a decimal string, so id 512 gives "512".
        if (this.childCount > 0 && this.children[0].getCmpId() < 0) {
            for(i = 0; i < this.childCount; ++i) {
                this.children[i].attributes.put("CMPID", "" + this.id);
            }
        }

    }

    /**
     * Reads in chunks of at most 4096 bytes, so the buffer grows only as data actually arrives. A
     * declared length of 10000 is read as 4096, 4096 and then 1808 when each read fills its
     * request. It throws EOFException if the stream ends early.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
