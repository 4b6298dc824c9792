/*
 * Wraps one location as message type 28, version 30; writeTo hands the whole body to that
 * location's own write, so source must be set first.
 */
package inca.app.message;

import app.core.io.ServerMessage;
import app.location2.LocationItem;

import java.io.DataOutputStream;
import java.io.IOException;

public
final
class NestedMessage
	extends ServerMessage
{
public LocationItem source;

public NestedMessage( LocationItem p_source )
{
	this.source = p_source;
}

public final byte getTypeCode()
{
	return 28;
}

public final byte getVersion()
{
	return 30;
}

public final boolean writeTo ( DataOutputStream dos )
	throws IOException
{
	this.source.write( dos );
	return true;
}
}
