/*
 * Turns a series of input points into the outline of a thick stroke in fixed point and hands each
 * outline edge to a ScanlineFiller. The calls go in order: setSpeed for the width, startAt for the
 * first point, then beginStroke until it accepts a point and emits the start cap. Then comes
 * moveTo for each later point, and drawFrame or drawSteer to close the end with a cap or an
 * arrowhead. Between calls the object holds the current segment from anchor to tip, its side
 * points at both ends and its perpendicular offset. Side edges are only emitted once a join or the
 * end call completes them.
 */
package unnamed;

final class StrokeSmoother
{
    /**
     * Input coordinates are shifted left by INPUT_SHIFT (3), so one input unit is 8 internal
     * units, while widths and drawSteer lengths use all 4 bits; BASE_CHUNK 16 is thus 2 input
     * units, PRUNE_RADIUS 32, HALF_CHUNK 8, CORNER_RADIUS 4 and ARC_LEN 28.
     */
    static int DEFAULT_FIXED_BITS = 4;
    private static int BASE_CHUNK    = 16;
    private static int PRUNE_RADIUS  = 16<<1;
    static int HALF_CHUNK    = BASE_CHUNK>>1;
    private static int CORNER_RADIUS = BASE_CHUNK>>2;
    private static int ARC_LEN       = PRUNE_RADIUS-CORNER_RADIUS;
    private static int CAP_SUBDIV_LIMIT  = 25;
    private static int JOIN_SUBDIV_LIMIT = 49;
    private static final int INPUT_SHIFT = DEFAULT_FIXED_BITS - 1;
    private ScanlineFiller polyRasterizer;
    private int nativeChunk;
    /**
     * Set to 0 by startAt, raised by an accepted beginStroke and by each join in moveTo.
     */
    int segmentCount;
    private int leftX;
    private int rightX;
    private int leftY;
    private int rightY;
    private int leftTipX;
    private int rightTipX;
    private int leftTipY;
    private int rightTipY;
    /**
     * Perpendicular offset of the current segment; the side points at the tip are the tip plus and
     * minus this.
     */
    private int vox;
    private int voy;
    private int anchorX;
    private int anchorY;
    private int tipX;
    private int tipY;
    private int lastTurn;
    private int segmentLength;
    private int turnDir;
    /**
     * Results of computeOffset and segmentCrosses, read by the caller right after those calls.
     */
    private int uix;
    private int viy;

    /**
     * nativeChunk stays 0 until setSpeed runs; with 0, computeOffset yields zero offsets, so both
     * sides fall on the centre line.
     */
    StrokeSmoother( ScanlineFiller rast)
    {
        polyRasterizer = rast;
        nativeChunk = 0;
        segmentCount = 0;
    }

    final void setSpeed( int speed)
    {
        if(speed <= 1)
            speed  = 1;
        // Stroke width in internal units, at least 16: speed 2 gives 32, which computeOffset turns
        // into offsets of 17 on each side.
        nativeChunk  = speed << DEFAULT_FIXED_BITS;
    }

    final boolean startAt( int x, int y)
    {
        // Only the count and the anchor are reset; tip, offsets and segmentLength keep their old
        // values until beginStroke writes them.
        segmentCount = 0;
        anchorX = x << INPUT_SHIFT;
        anchorY = y << INPUT_SHIFT;
        return true;
    }

