/*
 * Sends a single flag byte as message type 22, version 0; flag stays -1 until a caller sets it.
 */
package inca.app.message;

import app.core.io.ServerMessage;

import java.io.DataOutputStream;
import java.io.IOException;

public
final
class ToggleMessage
	extends ServerMessage
{
private byte typeId = 22;
public byte flag = -1;

public final byte getTypeCode()
{
	return this.typeId;
}

public final byte getVersion()
{
	return 0;
}

public final boolean writeTo ( DataOutputStream dos )
	throws IOException
{
	dos.writeByte( this.flag );
	return true;
}
}
