/*
 * Keeps a cache of map tiles keyed by hash code, fills misses from a local worker store or by
 * queueing them for server requests, and draws route overlays into each tile's second layer.
 * buildTile is the main entry: it finds or creates a tile, adds it to pendingTiles when its mask
 * requests data, and arms a 200 ms timer. When that timer fires, isAccepted calls scheduleFlush,
 * which submits a RenderPacket. writeTo then sends up to ten queued tiles per packet, onResponse
 * parses replies back into cached tiles, and onAck and onError reset the tiles of a finished
 * request. Tile priorities come from a shared use counter and decide which tiles onComplete
 * evicts. The pendingTiles lock guards the queue and requestPending, cacheLock guards inserts and
 * evictions, and the polyRenderer lock serializes overlay drawing.
 */
package inca.navigation.map;

import app.core.Worker;
import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.ServerMessage;
import app.core.io.Session;
import app.core.io.TimerNode;
import app.core.io.Updater;
import app.core.io.Writer;
import app.core.cell.CellInfo;
import app.label.PolyRenderer;
import app.location2.LocationItem;
import app.map.InfoObject;
import app.map.MapObject;
import app.map.ObjectInfo;
import app.map.RouteSegment;
import app.map.Tile;
import app.map.TileCache2;
import app.map.TileIndex;
import app.map.slide.MapLayer;
import app.net.RequestDispatcher;
import app.route.RouteWalker;
import app.tiles.path.BoundingBox;
import app.tiles.path.PathBuilder;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Toolkit;
import app.ui.widget.style.ConfigStore;

import inca.app.traffic.TrafficService;
import inca.connection.RouteModel;
import inca.navigation.BreadcrumbTrail;
import inca.navigation.TrailPointIterator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Caches map tiles, requests missing ones and renders route overlays into them.
 */
public final class TileManager implements Filter, Writer, RenderCallback {

    /**
     * Set by the constructor from the screen size. initialCapacity is the smallest cache size at
     * which onComplete starts evicting, and cacheSize is the capacity given to TileCache2.
     */
    private static int initialCapacity, cacheSize; 

    private Worker store = null;
    private Session owner = null;
    
    /**
     * Grows by one on every buildTile or addTile call, and its value becomes the tile's priority,
     * so a larger priority means more recent use.
     */
    private static int useCounter = -1;
    /**
     * Value of useCounter at the last buildTile call. stop uses it to decide which tiles are old.
     */
    private static int lastUseCounter = -1;

    /**
     * Created lazily by create and shared by all callers of getInstance.
     */
    public static TileManager instance = null;
    
    /**
     * Packet most recently submitted by scheduleFlush. writeTo fills its tiles array, and
     * removePending cancels it.
     */
    private static RenderPacket packet = null;
    /**
     * Starts true, so the worker store is used from construction on until setEnabled turns it off.
     */
    private boolean enabled = true;

    /**
     * Guards inserts, evictions and the cache lookup in readTiles. Other plain lookups run without
     * it.
     */
    private Object cacheLock = new Object();
    
    private Updater tileListener = null;
    /**
     * Target tile count, set by renderTileAt. evictTiles removes half of the excess over it, and
     * stop resets tiles older than it.
     */
    private static int cacheThreshold = 0;
    private TileCache2 tileCache = null;
    /**
     * Queue of tiles that wait to be sent. It is also the lock for requestPending and timerHandle.
     */
    private Vector pendingTiles = null;
    
    private RequestDispatcher scheduler = null;
    /**
     * True from scheduleFlush until writeTo, onError or a successful onAck. While it is set,
     * scheduleFlush submits nothing and buildTile does not rearm the timer.
     */
    private boolean requestPending = false;
    /**
     * Handle of the 200 ms flush timer. It is cancelled before each reschedule, so only one flush
     * timer is armed.
     */
    private TimerNode timerHandle = null;
    
    private static long startTime = 0L;
    private boolean started = false;
    /**
     * Milliseconds since finish, measured when isAccepted receives code 1. buildTile compares
     * tile.loadCount with it to refresh stale layers.
     */
    private int elapsedMillis = 0;
    
	private int bytesReceived = 0;
	private int tilesLoaded = 0;
    private static int loadCount = 0, drawCount = 0;

    /* ***************************************** */
    /* *********************************** Trail */
    /* ***************************************** */

