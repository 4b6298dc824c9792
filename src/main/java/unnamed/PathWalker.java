/*
 * Holds a position moving along a RouteLine's polyline, whose point coordinates come from its ids
 * and weights arrays as x and y. set walks the segments from one end, chosen by the sign of
 * startIndex, until offset is used up. It then stores the point reached, the segment's index and a
 * direction vector scaled to 100. reset and copyFrom prepare or clone a walker, and copyFrom sets
 * the target to -1 instead of copying it.
 */
package unnamed;

final class PathWalker
{
	int link;
	int pointIndex;
	int offset;
	int distance;
	int x;
	int y;
	int flags;
	int targetX;
	int targetY;
	int speed;
	private int extraDistance;
	int width;
	int height;
	int carry;
	int lastX;
	int lastY;
	int speedScale;
	int stepX;
	int stepY;
	
	final void reset()
	{
		this.link = 0;
		this.pointIndex = 0;
		this.offset = 0;
		this.distance = -1;
		this.flags = 0;
		this.speedScale = -1;
	}

    final void copyFrom(PathWalker other)
    {
    	this.link = other.link;
    	this.pointIndex = other.pointIndex;
    	this.offset = other.offset;
    	this.distance = other.distance;
    	this.x = other.x;
    	this.y = other.y;
    	this.flags = other.flags;
    	this.targetY = -1;
    	this.targetX = -1;
    	this.speed = other.speed;
    	this.extraDistance = other.extraDistance;
    	this.width = other.width;
    	this.height = other.height;
    	this.speedScale = other.speedScale;
    	this.stepX = other.stepX;
    	this.stepY = other.stepY;
    }
    
    final void set(int offset, int length, int startIndex, RouteLine line)
    {
    	int startX = 0;
    	int startY = 0;
    	this.link = startIndex;
    	this.pointIndex = 0;
    	this.offset = 0;
    	this.flags = 0;
	    // distance is the length left after offset, so length 500 and offset 120 give 380; a
	    // negative length or offset counts as 0.
	    this.distance = length > 0 ? length : 0;
	    this.distance -= offset > 0 ? offset : 0;
	    int originalNodes = line.count;
	    int hopsLeft = originalNodes - 1;
	    int nextX = 0;
	    int nextY = 0;
	    int nodeStep;
	    int nodeIndex;
	    if(startIndex < 0)
	    {
	        nodeStep = -1;
	        nodeIndex = originalNodes - 1;
	    }
	    else
	    {
	        nodeStep = 1;
	        nodeIndex = 0;
	    }
	    int dist = 0;
	    this.x = line.ids[nodeIndex];
	    this.y = line.weights[nodeIndex];
	    targetY = -1;
	    targetX = -1;
	    int tx = this.x;
	    int ty = this.y;
	    int x = 0;
	    int y = 0;
	    int len = 1;
	    int myLength = offset;
	    while(hopsLeft-- > 0)
	    {
	        nodeIndex += nodeStep;
	        nextX = line.ids[nodeIndex];
	        nextY = line.weights[nodeIndex];
	        x = nextX - tx;
	        y = nextY - ty;
	        len = FixedMath.sqrtInt(x * x + y * y);
	        // Each segment's length is subtracted; while some offset remains and segments are
	        // left, the walk moves to the next point.
	        if((myLength -= len) > 0 && hopsLeft != 0)
	        {
	            tx = nextX;
	            ty = nextY;
	            ++this.pointIndex;
	            continue;
	        }
	        if(myLength > 0)
	        {
	            myLength = 0;
	        }
	        // dist is how far into this segment the point lies. For a 50-long segment with 20
	        // still to go, myLength becomes -30 and dist 20, so the point moves 20/50 of the
	        // segment vector.
	        if((dist = len + myLength) > 0 && len > 0)
	        {
	            startX = x * dist / len;
	            startY = y * dist / len;
	        }
	        break;
	    }
	    // the end of the line was reached
	    if(hopsLeft < 0 || hopsLeft == 0 && myLength >= 0)
	    {
	        flags |= 0x10000000;
	    }
	    this.offset = dist;
	    tx += startX;
	    ty += startY;
	    // A zero-length segment is given a direction along +y, so the step is never 0,0.
	    if(x == 0 && y == 0)
	    {
	        y = 1;
	    }
	    this.x = tx;
	    this.y = ty;
	    if(y == 0)
	    {
	        stepX = x > 0 ? 100 : -100;
	        stepY = 0;
	    }
	    else if(x == 0)
	    {
	        stepX = 0;
	        stepY = y > 0 ? 100 : -100;
	    }
	    else
	    {
	        // Diagonal steps divide by the segment length, so vector (30,40) with length 50 gives
	        // step (60,80).
	        stepX = 100 * x / len;
	        stepY = 100 * y / len;
	    }
	}

    final void setTarget(int targetX, int targetY)
    {
    	this.targetX = targetX;
    	this.targetY = targetY;
    }
}
