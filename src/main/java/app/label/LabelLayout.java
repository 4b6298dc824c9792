package app.label;

import app.lookup.FixedMath;
import app.map.slide.SlideMapStyle;
import app.route.RouteItem;
import app.route.RouteSink;
import app.ui.widget.Surface;
import app.ui.widget.text.ArrayGuard;

/**
 * Collects up to 10 label candidates per pass, places them beside their anchors, drops conflicting
 * ones, then draws boxes and texts. The placement phases skip any slot whose pointIndex is 0.
 */
final class LabelLayout {
    // --- Fields ---
    private LabelCanvas viewport;            // Canvas for coordinate transforms
    private RouteSink textSource;     // Data source for text lookups
    private PathPainter painter;    // Drawing helper for callouts
    private SlideMapStyle style;    // Current style (fonts, colors, marker sizes)
    private LabelItem[] labels;      // Label slots [10]
    private char[][] labelTexts;       // Cached text per label slot
    private int labelCount;                  // Number of active candidates
    /**
     * Reset to -1 so the first candidate's text is never treated as a repeat.
     */
    private int lastTextId;                  // Text ID of the last added candidate (dedup)

    // Scratch path reused for every lookup
    private RoutePath pathBuffer;

    // --- Constructor ---

    LabelLayout(LabelCanvas viewport, RouteSink textSource, PathPainter painter) {
        this.pathBuffer = new RoutePath();
        this.viewport = viewport;
        this.textSource = textSource;
        this.painter = painter;
        // Both arrays hold 10 slots. The limit checks in the add methods and the loops in reset,
        // drawBoxes and drawText all assume this size.
        this.labelTexts = new char[10][];
        this.labels = new LabelItem[10];
        this.labelCount = 0;
        for (int i = 0; i < 10; i++) {
            labels[i] = new LabelItem();
            labels[i].reset();
        }
        this.style = null;
        this.lastTextId = -1;
    }

    // --- Public Methods (ordered by call chain) ---

    /**
     * Reset and initialize for a new layout pass.
     * Clears all previous labels and resets the write position.
     *
     * @param style the map style to use for this pass (may be null to keep previous)
     */
    final void reset(SlideMapStyle style) {
        if (style != null) {
            this.style = style;
        }

        // Only slots below labelCount are ever filled, so with no candidates there is nothing to
        // clear.
        if (labelCount > 0) {
            labelCount = 0;
            for (int i = 0; i < 10; i++) {
                labels[i].reset();
            }
        }

        lastTextId = -1;
    }

    /** @return the current number of active label candidates */
    final int getLabelCount() {
        return labelCount;
    }

    /**
     * Add a label candidate copied from an existing label item.
     *
     * @param candidate the label item to copy
     * @param weight    unused
     */
    final void addCandidate(LabelItem candidate, int weight) {
        if (labelCount >= 10) {
            return;
        }

        // Anything other than exactly 1 from insertItem leaves the candidate out.
        int tmpPathCount = textSource.insertItem(candidate.pointIndex, pathBuffer);
        if (tmpPathCount != 1) {
            return;
        }

        // The signed index must be stored before removeItem and findPreferred. A negative value
        // walks the path from its last point.
        pathBuffer.direction = candidate.pointIndex;
        RouteItem tmpItem = null;
        textSource.removeItem(pathBuffer);

        // Place into the next candidate slot
        LabelItem best = labels[labelCount];
        tmpItem = pathBuffer.findPreferred();
        if (tmpItem != null) {
            best.copyFrom(candidate);
            // Copied candidates always get group 0, which phase 2 never deduplicates, and kind 1,
            // which uses the marker-based offsets in placeLabels.
            best.flags = 0;
            best.textId = tmpItem.dataOffset;
            best.group = 0;
            best.kind = 1;
            labelCount++;
            lastTextId = best.textId;
        }
    }