    /** trail **/
    private boolean dirty;
    /**
     * Draws route paths into a 128-pixel overlay image. Its monitor also serializes overlay
     * rendering and clearing.
     */
    private PolyRenderer polyRenderer;
    /**
     * Scratch bounds that buildTile reuses for each tile while it holds the polyRenderer lock.
     */
    private BoundingBox viewBounds;
    /**
     * RouteModel objects whose paths are drawn into tiles. setRouteView adds them and clearAll
     * removes them.
     */
    private Vector overlays;
    /**
     * Breadcrumb trail that render, getRerouter, clearLayers and isRendering use.
     */
    private BreadcrumbTrail layers;
    
    /** colors from configstore **/
    public static int maneuverAlpha;
    public static int maneuverWidth;
    public static int maneuverColor;
    
    // Stats counters
    private static int loadedFromStoreCount = 0;    
    private static int createdCount = 0;
    
    
    /**
     * @param sess
     */
    private TileManager (final Session sess) {
        
        // Size the cache from the number of 128 pixel tiles that fit on the screen
        Toolkit toolkit = Toolkit.getInstance();
        // One extra column and row cover partially visible tiles. For example, a 240x320 screen
        // gives 2 columns and 3 rows, so initialCapacity is 3*2*3 = 18 and cacheSize is 1800/75 =
        // 24.
        int columns = (toolkit.getWidth(null) / 128) + 1;
        int rows = (toolkit.getHeight(null) / 128) + 1;
        initialCapacity = 3 * columns * rows;
        // Sets the capacity so that initialCapacity fills 75 percent of the cache.
        cacheSize = (initialCapacity * 100) / 75;

        this.owner = sess;
        this.scheduler = RequestDispatcher.getInstance();
        this.tileCache = new TileCache2 (cacheSize);
        this.pendingTiles = new Vector(20);
        
        this.layers = new BreadcrumbTrail();
        this.polyRenderer = new PolyRenderer();
        this.overlays = new Vector();
        this.viewBounds = new BoundingBox();
        
        // Starts dirty so that the first isCancelled check reports pending work.
        this.dirty = true;

        // get colors from configstore //
        ConfigStore config = ConfigStore.getInstance();
        // These maneuver style values are static, so each construction overwrites them for every
        // instance.
        maneuverAlpha = config.getInt("ManeuverAlpha", null);            
        maneuverWidth = config.getInt("ManeuverWidth", null);
        maneuverColor = config.getColor("ManeuverColor", null);
    }

    /**
     * @param store
     * @param sess
     */
    private TileManager (final Worker store, final Session sess){
        
        // Builds the cache, queue and renderer first, so the store can be started on a fully set
        // up object.
        this (sess);
        this.store = store;

        // Start the store
        if (this.enabled && this.store != null){    
            
            // A store that fails to start is only logged, and the store is still used afterwards.
            try {
                this.store.start();
            } 
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }   
    }

    /**
     * Starts the elapsed-time clock that buildTile and readTileData use for loadCount.
     */
    public final void finish() {
        this.started = true;
        startTime = System.currentTimeMillis();
        
        // Schedules code 1, which is the code isAccepted handles by recording elapsedMillis, after
        // 300000 ms.
        IncaTimer.schedule (1, this, 300000);
    }
    
    /**
     * Submits a new request packet for the pending tiles unless one is already pending.
     */
    private void scheduleFlush() {
        
        // Makes at most one packet in flight. More tiles are picked up by the follow-up flush in
        // writeTo.
        if (this.requestPending) {
            return;
        }

        packet = new RenderPacket();
        this.scheduler.submit(packet, this);
        this.requestPending = true;
    }

    /**
     * Called only from writeTo while it holds the pendingTiles lock and only after checking the
     * queue size, so element 0 exists.
     */
    private Tile takePending() {

        Tile result = null;

        synchronized (this.pendingTiles) {
            
            if ((result = (Tile) this.pendingTiles.elementAt(0)) != null) {
                this.pendingTiles.removeElementAt(0);       
            }
        }
        return result;
    }

    /**
     * Removes a tile from the queue, for example when dropTile unloads it.
     */
    private boolean removePending(final Tile t) {

        boolean result = false;
        
        synchronized (this.pendingTiles) {
            
            result = this.pendingTiles.removeElement(t);
            
            // When the last queued tile is removed while a packet is outstanding, that packet is
            // cancelled.
            if (this.pendingTiles.isEmpty() && this.requestPending) {
                this.scheduler.cancelRequests(packet, true);
            }

            if (result) { 
                // Only a tile that was actually queued gets its mask updated.
                t.mask.applyMask(6, 0);
            }
        }
        return result;
    }

