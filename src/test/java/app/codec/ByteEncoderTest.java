package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.cell.CellInfo;
import app.guidance.SmallRoute;
import app.line.LineState;
import app.route.RouteWalker;
import app.tile.TileCache;
import org.junit.Test;

/**
 * Position fixes followed along a small decoded route.
 */
public class ByteEncoderTest {

    /** A valid fix at a map point, moving with the given course. */
    static CellInfo fixAt(int x, int y, int course) {
        long geo = RouteWalker.reprojectPoint(x, y);
        CellInfo fix = new CellInfo();
        fix.state = 1;
        fix.longitude = RouteWalker.highWord(geo);
        fix.latitude = (int) geo;
        fix.course = course;
        fix.speed = 100;
        return fix;
    }

    static ByteEncoder follower() throws Exception {
        TileCache route = new TileCache();
        route.setEnabled(0x7fffff, false);
        route.readBytes(1, SmallRoute.header());
        route.readBytes(2, SmallRoute.data());
        ByteEncoder encoder = new ByteEncoder();
        encoder.flush(route, null);
        return encoder;
    }

    @Test
    public void fixOnRouteIsMatchedToItsLink() throws Exception {
        ByteEncoder encoder = follower();
        LineState state = new LineState();
        // link 2 runs south from (200,100) to (200,220); 40 units into it, 3 units beside it
        encoder.begin(fixAt(16000000 + 203, 11000000 + 140, 180), new CellInfo(), state);
        assertEquals(1, state.status);
        assertEquals(2, state.index);
        assertTrue(Math.abs(state.offset - 40) <= 5);
        assertTrue(Math.abs(state.position - 160) <= 5);
        // seconds left: the link's 20 s for its 200 units, of which 160 are ahead
        assertTrue(Math.abs(state.length - 16) <= 1);
    }

    @Test
    public void fixAwayFromRouteIsOffRoute() throws Exception {
        ByteEncoder encoder = follower();
        LineState state = new LineState();
        encoder.begin(fixAt(16000000 + 400, 11000000 + 400, 180), null, state);
        assertEquals(3, state.status);
        CellInfo noFix = new CellInfo();
        noFix.state = 2;
        encoder.begin(noFix, null, state);
        assertEquals(2, state.status);
    }
}
