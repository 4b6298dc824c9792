package app.route;

import app.location2.LocationItem;
import app.lookup.FixedMath;
import app.lookup.Margins;

import java.util.Vector;

/**
 * <p>Segment iterator that walks from a start node to an end node through a
 * {@link RouteSink}, plus static geometry helpers for packed coordinates.
 *
 * <p>Iteration protocol: hasNext() -> getStart()/getEnd() -> advance()
 * getStart()/getEnd() return -1 when the current node is not the first/last one.
 *
 * @see RouteState
 */
public class RouteWalker implements SegmentIterator {

        /** Origin offset of projected coordinates. */
        private static final int OFFSET = 16777216;

        // --- Data fields ---
        private int current;
        private int startNode;
        private int startValue;
        private int endNode;
        private int endValue;

        private RouteSink view;

        /**
         * Constructor that sets parameters and normalizes.
         *
         * <p>When start and end node are the same, startValue &lt;= endValue is guaranteed.
         */
        public RouteWalker(RouteSink sink, int startIdx, int startSub, int endIdx, int endSub) {
            this.view = sink;
            this.startNode = startIdx;
            this.startValue = startSub;
            this.endNode = endIdx;
            this.endValue = endSub;

            // Normalize: guarantee start <= end
            if (startNode == endNode) {
                // Same index, guarantee startValue <= endValue
                if (startValue > endValue) {
                    int tmp = endValue;
                    endValue = startValue;
                    startValue = tmp;
                }
            }

            // A startNode of 0 gives an empty walk, because hasNext tests for 0.
            this.current = startNode;
        }

        /**
         * Returns true while the walk has a current node.
         */
        public final boolean hasNext() {
            // Node 0 marks the end of the walk.
            return this.current != 0;
        }

        /**
         * Moves to the next node; ends the walk at the end node or when the sink
         * reports the current node as allowed.
         */
        public final void advance() {
            // The end node is still visited, since the walk stops only after it has been current.
            // Do not call advance once hasNext is false, because view is cleared here.
            if (this.current == this.endNode ||
                    this.view.isAllowed(this.current)) {
                this.current = 0;
                this.view = null;
            } else {
                // A result of 0 from the sink ends the walk at the next hasNext().
                this.current = this.view.readUnsigned(this.current);
            }
        }

        /**
         * Returns the current node.
         */
        public final int getCurrent() {
            return this.current;
        }

        /**
         * Returns the end value, or -1 if the current node is not the end node.
         */
        public final int getEnd() {
            return this.current == this.endNode ? this.endValue : -1;
        }

        /**
         * Returns the start value, or -1 if the current node is not the start node.
         */
        public final int getStart() {
            return this.current == this.startNode ? this.startValue : -1;
        }

        /**
         * Leaves view null and current 0, so hasNext() is false and only the static helpers apply.
         */
        public RouteWalker() {
        }


        // ==================================================================
        // Segment proximity
        // ==================================================================

        /**
         * Squared distance from point to nearest point on segment, in integer units.
         *
         * <p>If A == B (degenerate segment), returns squared distance to A.
         * Projection t = dot(P-A, B-A) / |B-A|^2. If t &lt; 0, nearest is A;
         * if t &gt; 1, nearest is B; otherwise perpendicular projection onto segment.
         *
         * @return Squared integer distance from P to the nearest point on segment AB.
         */
        public static int segmentDistance(int pointX, int pointY, int segStartX, int segStartY,
                                          int segEndX, int segEndY) {
            long result;
            if (segStartX == segEndX && segStartY == segEndY) {
                // Degenerate segment — distance to the single point
                long dx = segStartX - pointX;
                long dy = segStartY - pointY;
                result = dx * dx + dy * dy;
            } else {
                // t = dot(P - A, B - A); clamp to [0, |B-A|^2]
                long t = (segStartX - pointX) * (segStartX - segEndX)
                        + (segStartY - pointY) * (segStartY - segEndY);
                // t below 0 means P lies behind A along AB.
                if (t < 0) {
                    // Nearest point is A
                    long dx = segStartX - pointX;
                    long dy = segStartY - pointY;
                    result = dx * dx + dy * dy;
                } else {
                    long segLenSq = (segStartX - segEndX) * (segStartX - segEndX)
                            + (segStartY - segEndY) * (segStartY - segEndY);
                    // t above |AB|^2 means the projection lies past B.
                    if (t > segLenSq) {
                        // Nearest point is B
                        long dx = segEndX - pointX;
                        long dy = segEndY - pointY;
                        result = dx * dx + dy * dy;
                    } else {
                        // Perpendicular foot on the infinite line through AB
                        long cross = (segStartX - pointX) * (segEndY - segStartY)
                                - (segEndX - segStartX) * (segStartY - pointY);
                        // cross^2 / |AB|^2 is the squared perpendicular distance, truncated. For
                        // A(0,0), B(4,0), P(2,3): cross = 12, and 144 / 16 = 9.
                        result = cross * cross / segLenSq;
                    }
                }
            }
            return (int) result;
        }