    /**
     * Serializes the queued tiles as a count followed by each tile. It returns false when nothing
     * is queued.
     */
    public final boolean writeTo(final DataOutputStream output) throws IOException {

        synchronized (this.pendingTiles) {
            
            // Cleared first, so the scheduleFlush call below can submit a follow-up packet.
            this.requestPending = false;
            
            int size;
            if ((size = this.pendingTiles.size()) <= 0) {
                return false;
            }
            else if (size > 10) {
                // Sends at most ten tiles per packet. For example, 23 queued tiles go out as 10,
                // 10 and then 3 across three packets.
                size = 10;
            }
            
            output.writeInt(size);

            // Keeps the sent tiles so that onAck and onError can look them up again.
            packet.tiles = new RouteSegment[size];
            
            for (int i = 0; i < size; i++) {

                Tile tile = null;                   
                if ((tile = takePending()) == null) {
                    return false;
                }

                // Counts a send only for tiles whose pending mask has bit 1 set.
                if ((tile.mask.getPendingMask() & 1) != 0) {
                    tile.incrementCounter();
                }
                
                tile.writeTo(output, false);
                packet.tiles[i] = tile;
            }

            if (!this.pendingTiles.isEmpty()) {
                this.scheduleFlush();
            }
        }
        return true;
    }

    /**
     * Runs after a request completes. It notifies the listener, trims the cache and resets the
     * store.
     */
    public final void onComplete(final ServerMessage packet) {

    	// Only the listener is notified; the dirty flag is left unchanged.
        this.notifyListener();

        TileManager self = this;

        // Eviction needs both conditions: the cache must be over the threshold and at least
        // initialCapacity. For example, with a threshold of 20 and a size of 21, the loop's
        // stricter test of more than 21 fails and nothing is evicted.
        if (self.tileCache.size() > cacheThreshold
                && self.tileCache.size() >= initialCapacity) {

            while (self.tileCache.size() > cacheThreshold + 1
                    && self.tileCache.size() >= initialCapacity) {
                self.evictTiles();
            }
        }

        // Notify store
        if (this.enabled && this.store != null){        
            this.store.reset();
        }
    }

    /**
     * Runs when a request fails. Each still cached tile that needs an update has its sent flags
     * reset, but unlike onAck it is not put back on the queue.
     */
    public final void onError(final ServerMessage packet, final byte reason, String message) {

        // Reset the tiles of the failed request

        RenderPacket render = (RenderPacket) packet;

        RouteSegment[] keys = render.tiles;
        // Detaches the tile list so that a later callback for the same packet finds nothing to
        // process.
        render.tiles = null;
        
        if (keys != null) {

            int count = keys.length;
            for (int i = 0; i < count; i++) {

                Tile tile = null;
                if (((tile = this.tileCache.getTile(keys[i].hashCode())) != null)) {

                    if (tile.mask.needsUpdate()) {
                        tile.mask.resetSent();
                    }
                }
            }
        }

        this.requestPending = false;
    }

    /**
     * Tiles that still need an update are sent again: their sent flags are reset and they are put
     * back on the queue.
     */
    public final void onAck(final ServerMessage packet, boolean failed ) {

        RenderPacket render = (RenderPacket) packet;

        RouteSegment[] keys = render.tiles;
        render.tiles = null;

        synchronized (this.pendingTiles) {
            
            if (keys != null) {

                for (int i = 0; i < keys.length; i++) {
                    Tile tile = null;
                    
                    if (((tile = this.tileCache.getTile(keys[i].hashCode())) != null)) {
    
                        if (tile.mask.needsUpdate()) {
                            
                            tile.mask.resetSent();
                            this.pendingTiles.addElement(keys[i]);
                        }
                    }
                }
            }
            
            // On failure, requestPending and the timer are left as they are. On success, a flush
            // is scheduled 200 ms later to send the re-queued tiles.
            if (!failed) {
                
                this.requestPending = false;

                IncaTimer.cancel(this.timerHandle);
                this.timerHandle = IncaTimer.schedule(0, this, 200);
            }
        }
    }

    /**
     * Routes server replies by opcode: 7 is read as list 110 and 17 as list 111, 30 is a batch of
     * whole tiles, and any other opcode returns false.
     */
    public final boolean onResponse(final ServerMessage packet, final byte opcode, final byte[] data) {

        boolean result = false;

        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        try {

            switch (opcode) {
            case 7:
                this.readTileData(input, (byte) 110, data.length);
                result = true;
                break;
            case 17:
                this.readTileData(input, (byte) 111, data.length);
                result = true;
                break;
            case 30:
                result = this.readTiles(input);
                break;
            default:
                result = false;
            break;
            }

            // Counts the bytes only when parsing succeeds.
            this.bytesReceived += data.length;
        } 
        catch (Exception ex) {
            // A parse error is logged, and the method still returns true, so the reply counts as
            // handled.
            ex.printStackTrace();
            result = true;
        }
        
        return result;
    }

