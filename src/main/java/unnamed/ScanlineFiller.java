/*
 * Turns outlines into filled, anti-aliased spans on a PixelCanvas. There are two ways in. In the
 * first, addPoint is followed by endPath or endPathAt, which pass points to a StrokeSmoother built
 * around this filler and then act on the edges collected while it draws. In the second,
 * beginSegment, lineTo and finish build a closed polygon directly. addEdge rounds fixed-point
 * coordinates to pixels, projects them when perspective is on, and keeps sloped edges in
 * activeEdges and horizontal ones in edgePool. sortActiveEdges then walks the rows downward and
 * pairs edges into spans drawn by emitSpan. Both arrays hold reused Edge objects, so prepare must
 * run after construction or trim before any edge is added.
 */
package unnamed;

final class ScanlineFiller {
    /**
     * Added to each fixed-point coordinate in addEdge before the right shift by fixedShift, so it
     * sets where rounding to whole pixels falls.
     */
    private static int roundOffset = StrokeSmoother.HALF_CHUNK;
    /**
     * Number of fraction bits in coordinates given to addEdge and needsSubdivision; integer pixel
     * values are shifted left by this amount.
     */
    private static int fixedShift = StrokeSmoother.DEFAULT_FIXED_BITS;
    private int clipX0;
    private int clipX1;
    private int clipY0;
    private int clipY1;
    /**
     * Clip width in fixed point; half of it is the horizontal centre used by the perspective
     * projection.
     */
    private int clipWidth;
    private PixelCanvas sink;
    private StrokeSmoother tracer;
    /**
     * Sloped edges occupy indices 0 to activeCount-1; sortActiveEdges also needs the slot at
     * activeCount for its list terminator.
     */
    private Edge[] activeEdges;
    /**
     * Horizontal edges occupy indices 0 to pendingCount-1 and are drawn one row each by emitEdges.
     */
    private Edge[] edgePool;
    /**
     * Counts sloped edges added without the 0x2000 type bit; startPath and beginSegment reset it.
     */
    private int segmentCount;
    private int activeCount;
    private int pendingCount;
    /**
     * 1 for tracer paths, which pair edges by side nesting in sortActiveEdges; 0 for lineTo
     * polygons, which pair neighbouring edges.
     */
    private int fillMode;
    /**
     * For addPoint, 0 means no point yet, 1 means a start point was given, and 2 means the tracer
     * accepted a stroke; lineTo sets 2 and flushRun sets 1.
     */
    private int phase;
    /**
     * The four view values are stored in fixed point; viewX is subtracted from y coordinates and
     * viewY is added to projected y.
     */
    private int viewX;
    private int viewScale;
    private int viewDepth;
    private int viewY;
    private boolean perspective;
    /**
     * Holds the perspective flag that finish restores after beginSegment has switched projection
     * off.
     */
    private boolean savedPerspective;
    private boolean startAllowed = true;
    /**
     * Result of the last tracer call; false makes endPath and endPathAt retry the last point
     * before drawing.
     */
    private boolean lastResult = true;
    private boolean hasLast = false;
    private int lastX;
    int lastY;
    /**
     * Points accepted in the current lineTo polygon; 0 makes the next lineTo start a new polygon.
     */
    private int runLength;
    private int runStartX;
    private int runStartY;
    /**
     * minX and maxX hold the smallest endY and the largest startY among the added edges. endPath
     * uses them to discard paths outside the rows, and sortActiveEdges uses minX as the lowest row
     * to scan.
     */
    private int minX;
    private int maxX;
    /**
     * Row being scanned; emitSpan and computeSpanEnd draw on this row.
     */
    private int curY;
    /**
     * Edge filled by the latest addEdge call, or null when that call stored nothing.
     */
    private Edge currentEdge;

    ScanlineFiller(PixelCanvas sink) {
        this.sink = sink;
        this.clipX0 = 0;
        this.clipX1 = sink.maxX;
        this.clipY0 = 0;
        this.clipY1 = sink.maxY;
        // Subtraction binds tighter than the shift, so this is (clipX1 - clipX0) << fixedShift.
        this.clipWidth = this.clipX1 - this.clipX0 << fixedShift;
        this.tracer = new StrokeSmoother(this);
        this.minX = Integer.MAX_VALUE;
        // Starting at -Integer.MAX_VALUE means the first edge's startY always replaces this value,
        // as MAX_VALUE does for minX.
        this.maxX = -this.minX;
        this.phase = 0;
    }

    final void setPerspective(boolean on) {
        this.perspective = on;
    }

    final void setViewport(int x, int scale, int depth, int y, boolean tilted) {
        // Converted to fixed point so the values combine directly with edge coordinates in the
        // projection.
        this.viewX = x << fixedShift;
        this.viewScale = scale << fixedShift;
        this.viewDepth = depth << fixedShift;
        this.viewY = y << fixedShift;
        this.savedPerspective = tilted;
        this.perspective = tilted;
    }

