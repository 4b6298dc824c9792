package app.tile;

import app.route.RouteBlock;
import app.route.RouteIndex;
import app.route.RouteItem;
import app.route.RouteSink;
import app.route.RouteState;
import app.route.SpeedcamInfo;
import app.route.StatsRecord;
import app.route.TrafficInfo;
import app.ui.widget.handler.Handler;

/**
 * Route data store: decodes the route sections the server sends with a route (SessionController
 * feeds them through readBytes) and answers the RouteSink queries of the route walker, the
 * guidance layouter, the label view and the route overlay. Where the data lives (pages, spare,
 * chapter slots) is left to the subclass through the abstract hooks; TileCache keeps it in memory.
 *
 * <p>Sections (all numbers big-endian):
 * <ul>
 * <li>1, header (once per route, -5 when one is already loaded): int originX, int originY, int
 * cellWidth, byte shifts (x high nibble, y low nibble), short start link, int start offset, short
 * levelA0, int levelB0, short levelA1, int levelB1, byte flags (bit 0 right-hand traffic, bits 1-2
 * destination side: 0, 1 ahead, 2), int B, short C, int D, short splitId, short E, short F, short G, short H, short
 * traffic entries, short camera records, int elapsed seconds, int top, int left, int bottom, int
 * right, byte depth, int A, short chapters, int I, short pair bytes + pairs (link, chapter). A..I
 * are the table sizes handed to setupTables.</li>
 * <li>2, data (-4 before a header, -6 when it does not fit the tables): short primary start,
 * short primary count, short secondary start, short secondary count, int chunk offset, short chunk
 * length, int spare offset, short spare length, short name offset, short name length, short
 * label offset, short label length, short icon offset, short icon length, short -, short traffic
 * bytes, short -, short camera bytes, short chapter count, byte range count; ranges (3-byte start,
 * byte length); then the range bytes, the 3-byte primary and secondary index entries, the chunk
 * bytes (primary links), spare bytes (secondary links), label tables, names, icons, traffic
 * entries, camera records and chapters (short chapter, int length, bytes).</li>
 * <li>3, chapters: short -, short pair bytes + pairs, short chapter count, chapters.</li>
 * <li>4, time table: short ranges, short entries, ranges (short base, short bits), entries
 * (3-byte distance, 3-byte count, short index).</li>
 * </ul>
 *
 * <p>A link record: 3-byte x, 3-byte y (map units from originX/originY), byte head (bit 0 point flags, bits 1-3 level, bits 4-7
 * tier), [primary: short label table offset, -1 none], short point count - 1 (secondary: top two
 * bits are turn flags), (dx, dy) signed byte pairs, point flag nibbles. Primary links (ids below
 * splitId, the links of the route) go on: byte (bit 0 locked, bit 1 last branch flag, bits 3-7
 * branch count), byte (bit 0 hidden, bit 1 selected, bit 2 offset present, bits 3-7 slot of
 * the next link, 31 none), short branch links, 2-bit branch flags (open, closed) four per byte,
 * [short dx, short dy], 3-byte remaining distance, 3-byte remaining seconds, short length, byte
 * (turn kind high nibble, turn class low nibble), byte road class, byte speed, byte start
 * heading / 2, byte end heading / 2, byte flags (bit 0 active, bit 1 pending, bit 2 complete, bit
 * 3 expanded, bit 4 destination), byte (left type high nibble, right type low nibble), short
 * destination offset.
 */
public abstract class TileMapReader implements RouteSink, Handler {

    /** Paged byte store for the range bytes of section 2. */
    protected static final class PageStore {
        byte[][] pages = new byte[1][];
        int capacity;

        /** Makes room for size bytes; earlier pages are dropped. */
        public final void ensureCapacity(int size) {
            this.capacity = size;
            this.pages = new byte[(size >> 10) + 1][];
        }

        final byte get(int offset) {
            byte[] page = this.pages[offset >> 10];
            return page != null ? page[offset & 1023] : 0;
        }

        final void put(int offset, byte value) {
            if (this.pages[offset >> 10] == null) {
                this.pages[offset >> 10] = new byte[1024];
            }
            this.pages[offset >> 10][offset & 1023] = value;
        }
    }

    protected boolean strictMode;
    protected PageStore buffer = new PageStore();
    protected int lengthA;
    protected int lengthB;
    protected int[] primaryIndex;
    protected int[] secondaryIndex;
    protected byte[] extraDataA;
    protected byte[] extraDataB;
    protected byte[] extraDataC;
    protected int maxSize;
    protected int splitId;
    protected boolean ready;
    protected TrafficInfo[] entries;
    protected SpeedcamInfo[] headers;

    private int entryCount;
    private int headerCount;
    private short[] pairs = new short[0];
    private int[] ranges = new int[0];
    private long[] times;
    private int originX;
    private int originY;
    private int cellWidth;
    private int shiftX;
    private int shiftY;
    private int startLink;
    private int startOffset;
    private int[] levelsA;
    private int[] levelsB;
    private boolean rightHand;
    private int orientation;
    private boolean closed;
    private long startTime;
    private int top;
    private int left;
    private int bottom;
    private int right;
    private byte depth;
    private int flags;
    private int bias;
    private int margin;
    private int delay;
    private int priority;
    private int timeout;
    private int lastIndex;
    private int position;