    /**
     * Each entry holds a size integer, a north int, an east int and a short shift, which together
     * form the key, followed by the tile body.
     */
    private boolean readTiles(final DataInputStream input) throws IOException {

        boolean result = false;
        
        Tile tile = null;
        RouteSegment key = null;
        
        int bufferSize = input.readInt();    
        for (int i = 0; i < bufferSize; i++){
      
            // entry size, not used
            input.readInt();
            int northShifted = input.readInt();     
            int eastShifted = input.readInt();
            short shiftAmmount = input.readShort();

            key = new RouteSegment(northShifted, eastShifted, shiftAmmount);

            synchronized (this.cacheLock) {
                
                // A tile that is not cached is still read into a throwaway Tile, so the stream
                // moves on to the next entry.
                if ((tile = this.tileCache.getTile(key.hashCode())) == null) {
                    
                    tile = new Tile();
                    tile.readFrom(input, false);
                    
                    continue;
                }
            }

            tile.readFrom(input, false);

            // Notify listener
            if (this.tileListener != null) {
                this.tileListener.update(tile);
            }

            this.tilesLoaded++;
   
            // Store the tile once it has data and needs no update
            if (tile.layerData[0] != null && !tile.mask.needsUpdate()) {    
                // Only tiles that have base layer data and no outstanding update go to the store.
                this.storeTile(tile);   
            }
        }

        result = true;
        return result;
    }

    /**
     * Sets the listener that is notified as tiles arrive, and sets the shared target cache size
     * used by eviction and stop.
     */
    public final void renderTileAt(final Updater listener, final int tileCount) {

        this.tileListener = listener;
        cacheThreshold = tileCount;
    }

    public final void reset() {

        this.tileListener = null;
    }

    private void notifyListener() {

        if (this.tileListener != null) {
            this.tileListener.update();
        }      
    }

    /**
     * The lookup uses only the key's hashCode, so two keys with equal hashes map to the same tile.
     */
    public final Tile getTile(final RouteSegment key) {
      
        return this.tileCache.getTile(key.hashCode());
    }