        // ==================================================================
        // Pure math utilities (no class state)
        // ==================================================================

        /**
         * Squared distance between two points (no sqrt).
         */
        public static long squaredDistance(int ax, int ay, int bx, int by) {
            long dx = ax - bx;
            long dy = ay - by;
            return dx * dx + dy * dy;
        }

        /**
         * Euclidean distance (sqrt of squaredDistance), as an integer.
         */
        public static int distance(int ax, int ay, int bx, int by) {
            long dx = ax - bx;
            long dy = ay - by;
            return FixedMath.sqrtLong(dx * dx + dy * dy);
        }

        /**
         * Bearing from point A to point B in degrees [0, 360).
         */
        public static int bearing(int ax, int ay, int bx, int by) {
            return angleOf(bx - ax, by - ay);
        }

        /**
         * Angle of a 2D vector in degrees [0, 360).
         * Returns 90 or 270 when dy is 0.
         */
        public static int angleOf(int dx, int dy) {
            // dy 0 is handled first because the ratio below divides by dy; the zero vector returns
            // 90.
            if (dy == 0) {
                return dx < 0 ? 270 : 90;
            }
            // The ratio is scaled by 100000, so dx 1, dy 1 passes 100000.
            int index = FixedMath.findTableIndex(dx * 100000 / dy);
            // dy < 0 adds 180, and dy > 0 with dx < 0 adds 360; the final step folds 360 and above
            // back down.
            if (dy < 0) {
                index += 180;
            } else if (dx < 0) {
                index += 360;
            }
            return index >= 360 ? index - 360 : index;
        }

        /**
         * Smallest absolute angular difference between two bearings, in [0, 180].
         * @return Unsigned degrees in [0, 180].
         */
        public static int angleDifference(int fromBearing, int toBearing) {
            // Expects bearings in [0, 360). 350 to 10 gives -340 + 360 = 20, and 10 to 350 gives
            // 360 - 340 = 20.
            int delta = toBearing - fromBearing;
            if (delta < 0) {
                if (delta < -180) {
                    delta += 360;
                } else {
                    delta = -delta;
                }
            } else if (delta > 180) {
                delta = 360 - delta;
            }
            return delta;
        }

        /**
         * Positive (clockwise) angle from fromBearing to toBearing.
         * @return Degrees; negative differences are shifted by 360.
         */
        public static int positiveAngleDelta(int fromBearing, int toBearing) {
            // 350 to 10 gives 20 and 10 to 350 gives 340; the result stays in [0, 360) when the
            // inputs do.
            int delta = toBearing - fromBearing;
            if (delta < 0) {
                delta += 360;
            }
            return delta;
        }

        /**
         * Length of the projection of point P onto segment AB, measured from A.
         *
         * <p>Computes dot(A-B, A-P). If negative, P is behind A (returns 0). Otherwise
         * divides by the length of AB, rounding; the result is capped at |AB|.
         *
         * @return Projected length in [0, |AB|], or 0 if the segment is degenerate or P is behind A.
         */
        public static int projectionFraction(int px, int py, int ax, int ay, int bx, int by) {
            // Checked first so the division below never uses a zero length.
            if (ax == bx && ay == by) return 0;

            // dot = dot(A - B, A - P); negative means P is behind A
            int dot = (ax - bx) * (ax - px) + (ay - by) * (ay - py);
            // A negative dot product means P lies behind A.
            if (dot < 0) return 0;

            long distSq = squaredDistance(ax, ay, bx, by);
            // dot of at least |AB|^2 means the projection reaches or passes B, so the result is
            // capped at |AB|.
            if (distSq <= dot) {
                return FixedMath.sqrtLong(distSq);
            }

            // Divide by the segment length, rounding to nearest
            int segLen = FixedMath.sqrtLong(distSq);
            // Rounded dot / |AB|. For A(0,0), B(10,0), P(4,5): dot 40, segLen 10, (40 + 5) / 10 = 4.
            return (dot + segLen / 2) / segLen;
        }