    /**
     * Add a label candidate for a path point, with its direction taken from the
     * path geometry near the start (or the end for a negative index).
     *
     * @param pointIndex the point index in the textSource data
     * @param group      label group; labels of one group with the same text are deduplicated
     * @param kind       label kind
     */
    final void addFromPoint(int pointIndex, int group, int kind) {
        if (labelCount >= 10) {
            return;
        }
        int tmpPathCount = -1;
        tmpPathCount = textSource.insertItem(pointIndex, pathBuffer);
        if (tmpPathCount != 1) {
            return;
        }

        // Check if we already have this point (avoid duplicates)
        LabelItem best = labels[labelCount];
        // The sign only selects the walk direction, so the same point in either direction counts
        // as a duplicate.
        for (int i = 0; i < labelCount; i++) {
            if (labels[i].pointIndex == pointIndex
                    || -labels[i].pointIndex == pointIndex) {
                best = null;
                break;
            }
        }

        if (best != null) {
            pathBuffer.direction = pointIndex;
            RouteItem miniPoint = null;
            textSource.removeItem(pathBuffer);
            miniPoint = pathBuffer.findPreferred();
            // A null preferred item adds nothing. The text check compares against lastTextId,
            // which only addCandidate and reset set.
            if (miniPoint != null) {
                // Skip duplicate text IDs
                if (miniPoint.dataOffset == lastTextId) {
                    return;
                }
                RoutePath path = pathBuffer;
                int param = pointIndex;
                LabelItem point = best;
                int pos;
                int delta;
                int colIdx;

                point.pointIndex = param;
                point.spanX = 0;
                point.spanY = 0;
                point.flags = 0;

                // Determine walk direction along the path
                colIdx = path.count - 1;
                // A negative index anchors the label at the last point and walks backwards.
                if (param < 0) {
                    // Reversed: walk from last to first
                    pos = colIdx;
                    delta = -1;
                } else {
                    // Forward: walk from first to last
                    pos = 0;
                    delta = 1;
                }

                // posX and posY stay at -1 until placeLabels positions the label.
                point.anchorX = path.keys[pos];
                point.anchorY = path.values[pos];
                point.posY = -1;
                point.posX = -1;

                int bestDistSq = 0;
                // found stays true only while every point lies within squared distance 105 of the
                // anchor. In that case current ends at the last point.
                boolean found = true;
                int currentX = point.anchorX;
                int currentY = point.anchorY;

                // Follow the path until a point lies farther than about 10 units from the anchor
                while (found && colIdx-- > 0) {
                    pos += delta;
                    int nextX = path.keys[pos];
                    int nextY = path.values[pos];
                    int dx = nextX - point.anchorX;
                    int dy = nextY - point.anchorY;

                    // The first point beyond the threshold ends the walk. The step from the last
                    // near point is halved until the result is under squared distance 100, giving
                    // a point about 10 units out.
                    if (dx * dx + dy * dy > 105) {
                        found = false;
                        int lastX = currentX;
                        int lastY = currentY;
                        int bx = nextX - lastX;
                        int by = nextY - lastY;
                        // Halve the step from the last near point until it is within range
                        do {
                            // Integer halving takes a step of 1 or -1 to 0. A last point with
                            // squared distance between 100 and 105 would then loop forever without
                            // this break.
                            if (bx == 0 && by == 0) {
                                break;
                            }
                            bx = bx / 2;
                            by = by / 2;
                            currentX = lastX + bx;
                            currentY = lastY + by;
                            dx = currentX - point.anchorX;
                            dy = currentY - point.anchorY;
                        } while (dx * dx + dy * dy >= 100);
                        continue;
                    }
                    currentX = nextX;
                    currentY = nextY;
                }
                currentX -= point.anchorX;
                currentY -= point.anchorY;
                // From here on, bestDistSq holds the length, not its square.
                bestDistSq = FixedMath.sqrt(currentX * currentX + currentY * currentY);

                // Short vectors are stretched to length 10, e.g. (3,4) with length 5 becomes
                // (6,8). Zero length falls back to (0,1). The flags mark the case where the walk
                // left the range but the result stayed short.
                if (bestDistSq < 10) {
                    if (!found) {
                        point.flags |= 0x10000000;
                        if (bestDistSq < 5) {
                            point.flags |= 0x20000000;
                        }
                    }
                    if (bestDistSq <= 0) {
                        currentX = 0;
                        currentY = 1;
                    } else {
                        currentX = currentX * 10 / bestDistSq;
                        currentY = currentY * 10 / bestDistSq;
                    }
                    bestDistSq = 10;
                }
                // Axis-aligned vectors get exactly ±100. Others are scaled toward length 100 with
                // truncation, e.g. (6,8) gives (60,80).
                if (currentY == 0) {
                    point.dirX = (currentX > 0)
                            ? 100
                            : -100;
                    point.dirY = 0;
                } else if (currentX == 0) {
                    point.dirX = 0;
                    point.dirY = (currentY > 0)
                            ? 100
                            : -100;
                } else {
                    point.dirX = currentX * 100 / bestDistSq;
                    point.dirY = currentY * 100 / bestDistSq;
                }

                best.textId = miniPoint.dataOffset;
                best.group = group;
                best.kind = kind;
                labelCount++;
            }
        }
    }

