package app.core.io;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ServerMessage
{
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;

    /**
     * flagA and flagC start true, flagB false; subclasses supply type code, version and
     * serialization.
     */
    public ServerMessage()
    {
        flagA = true;
        flagB = false;
        flagC = true;
    }

    public abstract byte getTypeCode();

    public abstract byte getVersion();

    public abstract boolean writeTo(DataOutputStream dos) throws IOException;
}
