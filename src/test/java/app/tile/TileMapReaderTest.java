package app.tile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.route.RouteBlock;
import app.route.RouteSink;
import app.route.RouteState;
import app.route.RouteWalker;
import app.route.SpeedcamInfo;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;

/**
 * Route sections in the server's format, decoded into the route store and walked the way the
 * program walks them (RouteWalker over RouteSink).
 */
public class TileMapReaderTest {

    static final int ORIGIN_X = 16000000;
    static final int ORIGIN_Y = 11000000;

    static byte[] u24(int v) {
        return new byte[] {(byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** Section 1: route header; the route starts 30 m into link 1. */
    static byte[] header() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(ORIGIN_X);
        out.writeInt(ORIGIN_Y);
        out.writeInt(1);            // cell width
        out.writeByte(0);           // shifts
        out.writeShort(1);          // start link
        out.writeInt(30);           // start offset
        out.writeShort(1);
        out.writeInt(0);
        out.writeShort(0);
        out.writeInt(0);
        out.writeByte(1);           // right-hand traffic
        out.writeInt(1000);         // B: link chunk bytes
        out.writeShort(10);         // C: primary links
        out.writeInt(100);          // D: spare bytes
        out.writeShort(100);        // splitId
        out.writeShort(10);         // E: secondary links
        out.writeShort(100);        // F: label tables
        out.writeShort(100);        // G: names
        out.writeShort(100);        // H: icons
        out.writeShort(0);          // traffic entries
        out.writeShort(4);          // camera records
        out.writeInt(0);            // elapsed seconds
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1000);
        out.writeInt(1000);
        out.writeByte(4);           // depth
        out.writeInt(64);           // A: range bytes
        out.writeShort(2);          // chapters
        out.writeInt(1000);         // I: chapter bytes
        out.writeShort(0);          // no chapter pairs
        return bytes.toByteArray();
    }

    /** A route link: two points, one branch (the next link) unless last, and its route values. */
    static byte[] link(int x, int y, int dx, int dy, int next, int remaining, int seconds, int length, boolean destination, int destOffset, int labels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(u24(x));
        out.write(u24(y));
        out.writeByte(2 << 1 | 1 << 4);     // level 2, tier 1, no point flags
        out.writeShort(labels);              // label table, -1 none
        out.writeShort(1);                   // two points
        out.writeByte(dx);
        out.writeByte(dy);
        int branches = next == 0 ? 0 : 1;
        out.writeByte(branches << 3);
        out.writeByte((next == 0 ? 31 : 0) << 3);
        if (next != 0) {
            out.writeShort(next);
            out.writeByte(3);                // open and closed
        }
        out.write(u24(remaining));
        out.write(u24(seconds));
        out.writeShort(length);
        out.writeByte(1 << 4 | 2);           // turn kind 1, class 2
        out.writeByte(3);                    // road class
        out.writeByte(5);                    // speed
        out.writeByte(45);                   // start heading 90
        out.writeByte(90);                   // end heading 180
        out.writeByte(destination ? 16 : 0);
        out.writeByte(0);
        out.writeShort(destOffset);
        return bytes.toByteArray();
    }

    /** Section 2: links 1 -> 2 -> 3 (destination at 80 m) and two speed cameras. */
    static byte[] data() throws IOException {
        byte[][] links = {
            link(100, 100, 50, 0, 2, 300, 30, 100, false, -1, -1),
            link(150, 100, 0, 60, 3, 200, 20, 120, false, -1, 0),
            link(150, 160, -40, 0, 0, 80, 8, 80, true, 80, -1),
        };
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        int[] at = new int[links.length];
        for (int i = 0; i < links.length; i++) {
            at[i] = chunk.size();
            chunk.write(links[i]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);                    // primary start
        out.writeShort(links.length);
        out.writeShort(-1);                   // no secondary links
        out.writeShort(0);
        out.writeInt(0);                      // chunk offset
        out.writeShort(chunk.size());
        out.writeInt(0);                      // spare
        out.writeShort(0);
        // label tables: one table of one name; names: type 1 (main name) "Main"
        byte[] labels = {1, 0, 0};
        byte[] names = {0x10, 4, 'M', 'a', 'i', 'n'};
        out.writeShort(0);
        out.writeShort(labels.length);
        out.writeShort(0);
        out.writeShort(names.length);
        out.writeShort(0);                    // no icons
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);                    // traffic bytes
        out.writeShort(0);
        out.writeShort(18);                   // camera bytes
        out.writeShort(0);                    // chapters
        out.writeByte(0);                     // ranges
        for (int i = 0; i < links.length; i++) {
            out.write(u24(at[i]));
        }
        out.write(chunk.toByteArray());
        out.write(labels);
        out.write(names);
        // cameras, by falling position: type, kind, position, speed, level
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(250);
        out.writeShort(50);
        out.writeByte(0);
        out.writeShort(8);
        out.writeShort(1);
        out.writeShort(120);
        out.writeShort(70);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    static TileCache loadedRoute() throws IOException {
        TileCache route = new TileCache();
        route.setEnabled(0x7fffff, false);
        assertEquals(1, route.readBytes(1, header()));
        assertEquals(1, route.readBytes(2, data()));
        return route;
    }

    @Test
    public void decodedRouteIsWalkedFromStartToDestination() throws IOException {
        RouteSink route = loadedRoute();
        RouteWalker walker = new RouteWalker(route, route.getOffset(), route.getLimit(), 99, -1);
        int[] visited = new int[4];
        int n = 0;
        while (walker.hasNext()) {
            visited[n++] = walker.getCurrent();
            walker.advance();
        }
        assertArrayEquals(new int[] {1, 2, 3, 0}, visited);
        // the program's remaining distance: from the start link less the start offset
        assertEquals(270, route.readSigned(route.getOffset()) - route.getLimit());
        assertTrue(route.isAllowed(3));
        assertEquals(80, route.lookupValue(3));
        assertTrue(route.isDirty());
    }

    @Test
    public void linkNodeAndPointsAreDecoded() throws IOException {
        RouteSink route = loadedRoute();
        RouteState node = new RouteState();
        assertEquals(1, route.setState(2, node));
        assertEquals(3, node.cost);
        assertEquals(200, node.priority);
        assertEquals(20, node.rank);
        assertEquals(1, node.startX);
        assertEquals(180, node.endHeading);
        assertEquals(120, route.getColumnOffset(2));
        assertEquals(100, route.getRowOffset(1));

        RouteBlock block = new RouteBlock();
        assertEquals(1, route.insertItem(-2, block));
        assertEquals(2, block.count);
        assertEquals(ORIGIN_X + 150, block.keys[0]);
        assertEquals(ORIGIN_Y + 160, block.values[1]);
        assertEquals(2, block.kind);
        assertEquals(ORIGIN_Y + 160, route.readLong(-2));
        assertEquals(-3, route.insertItem(7, block));

        // names come with updateItem: link 2 is called "Main"
        assertEquals(1, route.updateItem(2, block));
        assertEquals(1, block.itemCount);
        assertEquals("Main", block.findItem(1).getName());
        assertEquals("Main", new String(route.getChars(block.findItem(1).dataOffset)));
    }

    @Test
    public void sectionsAreRefusedOutOfOrder() throws IOException {
        TileCache route = new TileCache();
        route.setEnabled(0x7fffff, false);
        assertEquals(-4, route.readBytes(2, data()));
        assertEquals(1, route.readBytes(1, header()));
        assertEquals(-5, route.readBytes(1, header()));
        assertFalse(route.isClosed());
    }

    @Test
    public void camerasAreFoundByRoutePosition() throws IOException {
        RouteSink route = loadedRoute();
        SpeedcamInfo[] cams = route.findSpeedcams(260, 100);
        assertEquals(2, cams.length);
        assertEquals(250, cams[0].position);
        assertEquals(8, cams[1].index);
        SpeedcamInfo next = new SpeedcamInfo();
        assertTrue(route.isNear(next, 200));
        assertEquals(120, next.position);
    }

    @Test
    public void copiedRouteKeepsItsLinks() throws IOException {
        TileCache copy = new TileCache();
        copy.setEnabled(0x7fffff, false);
        copy.setObserver(loadedRoute());
        assertTrue(copy.isReady());
        assertEquals(2, copy.readUnsigned(1));
        assertEquals(80, copy.readSigned(3));
    }

    // a copied route shared its cameras with the source, so a reconnect reusing the source wiped them
    @Test
    public void copiedRouteKeepsItsCamerasWhenTheSourceIsReloaded() throws IOException {
        TileCache source = loadedRoute();
        TileCache copy = new TileCache();
        copy.setEnabled(0x7fffff, false);
        copy.setObserver(source);
        // the next reconnect starts the source over with a fresh header
        source.setActive(false);
        assertEquals(1, source.readBytes(1, header()));
        SpeedcamInfo[] cams = copy.findSpeedcams(260, 100);
        assertNotNull("the copy's cameras are gone", cams);
        assertEquals(250, cams[0].position);
    }
}