        /**
         * Walk a sequence of vertices until a target cumulative distance is reached.
         * Walks from vertex 0 toward vertex (count-1) when forward=true, or from
         * vertex (count-1) toward vertex 0 when forward=false.
         *
         * <p>Returns the index of the vertex where the accumulated distance meets or
         * exceeds the target. If the walk completes all vertices without reaching the
         * target, returns a negative value (negated total distance walked).
         * <p>Boundary: if result index is 0, returns 1; if result index is (count-1),
         * returns (count-2).
         *
         * @param xArray   Array of X vertex coordinates.
         * @param yArray   Array of Y vertex coordinates.
         * @param count    Number of vertices.
         * @param maxDist  Target cumulative distance (integer units).
         * @param forward  true = walk from index 0 upward; false = from index (count-1) downward.
         * @return Index of the vertex where cumulative distance >= maxDist, or a negative value
         *         representing -(total distance walked) if maxDist was never reached.
         */
        public static int walkToDistance(int[] xArray, int[] yArray, int count, int maxDist,
                                         boolean forward) {
            int accumulated = 0;
            int step;
            int from;
            int to;

            if (forward) {
                step = 1;
                from = 0;
                to = count - 1;
            } else {
                step = -1;
                from = count - 1;
                to = 0;
            }

            int i = from;
            // The loop stops once the running total exceeds maxDist or the last vertex is reached.
            // For x = 0, 10, 20, 30 with maxDist 15 it stops at index 2 with total 20.
            while (i != to && maxDist >= accumulated) {
                accumulated += distance(
                        xArray[i], yArray[i],
                        xArray[i + step], yArray[i + step]);
                i += step;
            }

            // With the same vertices and maxDist 40 this returns -30. When nothing was walked, as
            // with count 1, it returns 0 instead of a negative value.
            if (maxDist > accumulated) {
                return -accumulated;
            }

            int idx = i;
            // A forward walk never returns vertex 0 and a backward walk never returns vertex
            // count-1, the vertex it started from.
            if (forward) {
                if (idx == 0) idx++;
            } else {
                if (idx == count - 1) idx--;
            }
            return idx;
        }

        // ==================================================================
        // Geographic coordinate packing
        // ==================================================================
        //
        // Packed coordinates hold x in the high word and y in the low word.
        // Each component is clamped to [-6710886, 33554432].
        // Long.MIN_VALUE marks an invalid point (isValidPacked() checks this).

        /** Encode degrees * 1000000 lat/lon to a packed long coordinate word. */
        public static long encodeGeo(int latE6, int lonE6) {
            // x: scaled longitude
            int lonRound = lonE6 < 0 ? -500000 : 500000;
            // The rounding term takes the sign of its input, so values round away from zero
            // symmetrically; the same pattern repeats below.
            int x = (int) ((lonE6 * 932068L + lonRound) / 1000000L / 10L);

            // Latitude: Mercator projection via FixedMath.tan and FixedMath.ln
            int latRound = latE6 < 0 ? -500000 : 500000;
            long halfLat = ((latE6 * 17453292519L + latRound) / 1000000L >> 1) + 785398163397L;
            long latRad100M = ((halfLat + 5000L) / 10000L * 5729577951L + 5000L) / 10000L;
            long tanVal = FixedMath.cot((int) ((latRad100M + (latRad100M < 0L ? -500000 : 500000)) / 1000000L));

            long lnTan = FixedMath.ln(tanVal);

            long lnDegrees = (lnTan * 57295779L + (lnTan < 0L ? -500000 : 500000)) / 1000000L;
            long yRound = lnDegrees < 0L ? -1550000000L : 1550000000L;
            // The projected value is subtracted from OFFSET, so y falls as that value rises.
            int y = OFFSET - (int) ((lnDegrees / 116L * 335171550L + yRound) / 100000000L / 31L);

            // Both components are clamped, so out-of-range input saturates instead of wrapping.
            return packClamped(x + OFFSET, y);
        }