    final void prepare() {
        // ensureCapacity allocates size+1 slots, so this gives at least 41 active slots and 11
        // pool slots.
        this.ensureCapacity(40, false);
        this.ensureCapacity(10, true);
        this.runLength = 0;
    }

    final void trim() {
        // Oversized arrays are dropped so that the next prepare allocates them again at the
        // default sizes; until then addEdge cannot run.
        if (this.activeEdges != null && this.activeEdges.length > 80) {
            this.activeEdges = null;
        }

        if (this.edgePool != null && this.edgePool.length > 40) {
            this.edgePool = null;
        }

        this.pendingCount = 0;
        this.activeCount = 0;
    }

    final void setStyle(int width, int alpha, int style) {
        this.fillMode = 1;
        this.lastResult = true;
        this.hasLast = false;
        this.phase = 0;
        this.pendingCount = 0;
        this.activeCount = 0;
        // A count of -1 means no tracer segments; endPath only draws when the count is above 0.
        this.tracer.segmentCount = -1;
        this.tracer.setSpeed(width);
        this.sink.setPaint(alpha, style);
    }

    final void beginStroke(int width, int alpha, int color) {
        this.fillMode = 0;
        this.lastResult = true;
        this.hasLast = false;
        this.phase = 0;
        this.pendingCount = 0;
        this.activeCount = 0;
        this.sink.setTintedPaint(width, alpha, color);
    }

    final void setClosed(boolean closed) {
        this.sink.setSoftEdges(false);
    }

    /**
     * Applies the same duplicate test as addPoint: false only for a repeat of the last accepted
     * point.
     */
    final boolean isNewPoint(int x, int y) {
        if (this.hasLast) {
            if (x == this.lastX && y == this.lastY) {
                return false;
            }

            return true;
        } else {
            return true;
        }
    }

    final void startPath(boolean cap) {
        this.fillMode = 1;
        this.startAllowed = true;
        this.segmentCount = 0;
        this.pendingCount = 0;
        this.activeCount = 0;
        this.lastResult = true;
        this.hasLast = false;
        this.phase = 0;
        this.tracer.segmentCount = -1;
        this.runLength = 0;
    }

    final void addPoint(int x, int y, boolean cap) {
        // A repeated point is ignored entirely and leaves phase and lastResult as they were.
        if (!this.hasLast || x != this.lastX || y != this.lastY) {
            boolean capped = cap && this.startAllowed;
            // The first point seeds the tracer. The second begins the stroke and moves on to phase
            // 2 only if the tracer accepts it; otherwise phase stays 1 and the next point retries
            // beginStroke. Later points go through moveTo.
            switch (this.phase) {
            case 0:
                this.tracer.startAt(x, y);
                this.phase = 1;
                this.lastResult = true;
                break;
            case 1:
                this.lastResult = this.tracer.beginStroke(x, y);
                if (this.lastResult) {
                    this.phase = 2;
                }
                break;
            default:
                this.lastResult = this.tracer.moveTo(x, y, capped);
            }

            this.lastX = x;
            this.lastY = y;
            this.hasLast = true;
        }
    }

    final void endPath() {
        if (this.fillMode == 1) {
            // If the tracer rejected the last point, it is retried once, as a capped moveTo or as
            // beginStroke, before anything is drawn.
            if (this.phase > 0 && !this.lastResult) {
                if (this.phase > 1) {
                    this.lastResult = this.tracer.moveTo(this.lastX, this.lastY, true);
                } else {
                    this.lastResult = this.tracer.beginStroke(this.lastX, this.lastY);
                    if (this.lastResult) {
                        this.phase = 2;
                    }
                }
            }

            // Drawing happens only for a begun stroke with tracer segments; otherwise every edge
            // collected is discarded.
            if (this.phase == 2 && this.tracer.segmentCount > 0) {
                this.tracer.drawFrame();
                // If the smallest endY lies beyond clipY1, or the largest startY is below 0, no
                // edge reaches a visible row, so both lists are emptied.
                if (this.minX > this.clipY1 || this.maxX < 0) {
                    this.pendingCount = 0;
                    this.activeCount = 0;
                }
            } else {
                this.pendingCount = 0;
                this.activeCount = 0;
            }

            // Horizontal edges are drawn directly; sortActiveEdges then scan-converts the sloped
            // edges and needs at least two to form a span.
            if (this.pendingCount > 0) {
                this.emitEdges();
            }

            if (this.activeCount > 1) {
                this.sortActiveEdges();
            }
        }

        // Resetting here leaves the next path at phase 0 with empty lists and initial extents,
        // whichever branch ran.
        this.pendingCount = 0;
        this.activeCount = 0;
        this.hasLast = false;
        this.lastResult = true;
        this.phase = 0;
        this.tracer.segmentCount = -1;
        this.minX = Integer.MAX_VALUE;
        this.maxX = -this.minX;
    }