    final boolean moveTo( int x, int y, boolean forceResample) {
        // Current input (scaled) and deltas from the anchor and the tip.
        int inputX = x << INPUT_SHIFT;
        int inputY = y << INPUT_SHIFT;
        int dirX = this.tipX - this.anchorX;
        int dirY = this.tipY - this.anchorY;
        int moveDX = inputX - this.tipX;
        int moveDY = inputY - this.tipY;
        int chunk;

        // Each square is divided by 4 before the root and the root is doubled: a delta of (30, 40)
        // gives 225 + 400 = 625, root 25, length 50. A move of 16 or less (2 input units) starts
        // no new segment; jumpTo only stretches the current one.
        if ((chunk = FixedMath.sqrtInt((moveDX * moveDX >> 2) + (moveDY * moveDY >> 2)) << 1) <= BASE_CHUNK) {
            // Close enough: just move the tip.
            jumpTo(inputX, inputY);
            return true;
        }

        // forward is 1 when the dot product with the current segment's direction is not negative.
        int forward = dirX * moveDX + dirY * moveDY >= 0 ? 1 : 0;
        // limit is 28 * 4 - 8 = 104; the tip is shifted only when both lengths add up to more than
        // that while one of them is 28 or less.
        int limit = (ARC_LEN << 2) - HALF_CHUNK;
        if (chunk + this.segmentLength > limit && (chunk <= ARC_LEN || this.segmentLength <= ARC_LEN)) {
            // One of the two segments is short: shift the tip so both get a usable length.
            int savedX = this.tipX;
            int savedY = this.tipY;
            // The new move is the shorter one, so the tip is pushed 20 units away from the input
            // along the move, and the minor axis follows in proportion with rounding: a step of
            // (40, 10) becomes (60, 15).
            if (chunk <= this.segmentLength) {
                int distance = BASE_CHUNK + CORNER_RADIUS;
                int stepX = inputX - this.tipX;
                int stepY = inputY - this.tipY;
                int absX = stepX >= 0 ? stepX : -stepX;
                int absY = stepY >= 0 ? stepY : -stepY;
                int newX;
                int newY;
                if (absX >= absY) {
                    newX = stepX + (stepX >= 0 ? distance : -distance);
                    int ratio = (absY * distance + CORNER_RADIUS) / absX;
                    newY = stepY + (stepY >= 0 ? ratio : -ratio);
                } else {
                    newY = stepY + (stepY >= 0 ? distance : -distance);
                    int ratio = (absX * distance + CORNER_RADIUS) / absY;
                    newX = stepX + (stepX >= 0 ? ratio : -ratio);
                }
                this.tipX = inputX - newX;
                this.tipY = inputY - newY;
                // On a forward move with an old segment over 56 units, the tip also moves 17 units
                // toward the anchor.
                if (forward != 0 && this.segmentLength > ARC_LEN << 1) {
                    int shorten = BASE_CHUNK + 1;
                    int backX = this.tipX - this.anchorX;
                    int backY = this.tipY - this.anchorY;
                    int absBackX = backX >= 0 ? backX : -backX;
                    int absBackY = backY >= 0 ? backY : -backY;
                    int cutX;
                    int cutY;
                    if (absBackX >= absBackY) {
                        cutX = backX + (backX >= 0 ? -shorten : shorten);
                        int ratio = absBackY * shorten / absBackX;
                        cutY = backY + (backY >= 0 ? -ratio : ratio);
                    } else {
                        cutY = backY + (backY >= 0 ? -shorten : shorten);
                        int ratio = absBackX * shorten / absBackY;
                        cutX = backX + (backX >= 0 ? -ratio : ratio);
                    }
                    this.tipX = this.anchorX + cutX;
                    this.tipY = this.anchorY + cutY;
                }
            } else {
                // The old segment is the shorter one, so the tip is pushed 20 units further from
                // the anchor; on a forward move with a new piece over 56 units, it then moves 17
                // units toward the input.
                int distance = BASE_CHUNK + CORNER_RADIUS;
                int stepX = this.tipX - this.anchorX;
                int stepY = this.tipY - this.anchorY;
                int absX = stepX >= 0 ? stepX : -stepX;
                int absY = stepY >= 0 ? stepY : -stepY;
                int newX;
                int newY;
                if (absX >= absY) {
                    newX = stepX + (stepX >= 0 ? distance : -distance);
                    int ratio = (absY * distance + CORNER_RADIUS) / absX;
                    newY = stepY + (stepY >= 0 ? ratio : -ratio);
                } else {
                    newY = stepY + (stepY >= 0 ? distance : -distance);
                    int ratio = (absX * distance + CORNER_RADIUS) / absY;
                    newX = stepX + (stepX >= 0 ? ratio : -ratio);
                }
                this.tipX = this.anchorX + newX;
                this.tipY = this.anchorY + newY;
                if (forward != 0 && chunk > ARC_LEN << 1) {
                    int shorten = BASE_CHUNK + 1;
                    int backX = inputX - this.tipX;
                    int backY = inputY - this.tipY;
                    int absBackX = backX >= 0 ? backX : -backX;
                    int absBackY = backY >= 0 ? backY : -backY;
                    int cutX;
                    int cutY;
                    if (absBackX >= absBackY) {
                        cutX = backX + (backX >= 0 ? -shorten : shorten);
                        int ratio = absBackY * shorten / absBackX;
                        cutY = backY + (backY >= 0 ? -ratio : ratio);
                    } else {
                        cutY = backY + (backY >= 0 ? -shorten : shorten);
                        int ratio = absBackX * shorten / absBackY;
                        cutX = backX + (backX >= 0 ? -ratio : ratio);
                    }
                    this.tipX = inputX - cutX;
                    this.tipY = inputY - cutY;
                }
            }
            int restX = inputX - this.tipX;
            int restY = inputY - this.tipY;
            int restLength = FixedMath.sqrtInt((restX * restX >> 2) + (restY * restY >> 2)) << 1;
            int segX = this.tipX - this.anchorX;
            int segY = this.tipY - this.anchorY;
            int segLength;
            // The shift stands only if both pieces end up longer than ARC_LEN; the tip offsets are
            // then rebuilt while leftX and rightX at the anchor stay. Otherwise the tip is
            // restored, and restLength -1 sends the point to jumpTo.
            if ((segLength = FixedMath.sqrtInt((segX * segX >> 2) + (segY * segY >> 2)) << 1) > ARC_LEN
                    && restLength > ARC_LEN) {
                this.segmentLength = segLength;
                computeOffset(segX, segY, segLength, true);
            } else {
                this.tipX = savedX;
                this.tipY = savedY;
                restLength = -1;
            }
            chunk = restLength;
            if (restLength <= 0) {
                jumpTo(inputX, inputY);
                return true;
            }
            // Direction, move and forward are recomputed because the tip has moved.
            dirX = this.tipX - this.anchorX;
            dirY = this.tipY - this.anchorY;
            moveDX = inputX - this.tipX;
            moveDY = inputY - this.tipY;
            forward = dirX * moveDX + dirY * moveDY >= 0 ? 1 : 0;
        }

        // Turn between the last segment and the new one (scaled unit vectors, cross product).
        int dirNX = (dirX << 5) / this.segmentLength;
        // Both directions become vectors of length about 32, so turn is their cross product with
        // 1024 for a right angle: direction (50, 0) and move (0, 50) give 0 * 0 - 32 * 32 = -1024.
        // The limits 25, 250, 500 and 750 use this scale.
        int dirNY = (dirY << 5) / this.segmentLength;
        int turn;
        int absTurn = (turn = (moveDX << 5) / chunk * dirNY - dirNX * ((moveDY << 5) / chunk)) < 0 ? -turn : turn;
        int skipJoin = 0;
        int crossJoin = 0;
        int sharpTurn = 0;
        if (forward != 0) {
            // A straight forward move never joins. A slight turn skips the join only if the move
            // is shorter than the width, bends the same way as the last join and no such skip
            // happened since it, which allows one skip per join.
            if (absTurn == 0) {
                skipJoin = 1;
            } else if (absTurn < 25) {
                if (this.turnDir < 1 && chunk < this.nativeChunk && turn * this.lastTurn >= 0) {
                    skipJoin = 1;
                    this.turnDir++;
                }
            } else if (absTurn > 500) {
                sharpTurn = 1;
            }
        } else {
            // Backward moves are always sharp and use the crossing join below 750. A backward move
            // no longer than the width only stretches the segment with forceResample; otherwise
            // moveTo returns false, the only path that does.
            sharpTurn = 1;
            if (absTurn < 750) {
                crossJoin = 1;
            }
            if (chunk <= this.nativeChunk) {
                if (forceResample) {
                    jumpTo(inputX, inputY);
                    return true;
                }
                return false;
            }
        }

        // A join needs both pieces longer than ARC_LEN; otherwise the point only stretches the
        // current segment.
        if (skipJoin == 0 && chunk > ARC_LEN && this.segmentLength > ARC_LEN) {
            // With false, computeOffset leaves vox, voy and the stored tip points alone, so the
            // old offsets stay available for averaging and crossing tests.
            computeOffset(moveDX, moveDY, chunk, false);
            int offsetX = this.uix;
            int offsetY = this.viy;
            int newLeftX = this.tipX + offsetX;
            int newRightX = this.tipX - offsetX;
            int newLeftY = this.tipY + offsetY;
            int newRightY = this.tipY - offsetY;
            int newLeftTipX = inputX + offsetX;
            int newRightTipX = inputX - offsetX;
            int newLeftTipY = inputY + offsetY;
            int newRightTipY = inputY - offsetY;
            int joinX;
            int joinY;
            if (turn > 0) {
                joinX = newLeftTipX - this.leftTipX;
                joinY = newLeftTipY - this.leftTipY;
            } else {
                joinX = newRightTipX - this.rightTipX;
                joinY = newRightTipY - this.rightTipY;
            }
            if (crossJoin == 0 || sharpTurn == 0) {
                // Average the old and new offsets, keeping at least half the stroke width.
                joinX = offsetX + this.vox >> 1;
                joinY = offsetY + this.voy >> 1;
                int joinLengthSq = joinX * joinX + joinY * joinY;
                int minLength;
                int minLengthSq;
                // With nativeChunk 32 the minimum is 17, squared 289; a join of (10, 0) has square
                // 100 and becomes 10 * 289 / 101 = 28.
                if ((minLengthSq = (minLength = (this.nativeChunk >> 1) + 1) * minLength) > joinLengthSq) {
                    joinX = joinX * minLengthSq / (joinLengthSq + 1);
                    joinY = joinY * minLengthSq / (joinLengthSq + 1);
                }
            }

            if (turn > 0) {
                if (crossJoin == 1) {
                    // A crossing join tests whether the new left line crosses the old left edge.
                    // If it does, the new side starts at the crossing point; if not, crossJoin 2
                    // keeps the old side to its tip and bridges to the new start with its own edge
                    // tag.
                    if (segmentCrosses(newLeftX, newLeftY, newLeftTipX, newLeftTipY, true)) {
                        newLeftX = this.uix;
                        newLeftY = this.viy;
                    } else {
                        crossJoin = 2;
                    }
                } else {
                    newLeftX = this.tipX + joinX;
                    newLeftY = this.tipY + joinY;
                    // For a turn above 250, a piece no longer than the width and a join vector
                    // longer than the piece, the new left end point collapses onto its start.
                    if (absTurn > 250 && chunk <= this.nativeChunk && joinX * joinX + joinY * joinY > chunk * chunk) {
                        newLeftTipX = newLeftX;
                        newLeftTipY = newLeftY;
                    }
                }
                if (crossJoin == 2) {
                    this.polyRasterizer.addEdge(this.leftX, this.leftY, this.leftTipX, this.leftTipY, 512);
                    this.polyRasterizer.addEdge(this.leftTipX, this.leftTipY, newLeftX, newLeftY, 8704);
                } else {
                    // Only the old segment's side edges are emitted; the new ones wait in the
                    // fields until the next join or the end call.
                    this.polyRasterizer.addEdge(this.leftX, this.leftY, newLeftX, newLeftY, 512);
                }
                // Without a sharp turn, the right side mirrors the join through the tip. With one,
                // the old right side runs to its own tip and a bridging edge reaches the new
                // start.
                if (sharpTurn == 0) {
                    newRightX = this.tipX - joinX;
                    newRightY = this.tipY - joinY;
                    this.polyRasterizer.addEdge(this.rightX, this.rightY, newRightX, newRightY, 768);
                } else {
                    this.polyRasterizer.addEdge(this.rightX, this.rightY, this.rightTipX, this.rightTipY, 768);
                    // When needsSubdivision reports true with limit 49, the bridge gets a middle
                    // point. It is the gap's midpoint shifted by a quarter of the gap turned 90
                    // degrees, with 8 per axis set against that axis's shift.
                    if (this.polyRasterizer.needsSubdivision(this.rightTipX, this.rightTipY, newRightX, newRightY, JOIN_SUBDIV_LIMIT)) {
                        int halfDy = this.rightTipY - newRightY + 1 >> 1;
                        int pushX = halfDy < 0 ? BASE_CHUNK : -BASE_CHUNK;
                        int midX = this.rightTipX + newRightX + (halfDy + pushX) >> 1;
                        int halfDx = newRightX - this.rightTipX + 1 >> 1;
                        int pushY = halfDx < 0 ? BASE_CHUNK : -BASE_CHUNK;
                        int midY = this.rightTipY + newRightY + (halfDx + pushY) >> 1;
                        this.polyRasterizer.addEdge(this.rightTipX, this.rightTipY, midX, midY, 768);
                        this.polyRasterizer.addEdge(midX, midY, newRightX, newRightY, 768);
                    } else {
                        this.polyRasterizer.addEdge(this.rightTipX, this.rightTipY, newRightX, newRightY, 768);
                    }
                }
            } else {
                // Mirror case for a turn that is not positive: the right side gets the crossing or
                // mitred join and the left side the plain or bridged one.
                if (crossJoin == 1) {
                    if (segmentCrosses(newRightX, newRightY, newRightTipX, newRightTipY, false)) {
                        newRightX = this.uix;
                        newRightY = this.viy;
                    } else {
                        crossJoin = 2;
                    }
                } else {
                    newRightX = this.tipX - joinX;
                    newRightY = this.tipY - joinY;
                    if (absTurn > 250 && chunk <= this.nativeChunk && joinX * joinX + joinY * joinY > chunk * chunk) {
                        newRightTipX = newRightX;
                        newRightTipY = newRightY;
                    }
                }
                if (crossJoin == 2) {
                    this.polyRasterizer.addEdge(this.rightX, this.rightY, this.rightTipX, this.rightTipY, 768);
                    this.polyRasterizer.addEdge(this.rightTipX, this.rightTipY, newRightX, newRightY, 8960);
                } else {
                    this.polyRasterizer.addEdge(this.rightX, this.rightY, newRightX, newRightY, 768);
                }
                if (sharpTurn == 0) {
                    newLeftX = this.tipX + joinX;
                    newLeftY = this.tipY + joinY;
                    this.polyRasterizer.addEdge(this.leftX, this.leftY, newLeftX, newLeftY, 512);
                } else {
                    this.polyRasterizer.addEdge(this.leftX, this.leftY, this.leftTipX, this.leftTipY, 512);
                    if (this.polyRasterizer.needsSubdivision(this.leftTipX, this.leftTipY, newLeftX, newLeftY, JOIN_SUBDIV_LIMIT)) {
                        int halfDy = newLeftY - this.leftTipY + 1 >> 1;
                        int pushX = halfDy < 0 ? BASE_CHUNK : -BASE_CHUNK;
                        int midX = this.leftTipX + newLeftX + (halfDy + pushX) >> 1;
                        int halfDx = this.leftTipX - newLeftX + 1 >> 1;
                        int pushY = halfDx < 0 ? BASE_CHUNK : -BASE_CHUNK;
                        int midY = this.leftTipY + newLeftY + (halfDx + pushY) >> 1;
                        this.polyRasterizer.addEdge(this.leftTipX, this.leftTipY, midX, midY, 512);
                        this.polyRasterizer.addEdge(midX, midY, newLeftX, newLeftY, 512);
                    } else {
                        this.polyRasterizer.addEdge(this.leftTipX, this.leftTipY, newLeftX, newLeftY, 512);
                    }
                }
            }

            // The new piece becomes the current segment: the old tip becomes the anchor, the input
            // becomes the tip, and the new side points and offset replace the old ones.
            this.vox = offsetX;
            this.voy = offsetY;
            this.anchorX = this.tipX;
            this.anchorY = this.tipY;
            this.tipX = inputX;
            this.tipY = inputY;
            this.leftX = newLeftX;
            this.leftY = newLeftY;
            this.leftTipX = newLeftTipX;
            this.leftTipY = newLeftTipY;
            this.rightX = newRightX;
            this.rightY = newRightY;
            this.rightTipX = newRightTipX;
            this.rightTipY = newRightTipY;
            this.segmentLength = chunk;
            this.lastTurn = turn;
            this.segmentCount++;
            // Reset so the next slight turn may skip one join again.
            this.turnDir = 0;
            return true;
        }
        jumpTo(inputX, inputY);
        return true;
    }

