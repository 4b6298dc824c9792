/*
 * Sends a location as message type 10, version 30: its latitude, its longitude, and a cell value
 * read from the location's zoom level when the message is built.
 */
package inca.app.message;

import app.core.io.ServerMessage;
import app.location2.LocationItem;
import inca.app.callbacks.ActionListener;

import java.io.DataOutputStream;
import java.io.IOException;

public
final
class PositionMessage
    extends ServerMessage
{
public LocationItem position;
private int cellId = -1;
public ActionListener source;

public PositionMessage( LocationItem p_where, ActionListener p_sender )
{
    this.position = p_where;
    this.cellId = p_where.getZoomLevel();
    this.source = p_sender;
}

public final boolean writeTo ( final DataOutputStream dos )
	throws IOException
{
	// If position is set to null after construction, both coordinates go out as Integer.MIN_VALUE,
	// while the cell value keeps what the constructor read.
	if(this.position == null) {
		dos.writeInt ( Integer.MIN_VALUE );
		dos.writeInt ( Integer.MIN_VALUE );
	} else {
		dos.writeInt( this.position.latitude );
		dos.writeInt( this.position.longitude );
	}
	dos.writeInt( this.cellId );
	return true;
}

public final byte getTypeCode()
{
	return 10;
}

public final byte getVersion()
{
	return 30;
}
}
