package inca.app.addressbook;

import app.core.Scheduler;
import app.core.Worker;
import app.core.io.Config;
import app.core.io.Context;
import app.map.RouteSegment;
import app.map.Tile;
import app.map.TileBlock;
import app.map.TileCache;
import app.map.TileKey;
import inca.app.PolarisApp;

/**
 * Background Worker that keeps tiles in a backing store.
 * New tiles are put in a pending queue; the worker thread moves them into
 * the tile cache and evicts the least recently used tiles when it gets too large.
 */
public final class TileStorage implements Worker, Runnable {
	private static boolean initialized = false;
	public static int maxTiles = 300;
	public static int loadThreshold = AppSettings.minZoom;  // pending tiles that trigger processing
	public static int cacheThreshold = AppSettings.zoomSteps; // pending set bits that trigger processing
	public static int waitMillis = AppSettings.panStep*1000; // wait time of the worker thread
	public static int capacity;
	private static int highWater = capacity = AppSettings.animationDurationMs;  // high water mark
	/**
	 * Declared after capacity, so it sees capacity's value; 1000 gives 950, as integer division
	 * rounds down.
	 */
	private static int lowWater = 95*capacity/100;   // low water mark
	private TileCache tiles = null;  // regular hash table
	private boolean modified = false; // true if hash table needs flushing
	private TileCache pendingQueue = null;
	private long currentSize = -1;
	//-- 
	private static TileStorage instance = null;
	private Object lock = new Object();
	private Scheduler backingStore = null;
	private Context host = null;
	
	/**
	 * Sets tile configuration parameters to new values.
	 */
	public static final void resetConfig() {
		//--- copy values to local global variables...
		loadThreshold = AppSettings.minZoom;
		cacheThreshold = AppSettings.zoomSteps;
		waitMillis = AppSettings.panStep*1000;
		capacity = AppSettings.animationDurationMs;
		highWater = capacity;
		lowWater = 95*capacity/100;
	}
	
	/**
	 * Class constructor (private).
	 * @param app platform application context
	 */
	private TileStorage(PolarisApp app) {
		host = app.context;
		start(); // initialize hash tables and worker thread
	}

	/**
	 * Returns single instance of this class.
	 * 
	 * @param app Application context
	 * @return reference to this object instance
	 */
	public static Worker getInstance( PolarisApp app )
	{
		if ( instance == null ) instance = new TileStorage( app );
		return instance;
	}

