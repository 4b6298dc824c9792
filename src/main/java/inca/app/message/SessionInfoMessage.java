/*
 * Describes the client device and session as message type 8, version 21. Callers fill the public
 * fields and counts, and writeTo then sends them in one fixed order: device strings, a fixed int,
 * labelled ids, format and comment, mode, codes, key-value pairs, extra id-name pairs, fixed
 * values, counters, the enabled flag and two names.
 */
package inca.app.message;

import app.core.io.ServerMessage;

import java.io.DataOutputStream;
import java.io.IOException;

public
final
class SessionInfoMessage
	extends ServerMessage
{
public long timestamp;
public String deviceId;
public String model;
public String vendor;
public String osVersion;
public String locale;
public String region;
public String network;
public String extra;
public String clientName;

private String actionName = "touch";

public byte [] ids=new byte[9];

public String[] labels=new String[9];
public int labelCount=0;
public byte formatVersion = 1;
public byte mode;
public String comment="";
public int retryCount;
public int sequence;

public int [] codes;
public byte pairCount=0;
public byte [] pairKeys;
public String[] pairValues;
public byte extraCount;
public short [] extraIds;
public String[] extraNames;

public boolean enabled;

public SessionInfoMessage()
{
	super();
	this.extra = "";
	this.pairKeys = new byte [10];
	this.pairValues = new String [10];
	this.flagC = false;
	this.retryCount=0;
	this.sequence=0;
	this.enabled=false;
}

public final byte getTypeCode()
{
	return 8;
}

public final byte getVersion()
{
	return 21;
}

public final boolean writeTo ( DataOutputStream dos )
	throws IOException
{

	dos.writeLong( this.timestamp );
	// Only region is guarded here; a null in any other string field makes writeUTF throw
	// NullPointerException.
	dos.writeUTF ( this.deviceId );
	dos.writeUTF ( this.model );
	dos.writeUTF ( this.vendor );
	dos.writeUTF ( this.osVersion );
	dos.writeUTF ( this.locale );
	dos.writeUTF ( this.region==null?"":this.region);
	dos.writeUTF ( this.network );
	dos.writeUTF ( this.extra );
	dos.writeInt ( 8388607 );

	// labelCount sets how many ids and labels are sent, and both arrays hold 9 slots, so a count
	// above 9 needs new arrays.
	dos.writeByte(labelCount);
	for (int i=0; i < labelCount;i++) {
		dos.writeByte(ids[i]);
		dos.writeUTF(labels[i]);
	}

	dos.writeByte(this.formatVersion);
	dos.writeUTF (this.comment);

	dos.writeByte(this.mode);

	// A null codes array is sent as a zero length, the same shape the reader sees for an empty
	// array.
	if( this.codes != null )
	{
		int sz = codes.length;
		dos.writeInt ( sz );
		for ( int j = 0; j < sz; j++ )
			dos.writeInt( this.codes[j] );
	} else
		dos.writeInt ( 0 );

	dos.writeByte ( this.pairCount );
	for ( int j = 0; j < this.pairCount; j++ ) {
		dos.writeByte ( this.pairKeys[j] );
		dos.writeUTF ( this.pairValues[j] );
	}

	// extraCount is sent as a short. extraIds and extraNames start as null, so they must hold
	// extraCount entries before any positive count is sent.
	dos.writeShort ( this.extraCount );
	for ( int j = 0; j < this.extraCount; j++ ) {
		dos.writeShort ( this.extraIds[j] );
		dos.writeUTF ( this.extraNames[j] );
	}
	dos.writeByte ( 2 );
	dos.writeByte ( 100 );
	dos.writeByte ( 2 );
	dos.writeShort ( 300 );
	dos.writeInt ( this.retryCount );
	dos.writeInt ( this.sequence );
	dos.writeBoolean( this.enabled );
	dos.writeUTF(this.clientName);
	dos.writeUTF(this.actionName);
	return true;
}
}