    private void computeOffset(int dirX, int dirY, int len, boolean updateBase)
    {
        // Perpendicular of the direction, scaled to the stroke width and rounded away from zero
        int denom = len << 1;
        // The direction is turned by 90 degrees, scaled to half of nativeChunk, rounded and pushed
        // one unit away from zero. Direction (0, 50), length 50 and nativeChunk 32 give (50 * 32 +
        // 50) / 100 = 16, pushed to 17, and 0 on the other axis.
        uix = (dirY * nativeChunk + (denom >> 1)) / denom;
        viy = -(dirX * nativeChunk + (denom >> 1)) / denom;
        if(uix < 0)
            uix--;
        else
        if(uix > 0)
            uix++;
        if(viy < 0)
            viy--;
        else
        if(viy > 0)
            viy++;
        // With updateBase, the result becomes the current offset and places both side points
        // around the tip; without it, only uix and viy change.
        if(updateBase)
        {
            vox = uix;
            voy = viy;
            leftTipX = tipX + vox;
            rightTipX = tipX - vox;
            leftTipY = tipY + voy;
            rightTipY = tipY - voy;
        }
    }

    /**
     * Stretches the current segment so its tip is the given point, keeping the anchor and its side
     * points; a point within 16 units of the anchor changes nothing.
     */
    private void jumpTo(int x, int y)
    {
        int base_dx = x - anchorX;
        int base_dy = y - anchorY;
        int base_len;
        if((base_len = FixedMath.sqrtInt((base_dx * base_dx >> 2) + (base_dy * base_dy >> 2)) << 1) > BASE_CHUNK)
        {
            segmentLength = base_len;
            tipX = x;
            tipY = y;
            computeOffset(base_dx, base_dy, base_len, true);
        }
    }

