package inca.connection;

import app.location2.LocationItem;

/// Route request description shared across the routing, rendering, and navigation components.
public final class RouteNode
{
	public byte kind;
	public byte direction;
	/**
	 * Integer.MIN_VALUE, which is written to the wire unchanged when no score has been set.
	 */
	public int score = 0x80000000;
	public LocationItem origin;
	public LocationItem destination;
	public RequestFlags options;
	public String label = "";
	public boolean reversed;
	byte state = 0;

	/// Capture the endpoints and request settings for one route calculation.
	public RouteNode(byte routetype, LocationItem originaddress, LocationItem destinationaddress, RequestFlags routeopts, boolean reversed, byte orderindex, String routetag)
	{
		kind = routetype;
		origin = originaddress;
		destination = destinationaddress;
		options = routeopts;
		this.reversed = reversed;
		direction = orderindex;
		label = routetag;
	}

	/// Copy an existing route definition while keeping the endpoint objects shared.
	public RouteNode(RouteNode routeconfig)
	{
		// reversed, score and state are not copied, so the copy starts not reversed, with score
		// MIN_VALUE and state 0, which is inactive.
		label = routeconfig.label;
		kind = routeconfig.kind;
		origin = routeconfig.origin;
		destination = routeconfig.destination;
		options = routeconfig.options;
		direction = routeconfig.direction;
	}

	/// Vehicle profile of the request, as written on the wire: 2 pedestrian, 1 car.
	public final int getProfile()
	{
		return options != null && options.enabled ? 2 : 1;
	}

	/// Return whether this route definition is in an active state.
	public final boolean isActive()
	{
		return state == 1 || state == 2;
	}
}