        /**
         * Inverse-project a packed coordinate back to a packed pair of
         * degrees * 1000000 values (longitude high word, latitude low word).
         */
        public static long reprojectPacked(long packed) {
            return reprojectPoint(packed >> 32, (long) (int) packed);
        }

        /**
         * Inverse-project raw projected x/y back to degrees * 1000000 lon/lat,
         * for callers that have x/y separately rather than a packed long.
         */
        public static long reprojectPoint(long projX, long projY) {
            long dx = projX - OFFSET;
            // Negated because encodeGeo stores OFFSET minus the projected value.
            long dy = -(projY - OFFSET);

            long lonScaled = dx * 1000000L;
            int lonRound = lonScaled < 0L ? -466034 : 466034;
            // The final * 10 makes lonE6 always a multiple of 10.
            int lonE6 = (int) ((lonScaled + lonRound) / 932068L) * 10;

            long latScaled = dy * 1000000L;
            int latRound = latScaled < 0L ? -466034 : 466034;
            long latDegrees = (latScaled + latRound) / 932068L * 10L;
            long latRadians = latDegrees * 17453292519L / 100000000L / 100L;
            long expVal = FixedMath.exp(-latRadians * 1000000L / 1000000L);
            long latE6 = (1570796L - ((long) FixedMath.atan((int) expVal / 100) << 1)) * 57295779L / 1000000L;

            return packPair(lonE6, (int) latE6);
        }

        /**
         * Shift a value right by (shift + 7) bits.
         */
        public static int scaleShift(long value, int shift) {
            int pos = 8;
            int totalZoom = pos + shift;
            // Operator precedence makes this value >> (8 + shift - 1), so shift 0 divides by 128
            // and value 1024 gives 8. The shift is arithmetic.
            return (int) (value >> totalZoom - 1);
        }

        /**
         * Offset a packed coordinate by a delta shifted left by shift, then clamp.
         */
        public static long offsetPacked(int dx, int dy, int shift, long base) {
            // Undoes deltaPacked, apart from the low bits its shift dropped, and clamps the
            // result.
            int newX = (dx << shift) + highWord(base);
            int newY = (dy << shift) + (int) base;
            return packClamped(newX, newY);
        }

        /**
         * Subtract base packed coordinate from another and descale by shift.
         */
        public static long deltaPacked(int absX, int absY, int shift, long base) {
            // The subtraction binds tighter than the shift, so this is (absX - baseX) >> shift:
            // absX 1000, base x 200 and shift 3 give 100. The shift rounds toward negative
            // infinity.
            int rawX = absX - (int) (base >> 32) >> shift;
            int rawY = absY - (int) base >> shift;
            // Unlike offsetPacked, the result is not clamped.
            return (0xFFFFFFFFL & rawX) << 32 | 0xFFFFFFFFL & rawY;
        }

        /**
         * Clamp both components of a packed coordinate to the valid range.
         */
        public static long normalizePacked(long packed) {
            return packClamped(highWord(packed), (int) packed);
        }

        /** Extract the X component (high word) from a packed coordinate long. */
        public static int highWord(long packed) {
            return (int)(packed >> 32 & 0xFFFFFFFFL);
        }

        /**
         * Returns true if a packed coordinate is a valid point (not the Long.MIN_VALUE sentinel).
         */
        public static boolean isValidPacked(long packed) {
            // packClamped never yields this value, because it keeps the high word at -6710886 or
            // above.
            return packed != Long.MIN_VALUE;
        }

        /** Pack two int values into a long (first arg = high word, second = low word). */
        public static long packPair(int hi, int lo) {
            // The low word is masked so a negative lo does not sign-extend into the high word.
            return (lo & 0xFFFFFFFFL) | ((hi & 0xFFFFFFFFL) << 32);
        }

        /** Pack two int values into a long, clamping each to [-6710886, 33554432]. */
        public static long packClamped(int x, int y) {
            return packPair(clampInt(x), clampInt(y));
        }