    protected TileMapReader() {
        this.reset(true);
    }

    // ---------------------------------------------------------------- storage hooks

    protected abstract void setupTables(int a, int b, int c, int d, int e, int f, int g, int h, int i, int traffic, int cameras, int chapters);

    /** Packed location (chunk in the top byte, offset below) of a link, -1 when absent. */
    protected abstract int findIndex(int id);

    protected abstract byte[] getRawChunk(int packed);

    protected abstract int getChunkOffset(int packed);

    protected abstract int findSlot(boolean spare, int offset, int length);

    protected abstract int decodeValue(int value);

    protected abstract void buildRanges(short count, short lastChapter, short[] pairs);

    protected abstract byte[] loadResource(int chapter);

    protected abstract byte[] allocBuffer(int size);

    protected abstract void storeChunk(int chapter, byte[] data);

    // ---------------------------------------------------------------- state

    /** true drops every table (the next header allocates new ones); false only forgets the route. */
    public void setActive(boolean clearTables) {
        this.reset(clearTables);
    }

    private void reset(boolean clearTables) {
        if (clearTables) {
            this.buffer.ensureCapacity(0);
            this.primaryIndex = new int[0];
            this.secondaryIndex = new int[0];
            this.extraDataA = new byte[0];
            this.extraDataB = new byte[0];
            this.extraDataC = new byte[0];
            this.entries = new TrafficInfo[0];
            this.headers = new SpeedcamInfo[0];
            this.pairs = new short[0];
            this.ranges = new int[0];
            this.times = null;
        }
        this.entryCount = 0;
        this.headerCount = 0;
        this.originX = 0;
        this.originY = 0;
        this.cellWidth = 0;
        this.shiftX = 0;
        this.shiftY = 0;
        this.lastIndex = 0;
        this.ready = false;
        this.closed = false;
    }

    /** Sizes the traffic entry table. */
    public void setScale(int count) {
        this.entryCount = 0;
        if (this.entries.length < count) {
            this.entries = new TrafficInfo[count];
            for (int i = 0; i < count; i++) {
                this.entries[i] = new TrafficInfo();
            }
        } else {
            for (int i = 0; i < this.entries.length; i++) {
                this.entries[i].reset();
            }
        }
    }

    /** Sizes the speed camera table. */
    public void setAlpha(int count) {
        this.headerCount = 0;
        if (this.headers.length < count) {
            this.headers = new SpeedcamInfo[count];
            for (int i = 0; i < count; i++) {
                this.headers[i] = new SpeedcamInfo();
            }
        } else {
            for (int i = 0; i < this.headers.length; i++) {
                this.headers[i].reset();
            }
        }
    }

    /**
     * Copies the route of another store of the same kind; the subclass has sized the tables and
     * copies its own chunks.
     */
    public void setObserver(RouteSink sink) {
        TileMapReader other = (TileMapReader) sink;
        for (int i = 0; i < other.buffer.pages.length && i < this.buffer.pages.length; i++) {
            this.buffer.pages[i] = other.buffer.pages[i] == null ? null : other.buffer.pages[i].clone();
        }
        System.arraycopy(other.extraDataA, 0, this.extraDataA, 0, other.extraDataA.length);
        System.arraycopy(other.extraDataB, 0, this.extraDataB, 0, other.extraDataB.length);
        System.arraycopy(other.extraDataC, 0, this.extraDataC, 0, other.extraDataC.length);
        for (int i = 0; i < other.entries.length; i++) {
            copyTraffic(other.entries[i], this.entries[i]);
        }
        for (int i = 0; i < other.headers.length; i++) {
            copyCamera(other.headers[i], this.headers[i]);
        }
        this.pairs = other.pairs;
        this.ranges = other.ranges;
        this.times = other.times;
        this.entryCount = other.entryCount;
        this.headerCount = other.headerCount;
        this.originX = other.originX;
        this.originY = other.originY;
        this.cellWidth = other.cellWidth;
        this.shiftX = other.shiftX;
        this.shiftY = other.shiftY;
        this.startLink = other.startLink;
        this.startOffset = other.startOffset;
        this.levelsA = other.levelsA;
        this.levelsB = other.levelsB;
        this.rightHand = other.rightHand;
        this.orientation = other.orientation;
        this.ready = other.ready;
        this.closed = other.closed;
        this.splitId = other.splitId;
        this.startTime = other.startTime;
        this.top = other.top;
        this.left = other.left;
        this.bottom = other.bottom;
        this.right = other.right;
        this.depth = other.depth;
        this.lastIndex = other.lastIndex;
    }

    private static void copyTraffic(TrafficInfo from, TrafficInfo to) {
        to.type = from.type;
        to.severity = from.severity;
        to.x = from.x;
        to.y = from.y;
        to.segmentId = from.segmentId;
        to.endSegment = from.endSegment;
        to.description = from.description;
        to.lengthCode = from.lengthCode;
        to.lengthMeters = from.lengthMeters;
        to.delayMinutes = from.delayMinutes;
        to.iconCount = from.iconCount;
    }

