/*
 * Holds one position fix: coordinates, motion values, counters and a timestamp, with flags telling
 * whether the fix is current. clear fills every field with a sentinel, readFrom loads a subset of
 * fields from a stream, and copyFrom takes a snapshot of another instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SavedState {
    public int latitudeE6;

    public int longitudeE6;

    public int flags;

    public int heading;

    public int distance;

    public int type;

    public int satellites;

    public int speed;

    public int time;

    public int accuracy;

    public long timestamp;

    private int sequence;

    public SavedState() {
        this.clear();
    }

    public final void copyFrom(SavedState other) {
        // Holds the source's lock while copying, so writers that synchronize on that object cannot
        // change it mid-copy; the target itself is not locked.
        synchronized (other) {
            this.latitudeE6 = other.latitudeE6;
            this.longitudeE6 = other.longitudeE6;
            this.heading = other.heading;
            this.distance = other.distance;
            this.satellites = other.satellites;
            this.time = other.time;
            this.flags = other.flags;
            this.type = other.type;
            this.accuracy = other.accuracy;
            this.speed = other.speed;
            this.timestamp = other.timestamp;
            this.sequence = other.sequence;
        }
    }

    /** True for a current GPS fix (flags 1, as RouteScreen reads it). */
    public final boolean isValid() {
        return this.flags == 1;
    }

    public final void clear() {
        this.flags = 0;
        // Coordinates and accuracy use Integer.MIN_VALUE, and the other values use -1, as unset
        // markers; flags 0 makes isValid false.
        this.latitudeE6 = Integer.MIN_VALUE;
        this.longitudeE6 = Integer.MIN_VALUE;
        this.heading = -1;
        this.distance = -1;
        this.satellites = -1;
        this.time = -1;
        this.type = -1;
        this.accuracy = Integer.MIN_VALUE;
        this.speed = -1;
        this.timestamp = -1L;
        this.sequence = -1;
    }

    /**
     * Reads seven ints and one long in this fixed big-endian order. Heading, satellites, accuracy
     * and sequence keep their previous values. A short stream throws EOFException, and the fields
     * read before it stay updated.
     */
    public final void readFrom(DataInputStream stream) throws IOException {
        this.latitudeE6 = stream.readInt();
        this.longitudeE6 = stream.readInt();
        this.distance = stream.readInt();
        this.time = stream.readInt();
        this.type = stream.readInt();
        this.speed = stream.readInt();
        this.timestamp = stream.readLong();
        this.flags = stream.readInt();
    }
}
