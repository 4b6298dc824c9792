/*
 * Holds a polyline whose x and y coordinates live in the inherited ids and weights arrays.
 * transform rotates and shifts the points in place with fixed-point integer math, and render then
 * feeds consecutive points through rasterSink and passes each segment it doesn't report as outside
 * on to querySink as connected paths. The reversed field picks the walking direction.
 */
package unnamed;

final class RouteLine extends SlotState
{
	/**
	 * Negative values make render walk points from last to first; zero or positive walk first to
	 * last.
	 */
	int reversed;

	RouteLine() {
		super();

		new SearchResult();
		this.reversed = 0;
	}

	final void transform(int cx, int cy, int cos, int sin, int ax, int ay)
	{
		if (super.count <= 0)
			return;

		// long keeps coordinate-times-factor products from overflowing int.
		long cosv = cos;
		long sinv = sin;

		// Rotate around (cx, cy) and move to (ax, ay), fixed point arithmetic
		long ox = ((cx - ax) << 10) + 512;
		long oy = ((cy - ay) << 10) + 512;

		long x, y;

		for (int i = 0; i < super.count; ++i)
		{
			x = (super.ids[i] - cx);
			y = (super.weights[i] - cy);
			// Example: with cx, cy, ax, ay all 0, cos 512 and sin 0, the point (10, 4) becomes
			// ((512 + 5120) >> 9, (512 + 2048) >> 9) = (11, 5). The offset is shifted left by 10
			// but the sum right by 9, so cx - ax contributes twice its value.
			super.ids[i] = (int)((ox + x * cosv - y * sinv) >> 9);
			super.weights[i] = (int)((oy + x * sinv + y * cosv) >> 9);
		}
	}

	/**
	 * Needs at least two points, else returns 0 without touching either sink; otherwise returns
	 * rasterSink.getResult().
	 */
	final int render(LineDrawer rasterSink, ScanlineFiller querySink)
	{
		int remaining = super.count;
		if (remaining <= 1)
			return 0;

		int step, startIndex, endIndex;
		// Forward or backward drawing
		if (reversed < 0)
		{
			step = -1;
			startIndex = remaining-1;
			endIndex = 0;
		}
		else
		{
			step = 1;
			startIndex = 0;
			endIndex = remaining-1;
		}

		int index = startIndex;

		rasterSink.addPoint(super.ids[index], super.weights[index], false);
		--remaining;
		while (remaining > 0)
		{
			index += step;

			rasterSink.addPoint(super.ids[index], super.weights[index], true);
			if (!rasterSink.isOutside())
			{
				// When isNewPoint is true for the clipped start, the current path is ended and a
				// new one begun there before the segment end is added.
				if (querySink.isNewPoint(rasterSink.x1, rasterSink.y1))
				{
					querySink.endPath();
					querySink.addPoint(rasterSink.x1, rasterSink.y1, false);
				}

				// The last flag is set for the final node.
				querySink.addPoint(rasterSink.x2, rasterSink.y2, index == endIndex);
			}

			--remaining;
		}

		return rasterSink.getResult();
	}
}