    private static void copyCamera(SpeedcamInfo from, SpeedcamInfo to) {
        to.kind = from.kind;
        to.flag = from.flag;
        to.speed = from.speed;
        to.direction = from.direction;
        to.index = from.index;
        to.lane = from.lane;
        to.level = from.level;
        to.position = from.position;
    }

    // ---------------------------------------------------------------- decoding

    private static int u8(byte[] d, int p) {
        return d[p] & 0xFF;
    }

    private static int u16(byte[] d, int p) {
        return (d[p] & 0xFF) << 8 | d[p + 1] & 0xFF;
    }

    private static int u24(byte[] d, int p) {
        return (d[p] & 0xFF) << 16 | (d[p + 1] & 0xFF) << 8 | d[p + 2] & 0xFF;
    }

    private static int s32(byte[] d, int p) {
        return (d[p] & 0xFF) << 24 | (d[p + 1] & 0xFF) << 16 | (d[p + 2] & 0xFF) << 8 | d[p + 3] & 0xFF;
    }

    /**
     * Decodes one route section. Returns 1 when taken, -2 for an unknown section, -4 for data
     * before its header, -5 for a second header and -6 when section 2 does not fit the tables.
     */
    public int readBytes(int section, byte[] data) {
        switch (section) {
        case 1:
            return this.ready ? -5 : this.readHeader(data);
        case 2:
            return this.ready ? this.readData(data) : -4;
        case 3:
            return this.ready ? this.readChapters(data) : -4;
        case 4:
            return this.ready ? this.readTimes(data) : -4;
        default:
            return -2;
        }
    }

    private int readHeader(byte[] d) {
        int p = 0;
        this.originX = s32(d, p); p += 4;
        this.originY = s32(d, p); p += 4;
        this.cellWidth = s32(d, p); p += 4;
        this.shiftX = d[p] >> 4 & 15;
        this.shiftY = d[p++] & 15;
        this.startLink = (short) u16(d, p); p += 2;
        this.startOffset = s32(d, p); p += 4;
        int a0 = (short) u16(d, p); p += 2;
        int b0 = s32(d, p); p += 4;
        int a1 = (short) u16(d, p); p += 2;
        int b1 = s32(d, p); p += 4;
        // a zero level leaves a single level pair
        if (a0 == 0 || a1 == 0) {
            this.levelsA = new int[] {a0 == 0 ? a1 : a0};
            this.levelsB = new int[] {a0 == 0 ? b1 : b0};
        } else {
            this.levelsA = new int[] {a0, a1};
            this.levelsB = new int[] {b0, b1};
        }
        this.rightHand = (d[p] & 1) != 0;
        this.orientation = d[p++] >> 1 & 3;
        int b = s32(d, p); p += 4;
        int c = u16(d, p); p += 2;
        int dd = s32(d, p); p += 4;
        this.splitId = (short) u16(d, p); p += 2;
        int e = u16(d, p); p += 2;
        int f = u16(d, p); p += 2;
        int g = u16(d, p); p += 2;
        int h = u16(d, p); p += 2;
        int traffic = u16(d, p); p += 2;
        int cameras = u16(d, p); p += 2;
        this.startTime = System.currentTimeMillis() - s32(d, p) * 1000L; p += 4;
        this.top = s32(d, p); p += 4;
        this.left = s32(d, p); p += 4;
        this.bottom = s32(d, p); p += 4;
        this.right = s32(d, p); p += 4;
        this.depth = d[p++];
        int a = s32(d, p); p += 4;
        int chapters = (short) u16(d, p); p += 2;
        int i = s32(d, p); p += 4;
        short count = (short) ((short) u16(d, p) >> 1); p += 2;
        short[] list = new short[count];
        for (int k = 0; k < count; k++, p += 2) {
            list[k] = (short) u16(d, p);
        }
        this.pairs = list;
        this.setupTables(a, b, c, dd, e, f, g, h, i, traffic, cameras, chapters);
        this.ready = true;
        return 1;
    }