    /**
     * Returns the tile for a key. It fills a cache miss from the store or with a new tile, queues
     * the tile for a request when its mask asks for data, and renders route overlays into it.
     */
    public final Tile buildTile(final RouteSegment key, final int mask, final boolean priority, final int caliperStyle) {

        Tile result = null;

        if ((result = this.tileCache.getTile(key.hashCode())) == null
                && this.enabled && this.store != null) {

            Tile[] tiles = null;
            try {           
                // A failing store counts as no result, and a new tile is created below.
                tiles = this.store.fetchResults(key);
            }
            catch (Exception ex) {
            }

            if (tiles != null) {
            
                Tile tmp = null;
                for (int i = 0, count = tiles.length; i < count; i++) {
                    
                    if (tiles[i] != null) {
    
                        tmp = tiles[i];
                        // Marks the tile as loaded from the store. This is counted in
                        // loadedFromStoreCount at the end of the method.
                        tmp.hasLayer = true;            
                        loadCount++;
                    
                        tmp.mask.applyMask(0, mask);
                        tmp.setType(caliperStyle);
    
                        if (this.tileCache.getTile(tmp.hashCode()) == null) {
                            
                            // Newly stored tiles get priority 0, so eviction removes them first
                            // unless buildTile touches them again.
                            this.putTile(tmp);
                            tmp.priority = 0;
                        }
    
                        tmp.incrementCounter();
                    }
                }
    
                // If the first entry is null, result stays null and a fresh tile is created below.
                result = tiles[0];
            }
        }
        
        if (result == null) {
            
            result = new Tile(key, mask);
            
            // The tile gets the out-of-range mask when its column or row index reaches 1 << (18 -
            // zoom). For example, zoom 10 gives 256, so tileX 256 is marked.
            int partition = 1 << (18 - key.zoom);
            if ((key.tileX >= partition) || (key.tileY >= partition)) {
                result.mask.applyMask(4, 196623);
            }
            
            result.setType(caliperStyle);
            this.putTile(result);
        }
        else {  

            result.mask.applyMask(0, mask);
            
            boolean ready = result.loadLayers();

            // drawCount counts each tile only once, the first time its layers are ready.
            if (ready && !result.ready) {
                drawCount++;
                result.ready = true;
            }

            // refresh tiles loaded before the elapsed time was taken
            if(this.started && result.loadCount < this.elapsedMillis) {
                // 0x20000 is the bit that readTileData marks available for list 111 data. In that
                // case the second layer is cleared as well as released before the mask is
                // reapplied.
                if ((mask & 0x20000) == 0x20000) {
                    result.loadCount = this.elapsedMillis;
                    result.clearSecondLayer();
                    result.releaseLayerTwo();
                    result.mask.applyMask(0, mask);
                }
                else if ((mask & 2) == 2) {
                    result.loadCount = this.elapsedMillis;
                    result.releaseLayerTwo();
                    result.mask.applyMask(0, mask);
                }
            }
        }

        // The tile is queued only when, after the refresh, its request mask is nonzero.
        result.mask.refreshRequest();
        if (result.mask.getRequestMask() != 0) {

            Tile tile = result;
                
            TileManager self = this;
            synchronized (self.pendingTiles) {
    
                tile.mask.applyMask(2, tile.mask.getRequestMask());
    
                self.pendingTiles.addElement(tile);
    
                // While a packet is outstanding, the timer is not rearmed. writeTo's follow-up
                // flush picks up the new tile instead.
                if (!self.requestPending) {
    
                    IncaTimer.cancel(self.timerHandle);
                    self.timerHandle = IncaTimer.schedule(0, self, 200);
                }
            }

        }

        Tile tile = result;
        TileManager self = this;
        
        // Render the route overlays into the tile's second layer
        if (self.overlays.size() > 0 && tile.layerStates[1] == 0) {
            synchronized (self.polyRenderer) {

                // Checked again inside the lock, because another thread may have started this
                // tile's overlay since the first check.
                if (self.overlays.size() > 0 && tile.layerStates[1] == 0) {

                    // Marked pending first, so later calls skip this tile while it is being drawn.
                    tile.layerStates[1] = Tile.STATE_PENDING;
                    tile.layerImages[1] = null;

                    // Get the bounds of the view into the tile
                    self.viewBounds.minX = RouteWalker.highWord(tile.position);
                    // The high word of position gives the X origin and the low 32 bits give the Y
                    // origin. The tile spans 128 << zoom units, for example 512 units at zoom 2.
                    self.viewBounds.minY = (int)tile.position;
                    self.viewBounds.maxX = self.viewBounds.minX + (128 << tile.zoom);
                    self.viewBounds.maxY = self.viewBounds.minY + (128 << tile.zoom);

                    // Add a border around the bounds
                    int border = 12;
                    self.viewBounds.minX -= border;
                    self.viewBounds.minY -= border;
                    self.viewBounds.maxX += border;
                    self.viewBounds.maxY += border;

                    // Add each of the overlays
                    for (int i = 0; i < self.overlays.size(); i++) {

                        RouteModel model = (RouteModel) self.overlays.elementAt(i);
                        
                        // Get the paths from the overlay
                        Hashtable paths = model.routeOverlay.getPaths(self.viewBounds, tile.zoom);
                    
                        if (paths == null || paths.size() == 0) {
                            continue;
                        }
        
                        // begin is called only while the renderer holds no content. flush is what
                        // clears it.
                        if (!self.polyRenderer.hasContent()) {
        
                            self.polyRenderer.begin (128, 
                                                     128, 
                                                     tile.zoom, 
                                                    (self.viewBounds.minX + self.viewBounds.maxX) >> 1,
                                                    (self.viewBounds.minY + self.viewBounds.maxY) >> 1, 
                                                    border);
                        }
                    
                        // Set the style of the overlay
                        self.polyRenderer.setStyle(model.deviation, model.startOffset, model.endOffset);
                        
                        // Add paths to the drawing object
                        Enumeration pathList = paths.elements();
        
                        while(pathList.hasMoreElements()) {
                            
                            final PathBuilder path = (PathBuilder) pathList.nextElement();

                            self.polyRenderer.addPath(path, false);
                        }  
                    }
                    
                    ToolkitImage overlay = null;
                    if (self.polyRenderer.hasContent()) {
                        overlay = self.polyRenderer.getImage();
                    }
                    
                    // When no overlay produced content, the image is null and the state stays
                    // pending.
                    tile.layerImages[1] = overlay;
                    
                    if (overlay != null) {
                        tile.layerStates[1] = Tile.STATE_LOADED;                  
                    }
                }
            }
            
            result.mask.availableChanged = true;
        }           
        
        // Reloads the tile when its level differs from the session's current level.
        if (result.level != this.owner.getLevel()) {
            result.loadFromSource(this.owner);
        }
        
        // Takes a new counter value, so this tile becomes the most recently used one for eviction.
        TileManager.useCounter++;
        TileManager.lastUseCounter = TileManager.useCounter;
        result.priority = useCounter;

        if (result.hasLayer) {
            TileManager.loadedFromStoreCount++;
        }
        else {
            TileManager.createdCount++;
        }

        return result;
    }

