package inca.connection;

import app.core.io.ServerMessage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/// Serializes a route request or a route update.
public final class RouteDataMessage extends ServerMessage
{
	public RouteNode node;
	public int segmentCount;
	public int segmentIndex;
	public byte flags;
	public byte mode;

	/// Create a blank route message in mode 0.
	public RouteDataMessage()
	{
		mode = 0;
		// -1 is written as the byte 0xFF.
		flags = -1;
	}

	/// Return the message version.
	public final byte getVersion()
	{
		return 33;
	}

	/// Return the type code used for route messages.
	public final byte getTypeCode()
	{
		return 4;
	}

	/// Serialize the route request or route update fields.
	public final boolean writeTo(DataOutputStream dataoutputstream) throws IOException
	{
		// This field order is the wire layout. Every mode writes the header, but only mode 0 adds
		// the request body.
		dataoutputstream.writeUTF(node.label);
		dataoutputstream.writeByte(node.direction);
		dataoutputstream.writeByte(mode);
		dataoutputstream.writeByte(flags);
		if (mode == 0)
		{
			node.origin.write(dataoutputstream);
			node.destination.write(dataoutputstream);
			dataoutputstream.writeInt(node.score);
			dataoutputstream.writeByte(node.options.mode);
			dataoutputstream.writeInt(node.options.maxCost);
			dataoutputstream.writeInt(node.options.timeLimit);
			dataoutputstream.writeInt(node.options.distanceLimit);
			Vector vector = node.options.headers;
			int j = vector != null ? vector.size() : 0;
			// writeShort keeps only the low 16 bits of the header count.
			dataoutputstream.writeShort(j);
			for (int k = 0; k < j; k++)
			{
				RouteHeader routeconstraint = (RouteHeader)vector.elementAt(k);
				dataoutputstream.writeByte(routeconstraint.kind);
				dataoutputstream.writeShort(routeconstraint.count);
				dataoutputstream.writeBoolean(routeconstraint.valid);
			}

			int l = 0;
			if (node.options.avoidHighways)
				l = 1;
			if (node.options.avoidFerries)
				l |= 2;
			dataoutputstream.writeByte(l);
			int i1 = 0;
			// 0 means no alternate, 2 an alternate forward route, and 4 an alternate reversed
			// route.
			if (node.options.useAlternate)
				if (node.reversed)
					i1 = 4;
				else
					i1 = 2;
			dataoutputstream.writeByte(i1);
			// Only the low 8 bits of the index and count are written.
			dataoutputstream.writeByte(segmentIndex);
			dataoutputstream.writeByte(segmentCount);
			int j1 = 0;
			if (node.options.allowUnpaved)
				j1 = 1;
			dataoutputstream.writeByte(j1);
			if (node.options.enabled)
				dataoutputstream.writeByte(2);
			else
				dataoutputstream.writeByte(1);
			dataoutputstream.writeByte(node.kind);
			dataoutputstream.writeByte(node.state);
		}
		// Every message ends with a 0xFF byte.
		dataoutputstream.writeByte(-1);
		return true;
	}
}
