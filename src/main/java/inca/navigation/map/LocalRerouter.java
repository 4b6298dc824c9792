/*
 * Renders route segments into per-level paths on a background thread and stores them in the
 * inherited tile caches. startReroute stops any running worker by polling, records the target and
 * starts a thread that runs run(). run drops unsimplified cached paths, renders the path to the
 * current way point, then a shortest path on to the target, then the target's own walk, and
 * finally moves the model's position to the target. The volatile running and cancelled flags are
 * shared by the caller and the worker, and every cancellation point clears the caches.
 * attachRouteView must come before a reroute, or run returns at once.
 */
package inca.navigation.map;

import app.lookup.SegmentMath;
import app.route.RouteBlock;
import app.route.RouteWalker;
import app.route.SegmentIterator;
import app.tiles.path.CacheEntry;
import app.tiles.path.PathBuilder;
import app.tiles.path.TileCache;

import inca.connection.RouteModel;
import inca.connection.RoutePlanner;

import java.util.Enumeration;
import java.util.Vector;

public final class LocalRerouter extends TileCache implements Runnable {
    private RouteModel routeModel;

    /**
     * Holds the most recent packed key from resolvePacked in renderSegments; it is written here
     * but never read.
     */
    private long lastTileKey = Long.MIN_VALUE;
    /**
     * Two-int output buffer for the route tracker; scratch[0] is read back as the segment count
     * for offset wrapping.
     */
    private int[] scratch = new int[2];
    /**
     * The target row and column are set by startReroute and read by the worker; Thread.start makes
     * these writes visible to the new thread.
     */
    private int targetRow;
    private int targetCol;
    /**
     * running stays true from startReroute until run or clearPending ends; cancelled asks the
     * worker to stop at its next check.
     */
    private volatile boolean running;
    private volatile boolean cancelled;

    public LocalRerouter() {
        // createCaches also resets routeModel to null, so run does nothing until attachRouteView
        // is called.
        createCaches();
    }

    public final void createCaches() {
        super.createCaches();
        routeModel = null;
    }

    /**
     * The chosen levelShifts entry is passed to each PathBuilder, and preferCoarse makes
     * renderSegments start at level 1, so a coarse model fills levels 1 to 4.
     */
    public final void attachRouteView(RouteModel routeView) {
        routeModel = routeView;
        // Very long routes skip the finest level
        preferCoarse = routeModel.routeLine.size() > 500000;
        if (preferCoarse) {
            levelSizes = xDeltas;
            levelShifts = xBases;
        } else {
            levelSizes = yDeltas;
            levelShifts = yBases;
        }
    }

    /**
     * Walks forward from startIndex with no end link and returns true as soon as targetIndex
     * appears; it returns false only when the walk runs out.
     */
    private boolean hasSegment(int startIndex, int targetIndex) {
        RouteWalker walker = new RouteWalker(routeModel.routeLine, startIndex, -1, 0, -1);
        while (walker.hasNext()) {
            if (walker.getCurrent() == targetIndex) {
                return true;
            }
            walker.advance();
        }
        return false;
    }

    /**
     * Renders the target's walk with reachable set to false, unlike the searched paths in run.
     */
    private void rerouteTo(int startIndex, int targetIndex) {
        RouteWalker walker = new RouteWalker(routeModel.routeLine, startIndex, targetIndex, 0, -1);
        renderSegments(walker, false);
    }

