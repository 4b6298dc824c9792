/*
 * Turns touch and key input into actions on a tile-based map view. A press records its start
 * point, drags past the tap radius scroll the map, and a release without dragging picks the
 * nearest map object around the touched point. That pick builds a selection list so repeated taps
 * at one spot step through overlapping objects. The cursor is drawn only while a ten-second hold
 * timer runs; direction keys start it, and pointer input or the timer event in isAccepted ends it.
 * The press, drag and release handlers share pressPending, dragged and the press and last pointer
 * points, so one gesture must call them in that order.
 */
package inca.app.gui.touch.screens.map;

import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.location2.LocationItem;
import app.map.MapObject;
import app.map.RouteSegment;
import app.map.Tile;
import app.route.RouteWalker;
import app.ui.layout.BaseScreen;
import app.ui.layout.ResourceLoader;
import app.ui.widget.Surface;
import app.ui.widget.style.ConfigStore;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.gui.map.MapView;

import java.util.Vector;

public final class MapScreen extends MapView
{
    /**
     * True while selectionList holds candidates left from an earlier tap; pickObject reuses them
     * for taps near the anchor point.
     */
    private boolean selectionListActive;
    private Vector selectionList;
    /**
     * Screen-relative point of the tap that built the current selection list.
     */
    private int listAnchorX;
    private int listAnchorY;
    /**
     * Set at press time when the controller state is 1 or 3; only then can a release select an
     * object.
     */
    private boolean selectMode = false;
    /**
     * Set once a drag leaves the tap radius; it keeps the release from selecting and makes
     * createOverlayItem return null.
     */
    private boolean dragged;
    /**
     * Squared radii shared by every instance and rewritten by each constructor; comparing squared
     * distances avoids square roots.
     */
    public static int tapRadiusSquared;
    public static int selectionRadiusSquared;
    public static int selectionListRadiusSquared;
    public static int objWithinListRadiusSquared;
    /**
     * Last pointer position, moved on every drag event so later scrolls use the step since the
     * previous event.
     */
    private int pressX;
    private int pressY;
    /**
     * Pointer position at press time, used for the tap radius test and for the first scroll.
     */
    private int downX;
    private int downY;
    /**
     * Read by drawCursor: the cursor is painted only while this is set.
     */
    private boolean holdActive;
    private TimerNode holdTimer;

    /**
     * Result of the press test; the drag and release handlers do nothing while it is false.
     */
    private boolean pressPending;


    public MapScreen(PolarisApp i)
    {
        super(i);
        // Read the touch radii from the configuration and keep their
        // squares for distance checks.
        ConfigStore c = ResourceLoader.getInstance();
        AppSettings.lastSyncCount = c.getInt("mapTapRadius", null);
        AppSettings.retryCount = c.getInt("mapSelectionListRadius", null);
        AppSettings.pollInterval =
                        c.getInt("mapUseSelectionListRadius", null);
        AppSettings.bufferSize =
                        c.getInt("mapObjWithinListRadius", null);
        // Example: a tap radius of 12 gives 144, so a point 8 right and 8 down of the press (64 +
        // 64 = 128) still counts as a tap.
        tapRadiusSquared = AppSettings.lastSyncCount * AppSettings.lastSyncCount;
        selectionRadiusSquared =
                        AppSettings.retryCount * AppSettings.retryCount;
        selectionListRadiusSquared =
                        AppSettings.pollInterval * AppSettings.pollInterval;
        objWithinListRadiusSquared =
                        AppSettings.bufferSize * AppSettings.bufferSize;
    }

    /**
     * Pointer pressed: remember the start point for tap and drag detection.
     */

    public final void onScrollX(int sourceX, int sourceY)
    {
        // This assigns popUp to pressPending. The move and release handlers act only when it was
        // true at press time. No screen takes places from the map while its screen is paused (a
        // dialog over it), so the gesture is let go then.
        if (pressPending= enabled && controller != null)
        {
            // Hide the cursor and cancel its hold timer.
            this.paintTiles(false);
            // Only display mode 2 records the gesture start; in other modes the drag handler
            // returns early and the release handler just deselects.
            if (displayMode == 2)
            {
                dragged = false;
                // The last point and the press point both start here, so the first drag is
                // measured from the press.
                pressX = downX = sourceX;
                pressY = downY = sourceY;
                // selectMode is recomputed on every press, so a tap selects only if the controller
                // state was 1 or 3 when the finger went down.
                byte state = controller.getState();
                selectMode =
                                state == 1
                                                || state == 3;
            }
            // Each press asks the controller to clear the selected place, passing true where the
            // release handler passes false.
            if (controller != null)
                controller.selectPlace(null, true);
        }
    }