    /**
     * Marks a tile as just used without going through buildTile. It does not update
     * lastUseCounter.
     */
    public final void addTile(final Tile tile) {
        
        TileManager.useCounter++;   
        tile.priority = TileManager.useCounter;
    }

    public final void clearAll() {
        this.overlays.removeAllElements();
        this.flush();
    }

    /**
     * Adding a route clears every overlay layer, so all tiles redraw with the new route.
     */
    public final void setRouteView(final RouteModel model) {
        this.overlays.addElement(model);
        this.flush();
    }

    /**
     * Clears the renderer and unloads the layers for masks 4 and 8 on every cached tile. It then
     * marks the view dirty and notifies the listener.
     */
    public final void flush() {

        synchronized(this.polyRenderer) {
            this.polyRenderer.clear();
        }

        this.propagateFlag(4);
        this.propagateFlag(8);
        
        this.dirty = true;
        this.notifyListener();
    }

    /**
     * Clears every cached tile's second layer so that its overlay can be drawn again.
     */
    public final void resume() {

        Tile tile = null;

        int count = this.tileCache.size();
        for (int i = 0; i < count; i++) {

            tile = this.tileCache.removeTile(i);
            tile.clearSecondLayer();
            tile.mask.availableChanged = true;
        }

        this.dirty = true;
    }

    /**
     * Unloads the mask 2 layer on every tile and marks the view dirty, without notifying the
     * listener.
     */
    public final void invalidate() {

        this.propagateFlag(2);
        this.dirty = true;
    }

    /**
     * Applies the mask to every cached tile. When bit 2 is set, format 7 is stored, which lets the
     * next list 111 reply set the tile's format again.
     */
    public final void setZoom(final int mask) {

        boolean drop = (mask & 2) != 0;
        Tile tile = null;

        int count = this.tileCache.size();
        for (int i = 0; i < count; i++) {
            
            tile = this.tileCache.removeTile(i);
        
            tile.mask.applyMask(0, mask);
            tile.mask.availableChanged = true;
        
            if (drop) {
                tile.format = 7;
            }
        }
        
        this.dirty = true;
        this.notifyListener();
    }

    /**
     * Does nothing for tiles that are not cached. Otherwise it unloads all layers and takes the
     * tile off the queue, which cancels the outstanding packet if the queue becomes empty.
     */
    public final void dropTile(final RouteSegment routeSegment) {

        Tile tile = null;
        if ((tile = this.tileCache.getTile(routeSegment.hashCode())) == null) {
            return;
        }

        tile.unloadAll(false);
        this.removePending(tile);
    }

    //-- Static methods --------------------------------------

    public static RenderCallback create(final Worker store, final Session sess) {

        // Only the first call builds the instance, and later arguments are ignored. getInstance
        // returns null until then.
        if (instance == null) {
            instance = (store == null) ? new TileManager(sess) : new TileManager(store, sess);
        }
        return instance;
    }

    public static RenderCallback getInstance() {
        return instance;
    }

    //-- Private methods --------------------------------------

    private void putTile(final Tile t) {

        TileManager self = this;
        
        synchronized (this.cacheLock) {
                        
            // Stored under the tile's own hashCode, which is the same key that getTile looks up.
            self.tileCache.putTile(t.hashCode(), t);
        }
    }

    /**
     * Runs in two steps. It first drops tiles whose mask is empty. It then sorts the rest by
     * ascending priority and removes the oldest half of the excess over cacheThreshold.
     */
    private void evictTiles() {

        Tile[] tiles = null;
        Tile tile = null;
        
        int removals = 0;

        int count = this.tileCache.size();
        for (int i = 0; i < count; i++) {

            tile = this.tileCache.removeTile(i);
            
            if (tile == null) {
                continue;
            }
            
            // Remove tiles whose mask is empty
            if (tile.mask.isEmpty()) {
                this.removeTile(tile);
            }
        }

        synchronized (this.cacheLock) {

            // Number of tiles to remove
            if ((removals = (this.tileCache.size() - cacheThreshold) >> 1) <= 0) {
                return;
            }
            
            tiles = new Tile[this.tileCache.size()];

            int counter = 0;
            for (int i = 0, total = this.tileCache.size(); i < total; i++) {
                tiles[counter++] = this.tileCache.removeTile(i);
            }
            
            // Sort tiles using heap sort
            Tile x;
            int n = tiles.length;
            
            // Heap sort: building a max-heap and then moving the root to the end leaves the array
            // in ascending priority order, so the least recently used tiles come first.
            for (int i = (n-2)>>1; i >= 0; i--) {
                siftDown(tiles, i, n-1);
            }
        
            for (int i = n-1; i > 0;) {
                x = tiles[i]; 
                tiles[i] = tiles[0]; 
                tiles[0] = x; 
                siftDown(tiles, 0, --i);
            }
        }
     
        for (int i = 0; i < removals; i++) {
            if ((tile = tiles[i]) != null) {        
                this.removeTile(tile);
            }
        }
    }
    