    /**
     * For each link, the block is filled by insertItem, its offsets are wrapped to the node's
     * segment count, and each key is rewritten as a packed tile key. The block is then appended to
     * one builder per level, and a builder that is no longer compact is stored and replaced.
     * Builders still open at the end are stored, so each level can store several paths in one
     * call.
     */
    private void renderSegments(SegmentIterator iter, boolean reachable) {
        RouteBlock block;
        PathBuilder[] builders;
        int segIndex;
        int startOffset;
        int endOffset;
        int segCount;
        long key;
        block = new RouteBlock();
        builders = new PathBuilder[5];
        segIndex = 0;
        while (iter.hasNext()) {
            segIndex++;
            // On cancel the open builders are dropped without storePath, so partial paths never
            // reach the caches.
            if (cancelled) {
                int i;
                for (i = 0; i < builders.length; i++) {
                    builders[i] = null;
                }
                return;
            }
            int segLink = iter.getCurrent();
            // Only links for which insertItem returns 1 are rendered; the others are only advanced
            // past.
            if (routeModel.routeLine.insertItem(segLink, block) == 1) {
                startOffset = iter.getStart();
                endOffset = iter.getEnd();
                // resolveNode runs only when at least one offset is set; an offset of -1 means
                // none and is left unwrapped.
                if (startOffset != -1 || endOffset != -1) {
                    routeModel.routeTracker.resolveNode(block.keys[0], block.values[0], scratch);
                    segCount = scratch[0];
                    if (startOffset != -1) {
                        startOffset = SegmentMath.wrapIndex(startOffset, segCount);
                    }
                    if (endOffset != -1) {
                        endOffset = SegmentMath.wrapIndex(endOffset, segCount);
                    }
                }
                // segCount is reused as the index here; each key becomes the high word of its
                // packed key and each value its low 32 bits.
                for (segCount = block.count - 1; segCount >= 0; segCount--) {
                    key = routeModel.routeTracker.resolvePacked(block.keys[segCount], block.values[segCount], scratch);
                    lastTileKey = key;
                    block.keys[segCount] = RouteWalker.highWord(key);
                    block.values[segCount] = (int) key;
                }
                // A positive link is drawn forward; zero or negative is drawn in reverse.
                boolean forward = segLink > 0;
                int level = preferCoarse ? 1 : 0;
                while (level < 5) {
                    if (cancelled) {
                        for (int i = 0; i < builders.length; i++) {
                            builders[i] = null;
                        }
                        return;
                    }
                    if (builders[level] == null) {
                        builders[level] = new PathBuilder(reachable, levelShifts[level]);
                    }
                    // A full builder is stored at its level and a new one takes the same block, so
                    // the block is never lost.
                    if (builders[level].isCompact()) {
                        builders[level].appendSegments(block, forward, startOffset, endOffset);
                    } else {
                        storePath(builders[level], level);
                        builders[level] = new PathBuilder(reachable, levelShifts[level]);
                        builders[level].appendSegments(block, forward, startOffset, endOffset);
                    }
                    level++;
                }
            }
            iter.advance();
            // Yield regularly so rendering does not starve other threads
            if (segIndex % 20 == 0) {
                // With segIndex 20, 40 and so on, the thread sleeps 50 ms; at 400, 800 and so on
                // it also asks for garbage collection first.
                if (segIndex % 400 == 0) {
                    System.gc();
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // segIndex is reused as the level index to flush builders left open by the loop.
        for (segIndex = preferCoarse ? 1 : 0; segIndex < 5; segIndex++) {
            if (builders[segIndex] != null) {
                storePath(builders[segIndex], segIndex);
                builders[segIndex] = null;
            }
        }
    }

    // Removes cached paths that have not been simplified
    private void pruneCache() {
        // Keys are collected first and removed only after each enumeration ends, so the hashtable
        // is not changed while it is being walked.
        Vector keys = new Vector();
        for (int i = 0; i < 5; i++) {
            if (caches[i] != null) {
                Enumeration levelKeys = caches[i].elements();
                while (levelKeys.hasMoreElements()) {
                    CacheEntry entry = (CacheEntry) levelKeys.nextElement();
                    Enumeration hash = entry.paths.keys();
                    // Cleared for each entry, so only that entry's own unsimplified paths are
                    // removed from it.
                    keys.removeAllElements();
                    while (hash.hasMoreElements()) {
                        PathBuilder pb = (PathBuilder) hash.nextElement();
                        if (!pb.simplified) {
                            keys.addElement(pb);
                        }
                    }
                    Enumeration tiles = keys.elements();
                    while (tiles.hasMoreElements()) {
                        entry.paths.remove(tiles.nextElement());
                    }
                }
            }
        }
    }

    /**
     * Blocks the caller, polling every 200 ms, until the previous worker has cleared running, then
     * starts a new worker at normal priority.
     */
    public final void startReroute(int segmentIndex, int offset) {
        // Cancel a running reroute and wait for it to finish
        while (running) {
            cancelled = true;
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // cancelled is reset before running is set, so the new worker does not stop at once.
        cancelled = false;
        running = true;
        targetRow = segmentIndex;
        targetCol = offset;
        Thread worker = new Thread(this, "localReroute");
        worker.setPriority(5);
        worker.start();
    }

    public final void run() {
        System.out.println(Thread.currentThread().getName() + " >>>>>>>>> RouteRenderIndex.onLocalReroute(" + targetRow + "," + targetCol + ")");
        if (routeModel == null) {
            cancelled = false;
            running = false;
            return;
        }
        pruneCache();
        // With no current segment or no way point, only the target's own walk is rendered.
        if (routeModel.segmentCount != 0 && routeModel.wayPointIndex != 0) {
            // If the way point lies ahead on a plain forward walk, that walk is rendered;
            // otherwise a shortest path search with budget 15 is used.
            if (routeModel.wayPointIndex != 0 && hasSegment(routeModel.segmentCount, routeModel.wayPointIndex)) {
                SegmentIterator reachable = new RouteWalker(routeModel.routeLine,
                    routeModel.segmentCount, routeModel.lastLinkIndex,
                    routeModel.wayPointIndex, routeModel.lastOffset);
                renderSegments(reachable, true);
            } else {
                int searchBudget = 15;
                SegmentIterator path = RoutePlanner.findShortestPath(routeModel.routeLine,
                    routeModel.segmentCount, routeModel.lastLinkIndex,
                    routeModel.wayPointIndex, routeModel.lastOffset,
                    searchBudget, !routeModel.routeConfig.options.enabled);
                renderSegments(path, true);
            }
            // After a cancel, clearPending empties every cache, so a half-built reroute is not
            // shown.
            if (cancelled) {
                clearPending();
                return;
            }
            int startIdx = routeModel.wayPointIndex;
            int startLink = routeModel.lastOffset;
            // When options are off, the last offset is under 30 and the way point differs from the
            // current segment, the final search starts at the link just before the way point, with
            // no offset. If the way point is the first link walked, prev is still 0 and the search
            // starts at 0.
            if (!routeModel.routeConfig.options.enabled && routeModel.lastOffset < 30 &&
                routeModel.segmentCount != routeModel.wayPointIndex) {
                RouteWalker forward = new RouteWalker(routeModel.routeLine, routeModel.segmentCount, -1,
                    routeModel.wayPointIndex, -1);
                int prev = 0;
                while (forward.hasNext()) {
                    int next = forward.getCurrent();
                    if (next == routeModel.wayPointIndex) {
                        startIdx = prev;
                        startLink = -1;
                        break;
                    }
                    prev = next;
                    forward.advance();
                }
            }
            if (cancelled) {
                clearPending();
                return;
            }
            int searchBudget = 15;
            SegmentIterator rerouteSegments = RoutePlanner.findShortestPath(routeModel.routeLine,
                startIdx, startLink, targetRow, targetCol, searchBudget,
                !routeModel.routeConfig.options.enabled);
            renderSegments(rerouteSegments, true);
        }
        if (cancelled) {
            clearPending();
            return;
        }
        // The model moves to the target and the way point and offset go back to 0, so the next
        // reroute starts from here.
        rerouteTo(targetRow, targetCol);
        routeModel.segmentCount = targetRow;
        routeModel.lastLinkIndex = targetCol;
        routeModel.wayPointIndex = 0;
        routeModel.lastOffset = 0;
        routeModel.refreshOverlay();
        if (cancelled) {
            clearPending();
            return;
        }
        // On normal completion the flags are reset so that a waiting startReroute can go on.
        cancelled = false;
        running = false;
    }

    /**
     * Clears every level cache under this object's lock, then resets both flags, which releases a
     * waiting startReroute.
     */
    private void clearPending() {
        int i;
        synchronized (this) {
            for (i = 0; i < caches.length; i++) {
                caches[i].clear();
            }
        }
        cancelled = false;
        running = false;
    }
}
