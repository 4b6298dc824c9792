/*
 * Pool entry that records its array slot and whether it is free.
 */
package app.guidance;

import app.route.RouteState;

final class PooledNode extends RouteState {
    int index2;
	boolean free;
    
    PooledNode(int index2) {
        this.index2 = index2;
        this.free = true;
    }
}