    /**
     * Tests whether the segment from (x0, y0) to (x1, y1) crosses the stored left or right side
     * edge, and on a crossing writes the crossing point to uix and viy.
     */
    private boolean segmentCrosses(int x0, int y0, int x1, int y1, boolean left)
    {
        boolean cross = true;
        int side_a0 = 0;
        int side_a1 = 0;
        int side_a2 = 0;
        // Coordinates drop 2 bits so the products in the line equations stay smaller.
        int shift = DEFAULT_FIXED_BITS - 2;
        int rx0;
        int ry0;
        int rx1;
        int ry1;
        if(left)
        {
            rx0 = leftX >> shift;
            ry0 = leftY >> shift;
            rx1 = leftTipX >> shift;
            ry1 = leftTipY >> shift;
        } else
        {
            rx0 = rightX >> shift;
            ry0 = rightY >> shift;
            rx1 = rightTipX >> shift;
            ry1 = rightTipY >> shift;
        }
        x0 >>= shift;
        y0 >>= shift;
        x1 >>= shift;
        y1 >>= shift;
        // The reference edge becomes the line lx * x + ly * y + lc; both candidate ends on the
        // same side means no crossing, and exactly 0 counts with the negative side.
        int lx = ry0 - ry1;
        int ly = rx1 - rx0;
        int lc = -(rx0 * lx + ry0 * ly);
        if((lx * x0 + ly * y0 + lc > 0) == (lx * x1 + ly * y1 + lc > 0))
            cross = false;
        if(cross)
        {
            // The same test with the roles swapped.
            side_a0 = y0 - y1;
            side_a1 = x1 - x0;
            side_a2 = -(x0 * side_a0 + y0 * side_a1);
            if((side_a0 * rx0 + side_a1 * ry0 + side_a2 > 0) == (side_a0 * rx1 + side_a1 * ry1 + side_a2 > 0))
                cross = false;
        }
        if(cross)
        {
            // Intersection point of both lines, back in the unshifted scale
            long scale;
            // Cramer's rule: scale is 2^30 divided by the determinant, and shifting right by 28
            // removes that 2^30 and restores the 2 dropped bits, with 32768 added for rounding.
            uix = (int)((scale = 1073741824L / (lx * side_a1 - side_a0 * ly)) * (side_a2 * ly - lc * side_a1) + 32768L >>  30-shift);
            viy = (int)(scale * (lc * side_a0 - side_a2 * lx) + 32768L >>  30-shift);
        }
        return cross;
    }