    /*
     * Hold timer expired: hide the cursor again.
     */
    public final boolean isAccepted(int evt)
    {
        switch (evt)
        {
            // Event 10 is the id paintTiles schedules the hold timer with, so the cursor is hidden
            // and the listener repainted when the ten seconds end. Other ids go to MapView.
            case 10:
            {
                this.paintTiles(false);
                if (this.mapListener != null)
                {
                    this.mapListener.repaint();
                }
                return false;
            }
        }
        return super.isAccepted(evt);
    }

    /**
     * Pointer dragged: scroll the map by the offset to the previous
     * pointer position once the pointer has left the tap radius.
     */
    public final void onScrollY(int sourceX, int sourceY)
    {
        if(pressPending)
        {
            this.paintTiles(false);
            if (displayMode != 2)
            {
                return;
            }
            // Step since the previous event, computed as previous minus current, so it is positive
            // when the pointer moves left or up.
            final int xOffset = pressX - sourceX;
            final int yOffset = pressY - sourceY;
            // The last point advances even while still inside the tap radius; the first scroll
            // below therefore uses the full distance from the press point instead.
            pressX = sourceX;
            pressY = sourceY;
            if (dragged == false)
            {
                if (withinTapRadius(sourceX, sourceY) == true)
                {
                    return;
                }
                // The first scroll covers the whole movement since the press so nothing done
                // inside the tap radius is lost. Example: press at (100,100) with tap radius 10,
                // move to (115,100), giving scrollBy(-15, 0).
                dragged = true;
                controller.onMapMoveStarted();
                this.scrollBy(downX - sourceX, downY - sourceY);
            }
            else
            {
                this.scrollBy(xOffset, yOffset);
            }
            if (this.mapListener != null)
            {
                this.mapListener.repaint();
            }
        }
    }

    /**
     * Strict comparison of the squared distance from the press point. With radius 10 (squared
     * 100), an offset of (6,8) gives 36 + 64 = 100, which is not less, so it counts as a drag.
     */
    private boolean withinTapRadius(int sourceX, int sourceY)
    {
        final boolean result =
                        ((downX - sourceX) * (downX - sourceX))
                                        + ((downY - sourceY) * (downY - sourceY)) < tapRadiusSquared;
        return result;
    }

    /**
     * Steps the zoom level through the touch zoom controller, creating it
     * if needed.
     */
    public final void handleSelect(boolean op)
    {
        // A new controller is made when none exists or the current one reports inactive, and
        // refresh runs before its first step.
        if (zoomBar == null || !zoomBar.isActive())
        {
            zoomBar = new MapZoomController(this);
            zoomBar.refresh();
        }
        // stepZoom(true) lowers the level and false raises it; the new level reaches the map
        // later, when the controller's timer fires.
        this.zoomBar.stepZoom(op);
    }

    /**
     * Selects the item picked at the cursor.
     */
    public final void handleBack()
    {
        setSelectedItem(pickItem(false));

    }

    /**
     * Sets a new zoom level and keeps the selected item in view.
     */
    public final void setZoomLevel(int z)
    {
        super.setZoomLevel(z);
        if(pinnedItem != null)
        {
            this.setCursorItem(pinnedItem.getLocation());
        }
    }

    /**
     * holdActive and the timer change together. Any earlier timer is cancelled first so at most
     * one hold timer is pending, and passing false hides the cursor at once. The id 10 ties the
     * new timer to the case in isAccepted.
     */
    private void paintTiles(boolean enableHold)
    {
        holdActive = enableHold;
        if (holdTimer != null)
        {
            IncaTimer.cancel(holdTimer);
        }
        if (enableHold == false)
        {
            return;
        }
        // Show the cursor and hide it again after ten seconds.
        holdTimer = IncaTimer.schedule(10, this, 10 * 1000);
    }

