package unnamed;

import java.io.DataOutputStream;

/**
 * Record of type 19 with an empty body.
 */
public final class NullRecord extends Record {
    private byte typeId = 19;

    /**
     * Always 19, since typeId is never reassigned.
     */
    public final byte getTypeId() {
        return typeId;
    }

    /**
     * The body is empty, so zero bytes follow the header.
     */
    public final byte getSize() {
        return 0;
    }

    public final void writeBody(DataOutputStream d) {
        // No body
    }
}
