/*
 * Sends a location followed by a tag string as message type 24, version 30; both must be set,
 * since writeTo dereferences payload and writeUTF throws on a null tag.
 */
package inca.app.message;

import app.core.io.ServerMessage;
import app.location2.LocationItem;

import java.io.DataOutputStream;
import java.io.IOException;

public
final
class TaggedMessage
	extends ServerMessage
{
private byte typeId = 24;
public LocationItem payload;
public String tag;

public final byte getTypeCode()
{
	return this.typeId;
}

public final byte getVersion()
{
	return 30;
}

public final boolean writeTo ( DataOutputStream dos )
	throws IOException
{
	this.payload.write( dos );
	dos.writeUTF( this.tag );
	return true;
}
}
