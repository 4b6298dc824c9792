package inca.connection;

/// Links a route definition to its computed route model.
public final class RouteLink
{
	public byte	 type;
	public int	 startIndex;
	public int	 endIndex;
	public int	 durationSeconds;
	/**
	 * Config and route are plain shared references that are never copied.
	 */
	public RouteNode config;
	public RouteModel	route;
}
