/*
 * Caches a server-supplied list of route alternatives for screen 405 and hands the chosen one to
 * the route calculator. parseResponse fills segments from a binary reply and arms one shared
 * timeoutTask. onBytesReceived later attaches a RouteSegment to the matching alternative and
 * reloads screen 405. discardSegment, consumeSegments and invalidateSequence cancel that timer and
 * drop the cache through clearData, while markDirty and accepts drop it without cancelling the
 * timer. mode decides whether a sent segment counts as confirmed, and ttl and sequence from the
 * last reply drive sendRouteRequest and invalidateSequence.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

// Handles server route responses and segment management
public final class RouteDataHandler extends ScreenContext implements ResponseListener, ItemFilter
{
    /**
     * Outstanding request; set by cancelRequest, and cleared when a type-9 reply arrives or by
     * clearData.
     */
    private RouteRequest       request;
    /**
     * Values compared against mode; they are not final, so reassigning them changes how
     * discardSegment and markDirty behave.
     */
    public static int            STATE_NONE   = 0;
    public static int            STATE_PENDING      = 1;
    public static int            STATE_LOADED  = 2;

    // fields
    public TabInfo[]           segments;
    /**
     * Absolute time in milliseconds; stays -1 until a reply carries a positive lifetime.
     */
    public long      expiryTime = -1;
    /**
     * Sequence from the last reply, which invalidateSequence compares against.
     */
    private short           sequence   = 0;
    /**
     * ttl from the last reply; sendRouteRequest picks its third action code from it.
     */
    private int           ttl  = 0;
    /**
     * One timer object shared by every schedule and cancel call in this class.
     */
    private ScreenTimer timeoutTask;
    public int    areaX      =  0;
    public int    areaY      =  0;
    public boolean                 failed;
    public int                 mode;

    /**
     * Registers as screen context 405, with mode 0 and no cached alternatives.
     */
    public RouteDataHandler( int id, ActionTarget client ) {
        super(405, client);
        mode = 0;
        timeoutTask = new ScreenTimer(0);
        clearData();
    }

    // Clears all cached route data
    public final void clearData() {
        segments = null;
        request = null;
    }

    // True while alternative segments are cached
    public final boolean hasSlot() {
        return segments != null;
    }

    // Parses route response from server
    public final void parseResponse( byte[] data ) throws IOException {
        int remaining;
        // The old list is dropped first, and the new array is assigned only after every entry
        // reads cleanly, so a failed parse leaves no cache rather than stale data.
        segments = null;
        DataInputStream input = new DataInputStream( new ByteArrayInputStream( data ) );
        // Lifetime in seconds converted to milliseconds: 30 gives 30000, so expiryTime becomes now
        // plus 30 s. A zero or negative value keeps the previous expiryTime.
        if ( 0 < (remaining = (input.readInt() * 1000)) ) {
            expiryTime = System.currentTimeMillis() + remaining;
        }
        sequence = input.readShort();
        ttl = input.readInt();
        // Skipped field, read only to keep the stream aligned.
        input.readInt();
        long currentTime = System.currentTimeMillis();
        int segmentCount;
        // readByte is signed, so at most 127 alternatives fit; a negative count is rejected.
        if ( (segmentCount = input.readByte()) < 0 ) {
            throw new IOException( "Invalid segment count" );
        }
        TabInfo[] newSegments = new TabInfo[ segmentCount ];
        for ( int i = 0; i < segmentCount; i++ ) {
            byte segmentId = input.readByte();
            // Ids must cover 0 to count-1 exactly once: an out-of-range or repeated id aborts the
            // parse, and because the loop runs count times, every slot ends up filled.
            if ( segmentId < 0 || segmentId >= segmentCount || null != newSegments[ segmentId ] ) {
                throw new IOException( "Invalid segment id" );
            }
            ( newSegments[ segmentId ] = new TabInfo()).readFrom(input);
        }
        segments = newSegments;
        // The timer fires 5 s after expiry, so a 30 s lifetime schedules it at 35000 ms; no timer
        // is armed without a positive lifetime.
        if ( 0 < remaining ) {
            Scheduler.schedule(timeoutTask, this, remaining + 5000);
        }
    }

    // Sends a new route request for the current area
    public final void cancelRequest() {
        this.failed = false;
        this.request = new RouteRequest();
        this.request.setArea(this.areaX, this.areaY, StoredSettings.distanceUnits);
        // This object is passed as the listener for the reply.
        super.owner.getRouteSender().sendRequest(this.request, this, 50);
    }

    // Asks for the traffic alternatives of the current area (same as cancelRequest, which starts
    // a new request).
    public final void requestData() {
        this.cancelRequest();
    }

    // Handles response packet from server
    public final void onBytesReceived( Record packet, byte responseType, byte[] data ) {
        // Only type 9 carries a route; other types are ignored and leave request set.
        if (responseType == 9) {
            request = null;
            RouteSegment segment = new RouteSegment();
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            
            try {
                // Layout: a skipped int, a byte alternative id, a skipped short, then the route
                // body.
                input.readInt();
                int segmentId = input.readByte();
                input.readShort();
                segment.readFrom(input, false);
                
                // Locks on this, like accepts and cancelRequestTimer; if the cache is gone by now,
                // the parsed route is dropped.
                synchronized(this) {
                    if (null != this.segments) {
                        int count = this.segments.length;
                        for (int i = 0; i < count; ++i) {
                            // Matches by the id field, not by array position; only the first match
                            // is updated before screen 405 reloads.
                            if (this.segments[i].id == segmentId) {
                                this.segments[i].route = segment;
                                super.owner.getScreen(405, (ScreenContext)null).reloadValues();
                                break;
                            }
                        }
                    }
                }
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
    }

    // Handles error response from server
    public final void onStringReceived( Record packet, byte responseCode, String message ) {
        // Any error reply marks failure and repaints screen 405; request stays set.
        failed = true;
        ( super.owner ).invalidate( 405 );
    }

    public final void onRequestDone( Record packet ) { }
    public final void onFinished() { }

    // Applies the chosen segment and clears the cached data
    public final void discardSegment( byte segmentIndex ) {
        // In any mode other than 0, the owner is switched to state 1 first, even when nothing is
        // cached.
        if ( 0 != this.mode )
            ( super.owner).setState( 1 );

        TabInfo[] segs = this.segments;
        if ( null == segs ) {
            // With nothing cached, the user is told via text 112 only in mode STATE_LOADED.
            if (this.mode == RouteDataHandler.STATE_LOADED) {
                ( super.owner ).showDialog( (DialogListener)null, Strings.getText( 112 ), 3 );
            }
            return;
        }
        
        Scheduler.cancel( this.timeoutTask );
        // segmentIndex is an array position, unlike the id matched in onBytesReceived; an index
        // outside the array throws.
        TabInfo seg = segs[ segmentIndex ];
        
        // Alternatives with bit 1 set in flags are not sent, but the cache is still cleared. A
        // send is confirmed only in mode STATE_LOADED.
        if ( 0 == ( seg.flags & 1 ) )
            sendSegment( seg, this.mode == RouteDataHandler.STATE_LOADED );
        
        this.clearData();
    }

    // Sends the first segment to the route calculator
    public final boolean consumeSegments() {
        TabInfo[] allSegs = this.segments;
        // Returns false without touching the timer when nothing is cached.
        if ( null == allSegs || 0 == allSegs.length ) return false;
        sendSegment( allSegs[ 0 ], true );
        Scheduler.cancel( this.timeoutTask );
        clearData();
        return true;
    }
    
    // Sends individual segment to calculator
    private void sendSegment( TabInfo segment, boolean confirmed ) {
        RouteCalculator calculator = super.owner.getRouteCalculator();
        // The target command goes out first; an unconfirmed send then shows text 129, with the
        // calculator as dialog listener, before restartRequest runs with code 6.
        calculator.sender.sendCommand( segment.target );
        if ( !confirmed ) {
            super.owner.showDialog( ( super.owner ).getRouteCalculator(), Strings.getText( 129 ) );
        }
        calculator.restartRequest( segment.id, (byte)6, confirmed );
    }
    
    // Registers this handler with the owner while segments are cached
    public final synchronized void cancelRequestTimer() {
        // Registration happens only while alternatives are cached; nothing is unregistered here.
        if ( null != this.segments ) {
            super.owner.registerListener(405, this);
        }
    }
    
    // Builds the key sequence for the current ttl and passes it to the owner
    protected final boolean sendRouteRequest() {
        int ttlMinutes = this.ttl;
        // The sequence is 15, then 30 for a non-positive ttl or 31 otherwise, then a bucket code,
        // then 39. Buckets include their upper bound: ttl 25 falls in 21 to 30 and yields {15, 31,
        // 34, 39}, ttl 0 or below yields {15, 30, 10, 39}, and ttl above 60 gives 38.
        int[] actions = { 15, ( ttlMinutes <= 0 ) ? 30 : 31, 10, 39 };
        if ( ttlMinutes <= 0 ) {
            actions[ 2 ] = 10;
        }
        else if ( ttlMinutes <= 10 ) {
            actions[ 2 ] = 32;
        }
        else if ( ttlMinutes <= 20 ) {
            actions[ 2 ] = 33;
        }
        else if ( ttlMinutes <= 30 ) {
            actions[ 2 ] = 34;
        }
        else if ( ttlMinutes <= 40 ) {
            actions[ 2 ] = 35;
        }
        else if ( ttlMinutes <= 50 ) {
            actions[ 2 ] = 36;
        }
        else if ( ttlMinutes <= 60 ) {
            actions[ 2 ] = 37;
        }
        else {
            actions[ 2 ] = 38;
        }
        for ( int i = 0; i < actions.length; ++i ) {
            // Codes are converted to key codes in place before sending.
            actions[ i ] = KeyMap.toKeyCode( actions[ i ] );
        }
        return super.owner.sendKeys( actions, actions.length, 0 );
    }
    
    // ItemFilter callback
    public final synchronized boolean accepts( int index ) {
        // Any filter query discards the cache and rejects the index.
        clearData();
        return false;
    }
    
    // Invalidates sequence number
    public final void invalidateSequence( int seqNumber ) {
        TabInfo[] segs;
        // sequence is a short compared after sign extension, so a stored 0xFFFF matches -1, not
        // 65535. With no cache or a different number, the cache and timer are left alone.
        if ( null != (segs = this.segments) && this.sequence == seqNumber ) {
            Scheduler.cancel(this.timeoutTask);
            clearData();
        }
    }
    
    // Marks handler as dirty
    public final void markDirty() {
        // In mode STATE_LOADED the cache is kept; otherwise it is dropped and the calculator is
        // flagged for a pending update, without cancelling the timer.
        if (this.mode != RouteDataHandler.STATE_LOADED) {
            clearData();
            super.owner.getRouteCalculator().pendingUpdate = true;
        }
    }

}
