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
    public final byte getType() {
        return typeId;
    }

    /**
     * The body is empty, so zero bytes follow the header.
     */
    public final byte getVersion() {
        return 0;
    }

    public final void writeTo(DataOutputStream d) {
        // No body
    }
}