    /**
     * Place the collected labels on screen. Labels are moved out of the clip
     * region, and dropped when they still overlap it, lie mostly off screen,
     * repeat a text within their group, collide with an earlier label or run
     * past the bottom edge.
     *
     * @param clipLeft   left edge of the clip region
     * @param clipTop    top edge of the clip region
     * @param clipRight  right edge of the clip region
     * @param clipBottom bottom edge of the clip region
     */
    final void placeLabels(int clipLeft, int clipTop, int clipRight, int clipBottom) {
        // isDirty selects the side of the callout shift for above-placed labels and which
        // duplicate phase 2 keeps. drawBoxes reads it again for the arrow side, so both must
        // agree.
        boolean domainFlag = textSource.isDirty();

        // ---- Phase 1: Transform to viewport coords + quadrant assignment + placement ----
        for (int i = 0; i < labelCount; i++) {
            LabelItem item = labels[i];
            if (item.pointIndex == 0 || item.textId < 0) {
                item.reset();
                continue;
            }

            // Transform world coords to screen position
            viewport.project(item.anchorX, item.anchorY, true);
            // project and sideOf both report through viewport.x and viewport.y, so the anchor
            // position is copied before sideOf overwrites it.
            int sx = viewport.x;
            int sy = viewport.y;

            // Anchors at or above screen row 0 are dropped.
            if (sy <= 0) {
                item.reset();
                continue;
            }

            // Quadrant assignment (direction-based, scale=30, offset=5)
            int offsetX = 0;
            int offsetY = 0;
            // After this call, viewport.x and viewport.y hold the direction offset that is read
            // next.
            int quadrant = viewport.sideOf(item.dirX, item.dirY, 30, 5);
            offsetX = viewport.x;
            offsetY = viewport.y;

            item.drawX = 0;
            item.extraHeight = 0;

            // Kind 1 discards the sideOf offset and uses marker sizes instead. Its side flags are
            // the reverse of other kinds: quadrant 3 gets 0x80 and quadrant 2 gets 0x40.
            if (item.kind == 1) {
                offsetY = -(style.markerSize >> 1);
                if (quadrant == 1) {
                    item.reset();
                    continue;
                }
                if (quadrant == 3) {
                    offsetX = style.markerSize >> 2;
                    item.flags |= 0x80;
                } else if (quadrant == 2) {
                    item.flags |= 0x40;
                    offsetX = -(style.markerSize >> 2);
                } else {
                    item.flags |= 0x200;
                    offsetY = -style.markerSize;
                    offsetX = 0;
                }

                // 0x100 gives the label priority in the phase 3 collision test.
                item.extraHeight = 18;
                offsetY += 18;
                item.flags |= 0x100;
            }
            else {
                // Quadrants 2 and 3 are side placements with room for an 18 px callout. Quadrants
                // 0 and 1 are above or below at double offset.
                switch (quadrant) {
                    case 2:
                    case 3:
                        // Kind 3 labels sit closer to the anchor
                        if (item.kind == 3) {
                            offsetX >>= 1;
                            offsetY >>= 1;
                        }

                        if (quadrant == 2) {
                            item.flags |= 0x80;
                        } else {
                            item.flags |= 0x40;
                        }

                        item.extraHeight = 18;
                        break;
                    default:
                        // Above/below: double the spacing
                        offsetX = offsetX << 1;
                        offsetY = offsetY << 1;
                        item.flags |= 0x200;
                        if (quadrant == 0) {
                            item.flags |= 0x10;  // place ABOVE
                        } else {
                            item.flags |= 0x20;  // place BELOW
                        }
                        break;
                }
            }

            // Labels with a very short direction vector cannot use quadrant 1
            if ((item.flags & 0x30000000) != 0 && quadrant == 1) {
                item.reset();
                continue;
            }

            // Set initial position
            offsetX = sx + offsetX;
            offsetY = sy + offsetY;

            // Transform to viewport coordinates
            if (viewport.clampToBounds) {
                // The mapping applies only when offsetY lies strictly between 0 and bottom.
                // Otherwise the unmapped values are kept.
                if (offsetY > 0
                        && offsetY < viewport.bottom) {
                    viewport.mapPoint(offsetX, offsetY);
                    offsetX = viewport.x;
                    offsetY = viewport.y;
                }

                // Drop kind 1 labels in the top eighth of the view
                if (item.kind == 1) {
                    // For example, with top 0 and bottom 320 the margin is 40, so kind 1 labels at
                    // offsetY 40 or less are dropped.
                    int margin = (viewport.bottom - viewport.top) >> 3;
                    if (offsetY <= viewport.top + margin) {
                        item.reset();
                        continue;
                    }
                }
            }

            // Get text and compute dimensions
            char[] text = textSource.getChars(item.textId);
            if (text != null) {
                text = ArrayGuard.copyChars(text);
            }
            if (text == null) {
                item.reset();
                continue; // no text: drop the label
            }
            item.width = style.label.measure(text, 0, text.length);
            item.height = style.label.getHeight();

            // X position for the callout arrow
            item.drawX = offsetX;

            // Y adjustment: if not placed BELOW, shift up by height
            if ((item.flags & 0x00000020) == 0) {
                // Below-placed labels hang from the anchor. All others are lifted so their bottom
                // sits at it.
                offsetY -= item.height;
            }

            // X adjustment based on placement mode
            if ((item.flags & 0x200) != 0) {
                // ABOVE/BELOW: center horizontally
                offsetX -= (item.width >> 1);
                if ((item.flags & 0x10) != 0
                        && item.kind != 1) {
                    // ABOVE quadrant for non-road labels
                    item.extraHeight = 18;
                    // The sign must match drawBoxes, which draws the arrow base right of drawX
                    // when isDirty is true and left of it otherwise.
                    offsetX += (domainFlag ? 27 : -27);
                }
            } else {
                if ((item.flags & 0x80) != 0) {
                    // Label left of the anchor: pull back in from the left edge
                    offsetX = offsetX - item.width;
                    // 6 is the box padding drawBoxes adds, plus 1 px. The pull-back is capped at a
                    // third of the width: width 90 at offsetX -20 moves by 27 to 7, so the box
                    // edge lands at 1.
                    int overflow = offsetX - 6 - 1;
                    if (overflow < 0) {
                        overflow = -overflow;
                        if (overflow > item.width / 3) {
                            overflow = item.width / 3;
                        }
                        offsetX += overflow;
                    }
                } else {
                    // Label right of the anchor: pull back in from the right edge
                    int overflow = viewport.right - (offsetX + item.width + 6 + 1);
                    // Capped the same way: right 240, offsetX 200, width 60 needs 27 but moves
                    // only 20.
                    if (overflow < 0) {
                        overflow = -overflow;
                        if (overflow > item.width / 3) {
                            overflow = item.width / 3;
                        }
                        offsetX -= overflow;
                    }
                }
            }

            // Store final position and quadrant
            item.setPosition(offsetX, offsetY);
            // This assumes quadrant stays below 0x10, so it never mixes with the layout bits read
            // through 0xF0.
            item.flags |= quadrant;

            // Store text for drawText()
            labelTexts[i] = text;

            // ---- Move the label out of the clip region ----
            int layout = item.flags & 0x000000F0;
            // Side labels are pushed horizontally clear of the clip region. Above-placed and kind
            // 1 labels are pushed up. Below-placed labels other than kind 1 are not moved.
            if (layout != 16 && item.kind != 1) {
                if (layout != 32) {
                    int labelBottom = item.posY + item.height;
                    if (item.posY <= clipBottom
                            && labelBottom >= clipTop) {
                        // 0x40 labels move right of clipRight and 0x80 labels move left of
                        // clipLeft. In both cases drawX stays 10 px inside the label edge nearest
                        // the clip region.
                        if (layout == 64) {
                            if (item.posX <= clipRight
                                    && item.posX + item.width >= clipLeft) {
                                item.posX = clipRight + 1;
                                item.drawX = item.posX + 10;
                            }
                        } else {
                            int labelRight = item.posX + item.width;
                            if (labelRight >= clipLeft
                                    && item.posX <= clipRight) {
                                item.posX -= labelRight - clipLeft + 1;
                                item.drawX = item.posX + item.width - 10;
                            }
                        }
                    }
                }
            } else {
                int labelRight = item.posX + item.width;
                if (item.posX <= clipRight
                        && labelRight >= clipLeft) {
                    int labelBottom = item.posY + item.height;
                    if (labelBottom >= clipTop) {
                        int shift = labelBottom - clipTop + 1;
                        // A shift as large as the label height is not applied. For example, height
                        // 16 with shift 16 stays put and is then removed by the overlap test.
                        if (shift < item.height) {
                            item.posY -= shift;
                        }
                    }
                }
            }

            // ---- Check if label still overlaps the clip region ----
            boolean overlaps = false;
            // Edges are inclusive, so touching the clip region counts as overlap.
            int right = item.posX + item.width;
            if (item.posX <= clipRight
                    && right >= clipLeft) {
                int bottom = item.posY + item.height;
                if (item.posY <= clipBottom
                        && bottom >= clipTop) {
                    overlaps = true;
                }
            }

            // Remove overlapping labels
            if (overlaps) {
                item.reset();
                continue;
            }

            // Drop labels that lie mostly off screen
            if ((offsetX + item.width - 60) < 0
                    || offsetX + 60 > viewport.right) {
                // At least 60 px must lie right of 0, and the left edge must be at least 60 px
                // inside the right edge. The test uses offsetX, the position before the clip
                // shift.
                item.reset();
            }
        }

        // ---- Phase 2: Drop repeated texts within a group ----
        for (int i = 0; i < labelCount; i++) {
            // Only the first matching peer is handled. Later slots are compared again with
            // whatever survives.
            LabelItem item = labels[i];
            if (item == null || item.pointIndex == 0) continue;

            boolean sorted = domainFlag;
            LabelItem domainLabel = item;
            LabelItem bestDelete = null;
            // Group 0 never takes part, because the peer's group must be nonzero and equal.
            for (int j = 0; j < labelCount && bestDelete == null; j++) {
                LabelItem peer = labels[j];
                if (peer == domainLabel || peer.pointIndex == 0) continue;
                if (peer.textId == domainLabel.textId
                        && peer.group != 0
                        && peer.group == domainLabel.group) {
                    // The item itself is removed when it is below-placed, or when it sits on the
                    // 0x80 side (isDirty) or the 0x40 side (otherwise). Otherwise the peer is
                    // removed.
                    int q = domainLabel.flags & 0x000000F0;
                    if (sorted) {
                        bestDelete = (q == 128
                                || q == 32) ? domainLabel : peer;
                    } else {
                        bestDelete = (q == 64
                                || q == 32) ? domainLabel : peer;
                    }
                }
            }
            if (bestDelete != null) {
                bestDelete.reset();
            }
        }

        // ---- Phase 3: Resolve collisions with earlier labels ----
        for (int i = 1; i < labelCount; i++) {
            // Each label is tested only against earlier slots, so slot 0 is never the item here.
            LabelItem item = labels[i];
            if (item.pointIndex == 0 || item.textId < 0) continue;

            // A non-0x100 item loses to an earlier label whose top lies within 30 px below
            // clipTop.
            int limit = clipTop + 30;
            LabelItem toMerge = item;
            int count2 = i;
            int key1 = 0;
            LabelItem bestDelete = null;
            int px = item.posX, py = item.posY, pw = px + item.width, ph = py + item.height + item.extraHeight;
            for (int j = key1; j < count2 && bestDelete == null; j++) {
                LabelItem peer = labels[j];
                if (peer.pointIndex == 0) continue;
                if (peer == toMerge) continue;
                // The earlier label's box is widened 15 px upward and 30 px to each side. Both
                // boxes include extraHeight below.
                int rx = peer.posX, ry = peer.posY - 15,
                rw = peer.posX + peer.width,
                rh = peer.posY + peer.height + peer.extraHeight;
                if (ry <= ph && rh >= py) {
                    rx -= 30;
                    rw += 30;
                    if (rx <= pw && rw >= px) {
                        // A 0x100 peer always wins. A 0x100 item beats any peer without the flag.
                        // Otherwise the earlier label is removed unless it sits near the top.
                        if ((peer.flags & 0x100) != 0
                                || ((toMerge.flags & 0x100) == 0 && peer.posY <= limit)) {
                            bestDelete = toMerge;
                            continue;
                        }
                        bestDelete = peer;
                    }
                }
            }
            if (bestDelete != null) {
                bestDelete.reset();
            }
        }

        // ---- Phase 4: Final bottom-edge deletion ----
        // Remove any remaining labels extending beyond bottom
        for (int i = 0; i < labelCount; i++) {
            LabelItem item = labels[i];
            // The full box, including the callout height, must end at or above viewport.bottom.
            if (item.posY + item.height + item.extraHeight
                    > viewport.bottom) {
                item.reset();
            }
        }
    }

