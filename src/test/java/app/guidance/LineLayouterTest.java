package app.guidance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.layout.CodeBuffer;
import app.core.layout.CodeBufferSet;
import app.line.LineState;
import app.tile.TileCache;
import org.junit.Test;

/**
 * The guidance layouter on a small decoded route.
 */
public class LineLayouterTest {

    @Test
    public void turnOnSmallRouteIsLaidOut() throws Exception {
        TileCache route = new TileCache();
        route.setEnabled(0x7fffff, false);
        route.readBytes(1, SmallRoute.header());
        route.readBytes(2, SmallRoute.data());
        LineLayouter layouter = new LineLayouter();
        layouter.configure(route, false, "en", null, 0);
        LineState state = new LineState();
        state.status = 1;
        state.index = 1;
        state.offset = 30;
        state.position = 270;
        CodeBufferSet target = new CodeBufferSet();
        int result = layouter.layoutLine(state, null, target, true, true, 2, false);
        assertEquals(1, result);
        // the route codes cover links 1 to 3, the match ends on the destination link
        assertEquals(3, target.count);
        assertArrayEquals(new int[] {1, 2, 3}, new int[] {target.codes[0], target.codes[1], target.codes[2]});
        assertEquals(3, target.endKey);
        // two turn records: the turn at the end of link 2, 80 m before the destination, announced
        // before it and not before the start of the route; then the arrival at the destination
        assertEquals(2, target.bufferCount);
        CodeBuffer turn = target.buffers[0];
        assertEquals(2, turn.kind);
        assertEquals(80, turn.position);
        assertTrue(turn.distance > 80 && turn.distance <= 300);
        CodeBuffer arrival = target.buffers[1];
        assertEquals(2, arrival.kind);
        assertEquals(0, arrival.position);
        assertTrue(arrival.distance < 80);
    }
}
