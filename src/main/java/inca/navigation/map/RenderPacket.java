/*
 * Server message with type code 18 and version 0x1E whose body is written entirely by the renderer
 * that TileManager.getInstance() returns at construction.
 */
package inca.navigation.map;

import app.core.io.ServerMessage;
import app.map.RouteSegment;

import java.io.DataOutputStream;
import java.io.IOException;

public final class RenderPacket extends ServerMessage {
    private RenderCallback renderer = null;
    RouteSegment[] tiles = null;

    public RenderPacket() {
        renderer = TileManager.getInstance();
        flagB = false;
    }

    public final byte getTypeCode() {
        return 18;
    }

    public final byte getVersion() {
        return 0x1E;
    }

    public final boolean writeTo(DataOutputStream out) throws IOException {
        return renderer.writeTo(out);
    }
}