    private int readData(byte[] d) {
        int p = 0;
        int primaryStart = (short) u16(d, p); p += 2;
        int primaryCount = (short) u16(d, p); p += 2;
        int secondaryStart = (short) u16(d, p); p += 2;
        if (secondaryStart != -1) {
            secondaryStart -= this.splitId;
        }
        int secondaryCount = (short) u16(d, p); p += 2;
        int chunkOffset = s32(d, p); p += 4;
        int chunkLength = u16(d, p); p += 2;
        int spareOffset = s32(d, p); p += 4;
        int spareLength = u16(d, p); p += 2;
        int[] offsets = new int[3];
        int[] lengths = new int[3];
        for (int k = 0; k < 3; k++) {
            offsets[k] = u16(d, p); p += 2;
            lengths[k] = u16(d, p); p += 2;
        }
        p += 2;
        int trafficBytes = u16(d, p); p += 2;
        p += 2;
        int cameraBytes = u16(d, p); p += 2;
        int chapterCount = u16(d, p); p += 2;
        int rangeCount = u8(d, p++);
        int rangeTable = p;
        int maxEnd = 0;
        for (int k = 0; k < rangeCount; k++, p += 4) {
            int end = u24(d, p) + u8(d, p + 3);
            if (maxEnd < end) {
                maxEnd = end;
            }
        }
        byte[][] tables = {this.extraDataA, this.extraDataB, this.extraDataC};
        int chunk = this.findSlot(false, chunkOffset, chunkLength);
        int spare = this.findSlot(true, spareOffset, spareLength);
        int firstPrimary = primaryStart == 0 ? 1 : primaryStart;
        boolean fits = maxEnd <= this.buffer.capacity
                && primaryCount >= 0 && primaryStart >= 0 && firstPrimary + primaryCount <= this.primaryIndex.length
                && secondaryCount >= 0 && (secondaryCount == 0 || secondaryStart >= 0)
                && secondaryStart + secondaryCount <= this.secondaryIndex.length
                && (chunkLength == 0 || chunk != -1 && this.getChunkOffset(chunk) + chunkLength <= this.getRawChunk(chunk).length)
                && (spareLength == 0 || spare != -1 && this.getChunkOffset(spare) + spareLength <= this.getRawChunk(spare).length);
        for (int k = 0; k < 3; k++) {
            fits &= offsets[k] + lengths[k] <= tables[k].length;
        }
        if (!fits) {
            return -6;
        }
        // range bytes
        for (int k = 0; k < rangeCount; k++) {
            int start = u24(d, rangeTable + k * 4);
            int end = start + u8(d, rangeTable + k * 4 + 3);
            for (int pos = start; pos < end; pos++) {
                this.buffer.put(pos, d[p++]);
            }
        }
        int indexAt = p;
        p += (primaryCount + secondaryCount) * 3;
        if (chunkLength > 0) {
            System.arraycopy(d, p, this.getRawChunk(chunk), this.getChunkOffset(chunk), chunkLength);
            p += chunkLength;
        }
        if (spareLength > 0) {
            System.arraycopy(d, p, this.getRawChunk(spare), this.getChunkOffset(spare), spareLength);
            p += spareLength;
        }
        for (int k = 0; k < 3; k++) {
            System.arraycopy(d, p, tables[k], offsets[k], lengths[k]);
            p += lengths[k];
        }
        p = this.readTraffic(d, p, trafficBytes);
        p = this.readCameras(d, p, cameraBytes);
        this.readChunks(d, p, chapterCount);
        for (int k = 0; k < primaryCount; k++, indexAt += 3) {
            this.primaryIndex[firstPrimary + k] = this.decodeValue(u24(d, indexAt));
        }
        for (int k = 0; k < secondaryCount; k++, indexAt += 3) {
            this.secondaryIndex[secondaryStart + k] = this.decodeValue(u24(d, indexAt));
        }
        return 1;
    }