    /**
     * Sifts element i down a max-heap ordered by priority. n is the last index included, not the
     * length.
     */
    private static void siftDown(final Tile[] x, final int i, final int n) {
        
        Tile y;
        int child;
        for (int j = i; (j<<1)+1 <= n; j = child) {
            child = (j<<1)+1;
            // Picks the larger of the two children, so the parent ends up at least as large as
            // both.
            if (child + 1 <= n && x[child].priority < x[child + 1].priority) {
                child++; 
            }
                
            if(x[j].priority >= x[child].priority) {
                return;
            }
                
            y = x[j]; 
            x[j] = x[child]; 
            x[child] = y;
        }
    }
    
    private void removeTile(final Tile tile) {
    	
        synchronized (this.cacheLock) {

            if (tile != null) {
                // Eviction is by hash, so whatever tile is stored under that hash is removed.
                this.tileCache.evictTile(tile.hashCode());
            }
        }
    }

    private void storeTile(final Tile tile) {

        if (this.enabled && this.store != null) {
            this.store.handleResult(tile);
        }
    }

    /**
     * Reads one list reply for a single tile: a count, the tile key, and for list 111 a format
     * byte and an int, followed by the items.
     */
    private void readTileData(final DataInputStream input, final byte listName, final int packetSize) throws IOException {

        int numberList = 0;
        numberList = input.readInt();
        
        // A negative count is treated as empty. A count larger than the packet's byte length
        // cannot be valid and aborts the read.
        if (numberList <= 0) {
            numberList = 0;
        }
        else if (numberList > packetSize) {
            throw new IOException("List size " + numberList + " exceeds packet size " + packetSize);
        }

        int northShifted = input.readInt();
        int eastShifted = input.readInt();
        short shift = input.readShort();

        RouteSegment key = new RouteSegment(northShifted, eastShifted, shift);

        Tile tile = null;
      
        // For a tile that is no longer cached, the same fields are still read and then dropped, so
        // the stream stays aligned.
        if ((tile = this.tileCache.getTile(key.hashCode())) == null) {

            // Unknown tile: skip its data
            switch (listName) {
            
            case 110:
                for (int i = 0; i < numberList; i++) {
                    new LocationItem(input);
                }
                break;
    
            case 111:
    
                input.readByte();
                input.readInt();
    
                for (int i = 0; i < numberList; i++) {
                    new ObjectInfo().read(input);
                }
    
                break;
            }
    
            return;
        }

        int detailMask = -1;
        
        if (listName == 111) {
            
            byte format = input.readByte();
            // The format byte is adopted only when setZoom has reset the format to 7.
            if (tile.format == 7) {
                tile.format = format;
            }
    
            input.readInt();
        }

        MapObject[] objects = null;
        
        switch (listName) {
    
        case 110:
        
            if (numberList > 0) {
                objects = new MapObject[numberList];
            }
        
            for (int i = 0; i < numberList; i++) {
        
                LocationItem location = new LocationItem(input);
                location.resolved = true;
        
                objects[i] = new MapObject((byte) 110, location,tile);
            }
        
            break;

        case 111:

            if (numberList > 0) {
                objects = new InfoObject[numberList];
                tile.format = 6;
            }
            
            for (int i = 0; i < numberList; i++) {
    
                ObjectInfo info = new ObjectInfo();
                info.reset();
                info.read(input);
                
                objects[i] = new InfoObject((byte) 111, info, tile);
            }
    
            // Records when the traffic data arrived. buildTile compares this with elapsedMillis to
            // decide when it is stale.
            tile.loadCount = this.elapsedMillis;
            TrafficService.putTile(tile, objects);
            break;
        }
        
        // The layer array is allocated only when there are items. An existing array still has its
        // slot overwritten, even with null when the count is 0.
        if (numberList > 0 && tile.layerItems == null) {
            tile.layerItems = new MapLayer[7][];
        }
        
        int pointer = -1;
        
        // onResponse passes only 110 and 111, which map to slots 0 and 1.
        switch (listName) {
        
        case 110:
            pointer = 0;
            break;
        case 111:
            pointer = 1;
            break;
        case 112:
            pointer  = 2;
            break;
        case 114:
            pointer =  4;
            break;
        }
        
        // Assign the new layer items
        if (tile.layerItems != null) {
            tile.layerItems[pointer] = objects;
        }

        // Bit 65536 marks list 110 data as available and bit 131072 marks list 111 data.
        switch (listName) {
        case 110:
            detailMask = 65536;
            break;
        case 111:
            detailMask = 131072;
            break;
        }

        // Change availability marker
        tile.mask.applyMask (4, detailMask);

        if (listName == 110 && numberList > 0) {
            tile.headerSize = packetSize;
        }

        if (numberList > 0 && listName == 111) {
            if (tile.layerItems[1] != null) {
                tile.padding = packetSize;      
            }
        }       

        if (this.enabled && this.store != null){
            
            if (!tile.mask.needsUpdate()) {
                this.storeTile(tile);
                return;
            }

            int available = tile.mask.getAvailableMask();
            // A tile that still needs updates is stored only once both bit 65536 and bit 1 are
            // available.
            if ((available & 0x10001) == 65537) {
                this.storeTile(tile);
            }
        }
    }

