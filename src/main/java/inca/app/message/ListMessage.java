/*
 * Builds message type 15, version 30. writeTo sends the item count, then a kind byte and an int
 * count for each item, then five fixed bytes, then the label, with a null label sent as an empty
 * string.
 */
package inca.app.message;

import app.core.io.ServerMessage;
import app.location2.LocationItem;

import java.io.DataOutputStream;
import java.io.IOException;

public
final
class ListMessage
	extends ServerMessage
{
public byte itemCount;
public byte[] kinds;
public int [] counts;
public int [] offsets;
public int [] flags;
public long[] times;

public LocationItem[] nodes;
public LocationItem[] links;

public String label;

public ListMessage()
{
	this.kinds = new byte [2];
	this.counts = new int [2];
	this.offsets = new int [2];
	this.flags = new int [2];
	this.times  = (long[])null;
	this.nodes = (LocationItem[])null;
	this.links = (LocationItem[])null;
	this.itemCount = 0;
	this.config = (BatchMessage)null;
}



public final byte getTypeCode()
{
	return 15;
}

public final byte getVersion()
{
	return 30;
}

public final boolean writeTo ( DataOutputStream dos )
	throws IOException
{
	dos.writeByte ( this.itemCount );

	// Only the first itemCount entries are written, and the constructor gives kinds and counts two
	// slots each, so a count above 2 needs larger arrays first.
	for ( int i = 0; i < this.itemCount; i++ ) {
		dos.writeByte ( this.kinds[i] );
		dos.writeInt ( this.counts[i] );
	}

	dos.writeByte ( 2 );
	dos.writeByte ( 1 );
	dos.writeByte ( 10 );
	dos.writeByte ( 15 );
	dos.writeByte ( 10 );

	dos.writeUTF ( this.label == null ? "" : this.label );

	return true;
}

public BatchMessage config;

public Object payload;
}