    private int readTraffic(byte[] d, int p, int length) {
        int end = p + length;
        while (p < end && this.entryCount < this.entries.length) {
            TrafficInfo info = this.entries[this.entryCount++];
            info.x = u16(d, p) << this.shiftX;
            info.type = (short) u16(d, p + 2);
            info.segmentId = (short) u16(d, p + 4);
            info.endSegment = (short) u16(d, p + 6);
            info.y = u16(d, p + 8) << this.shiftX;
            info.lengthMeters = u8(d, p + 10);
            int textLength = u16(d, p + 11);
            try {
                info.description = new String(d, p + 13, textLength, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                info.description = null;
            }
            p += 13 + textLength;
            info.severity = (short) u16(d, p);
            info.delayMinutes = (short) u16(d, p + 2);
            info.lengthCode = (short) u16(d, p + 4);
            info.iconCount = info.delayMinutes;
            p += 6;
        }
        return end;
    }

    private int readCameras(byte[] d, int p, int length) {
        int end = p + length;
        while (p < end && this.headerCount < this.headers.length) {
            SpeedcamInfo cam = this.headers[this.headerCount++];
            cam.index = u16(d, p);
            cam.kind = (short) u16(d, p + 2);
            cam.position = u16(d, p + 4) << this.shiftX;
            cam.speed = u16(d, p + 6);
            cam.level = u8(d, p + 8);
            p += 9;
        }
        return end;
    }

    private void readChunks(byte[] d, int p, int count) {
        int total = 0;
        for (int k = 0; k < count; k++) {
            int chapter = u16(d, p);
            int size = s32(d, p + 2);
            p += 6;
            if (size > 0 && total < this.maxSize) {
                byte[] bytes = this.allocBuffer(size);
                System.arraycopy(d, p, bytes, 0, size);
                total += size;
                this.storeChunk(chapter, bytes);
            }
            p += size;
        }
    }

    private int readChapters(byte[] d) {
        int p = 2;
        short count = (short) (u16(d, p) >> 1);
        p += 2;
        short last = -1;
        short[] list = new short[count];
        for (int k = 0; k < count; k++, p += 2) {
            list[k] = (short) u16(d, p);
            if ((k & 1) == 1 && last < list[k]) {
                last = list[k];
            }
        }
        this.buildRanges(count, last, list);
        this.pairs = list;
        this.readChunks(d, p + 2, u16(d, p));
        return 1;
    }

    private int readTimes(byte[] d) {
        int rangeCount = u16(d, 0);
        int count = u16(d, 2);
        int p = 4;
        this.ranges = new int[rangeCount + 1];
        for (int k = 0; k < rangeCount; k++, p += 4) {
            int bits = u16(d, p + 2) >> 3;
            this.ranges[k] = (bits > count ? count : bits) << 16 | u16(d, p);
        }
        this.ranges[rangeCount] = count << 16;
        this.times = new long[count];
        for (int k = 0; k < count; k++, p += 8) {
            this.times[k] = (long) u16(d, p + 6) << 48 | (long) u24(d, p) << 24 | u24(d, p + 3);
        }
        return 1;
    }

    // ---------------------------------------------------------------- link records

    private boolean isPrimary(int key) {
        return Math.abs(key) < this.splitId;
    }

    /** Packed location of a link, -1 when it is not loaded. */
    private int locate(int key) {
        if (key < 0) {
            key = -key;
        }
        int packed = this.findIndex(key);
        return packed == -1 || (packed & 0xFFFFFF) >= 0xFFFFFF ? -1 : packed;
    }

    /** Offset of the branch part of a primary link record. */
    private int branchPart(byte[] d, int p) {
        boolean pointFlags = (d[p + 6] & 1) != 0;
        int n = u16(d, p + 9);
        p += 11 + n * 2;
        if (pointFlags) {
            p += (n + 2) / 2;
        }
        return p;
    }

    /** Offset of the route part of a primary link record. */
    private int routePart(byte[] d, int p) {
        p = this.branchPart(d, p);
        int branches = d[p] >> 3 & 31;
        boolean offset = (d[p + 1] & 4) != 0;
        p += 2 + branches * 2 + (branches + 3) / 4;
        return offset ? p + 4 : p;
    }

    /** Route-part value at field offset, or def when the link is not a loaded primary link. */
    private int routeValue(int key, int field, int size, int def) {
        int packed;
        if (!this.isPrimary(key) || (packed = this.locate(key)) == -1) {
            return def;
        }
        byte[] d = this.getRawChunk(packed);
        int p = this.routePart(d, this.getChunkOffset(packed)) + field;
        return size == 1 ? u8(d, p) : size == 2 ? (short) u16(d, p) : u24(d, p);
    }

    private byte headByte(int key) {
        int packed = this.locate(key);
        if (packed == -1) {
            return 0;
        }
        return this.getRawChunk(packed)[this.getChunkOffset(packed) + 6];
    }

    /** Loads the points of a link (keys = x, values = y, counts = point flags). */
    public int insertItem(int key, RouteBlock block) {
        if (block == null) {
            return 0;
        }
        block.reset();
        if (!this.ready) {
            return -2;
        }
        int packed = this.locate(key);
        if (packed == -1) {
            return -3;
        }
        byte[] d = this.getRawChunk(packed);
        int p = this.getChunkOffset(packed);
        boolean primary = this.isPrimary(key);
        block.state = Math.abs(key);
        block.source = this;
        int x = this.originX + u24(d, p);
        int y = this.originY + u24(d, p + 3);
        byte head = d[p + 6];
        block.kind = (byte) (head >> 1 & 7);
        block.tier = (byte) (head >> 4 & 15);
        p += primary ? 9 : 7;
        int high = u8(d, p);
        if (!primary) {
            high &= 0x3F;
        }
        block.count = (high << 8 | u8(d, p + 1)) + 1;
        p += 2;
        if (block.count > block.keys.length) {
            block.keys = new int[block.count];
            block.values = new int[block.count];
        }
        block.keys[0] = x;
        block.values[0] = y;
        for (int i = 1; i < block.count; i++) {
            block.keys[i] = x += d[p++];
            block.values[i] = y += d[p++];
        }
        if ((head & 1) != 0) {
            if (block.count > block.counts.length) {
                block.counts = new int[block.count];
            }
            for (int i = 0; i < block.count; i++) {
                block.counts[i] = (i & 1) == 0 ? d[p] & 15 : d[p++] >> 4 & 15;
            }
        } else {
            for (int i = 0; i < block.counts.length; i++) {
                block.counts[i] = 0;
            }
        }
        return 1;
    }

    /** Reads the name entries of a block loaded by insertItem. */
    public void removeItem(RouteBlock block) {
        int packed = this.isPrimary(block.state) ? this.locate(block.state) : -1;
        int p = packed == -1 ? -1 : (short) u16(this.getRawChunk(packed), this.getChunkOffset(packed) + 7);
        block.itemCount = 0;
        if (p >= 0 && p < this.extraDataA.length) {
            int n = this.extraDataA[p++];
            if (block.items == null || block.items.length < n) {
                RouteItem[] items = new RouteItem[n];
                if (block.items != null) {
                    System.arraycopy(block.items, 0, items, 0, block.items.length);
                }
                block.items = items;
            }
            for (int i = 0; i < n; i++) {
                int at = (short) u16(this.extraDataA, p);
                p += 2;
                if (block.items[i] == null) {
                    block.items[i] = new RouteItem(block);
                }
                RouteItem item = block.items[i];
                item.reset();
                if (at >= 0) {
                    byte b = this.extraDataB[at++];
                    item.id = (b & 0xF0) >> 4;
                    item.rank = (b & 14) >> 1;
                    if ((b & 1) != 0) {
                        byte options = this.extraDataB[at++];
                        if ((options & 1) != 0) {
                            item.extraOffset = (short) u16(this.extraDataB, at);
                            at += 2;
                        }
                        if ((options & 2) != 0) {
                            item.nameIndex = this.extraDataB[at++];
                        }
                    }
                }
                item.dataOffset = at;
            }
            block.itemCount = (short) n;
        }
        block.data = this.extraDataB;
        block.extra = this.extraDataC;
    }

    /** insertItem followed by removeItem. */
    public int updateItem(int key, RouteBlock block) {
        int result = this.insertItem(key, block);
        if (result == 1) {
            this.removeItem(block);
        }
        return result;
    }

    /**
     * Loads the route node of a link: cost = next link, priority = remaining metres, rank =
     * remaining seconds, distances/openFlags/closedFlags = branch links, visited and groupId 1
     * (every primary link is on the route). 1 when loaded, -2 before
     * a header, -3 when the link is not loaded.
     */
    public int setState(int key, RouteState state) {
        state.reset();
        if (!this.ready) {
            return -2;
        }
        int packed;
        if (!this.isPrimary(key) || key == 0 || (packed = this.locate(key)) == -1) {
            return -3;
        }
        byte[] d = this.getRawChunk(packed);
        int p = this.branchPart(d, this.getChunkOffset(packed));
        state.index = key;
        state.routeKey = key;
        state.linkId = Math.abs(key);
        // every primary link is a link of the loaded route: visited by it, in its group
        state.visited = true;
        state.groupId = 1;
        int b1 = d[p++];
        int b2 = d[p++];
        state.locked = (b1 & 1) != 0;
        state.hidden = (b2 & 1) != 0;
        state.selected = (b2 & 2) != 0;
        int branches = b1 >> 3 & 31;
        int slot = b2 >> 3 & 31;
        state.capacity = branches;
        if (branches > state.distances.length) {
            state.distances = new int[branches];
            state.openFlags = new boolean[branches];
            state.closedFlags = new boolean[branches];
        }
        for (int i = 0; i < branches; i++, p += 2) {
            state.distances[i] = (short) u16(d, p);
        }
        for (int i = 0; i < branches; i++) {
            int bits = d[p + i / 4] >> (i % 4) * 2;
            state.openFlags[i] = (bits & 1) != 0;
            state.closedFlags[i] = (bits & 2) != 0;
        }
        p += (branches + 3) / 4;
        state.cost = slot == 31 || slot >= branches ? 0 : state.distances[slot];
        if ((b2 & 4) != 0) {
            p += 4;
        }
        state.priority = u24(d, p);
        state.rank = u24(d, p + 3);
        state.startX = u8(d, p + 8) >> 4;
        state.startY = u8(d, p + 8) & 15;
        state.endX = u8(d, p + 9);
        state.endY = u8(d, p + 10);
        state.startHeading = u8(d, p + 11) * 2;
        state.endHeading = u8(d, p + 12) * 2;
        int f = d[p + 13];
        state.active = (f & 1) != 0;
        state.pending = (f & 2) != 0;
        state.complete = (f & 4) != 0;
        state.expanded = (f & 8) != 0;
        state.found = (f & 16) != 0;
        state.leftType = (byte) (u8(d, p + 14) >> 4);
        state.rightType = (byte) (u8(d, p + 14) & 15);
        return 1;
    }

    /** The link that follows key on the route, 0 at the end or when unknown. */
    public int readUnsigned(int key) {
        int packed;
        if (!this.isPrimary(key) || key == 0 || (packed = this.locate(key)) == -1) {
            return 0;
        }
        byte[] d = this.getRawChunk(packed);
        int p = this.branchPart(d, this.getChunkOffset(packed));
        int branches = d[p] >> 3 & 31;
        int slot = d[p + 1] >> 3 & 31;
        return slot == 31 || slot >= branches ? 0 : (short) u16(d, p + 2 + slot * 2);
    }

    /** true for the link that holds the destination. */
    public boolean isAllowed(int key) {
        return (this.routeValue(key, 13, 1, 0) & 16) != 0;
    }

    /** Destination offset on the destination link, -1 elsewhere. */
    public int lookupValue(int key) {
        return this.isAllowed(key) ? this.routeValue(key, 15, 2, -1) : -1;
    }

    /** Metres from the start of the link to the destination. */
    public int readSigned(int key) {
        return this.routeValue(key, 0, 3, 0);
    }

    /** Length of the link in metres. */
    public int getColumnOffset(int key) {
        return this.routeValue(key, 6, 2, 0);
    }

    /** Route distance covered by the link: its remaining distance less the next link's. */
    public int getRowOffset(int key) {
        int next = this.readUnsigned(key);
        int length = this.readSigned(key) - (next == 0 ? 0 : this.readSigned(next));
        return length > 0 ? length : this.getColumnOffset(key);
    }

    /** Route links are loaded, so a walk may go on over them. */
    public boolean isChainable(int key) {
        return key != 0 && this.locate(key) != -1;
    }

    /** Position (1 = first link) of a link on the route, -1 when it is not on it. */
    public int readAt(int key) {
        int index = 1;
        for (int link = this.startLink; link != 0 && index <= this.primaryIndex.length; link = this.readUnsigned(link), index++) {
            if (link == key || link == -key) {
                this.lastIndex = index;
                return index;
            }
        }
        return -1;
    }

    /** Position found by the last readAt. */
    public int getStatus() {
        return this.lastIndex;
    }

    /** Tier (link type) of a link. */
    public byte readByte(int key) {
        return (byte) (this.headByte(key) >> 4 & 15);
    }

    /** Level (road class) of a link. */
    public byte readFlags(int key) {
        return (byte) (this.headByte(key) >> 1 & 7);
    }

    /** Point coordinates of a link: start x, start y, end x, end y. */
    private int point(int key, boolean last, boolean y) {
        int packed = this.locate(key);
        if (packed == -1) {
            return 0;
        }
        byte[] d = this.getRawChunk(packed);
        int p = this.getChunkOffset(packed);
        int value = (y ? this.originY : this.originX) + u24(d, y ? p + 3 : p);
        if (last) {
            int n = u16(d, this.isPrimary(key) ? p + 9 : p + 7) & (this.isPrimary(key) ? 0xFFFF : 0x3FFF);
            int q = (this.isPrimary(key) ? p + 11 : p + 9) + (y ? 1 : 0);
            for (int i = 0; i < n; i++, q += 2) {
                value += d[q];
            }
        }
        return value;
    }

    public int readHalf(int key) {
        return this.point(key, key < 0, false);
    }

    public int readLong(int key) {
        return this.point(key, key < 0, true);
    }

    public int readInt(int key) {
        return this.point(key, key > 0, false);
    }

    public int readShort(int key) {
        return this.point(key, key > 0, true);
    }

    public char[] getChars(int offset) {
        if (offset < 0 || offset >= this.extraDataB.length) {
            return null;
        }
        return app.lookup.StringCodec.decode(this.extraDataB, offset, 0, false);
    }

    /** Bytes of the chapter that holds a voice clip, null when not received. */
    public byte[] getBytesAt(int link) {
        if (link != -1) {
            for (int i = 0; i + 1 < this.pairs.length; i += 2) {
                if (this.pairs[i] == link) {
                    return this.loadResource(this.pairs[i + 1]);
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- traffic and cameras

    /** Copies the first traffic entry that starts before position; false when none. */
    public boolean containsItem(TrafficInfo info, int position) {
        if (info == null) {
            return false;
        }
        info.reset();
        for (int i = 0; i < this.entryCount; i++) {
            TrafficInfo e = this.entries[i];
            if (position > e.y) {
                copyTraffic(e, info);
                return true;
            }
        }
        return false;
    }

    /** Copies the first camera at or ahead of position (cameras sorted by falling position). */
    public boolean isNear(SpeedcamInfo info, int position) {
        int i = this.searchCameras(position, true);
        if (info == null || i < 0) {
            return false;
        }
        copyCamera(this.headers[i], info);
        return true;
    }

    /** Cameras with positions from 'from' down to 'to', null when none. */
    public SpeedcamInfo[] findSpeedcams(int from, int to) {
        int first = this.searchCameras(from, true);
        int last = this.searchCameras(to, false);
        if (first == -1 || last == -1 || first > last) {
            return null;
        }
        SpeedcamInfo[] range = new SpeedcamInfo[last - first + 1];
        System.arraycopy(this.headers, first, range, 0, range.length);
        return range;
    }

    /** first: first camera at or ahead of value; otherwise last camera at or before value. */
    private int searchCameras(int value, boolean first) {
        int found = -1;
        int low = 0;
        int high = this.headerCount - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            int at = this.headers[mid].position;
            if (first ? at <= value : at < value) {
                if (first) {
                    found = mid;
                }
                high = mid - 1;
            } else {
                if (!first) {
                    found = mid;
                }
                low = mid + 1;
            }
        }
        return found;
    }

    /** Counts the cameras ahead of the record's last position into the record. */
    public int setRecord(int position, StatsRecord record) {
        record.reset();
        record.total = this.headerCount;
        int i = this.searchCameras(position, true);
        if (i >= 0) {
            record.hits = this.headerCount - i;
            record.last = this.headers[i].position;
        }
        return record.hits;
    }

    // ---------------------------------------------------------------- route index

    public RouteIndex getRouteIndex() {
        return new TileCacheState();
    }

    /**
     * Collects the loaded links whose points meet the index bounds into index.keys (ascending),
     * with level and tier in index.flags. Returns the number collected.
     */
    public int addRoute(RouteIndex index) {
        index.size = 0;
        if (!this.ready || !index.isValid()) {
            return 0;
        }
        RouteBlock block = new RouteBlock();
        int limit = this.splitId + this.secondaryIndex.length;
        for (int key = 1; key < limit && index.size < index.segmentLimit + 1; key++) {
            if (this.insertItem(key, block) != 1) {
                continue;
            }
            boolean inside = false;
            for (int i = 0; i < block.count && !inside; i++) {
                inside = block.keys[i] >= index.left && block.keys[i] <= index.right && block.values[i] >= index.top && block.values[i] <= index.bottom;
            }
            if (inside) {
                if (index.size == index.keys.length) {
                    int[] keys = new int[index.size * 2];
                    int[] flags = new int[index.size * 2];
                    System.arraycopy(index.keys, 0, keys, 0, index.size);
                    System.arraycopy(index.flags, 0, flags, 0, index.size);
                    index.keys = keys;
                    index.flags = flags;
                }
                index.keys[index.size] = key;
                index.flags[index.size++] = block.kind & 15 | block.tier << 4;
            }
        }
        return index.size;
    }

    /** Drops from the index the links that are no longer loaded; returns the new size. */
    public int removeRoute(RouteIndex index) {
        int kept = 0;
        for (int i = 0; i < index.size; i++) {
            if (this.locate(index.keys[i]) != -1) {
                index.keys[kept] = index.keys[i];
                index.flags[kept++] = index.flags[i];
            }
        }
        index.size = kept;
        return kept;
    }

    // ---------------------------------------------------------------- time table

    /** Fills values with the ids of the time range that starts at base; returns their count. */
    public int fillArray(int base, int[] values) {
        for (int j = 1; j < this.ranges.length; j++) {
            if ((this.ranges[j - 1] & 0xFFFF) == base) {
                int start = this.ranges[j - 1] >>> 16;
                int n = (this.ranges[j] >>> 16) - start;
                for (int i = 0; i < n && i < values.length; i++) {
                    values[i] = start + i;
                }
                return n < 0 ? 0 : n;
            }
        }
        return 0;
    }

    /** Distance of a time table entry (index from the 2 bytes at offset), -1 when absent. */
    public int readValue(byte[] buf, int offset) {
        int i = u16(buf, offset);
        if (this.times == null || i >= this.times.length) {
            return -1;
        }
        return (int) (this.times[i] >> 24 & 0xFFFFFF);
    }

    // ---------------------------------------------------------------- header values

    public boolean isReady() {
        return this.ready;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /** The destination link: the first link of the route chain flagged as destination, 0 when none. */
    public int nodeCount() {
        int steps = 0;
        for (int link = this.startLink; this.ready && link != 0 && steps <= this.primaryIndex.length; link = this.readUnsigned(link), steps++) {
            if (this.isAllowed(link)) {
                return link;
            }
        }
        return 0;
    }

    /** Offset of the destination on the destination link (nodeCount), 0 when unknown. */
    public int getHeading() {
        int offset = this.lookupValue(this.nodeCount());
        return offset < 0 ? 0 : offset;
    }

    /**
     * Destination side for an arrival over key: the header's side (bits 1-2 of its flags byte)
     * for a link driven forward, mirrored (0 and 2 swapped, others 1) for one driven backward.
     */
    public int resolveCode(int key) {
        if (key >= 0) {
            return this.orientation;
        }
        return this.orientation == 0 ? 2 : this.orientation == 2 ? 0 : 1;
    }

    /** Position of the vehicle, metres left to the destination, as the guidance driver last set it. */
    public void setPosition(int position) {
        this.position = position;
    }

    /** Right-hand traffic. */
    public boolean isDirty() {
        return this.rightHand;
    }

    /** First link of the route. */
    public int getOffset() {
        return this.startLink;
    }

    /** Offset on the first link where the route starts. */
    public int getLimit() {
        return this.startOffset;
    }

    /** Route length in metres. */
    public int size() {
        return this.readSigned(this.startLink);
    }

    public int getCount() {
        return this.entryCount;
    }

    public int getPosition() {
        return this.headerCount;
    }

    public int getCapacity() {
        return this.entries.length + this.headers.length;
    }

    public int getWidth() {
        return this.right - this.left;
    }

    public int getHeight() {
        return this.bottom - this.top;
    }

    public int getDepth() {
        return this.depth;
    }

    public int getMode() {
        return this.orientation;
    }

    public int getSlot() {
        int i = this.primaryIndex.length - 1;
        while (i >= 0 && this.primaryIndex[i] == -1) {
            i--;
        }
        return i;
    }

    public int getRevision() {
        return (int) ((System.currentTimeMillis() - this.startTime) / 1000);
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public Handler getHandler() {
        return this;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setBias(int factor) {
        this.bias = factor;
    }

    /** Copies length range bytes from offset into buf. */
    public int readBlock(byte[] buf, int offset, int length) {
        int n = Math.min(length, this.buffer.capacity - offset);
        for (int i = 0; i < n; i++) {
            buf[i] = this.buffer.get(offset + i);
        }
        return n < 0 ? 0 : n;
    }

    /** Stores range bytes at offset. */
    public void writeBlock(byte[] data, int offset, int length) {
        for (int i = 0; i < length && offset + i < this.buffer.capacity; i++) {
            this.buffer.put(offset + i, data[i]);
        }
    }

    /** Copies range bytes from offset into buf[0..length). */
    public void readInto(byte[] buf, int offset, int length) {
        this.readBlock(buf, offset, length);
    }
}
