package unnamed;

/**
 * One polygon edge for ScanlineFiller. The next field links edges into a list.
 */
final class Edge {
    Edge(ScanlineFiller sc) {
    }
	short endY, startY, xMin, xMax;
    int bias, sortKey;
    short xFixed, xStepBack, xStep;
    short prevX, x, spanX, prevXFixed;
    
    byte kind;
    short dir;
    short steps;
    Edge next;
    /** Side and kind bits of the edge, set by ScanlineFiller. */
    int flags;

	/**
	 * endY is the smaller y and startY the larger. x is the x at startY, and dx runs from
	 * startY toward endY.
	 */
	final void setSpan(int pass1X, int pass1Y, int pass2X, int pass2Y) {// Erases all old values
		bias = 0;
        if (pass2X > pass1X) {
            xMin = (short)pass1X;
            xMax = (short)pass2X;
        } else {
            xMin = (short)pass2X;
            xMax = (short)pass1X;
        }
		
        int dy, dx;
		if (pass1Y > pass2Y) {	
            dy = pass1Y - pass2Y;
            dx = pass2X - pass1X;
            startY = (short)pass1Y;
            endY = (short)pass2Y;
			x = (short)pass1X;        
        } else {
            dy = pass2Y - pass1Y;
            dx = pass1X - pass2X;
            startY = (short)pass2Y;
            endY = (short)pass1Y;
			x = (short)pass2X;
		}
        // Vertical edges keep x fixed (step 0). Horizontal ones get steps 0 and are not stepped.
        if ((dx == 0) || (dy == 0)) {
			xStepBack = 0;
            xStep = 0;
            xFixed = 0;

            if (dx == 0) {
                sortKey = 0; // Vertical line
                dir = 0; kind = 2;
            } else {
            	dir = 1; kind = 0; // Horizontal line
			}
            steps = 0;
        } else {
            
            // x change per scanline, fixed point with 11 fraction bits
            sortKey = (dx << 11) / dy;
            if (dx < 0) {
                dx = -dx; // negative or positive change in x
                dir = -1;
            } else {
                dir = 1;
            }
            // determine major axis
            if (dy >= dx) {
            	// major axis is Y-axis
            	xStepBack = (short)(dx<<1);
            	xStep = (short)((dx - dy)<<1);
            	xFixed = (short)((dx<<1) - dy);
            	kind = 2;
            } else {
            	// major axis is X-axis
            	xStepBack = (short)(dy<<1);
            	xStep = (short)((dy - dx)<<1);
            	xFixed = (short)((dy<<1) - dx);
            	kind = 1;
            }
            steps = 1;
        }
	}
}