    /**
     * Same sequence as endPath, except the tracer finishes through drawSteer with the given point
     * and the current perspective flag.
     */
    final void endPathAt(int x, int y) {
        if (this.fillMode == 1) {
            if (this.phase > 0 && !this.lastResult) {
                if (this.phase > 1) {
                    this.lastResult = this.tracer.moveTo(this.lastX, this.lastY, true);
                } else {
                    this.lastResult = this.tracer.beginStroke(this.lastX, this.lastY);
                    if (this.lastResult) {
                        this.phase = 2;
                    }
                }
            }

            if (this.phase == 2 && this.tracer.segmentCount > 0) {
                this.tracer.drawSteer(x, y, this.perspective);
                if (this.minX > this.clipY1 || this.maxX < 0) {
                    this.pendingCount = 0;
                    this.activeCount = 0;
                }
            } else {
                this.pendingCount = 0;
                this.activeCount = 0;
            }

            if (this.pendingCount > 0) {
                this.emitEdges();
            }

            if (this.activeCount > 1) {
                this.sortActiveEdges();
            }
        }

        this.pendingCount = 0;
        this.activeCount = 0;
        this.hasLast = false;
        this.lastResult = true;
        this.phase = 0;
        this.tracer.segmentCount = -1;
        this.minX = Integer.MAX_VALUE;
        this.maxX = -this.minX;
    }

    final void beginSegment(int initialCapacity, boolean flushPrevious) {
        this.fillMode = 0;
        // The floor of 40 means the active array always has at least 41 slots. Perspective is
        // switched off so polygon edges are not projected, and finish restores it.
        if (initialCapacity < 40) {
            initialCapacity = 40;
        }

        this.ensureCapacity(initialCapacity, false);
        this.hasLast = false;
        this.phase = 0;
        this.segmentCount = 0;
        this.pendingCount = 0;
        this.activeCount = 0;
        this.minX = Integer.MAX_VALUE;
        this.sink.setSoftEdges(false);
        this.savedPerspective = this.perspective;
        this.perspective = false;
        this.runLength = 0;
    }

    final void lineTo(int x, int y) {
        if (this.fillMode == 0) {
            // A non-positive runLength starts a new polygon: the point becomes both its start and
            // its last point, and no edge is added yet.
            if (this.runLength <= 0) {
                if (this.fillMode == 0) {
                    if (this.runLength > 2) {
                        this.flushRun();
                    }

                    this.runLength = 1;
                    this.runStartX = x;
                    this.lastX = x;
                    this.runStartY = y;
                    this.lastY = y;
                    this.phase = 2;
                    this.hasLast = true;
                }
            } else {
                // An edge is added only if the point moves more than one pixel sideways or any
                // amount vertically. For example, last (10,5) and new (11,5) give dx*dx = 1 and dy
                // = 0, so the point is skipped, lastX stays 10 and the next edge starts from
                // there. The +1 offsets are in fixed-point units, and type 256 sets no side or
                // special bits.
                int dx = x - this.lastX;
                int dy = y - this.lastY;
                if ((dx * dx > 1 || dy * dy > 0) && this.addEdge((this.lastX << fixedShift) + 1, (this.lastY << fixedShift) + 1,
                        (x << fixedShift) + 1, (y << fixedShift) + 1, 256)) {
                    // lastX and lastY only advance when addEdge accepts the edge, which with type
                    // 256 fails only when rounding collapses it to a point.
                    ++this.runLength;
                    this.lastX = x;
                    this.lastY = y;
                }
            }

            this.hasLast = true;
        }
    }

    private void flushRun() {
        // Closes the polygon with an edge back to its start once at least three points were
        // accepted and the end differs from the start; for example (0,0), (10,0), (10,10) gets the
        // closing edge (10,10) to (0,0).
        if (this.fillMode == 0 && this.runLength > 2 && (this.lastX != this.runStartX || this.lastY != this.runStartY)) {
            this.addEdge((this.lastX << fixedShift) + 1, (this.lastY << fixedShift) + 1,
                    (this.runStartX << fixedShift) + 1, (this.runStartY << fixedShift) + 1, 256);
        }

        this.hasLast = false;
        this.phase = 1;
        this.runLength = 0;
    }

    final void finish() {
        // Closes any open polygon first so its closing edge is part of the scan. Horizontal edges
        // are drawn only when sloped edges also existed.
        this.flushRun();
        if (this.activeCount > 1) {
            this.sortActiveEdges();
        }

        if (this.pendingCount > 0 && this.activeCount > 0) {
            this.emitEdges();
        }

        this.pendingCount = 0;
        this.activeCount = 0;
        this.phase = 0;
        this.perspective = this.savedPerspective;
    }