    /**
     * Opens the stroke only if the point is at least PRUNE_RADIUS (4 input units) from the anchor
     * and returns false otherwise; segmentLength and the turn state are written even when it
     * refuses.
     */
    final boolean beginStroke(int x, int y)
    {
        lastTurn = 0;
        turnDir = 0;
        int absEndX = x << INPUT_SHIFT;
        int absEndY = y << INPUT_SHIFT;
        int d = absEndX - anchorX;
        int e = absEndY - anchorY;
        segmentLength = FixedMath.sqrtInt((d * d >> 2) + (e * e >> 2)) << 1;
        if(segmentLength < PRUNE_RADIUS)
            return false;
        segmentCount++;
        tipY = absEndY;
        tipX = absEndX;
        computeOffset(d, e, segmentLength, true);
        leftX = anchorX + vox;
        rightX = anchorX - vox;
        leftY = anchorY + voy;
        rightY = anchorY - voy;
        // When needsSubdivision reports true with limit 25, the cap gets two corner points, half
        // an offset to each side and half an offset length behind the anchor, so three edges close
        // it instead of one.
        if(polyRasterizer.needsSubdivision(leftX, leftY, rightX, rightY, CAP_SUBDIV_LIMIT)) {
            // Rounded start cap
            int halfX = -(vox / 2);
            int halfY = -(voy / 2);
            int rightCapX = anchorX + halfX - halfY;
            int rightCapY = anchorY + halfY + halfX;
            int leftCapX = anchorX - halfX - halfY;
            int leftCapY = anchorY - halfY + halfX;
            polyRasterizer.addEdge(leftX, leftY, leftCapX, leftCapY, 4864);
            polyRasterizer.addEdge(rightX, rightY, rightCapX, rightCapY, 4608);
            polyRasterizer.addEdge(leftCapX, leftCapY, rightCapX, rightCapY, 4864);
        } else
        {
            polyRasterizer.addEdge(leftX, leftY, rightX, rightY, 4864);
        }
        return true;
    }