    /**
     * Pointer released: completes the gesture begun by onScrollX. dragged is reset at the end even
     * when no press was pending, so the next gesture starts fresh.
     */
    public final void onScrollTo(int x, int y)
    {
        if(pressPending)
        {
            this.paintTiles(false);
            if (this.displayMode == 2)
            {
                if(keyActionState == 1)
                {
                    keyActionState = 0;
                }
                if (mapListener != null)
                {
                    // A tap is a press in select mode that never left the tap radius; anything
                    // else deselects.
                    if(selectMode == true && dragged == false && withinTapRadius(x, y) == true)
                    {
                        // pickObject works relative to the listener's top-left corner, so the
                        // absolute offset is removed first.
                        x -= mapListener.getAbsoluteX();
                        y -= mapListener.getAbsoluteY();
                        // With selectEvent true, pickObject falls back to a transient object at
                        // the point when nothing is near, so there is always an item to read the
                        // location from.
                        LocationItem item = pickObject(x, y, true).getLocation();
                        setSelectedItem(item);
                    }
                    else
                    {
                        controller.selectPlace(null, false);
                    }
                }
                if (dragged == true)
                {
                    // Ends the move that onScrollY started when the pointer first left the tap
                    // radius.
                    controller.onMapMoveFinished();
                }
            }
            else
            {
                if (controller != null)
                    controller.selectPlace(null, false);
            }
        }
        this.dragged = false;
    }

    private void setSelectedItem(LocationItem i)
    {
        // controller must be non-null here. When it refuses or the item is null, the cursor and
        // item state stay unchanged.
        boolean retVal = controller.selectPlace(i, false);
        if(i == null || retVal == false)
        {
            return;
        }
        // On acceptance the item is flagged with setBlacklisted(true), becomes the cursor position
        // and is deferred to the address book through onItemChanged.
        i.setBlacklisted(true);
        this.setCursorItem(i);
        this.onItemChanged(i);
        return;
    }

    /**
     * Updates the map tiles when the map state changes.
     */
    public final void onChanged()
    {
        this.updateTiles();
    }

    /**
     * Converts packed map coordinates (x in the high word, y in the low int) to tile coordinates
     * at the current zoom and searches tiles linearly. Returns -1 when no tile matches.
     */
    private int indexOfCell(long packed)
    {
        int retVal = -1;
        final int xRel = RouteWalker.scaleShift(RouteWalker.highWord(packed), this.zoom);
        final int yRel = RouteWalker.scaleShift((int) packed, this.zoom);
        for(int i = 0; i < tiles.length; i += 1)
        {
            Tile cell = tiles[i];
            if(cell.tileX == xRel && cell.tileY == yRel)
            {
                retVal = i;
                break;
            }
        }
        return retVal;
    }

    /**
     * Picks the map object nearest to the cursor, or none while dragging.
     */
    protected final MapObject createOverlayItem()
    {
        // Step 1: if panning in progress, stop highlighting.
        if(this.dragged == true)
        {
            return null;
        }
        // Step 2: convert the cursor coordinates relative to the map origin.
        final long delta =
            RouteWalker.deltaPacked(RouteWalker.highWord(cursorItem.packedCoords),
                (int) cursorItem.packedCoords, this.zoom, origin);
        final int xRel = RouteWalker.highWord(delta);
        final int yRel = (int) delta;
        // Step 3: pick context sensitive item if any.
        return this.pickObject(xRel, yRel, false);
    }

