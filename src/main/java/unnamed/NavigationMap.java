/*
 * Draws one frame of a moving map and reports it. First it decides whether a new position snapshot
 * is worth a redraw. Then it picks a heading and a view span, lays out the visible links, and
 * draws them level by level. Over that it draws the route, the path between two maneuver targets,
 * a cursor image, an optional sky band and sprites. onPointerUpdate runs these steps as a small
 * state machine over inherited fields such as index, walker, routeLine, scratch and status, and
 * its drawing loops run only while status stays 1. applyRouteInfo fills the pending targets
 * nearPrev and farPrev, which a later onPointerUpdate promotes into nearTarget and farTarget.
 * reset and restart return the per-route state to its start values.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

final class NavigationMap extends MapView {
    /**
     * Pixels read from each sprite image, keyed by an Integer sprite index, so getRGB runs once
     * per index; reset replaces the whole table.
     */
    private Hashtable imageCache;

    /**
     * Filled by walker.readRecord with the link and start offset used to place the cursor image.
     */
    private ProgressState cursor;
    /**
     * The active target pair: the path from near to far is drawn, far gets the end marker, and far
     * is handed to the tracker when inside the bounds.
     */
    private PathWalker nearTarget, farTarget;
    /**
     * The pending target pair written by applyRouteInfo; it is copied into the active pair only
     * when onPointerUpdate decides to switch targets.
     */
    private PathWalker nearPrev, farPrev;

    /**
     * False after reset, after a null snapshot and after a mode change; while false the skip test
     * is bypassed, so the next call always redraws.
     */
    private boolean hasAnchor;
    /**
     * Score of the last accepted snapshot; 0 means there is no route link to follow.
     */
    private int currentNode;
    /**
     * The snapshot's right value at the last accepted redraw, compared against later snapshots in
     * the skip test.
     */
    private int lastY;
    /**
     * The snapshot's frame value, compared with target distances and route offsets to size the
     * view and limit the backward route walk.
     */
    private int distance;
    /**
     * The last heading taken from a snapshot's energy value; heading below is the smoothed value
     * the view is actually turned to.
     */
    private int lastHeading;
    private int heading;
    /**
     * Position of the last accepted snapshot, taken from its left and top; the view is aimed there
     * and the marker is drawn there.
     */
    private int lastTouchX, lastTouchY;
    /**
     * Free-pan mode: north-up, a centred view of maxSpeed, no route overlay, and a redraw only
     * after a move of about 7 units.
     */
    private boolean isSlow;
    /**
     * Stays true when the backward walk in state 3 never meets currentNode; the active targets are
     * then dropped.
     */
    private boolean currentNodeMissed;
    /**
     * Bounds for speed, set to 500 and 160 and then adapted to the view shape in computeLimits.
     */
    private int maxSpeed, minSpeed;
    /**
     * Vertical extent of the map window; state 0 derives minY, maxY and the half width from it. It
     * is -1 until the first frame after a reset.
     */
    private int speed;
    /**
     * distance at the previous span update, or -1 after a reset, so the first shrink uses a fixed
     * step of 25.
     */
    private int lastSpeedTarget;
    /**
     * True when the previous frame was in tracking mode, which is needed before the heading is
     * smoothed rather than snapped.
     */
    private boolean wasMoving;
    /**
     * Minimum for speed while positive, taken from extraDistance when pending targets are promoted
     * and cleared to 0 when there are none.
     */
    private int bonusDistance;
    private int extraDistance;
    /**
     * True when heading was set straight to lastHeading; otherwise the heading marker uses
     * lastHeading instead of the smoothed heading.
     */
    private boolean headingSet;
    /**
     * Counts calls that passed the skip test without noRefresh.
     */
    private int refreshCount;
    /**
     * Package-visible step of the frame state machine: -1 after a reset or an error, 0 to 4 while
     * a frame is built, 9 once the result is reported.
     */
    int state;
    private int stepCounter;
    /**
     * True only when the far target lies strictly inside the current bounds; only then is it
     * passed to tracker.addTarget.
     */
    private boolean farTargetInView;

    /**
     * Creates the four target walkers and the cursor record; marker sizes and speed bounds are set
     * only later, by reset or computeLimits.
     */
    NavigationMap(int w, int h) {
        super(w, h, false);
        refreshCount = 0;
        nearTarget = new PathWalker();
        farTarget = new PathWalker();
        nearPrev = new PathWalker();
        farPrev = new PathWalker();
        cursor = new ProgressState();
        lastSpeedTarget = -1;
    }

    /**
     * Marker sizes stay zero until computeLimits copies them from the theme, and the sprite cache
     * is rebuilt from scratch.
     */
    final void reset() {
        super.reset();
        nearTarget.width = nearPrev.width = 0;
        nearTarget.height = nearPrev.height = 0;
        farTarget.width = farPrev.width = 0;
        farTarget.height = farPrev.height = 0;
        maxSpeed = 500;
        minSpeed = 160;
        computeLimitsDefault();
        imageCache = new Hashtable();
        resetState();
    }

    /**
     * Shared by reset and restart. speed and lastSpeedTarget go back to -1 so the next span update
     * starts afresh, and the anchor is dropped so the next snapshot is drawn. The canvas
     * background is repainted only if a buffer already exists.
     */
    private final void resetState() {
        state = -1;
        stepCounter = 0;
        speed = -1;
        lastSpeedTarget = -1;
        currentNode = 0;
        if (canvasBuffer != null) {
            canvasBuffer.fillPatternBackground(theme.canvasColor, theme.fontSize, theme.palette);
        }
        nearTarget.reset();
        farTarget.reset();
        nearPrev.reset();
        farPrev.reset();
        hasAnchor = false;
        wasMoving = false;
        currentNodeMissed = true;
        isSlow = false;
        error = null;
    }

    /**
     * The near marker is square, minWidth on each side, while the far marker takes the theme's
     * target size. The speed bounds are then widened for tall views so a narrow screen still shows
     * enough map.
     */
    final int computeLimits(boolean compact, int scale) {
        int result = super.computeLimits(compact, scale);
        ColorScheme theme = this.theme;
        maxSpeed = 500;
        minSpeed = 160;
        nearTarget.width = nearPrev.width = theme.minWidth;
        nearTarget.height = nearPrev.height = nearTarget.width;
        farTarget.width = farPrev.width = theme.targetWidth;
        farTarget.height = farPrev.height = theme.targetHeight;
        // In perspective the upper bound grows by 10 percent, from 500 to 550. The lower bound
        // scales by viewHeight/perspectiveWidth when the perspective width is smaller than the
        // view height.
        if (perspective) {
            maxSpeed = maxSpeed * 110 / 100;
            if (perspectiveWidth < viewHeight) {
                minSpeed = minSpeed * viewHeight / perspectiveWidth;
            }
        } else if (viewWidth < viewHeight) {
            // For example, a 240x320 view gives 160*320/240 = 213, and a 176x320 view gives 290.
            minSpeed = minSpeed * viewHeight / viewWidth;
        }
        // The lower bound is capped at 320: a 128x320 view would give 400 and ends at 320.
        if (minSpeed > 320) {
            minSpeed = 320;
        }
        return result;
    }

    /**
     * Builds one frame from a snapshot. Snapshots that change too little are skipped. Otherwise
     * the loop steps through states 0, 2, 3 and 4 and falls into the report in default. With
     * noRefresh the heading refresh and all drawing are skipped, but layout and the result report
     * still run.
     */
    final void onPointerUpdate(Snapshot snapshot, RouteNavigator callback, boolean freePan, boolean noRefresh) {
        error = null;
        stepCounter = 0;
        // A null snapshot keeps the current mode and drops the anchor, so the frame is always
        // rebuilt around the stored position.
        if (snapshot == null) {
            freePan = this.isSlow;
            hasAnchor = false;
        }
        // Switching mode always forces a redraw. Entering tracking restarts the span at four
        // thirds of minSpeed, e.g. 160 gives 213.
        if (this.isSlow != freePan) {
            hasAnchor = false;
            if (!freePan) {
                speed = (minSpeed << 2) / 3;
            }
        }
        this.isSlow = freePan;
        // Free pan never skips drawing and turns tracking off.
        if (this.isSlow) {
            noRefresh = false;
            setTracking(false);
        }
        try {
            // The index is emptied on every call, including calls that are then skipped.
            index.clear();
            boolean proceed = true;
            // The skip test runs only with a snapshot, an anchor and status 2; in every other case
            // the frame is rebuilt.
            if (snapshot != null && hasAnchor && status == 2) {
                if (this.isSlow) {
                    int dx = snapshot.left - lastTouchX;
                    int dy = snapshot.top - lastTouchY;
                    // Redraw after a squared move of at least 50: a move of 5 and 5 gives 50 and
                    // redraws, 4 and 5 gives 41 and does not.
                    proceed = dx * dx + dy * dy >= 50;
                } else if (snapshot.score == 0) {
                    proceed = false;
                } else if (snapshot.score == currentNode) {
                    // dy is signed, so only a rise of right by more than 5 counts. The heading
                    // change is the shorter way round: from 358 to 2 gives 356, folded to 4, which
                    // is more than 3, so the frame redraws.
                    int dy = snapshot.right - lastY;
                    int dh = lastHeading - snapshot.energy;
                    if (dh < 0) {
                        dh = -dh;
                    }
                    if (dh > 180) {
                        dh = 360 - dh;
                    }
                    proceed = dy > 5 || dh > 3;
                }
            }
            if (!proceed) {
                // A skipped frame only calls finish; it does not count as a refresh and keeps the
                // stored snapshot values.
                super.finish();
                return;
            }
            this.navigator = callback;
            if (!noRefresh) {
                ++refreshCount;
            }
            error = null;
            state = 0;
            // The accepted snapshot becomes the new anchor; later skip tests and the whole frame
            // read these copies.
            if (snapshot != null) {
                currentNode = snapshot.score;
                lastY = snapshot.right;
                hasAnchor = true;
                distance = snapshot.frame;
                lastHeading = snapshot.energy;
                lastTouchX = snapshot.left;
                lastTouchY = snapshot.top;
            }
            scanlineFiller.prepare();
            startTime = System.currentTimeMillis();
            // states: 0 layout, 1/2 query, 3 draw, 4 overlays, anything else reports the result
            boolean finished;
            // currentTime is reloaded from startTime on each pass.
            do {
                long currentTime = startTime;
                finished = false;
                switch (state) {
                    case 0: {
                        if (!noRefresh) {
                            // refreshHeading runs only for frames that will be drawn;
                            // updateHeadingStep runs in every frame.
                            refreshHeading();
                        }
                        updateHeadingStep();
                        if (isSlow) {
                            // Free pan is always drawn north-up, and wasMoving is cleared so that
                            // tracking starts with a snapped heading.
                            heading = 0;
                            wasMoving = false;
                        } else {
                            int target = lastHeading;
                            // Smoothing needs a tracking frame before this one and a readable
                            // glyph for currentNode; otherwise the heading snaps to the snapshot
                            // value.
                            if (wasMoving && walker.readGlyph(currentNode, routeLine) == 1) {
                                int maxTurn = NavSettings.turnRate;
                                int turnAngle = heading - target;
                                boolean turnLeft = true;
                                // turnAngle is heading minus target, so a positive value means the
                                // heading must fall, which is called left here. Above 180 the
                                // shorter arc goes the other way, so the angle is folded and the
                                // side flips.
                                if (turnAngle < 0) {
                                    turnAngle = -turnAngle;
                                    turnLeft = false;
                                }
                                if (turnAngle > 180) {
                                    turnAngle = 360 - turnAngle;
                                    turnLeft = !turnLeft;
                                }
                                // On links of priority 4 the turn limit is first cut to two thirds
                                // and then raised unevenly by side. With a turnRate of 30 the
                                // limit becomes 20, then 30 or 40 depending on hasFlag and the
                                // side.
                                if (routeLine.priority == 4) {
                                    maxTurn = maxTurn * 2 / 3;
                                    if (walker.hasFlag()) {
                                        maxTurn = turnLeft ? maxTurn + (maxTurn >> 1) : maxTurn << 1;
                                    } else {
                                        maxTurn = turnLeft ? maxTurn << 1 : maxTurn + (maxTurn >> 1);
                                    }
                                }
                                int newHeading = target;
                                // Only turns between 10 and 170 degrees are spread over frames;
                                // smaller or near-reverse turns go straight to the target.
                                // Example: heading 90 and target 30 give turnAngle 60 to the left,
                                // step 10 + 25 = 35, and a new heading of 55 if the limit allows
                                // 35.
                                if (turnAngle > 10 && turnAngle < 170) {
                                    int step = 10 + (turnAngle - 10 >> 1);
                                    if (step > maxTurn) {
                                        step = maxTurn;
                                    }
                                    if (turnLeft) {
                                        if ((newHeading = heading - step) < 0) {
                                            newHeading += 360;
                                        }
                                    } else if ((newHeading = heading + step) >= 360) {
                                        newHeading -= 360;
                                    }
                                }
                                heading = newHeading;
                                headingSet = false;
                            } else {
                                heading = target;
                                headingSet = true;
                            }
                            wasMoving = true;
                        }
                        // The view is rotated to the chosen heading around the stored position
                        // before the bounds are derived.
                        aimAt(heading, lastTouchX, lastTouchY);
                        ColorScheme theme = this.theme;
                        // Span update in tracking mode with a current link: the span shrinks near
                        // a maneuver, grows elsewhere, and can promote the pending targets.
                        if (!isSlow && currentNode != 0) {
                            boolean switchTarget = false;
                            int nearLimit = maxSpeed * 75 / 100;
                            int dTarget = 0;
                            int gap;
                            // The pending near target is promoted when there is no active near
                            // target. It is also promoted when distance is less than 120 past the
                            // pending target's distance and the pending target differs in link or
                            // distance.
                            if (nearPrev.link != 0 && (nearTarget.link == 0 || ((gap = distance - nearPrev.distance) < 120
                                    || gap < nearLimit && nearTarget.link == 0)
                                    && (nearTarget.link != nearPrev.link || nearTarget.distance != nearPrev.distance))) {
                                switchTarget = true;
                            }
                            // dTarget 2 means distance is at or before the near target, within 50
                            // of it, and not below the far target's distance. dTarget 1 means
                            // distance exceeds the near target's distance by less than 75 percent
                            // of the current span.
                            int thr = speed * 75 / 100;
                            if (nearTarget.link != 0) {
                                if (distance <= nearTarget.distance) {
                                    if (distance >= farTarget.distance && distance > nearTarget.distance - 50) {
                                        dTarget = 2;
                                    }
                                } else if (distance - nearTarget.distance < thr) {
                                    dTarget = 1;
                                }
                            }
                            if (dTarget > 0) {
                                // The span follows the change in distance: going from 1000 to 980
                                // takes 18 off speed, while a rise to 1020 adds 18. Without
                                // history it shrinks by a fixed 25.
                                if (lastSpeedTarget >= 0) {
                                    int dyHist = lastSpeedTarget - distance;
                                    speed -= dyHist * 90 / 100;
                                } else {
                                    speed -= 25;
                                }
                            } else if (nearTarget.link == 0) {
                                speed += theme.zoomStep;
                            } else if (distance <= farTarget.distance) {
                                speed += theme.zoomStep;
                                if (distance < farTarget.distance - 10) {
                                    switchTarget = true;
                                } else if (nearPrev.link != nearTarget.link && nearTarget.link != 0
                                        && distance - speed + theme.zoomStep < nearPrev.distance) {
                                    switchTarget = true;
                                }
                            }
                            if (switchTarget) {
                                // Switching copies the pending pair in and takes extraDistance as
                                // the span floor; with no pending pair the active pair is cleared
                                // and the floor removed.
                                if (nearPrev.link != 0) {
                                    nearTarget.copyFrom(nearPrev);
                                    farTarget.copyFrom(farPrev);
                                    bonusDistance = extraDistance;
                                } else {
                                    nearTarget.reset();
                                    farTarget.reset();
                                    bonusDistance = 0;
                                }
                            }
                            // Clamping: 700 becomes 500 with the default bounds. Otherwise a
                            // positive bonus raises the span first and minSpeed second, so 100
                            // with a bonus of 250 gives 250, and with no bonus gives 160.
                            if (speed > maxSpeed) {
                                speed = maxSpeed;
                            } else {
                                if (bonusDistance > 0 && speed < bonusDistance) {
                                    speed = bonusDistance;
                                }
                                if (speed < minSpeed) {
                                    speed = minSpeed;
                                }
                            }
                            // Stored after every tracking update, so the next shrink compares
                            // against this frame's distance.
                            lastSpeedTarget = distance;
                        } else if (isSlow) {
                            speed = maxSpeed;
                        } else {
                            // With no current link the span is the mean of the bounds, e.g. (160 +
                            // 500) >> 1 = 330.
                            speed = minSpeed + maxSpeed >> 1;
                        }
                        int upPercent;
                        // Share of the span on the maxY side of the centre: half in free pan, 80
                        // percent while tracking, and scaled by horizonPercent in perspective.
                        if (isSlow) {
                            upPercent = 50;
                        } else {
                            upPercent = 80;
                            if (perspective) {
                                upPercent = 80 * horizonPercent / 100;
                            }
                        }
                        // With speed 300 and 80 percent, maxY is 240 above centreY and minY 60
                        // below it.
                        int dyUp = speed * upPercent / 100;
                        int dyDown = speed - dyUp;
                        maxY = centerY + dyUp;
                        minY = centerY - dyDown;
                        // The half width keeps the screen's aspect: speed 300 in a 240x320 view
                        // gives 300*240/640 = 112.
                        int halfWidth = speed * viewWidth / (viewHeight << 1);
                        minX = centerX - halfWidth;
                        maxX = centerX + halfWidth;
                        computeBounds();
                        // The layout goes straight to state 2; state 1 is only a pass-through to
                        // it.
                        state = 2;
                        break;
                    }
                    case 1:
                        state = 2;
                        break;
                    case 2: {
                        index.setViewSize(2, 1);
                        // linkCount is the number of laid-out links; with none the frame ends with
                        // status 0 and skips drawing and overlays.
                        linkCount = walker.computeLayout(index);
                        advance(currentTime);
                        boolean hasMore = linkCount > 0;
                        if (hasMore) {
                            state = 3;
                            break;
                        }
                        state = 9;
                        status = 0;
                        break;
                    }
                    // Route marking, skipped in free pan. It first finds where the route enters
                    // the view, then marks the visible route links and picks which of them are
                    // highlighted.
                    case 3: {
                        ColorScheme theme = this.theme;
                        stepCounter = 0;
                        if (!isSlow) {
                            currentNodeMissed = true;
                            int searchLimit;
                            // The walk stops at links whose offset is below distance minus 100,
                            // with 5 as the lowest limit.
                            if ((searchLimit = distance - 100) < 5) {
                                searchLimit = 5;
                            }
                            int beforeCurrent = 0;
                            int visibleTarget = 0;
                            // walk back along the route to find the first link still in view
                            int node = cursorLink;
                            cursorLink = 0;
                            while (node != 0) {
                                if (index.indexOf(node) >= 0) {
                                    if (cursorLink == 0) {
                                        cursorLink = node;
                                    }
                                } else {
                                    cursorLink = 0;
                                }
                                // currentNodeMissed stays true only if currentNode was never reached; then the
                                // targets no longer fit the route and are dropped.
                                if (node == currentNode) {
                                    currentNodeMissed = false;
                                    break;
                                }
                                // A readable outline gives the next link in scratch.mode.
                                // beforeCurrent records the link whose next link is currentNode,
                                // and an unreadable outline ends the walk.
                                if (walker.readOutline(node, scratch) == 1) {
                                    if (scratch.offset < searchLimit) {
                                        node = 0;
                                        continue;
                                    }
                                    if (scratch.mode == currentNode) {
                                        beforeCurrent = node;
                                    }
                                    node = scratch.mode;
                                    continue;
                                }
                                node = 0;
                            }
                            if (currentNodeMissed) {
                                nearTarget.reset();
                                farTarget.reset();
                            }
                            // Without a visible start, or when currentNode was never reached,
                            // marking starts at currentNode itself.
                            if (cursorLink == 0 || currentNodeMissed) {
                                cursorLink = currentNode;
                            }
                            farTargetInView = false;
                            // farTargetInView records whether the far target lies strictly inside the
                            // current bounds; only then is it handed to the tracker.
                            if (farTarget.link != 0 && farTarget.x > minX && farTarget.x < maxX
                                    && farTarget.y > minY && farTarget.y < maxY) {
                                farTargetInView = true;
                                visibleTarget = farTarget.link;
                            }
                            boolean highlight;
                            // When no link leads into currentNode, highlighting starts on.
                            // Otherwise it starts off and is switched on at beforeCurrent or
                            // currentNode. A visible far target on either of those links is
                            // ignored so it cannot switch highlighting off there.
                            if (beforeCurrent == 0) {
                                highlight = true;
                            } else {
                                highlight = false;
                                if (beforeCurrent == visibleTarget || currentNode == visibleTarget) {
                                    visibleTarget = 0;
                                }
                            }
                            int routeLink = cursorLink;
                            int cursorIdx;
                            // Follows the route forward from cursorLink while each link is in the
                            // index and has an outline, marking each one.
                            do {
                                if ((cursorIdx = index.indexOf(routeLink)) >= 0) {
                                    int width = theme.widths[index.values[cursorIdx] & 0xF];
                                    if (walker.readOutline(routeLink, scratch) != 1) {
                                        cursorIdx = -1;
                                    } else {
                                        // 0x2000000 marks a route link. Narrow route links also
                                        // get 0x1000000, so the level passes skip them and only
                                        // the route overlay draws them. 0x100000 marks a
                                        // highlighted link.
                                        int mark = 0x2000000;
                                        if (width <= theme.minWidth) {
                                            mark |= 0x1000000;
                                        }
                                        // Highlighting is switched off at the visible far target
                                        // itself, so that link and the ones after it are left
                                        // plain.
                                        if (highlight) {
                                            if (routeLink == visibleTarget) {
                                                highlight = false;
                                            }
                                        } else if (routeLink == beforeCurrent || routeLink == currentNode) {
                                            highlight = true;
                                        }
                                        if (highlight) {
                                            mark |= 0x100000;
                                        }
                                        index.mark(cursorIdx, mark);
                                        routeLink = scratch.mode;
                                    }
                                }
                            } while (cursorIdx >= 0);
                        }
                        ++stepCounter;
                        boolean drawn;
                        // With noRefresh nothing is drawn, and the frame jumps straight to the
                        // report.
                        if (noRefresh) {
                            drawn = false;
                        } else {
                            tracker.reset(theme);
                            clearCanvas(theme.backgroundColor, theme.gridColor);
                            lineDrawer.setup(lineScale, theme.markerStyle);
                            stepCounter = 100;
                            // Levels are drawn from 6 down to 1, each with its own width and
                            // colors from theme index level - 1.
                            int level = 6;
                            while (level >= 1) {
                                int styleIdx = level - 1;
                                scanlineFiller.setStyle(theme.widths[styleIdx], theme.fillColors[styleIdx], theme.edgeColors[styleIdx]);
                                int count = index.size;
                                for (int i = 0; i < count && status == 1; ++i) {
                                    int flags = index.values[i];
                                    // Only entries of this level that have not yet been drawn or
                                    // marked narrow are taken.
                                    if ((flags & 0xF) != level || (flags & 0x1000000) != 0) {
                                        continue;
                                    }
                                    scanlineFiller.startPath(true);
                                    int link = index.keys[i];
                                    chain: {
                                        // Connector links (0x40) are drawn as one chain: each one
                                        // is marked drawn, and the walk goes on to a neighbor of
                                        // the same level that is also a connector.
                                        if ((flags & 0x40) != 0) {
                                            // connector links are drawn as one chain
                                            int segment = link;
                                            index.mark(i, 0x1000000);
                                            if (walker.readOutline(segment, scratch) == 1) {
                                                // When the outline has no next link, the chain is
                                                // walked from the reversed link instead; if that is
                                                // unreadable too, nothing is drawn.
                                                if (scratch.mode == 0) {
                                                    segment = -segment;
                                                    if (walker.readOutline(segment, scratch) != 1) {
                                                        break chain;
                                                    }
                                                }
                                                do {
                                                    if (walker.readGlyph(segment, routeLine) == 1) {
                                                        ++drawnSegments;
                                                        drawnPoints += routeLine.count;
                                                        routeLine.reversed = segment;
                                                        routeLine.transform(centerX, centerY, rotationCos, rotationSin, originX, originY);
                                                        routeLine.render(lineDrawer, scanlineFiller);
                                                    }
                                                    // Only the first neighbor in the index that is a
                                                    // connector of this level continues the chain; if
                                                    // its outline is unreadable the chain ends.
                                                    segment = 0;
                                                    int gi = 0;
                                                    while (gi < scratch.turnCount) {
                                                        int neighborLink = scratch.turnIds[gi];
                                                        int neighborIdx;
                                                        if ((neighborIdx = index.findIndexWithFlag(neighborLink, level)) < 0
                                                                || (index.values[neighborIdx] & 0x40) == 0) {
                                                            gi++;
                                                            continue;
                                                        }
                                                        index.mark(neighborIdx, 0x1000000);
                                                        if (walker.readOutline(neighborLink, scratch) == 1) {
                                                            segment = neighborLink;
                                                        }
                                                        break;
                                                    }
                                                } while (segment != 0 && status == 1);
                                            }
                                        } else if ((flags & 0x10) == 0) {
                                            advanceAlong(i, link, level);
                                        } else if ((flags & 0x20) == 0) {
                                            advanceAlong(i, -link, level);
                                        } else if ((link = computeTurn(link, level)) != 0) {
                                            advanceAlong(i, link, level);
                                        }
                                    }
                                    // link is 0 only when computeTurn found no start; the path is
                                    // then left without endPath.
                                    if (link != 0) {
                                        scanlineFiller.endPath();
                                    }
                                }
                                // draw whatever is still unmarked on this level
                                int from = 0;
                                while (true) {
                                    int found = -1;
                                    for (int gi = from; gi < index.size; gi++) {
                                        int flags = index.values[gi];
                                        if ((flags & 0xF) == level && (flags & 0x1000000) == 0) {
                                            found = gi;
                                            break;
                                        }
                                    }
                                    from = found;
                                    if (found >= 0) {
                                        int link = index.keys[from];
                                        scanlineFiller.startPath(true);
                                        advanceAlong(from, link, level);
                                        scanlineFiller.endPath();
                                        // from moves past the entry it just drew even if
                                        // advanceAlong could not mark it, so an unreadable glyph
                                        // cannot make the scan repeat forever.
                                        from++;
                                    }
                                    // The level is done when no unmarked entry is left or when
                                    // drawing stops because status changed.
                                    if (from < 0 || status != 1) {
                                        level--;
                                        break;
                                    }
                                }
                            }
                            ++stepCounter;
                            if (farTargetInView && farTarget.link != 0) {
                                tracker.addTarget(farTarget, 1);
                            }
                            // In tracking mode the route is drawn as one open line from cursorLink
                            // on. While drawing it, side links are registered with the tracker.
                            if (!isSlow) {
                                if (status == 1) {
                                    scanlineFiller.setStyle(theme.minWidth, theme.routeFillColor, theme.routeEdgeColor);
                                    scanlineFiller.setClosed(false);
                                    scanlineFiller.startPath(true);
                                    // Renders that return 15 use up this budget; the fourth one
                                    // ends the route line.
                                    int budget = 3;
                                    int link = cursorLink;
                                    // junctionBudget is -2 before currentNode is reached, so every
                                    // link there may register side links. At currentNode it flips
                                    // to 2, and after that only two more links that add tracker
                                    // entries may register.
                                    int junctionBudget = -2;
                                    int nodeIdx;
                                    do {
                                        if (link == currentNode) {
                                            junctionBudget = -junctionBudget;
                                        }
                                        if ((nodeIdx = index.indexOf(link)) >= 0) {
                                            if (walker.readGlyph(link, routeLine) != 1) {
                                                break;
                                            }
                                            ++drawnSegments;
                                            drawnPoints += routeLine.count;
                                            routeLine.reversed = link;
                                            routeLine.transform(centerX, centerY, rotationCos, rotationSin, originX, originY);
                                            // The walk also ends when a rendered link has no
                                            // readable outline, because the next link comes from
                                            // that outline.
                                            if (routeLine.render(lineDrawer, scanlineFiller) == 15 && --budget < 0
                                                    || walker.readOutline(link, linkInfo) != 1) {
                                                break;
                                            }
                                            // A link with no next link is stored as routeEnd.
                                            if (linkInfo.mode == 0) {
                                                routeEnd = link;
                                            }
                                            if (trackerEnabled && junctionBudget != 0) {
                                                boolean isJunction = routeLine.priority == 4;
                                                int nbrCount = tracker.count();
                                                for (int ni = 0; ni < linkInfo.turnCount; ni++) {
                                                    int neighbor = linkInfo.turnIds[ni];
                                                    int nbrIdx;
                                                    if ((nbrIdx = index.indexOf(neighbor)) < 0) {
                                                        continue;
                                                    }
                                                    int nbrFlags;
                                                    if (((nbrFlags = index.values[nbrIdx]) & 0x40) != 0) {
                                                        // Side chains are followed only from links whose
                                                        // priority is not 4. The walk takes at most 8 steps
                                                        // and stops on leaving the index or on meeting a
                                                        // route link. It skips the link it came from, lane
                                                        // links and their reversals, and registers each
                                                        // non-connector link it meets.
                                                        if (!isJunction) {
                                                            // follow a short chain of connectors and register its side branches
                                                            int chainNode = neighbor;
                                                            int origin = chainNode;
                                                            int depthLeft = 8;
                                                            while (depthLeft > 0 && chainNode != 0) {
                                                                if (walker.readOutline(chainNode, scratch) != 1) {
                                                                    depthLeft = -1;
                                                                }
                                                                chainNode = 0;
                                                                for (int ci = 0; depthLeft > 0 && ci < scratch.turnCount; ci++) {
                                                                    int nx = scratch.turnIds[ci];
                                                                    int sidx;
                                                                    if ((sidx = index.indexOf(nx)) < 0) {
                                                                        depthLeft = -1;
                                                                    } else if (nx != origin && nx != -origin
                                                                            && nx != scratch.lane && nx != -scratch.lane) {
                                                                        int sflags;
                                                                        if (((sflags = index.values[sidx]) & 0x2000000) != 0) {
                                                                            depthLeft = -1;
                                                                        } else if ((sflags & 0x40) != 0) {
                                                                            chainNode = nx;
                                                                        } else {
                                                                            tracker.add(nx, 0, 3);
                                                                        }
                                                                        depthLeft--;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // A plain neighbor is registered only when the
                                                        // current route link is highlighted. The neighbor
                                                        // must lack 0x80 and must be neither the next route
                                                        // link nor the reverse of the current link.
                                                        boolean highlighted = false;
                                                        if (nodeIdx >= 0 && nodeIdx < index.size) {
                                                            highlighted = (0x100000 & index.values[nodeIdx]) != 0;
                                                        }
                                                        if (highlighted && (nbrFlags & 0x80) == 0 && neighbor != linkInfo.mode
                                                                && neighbor != -link) {
                                                            tracker.add(neighbor, link, 2);
                                                        }
                                                    }
                                                }
                                                if (junctionBudget > 0 && tracker.count() > nbrCount) {
                                                    junctionBudget--;
                                                }
                                            }
                                            // Moving to the next link ends the loop once that link
                                            // is not in the index.
                                            link = linkInfo.mode;
                                        }
                                    } while (nodeIdx >= 0 && status == 1);
                                    scanlineFiller.endPath();
                                    ++stepCounter;
                                }
                                if (status == 1) {
                                    // The path between targets uses the active pair, or the
                                    // pending pair when there is no active near target and the
                                    // pending one is in view. At least one end must be in the
                                    // index for anything to be drawn.
                                    PathWalker near = nearTarget;
                                    PathWalker far = farTarget;
                                    if (near.link == 0 && index.indexOf(nearPrev.link) >= 0) {
                                        near = nearPrev;
                                        far = farPrev;
                                    }
                                    if (near.link != 0 && far.link != 0
                                            && (index.indexOf(near.link) >= 0 || index.indexOf(far.link) >= 0)) {
                                        PathWalker start = near;
                                        PathWalker end = null;
                                        int link = start.link;
                                        scanlineFiller.setStyle(theme.minWidth, theme.pathFillColor, theme.pathEdgeColor);
                                        scanlineFiller.setClosed(false);
                                        scanlineFiller.startPath(true);
                                        // The walk follows next links from the near target until
                                        // it reaches the far target's link, runs out of readable
                                        // glyphs, or has no next link.
                                        while (walker.readGlyph(link, routeLine) == 1) {
                                            routeLine.reversed = link;
                                            routeLine.transform(centerX, centerY, rotationCos, rotationSin, originX, originY);
                                            if (link == far.link) {
                                                end = far;
                                            }
                                            // draw the part of this link that lies between the two targets
                                            if (routeLine.count > 1) {
                                                int remaining = routeLine.count;
                                                int step;
                                                int pointIdx;
                                                int lastIdx;
                                                if (routeLine.reversed < 0) {
                                                    step = -1;
                                                    pointIdx = remaining - 1;
                                                    lastIdx = 0;
                                                } else {
                                                    step = 1;
                                                    pointIdx = 0;
                                                    lastIdx = remaining - 1;
                                                }
                                                // On the first link the walk starts at the near
                                                // target's point and trims the first segment at its
                                                // offset. On the far link it stops at the far
                                                // target's point and trims there, so only the part
                                                // between the targets is filled.
                                                PathWalker from = start;
                                                int walked = 0;
                                                if (from != null) {
                                                    remaining -= from.pointIndex;
                                                    pointIdx += step * from.pointIndex;
                                                    walked = from.pointIndex;
                                                }
                                                lineDrawer.addPoint(routeLine.ids[pointIdx], routeLine.weights[pointIdx], false);
                                                while (--remaining > 0) {
                                                    pointIdx += step;
                                                    lineDrawer.addPoint(routeLine.ids[pointIdx], routeLine.weights[pointIdx], true);
                                                    if (from != null) {
                                                        lineDrawer.trim(from.offset, 0, true);
                                                    }
                                                    if (end != null && walked == end.pointIndex) {
                                                        lineDrawer.trim(end.offset, 0, false);
                                                        remaining = 0;
                                                        lastIdx = pointIdx;
                                                    }
                                                    from = null;
                                                    walked++;
                                                    // Clipped segments are skipped; when a segment does
                                                    // not join the last point, the fill path is ended
                                                    // and a new one started.
                                                    if (!lineDrawer.isOutside()) {
                                                        if (scanlineFiller.isNewPoint(lineDrawer.x1, lineDrawer.y1)) {
                                                            scanlineFiller.endPath();
                                                            scanlineFiller.addPoint(lineDrawer.x1, lineDrawer.y1, false);
                                                        }
                                                        scanlineFiller.addPoint(lineDrawer.x2, lineDrawer.y2, pointIdx == lastIdx);
                                                    }
                                                }
                                                lineDrawer.end();
                                            }
                                            start = null;
                                            // The walk stops after the link that holds the far
                                            // target.
                                            if (end == null) {
                                                if (walker.readOutline(link, linkInfo) == 1) {
                                                    link = linkInfo.mode;
                                                } else {
                                                    link = 0;
                                                }
                                            } else {
                                                link = 0;
                                            }
                                            if (link == 0) {
                                                break;
                                            }
                                        }
                                        // end is non-null here only if the walk reached far.link;
                                        // otherwise the path ends without a marker.
                                        if (end == null) {
                                            scanlineFiller.endPath();
                                        } else {
                                            // In perspective the marker width changes with height
                                            // on screen. With viewHeight 320, ref is 10: a path
                                            // ending above y 230 widens the marker by a quarter,
                                            // and one ending below y 290 narrows it by a quarter.
                                            int markerWidth = end.width;
                                            int markerHeight = end.height;
                                            if (perspective) {
                                                int ref = viewHeight >> 5;
                                                if (scanlineFiller.lastY < ref * 23) {
                                                    markerWidth += markerWidth >> 2;
                                                } else if (scanlineFiller.lastY > ref * 29) {
                                                    markerWidth -= markerWidth >> 2;
                                                }
                                            }
                                            scanlineFiller.endPathAt(markerWidth, markerHeight);
                                        }
                                    }
                                    ++stepCounter;
                                }
                            }
                            // The cursor image is placed on the route short of currentNode. It is
                            // hidden when its screen position falls outside the view or too close
                            // to the horizon.
                            cursorBlock:
                            if (backImage != null) {
                                cursorState.clear();
                                cursorState.imageWidth = backImage.getWidth();
                                cursorState.imageHeight = backImage.getHeight();
                                int prevTarget = currentNode;
                                // The placement distance is the smaller of distance and
                                // currentNode's outline offset.
                                int limit = distance;
                                if (prevTarget != 0 && walker.readOutline(prevTarget, scratch) == 1) {
                                    if (limit > scratch.offset) {
                                        limit = scratch.offset;
                                    }
                                    if (walker.readRecord(cursor, limit)) {
                                        int linkIdx = cursor.current;
                                        if (index.indexOf(linkIdx) >= 0 && walker.readOutline(linkIdx, scratch) == 1
                                                && walker.readGlyph(linkIdx, routeLine) == 1) {
                                            routeLine.reversed = linkIdx;
                                            int offset = cursor.start;
                                            int linkEnd = scratch.offset;
                                            cursorState.place(linkEnd - offset, linkEnd, linkIdx, routeLine);
                                            projectPoint(cursorState.anchorX, cursorState.anchorY, true);
                                            // The base point is saved because projectOffset
                                            // overwrites projX and projY with the offset.
                                            int baseX = projX;
                                            int baseY;
                                            if ((baseY = projY) > 0 && baseY < viewHeight) {
                                                // hasFlag selects a line width of 3 or 2 for the
                                                // cursor offset, and only width 2 sets flag 0x80 on
                                                // the cursor.
                                                int cursorLineWidth = walker.hasFlag() ? 3 : 2;
                                                int cursorMidlineHalfHeight = (theme.minWidth >> 1) + 5;
                                                projectOffset(cursorState.tipX, cursorState.tipY, cursorMidlineHalfHeight, cursorLineWidth);
                                                int sx = baseX + projX;
                                                int sy;
                                                if ((sy = baseY + projY) > 0 && sy < viewHeight) {
                                                    if (cursorLineWidth == 2) {
                                                        cursorState.flags |= 0x80;
                                                    }
                                                    if (perspective) {
                                                        applyPerspective(sx, sy);
                                                        sx = projX;
                                                        sy = projY;
                                                        // The cursor is hidden when it lies within the top
                                                        // eighth of the area below the horizon, e.g.
                                                        // horizonY 160 in a 320-high view rejects y up to
                                                        // 180.
                                                        int bottomMargin = viewHeight - horizonY >> 3;
                                                        if (sy <= horizonY + bottomMargin) {
                                                            cursorState.clear();
                                                            break cursorBlock;
                                                        }
                                                    }
                                                    if (sx > 0 && sx < viewWidth) {
                                                        cursorState.setScreen(sx, sy);
                                                    } else {
                                                        cursorState.clear();
                                                    }
                                                } else {
                                                    cursorState.clear();
                                                }
                                            } else {
                                                cursorState.clear();
                                            }
                                        }
                                    }
                                }
                            }
                            ++stepCounter;
                            drawOverlay(theme.minWidth >> 1);
                            // In perspective the rows above the horizon are filled with the sky
                            // color, and the next 12 rows are blended from sky into the map. This
                            // is skipped when the color equals -16777216.
                            if (perspective) {
                                // paint the sky above the horizon and fade it into the map
                                int sky = theme.fontStyle;
                                if (sky != -16777216) {
                                    int[] p = canvasBuffer.getPixels();
                                    int rows;
                                    // With horizonY 100, rows becomes 91, so rows 0 to 91 are
                                    // solid and rows 92 to 103 are blended.
                                    if ((rows = horizonY - 10) < 1) {
                                        rows = 1;
                                    }
                                    rows++;
                                    for (int col = 0; col < viewWidth; col++) {
                                        p[col] = sky;
                                    }
                                    int off = viewWidth;
                                    for (int y = 1; y <= rows; ++y) {
                                        System.arraycopy(p, off - viewWidth, p, off, viewWidth);
                                        off += viewWidth;
                                    }
                                    // Blend weights for the sky fall by 21 per row, from 234 down
                                    // to 3. Each channel is (alpha*sky + (255-alpha)*pixel) >> 8.
                                    int r = sky >> 16 & 0xFF;
                                    int g = sky >> 8 & 0xFF;
                                    int b = sky & 0xFF;
                                    int qty = 12;
                                    int alpha = 255;
                                    while (qty-- > 0) {
                                        alpha -= 21;
                                        for (int k = viewWidth; k > 0; --k) {
                                            int inverse = 255 - alpha;
                                            int pixel = p[off];
                                            int pixelRed = pixel >> 16 & 0xFF;
                                            p[off++] = alpha * r + inverse * pixelRed >> 8 << 16
                                                    | alpha * g + inverse * (pixel >> 8 & 0xFF) >> 8 << 8
                                                    | alpha * b + inverse * (pixel & 0xFF) >> 8;
                                        }
                                    }
                                }
                            }
                            // A drawn frame moves on to the overlays in state 4; a frame that was
                            // not drawn goes straight to the report.
                            restartLoop(currentTime);
                            drawn = true;
                        }
                        if (drawn) {
                            state = 4;
                            break;
                        }
                        state = 9;
                        break;
                    }
                    // Sprites and the position marker are added only when there was no error and
                    // the index has entries.
                    case 4:
                        if (error == null && index.size > 0) {
                            if (spritesEnabled) {
                                index.setViewSize(11, 0);
                                if (walker.sumAdvances(index) > 0) {
                                    for (int i = 0; i < index.size && status == 1; ++i) {
                                        if (walker.readBounds(index.keys[i], sprite) == 1) {
                                            projectPoint(sprite.distance, sprite.count, true);
                                            int sx = projX;
                                            int sy = projY;
                                            // In perspective, sprites up to a quarter of the view
                                            // height above the top edge are still taken, and
                                            // applyPerspective may reject them.
                                            if (sy > (perspective ? -(viewHeight >> 2) : 0) && sy < viewHeight) {
                                                if (perspective) {
                                                    if (applyPerspective(sx, sy)) {
                                                        continue;
                                                    }
                                                    sx = projX;
                                                    sy = projY;
                                                }
                                                sprite.x = sx;
                                                sprite.y = sy;
                                                Sprite s = sprite;
                                                // A sprite whose image is missing is skipped. Pixels
                                                // are read once per sprite index and then reused
                                                // from imageCache until the next reset.
                                                Image spriteImg = imageSource.getImage(s.index, false);
                                                boolean loaded;
                                                if (spriteImg == null) {
                                                    loaded = false;
                                                } else {
                                                    s.width = spriteImg.getWidth();
                                                    s.height = spriteImg.getHeight();
                                                    Integer key = new Integer(s.index);
                                                    s.pixels = (int[]) imageCache.get(key);
                                                    if (s.pixels == null) {
                                                        s.pixels = new int[s.width * s.height];
                                                        spriteImg.getRGB(s.pixels, 0, s.width, 0, 0, s.width, s.height);
                                                        imageCache.put(key, s.pixels);
                                                    }
                                                    loaded = true;
                                                }
                                                if (loaded) {
                                                    canvasBuffer.drawSprite(sprite);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Free pan shows a plain position marker; tracking shows a heading
                            // marker using heading when it was snapped, else lastHeading.
                            if (isSlow) {
                                drawPositionMarker(lastTouchX, lastTouchY, theme.markerStyle);
                            } else {
                                int markerHeading = headingSet ? heading : lastHeading;
                                drawHeadingMarker(lastTouchX, lastTouchY, markerHeading);
                            }
                            if (trackerEnabled) {
                                tracker.setView(projX, projY, viewAngle, viewScale);
                                tracker.commit();
                            }
                        }
                        // With no break here, state 4 falls through into default, so each
                        // completed frame reports its result once.
                        hasAnchor = true;
                        state = 9;
                    default:
                        reportResult(error, noRefresh);
                        ++stepCounter;
                        finished = true;
                        break;
                }
            } while (!finished);
            scanlineFiller.finish();
        }
        catch (Throwable x) {
            x.printStackTrace();
            state = -1;
            error = x;
            status = -1;
        }
        super.finish();
    }

    /**
     * Draws a run of links starting at index position link, and each link it draws is marked in
     * the index. computeSpanEnd chooses the next start from the priority and the last travel
     * direction, and nextLink gives its index position. The run ends at an invalid position, an
     * unreadable glyph or outline, a zero from computeSpanEnd, or a change of status.
     */
    private final void advanceAlong(int link, int startNode, int priority) {
        int result = walker.readGlyph(startNode, routeLine);
        int linkCount = index.size;
        while (link >= 0 && link < linkCount && result == 1 && status == 1) {
            index.mark(link, 0x1000000);
            ++drawnSegments;
            drawnPoints += routeLine.count;
            int fx = 0;
            int fy = 0;
            // The direction vector is the last segment in travel order: last minus previous point
            // going forward, and first minus second going reversed. It stays 0,0 for one-point
            // glyphs.
            if (routeLine.count > 1) {
                if (startNode > 0) {
                    int endIdx = routeLine.count - 1;
                    fx = routeLine.ids[endIdx] - routeLine.ids[endIdx - 1];
                    fy = routeLine.weights[endIdx] - routeLine.weights[endIdx - 1];
                } else {
                    fx = routeLine.ids[0] - routeLine.ids[1];
                    fy = routeLine.weights[0] - routeLine.weights[1];
                }
            }
            routeLine.reversed = startNode;
            routeLine.transform(centerX, centerY, rotationCos, rotationSin, originX, originY);
            routeLine.render(lineDrawer, scanlineFiller);
            link = -1;
            if (walker.readOutline(startNode, scratch) == 1 && (startNode = computeSpanEnd(priority, startNode, fx, fy)) != 0) {
                link = nextLink;
            }
        }
    }

    /**
     * Turns a list of maneuver marks into the pending target pair and the span floor used when
     * that pair is later promoted. A null list clears both pending targets and leaves
     * extraDistance unchanged.
     */
    final void applyRouteInfo(ManeuverMarks list) {
        if (list == null) {
            nearPrev.reset();
            farPrev.reset();
            return;
        }
        int n = list.count;
        for (int i = 0; i < n; ++i) {
            RouteMark item;
            int link = (item = list.items[i]).link;
            // Marks whose link has no readable glyph are ignored, and a later mark of the same
            // kind overwrites an earlier one.
            if (walker.readGlyph(link, routeLine) != 1) continue;
            routeLine.reversed = link;
            // -1 stands for a link whose outline cannot be read.
            int linkDistance = -1;
            if (walker.readOutline(link, linkInfo) == 1) {
                linkDistance = linkInfo.offset;
            }
            // Type 3 marks set the pending near target. The mode sets the far target: mode 1
            // places it 10 before the mark's value, and mode 2 at the value itself.
            if (item.type == 3) {
                nearPrev.set(item.position, linkDistance, link, routeLine);
            }
            switch (item.mode) {
                case 1: {
                    int offset = item.value - 10;
                    farPrev.set(offset, linkDistance, link, routeLine);
                    break;
                }
                case 2: {
                    short offset = item.value;
                    farPrev.set(offset, linkDistance, link, routeLine);
                    break;
                }
                default:
                    break;
            }
        }
        int dx = list.x - farPrev.x;
        int dy = list.y - farPrev.y;
        // farDist is twice the straight distance from the list's point to the far target: dx 60
        // and dy 80 give 2*100 = 200.
        int farDist = FixedMath.sqrtInt(dx * dx + dy * dy) << 1;
        if (perspective && perspectiveWidth < viewHeight) {
            farDist = farDist * viewHeight / perspectiveWidth;
        }
        // Only distances above 160 change extraDistance; shorter ones keep the last value. 200
        // gives 160*200/160 = 200, below the cap of 300 with the default bounds.
        if (farDist > 160) {
            extraDistance = minSpeed * farDist / 160;
            int cap = maxSpeed * 3 / 5;
            if (extraDistance > cap) {
                extraDistance = cap;
            }
        }
    }

    /**
     * Restarts the inherited state and then clears all per-route state; unlike reset, it keeps the
     * speed bounds, marker sizes and sprite cache.
     */
    final void restart() {
        super.restart();
        resetState();
    }

}