    /**
     * Emits the pending side edges of the current segment and closes them at the tip; does nothing
     * while segmentLength is 0 or less, as after construction.
     */
    final void drawFrame()
    {
        if(segmentLength <= 0)
            return;
        
        polyRasterizer.addEdge(leftX, leftY, leftTipX, leftTipY, 512);
        polyRasterizer.addEdge(rightX, rightY, rightTipX, rightTipY, 768);
        // Same corner scheme as the start cap, with the corners half an offset length beyond the
        // tip.
        if (polyRasterizer.needsSubdivision(leftTipX, leftTipY, rightTipX, rightTipY, CAP_SUBDIV_LIMIT)) {
            // Rounded end cap
            int halfX = vox / 2;
            int halfY = voy / 2;
            int leftCapX = tipX + halfX - halfY;
            int leftCapY = tipY + halfY + halfX;
            int rightCapX = tipX - halfX - halfY;
            int rightCapY = tipY - halfY + halfX;
            polyRasterizer.addEdge(leftTipX, leftTipY, leftCapX, leftCapY, 4608);
            polyRasterizer.addEdge(rightTipX, rightTipY, rightCapX, rightCapY, 4864);
            polyRasterizer.addEdge(leftCapX, leftCapY, rightCapX, rightCapY, 4608);
            return;
        }
        polyRasterizer.addEdge(leftTipX, leftTipY, rightTipX, rightTipY, 4608);
    }