    /**
     * Squares the pixel length (fraction bits shifted off) and compares it with curve; for example
     * dx = 3 and dy = 4 give 25, which exceeds a curve of 16. Segments that are already short are
     * never projected.
     */
    final boolean needsSubdivision(int x1, int y1, int x2, int y2, int curve) {
        boolean subdivide = false;
        int dx = x2 - x1 >> fixedShift;
        int dy = y2 - y1 >> fixedShift;
        if (dx * dx + dy * dy > curve) {
            subdivide = true;
        }

        if (subdivide && this.perspective) {
            // compare the length again after projecting both points
            int halfWidth = this.clipWidth >> 1;
            // viewX acts as the y offset here, as in addEdge.
            int offsetY = this.viewX;
            int relX1 = x1 - halfWidth;
            int relX2 = x2 - halfWidth;
            int relY1 = y1 - offsetY;
            int relY2 = y2 - offsetY;
            int baseY = this.viewY;
            int depth1 = this.viewDepth - relY1;
            // A point's horizontal offset from centre is scaled by viewDepth / (viewDepth - relY),
            // so the offset grows as relY nears viewDepth. For example, viewDepth 100 and relY 50
            // double it. Projected y is viewY plus viewDepth * viewScale / (viewDepth - relY).
            int projX1 = halfWidth + this.viewDepth * relX1 / depth1;
            int projY1 = baseY + this.viewDepth * this.viewScale / depth1;
            int depth2 = this.viewDepth - relY2;
            int projX2 = halfWidth + this.viewDepth * relX2 / depth2;
            int projY2 = baseY + this.viewDepth * this.viewScale / depth2;
            int projDx = projX2 - projX1 >> fixedShift;
            int projDy = projY2 - projY1 >> fixedShift;
            // Subdivision is kept only if the projected segment is still longer than curve.
            if (projDx * projDx + projDy * projDy <= curve) {
                subdivide = false;
            }
        }

        return subdivide;
    }

    /**
     * Takes fixed-point endpoints. It returns false only for a zero-length or 0x2000-typed
     * horizontal edge, and true otherwise, even when a horizontal row falls outside the clip and
     * nothing is stored.
     */
    final boolean addEdge(int x1, int y1, int x2, int y2, int type) {
        this.currentEdge = null;
        if (this.perspective) {
            int halfWidth = this.clipWidth >> 1;
            int offsetY = this.viewX;
            int relX1 = x1 - halfWidth;
            int relX2 = x2 - halfWidth;
            y1 -= offsetY;
            y2 -= offsetY;
            offsetY = this.viewY;
            x1 = halfWidth + this.viewDepth * relX1 / (this.viewDepth - y1);
            y1 = offsetY + this.viewDepth * this.viewScale / (this.viewDepth - y1);
            x2 = halfWidth + this.viewDepth * relX2 / (this.viewDepth - y2);
            y2 = offsetY + this.viewDepth * this.viewScale / (this.viewDepth - y2);
        }

        // Each coordinate is rounded to whole pixels after any projection, so every later
        // comparison works in pixels.
        x1 = x1 + roundOffset >> fixedShift;
        x2 = x2 + roundOffset >> fixedShift;
        y1 = y1 + roundOffset >> fixedShift;
        y2 = y2 + roundOffset >> fixedShift;
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dy == 0) {
            if (dx == 0 || (type & 8192) != 0) {
                return false;
            }

            // horizontal edges are kept in a separate pool
            int left = x1;
            int right = x2;
            int row = y1;
            // A horizontal row is kept only when it lies strictly between clipY0 and clipY1.
            if (row < this.clipY1 && row > this.clipY0) {
                int poolSize = this.edgePool.length;
                int dirFlags = 0;
                // Side bits come from the 0xF00 bits of type and the run direction. With 768, a
                // left-to-right run gets 2 and a right-to-left run gets 1; 512 reverses this, and
                // other values get none. For example, type 768 with x1 = 3 and x2 = 9 gives 2.
                if ((type & 3840) == 768) {
                    if (right >= left) {
                        dirFlags = 2;
                    } else {
                        dirFlags = 1;
                    }
                } else if ((type & 3840) == 512) {
                    if (right >= left) {
                        dirFlags = 1;
                    } else {
                        dirFlags = 2;
                    }
                }

                if ((type & 4096) != 0) {
                    dirFlags |= 4;
                }

                // Endpoints are ordered so that the stored span always runs left to right.
                if (left > right) {
                    int swap = left;
                    left = right;
                    right = swap;
                }

                if (right >= left) {
                    // When full, the pool is grown to pendingCount + 5 slots.
                    if (this.pendingCount >= poolSize) {
                        this.ensureCapacity(this.pendingCount + 4, true);
                    }

                    // Pool slots hold reused Edge objects; setSpan and flags overwrite the
                    // previous contents.
                    this.currentEdge = this.edgePool[this.pendingCount++];
                    this.currentEdge.setSpan(left, row, right, row);
                    this.currentEdge.flags = dirFlags | type;
                }
            }
        } else {
            int edgeFlags = 0;
            // 0x2000-typed edges carry flag 8192 and are left out of segmentCount; only counted
            // edges map type bit 0x1000 to flag 4.
            if ((type & 0x2000) != 0) {
                edgeFlags |= 8192;
            } else {
                ++this.segmentCount;
                if ((type & 0x1000) != 0) {
                    edgeFlags |= 4;
                }
            }

            // The side bits depend on vertical direction. With 512, an upward edge (dy < 0) gets 1
            // and a downward one gets 2; 768 swaps them. For example, 512 with y1 = 20 and y2 = 5
            // gives 1. sortActiveEdges reads these bits as the edge's side.
            int direction = type & 3840;
            if (direction == 512) {
                edgeFlags |= dy < 0 ? 1 : 2;
            } else if (direction == 768) {
                edgeFlags |= dy < 0 ? 2 : 1;
            }

            int capacity = this.activeEdges.length;
            // When full, the active array grows to hold 16 more edges than the current count.
            if (this.activeCount >= capacity) {
                this.ensureCapacity(this.activeCount + 16, false);
            }

            this.currentEdge = this.activeEdges[this.activeCount++];
            this.currentEdge.setSpan(x1, y1, x2, y2);
            this.currentEdge.flags = edgeFlags | direction;
        }

