/*
 * Holds one outgoing reply, which is a set of route and position values plus a bit mask recording
 * which of them changed. Each setter compares the new value with the stored one, by reference and
 * then equals for objects and by value for ints. Only on a real change does it store the value and
 * raise its own bit, so the mask lists just the fields worth resending. A user clears the mask,
 * applies setters, then copies the whole object to a shared instance with copyTo.
 */
package inca.connection;

import app.ui.widget.ToolkitImage;

public final class Packet {

    /**
     * Change mask with one bit per field: 2 text, 4 label, 8 offset, 0x10 count, 0x20 index, 0x40
     * length, 0x80 step, 0x100 code, 0x200 start, 0x800 range, 0x1000 body, 0x2000 limit, 0x4000
     * markChanged and 0x8000 stamp.
     */
    private int flags;
    private byte type;
    private String text;
    private String label;
    private int index;
    private int count;
    private int length;
    private int offset;
    private int code;
    private int step;
    private int start;
    private int end;
    private int extra;
    private long stamp;
    private ToolkitImage body;
    public boolean closed;
    public boolean urgent;
    private int limit;

    public Packet() {
        this.flags = 0;
    }

    /**
     * Returns every value to its empty form: -1 for the ints, 0 for type and stamp, null for the
     * objects. It then clears the mask, so the reset itself is not reported as a change. urgent
     * and closed keep whatever they held.
     */
    public final void reset() {
        type = 0;
        body = null;
        text = null;
        label = null;
        index = -1;
        count = -1;
        length = -1;
        offset = -1;
        step = -1;
        start = -1;
        code = -1;
        end = -1;
        extra = -1;
        limit = -1;
        stamp = 0L;
        setAllFlags(false);
    }

    /**
     * True sets the low sixteen bits, which cover every bit the setters raise; false clears them
     * all.
     */
    public final void setAllFlags(boolean value) {
        if (value)
            flags = 0xffff;
        else
            flags = 0;
    }

    public final void setType(byte type) {
        this.type = type;
    }

    /**
     * The same reference or an equal image counts as no change. Passing null when a body is set
     * clears it and raises 0x1000.
     */
    public final void setBody(ToolkitImage val) {
        if (body == val)
            return;
        if (body != null && body.equals(val))
            return;
        body = val;
        flags |= 0x1000;
    }

    public final void setText(String s) {
        if (text == s)
            return;
        if (text != null && text.equals(s))
            return;
        text = s;
        flags |= 2;
    }

    /**
     * Repeating the current value leaves bit 0x100 untouched.
     */
    public final void setCode(int timeout) {
        if (code == timeout)
            return;
        code = timeout;
        flags |= 0x100;
    }

    public final void setLabel(String s) {
        if (label == s)
            return;
        if (label != null && label.equals(s))
            return;
        label = s;
        flags |= 4;
    }

    public final void setCount(int value) {
        if (count == value)
            return;
        count = value;
        flags |= 0x10;
    }

    public final void setIndex(int value) {
        if (index == value)
            return;
        index = value;
        flags |= 0x20;
    }

    public final void setLength(int value) {
        if (length == value)
            return;
        length = value;
        flags |= 0x40;
    }

    public final void setOffset(int value) {
        if (offset == value)
            return;
        offset = value;
        flags |= 8;
    }

    public final void setStart(int value) {
        if (start == value)
            return;
        start = value;
        flags |= 0x200;
    }

    public final void setStep(int value) {
        if (step == value)
            return;
        step = value;
        flags |= 0x80;
    }

    /**
     * Raises bit 0x4000 without changing any field, so a side effect elsewhere still shows up in
     * the mask.
     */
    public final void markChanged() {
        flags |= 0x4000;
    }

    /**
     * Copies every field, including the mask and both public flags. The image and strings are
     * shared by reference, not duplicated.
     */
    public final void copyTo(Packet dst) {
        dst.flags = flags;
        dst.type = type;
        dst.body = body;
        dst.text = text;
        dst.label = label;
        dst.index = index;
        dst.count = count;
        dst.length = length;
        dst.offset = offset;
        dst.step = step;
        dst.start = start;
        dst.code = code;
        dst.end = end;
        dst.extra = extra;
        dst.limit = limit;
        dst.stamp = stamp;
        dst.urgent = urgent;
        dst.closed = closed;
    }

    public final int getEnd() {
        return end;
    }

    /**
     * Stores the first argument in end and the second in extra, and raises 0x800 even when nothing
     * changed. It then sets limit to -1, which raises 0x2000 only if limit was something else. For
     * example, setRange(0, -1) gives end 0 and extra -1.
     */
    public final void setRange(int start, int end) {
        this.end = start;
        flags |= 0x800;
        this.extra = end;
        setLimit(-1);
    }

    /** The step value: the time of the fix the packet was built from (StreamController.writeTiming). */
    public final int getStep() {
        return step;
    }

    public final int getLimit() {
        return limit;
    }

    public final long getStamp() {
        return stamp;
    }

    public final void setLimit(int value) {
        if (value == limit)
            return;
        limit = value;
        flags |= 0x2000;
    }

    /**
     * A zero stamp is the empty value that reset and the type 3 replies use.
     */
    public final void setStamp(long value) {
        if (value == stamp)
            return;
        stamp = value;
        flags |= 0x8000;
    }

    public final int getFlags() {
        return flags;
    }

    public final int getCount() {
        return count;
    }

    public final int getIndex() {
        return index;
    }

    public final ToolkitImage getBody() {
        return body;
    }

    public final String getText() {
        return text;
    }

    public final byte getType() {
        return type;
    }

    public final String getLabel() {
        return label;
    }

    public final int getLength() {
        return length;
    }
}