    /**
     * Returns the candidate nearest to the screen-relative point. With selectEvent true it also
     * keeps the selection list and never returns null. Example with A, B and C all in range and A
     * nearest: the first tap returns A and keeps {B, C} anchored at the tap. A second nearby tap
     * returns the nearer of B and C and removes it, and a third returns the last one and clears
     * the list.
     */
    private MapObject pickObject(int xRel, int yRel, boolean selectEvent)
    {
        MapObject retItem = null;
        // Packed map coordinates of the point, used to find its tile and for the transient
        // fallback object.
        final long packed = RouteWalker.offsetPacked(xRel, yRel, this.zoom, origin);
        final Vector captured;
        // The list is reused only when the point is within the list radius of the anchor; the mask
        // clears the sign bit of the summed squares before the comparison.
        if (this.selectionListActive && (0x7fffffff & (((listAnchorX - xRel) * (listAnchorX - xRel))
                        + ((listAnchorY - yRel) * (listAnchorY - yRel)))) < selectionListRadiusSquared)
        {
            captured = selectionList;
            // A single remaining candidate is returned directly, and a select event then ends the
            // list.
            if(selectionList.size() == 1)
            {
                retItem = (MapObject) selectionList.elementAt(0);
                if (selectEvent == true)
                {
                    this.selectionListActive = false;
                    this.selectionList.removeAllElements();
                    this.selectionList = null;
                }
                return retItem;
            }
        }
        else
        {
            // A tap outside the list radius discards the list built earlier.
            if (this.selectionListActive && selectEvent == true)
            {
                this.selectionListActive = false;
                this.selectionList.removeAllElements();
                this.selectionList = null;
            }
            captured = new Vector();
            if (this.overlayItems != null)
            {
                collectInRadius(captured, this.overlayItems,
                                objWithinListRadiusSquared, xRel, yRel, this.zoom,
                                origin);
            }
            if (this.visibleItems != null)
            {
                collectInRadius(captured, this.visibleItems,
                                objWithinListRadiusSquared, xRel, yRel, this.zoom,
                                origin);
            }
            /*
             * Objects on the 3x3 tiles around the touched cell
             */
            int selectIndex = this.indexOfCell(packed);
            // Scans the touched tile and its eight neighbours, treating tiles as rows of
            // tileColumns entries; indices outside the array are skipped.
            for (int i = 0; i < 3; i++)
            {
                for (int j = 0; j < 3; j++)
                {
                    int index;
                    if ((index = selectIndex + (i - 1) * super.tileColumns
                                    + (j - 1)) < 0
                                    || index >= this.tiles.length)
                    {
                        continue;
                    }
                    final Tile facingTile = this.tiles[index];
                    // All seven item layers of each tile, from 6 down to 0, are searched.
                    for (int layer = 6; layer >= 0; layer--)
                    {
                        collectInRadius(
                                        captured,
                                        (MapObject[]) facingTile.layerItems[layer],
                                        objWithinListRadiusSquared,
                                        xRel, yRel, this.zoom, origin);
                    }
                }
            }
            // The pinned and current overlay items are added only when in range and not already
            // captured, so this step adds each of them at most once.
            if (pinnedItem != null)
            {
                if (!captured.contains(pinnedItem)
                                && pinnedItem.distanceSquared(xRel, yRel,
                                                this.zoom, origin) < objWithinListRadiusSquared)
                {
                    captured.addElement(pinnedItem);
                }
            }
            if (currentOverlayItem != null)
            {
                if (!captured.contains(currentOverlayItem)
                                && currentOverlayItem.distanceSquared(xRel,
                                                yRel, this.zoom, origin) < objWithinListRadiusSquared)
                {
                    captured.addElement(currentOverlayItem);
                }
            }
        }
        // Step 4: find the item sitting closest to touch pointer (cursor).
        final int capturedCount = captured.size();
        int dist = Integer.MAX_VALUE;
        int nearDist;
        final boolean createList;
        // A new list starts only on a select event with no active list and at least two
        // candidates.
        if ((createList = selectEvent && !this.selectionListActive
                        && capturedCount > 1) == true)
        {
            this.selectionList = new Vector();
        }
        for (int i = 0; i < capturedCount; i++)
        {
            final MapObject thisObj = (MapObject) captured.elementAt(i);
            // Strict less-than keeps the earliest candidate when distances tie.
            if ((nearDist = thisObj.distanceSquared(xRel, yRel, this.zoom,
                            origin)) < dist)
            {
                retItem = thisObj;
                dist = nearDist;
            }
            // List membership uses the separate selectionRadiusSquared, not the capture radius.
            if (createList == true && nearDist < selectionRadiusSquared)
            {
                selectionList.addElement(thisObj);
            }
        }
        if(createList == true)
        {
            // The list is kept only with two or more entries, anchored at this point for later
            // taps.
            if(this.selectionList.size() > 1)
            {
                this.selectionListActive = true;
                this.listAnchorX = xRel;
                this.listAnchorY = yRel;
            }
            else
            {
                /* Fewer than two candidates: drop the list */
                this.selectionList.removeAllElements();
                this.selectionList = null;
            }
        }
        if(retItem != null)
        {
            // Removing the returned item makes the next tap near the anchor return a different
            // candidate.
            if(this.selectionListActive && selectEvent == true)
            {
                this.selectionList.removeElement(retItem);
            }
        }
        else if(selectEvent)
        {
            // Nothing nearby: return a transient object at the touched point.
            LocationItem item = new LocationItem((byte) 1);
            item.packedCoords = packed;
            item.updateLatLon();
            // The fallback wraps the new location together with a segment at the screen-relative
            // point and the current zoom.
            RouteSegment r =
                            new RouteSegment(xRel, yRel, (short) super.zoom);
            retItem =
                            new MapObject((byte) 113, item,
                                            r);
        }
        return retItem;
    }

