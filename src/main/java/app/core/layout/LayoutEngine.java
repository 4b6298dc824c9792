package app.core.layout;

import app.core.io.Session;
import app.line.LineState;
import app.route.RouteSink;

/**
 * Guidance layout contract: turns the route ahead of a matched vehicle state into a set of
 * guidance records (text, turn, sign, camera, end) with their voice phrase codes.
 */
public interface LayoutEngine {

    public void configure(RouteSink route, boolean nightMode, String locale, Session session, int width);

    /** Lays out the records for the state into target; 1 on success, negative otherwise. */
    public int layoutLine(LineState state, CodeBufferSet previous, CodeBufferSet target, boolean metric, boolean lookAhead, int flags, boolean compact);

    /** true when the state lies on the route codes of set. */
    public boolean hasMatchingSpan(LineState state, CodeBufferSet set);

    /** Disables or defers buffer when an earlier record of the set triggers first. */
    public void resolveConflicts(CodeBufferSet set, CodeBuffer buffer, LineState state, int speed, boolean flag);

    /** {1 when buffer triggers at the state else 0, trigger position}. */
    public int[] evaluateTrigger(CodeBuffer buffer, LineState state, int speed, boolean flag);
}
