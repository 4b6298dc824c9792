/*
 * Writes one route message as label, direction, mode and flags, then, only in mode 0, the full
 * request body, and always ends with a -1 terminator byte. The node must be set before writeTo;
 * mode 0 also dereferences node.options and both endpoints.
 */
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
	public final boolean writeTo(DataOutputStream dos) throws IOException
	{
		dos.writeUTF(node.label);
		dos.writeByte(node.direction);
		dos.writeByte(mode);
		dos.writeByte(flags);
		// Any nonzero mode sends just the four header fields and the terminator.
		if (mode == 0)
		{
			node.origin.write(dos);
			node.destination.write(dos);
			dos.writeInt(node.score);
			dos.writeByte(node.options.mode);
			dos.writeInt(node.options.maxCost);
			dos.writeInt(node.options.timeLimit);
			dos.writeInt(node.options.distanceLimit);
			Vector headers = node.options.headers;
			// A null header list is written as a count of zero.
			int headerCount = headers != null ? headers.size() : 0;
			dos.writeShort(headerCount);
			for (int k = 0; k < headerCount; k++)
			{
				RouteHeader header = (RouteHeader)headers.elementAt(k);
				dos.writeByte(header.kind);
				dos.writeShort(header.count);
				dos.writeBoolean(header.valid);
			}

			// Avoid options pack into bits: highways 1, ferries 2, so both give 3.
			int avoidFlags = 0;
			if (node.options.avoidHighways)
				avoidFlags = 1;
			if (node.options.avoidFerries)
				avoidFlags |= 2;
			dos.writeByte(avoidFlags);
			// 0 without alternates, otherwise 4 for a reversed node and 2 for a forward one.
			int alternateMode = 0;
			if (node.options.useAlternate)
				if (node.reversed)
					alternateMode = 4;
				else
					alternateMode = 2;
			dos.writeByte(alternateMode);
			dos.writeByte(segmentIndex);
			dos.writeByte(segmentCount);
			int unpavedFlag = 0;
			if (node.options.allowUnpaved)
				unpavedFlag = 1;
			dos.writeByte(unpavedFlag);
			// Same profile code as RouteNode.getProfile: 2 when enabled, 1 otherwise.
			if (node.options.enabled)
				dos.writeByte(2);
			else
				dos.writeByte(1);
			dos.writeByte(node.kind);
			dos.writeByte(node.state);
		}
		dos.writeByte(-1);
		return true;
	}
}