    /*
     * Adds the objects within the given squared radius of the point.
     */
    private static void collectInRadius(Vector resultSet,
                    MapObject[] paintTypes, int radius, int xPos,
                    int yPos, int smallZoom, long ltOrigin)
    {
        // A null array adds nothing.
        if(paintTypes == null)
        {
            return;
        }
        // radius is already squared; items are tested from last to first with a strict comparison.
        for(int i = paintTypes.length - 1; i >= 0; i -= 1)
        {
            MapObject thisItem = paintTypes[i];
            if(thisItem.distanceSquared(xPos, yPos, smallZoom, ltOrigin) < radius)
            {
                resultSet.addElement(thisItem);
            }
        }
    }

    /**
     * Shifts the cursor just enough to fit a box inside the map margins: width wide and centred on
     * the place horizontally, height tall and ending at the place vertically. Example: with
     * mapWidth 240, paddingY 10 and width 40, a place at x 225 has its right edge at 245, beyond
     * 230, so the cursor moves 15 right.
     */
    public final void scrollToPlace(LocationItem recipient, int width,
                    int height)
    {
        // Each item whose isValidCoordinate is false gets its other coordinate form refreshed
        // before the packed coordinates are read.
        if (!recipient.isValidCoordinate())
        {
            recipient.updateLatLon();
        }
        final LocationItem fix = cursorItem;
        if (!fix.isValidCoordinate())
        {
            fix.updatePacked();
        }
        final long placeDelta = RouteWalker.deltaPacked(
                        RouteWalker.highWord(recipient.packedCoords),
                        (int) recipient.packedCoords, super.zoom, origin);
        int nx = RouteWalker.highWord(placeDelta);
        int ny = (int) placeDelta;
        final long cursorDelta = RouteWalker.deltaPacked(
                        RouteWalker.highWord(cursorItem.packedCoords),
                        (int) cursorItem.packedCoords, super.zoom, origin);
        int cx = RouteWalker.highWord(cursorDelta);
        int cy = (int) cursorDelta;
        int newX = cx;
        int newY = cy;
        if(nx + (width >> 1) > super.mapWidth - super.paddingY)
        {
            newX =
                            cx + (nx + (width >> 1) - (super.mapWidth - super.paddingY));
        }
        else if(nx - (width >> 1) < paddingX)
        {
            newX = cx - (paddingX + (width >> 1) - nx);
        }
        // Vertically the top ny - height must not go above offsetX and the bottom ny must not pass
        // mapHeight - offsetY. Example: with mapHeight 320, offsetY 20 and ny 310, the cursor
        // moves 10 down.
        if(ny - height < offsetX)
        {
            newY = cy - (offsetX + height - ny);
        }
        else if(ny > super.mapHeight - offsetY)
        {
            newY = cy + (offsetY - (super.mapHeight - ny));
        }
        // When no shift is needed, the controller is still told the move has finished.
        if(newX == cx && newY == cy)
        {
            if (controller != null)
            {
                controller.onMapMoveFinished();
            }
            return;
        }
        // The shifted point goes back to packed map coordinates and becomes the new cursor
        // location through selectItem.
        final long cylpp =
                        RouteWalker.offsetPacked(newX, newY, super.zoom,
                                        origin);
        LocationItem loc = new LocationItem();
        loc.packedCoords = cylpp;
        loc.updateLatLon();
        this.selectItem(loc, (byte) 1);
    }

    /**
     * Moves the cursor by a pixel offset: the cursor is made screen-relative, offset, converted
     * back to packed coordinates and selected, with zoomScroll passed on to selectItem.
     */
    public final void scrollBy(int xoffset, int yoffset, boolean zoomScroll)
    {
        if (!cursorItem.isValidCoordinate())
        {
            cursorItem.updatePacked();
        }
        final long delta =
            RouteWalker.deltaPacked(RouteWalker.highWord(cursorItem.packedCoords),
                (int) cursorItem.packedCoords, this.zoom, origin);
        final int xRel = RouteWalker.highWord(delta);
        final int yRel = (int) delta;
        final long cylpp = RouteWalker.offsetPacked(xRel + xoffset, yRel + yoffset, this.zoom, origin);
        LocationItem loc = new LocationItem();
        loc.packedCoords = cylpp;
        loc.updateLatLon();
        this.selectItem(loc, (byte) 1, zoomScroll);
    }

