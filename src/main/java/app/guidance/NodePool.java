/*
 * Hands out reusable route nodes and tokens from two growable arrays, each with a top index at the
 * lowest free slot. Acquiring returns the top slot, marks it used, then scans forward for the next
 * free or empty slot, creating entries lazily and growing the array if none is found. Releasing
 * resets an entry and pulls the top down so that slot is reused first; only objects this pool
 * handed out may be released.
 */
package app.guidance;

import app.route.RouteBlock;
import app.route.RouteState;

public final class NodePool {

	private PooledNode[] nodes;
	private PooledToken[] tokens;
	private int nodeTop = 0;
	private int tokenTop = 0;

	public NodePool() {
		new RouteBlock();
		new RouteState();
		// Slot 0 is filled here because acquireNode and acquireToken read the top slot without a
		// null check.
		nodes = new PooledNode[100];
		tokens = new PooledToken[20];
		nodes[0] = new PooledNode(0);
		nodeTop = 0;
		tokens[0] = new PooledToken(0);
		tokenTop = 0;
	}

	/**
	 * Example: with all 100 slots in use and nodeTop at 99, the scan from 100 finds nothing, so
	 * the array grows to 200 and slot 100 becomes the new top.
	 */
	public final RouteState acquireNode() {
		PooledNode temp = nodes[nodeTop];
		nodeTop++;
		temp.free = false;

		int tid = -1;
		for (int i = nodeTop; i < nodes.length; i++) {
			if (nodes[i] == null) {
				nodes[i] = new PooledNode(i);
				tid = i;
				break;
			} else if (nodes[i].free) {
				tid = i;
				break;
			}
		}

		if (tid == -1) {
			tid = nodes.length;
			growNodes();
			nodes[tid] = new PooledNode(tid);
		}
		nodeTop = tid;
		return temp;
	}

	private void growNodes() {
		PooledNode[] temp = nodes;
		nodes = new PooledNode[temp.length + 100];
		System.arraycopy(temp, 0, nodes, 0, temp.length);
	}

	public final void releaseNode(RouteState node) {
		if (node != null) {
			// The cast throws ClassCastException for a node this pool did not create.
			int idx = ((PooledNode) node).index2;
			if (idx >= 0 && idx < nodes.length) {
				nodes[idx].free = true;
				nodes[idx].reset();
				// This keeps the top at the lowest free index, which the forward-only scan in
				// acquireNode relies on.
				if (idx < nodeTop) {
					nodeTop = idx;
				}
			}
		}
	}

	public final void releaseAllNodes() {
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] != null && !nodes[i].free) {
				nodes[i].free = true;
				nodes[i].reset();
			}
		}
		if (nodes.length < 0) {
			growNodes();
		}
		if (nodes[0] == null) {
			nodes[0] = new PooledNode(0);
		}
		nodeTop = 0;
	}

	public final RouteBlock acquireToken() {
		PooledToken temp = tokens[tokenTop];
		temp.free = false;
		tokenTop++;
		int tid = -1;
		for (int i = tokenTop; i < tokens.length; i++) {
			if (tokens[i] == null) {
				tokens[i] = new PooledToken(i);
				tid = i;
				break;
			} else if (tokens[i].free) {
				tid = i;
				break;
			}
		}
		if (tid == -1) {
			tid = tokens.length;
			growTokens();
			tokens[tid] = new PooledToken(tid);
		}
		tokenTop = tid;
		return temp;
	}

	/**
	 * Tokens grow by 20 slots at a time, and nodes by 100; existing entries keep their indices.
	 */
	private void growTokens() {
		PooledToken[] temp = tokens;
        tokens = new PooledToken[temp.length + 20];
        System.arraycopy(temp, 0, tokens, 0, temp.length);
	}

	public final void releaseToken(RouteBlock destroy) {
		if (destroy != null) {
			int idx = ((PooledToken) destroy).index;
			if (idx >= 0 && idx < tokens.length) {
				tokens[idx].free = true;
				tokens[idx].reset();
				if (idx < tokenTop) {
					tokenTop = idx;
				}
			}
		}
	}

	public final void releaseAllTokens() {
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i] != null && !tokens[i].free) {
				tokens[i].free = true;
				tokens[i].reset();
			}
		}
		if (tokens.length < 0) {
			growTokens();
		}
		if (tokens[0] == null) {
			tokens[0] = new PooledToken(0);
		}
		tokenTop = 0;
	}

}
