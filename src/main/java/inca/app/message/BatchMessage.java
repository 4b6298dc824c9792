/*
 * Serializes a batch of ids, routes and stops as message type 16, version 31. writeTo sends a
 * flags byte and three count bytes, then the entries of each array up to its count; reset restores
 * one-slot arrays and zero counts.
 */
package inca.app.message;

import app.core.io.ServerMessage;
import app.location2.LocationItem;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents batch message
 *
 */
public
final
class BatchMessage
	extends ServerMessage
{

public int total;

public long [] values;
public long [] ids;
public LocationItem [] stops;
public LocationItem [] routes;

//---- Sizes ----
public byte idCount;
public byte stopCount;
public byte routeCount;

//---- Flags ----
public byte flags;

public final byte getTypeCode()
{
	return 16;
}

public final byte getVersion()
{
	return 31;
}

public final boolean writeTo ( final DataOutputStream dos )
	throws IOException
{
	// The header puts the route count before the stop count, and the body keeps that order, so a
	// reader must take routes before stops.
	final int ic = this.idCount;
	final int rc = this.routeCount;
	final int sc = this.stopCount;

	dos.writeByte ( this.flags );
	dos.writeByte ( (byte)ic );
	dos.writeByte ( (byte)rc );
	dos.writeByte ( (byte)sc );

	for ( int i = 0; i < ic; i++ )
		dos.writeLong ( this.ids[i] );

	for ( int i = 0; i < rc; i++ )
		this.routes[i].write( dos );

	for ( int i = 0; i < sc; i++ )
		this.stops[i].write( dos );

	return true;
}

public BatchMessage()
{
	reset();
}

public final void reset()
{
	// With all counts at zero, writeTo on a fresh or reset message sends only the four header
	// bytes.
	ids=new long[1];
	stops=new LocationItem[1];
	routes=new LocationItem[1];
	values=new long[1];

	this.idCount     = 0;
	this.stopCount   = 0;
	this.routeCount  = 0;
}
}