    /**
     * Called from setSelectedItem once the controller accepts a selection; null is ignored.
     */
    public final void onItemChanged(LocationItem i)
    {
        if(i == null)
        {
            return;
        }
        app.addressBook.deferEntry(i);
        this.loadPendingItems();
    }

    protected final boolean shouldDrawItem(boolean selectEvent,
                    MapObject item)
    {
        // By operator precedence this is (!selectEvent && !loadingWorkers) || no pinned item ||
        // item is not the pinned one. It is false only for the pinned item during a select event
        // or while loadingWorkers is set.
        return !selectEvent && !loadingWorkers || pinnedItem == null
                        || !pinnedItem.equals(item);
    }

    protected final boolean acceptsOverlay(MapObject item)
    {
        // Excludes the pinned item only while loadingWorkers is set; acceptsVisible applies the
        // same rule.
        return !(loadingWorkers && pinnedItem != null && pinnedItem
                        .equals(item));
    }

    protected final boolean acceptsVisible(MapObject item)
    {
        return !(loadingWorkers && pinnedItem != null && pinnedItem
                        .equals(item));
    }

    protected final void computeOrigin()
    {
        // Puts the cursor at the map centre: half the map size in pixels is shifted left by zoom
        // into map units and subtracted. With mapWidth 240 and zoom 2, the origin lies 480 units
        // left of the cursor.
        origin =
            RouteWalker.packClamped(RouteWalker.highWord(cursorItem.packedCoords)
                - ((mapWidth >> 1) << (this.zoom)), (int) cursorItem.packedCoords
                - ((mapHeight >> 1) << (this.zoom)));
    }
    /*
     * KEY HANDLING
     */
    public final boolean handleKeyRelease(int evt)
    {
        // Any key release ends a drag. Direction keys start a map move and show the cursor with a
        // fresh hold timer, while other keys hide it.
        dragged = false;
        boolean isKey = false;
        if (evt == BaseScreen.ORIENT_TOP
                || evt == BaseScreen.ORIENT_BOTTOM
                || evt == BaseScreen.ORIENT_LEFT
                || evt == BaseScreen.ORIENT_RIGHT)
        {
            isKey = true;
            if(controller != null)
                controller.onMapMoveStarted();
        }
        paintTiles(isKey);
        return super.handleKeyRelease(evt);
    }

    public final boolean handleKeyEvent(int evt)
    {
        // The controller hears move finished after every key event, handled or not.
        final boolean retval = super.handleKeyEvent(evt);
        if(controller != null)
            controller.onMapMoveFinished();
        return retval;
    }

    protected final void drawCursor(Surface c)
    {
        if (holdActive == true)
        {
            super.drawCursor(c);
        }
    }
    /**
     * With restrictToWindow, only items strictly inside the map area are kept, so an item whose x
     * or y equals 0 or the map size is dropped. Otherwise the given vector goes to sorting as is.
     */
    public final Vector filterVisible(Vector items, boolean restrictToWindow)
    {
        Vector implicitPick;
        if(restrictToWindow)
        {
            // Keep only items inside the visible map area.
            implicitPick = new Vector();
            final int itemCount = items.size();
            for (int i = 0; i < itemCount; i++)
            {
                // Every element of items must be a LocationItem or the cast fails.
                app.location2.LocationItem thisItem = (app.location2.LocationItem) items.elementAt(i);
                final long delta = RouteWalker.deltaPacked(
                                RouteWalker.highWord(thisItem.packedCoords),
                                (int) thisItem.packedCoords, super.zoom, origin);
                int xRel = RouteWalker.highWord(delta);
                int yRel = (int) delta;
                if(xRel > 0 && xRel < super.mapWidth && yRel > 0 && yRel < super.mapHeight)
                {
                    implicitPick.addElement(thisItem);
                }
            }
        }
        else
        {
            implicitPick = items;
        }
        // The sorted items are applied as overlays and the tiles refreshed before the sorted
        // vector is returned.
        Vector renderItems = MapView.sortByPosition(implicitPick);
        this.applyOverlays(renderItems, (byte) 118);
        this.updateTiles();
        return renderItems;
    }
}
