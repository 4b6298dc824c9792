package app.lookup;

/**
 * Converts coordinates to offsets from a local origin and back.
 */
public final class Projector
{


	//
	// Properties and Global Variables
	//

	/**
	 * Projection origin.
	 */
	private int originLat;
	private int originLon;
	private int originY;

	/**
	 * Coordinate.
	 */
	public int pixelX;
	public int pixelY;

	/**
	 * Set once an origin has been given.
	 */
	private boolean initialized = false;



	//
	// Methods
	//

	public final void setOrigin(int lon_input,int baseLat,int lat_input)
	{
		originLat = lat_input;
		originLon = lon_input;
		originY = baseLat-originLat;
		long tempMult;
		// The latitude delta is scaled by sin of the longitude, then divided by _degree with
		// rounding half away from zero.
		originY = (int)(((tempMult=(long)originY*FixedMath.sin(originLon))+(tempMult < 0 ? -_halfDegree:_halfDegree))/_degree);
		initialized = true;
	}

	public final boolean project(int lon_output,int lat_output)
	{
		// Before setOrigin this returns false and leaves pixelX and pixelY unchanged.
		if(initialized == false)
			return false;

		// Pre-compute.
		int dy = lat_output-originLat;
		long tempMult = (long)dy*FixedMath.sin(lon_output);
		tempMult = ((tempMult+(tempMult < 0 ? -_halfDegree:_halfDegree))/_degree);
		int projY = (int)tempMult;
		dy = projY-originY;
		int dx = lon_output-originLon;
		// Offset = delta*111316/1e6, rounded, so dx 1000 gives 111. Long products avoid int
		// overflow.
		pixelY = (int)(((long)dy*_pixelDegree+(dy < 0 ? -_halfMillion:_halfMillion))/_million);
		pixelX = (int)(((long)dx*_pixelDegree+(dx < 0 ? -_halfMillion:_halfMillion))/_million);
		return true;
	}

	public final boolean unproject(long screenY,long screenX)
	{
		if(initialized == false)
			return false;

		// Calculate delta in coordinate units.
		long scaledX = screenX*_million;
		// This is the inverse of project. screenX 111 gives 997, so a round trip is not exact.
		int dx = (int)((scaledX+(scaledX < 0 ? -_halfPixelDegree:_halfPixelDegree))/_pixelDegree);
		long scaledY = screenY*_million;
		int dy = (int)((scaledY+(scaledY < 0 ? -_halfPixelDegree:_halfPixelDegree))/_pixelDegree);

		// Shift by the origin.
		dx += originLon;
		dy += originY;

		int y = FixedMath.sin(dx);
		int halfY = y >> 1;
		// A zero sin(dx) makes this divide throw ArithmeticException.
		dy = (int)(((long)dy*_degree+(dy < 0 ? -halfY:halfY))/y);

		// Translate.
		pixelX = dx;
		// The results reuse pixelX and pixelY, which now hold coordinates rather than offsets.
		pixelY = dy+originLat;
		return true;
	}



	//
	// Constants
	//

	/**
	 * Scale factor between coordinate units and offsets.
	 */
	private static final long _pixelDegree = 111316;

	private static final long _degree = 100000000L;

	private static final long _halfDegree = (_degree >> 1);

	private static final long _halfPixelDegree = (_pixelDegree >> 1);

	private static final long _million = 1000000L;

	private static final long _halfMillion = (_million >> 1);


}
