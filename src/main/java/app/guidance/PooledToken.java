/*
 * Pool entry that records its array slot and whether it is free.
 */
package app.guidance;

import app.route.RouteBlock;

final class PooledToken extends RouteBlock {
	int index;
	boolean free;

	PooledToken(int index) {
		this.index = index;
		this.free = true;
	}
}
