package inca.app.flow;

import java.util.Vector;

// Title, entry texts and entry codes received with the session response.
public final class SessionInfo {

    public String title = "";
    public byte count;
    public Vector items = new Vector();
    /**
     * codes[i] is the code for items[i]; count gives both lengths.
     */
    public byte[] codes;

    public SessionInfo() {
    }
}
