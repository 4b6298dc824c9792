package unnamed;

/**
 * One polygon edge for ScanlineFiller. The next field links edges into a list.
 */
final class Edge {
    Edge(ScanlineFiller sc) {
    }
	short top, bottom, minX, maxX;
    int fixedX, slope;
    short error, incrE, incrNE;
    short extraA, startX, extraB, extraC;
    
    byte mode;
    short step;
    short steps;
    Edge next;

	/**
	 * top is the smaller y and bottom the larger. startX is the x at bottom, and dx runs from
	 * bottom toward top.
	 */
	final void setEdge(int pass1X, int pass1Y, int pass2X, int pass2Y) {// Erases all old values
		fixedX = 0;
        if (pass2X > pass1X) {
            minX = (short)pass1X;
            maxX = (short)pass2X;
        } else {
            minX = (short)pass2X;
            maxX = (short)pass1X;
        }
		
        int dy, dx;
		if (pass1Y > pass2Y) {	
            dy = pass1Y - pass2Y;
            dx = pass2X - pass1X;
            bottom = (short)pass1Y;
            top = (short)pass2Y;
			startX = (short)pass1X;        
        } else {
            dy = pass2Y - pass1Y;
            dx = pass1X - pass2X;
            bottom = (short)pass2Y;
            top = (short)pass1Y;
			startX = (short)pass2X;
		}
        // Vertical edges keep x fixed (step 0). Horizontal ones get steps 0 and are not stepped.
        if ((dx == 0) || (dy == 0)) {
			incrE = 0;
            incrNE = 0;
            error = 0;

            if (dx == 0) {
                slope = 0; // Vertical line
                step = 0; mode = 2;
            } else {
            	step = 1; mode = 0; // Horizontal line
			}
            steps = 0;
        } else {
            
            // x change per scanline, fixed point with 11 fraction bits
            slope = (dx << 11) / dy;
            if (dx < 0) {
                dx = -dx; // negative or positive change in x
                step = -1;
            } else {
                step = 1;
            }
            // determine major axis
            if (dy >= dx) {
            	// major axis is Y-axis
            	incrE = (short)(dx<<1);
            	incrNE = (short)((dx - dy)<<1);
            	error = (short)((dx<<1) - dy);
            	mode = 2;
            } else {
            	// major axis is X-axis
            	incrE = (short)(dy<<1);
            	incrNE = (short)((dy - dx)<<1);
            	error = (short)((dy<<1) - dx);
            	mode = 1;
            }
            steps = 1;
        }
	}
}