    /**
     * Ends the stroke with an arrowhead: both sides run to their tip points, out to barbs and on
     * to a point past the tip.
     */
    final void drawSteer(int width, int length, boolean stretchVertical)
    {
        if(segmentLength <= 0)
            return;
        int extend = length << DEFAULT_FIXED_BITS;
        int spread = width << DEFAULT_FIXED_BITS;
        polyRasterizer.addEdge(leftX, leftY, leftTipX, leftTipY, 512);
        polyRasterizer.addEdge(rightX, rightY, rightTipX, rightTipY, 768);
        int segX = tipX - anchorX;
        int segY = tipY - anchorY;
        int reach = segmentLength + extend;
        // A segment of (0, 160) with length 2 gives extend 32 and reach 192, plus 10 when
        // stretchVertical is set and the segment is mostly vertical, putting the point 202 units
        // from the anchor.
        if(stretchVertical && (segY < 0 ? -segY : segY) > (segX < 0 ? -segX : segX))
            reach += extend / 3;
        int pointX = anchorX + reach * segX / segmentLength;
        int pointY = anchorY + reach * segY / segmentLength;
        // Barbs sit half of spread across the segment: width 3 gives spread 48 and, for that
        // segment, sides of (24, 0).
        int sideX = segY * spread / segmentLength + 1 >> 1;
        int sideY = -segX * spread / segmentLength + 1 >> 1;
        int leftBarbX = tipX + sideX;
        int leftBarbY = tipY + sideY;
        polyRasterizer.addEdge(leftTipX, leftTipY, leftBarbX, leftBarbY, 512);
        polyRasterizer.addEdge(leftBarbX, leftBarbY, pointX, pointY, 512);
        int rightBarbX = tipX - sideX;
        int rightBarbY = tipY - sideY;
        polyRasterizer.addEdge(rightTipX, rightTipY, rightBarbX, rightBarbY, 768);
        polyRasterizer.addEdge(rightBarbX, rightBarbY, pointX, pointY, 768);
    }
}
