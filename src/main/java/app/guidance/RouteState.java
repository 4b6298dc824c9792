/*
 * Holds one mutable cursor over a chain of RouteItem links, along with the labels and record ids
 * chosen for a maneuver. The constructor calls reset, so a new instance and a reset instance start
 * out the same.
 */
package app.guidance;

import app.route.RouteItem;

public final class RouteState {
	
	public RouteItem next;
	public RouteItem prev;
	public int depth;
	public boolean done;
	
	public String label;  
    
    public int index;     
    public RouteItem current;
    public int length;
    public RouteItem head;
    public RouteItem tail;

    // labels chosen for the maneuver being laid out (LineLayouter)
    public RouteItem signLabel;
    public RouteItem altSignLabel;
    public RouteItem exitLabel;
    public RouteItem nameLabel;
    public RouteItem altNameLabel;
    public String direction;
    public int recordId;
    public int recordKind;
    public int signRecordId;
    public boolean sameSign;
    
    public RouteState() {
		reset();
    }
    
    /**
     * Sets references to null, flags to false and counters to 0. Index and the three record ids
     * are set to -1 so that "unset" stays distinct from a valid 0.
     */
    public final void reset() {
    	head = null;
    	tail = null;
    	next = null;
    	prev = null;
    	current = null;
    	done = false;
    	label = null;
        length = 0;
        index = -1;
        depth = 0;
        signLabel = null;
        altSignLabel = null;
        exitLabel = null;
        nameLabel = null;
        altNameLabel = null;
        direction = null;
        recordId = -1;
        recordKind = -1;
        signRecordId = -1;
        sameSign = false;
    }
}