        // Extents widen only from stored edges; a horizontal edge outside the clip rows leaves
        // them unchanged.
        if (this.currentEdge != null) {
            if (this.currentEdge.endY < this.minX) {
                this.minX = this.currentEdge.endY;
            }

            if (this.currentEdge.startY > this.maxX) {
                this.maxX = this.currentEdge.startY;
            }
        }

        return true;
    }

    /**
     * Ensures that the chosen array is longer than size, never shrinking it. A new array has
     * size+1 slots, keeps the old Edge objects and fills the new slots with new Edge(this). For
     * example, length 41 and size 45 give length 46, with slots 41 to 45 new.
     */
    private final void ensureCapacity(int size, boolean pool) {
        Edge[] old = pool ? this.edgePool : this.activeEdges;
        Edge[] grown = old;
        int index = 0;
        if (old == null || old.length <= size) {
            grown = new Edge[size + 1];
            if (old != null) {
                index = old.length;
                System.arraycopy(old, 0, grown, 0, index);
            }

            for (; index <= size; ++index) {
                grown[index] = new Edge(this);
            }
        }

        if (pool) {
            this.edgePool = grown;
        } else {
            this.activeEdges = grown;
        }

    }

    /**
     * Each pending horizontal edge is drawn on its startY row from xMin to xMax. Side bits 1 and 2
     * become 16 and 32, and bit 4 adds 256, the same values computeSpanEnd passes to drawSoftLine.
     */
    private final void emitEdges() {
        for (int i = 0; i < this.pendingCount; ++i) {
            Edge edge = this.edgePool[i];
            int flags = edge.flags;
            short row = edge.startY;
            int edgeFlags;
            if ((flags & 1) != 0) {
                edgeFlags = 16;
            } else if ((flags & 2) != 0) {
                edgeFlags = 32;
            } else {
                edgeFlags = 0;
            }

            if ((flags & 4) != 0) {
                edgeFlags |= 256;
            }

            this.sink.drawSoftVerticalEdge(row, edge.xMin, edge.xMax, 177, edgeFlags);
        }

    }

    /**
     * Performs the whole scan conversion of the sloped edges. It sorts them, links them into a
     * list, then steps curY down one row at a time, keeping the active edges ordered by crossing
     * position and drawing spans between pairs.
     */
    private final void sortActiveEdges() {
        ScanlineFiller filler = this;
        // Guarantees a free slot at index activeCount for the terminator.
        if (this.activeCount == filler.activeEdges.length) {
            filler.ensureCapacity(filler.activeCount + 1, false);
        }

        int count = filler.activeCount;

        // selection sort: highest start row first, then by x, then by sort key
        for (int i = 0; i < count - 1; ++i) {
            // With this order, edges appear in the order they become active as curY decreases.
            int best = i;

            for (int j = i + 1; j < count; ++j) {
                Edge current = filler.activeEdges[best];
                Edge candidate;
                if ((candidate = filler.activeEdges[j]).startY > current.startY) {
                    best = j;
                } else if (candidate.startY == current.startY) {
                    if (candidate.x < current.x) {
                        best = j;
                    } else if (candidate.x == current.x && candidate.sortKey < current.sortKey) {
                        best = j;
                    }
                }
            }

            if (i != best) {
                Edge swap = filler.activeEdges[i];
                filler.activeEdges[i] = filler.activeEdges[best];
                filler.activeEdges[best] = swap;
            }
        }

        // the slot after the last edge terminates the linked list
        Edge sentinel = filler.activeEdges[count];
        // startY and endY of -32767 make both advance loops below stop at the terminator at the
        // latest.
        sentinel.next = null;
        sentinel.flags = 0;
        sentinel.prevX = -1;
        sentinel.x = -1;
        sentinel.endY = -32767;
        sentinel.startY = -32767;

        for (int i = 0; i < count; ++i) {
            // Chains the edges in sorted order, so the last real edge points at the terminator.
            filler.activeEdges[i].next = filler.activeEdges[i + 1];
        }

        Edge end;
        Edge head = end = this.activeEdges[0];
        // Rows at or below clipY0 are never scanned; scanning starts one row below the highest
        // startY and ends at minX.
        if (this.minX <= this.clipY0) {
            this.minX = this.clipY0 + 1;
        }

        this.curY = head.startY - 1;

        while (this.curY >= this.minX) {
            // end moves past every edge that starts above the current row; because the list is
            // sorted by startY, all edges before end have started.
            for (; end.startY > this.curY; end = end.next) {
            }

            // head skips leading edges whose endY lies above the current row, so it lands on the
            // first edge that has not finished.
            for (; head.endY > this.curY; head = head.next) {
            }

            if (head != end) {
                // unlink edges that have already finished
                Edge lastKept = null;
                // The first kept edge is head itself. Each later kept edge is linked after the
                // previous kept one, so later traversals skip finished edges.
                for (Edge edge = head; edge != end; edge = edge.next) {
                    if (edge.endY <= this.curY) {
                        if (lastKept != null) {
                            lastKept.next = edge;
                        }

                        lastKept = edge;
                    }
                }

                if (lastKept != null) {
                    lastKept.next = end;
                }

                // advance every active edge to the current row
                for (Edge edge = head; edge != end; edge = edge.next) {
                    // Kind-2 edges move at most one pixel per row. A non-negative error adds xStep
                    // and moves x by dir, and a negative error adds xStepBack without moving.
                    // spanX is the leftmost of the old and new positions.
                    edge.prevX = edge.x;
                    edge.prevXFixed = edge.xFixed;
                    if (edge.kind == 2) {
                        if (edge.xFixed >= 0) {
                            edge.xFixed += edge.xStep;
                            edge.x += edge.dir;
                        } else {
                            edge.xFixed += edge.xStepBack;
                        }

                        edge.spanX = edge.dir < 0 ? edge.prevX : edge.x;
                    } else {
                        // Other edges step pixel by pixel while the error stays negative, then
                        // take one more pixel unless at the xMin or xMax limit. On the final row x
                        // is clamped to xMin or xMax + 1. spanX is the midpoint; for example x =
                        // 10 and newX = 14 give 12.
                        int error = edge.xFixed;
                        short stepBack = edge.xStepBack;
                        int newX = edge.x;
                        if (edge.dir < 0) {
                            int limit = edge.xMin + 1;

                            while (error < 0) {
                                error += stepBack;
                                --newX;
                            }

                            if (this.curY == edge.endY) {
                                if (newX > limit && error < 0) {
                                    error = 0;
                                }

                                newX = edge.xMin;
                            } else if (newX >= limit) {
                                --newX;
                            }

                            edge.spanX = (short) (newX + edge.x >> 1);
                        } else {
                            int limit = edge.xMax - 1;

                            while (error < 0) {
                                error += stepBack;
                                ++newX;
                            }

                            if (this.curY == edge.endY) {
                                if (newX < limit && error < 0) {
                                    error = 0;
                                }

                                newX = edge.xMax + 1;
                            } else if (newX <= limit) {
                                ++newX;
                            }

                            edge.spanX = (short) (newX + edge.x >> 1);
                        }

                        int nextError = error + edge.xStep;
                        edge.x = (short) newX;
                        edge.xFixed = (short) nextError;
                    }
                }

                // At least two active edges are needed. With exactly two, they are put in spanX
                // order (sortKey breaks ties), relinked if swapped, and drawn as one span.
                if (head.next != end) {
                    if (head.next.next == end) {
                        boolean swap = false;
                        Edge left = head;
                        Edge right;
                        if ((right = head.next).spanX < left.spanX) {
                            swap = true;
                        } else if (right.spanX == left.spanX && right.sortKey < left.sortKey) {
                            swap = true;
                        }

                        if (swap) {
                            left = right;
                            right = head;
                            head.next = head.next.next;
                            head = left;
                            left.next = right;
                            end = right.next;
                        }

                        if (this.curY < this.clipY1) {
                            this.emitSpan(left, right);
                        }
                    } else {
                        // bubble sort the active list by crossing position
                        Edge first = head;
                        // Passes repeat until one makes no swap. Each swap relinks before, edge
                        // and previous so the list stays intact, and first tracks the new head.
                        boolean swapped = true;
                        while (swapped) {
                            swapped = false;
                            Edge before = first;
                            Edge previous = first;
                            Edge following;
                            for (Edge edge = first.next; edge != end; edge = following) {
                                following = edge.next;
                                boolean outOfOrder = false;
                                if (edge.spanX < previous.spanX) {
                                    outOfOrder = true;
                                } else if (edge.spanX == previous.spanX && edge.sortKey < previous.sortKey) {
                                    outOfOrder = true;
                                }

                                if (outOfOrder) {
                                    if (first == previous) {
                                        first = edge;
                                    } else {
                                        before.next = edge;
                                    }

                                    previous.next = edge.next;
                                    edge.next = previous;
                                    swapped = true;
                                    before = edge;
                                } else {
                                    before = previous;
                                    previous = edge;
                                }
                            }
                        }

                        head = first;
                        // Fill mode 0 pairs the first and second edges, the third and fourth, and
                        // so on; a trailing odd edge is drawn with nothing.
                        if (this.fillMode == 0) {
                            for (Edge edge = first; edge != end && edge.next != end; edge = edge.next.next) {
                                if (this.curY < this.clipY1) {
                                    this.emitSpan(edge, edge.next);
                                }
                            }
                        } else {
                            // pair each edge with the matching edge of the opposite side
                            Edge following;
                            // Edges with the same side as left deepen the nesting and opposite
                            // sides close it, until the opposite edge at depth 0 becomes right.
                            // For sides A A B B, depth goes to 1 and back to 0, and the last B,
                            // being the final edge, is taken as right. Edges nested between left
                            // and right are covered by that span.
                            for (Edge edge = first; edge != null; edge = following) {
                                int depth = 0;
                                following = edge.next;
                                Edge left = edge;
                                // An edge with the 0x2000 flag trades places with its successor,
                                // and matching starts one level deep.
                                if ((edge.flags & 0x2000) != 0) {
                                    edge.next = following.next;
                                    following.next = edge;
                                    Edge swapEdge = following;
                                    following = left;
                                    left = swapEdge;
                                    depth = 1;
                                }

                                int side = left.flags & 3;
                                Edge right = null;
                                while (right == null && following != null && following != end) {
                                    Edge candidate = following;
                                    // following becomes null at the last edge before end, and that
                                    // last candidate is always taken as right, whatever the depth.
                                    following = following.next == end ? null : following.next;
                                    int candidateSide = candidate.flags & 3;
                                    if (following != null) {
                                        if (candidateSide == side) {
                                            ++depth;
                                        } else if (depth > 0) {
                                            --depth;
                                        } else {
                                            right = candidate;
                                        }
                                    } else {
                                        right = candidate;
                                    }

                                    if (right != null && this.curY < this.clipY1) {
                                        this.emitSpan(left, right);
                                    }
                                }

                                // Stops the outer loop when only one edge would remain, since it
                                // cannot form a pair.
                                if (following != null && following.next == end) {
                                    following = null;
                                }
                            }
                        }
                    }
                }
            }

            --this.curY;
        }
    }

    /**
     * Draws the span of row curY between two edges. A kind-2 edge contributes an alpha word to
     * drawSoftEdge: side flag 64 (left) or 128 (right), plus 256 when bit 4 is set, with coverage
     * in bits 16 and up. Other edges draw their partly covered pixels through computeSpanEnd and
     * leave their alpha at 0. The solid interior is filled last.
     */
    private final void emitSpan(Edge left, Edge right) {
        int leftAlpha = 0;
        int rightAlpha = 0;
        short rightX = right.x;
        // For a right edge moving left, prevX is its leftmost pixel on this row, which bounds the
        // left edge's soft run.
        if (right.dir < 0) {
            rightX = right.prevX;
        }

        int startX;
        int leftX;
        if (left.kind == 2) {
            startX = left.x;
            // Coverage is the error scaled by 256 over range; which error term is used depends on
            // whether the edge moves toward or away from the interior.
            int range = left.xStepBack - left.xStep + left.bias;
            int coverage;
            if (left.dir > 0) {
                coverage = (left.xFixed - left.xStep << 8) / range;
            } else if (left.dir < 0) {
                startX = left.prevX;
                coverage = (left.xStepBack - left.prevXFixed << 8) / range;
            } else {
                // An edge with dir 0 gets a fixed coverage of 167.
                coverage = 167;
            }

            int edgeFlags = 64;
            if ((left.flags & 4) != 0) {
                edgeFlags = 320;
            }

            leftAlpha = edgeFlags | coverage << 16;
            leftX = startX;
        } else {
            leftX = left.dir < 0 ? (int) left.prevX : (int) left.x;
            startX = this.computeSpanEnd(left, rightX + 1, true);
        }

        int endX;
        if (right.kind == 2) {
            endX = right.x;
            int range = right.xStepBack - right.xStep + right.bias;
            int coverage;
            if (right.dir > 0) {
                endX = right.prevX;
                coverage = (right.xStepBack - right.prevXFixed << 8) / range;
            } else if (right.dir < 0) {
                coverage = (right.xFixed - right.xStep << 8) / range;
            } else {
                coverage = 167;
            }

            int edgeFlags = 128;
            if ((right.flags & 4) != 0) {
                edgeFlags = 384;
            }

            rightAlpha = edgeFlags | coverage << 16;
        } else {
            endX = this.computeSpanEnd(right, leftX - 1, false);
        }

        // A soft edge whose pixel lies on or outside the clip bounds loses its alpha, so
        // drawSoftEdge is skipped when both are dropped.
        if (startX <= this.clipX0 || startX >= this.clipX1) {
            leftAlpha = 0;
        }

        if (endX <= this.clipX0 || endX >= this.clipX1) {
            rightAlpha = 0;
        }

        if (startX <= endX && (leftAlpha | rightAlpha) != 0) {
            this.sink.drawSoftEdge(this.curY, startX, leftAlpha, endX, rightAlpha);
        }

        // The interior excludes both edge pixels and is clamped inside the clip. For example,
        // startX 4, endX 10 and clip 0 to 320 fill pixels 5 to 9, while startX equal to endX fills
        // nothing.
        ++startX;
        --endX;
        if (startX <= this.clipX0) {
            startX = this.clipX0 + 1;
        }

        if (endX >= this.clipX1) {
            endX = this.clipX1 - 1;
        }

        if (endX >= startX) {
            this.sink.fillSpan(this.curY, startX, endX);
        }

    }

    /**
     * Draws, with drawSoftLine, the run of pixels the edge crosses on this row, from prevX to x,
     * with alpha interpolated along it. For a left edge, limit caps the run at the right edge's
     * pixel + 1; for a right edge, it raises the low bound to the left edge's pixel - 1. It
     * returns the pixel next to the interior fill.
     */
    private final int computeSpanEnd(Edge edge, int limit, boolean leftSide) {
        int low = this.clipX0 + 1;
        int high = this.clipX1 - 1;
        int range = edge.xStepBack - edge.xStep + edge.bias;
        int fromX = edge.prevX;
        int toX = edge.x;
        short prevFixed = edge.prevXFixed;
        int curFixed = edge.xFixed - edge.xStep;
        int width = (toX >= fromX ? toX - fromX : fromX - toX) + 1;
        int startAlpha;
        int endAlpha;
        int edgeFlags;
        int result;
        if (leftSide) {
            if (limit < high) {
                high = limit;
            }

            if (edge.dir > 0) {
                // The alpha at each end is an error term scaled by 256 over range. Which term is
                // used depends on the side and direction, so alpha falls toward the outside of the
                // shape.
                startAlpha = (edge.xStepBack - prevFixed << 8) / range;
                endAlpha = (edge.xStepBack - curFixed << 8) / range;
                edgeFlags = 16;
                result = toX - 1;
            } else {
                startAlpha = (prevFixed - edge.xStep << 8) / range;
                endAlpha = (curFixed - edge.xStep << 8) / range;
                edgeFlags = 32;
                result = fromX;
            }
        } else {
            if (limit > low) {
                low = limit;
            }

            if (edge.dir > 0) {
                startAlpha = (prevFixed - edge.xStep << 8) / range;
                endAlpha = (curFixed - edge.xStep << 8) / range;
                edgeFlags = 32;
                result = fromX;
            } else {
                startAlpha = (edge.xStepBack - prevFixed << 8) / range;
                endAlpha = (edge.xStepBack - curFixed << 8) / range;
                edgeFlags = 16;
                result = toX + 1;
            }
        }

        // The alpha step is spread over |toX - fromX| + 1 pixels; for example, 4 to 7 gives 4
        // pixels, and alphas 200 and 40 give a step of -40.
        int alphaStep = (endAlpha - startAlpha) / width;
        int spanLength;
        if (toX > fromX) {
            // Pixels cut off at the start advance startAlpha by one step each; for example fromX 2
            // and low 5 add three steps and start at 5.
            if (fromX < low) {
                startAlpha += (low - fromX) * alphaStep;
                fromX = low;
            }

            if (toX > high) {
                toX = high;
            }

            // A run that clipping empties, or a single-pixel run where fromX equals toX, draws
            // nothing.
            spanLength = toX > fromX ? toX - fromX : 0;
        } else if (fromX > toX) {
            if (toX < low) {
                toX = low;
            }

            if (fromX > high) {
                startAlpha += (fromX - high) * alphaStep;
                fromX = high;
            }

            spanLength = fromX > toX ? fromX - toX : 0;
        } else {
            spanLength = 0;
        }

        if (spanLength > 0) {
            if ((edge.flags & 4) != 0) {
                edgeFlags |= 256;
            }

            this.sink.drawSoftLine(this.curY, fromX, toX, startAlpha, alphaStep, edgeFlags);
        }

        // The result ignores clipping, and emitSpan clamps the fill afterward.
        return result;
    }

}
