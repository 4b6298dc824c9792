/*
 * Holds client settings, session counters, or one queued search record, and serializes one of them
 * as message type 23, version 1, chosen by messageType. For settings and counters, readFrom parses
 * the same key and string layout that writeTo produces. The three-argument constructor builds a
 * TYPE_QUEUE report whose single record is the fields table, filled from the screen centre and the
 * given location's attributes; putField adds to it later.
 */
package inca.app.message;

import app.core.io.ServerMessage;
import app.location2.LocationItem;
import app.lookup.Margins;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public
final
class StatusReport
	extends ServerMessage
{

public static final int	S_SESSIONTIME	= 100;
public static final int	S_SHOWDETAILS	= 102;

/**
 * These values of messageType select the writeTo layout; any other value writes only the type int.
 */
private static final int TYPE_SETTINGS = 1;
private static final int TYPE_COUNTERS = 2;
private static final int TYPE_QUEUE = 3;
private static final int SET_DEVICE = 105;
private static final int SET_DEVMODEL=106;
private static final int SET_DEVVERS = 107;
private static final int USERNOTES=1001;

/**
 * Integer keys of a queue record; each one is written just before its string value.
 */
private static final int QUEUE_SCREEN_X=500;
private static final int QUEUE_SCREEN_Y=501;
private static final int QUEUE_LAT=506;
private static final int QUEUE_LON=507;
private static final int QUEUE_NMLC=508;
private static final int QUEUE_NMTC=509;
private static final int QUEUE_NMLANGC=510;
private static final int QUEUE_NMETHOD=511;
private static final int QUEUE_PRECISION=512;
private static final int QUEUE_LID=513;
private static final int QUEUE_FNA=514;
private static final int QUEUE_DSSD=515;
private static final int QUEUE_TYPE=516;
private static final int QUEUE_FDISTANCE=517;
private static final int QUEUE_SEARCHBY=518;
private static final int QUEUE_CURTYPE=519;
private static final int QUEUE_DSCC=520;
private static final int QUEUE_CENTERID=521;

public int messageType;

public String notes ="";

public String deviceName;
/** The first language of the configuration when the report was saved (PolarisApp.shutdown). */
public String language;
private String model;
private String firmware;

// session counters
public int [] counters;

// current global settings
public int [] settings;

// last queued position/actions
public Vector records;


private Hashtable fields = null;

private PolarisApp locationSource = null;

public StatusReport ()
{
	messageType = 0;

	counters = new int [13];
	for ( int i = 0; i < 13; i++ )
		counters[i] = 0;

	// Slots 5 to 7 map to keys 105 to 107, which carry the device name, model and firmware strings
	// instead, and slot 31 is outside the layout, so the loops cover only the numeric slots.
	settings = new int [32];
	for ( int i = 0; i < 5; i++ )
		settings[i] = 0;
	deviceName = "";
	model= "";
	firmware = "";

	for ( int i = 8; i < 31; i++ )
		settings[i] = 0;

	// Details default to on: key 102 maps to settings[2].
	setSetting ( S_SHOWDETAILS, 1 );
}

public StatusReport( int p_basket, int entry, LocationItem where )
{
	locationSource = PolarisApp.getInstance();

	fields = new Hashtable();

	records = new Vector( AppSettings.searchAuditQueueSize );

	messageType = TYPE_QUEUE;

	// Values are kept as decimal strings because writeTo sends every field with writeUTF.
	fields.put ( new Integer(QUEUE_SEARCHBY), new StringBuffer().append("").append(entry).toString() );

	if ( locationSource != null ) {
		fields.put( new Integer(QUEUE_CURTYPE), new StringBuffer().append("").append(locationSource.context.getRadioTypeDefault()).toString() );
		// put center of screen
		Margins scr;
		if ( (scr = locationSource.currentScreen( true )) != null ) {
			// The screen centre is the midpoint of the margins, so left 10 and right 250 give 130;
			// nothing is stored when no screen is returned.
			fields.put( new Integer( QUEUE_SCREEN_X ), new StringBuffer().append("").append(( scr.left + scr.right )/2).toString() );
			fields.put( new Integer( QUEUE_SCREEN_Y ), new StringBuffer().append("").append(( scr.bottom + scr.top )/2).toString() );
		}
	}

	// The table is added before the location fields are put, and they still reach the record
	// because the Vector holds this same Hashtable.
	records.addElement( fields );

	LocationItem loc = where;
	if(loc != null) {

		Hashtable locAttr=loc.attributes;

		putField(new Integer(QUEUE_LAT), "" + loc.latitude);
		putField(new Integer(QUEUE_LON), "" + loc.leftLon);

		// Each attribute is stored only when present, so the number of fields in a record varies.
		if (locAttr.containsKey("CC")) {
			putField(new Integer(QUEUE_NMLC), (String) locAttr.get("CC"));
		}
		if (locAttr.containsKey("C")) {
			putField(new Integer(QUEUE_NMTC), (String) locAttr.get("C"));
		}
		if (locAttr.containsKey("S")) {
			putField(new Integer(QUEUE_NMLANGC), (String) locAttr.get("S"));
		}
		if (locAttr.containsKey("H")) {
			putField(new Integer(QUEUE_NMETHOD), (String) locAttr.get("H"));
		}
		if (locAttr.containsKey("PC")) {
			putField(new Integer(QUEUE_PRECISION), (String) locAttr.get("PC"));
		}
		if (locAttr.containsKey("PID")) {
			putField(new Integer(QUEUE_LID), (String) locAttr.get("PID"));
		}

		if(locAttr.containsKey("FN")) {
			putField(new Integer(QUEUE_FNA), (String) locAttr.get("FN"));
		}
		if(locAttr.containsKey("AA")) {
			putField(new Integer(QUEUE_TYPE), (String) locAttr.get("AA"));
		}
		if(locAttr.containsKey("SLSSD")) {
			putField(new Integer(QUEUE_DSSD), (String) locAttr.get("SLSSD"));
		}
		if(locAttr.containsKey("FD")) {
			putField(new Integer(QUEUE_FDISTANCE), (String) locAttr.get("FD"));
		}
		if(locAttr.containsKey("SLSDIST")) {
			putField(new Integer(QUEUE_DSCC), (String) locAttr.get("SLSDIST"));
		}
		if(locAttr.containsKey("CID")) {
			putField(new Integer(QUEUE_CENTERID), (String) locAttr.get("CID"));
		}
	}
}

public final byte getTypeCode()
{
	return 23;
}

public final byte getVersion()
{
	return 1;
}

public final void readFrom ( DataInputStream dis )
	throws IOException
{
	String value;
	int count;

	// Any type other than TYPE_SETTINGS is read as counters, TYPE_QUEUE included.
	messageType = dis.readInt();

	if ( messageType == TYPE_SETTINGS ) {

		count = dis.readInt();
		// A count other than 32 returns at once, leaving the rest of the payload unread and the
		// settings unchanged.
		if ( count != 32 )
			return;

		for ( int i = 0; i < 5; i++ ) {
			// Keys are thrown away and values are matched by position, so the order must mirror
			// writeTo; a non-numeric value makes parseInt throw NumberFormatException.
			dis.readInt();
			value = dis.readUTF();
			settings[i] = Integer.parseInt( value );
		}

		dis.readInt();
		deviceName = dis.readUTF();

		dis.readInt();
		model = dis.readUTF();

		dis.readInt();
		firmware = dis.readUTF();

		for ( int i = 8; i < 31; i++ ) {
			dis.readInt();
			value = dis.readUTF();
			settings[i] = Integer.parseInt( value );
		}
		dis.readInt();
		notes = dis.readUTF();
	} else {
		count = dis.readInt();
		if ( count != 13 )
			return;

		for ( int i = 0; i < 13; i++ ) {
			dis.readInt();
			value = dis.readUTF();
			counters[i] = Integer.parseInt( value );
		}
	}
}

public final boolean writeTo ( DataOutputStream dos )
	throws IOException
{
	dos.writeInt( messageType );

	switch ( messageType ) {
		case TYPE_QUEUE :

		int count;
		count = records.size();
		dos.writeInt ( count );
		for ( int i = 0; i < count; i++ ) {
			Hashtable hash;

			hash = (Hashtable)records.elementAt(i);
			dos.writeInt( hash.size() );
			Integer f = null;
			String v = null;
			// Pairs follow the Hashtable's enumeration order, which is unspecified, so readers
			// must match on the key.
			for ( Enumeration e = hash.keys(); e.hasMoreElements(); ) {
				f = (Integer)e.nextElement();
				v = (String) hash.get(f);
				dos.writeInt( f );
				dos.writeUTF( v );
			}
		}
		break;

		case TYPE_SETTINGS :
			// 32 entries follow: 5 settings, 3 device strings, 23 settings and the notes.
			dos.writeInt ( 32 );
			for ( int i = 0; i < 5; i++ ) {
				dos.writeInt( i+100 );
				dos.writeUTF( Integer.toString( settings[i] ) );
			}

			dos.writeInt( SET_DEVICE );
			dos.writeUTF( deviceName );

			dos.writeInt( SET_DEVMODEL );
			dos.writeUTF( model );

			dos.writeInt( SET_DEVVERS );
			dos.writeUTF( firmware );

			for ( int i = 8; i < 31; i++ ) {
				dos.writeInt( i+100 );
				dos.writeUTF( Integer.toString( settings[i] ) );
			}

			dos.writeInt ( USERNOTES );
			dos.writeUTF ( notes );

			break;

		case TYPE_COUNTERS :
			dos.writeInt ( 13 );
			for ( int i = 0; i < 13; i++ ) {
				// Counter keys run from 1 to 13, one above the array index.
				dos.writeInt( i+1 );
				dos.writeUTF( Integer.toString(counters[i]) );
			}
			break;
	}
	return true;
}

public final void setSetting(int key, int val)
	{
	// Key 102 becomes index 2 and is stored. Key 106 becomes 6, which falls in neither range and
	// is ignored, as is any key below 100.
	key -= S_SESSIONTIME;
	if (( key >= 0 && key < 5 )

	|| (key >= 8 && key < 31))
	settings[key] = val;
}

/**
 * Keeps the report's details setting (S_SHOWDETAILS) in step with the storage status flag of the
 * developer settings: 1 when on, 0 when off.
 */
public final void setAutoZoom(boolean enabled)
	{
	setSetting(S_SHOWDETAILS, enabled ? 1 : 0);
}

public final void putField ( Integer key, String val )
	{
	// Does nothing on reports from the no-argument constructor, where fields is null; newlines
	// become spaces before the value is stored.
	if(fields!=null)
		fields.put(key, val.replace('\n', ' '));
}
}