    /**
     * Draw the rounded background boxes of up to 10 active labels, with a
     * callout arrow for labels placed beside their anchor.
     */
    final void drawBoxes() {
        painter.setLabelStyle(style.labelBack, style.labelFrame, style.labelBackAlpha);
        boolean value = textSource.isDirty();
        int remaining = 10;

        for (int i = 0; i < labelCount; i++) {
            LabelItem item = labels[i];
            if (item.pointIndex == 0) continue;
            if (remaining-- <= 0) break;

            // The 6 px padding matches the 6 + 1 used when pulling labels in from the edges.
            int left = item.posX - 6;
            int right = item.posX + item.width + 6;
            // The box starts at the same y as the text in drawText and is drawn as a rectangle
            // with 6 px cut corners.
            int top = item.posY - item.extraHeight + 1;
            int bot = top + item.height;

            int layout = item.flags & 0x000000F0;
            // Above-placed labels get an arrow on the side chosen by isDirty, matching the ±27
            // shift in placeLabels.
            if (layout == 16
                    && item.kind != 1) {
                layout = value ? 64 : 128;
            }

            int cx = item.drawX;

            painter.begin(12, false);
            // The arrow tip lies extraHeight below the box at drawX, with its base 13 to 27 px to
            // one side.
            if (layout == 128) {
                painter.addPoint(cx - 13, bot);
                painter.addPoint(cx, bot + item.extraHeight);
                painter.addPoint(cx - 27, bot);
            } else if (layout == 64) {
                painter.addPoint(cx + 27, bot);
                painter.addPoint(cx, bot + item.extraHeight);
                painter.addPoint(cx + 13, bot);
            }
            // The outline must run in this order to join the arrow points into one polygon.
            painter.addPoint(left + 6, bot);
            painter.addPoint(left, bot - 6);
            painter.addPoint(left, top + 6);
            painter.addPoint(left + 6, top);
            painter.addPoint(right - 6, top);
            painter.addPoint(right, top + 6);
            painter.addPoint(right, bot - 6);
            painter.addPoint(right - 6, bot);
            painter.draw();
        }
    }

    /**
     * Draw the cached texts of up to 10 active labels.
     *
     * @param canvas    the canvas to draw on
     * @param offsetX   pixel X offset added to each label position
     * @param offsetY   pixel Y offset added to each label position
     */
    final void drawText(Surface canvas, int offsetX, int offsetY) {
        // style is null until reset receives a non-null style.
        if (style == null) return;

        // Set text color for this batch of labels
        canvas.setColor(style.labelColor);
        int remainingSlots = 10;

        for (int i = 0; i < labelCount; i++) {
            if (labels[i].pointIndex == 0) continue;
            if (remainingSlots-- <= 0) break;
            // Text cached by placeLabels
            char[] text = labelTexts[i];

            if (text != null) {
                int x = offsetX + labels[i].posX;
                // Same top edge as the box in drawBoxes.
                int y = offsetY + labels[i].posY - labels[i].extraHeight + 1;
                canvas.setFont(style.label);
                canvas.drawChars(text, 0, text.length, x, y);
            }
        }
    }
}