    /**
     * Applied to every cached tile: it unloads the layer that the mask maps to and applies the
     * mask with operation 5.
     */
    private void propagateFlag(final int mask) {

        Tile tile = null;
        byte layer = TileIndex.maskToIndex(mask);

        int count = this.tileCache.size();
        for (int i = 0; i < count; i++) {
            
            tile = this.tileCache.removeTile(i);
            
            tile.unloadLayer(layer, true);

            tile.mask.applyMask(5, mask);
            tile.mask.availableChanged = true;
        }
    }
   
    /**
     * Timer callback. Code 0 sends the queued tiles and returns false. Code 1 records
     * elapsedMillis and returns true. Any other code returns false.
     */
    public final boolean isAccepted(final int eventType) {
        
        boolean retval = false;

        switch (eventType) {
        case 0:
        
            IncaTimer.cancel(this.timerHandle);
            
            synchronized (this.pendingTiles) {
                
                if (!this.pendingTiles.isEmpty()) {
                    this.scheduleFlush();
                }
            }
            
            break;
            
        case 1:
            this.elapsedMillis = (int)(System.currentTimeMillis() - startTime);
            retval = true;
        break;
        }

        return retval;
    }

    /**
     * @param point
     * @param rerouted
     */
    public final void render(final CellInfo point, final boolean rerouted){
        this.layers.addLocation(point, rerouted);
    }
    
    /**
     * @param n
     * @param render not used
     */
    public final TrailPointIterator getRerouter(final int n, final int render){
        // The second argument is ignored, and a fixed 15 is passed to the trail iterator instead.
        return this.layers.iterator(n, 15);
    }
    
    public final void clearLayers(){
        this.layers.reset();
    }
    
    public final boolean isRendering(){
        return this.layers.hasPoints();
    }

    
    /**
     * @param enabled
     */
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the same flag that setEnabled sets.
     */
    public final boolean isBusy() {
        return this.enabled;
    }

    /**
     * Stops the store, then resets tiles used more than cacheThreshold calls before the last
     * buildTile. For example, with lastUseCounter 500 and a threshold of 40, tiles with priority
     * below 460 are reset.
     */
    public final void stop() {

        if (this.enabled && this.store != null){      
            this.store.stop();
        }
        
        Tile tile = null;
        int count = this.tileCache.size();
        for (int i = 0; i < count; i++) {
            
            tile = this.tileCache.removeTile(i);
            if (tile == null) {
                continue;
            }
            
            // Reset older tiles
            if (tile.priority < (lastUseCounter - cacheThreshold)) {

            	// reset would lose the tile's position, so it is saved and restored.
            	long position = tile.position;
            	
                tile.reset();
                tile.position = position;
            }
        }       
    }

    /**
     * Returns the dirty flag, which flush, invalidate, setZoom, resume and start set and pause
     * clears.
     */
    public final boolean isCancelled() {
        return this.dirty;
    }

    public final void start() {
        this.dirty = true;
    }

    public final void pause() {
    	this.dirty = false;
    }
}