	/**
	 * Starts the writer implementation.
	 */
	public final void start() {
		// The flag is static, so loading and starting the thread happens at most once.
		if(initialized)
			return; 
		initialized = true;
		maxTiles = AppSettings.cacheLimitBytes;
		tiles = new TileCache(10);
		pendingQueue = new TileCache(10);

		//-- load the tiles from the device storage
		backingStore = host.getInfoProvider();
		try {
			synchronized(lock) {
				try {
					tiles.clear();
					TileKey[] list_ends = new TileKey[2];
					// computeCost fills the cache and list_ends; list_ends[0] becomes the tail and list_ends[1] the
					// head of the LRU list.
					currentSize = backingStore.computeCost(tiles,list_ends);
					tail = list_ends[0];
					head = list_ends[1];
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			// On failure here the worker thread is not started.
			return;
		}
		//--
		//-- Fire up the update thread
		worker = new Thread(this,"TileStorage");
		worker.start();
	}
	
	/* WORKER THREAD. */
	private TileKey head = null, tail = null;
	private Thread worker = null;
	private Config listener = null;

	/**
	 * Worker thread method that loops periodically and flushes the tile cache to storage.
	 */
	public final void run() {
		int counter = 0;
		boolean force_check = false;
		//--
		while(true) {
			synchronized(lock) {
				try {
					if( !notified ) {
						force_check = false;
						// Waiting releases the lock, so reset() can set notified and call
						// notify().
						lock.wait(waitMillis); // sleep until notified or until the wait time is over
						//-- check if it woke up because of a notify() or timeout...
						if( !notified ) {  // no one threw a notify()..
							notified = false;
							force_check = true;
							//-- perform the periodic trim and flush here...
							int tile_capacity = 0;
							try {
								tile_capacity = tiles.size();
								if( tile_capacity > lowWater ) {
									trimTiles(tile_capacity,lowWater);
									tryFlush();
								} 
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
					// the lock is held here.
					notified = false;
					int tile_capacity = tiles.size(); // size of tile cache;
					int queue_size = pendingQueue.size(); // size of the pending queue...
					if( (tile_capacity + queue_size) > highWater ) {
						// Makes room for the pending tiles: highWater 1000, 900 cached, 150
						// pending gives 850, so 50 tiles go and 900 + 150 fits again.
						int trim_target = (highWater - queue_size);  // remove sufficient tiles so there's enough room
						// Never trims to above lowWater: with highWater 1000, lowWater 950, 980
						// cached and 40 pending, 960 becomes 950 and 30 tiles go.
						trim_target = (trim_target<lowWater ? trim_target : lowWater);
						trimTiles(tile_capacity,trim_target);
						tryFlush();
					}
					//--
					//-- move pending records to the tiles cache on timeout or when enough are pending
					if(pendingQueue!=null && queue_size>0 && ( (force_check) || (queue_size>=loadThreshold) || (countSetBits(pendingQueue)>cacheThreshold) ) ) {
						boolean process_more = true;
						while( process_more ) {
							process_more = false; // default: no more tiles
							if((pendingQueue != null) && (pendingQueue.size() != 0))
							{
								//-- copy the first TileBlock of this queue to the tile cache
								TileBlock tile_block = (TileBlock)pendingQueue.remove(0);
								int blockId = tile_block.key;
								TileKey tile_ref = tiles.get(blockId);
								if(tile_ref != null) { // tile already exists, so merge here..
									TileBlock old_block = loadTileById(blockId);
									if(old_block != null) {
										// The new block wins for slots both blocks fill; the old
										// block only fills slots the new one lacks.
										for(int i=0; i<16; i++) {
											if( old_block.tiles[i]!=null && tile_block.tiles[i]==null )
												tile_block.addTile(old_block.tiles[i]);
										}
										currentSize -= old_block.slot;
										mergeCount++;
									}
								} 
								//--	- finally, store the block.
								currentSize += tile_block.slot;
								modified = true;	// make sure the table is flushed to storage
								backingStore.scheduleEntry(tile_block);
								pendingQueue.setCapacity(blockId); // remove from the pending queue
								if(tile_ref == null) { // no existing tile, so insert new ref.
									tile_ref = tile_block.toKey(); // create tile ref from newly saved data
									tiles.put(tile_ref.key,tile_ref); // put new stuff in...
								} else { // exists, so just update ref
									// The existing key keeps its list links; updatePriorityQueue
									// then moves it to the tail.
									tile_ref.index = tile_block.index;
									tile_ref.slot = tile_block.slot;
								}
								updatePriorityQueue(tile_block,ADD); // update priority queue with same data
								//--
								if(pendingQueue.size() > 0) {
									process_more = true; // more tiles
								}
							}
							counter++;
							if(counter%10==0 || !process_more) {  // check for flush every ten iterations
								modified = true;
								tryFlush();
								if(!process_more)
									break;
							}
						}
						// Restarts the every-tenth flush count for the next batch.
						counter = 0;
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * Counts the number of set bits in all of the tile keys
	 */
	private static int countSetBits(TileCache cache) {
		// Counts bits 0 to 15 of each index; an index of 0b1011 counts 3.
		int to_return = 0;
		int size = cache.size();
		for(int i=0; i<size; i++) {
			TileKey tile_key = cache.remove(i);
			int mask = tile_key.index;
			int bits = 0;
			for(byte bit=0; bit<16; bit++) {
				if(((1<<bit) & mask) > 0)
					bits++;
			}
			to_return += bits;
		}
		return to_return;
	}

	private static int mergeCount = 0;
	/**
	 * Evicts from the head, the least recently used end, until tile_cap reaches threshold or the
	 * list runs out; 980 down to 950 evicts 30.
	 */
	private void trimTiles(int tile_cap,int threshold) {
		TileKey to_remove = head;
		while(to_remove!=null && tile_cap>threshold) {
			// Read before evictTile, which unlinks this node.
			TileKey remove_next = to_remove.prev; //use LRU ordering
			evictTile(to_remove); // evict it from the backing store	
			to_remove = remove_next;
			tile_cap--;
		}
		modified = true;
	}

	private boolean tryFlush() {
		// Writes only when something changed and the list is not empty; otherwise returns false.
		if(modified && tail!=null) {
			return backingStore.updateEntry(tail,currentSize,tiles.size());
		}
		return false;
	}
	
	private boolean notified = false;
	//-- handleResult
	/**
	 * Queues the given tile for storage, unless it is already in the
	 * tile cache or in the pending queue.
	 * @param data the tile to store
	 */
    public final void handleResult( Tile data ) {
		synchronized(lock) {
		if(lookupSlot(tiles,data)>=0)
			return;
		int pending_slot = lookupSlot(pendingQueue,data);
		if(pending_slot>=0) {
			return;
		}
		// notInMap starts a new pending block; notInArray adds the tile to the pending block with
		// the same key.
		if(pending_slot==notInMap) {
			TileKey new_block = new TileBlock(data);
			pendingQueue.put(new_block.key,new_block); // the thread takes care of loading the correct data.
		} else if(pending_slot==notInArray) {
			// exists, but not in sub-array: merge time...
			TileBlock pending_block = (TileBlock)findTile(pendingQueue,data);
			pending_block.addTile(data);
		}
		}
	}

    private static TileKey findTile(TileCache cache,RouteSegment data) {
    	return cache.get(TileKey.hashOf(data));
    }
    /**
     * Both are negative, so any slot of 0 or more is a real hit.
     */
    private static int notInMap = -1;
    private static int notInArray = -2;
    //-- returns the slot of the data in its tile, notInMap or notInArray
    private int lookupSlot(TileCache cache,RouteSegment data) {
    	TileKey cached_key = findTile(cache,data);
		if(cached_key == null) {
			return notInMap;
		} else {
			// The segment's slot in its block; the key's index is a bitmask of filled slots.
			int location_index = TileKey.localIndex(data);
			boolean exists = TileBlock.isBitSet(cached_key.index,(byte)location_index);
			return (exists ? location_index : notInArray);
		}
    }

    //-- only send out lookup data.
    public final Tile[] fetchResults(RouteSegment data) {
		int lookup_slot = lookupSlot(tiles,data);
		if(lookup_slot == notInMap || lookup_slot == notInArray) 
			return null;
		// load in the tile.
		TileBlock tile = loadTile(data); //TileBlock in tile cache
		if(tile==null) // not in the backing store
			return null;
		TileKey cached_key = findTile(tiles,data); //TileKey in tile cache
		if(tile.index!=cached_key.index) { // keep the cached key in sync with the stored block
			cached_key.index = tile.index;
		}
		// If one of the current waypoints is this node but belongs to another route,
		// throw the entire tile out.
		if(tile.tiles[lookup_slot] == null)
			return null;
		int query_route_id = tile.tiles[lookup_slot].sourceId;
		int query_node_id = tile.tiles[lookup_slot].sourceIndex;
		//-- fetch the current displayed routes + nodes. 
		int num_waypoints = AppSettings.waypointCount;
		int[] waypoint_nodes = AppSettings.waypointIds;
		int[] waypoint_Ids = AppSettings.routeIds;
		//--
		for(int i=0; i<num_waypoints; i++) {
			if(waypoint_nodes[i] == query_node_id) { // one of the waypoints matches...
				if(waypoint_Ids[i] != query_route_id) { // ids dont match, clear the whole thing...
					evictTile(tile); // clear the whole tile that was loaded in...
					return null;
				}
			}
		}
		Tile to_return = lookup_slot>=0 && lookup_slot<16 ? tile.tiles[lookup_slot] : null;
		if(to_return == null){
			return null;
		}
		// requested tile first, then the other tiles of the block.
		Tile[] found_results = new Tile[17];
		found_results[0] = to_return;
		for(int i=0; i<16; i++) {
			found_results[i+1] = (i==lookup_slot ? null :tile.tiles[i]); 
		}
		// the request was successful: so update tiles..
		synchronized(lock) {
			updatePriorityQueue(tile,ACCESS); // updates priority queue on tile access
		}
		return found_results;
	}

    /**
     * ADD and ACCESS share the value 10, so both go through the same case below.
     */
    private static byte ADD = 10;
    private static byte ACCESS = 10;
    private static byte REMOVE = 11;
    //-- ways to maintain queue order
    private void updatePriorityQueue(TileKey tile,byte modification) {
    	// Links are kept on the cached key, not on the passed block, so the node is looked up
    	// first.
    	TileKey node = tiles.get(tile.key);
    	if(node == null) {
    		new StringBuffer().append("updatePriorityQueue called with non-existing tile: ").append(tile.key).toString();
    		return;
    	}
    	switch(modification) {
    	case 10: // access or add: the tile becomes the tail.
    		if(head==null) {
    			head = node;
    			tail = head; // initialization: head = tile added
    			head.prev = null;
    			head.next = null;
    			return;
    		}
    		// The list runs from the tail (most recent) through next to the head (least recent);
    		// prev points back toward the tail.
    		if((node.prev==null) && (node.next==null) && !node.sameKey(tail)) { // new (!exists) case: need to init relationship:
    			if(tail.equals(head))
    				head.prev = node;
    			node.next = tail;
    			tail.prev = node;
    			tail = node;
    		} else if(node.sameKey(tail)) {
    			// already the tail: no reordering necessary.
    			return;
    		} else if(node.sameKey(head)) { // its the head that we're looking for...
    			// A head with no predecessor is the only node and stays where it is.
    			if(node.prev != null) {  // still some more to read up
    				head = node.prev;
    				head.next = null;
    				node.prev = null;
    				node.next = tail;
    				tail.prev = node;
    				tail = node;  // predecessor's the new head now...
    			}
    		} else { // unlink from the middle and append as tail
    			if(node.next != null) {  // tile successor exists
    				node.next.prev = node.prev;
    				if(node.prev!=null)
    					node.prev.next = node.next;
    			}
    			node.prev = null;
    			node.next = tail;
    			tail.prev = node;
    			tail = node;
    		}
    		break;
    	case 11:
    		if(node.sameKey(tail))
    			tail = node.next;
    		// delete it from the queue...
    		if(node.sameKey(head)) {
    			if(node.prev != null)
    				node.prev.next = null;  // sever non-null pointers here
    			head = node.prev;
    		} else { // unlink from its neighbours
    			TileKey next = node.next;
    			TileKey prev = node.prev;
    			if(next != null) {
    				next.prev = prev;
    				if(prev!=null)
    					prev.next = next;
    			}
    		}
    		break;
    	}
    }

    private TileBlock loadTile(RouteSegment tile) {
		synchronized(lock) {  // the critical section protects against cancelEntry()
			TileKey cached_key = findTile(tiles,tile);
			if(cached_key==null) // not found in key map
				return null;
			TileBlock get_block = backingStore.findEntry(tile);
			if(get_block == null) {
				// Dropping the key makes later lookups report notInMap.
				tiles.evict(cached_key.key); // not in the backing store anymore
			}
			return get_block;
		}
    }

    private TileBlock loadTileById(int id) {
		synchronized(lock) {
			TileBlock get_block = backingStore.findEntryById(id);
			if(get_block == null) {
				tiles.evict(id); // not in the backing store anymore
			}
			return get_block;
		}
    }

    /**
     * Unlink from the LRU list before removing the key from the cache, because updatePriorityQueue
     * looks the key up in the cache and does nothing if it is gone.
     */
    private void evictTile(TileKey tileBlk) { 
    	synchronized(lock) {
    		backingStore.cancelEntry(tileBlk);
    		updatePriorityQueue(tileBlk,REMOVE);
    		tiles.setCapacity(tileBlk.key);
    		currentSize -= tileBlk.slot; // update size
    	}
    }
	/* END TILE STORAGE IMPLEMENTATION */
    
    //-- as defined in the Worker interface
    public final long getElapsedTime() {  // size of the stored tiles
		return currentSize;
	}

    public final int getRetryCount() {
		return countSetBits(tiles);
	}
    
    public final int getPriority() {
    	return (tiles!=null ? tiles.size() : 0); // how many tiles are present.
    }
	
    public final boolean isFinished() {
		return true;  // always true
	}

	public final void applyConfig(Config cfg) {
		this.listener = cfg; // we save the listener here
		if(tiles == null)
			start();
		tiles.size();
		synchronized(lock) {
    		// Everything is reset under the lock so the worker never sees a half-cleared state.
    		pendingQueue.clear();
    		tiles.clear();
    		pendingQueue.clear();
    		head = null;
    		tail = null;
    		currentSize = 0;
    		modified = false;
    	}
		//-- a final reset of the backing store
		synchronized(lock) {
			backingStore.isReady();
		}
    }
	
	public final void reset() {
		// wake up the writer thread
		synchronized(lock) {
			notified = true; // tells the thread it was woken by a notify()
			lock.notify();
		}
	}

	public final void stop() {
    	synchronized(lock) {
    		// Only pending tiles are dropped; cached tiles are kept.
    		pendingQueue.clear();
    	}
    }
}