        /**
         * The upper bound 33554432 is twice OFFSET.
         */
        private static int clampInt(int x) {
            int r = x;
            if (x > 33554432) r = 33554432;
            if (r < -6710886) r = -6710886;
            return r;
        }

        // ==================================================================
        // Distance helpers
        // ==================================================================

        /**
         * Geographic distance (meters) between two LocationItem points.
         */
        public static int pointDistance(LocationItem a, LocationItem b) {
            return geoDistanceMeters(a.latitude, a.longitude, b.latitude, b.longitude);
        }

        /**
         * Geographic distance between two GPS coordinates (degrees * 1000000), returned in meters.
         *
         * <p>Uses an equirectangular approximation: the latitude delta is scaled by
         * 69.1 miles per degree and the longitude delta additionally by
         * FixedMath.sin of the midpoint latitude. Miles are converted to meters at the end.
         *
         * @param lat1 Latitude of point 1 (degrees * 1000000).
         * @param lon1 Longitude of point 1 (degrees * 1000000).
         * @param lat2 Latitude of point 2 (degrees * 1000000).
         * @param lon2 Longitude of point 2 (degrees * 1000000).
         * @return Approximate distance in meters.
         */
        public static int geoDistanceMeters(int lat1, int lon1, int lat2, int lon2) {
            // The sum is taken in int before shifting, so midLat is the floor of the average.
            int midLat = (lat1 + lat2) >> 1;
            long dLat = lat2 - lat1;
            long dLon = lon2 - lon1;

            // Scale down very large deltas
            final long widthRdDiv = 13_347_861_124_247_142L;
            if (dLat > widthRdDiv || dLon > widthRdDiv) {
                dLat /= 1000L;
                dLon /= 1000L;
            }

            // 69.1 miles per degree
            long mpcLon = 691L * dLat / 10L;
            // longitude delta, additionally scaled by FixedMath.sin(midLat)
            long mpcLat = 691L * dLon * FixedMath.sin(midLat) / 1000000000L;

            // Reduce precision for large values to keep the squares in range
            int scale = 1;
            int sdist = 1_000_000;
            // Above one million either component is divided by 1000 before squaring, and sdist
            // drops to match so the unit stays the same. One degree of latitude gives 69100 after
            // scaling and 69100 * 1609344 / 1000 / 1000 = 111205 meters.
            if (Math.abs(mpcLon) > 1_000_000L || Math.abs(mpcLat) > 1_000_000L) {
                scale = 1000;
                sdist = 1000;
            }

            long mLon = mpcLon / scale;
            long mLat = mpcLat / scale;
            long rawDist = FixedMath.sqrtLong(mLon * mLon + mLat * mLat);
            // 1609344 / 1000 is 1609.344 meters per mile.
            return (int) (rawDist * 1_609_344L / 1000L / sdist);
        }

        // ==================================================================
        // Array bounds
        // ==================================================================

        /**
         * Compute the bounding box of a Vector of LocationItems.
         * Scans all elements, skipping invalid coordinates (isValidPacked == false).
         * Returns a Margins with xMax/yMax initialized to Integer.MIN_VALUE and
         * xMin/yMin to Integer.MAX_VALUE if no valid points exist.
         *
         * @param items Vector of LocationItem objects to scan.
         * @return Margins with the bounding box of valid items.
         * @see Margins
         * @see LocationItem#packedCoords
         */
        public static Margins computeBounds(Vector<?> items) {
            int xMin = Integer.MAX_VALUE;
            int xMax = Integer.MIN_VALUE;
            int yMin = Integer.MAX_VALUE;
            int yMax = Integer.MIN_VALUE;
            int count = items.size();

            for (int i = 0; i < count; i++) {
                // Every element must be a LocationItem; any other type throws ClassCastException.
                LocationItem item = (LocationItem) items.elementAt(i);
                if (RouteWalker.isValidPacked(item.packedCoords)) {
                    int x = (int) item.packedCoords;
                    int y = RouteWalker.highWord(item.packedCoords);
                    if (x < xMin) xMin = x;
                    if (x > xMax) xMax = x;
                    if (y < yMin) yMin = y;
                    if (y > yMax) yMax = y;
                }
            }
            // An empty Vector, or one with no valid points, yields min greater than max on both
            // axes.
            return new Margins(xMin, xMax, yMin, yMax);
        }
}
