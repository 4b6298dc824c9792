/*
 * Decodes a big-endian binary container in stages and answers lookups on it. process(1) reads the
 * header once, sets geometry, shift amounts and splitIndex, and calls setMetrics to size every
 * store. After that, process(2) loads tree pages, index entries and payload blocks, and process(4)
 * loads a range table and a packed lookup table; both return -4 until the header is loaded. Ids
 * below splitIndex resolve through primaryIndex into chunkData, and other ids through
 * secondaryIndex into dataA, where readGlyph, readOutline and the level and group readers decode
 * byte-delta point records. decodeSegments walks the paged tree against a RouteBuffer box, and
 * computeLayout or sumAdvances then fill its key/value arrays.
 */
package unnamed;

public final class Buffer {

	/**
	 * Tree blob split into 1024-byte pages that process(2) creates on first write; readByte reads
	 * a missing page as zeros.
	 */
	private byte[][] glyphPages;

	/**
	 * Byte length of the paged blob as passed to allocate; decodeSegments stops walking when its
	 * cursor reaches this.
	 */
	private int capacity;

	/**
	 * Each entry holds a 24-bit record position, and -1 marks an absent id. primaryIndex is
	 * indexed by the id itself, and secondaryIndex by id minus splitIndex.
	 */
	private int[] primaryIndex,
			secondaryIndex;

	/**
	 * Records for ids below splitIndex. setMetrics only ever creates page 0 here, and every reader
	 * indexes page 0 because lookupIndex masks away the page bits.
	 */
	private byte[][] chunkData;

	/**
	 * Records for ids at or above splitIndex, in the same layout as chunkData records.
	 */
	private byte[] dataA;

	/**
	 * One int per range, holding a start field in the high 16 bits and a key in the low 16, plus a
	 * closing entry that sumAdvances uses as the next start.
	 */
	private int[] cmapTable;

	/**
	 * Each long holds an index in bits 48-63, a distance in bits 24-47 and a count in bits 0-23;
	 * readBounds unpacks them.
	 */
	private long[] lookupTable;

	/**
	 * dataB holds the layout tables that applyLayout reads at slot.mode, and nameData holds the
	 * entries those tables point to. dataC is only handed to slots as extraData.
	 */
	private byte[] dataB,
			nameData,
			dataC;

	/**
	 * Flat (key, chunkIndex) pairs that getBytes scans two at a time.
	 */
	private short[] indexPairs;

	/**
	 * Payload arrays filled by readChunks and looked up through indexPairs.
	 */
	private byte[][] subChunks;

	/**
	 * Preallocated event objects. Only the first entryCount hold data decoded by readEntries.
	 */
	private TrafficEvent[] entries;

	private int entryCount;

	/**
	 * Wall-clock milliseconds derived from the elapsed seconds in the header.
	 */
	private long startTime;

	/**
	 * Preallocated records, of which the first recordCount are filled. searchRecords treats them
	 * as sorted by end in descending order.
	 */
	private ProgressState[] records;

	private int recordCount;

	/**
	 * shiftX and shiftY are left-shift amounts applied to decoded 16-bit offsets in entries,
	 * records and outlines.
	 */
	private int originX,
			originY,
			cellWidth,
			shiftX,
			shiftY,
			ascender,
			descender;

	/**
	 * levelsA and levelsB hold one or two parallel values; a header pair whose first value is zero
	 * is left out.
	 */
	private int[] levelsA;

	private int[] levelsB;

	private boolean hasExtra;

	private int orientation;

	/**
	 * loaded is set by a successful process(1) and gates every reader. finished is only set by
	 * finish.
	 */
	private boolean loaded,
			finished;

	/**
	 * budget and configured come from setTimeout. Once configured is set, setMetrics scales the
	 * stored sizes to fit the budget, and process(2) also checks blocks against those sizes.
	 */
	private int budget;

	private boolean configured;

	/**
	 * First id served by the secondary index. It is also subtracted from secondary start ids in
	 * process(2).
	 */
	private short splitIndex;

	/**
	 * Sizes as last stored by setMetrics, which assigns them only when configured. copyFrom reads
	 * them from the source buffer.
	 */
	private int countA,
			countB,
			countC,
			countD,
			countE,
			countF,
			countG,
			countH,
			countI;

	/**
	 * slotCount is countB + 1 and sizes chunkData[0]. maxChunkLength is countI + 1 and limits how
	 * many bytes readChunks keeps.
	 */
	private int slotCount,
			maxChunkLength;

	/**
	 * Root box of the tree that decodeSegments places at level 0, with the start fields as minimum
	 * corner and the end fields as maximum.
	 */
	private int startX,
			startY,
			endX,
			endY;

	/**
	 * Number of tree levels; decodeSegments sizes its per-level arrays with it.
	 */
	private byte maxDepth;

	/**
	 * The high bits of the offset select the page and the low 10 bits the byte within it; for
	 * example, offset 2050 reads page 2, byte 2.
	 */
	private final byte readByte(int offset)
	{
		if (glyphPages[offset >> 10] != null)
			return glyphPages[offset >> 10][offset & 0x3ff];
		return (byte) 0;
	}

	/**
	 * Keeps one page slot per started 1 KiB plus one, so 3000 bytes give 3 slots. All slots start
	 * null, which discards any pages loaded before.
	 */
	private final void allocate(int size)
	{
		capacity = size;
		glyphPages = new byte[(size >> 10) + 1][];
	}

	/**
	 * clear(true) leaves every array non-null and empty, which setMetrics depends on for its
	 * length comparisons.
	 */
	public Buffer()
	{
		clear(true);
	}

	/**
	 * Only records the budget and turns on configured; the budget takes effect at the next
	 * setMetrics call.
	 */
	public final void setTimeout(int limit, boolean enabled)
	{
		budget = limit;
		configured = true;
	}

	/**
	 * Dispatches on block type. It returns 1 on success, -4 for types 2 and 4 before the header is
	 * loaded and for type 3, -5 for a second header, -6 when a type 2 block does not fit, and -2
	 * for an unknown type.
	 */
	public final int process(int type, byte[] data)
	{
		int result = 0;
		switch (type) {
		case 4: {
			if (!loaded) {
				result = -4;
			} else {
				int cursor = 0;
				int b0 = data[cursor++] & 0xFF;
				int b1 = data[cursor++] & 0xFF;
				// Number of 4-byte range entries that precede the lookup records.
				int rangeCount = (b0 << 8) + b1;
				int b2 = data[cursor++] & 0xFF;
				int b3 = data[cursor++] & 0xFF;
				// Number of 8-byte lookup records; it also caps every range length.
				int byteRange = (b2 << 8) + b3;
				cmapTable = new int[rangeCount + 1];
				for (int i = 0; i < rangeCount; i++) {
					int b4 = data[cursor++] & 0xFF;
					int b5 = data[cursor++] & 0xFF;
					int cmtTypeStartBase = (b4 << 8) + b5;
					int b6 = data[cursor++] & 0xFF;
					int b7 = data[cursor++] & 0xFF;
					// The stored field is divided by 8, so a stored 80 gives 10, and the result is
					// capped at byteRange.
					int rawLength = ((b6 << 8) + b7) >> 3;
					if (rawLength > byteRange)
						rawLength = byteRange;
					int typeArrayLength = rawLength;
					this.cmapTable[i] = typeArrayLength << 16 | cmtTypeStartBase;
				}
				// closing entry so the last range can be measured against it
				cmapTable[rangeCount] = byteRange << 16;

				// Each record is 8 bytes: a 3-byte distance, a 3-byte count and a 2-byte index,
				// packed into one long.
				lookupTable = new long[byteRange];
				for (int i = 0; i < byteRange; i++) {
					long distance = ((long) (data[cursor++] & 0xFF) << 16 | ((long) (data[cursor++] & 0xFF) << 8) | ((long) (data[cursor++] & 0xFF)));
					long count = ((long) (data[cursor++] & 0xFF) << 16 | ((long) (data[cursor++] & 0xFF) << 8) | ((long) (data[cursor++] & 0xFF)));
					long index = ((long) (data[cursor++] & 0xFF) << 8 | (long) (data[cursor++] & 0xFF));
					lookupTable[i] = (index << 48 | distance << 24 | count);
				}
				result = 1;
			}
			break;
		}
		// Reads a 43-byte header of offsets and lengths, then a range table, then the page bytes,
		// index entries and payload blocks in that order.
		case 2: {
			if (!loaded) {
				result = -4;
			} else {
				result = 1;
				int cursor = 0;
				int b0 = data[cursor++] & 0xFF;
				int b1 = data[cursor++] & 0xFF;
				short primaryStart = (short) ((b0 << 8) + b1);
				int b2 = data[cursor++] & 0xFF;
				int b3 = data[cursor++] & 0xFF;
				short primaryCount = (short) ((b2 << 8) + b3);
				int b4 = data[cursor++] & 0xFF;
				int b5 = data[cursor++] & 0xFF;
				short secondaryStart = (short) ((b4 << 8) + b5);
				// Turns the absolute id into a slot of secondaryIndex; for example, with
				// splitIndex 500 a stored 520 becomes 20, while -1 is kept as is.
				if (secondaryStart != -1)
					secondaryStart -= splitIndex;
				int b6 = data[cursor++] & 0xFF;
				int b7 = data[cursor++] & 0xFF;
				short secondaryCount = (short) ((b6 << 8) + b7);
				int b8 = data[cursor++] & 0xFF;
				int b9 = data[cursor++] & 0xFF;
				int b10 = data[cursor++] & 0xFF;
				int b11 = data[cursor++] & 0xFF;
				int chunkOffset = (b8 << 24) + (b9 << 16) + (b10 << 8) + b11;
				int b12 = data[cursor++] & 0xFF;
				int b13 = data[cursor++] & 0xFF;
				int chunkLength = (b12 << 8) + b13;
				int b14 = data[cursor++] & 0xFF;
				int b15 = data[cursor++] & 0xFF;
				int b16 = data[cursor++] & 0xFF;
				int b17 = data[cursor++] & 0xFF;
				int dataAOffset = (b14 << 24) + (b15 << 16) + (b16 << 8) + b17;
				int b18 = data[cursor++] & 0xFF;
				int b19 = data[cursor++] & 0xFF;
				int dataALength = (b18 << 8) + b19;
				int b20 = data[cursor++] & 0xFF;
				int b21 = data[cursor++] & 0xFF;
				int nameOffset = (b20 << 8) + b21;
				int b22 = data[cursor++] & 0xFF;
				int b23 = data[cursor++] & 0xFF;
				int nameLength = (b22 << 8) + b23;
				int b24 = data[cursor++] & 0xFF;
				int b25 = data[cursor++] & 0xFF;
				int dataBOffset = (b24 << 8) + b25;
				int b26 = data[cursor++] & 0xFF;
				int b27 = data[cursor++] & 0xFF;
				int dataBLength = (b26 << 8) + b27;
				int b28 = data[cursor++] & 0xFF;
				int b29 = data[cursor++] & 0xFF;
				int dataCOffset = (b28 << 8) + b29;
				int b30 = data[cursor++] & 0xFF;
				int b31 = data[cursor++] & 0xFF;
				int dataCLength = (b30 << 8) + b31;
				// Two header bytes before the entry length and two before the record length are
				// skipped.
				cursor++;
				cursor++;
				int b34 = data[cursor++] & 0xFF;
				int b35 = data[cursor++] & 0xFF;
				int entriesLength = (b34 << 8) + b35;
				cursor++;
				cursor++;
				int b38 = data[cursor++] & 0xFF;
				int b39 = data[cursor++] & 0xFF;
				int recordsLength = (b38 << 8) + b39;
				int b40 = data[cursor++] & 0xFF;
				int b41 = data[cursor++] & 0xFF;
				int chunksLength = (b40 << 8) + b41;
				byte rangeCount = data[cursor++];
				// The first pass over the range table only finds the highest end for the bounds
				// check. The page bytes come after the table and are copied in the second pass.
				int maxEnd = 0;
				for (int i = 0; i < rangeCount; i++) {
					int high = data[cursor++] & 0xFF;
					int mid = data[cursor++] & 0xFF;
					int low = data[cursor++] & 0xFF;
					int start = (high << 16) + (mid << 8) + low;
					int length = data[cursor++] & 0xFF;
					if (maxEnd < start + length)
						maxEnd = start + length;
				}
				// With a budget set, each block must also fit the sizes setMetrics recorded. A
				// failure gives -6, and nothing from this block is stored.
				if (configured
						&& (maxEnd > capacity || (primaryStart
								+ primaryCount > primaryIndex.length) || (secondaryStart + secondaryCount > secondaryIndex.length) || (chunkOffset
										+ chunkLength > slotCount) || (dataAOffset
												+ dataALength > dataA.length) || (nameOffset
														+ nameLength > nameData.length) || (dataBOffset
																+ dataBLength > dataB.length) || (dataCOffset
																		+ dataCLength > dataC.length)))
					result = -6;
				// Slot 0 of primaryIndex is never written, so a start of 0 is checked as if it
				// were 1, matching the shift applied before the index entries are stored.
				int firstPrimary = primaryStart == 0 ? 1 : primaryStart;
				// Checks every target range against the arrays actually allocated, so none of the
				// copies below can run past an array end.
				if (maxEnd > (glyphPages.length << 10)
						|| primaryCount < 0 || primaryStart < 0
						|| firstPrimary + primaryCount > primaryIndex.length
						|| secondaryCount < 0
						|| (secondaryCount > 0 && secondaryStart < 0)
						|| secondaryStart + secondaryCount > secondaryIndex.length
						|| (chunkLength > 0 && (chunkOffset < 0 || chunkData.length == 0
								|| (chunkOffset & 0xffffff) + chunkLength > chunkData[0].length))
						|| (dataALength > 0 && dataAOffset < 0)
						|| dataAOffset + dataALength > dataA.length
						|| nameOffset + nameLength > nameData.length
						|| dataBOffset + dataBLength > dataB.length
						|| dataCOffset + dataCLength > dataC.length)
					result = -6;
				if (result != -6) {
					// the range table starts right after the 43-byte header
					int rangeCursor = 43;
					for (int i = 0; i < rangeCount; i++) {
						int high = data[rangeCursor++] & 0xFF;
						int mid = data[rangeCursor++] & 0xFF;
						int low = data[rangeCursor++] & 0xFF;
						int start = (high << 16) + (mid << 8) + low;
						int length = data[rangeCursor++] & 0xFF;
						int end = start + length;
						// The bytes of each range follow one another after the range table; cursor
						// walks them while pages are created on demand.
						for (int pos = start; pos < end; pos++) {
							byte value = data[cursor++];
							if (glyphPages[pos >> 10] == null)
								glyphPages[pos >> 10] = new byte[1024];
							glyphPages[pos >> 10][pos & 0x3ff] = value;
						}
					}
					// Index entries come next in the data, 3 bytes each, but they are stored only
					// after all payload blocks, so their position is remembered and skipped for
					// now.
					int indexCursor = cursor;
					cursor += primaryCount * 3;
					cursor += secondaryCount * 3;
					int packedChunk;
					if (chunkLength == 0)
						packedChunk = 0;
					else {
						// Only the low 24 bits of the chunk offset are kept, so chunkPage below
						// works out to 0 and the bytes land in chunkData[0].
						packedChunk = chunkOffset & 0xffffff;
					}
					int packed = packedChunk;
					int chunkPos = packedChunk & 0xffffff;
					int chunkPage = (packed & ~0xffffff) >>> 24;
					if (chunkLength > 0 && chunkPos < 16777215
							&& chunkPage >= 0) {
						System.arraycopy(data, cursor, chunkData[chunkPage], chunkPos, chunkLength);
						cursor += chunkLength;
					}
					// The payload blocks follow in this fixed order: chunk, dataA, dataB,
					// nameData, dataC, entries, records, sub-chunks. Each is present only when its
					// length is non-zero.
					if (dataALength > 0) {
						System.arraycopy(data, cursor, dataA, dataAOffset, dataALength);
						cursor += dataALength;
					}
					if (dataBLength > 0) {
						System.arraycopy(data, cursor, dataB, dataBOffset, dataBLength);
						cursor += dataBLength;
					}
					if (nameLength > 0) {
						System.arraycopy(data, cursor, nameData, nameOffset, nameLength);
						cursor += nameLength;
					}
					if (dataCLength > 0) {
						System.arraycopy(data, cursor, dataC, dataCOffset, dataCLength);
						cursor += dataCLength;
					}
					if (entriesLength > 0) {
						readEntries(data, cursor, entriesLength);
						cursor += entriesLength;
					}
					if (recordsLength > 0) {
						readRecords(data, cursor, recordsLength);
						cursor += recordsLength;
					}
					if (chunksLength > 0)
						readChunks(data, cursor, chunksLength);
					if (primaryStart == 0)
						primaryStart++;
					int readPos = indexCursor;
					// Each index entry is a 24-bit big-endian position stored from primaryStart
					// upward.
					for (int i = 0; i < primaryCount; i++) {
						int high = data[readPos++] & 0xFF;
						int mid = data[readPos++] & 0xFF;
						int low = data[readPos++] & 0xFF;
						primaryIndex[primaryStart + i] = (high << 16) + (mid << 8) + low;
					}
					for (int i = 0; i < secondaryCount; i++) {
						int high = data[readPos++] & 0xFF;
						int mid = data[readPos++] & 0xFF;
						int low = data[readPos++] & 0xFF;
						secondaryIndex[secondaryStart + i] = (high << 16) + (mid << 8) + low;
					}
				}
			}
			break;
		}
		case 1: {
			// The header is accepted only once; a later type 1 block returns -5 until clear resets
			// loaded.
			if (!loaded) {
				int cursor = 0;
				int b0 = data[cursor++] & 0xFF;
				int b1 = data[cursor++] & 0xFF;
				int b2 = data[cursor++] & 0xFF;
				int b3 = data[cursor++] & 0xFF;
				originX = (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
				int b4 = data[cursor++] & 0xFF;
				int b5 = data[cursor++] & 0xFF;
				int b6 = data[cursor++] & 0xFF;
				int b7 = data[cursor++] & 0xFF;
				originY = (b4 << 24) + (b5 << 16) + (b6 << 8) + b7;
				int b8 = data[cursor++] & 0xFF;
				int b9 = data[cursor++] & 0xFF;
				int b10 = data[cursor++] & 0xFF;
				int b11 = data[cursor++] & 0xFF;
				cellWidth = (b8 << 24) + (b9 << 16) + (b10 << 8) + b11;
				byte b12 = data[cursor++];
				// The high nibble of this byte gives shiftX and the low nibble gives shiftY.
				shiftX = b12 >> 4 & 0xf;
				shiftY = b12 & 0xf;
				int b13 = data[cursor++] & 0xFF;
				int b14 = data[cursor++] & 0xFF;
				// The short cast makes this a signed 16-bit value.
				ascender = (short) ((b13 << 8) + b14);
				int b15 = data[cursor++] & 0xFF;
				int b16 = data[cursor++] & 0xFF;
				int b17 = data[cursor++] & 0xFF;
				int b18 = data[cursor++] & 0xFF;
				descender = (b15 << 24) + (b16 << 16) + (b17 << 8) + b18;
				int b19 = data[cursor++] & 0xFF;
				int b20 = data[cursor++] & 0xFF;
				int levelA0 = (short) (b19 << 8) + (short) (b20 << 0);
				int b21 = data[cursor++] & 0xFF;
				int b22 = data[cursor++] & 0xFF;
				int b23 = data[cursor++] & 0xFF;
				int b24 = data[cursor++] & 0xFF;
				int levelB0 = (b21 << 24) + (b22 << 16) + (b23 << 8) + (b24 << 0);
				int b25 = data[cursor++] & 0xFF;
				int b26 = data[cursor++] & 0xFF;
				int levelA1 = (short) (b25 << 8) + (short) (b26 << 0);
				int b27 = data[cursor++] & 0xFF;
				int b28 = data[cursor++] & 0xFF;
				int b29 = data[cursor++] & 0xFF;
				int b30 = data[cursor++] & 0xFF;
				int levelB1 = (b27 << 24) + (b28 << 16) + (b29 << 8) + (b30 << 0);
				// A zero first value drops its pair. For example, levelA0 = 0 with levelA1 = 7
				// gives single-entry arrays holding the second pair.
				if (levelA0 == 0 || levelA1 == 0) {
					levelsA = new int[1];
					levelsB = new int[1];
					if (levelA0 == 0) {
						levelsA[0] = levelA1;
						levelsB[0] = levelB1;
					} else {
						levelsA[0] = levelA0;
						levelsB[0] = levelB0;
					}
				} else {
					levelsA = new int[2];
					levelsB = new int[2];
					levelsA[0] = levelA0;
					levelsA[1] = levelA1;
					levelsB[0] = levelB0;
					levelsB[1] = levelB1;
				}
				byte b31 = data[cursor++];
				// Bits 1-2 give the orientation and bit 0 gives hasExtra.
				orientation = b31 >> 1 & 0x3;
				hasExtra = (b31 & 0x1) != 0;
				int b32 = data[cursor++] & 0xFF;
				int b33 = data[cursor++] & 0xFF;
				int b34 = data[cursor++] & 0xFF;
				int b35 = data[cursor++] & 0xFF;
				int metricB = (b32 << 24) + (b33 << 16) + (b34 << 8) + b35;
				int b36 = data[cursor++] & 0xFF;
				int b37 = data[cursor++] & 0xFF;
				int metricC = (b36 << 8) + b37;
				int b38 = data[cursor++] & 0xFF;
				int b39 = data[cursor++] & 0xFF;
				int b40 = data[cursor++] & 0xFF;
				int b41 = data[cursor++] & 0xFF;
				int metricD = (b38 << 24) + (b39 << 16) + (b40 << 8) + b41;
				int b42 = data[cursor++] & 0xFF;
				int b43 = data[cursor++] & 0xFF;
				splitIndex = (short) ((b42 << 8) + b43);
				int b44 = data[cursor++] & 0xFF;
				int b45 = data[cursor++] & 0xFF;
				int metricE = (b44 << 8) + b45;
				int b46 = data[cursor++] & 0xFF;
				int b47 = data[cursor++] & 0xFF;
				int metricF = (b46 << 8) + b47;
				int b48 = data[cursor++] & 0xFF;
				int b49 = data[cursor++] & 0xFF;
				int metricG = (b48 << 8) + b49;
				int b50 = data[cursor++] & 0xFF;
				int b51 = data[cursor++] & 0xFF;
				int metricH = (b50 << 8) + b51;
				int b52 = data[cursor++] & 0xFF;
				int b53 = data[cursor++] & 0xFF;
				int eventTotal = (b52 << 8) + b53;
				int b54 = data[cursor++] & 0xFF;
				int b55 = data[cursor++] & 0xFF;
				int recordTotal = (b54 << 8) + b55;
				int b56 = data[cursor++] & 0xFF;
				int b57 = data[cursor++] & 0xFF;
				int b58 = data[cursor++] & 0xFF;
				int b59 = data[cursor++] & 0xFF;
				setElapsedSeconds((b56 << 24) + (b57 << 16) + (b58 << 8) + b59);
				int b60 = data[cursor++] & 0xFF;
				int b61 = data[cursor++] & 0xFF;
				int b62 = data[cursor++] & 0xFF;
				int b63 = data[cursor++] & 0xFF;
				// The header stores startY before startX and endY before endX.
				startY = (b60 << 24) + (b61 << 16) + (b62 << 8) + b63;
				int b64 = data[cursor++] & 0xFF;
				int b65 = data[cursor++] & 0xFF;
				int b66 = data[cursor++] & 0xFF;
				int b67 = data[cursor++] & 0xFF;
				startX = (b64 << 24) + (b65 << 16) + (b66 << 8) + b67;
				int b68 = data[cursor++] & 0xFF;
				int b69 = data[cursor++] & 0xFF;
				int b70 = data[cursor++] & 0xFF;
				int b71 = data[cursor++] & 0xFF;
				endY = (b68 << 24) + (b69 << 16) + (b70 << 8) + b71;
				int b72 = data[cursor++] & 0xFF;
				int b73 = data[cursor++] & 0xFF;
				int b74 = data[cursor++] & 0xFF;
				int b75 = data[cursor++] & 0xFF;
				endX = (b72 << 24) + (b73 << 16) + (b74 << 8) + b75;
				maxDepth = data[cursor++];
				int b77 = data[cursor++] & 0xFF;
				int b78 = data[cursor++] & 0xFF;
				int b79 = data[cursor++] & 0xFF;
				int b80 = data[cursor++] & 0xFF;
				int metricA = (b77 << 24) + (b78 << 16) + (b79 << 8) + b80;
				int b81 = data[cursor++] & 0xFF;
				int b82 = data[cursor++] & 0xFF;
				// Only the outer array is created here; readChunks fills the entries later.
				subChunks = new byte[(short) ((b81 << 8) + b82)][];
				int b83 = data[cursor++] & 0xFF;
				int b84 = data[cursor++] & 0xFF;
				int b85 = data[cursor++] & 0xFF;
				int b86 = data[cursor++] & 0xFF;
				int metricI = (b83 << 24) + (b84 << 16) + (b85 << 8) + b86;
				int b87 = data[cursor++] & 0xFF;
				int b88 = data[cursor++] & 0xFF;
				// The field is a byte length, so 12 bytes give 6 shorts, that is 3 key/chunk
				// pairs.
				short pairBytes = (short) ((b87 << 8) + b88);
				short pairCount = (short) (pairBytes >> 1);
				indexPairs = new short[pairCount];
				for (int i = 0; i < pairCount; i++) {
					int high = data[cursor++] & 0xFF;
					int low = data[cursor++] & 0xFF;
					indexPairs[i] = (short) ((high << 8) + low);
				}
				// Storage is sized before loaded is set, so the later block types find arrays
				// ready to receive data.
				setMetrics(metricA, metricB, metricC, metricD, metricE, metricF, metricG, metricH, metricI, eventTotal, recordTotal);
				loaded = true;
				result = 1;
			} else
				result = -5;
			break;
		}
		case 3:
			result = -4;
			break;
		default:
			result = -2;
		}
		return result;
	}

	/**
	 * Replaces indexPairs with a new pair list and returns the bytes consumed: 2 skipped bytes, a
	 * 2-byte length and then the pair data. For example, a length of 8 gives 4 shorts, 2 pairs and
	 * a return of 12. subChunks is rebuilt with room up to the largest chunk index, and chunks
	 * still listed keep their data. With no pairs, maxChunk stays -1 and the new array is empty.
	 */
	public final int readPageMap(byte[] data, int offset)
	{
		int start = offset;
		offset++;
		offset++;
		int lengthHigh = (data[offset++] & 0xff) << 8;
		short length = (short)(lengthHigh + (data[offset++] & 0xff));
		short pairCount = (short)(length >> 1);
		int maxChunk = -1;
		short[] pairs = new short[pairCount];
		for (int i = 0; i < pairCount; i++) {
			pairs[i] = (short) (((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff));
			// Odd positions hold chunk indexes, and the largest one sizes the new chunk array.
			if ((i & 0x1) == 1)
				if (maxChunk < pairs[i])
					maxChunk = pairs[i];
		}
		byte[][] chunks = new byte[maxChunk + 1][];
		for (int i = 0; i < pairCount; i += 2) {
			int chunkIndex = pairs[i + 1];
			if (chunkIndex < subChunks.length)
				chunks[chunkIndex] = subChunks[chunkIndex];
		}
		subChunks = chunks;
		indexPairs = pairs;
		return offset - start;
	}

	/**
	 * Sizes all storage for the counts, first scaling them to the budget when configured. It also
	 * resets entries and records, and allocate drops every loaded page.
	 */
	private void setMetrics(int countA, int countB, int countC, int countD, int countE, int countF, int countG, int countH, int countI, int eventCount, int recordCount)
	{
		if (configured) {
			this.countA = countA;
			this.countB = countB;
			this.countC = countC;
			this.countD = countD;
			this.countE = countE;
			this.countF = countF;
			this.countG = countG;
			this.countH = countH;
			this.countI = countI;
			// The C and E counts weigh four each, as they size int arrays, while the others size
			// byte arrays.
			int total = countA + countC * 4 + countB + countE * 4 + countD + countF + countG + countH + countI;
			if (total > budget) {
				// scale every share down so the sum fits the budget
				int a_percent = countA * 1000 / total;
				if (a_percent > 0) {
					a_percent++;
				}
				int c_percent = countC * 4 * 1000 / total;
				if (c_percent > 0) {
					c_percent++;
				}
				int e_percent = countE * 4 * 1000 / total;
				if (e_percent > 0) {
					e_percent++;
				}
				int d_percent = countD * 1000 / total;
				if (d_percent > 0) {
					d_percent++;
				}
				int g_percent = countG * 1000 / total;
				if (g_percent > 0) {
					g_percent++;
				}
				int f_percent = countF * 1000 / total;
				if (f_percent > 0) {
					f_percent++;
				}
				int h_percent = countH * 1000 / total;
				if (h_percent > 0) {
					h_percent++;
				}
				int i_percent = countI * 1000 / total;
				a_percent = budget * a_percent / 1000;
				countC = budget * c_percent / 1000 / 4;
				countE = budget * e_percent / 1000 / 4;
				countD = budget * d_percent / 1000;
				countG = budget * g_percent / 1000;
				countF = budget * f_percent / 1000;
				countH = budget * h_percent / 1000;
				countI = budget * i_percent / 1000;
				countB = budget - a_percent - countC * 4 - countE * 4 - countD - countG - countF - countH - countI;
				countA = a_percent;
			}
		}
		allocate(countA);
		slotCount = countB + 1;
		// chunkData is replaced only when it is too small, so a large enough array keeps its old
		// contents.
		if (chunkData.length == 0 || chunkData[0].length < countB)
			chunkData = new byte[1][slotCount];
		if (primaryIndex.length < countC)
			primaryIndex = new int[countC + 1];
		// Every index slot is reset to -1, the absent marker that hasGlyph and findLastIndex test,
		// even when the array was kept.
		for (int n = 0; n < primaryIndex.length; n++){
			primaryIndex[n]=-1;
		}
		if (secondaryIndex.length < countE)
			secondaryIndex = new int[countE + 1];
		for (int n = 0; n < secondaryIndex.length; n++){
			secondaryIndex[n]=-1;
		}
		if (dataA.length < countD)
			dataA = new byte[countD];
		if (dataB.length < countF)
			dataB = new byte[countF + 1];
		if (nameData.length < countG)
			nameData = new byte[countG + 1];
		if (dataC.length < countH)
			dataC = new byte[countH + 1];
		maxChunkLength = countI + 1;
		initEntries(eventCount);
		initRecords(recordCount);
	}

	/**
	 * The cast to long before multiplying keeps large second counts from overflowing int, then the
	 * elapsed time is subtracted from now.
	 */
	public final void setElapsedSeconds(int timestamp)
	{
		startTime = System.currentTimeMillis() - (long) timestamp * 1000L;
	}

	/**
	 * Resets the fill count and puts a fresh TrafficEvent in every slot. The array is replaced
	 * only when it must grow.
	 */
	public final void initEntries(int num)
	{
		entryCount = 0;
		if (entries.length < num) {
			entries = new TrafficEvent[num];
			for (int i = 0; i < entries.length; i++) {
				entries[i] = new TrafficEvent();
			}
		} else {
			for (int i = 0; i < entries.length; i++)
				entries[i] = new TrafficEvent();
		}
	}

	/**
	 * Resets the fill count. It grows with new ProgressState objects when needed, and otherwise
	 * resets the existing ones.
	 */
	public final void initRecords(int num)
	{
		recordCount = 0;
		if (records.length < num) {
			records = new ProgressState[num];
			for (int i = 0; i < records.length; i++)
				records[i] = new ProgressState();
		} else {
			for (int i = 0; i < records.length; i++)
				records[i].reset();
		}
	}

	/**
	 * Each item is a 2-byte chunk index, a 4-byte byte count and that many payload bytes. An item
	 * is kept only if its size is positive, the running total so far is below maxChunkLength and
	 * the index fits subChunks; otherwise its payload is skipped. The total is checked before it
	 * is added, so with a limit of 101, two 80-byte chunks are both kept and a third is skipped.
	 */
	public final void readChunks(byte[] data, int offset, int count)
	{
		int total = 0;
		for (int i = 0; i < count; i++) {
			int chunkIndex = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
			int byteCount = ((data[offset++] & 0xff) << 24) + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
			if (byteCount > 0 && total < maxChunkLength
					&& chunkIndex < subChunks.length) {
				byte[] buf = new byte[byteCount];
				total += byteCount;
				System.arraycopy(data, offset, buf, 0, byteCount);
				subChunks[chunkIndex] = buf;
			}
			offset += byteCount;
		}
	}

	/**
	 * Fills entries from a fixed field order that includes a variable-length description. It stops
	 * at the block end or when the preallocated entries run out, and the remaining bytes are
	 * ignored.
	 */
	public final void readEntries(byte[] data, int offset, int length)
	{
		int end = offset + length;
		while (offset < end && entryCount < entries.length) {
			int high = (data[offset++] & 0xff);
			int low = (data[offset++] & 0xff);
			entries[entryCount].endOffset = (high << 8) + low;
			high = (data[offset++] & 0xff);
			low = (data[offset++] & 0xff);
			entries[entryCount].type = (short) ((high << 8) + low);
			high = (data[offset++] & 0xff);
			low = (data[offset++] & 0xff);
			entries[entryCount].fromSegment = (short) ((high << 8) + low);
			high = (data[offset++] & 0xff);
			low = (data[offset++] & 0xff);
			// toSegment and startOffset are stored scaled by shiftX.
			entries[entryCount].toSegment = ((high << 8) + low) << shiftX;
			high = (data[offset++] & 0xff);
			low = (data[offset++] & 0xff);
			entries[entryCount].startOffset = ((high << 8) + low) << shiftX;
			entries[entryCount].lengthMeters = data[offset++] & 0xff;
			char[] cs = ByteUtil.decodeChars(data, offset, 0, true);
			entries[entryCount].description = new String(cs);
			offset += ByteUtil.encodedLength(data, offset);
			high = (data[offset++] & 0xff);
			low = (data[offset++] & 0xff);
			entries[entryCount].severity = (short) ((high << 8) + low);
			high = (data[offset++] & 0xff);
			low = (data[offset++] & 0xff);
			entries[entryCount].delaySeconds = (short) ((high << 8) + low);
			high = (data[offset++] & 0xff);
			low = (data[offset++] & 0xff);
			entries[entryCount].speedLimit = (short) ((high << 8) + low);
			entryCount++;
		}
	}

	/**
	 * Each record takes 9 bytes: current, start, end, step and a one-byte max. Only end is scaled
	 * by shiftX.
	 */
	public final void readRecords(byte[] data, int offset, int length)
	{
		int readCount = offset + length;
		while (offset < readCount
				&& recordCount < records.length) {
			int high = (data[offset++] & 0xff);
			int low = (data[offset++] & 0xff);
			records[recordCount].current = (high << 8) + low;
			high = (data[offset++] & 0xff);
			low = (data[offset++] & 0xff);
			records[recordCount].start = (short) ((high << 8) + low);
			high = (data[offset++] & 0xff);
			low = (data[offset++] & 0xff);
			records[recordCount].end = ((high << 8) + low) << shiftX;
			high = (data[offset++] & 0xff);
			low = (data[offset++] & 0xff);
			records[recordCount].step = (high << 8) + low;
			int max = (data[offset++] & 0xff);
			records[recordCount].max = max;
			recordCount++;
		}
	}

	/**
	 * Returns the low 24 bits of the index entry. An absent -1 entry therefore becomes 16777215,
	 * which is what callers compare against, and the page bits callers extract are always 0.
	 */
	private int lookupIndex(int i)
	{
		int result = 0;
		if (i < splitIndex) {
			result = primaryIndex[i];
		} else {
			result = secondaryIndex[i - splitIndex];
		}
		int rest = result & 0xffffff;
		return rest;
	}

	/**
	 * Decodes the point record of an id into slot. A negative id is read as its absolute value. It
	 * returns 0 for a null slot, -2 before loading, -3 for an absent id, and 1 otherwise. The
	 * layout is a 3-byte base id, a 3-byte base weight, a header byte, a 2-byte mode for primary
	 * ids only, a 2-byte count, byte-delta pairs and optional flag nibbles.
	 */
	public final int readGlyph(int glyph, SlotState slot)
	{
		if (slot == null){
			return 0;
		}
		slot.init();
		int pter = 0;
		if (glyph < 0) {
			glyph = -glyph;
		}
		int result = 0;
		if (!loaded) {
			result = -2;
		} else if (!hasGlyph(glyph)) {
			result = -3;
		} else {
			((ReusableState)slot).left = glyph;
			slot.handler = this;
			// Primary ids (below splitIndex) carry a mode field and a full 16-bit count.
			slot.active = glyph < splitIndex;

			pter = lookupIndex(glyph);

			int viewIndex = (pter & (~0xffffff)) >>> 24;
			int position = pter & 0xffffff;
			if (position >= 16777215 || viewIndex < 0) {
				result = -3;
			} else {
				byte[] fs = (((ReusableState)slot).left < splitIndex? chunkData[viewIndex] : dataA);
				pter = position;
				int baseId = ((fs[pter++] & 0xFF) << 16)
						+ ((fs[pter++] & 0xFF) << 8)
						+ (fs[pter++] & 0xFF);
				int baseWeight = ((fs[pter++] & 0xFF) << 16)
						+ ((fs[pter++] & 0xFF) << 8)
						+ (fs[pter++] & 0xFF);
				byte levelandgroup = fs[pter++];
				// Bit 0 says flag nibbles follow, bits 1-3 give priority and bits 4-7 give layer;
				// getLevel and getGroup read the same bits.
				boolean hasFlags = ((levelandgroup & 0x1) != 0);
				slot.priority = (byte) (levelandgroup >> 1 & 0x7);
				slot.layer = (byte) (levelandgroup >> 4 & 0xf);
				if (slot.active) {
					int high = (fs[pter++] & 0xFF);
					int low = (fs[pter++] & 0xFF);
					slot.mode = (short) ((high << 8) + low);
				} else
					slot.mode = (short) -1;
				int countHigh = (fs[pter++] & 0xFF);
				int countLow = (fs[pter++] & 0xFF);
				// For secondary ids the top two count bits are other flags, which readOutline
				// reads as turn markers.
				if (!slot.active) {
					countHigh &= 0x3f;
				}
				// The stored count excludes the base point, so a stored 4 gives 5 points and 4
				// delta pairs.
				slot.count = (countHigh << 8) + countLow + 1;
				// The point arrays only grow, so a slot reused for a shorter record keeps stale
				// values past count.
				if (slot.count > slot.ids.length) {
					slot.ids = new int[slot.count];
					slot.weights = new int[slot.count];
				}
				slot.ids[0] = baseId;
				slot.weights[0] = baseWeight;
				// the remaining points are stored as signed byte deltas
				for (int i = 1; i < slot.count; i++) {
					byte deltaId = (fs[pter++]);
					byte deltaWeight = (fs[pter++]);
					// Deltas are signed and accumulate, so base 1000 with deltas +3 and -2 gives
					// 1003 and then 1001.
					slot.ids[i] = (baseId += deltaId);
					slot.weights[i] = (baseWeight += deltaWeight);
				}
				if (hasFlags) {
					// Each byte carries two flags, low nibble first, and the byte index advances
					// only after the high nibble. For 5 points, two bytes give flags 0-3 and the
					// low nibble of a third byte gives flag 4.
					int pairs = slot.count / 2;
					if (slot.count > slot.flags.length)
						slot.flags = new int[slot.count];
					for (int i = 0; i < pairs; i++) {
						slot.flags[i << 1] = (fs[pter] & 0xf);
						slot.flags[(i << 1) + 1] = (fs[pter++] >> 4 & 0xf);
					}
					if (slot.count % 2 != 0)
						slot.flags[slot.count - 1] = (fs[pter] & 0xf);
				} else {
					// Without flags the whole flag array is zeroed, not just the first count
					// entries.
					for (int i = 0; i < slot.flags.length; i++)
						slot.flags[i] = 0;
				}
				result = 1;
			}
		}
		return result;
	}

	/**
	 * An id is present when its primary slot (id above 0) or its secondary slot (id minus
	 * splitIndex) holds something other than -1. Id 0 can only match through the secondary range.
	 */
	private boolean hasGlyph(int glyph)
	{
		if (glyph < 0) {
			glyph = -glyph;
		}
		if ((glyph > 0 && glyph < primaryIndex.length && primaryIndex[glyph] != -1)
				|| (glyph >= splitIndex && glyph < splitIndex + secondaryIndex.length && secondaryIndex[glyph - splitIndex] != -1)) {
			return true;
		}
		return false;
	}

	/**
	 * applyLayout runs only when readGlyph returned 1, so the layout never reads a stale mode.
	 */
	public final int readGlyphInfo(int glyph, SlotState slot)
	{
		int result = readGlyph(glyph, slot);
		if (result == 1) {
			applyLayout(slot);
		}
		return result;
	}

	/**
	 * For a non-negative mode, dataB at mode gives the entry count and then one signed 2-byte
	 * nameData offset per entry. Each entry's first byte holds the type (high nibble), flags (bits
	 * 1-3) and a more-options bit. The options byte adds a 2-byte imageOffset (bit 0) and an extra
	 * byte (bit 1). resourceIndex ends just past those bytes, or keeps a negative offset
	 * unchanged. Slot objects are reused across calls.
	 */
	public final void applyLayout(SlotState slot)
	{
		if (slot.mode >= 0) {
			int offset = slot.mode;
			slot.slotCount = slot.resourceCount = (short) dataB[offset++];
			int array_len = (slot.slots == null) ? 0: slot.slots.length;
			if (slot.resourceCount > array_len)
				slot.slots = new ResourceEntry[slot.resourceCount];
			for (int i = 0; i < slot.resourceCount; i++) {
				int high = (dataB[offset++] & 0xFF);
				int low = (dataB[offset++] & 0xFF);
				int entryOffset = (short) ((high << 8) + low);
				if (slot.slots[i] == null)
					slot.slots[i] = new ResourceEntry(slot);
				if (entryOffset >= 0) {
					byte b = nameData[entryOffset++];
					slot.slots[i].type = (b & 0xf0) >> 4;
					slot.slots[i].flags = (b & 0xe) >> 1;
					if ((b & 0x1) != 0) {
						byte options = nameData[entryOffset++];
						if ((options & 0x1) != 0) {
							high = (nameData[entryOffset++] & 0xFF);
							low = (nameData[entryOffset++] & 0xFF);
							slot.slots[i].imageOffset = (short) (high << 8) + low;
						}
						if ((options & 0x2) != 0)
							slot.slots[i].extra = nameData[entryOffset++];
					}
				}
				slot.slots[i].resourceIndex = entryOffset;
			}
		}
		// data and extraData are set even when mode is negative, so callers can read names for any
		// slot.
		slot.data = nameData;
		slot.extraData = dataC;
	}

	/**
	 * Returns null for a negative offset; otherwise it decodes the name stored at that nameData
	 * offset.
	 */
	public final char[] readName(int offset)
	{
		char[] name = null;
		if (offset >= 0) {
			name = ByteUtil.decodeChars(nameData, offset, 0, false);
		}
		return name;
	}

	/**
	 * Decodes the turn list of a lane into result. The id's sign selects the direction, and the
	 * part before the turn data is skipped. It returns -2 before loading, 0 for a null result, -3
	 * for an absent id, and 1 otherwise. Primary ids carry a full turn block; secondary ids carry
	 * at most one turn id per direction, marked by the top count bits.
	 */
	public final int readOutline(int glyph, SearchResult result)
	{
		int status = 0;
		int segment = glyph > 0 ? glyph : -glyph;
		if (!loaded) {
			status = -2;
		} else if (result == null)
			status = 0;
		else if (!hasGlyph(segment))
			status = -3;
		else {
			result.init();
			result.lane = glyph;
			result.segment = segment;
			result.forward = result.segment < splitIndex;
			int packed = lookupIndex(result.segment);
			int position = packed & 0xffffff;
			int page = packed >>> 24;
			if (position >= 16777215 || page < 0)
				status = -3;
			else {
				byte[] bs = (result.segment < splitIndex? chunkData[page] : dataA);
				// Skips the 3-byte base id and 3-byte base weight to reach the header byte.
				int p = position + 6;
				byte header = bs[p++];
				boolean hasFlags = ((header & 0x1) != 0);
				if (result.forward)
					p += 2;
				int countHigh = bs[p++] & 0xFF;
				int countLow = bs[p++] & 0xFF;
				boolean hasForwardTurn = (!result.forward && (countHigh & 0x80) != 0);
				boolean hasBackwardTurn = (!result.forward && (countHigh & 0x40) != 0);
				if (!result.forward)
					countHigh &= 0x3f;
				int pointCount = (countHigh << 8) + countLow;
				// skip the point deltas and the optional flag nibbles
				p += pointCount << 1;
				if (hasFlags)
					p += (pointCount + 2) / 2;
				// A negative lane reads the second block, so the first block is skipped. Its size
				// is 2 bytes per stored turn id plus one bit byte per four turns, and 4 more bytes
				// when option bit 2 is set. For example, 5 turns take 10 + 2 bytes.
				if (glyph < 0) {
					if (result.forward) {
						byte turnCount = (byte) (bs[p++] >> 3 & 31);
						int options = bs[p++] & 0xFF;
						p += (turnCount << 1) + (turnCount + 3) / 4;
						if ((options & 0x4) != 0)
							p += 4;
					} else if (hasForwardTurn)
						p += 2;
				}
				if (result.forward) {
					byte flags = bs[p++];
					result.flagF = (flags & 0x1) != 0;
					boolean lastTurnFlag = (flags & 0x2) != 0;
					// One slot more than the stored ids is counted. It is filled with the reversed
					// lane unless a stored id already names this lane in either sign, in which
					// case the count drops back.
					result.turnCount = (byte) (flags >> 3 & 31) + 1;
					flags = bs[p++];
					result.flagE = (flags & 0x1) != 0;
					result.flagB = (flags & 0x2) != 0;
					result.hasOffset = (flags & 0x4) != 0;
					byte targetSlot = (byte) (flags >> 3 & 31);
					if (result.turnCount > result.turnIds.length) {
						result.turnIds = new int[result.turnCount];
						result.turnEnabled = new boolean[result.turnCount];
						result.turnFlags = new boolean[result.turnCount];
					}
					boolean selfTurn = false;
					for (int i = 0; i < result.turnCount - 1; i++) {
						int high = bs[p++] & 0xFF;
						int low = bs[p++] & 0xFF;
						result.turnIds[i] = (short) ((high << 8) + low);
						if (result.turnIds[i] == result.lane
								|| result.turnIds[i] == -result.lane)
							selfTurn = true;
					}
					// two flag bits per turn, four turns per byte
					int turn = 0;
					while (turn < result.turnCount - 1) {
						int bits = bs[p++];
						for (int j = 0; j < 4
								&& turn < result.turnCount - 1; j++) {
							result.turnEnabled[turn] = (bits & 0x1) != 0;
							result.turnFlags[turn] = (bits & 0x2) != 0;
							turn++;
							bits >>= 2;
						}
					}
					if (selfTurn)
						result.turnCount--;
					else {
						result.turnIds[result.turnCount - 1] = -result.lane;
						result.turnEnabled[result.turnCount - 1] = true;
						result.turnFlags[result.turnCount - 1] = lastTurnFlag;
					}
					// Slot value 31 means no target and gives mode 0; any other value picks that
					// turn's id.
					result.mode = (targetSlot == 31 ? 0
							: result.turnIds[targetSlot]);
					if (result.hasOffset) {
						int value = bs[p++] & 0xFF;
						value = (value << 8) + (bs[p++] & 0xFF);
						// Offsets are scaled by the same shift amounts used elsewhere.
						result.offsetX = value << shiftX;
						value = bs[p++] & 0xFF;
						value = (value << 8) + (bs[p++] & 0xFF);
						result.offsetY = value << shiftY;
					}
					result.hasTarget = result.hasOffset && result.mode != 0;
				} else {
					// Secondary lanes have no flags or offsets. They get one turn only when the
					// count-byte marker for their direction is set.
					result.flagF = false;
					result.flagE = false;
					result.flagB = false;
					result.hasOffset = false;
					result.offsetX = -1;
					result.offsetY = -1;
					result.hasTarget = false;
					if (glyph > 0 && hasForwardTurn
							|| glyph < 0 && hasBackwardTurn) {
						int value = bs[p++] & 0xFF;
						value = (value << 8) + (bs[p++] & 0xFF);
						result.turnCount = 1;
						if (result.turnCount > result.turnIds.length) {
							result.turnIds = new int[result.turnCount];
							result.turnEnabled = new boolean[result.turnCount];
							result.turnFlags = new boolean[result.turnCount];
						}
						result.turnIds[0] = (short) value;
						result.turnEnabled[0] = true;
						result.turnFlags[0] = false;
						result.mode = result.turnIds[0];
					} else {
						result.turnCount = 0;
						result.mode = 0;
					}
				}
				status = 1;
			}
		}
		return status;
	}

	/**
	 * Unpacks a lookupTable entry into state. It returns -1 when the table is absent or the index
	 * is out of range. The short cast makes index values above 0x7fff negative.
	 */
	public final int readBounds(int index, RouteState state)
	{
		state.init();
		if (lookupTable != null && index >= 0 && index < lookupTable.length) {
			long location = lookupTable[index];
			state.distance = (int) (location >> 24 & 0xffffffL);
			state.count = (int) (location & 0xffffffL);
			state.index = (short) (int) (location >> 48 & 0xffffL);
			return 1;
		}
		return -1;
	}

	/**
	 * Reads bit 1 of the second flag byte of a primary lane's turn block, the same bit readOutline
	 * exposes as flagB. It follows the same skip steps as readOutline, including skipping the
	 * first block for a negative lane. Ids outside primaryIndex return false.
	 */
	private boolean hasSpecialFlag(int glyph)
	{
		boolean special = false;
		int segment = glyph > 0 ? glyph : -glyph;
		if (loaded && segment > 0 && segment < primaryIndex.length) {
			int packed = lookupIndex(segment);
			int position = packed & 0xffffff;
			int page = packed >>> 24;
			if (position < 16777215 && page >= 0) {
				byte[] bs = chunkData[page];
				int p = position + 6;
				byte b = bs[p++];
				boolean hasFlags = (b & 0x1) != 0;
				p += 2;
				int pointCount = (bs[p++] & 0xFF) << 8;
				pointCount += bs[p++] & 0xFF;
				p += pointCount << 1;
				if (hasFlags)
					p += (pointCount + 2) / 2;
				if (glyph < 0) {
					byte turnCount = (byte) (bs[p++] >> 3 & 31);
					int options = bs[p++] & 0xFF;
					p += (turnCount << 1) + (turnCount + 3) / 4;
					if ((options & 0x4) != 0)
						p += 4;
				}
				// Steps over the first flag byte to the one holding the target slot and option
				// bits.
				p++;
				b = bs[p];
				special = (b & 0x2) != 0;
			}
		}
		return special;
	}

	/**
	 * Returns bits 1-3 of the record header, the same value readGlyph stores as priority, or 0
	 * when the id is absent or unloaded.
	 */
	public final byte getLevel(int glyph)
	{
		byte b = 0;
		if (glyph < 0) {
			glyph = -glyph;
		}
		if (loaded && hasGlyph(glyph)) {
			int packed = lookupIndex(glyph);
			int page = (packed & (~0xffffff)) >>> 24;
			int position = (packed & 0xffffff) + 6;
			byte[] bs = (glyph < splitIndex? chunkData[page] : dataA);
			if (position >= 16777215 || page < 0)
				b = (byte) 0;
			else {
				byte header = bs[position];
				b = (byte) (header >> 1 & 0x7);
			}
		}
		return b;
	}

	/**
	 * Returns bits 4-7 of the record header, the same value readGlyph stores as layer, or 0 when
	 * the id is absent.
	 */
	public final byte getGroup(int glyph)
	{
		byte result = (byte) 0;
		if (glyph < 0) {
			glyph = -glyph;
		}

		if (loaded && hasGlyph(glyph)) {
			int ptr = lookupIndex(glyph);
			int layerIndex = (ptr & (~0xffffff)) >>> 24;
			int actual_ptr = (ptr & 0xffffff) + 6;
			byte[] bt = (glyph < splitIndex? chunkData[layerIndex] : dataA);
			if (actual_ptr >= 16777215 || layerIndex < 0) {
				result = (byte) 0;
			} else {
				byte group = bt[actual_ptr];
				result = (byte) (group >> 4 & 0xf);
			}
		}
		return result;
	}

	/**
	 * With resetArrays, every store becomes an empty array and lookupTable becomes null. Otherwise
	 * the arrays keep their contents. Either way loaded goes false, so process(1) is accepted
	 * again, while fields such as splitIndex keep their values until then.
	 */
	public final void clear(boolean resetArrays)
	{
		if (resetArrays) {
			allocate(0);
			primaryIndex = new int[0];
			secondaryIndex = new int[0];
			chunkData = new byte[0][0];
			dataA = new byte[0];
			dataB = new byte[0];
			nameData = new byte[0];
			dataC = new byte[0];
			cmapTable = new int[0];
			lookupTable = null;
			entries = new TrafficEvent[0];
			records = new ProgressState[0];
			indexPairs = new short[0];
			subChunks = new byte[0][0];
		}
		entryCount = 0;
		recordCount = 0;
		originX = 0;
		originY = 0;
		cellWidth = 0;
		shiftX = 0;
		shiftY = 0;
		loaded = false;
		finished = false;
	}

	/** The segment record of a segment, as readOutline (the navigator's name for it). */
	public final int lookup(int segment, SearchResult result)
	{
		return readOutline(segment, result);
	}

	/** The slot table of a segment, as readGlyph (the navigator's names for it). */
	public final int lookup(int segment, SlotState slot)
	{
		return readGlyph(segment, slot);
	}

	/** The slot table of a segment with its entries (names, guidance), as readGlyphInfo. */
	public final int lookupSlot(int segment, SlotState slot)
	{
		return readGlyphInfo(segment, slot);
	}

	/** The number of segments, as findLastIndex. */
	public final int getCount()
	{
		return findLastIndex();
	}

	/** The orientation bits of the route header, as getOrientation. */
	public final int getFlags()
	{
		return getOrientation();
	}

	/**
	 * Scans down from the top for the highest slot not holding -1; for example, [-1, 7, 9, -1]
	 * gives 2. It returns -1 when every slot is absent or the array is empty.
	 */
	public final int findLastIndex()
	{
		int index = primaryIndex.length - 1;
		while (index >= 0 && primaryIndex[index] == -1) {
			index--;
		}
		return index;
	}

	public final int getOriginX()
	{
		return originX;
	}

	public final int getOriginY()
	{
		return originY;
	}

	public final int getCellWidth()
	{
		return cellWidth;
	}

	public final int getAscender()
	{
		return ascender;
	}

	public final int getDescender()
	{
		return descender;
	}

	public final int[] getLevelsA()
	{
		return levelsA;
	}

	public final int[] getLevelsB()
	{
		return levelsB;
	}

	public final boolean isLoaded()
	{
		return loaded;
	}

	public final boolean isFinished()
	{
		return finished;
	}

	public final void finish(boolean bool)
	{
		finished = true;
	}

	public final boolean hasFlag()
	{
		return hasExtra;
	}

	/**
	 * Resizes this buffer to the source's stored counts through setMetrics, then copies the stores
	 * slot by slot. The target arrays must be at least as long as the source's for each arraycopy
	 * to succeed. Entry objects, level arrays and sub-chunk payloads end up shared with the
	 * source; records, pages and index pairs are copied as values.
	 */
	public final synchronized void copyFrom(Buffer other)
	{
		setMetrics(other.countA, other.countB,
				other.countC, other.countD,
				other.countE, other.countF,
				other.countG, other.countH,
				other.countI, other.entries.length,
				other.records.length);
		System.arraycopy(other.chunkData[0], 0, chunkData[0], 0,
				other.chunkData[0].length);
		for (int i = 0; i < other.glyphPages.length; i++) {
			if (other.glyphPages[i] != null) {
				if (glyphPages[i] == null
						|| glyphPages[i].length < (other.glyphPages[i].length))
					glyphPages[i] = (new byte[other.glyphPages[i].length]);
				System.arraycopy(other.glyphPages[i], 0,
						glyphPages[i], 0,
						other.glyphPages[i].length);
			} else
				glyphPages[i] = null;
		}
		System.arraycopy(other.primaryIndex, 0, primaryIndex, 0,
				other.primaryIndex.length);
		System.arraycopy(other.secondaryIndex, 0, secondaryIndex, 0,
				other.secondaryIndex.length);
		System.arraycopy(other.dataA, 0, dataA, 0,
				other.dataA.length);
		System.arraycopy(other.dataB, 0, dataB, 0,
				other.dataB.length);
		System.arraycopy(other.nameData, 0, nameData, 0,
				other.nameData.length);
		System.arraycopy(other.dataC, 0, dataC, 0,
				other.dataC.length);
		System.arraycopy(other.entries, 0, entries, 0,
				other.entries.length);
		for (int i = 0; i < other.records.length; i++) {
			records[i].current = other.records[i].current;
			records[i].start = other.records[i].start;
			records[i].end = other.records[i].end;
			records[i].step = other.records[i].step;
			records[i].max = other.records[i].max;
		}
		indexPairs = new short[other.indexPairs.length];
		System.arraycopy(other.indexPairs, 0, indexPairs, 0,
				other.indexPairs.length);
		subChunks = new byte[other.subChunks.length][];
		System.arraycopy(other.subChunks, 0, subChunks, 0,
				other.subChunks.length);
		entryCount = other.entryCount;
		recordCount = other.recordCount;
		originX = other.originX;
		originY = other.originY;
		cellWidth = other.cellWidth;
		shiftX = other.shiftX;
		shiftY = other.shiftY;
		ascender = other.ascender;
		descender = other.descender;
		levelsA = other.levelsA;
		levelsB = other.levelsB;
		hasExtra = other.hasExtra;
		orientation = other.orientation;
		loaded = other.loaded;
		finished = other.finished;
		splitIndex = other.splitIndex;
		startX = other.startX;
		startY = other.startY;
		endX = other.endX;
		endY = other.endY;
		maxDepth = other.maxDepth;
	}

	/**
	 * Copies into event the first stored entry whose startOffset is strictly below offset, in
	 * stored order. It returns false when there is none or event is null.
	 */
	public final boolean collectGlyph(TrafficEvent event, int offset)
	{
		boolean result = false;
		if (event == null)
			return result;
		event.reset();
		for (int entry_index = 0; entry_index < entryCount; entry_index++) {
			if (offset > entries[entry_index].startOffset) {
				event.type = entries[entry_index].type;
				event.fromSegment = entries[entry_index].fromSegment;
				event.toSegment = entries[entry_index].toSegment;
				event.startOffset = entries[entry_index].startOffset;
				event.endOffset = entries[entry_index].endOffset;
				event.lengthMeters = entries[entry_index].lengthMeters;
				event.description = entries[entry_index].description;
				event.severity = entries[entry_index].severity;
				event.delaySeconds = entries[entry_index].delaySeconds;
				event.speedLimit = entries[entry_index].speedLimit;
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * The slot must lie within both the filled count and the array, otherwise state stays reset
	 * and false is returned.
	 */
	public final boolean readEntryAt(TrafficEvent state, int slot)
	{
		if (state == null)
			return false;
		state.reset();
		boolean success = false;
		if (slot < 0 || slot >= entryCount || slot >= entries.length)
			return false;
		state.type = entries[slot].type;
		state.fromSegment = entries[slot].fromSegment;
		state.toSegment = entries[slot].toSegment;
		state.startOffset = entries[slot].startOffset;
		state.endOffset = entries[slot].endOffset;
		state.lengthMeters = entries[slot].lengthMeters;
		state.description = entries[slot].description;
		state.severity = entries[slot].severity;
		state.delaySeconds = entries[slot].delaySeconds;
		state.speedLimit = entries[slot].speedLimit;
		success = true;
		return success;
	}

	/**
	 * For a negative lane the orientation is flipped, 0 to 2 and 2 to 0, and any other value maps
	 * to 1; for example, orientation 0 with index -5 gives 2. Non-negative indexes return the
	 * orientation unchanged.
	 */
	public final int resolveOrientation(int index)
	{
		int result = 0;
		if (index < 0) {
			switch (orientation) {
			case 0:
				result = 2;
				break;
			case 2:
				result = 0;
				break;
			default:
				result = 1;
				break;
			}
		} else
			result = orientation;
		return result;
	}

	public final int getOrientation()
	{
		return orientation;
	}

	/**
	 * Copies the record found by searchRecords in first mode, which is an exact end match or the
	 * first record whose end lies below index.
	 */
	public final boolean readRecord(ProgressState state, int index)
	{
		boolean result = false;
		int viewIndex = searchRecords(index, true);
		if (viewIndex > -1) {
			result = readRecordAtIndex(state, viewIndex);
		}
		return result;
	}

	/**
	 * Binary search over the filled records, which it takes as sorted by end in descending order.
	 * An exact match returns at once. In first mode it finds the lowest index with end at or below
	 * value, otherwise the highest index with end at or above value. For example, with ends [100,
	 * 80, 50, 20] and value 60, first mode gives 2 and the other mode gives 1.
	 */
	private final int searchRecords(int value, boolean first)
	{
		int found = -1;
		if (records != null) {
			int low = 0;
			int high = records.length - 1;
			if (recordCount < records.length)
				high = recordCount - 1;
			if (first) {
				while (low <= high) {
					int mid = (low + high) / 2;
					ProgressState record = records[mid];
					if (value < record.end)
						low = mid + 1;
					else if (value == record.end) {
						found = mid;
						break;
					} else {
						found = mid;
						high = mid - 1;
					}
				}
				return found;
			}
			while (low <= high) {
				int mid = (low + high) / 2;
				ProgressState record = records[mid];
				if (value > record.end)
					high = mid - 1;
				else if (value == record.end) {
					found = mid;
					break;
				} else {
					found = mid;
					low = mid + 1;
				}
			}
		}
		return found;
	}

	private boolean readRecordAtIndex(ProgressState state, int i){
		boolean success = false;
		if (state != null && i >= 0 && i < recordCount
				&& i < records.length) {
			state.current = records[i].current;
			state.start = records[i].start;
			state.end = records[i].end;
			state.step = records[i].step;
			state.max = records[i].max;
			success = true;
		}
		return success;
	}
	/**
	 * Returns the records between the two search results as a new array of the same objects, or
	 * null when either search fails or the range is empty. For example, ends [100, 80, 50, 20]
	 * with from 60 and to 30 give only the record at index 2.
	 */
	public final ProgressState[] getRecordRange(int from, int to)
	{
		ProgressState[] range = null;
		int first = searchRecords(from, true);
		int last = searchRecords(to, false);
		if (first != -1 && last != -1 && first <= last) {
			range = new ProgressState[last - first + 1];
			System.arraycopy(records, first, range, 0, range.length);
		}
		return range;
	}

	/**
	 * Collects the ids from the ranges and id lists that decodeSegments found into ctx.keys and
	 * ctx.values through collectGlyphSegment, and returns ctx.size. The id count first sizes the
	 * arrays: each range adds its length, and each list adds half its byte span because ids take 2
	 * bytes. Ids are emitted in ascending order so that ids shared between lists are produced
	 * once.
	 */
	public final int computeLayout(SortedIntIndex index)
	{
		short value = 0;
		int total = 0;
		RouteBuffer ctx = (RouteBuffer)index;

		if (!index.isInBounds()) {
			return 0;
		}

		decodeSegments(ctx);
		if (ctx.size2 != 0) {
			for (int i = 0; i < ctx.size2; i++) {
				if (ctx.buffer2[i] > 0)
					total += ctx.buffer3[i] - ctx.buffer2[i];
				if (ctx.buffer4[i] > 0)
					total += ctx.buffer5[i] - ctx.buffer4[i] >> 1;
			}
			if ((ctx.keys == null) || (ctx.keys.length <= total + 1)) {
				ctx.size = 0;
				ctx.keys = new int[total + 1];
				ctx.values = new int[total + 1];
			}
			// merge the id ranges and the id lists in ascending order
			byte rangeSlot = -1;
			int rangeStart = Integer.MAX_VALUE;
			byte listSlot = -1;
			int listValue = Integer.MAX_VALUE;
			while (rangeSlot != -2 || listSlot != -2) {
				if (rangeSlot == -1) {
					for (byte i = 0; i < ctx.size2; i++) {
						if (ctx.buffer2[i] > 0
								&& rangeStart > ctx.buffer2[i]) {
							rangeStart = ctx.buffer2[i];
							rangeSlot = i;
						}
					}
					if (rangeSlot == -1) {
						rangeStart = Integer.MAX_VALUE;
						rangeSlot = -2;
					}
				}
				if (listSlot == -1) {
					for (byte i = 0; i < ctx.size2; i++) {
						if (ctx.buffer4[i] > 0) {
							int p = ctx.buffer4[i];
							value = (short) (((readByte(p++) & 0xFF) << 8) + (readByte(p) & 0xFF));
							if (listValue > value){
								listValue = value;
								listSlot = i;
							}
						}
					}
					if (listSlot == -1) {
						listValue = Integer.MAX_VALUE;
						listSlot = -2;
					}
				}
				if (rangeSlot != -2 || listSlot != -2) {
					int segment = 0;
					// On a tie the range wins. A range emits all its ids at once and is then
					// cleared; a list emits only its head id and advances 2 bytes.
					if (rangeStart <= listValue) {
						int id = ctx.buffer2[rangeSlot];
						for (/**/; id < ctx.buffer3[rangeSlot]; id++) {
							collectGlyphSegment(ctx, id);
						}
						// The last id emitted becomes the threshold: list heads at or below it are
						// skipped below.
						segment = id - 1;
						ctx.buffer2[rangeSlot] = 0;
						rangeStart = Integer.MAX_VALUE;
						rangeSlot = -1;
					} else {
						int p = ctx.buffer4[listSlot];
						segment = (short) (((readByte(p++) & 0xff) << 8) + (readByte(p) & 255));
						collectGlyphSegment(ctx, segment);
						ctx.buffer4[listSlot] += 2;
						if (ctx.buffer4[listSlot] >= ctx.buffer5[listSlot]) {
							ctx.buffer4[listSlot] = 0;
						}
						listValue = Integer.MAX_VALUE;
						listSlot = -1;
					}
					if (listSlot != -2) {
						listValue = Integer.MAX_VALUE;
						listSlot = -1;
						for (byte i = 0; i < ctx.size2; i++) {
							value = 0;
							// skip list ids that were already covered
							while (ctx.buffer4[i] > 0) {
								int p = ctx.buffer4[i];
								value = (short) (((readByte(p++) & 255) << 8) + (readByte(p) & 255));
								if (value > segment)
									break;
								ctx.buffer4[i] += 2;

								if (ctx.buffer4[i] >= ctx.buffer5[i]) {
									ctx.buffer4[i] = 0;
								}
							}
							if (ctx.buffer4[i] > 0 && listValue > value) {
								listValue = value;
								listSlot = i;
							}
						}
					}
				}
			}
		}
		int result = 0;
		if (ctx != null) {
			result = ((SortedIntIndex) ctx).size;
		}
		return result;
	}

	/**
	 * For each link id that decodeSegments recorded, up to 30 and stopping at the first -1, it
	 * finds the cmapTable entry whose low 16 bits match. It then writes consecutive keys starting
	 * at that entry's high field, with the count taken from the gap to the next entry's high
	 * field. For example, entries 0x00050007 and 0x00090003 with link 7 give keys 5, 6, 7 and 8.
	 * Values are all 0. The arrays grow with 16 spare slots, and keys are written from index 0 on
	 * each call.
	 */
	public final int sumAdvances(SortedIntIndex index)
	{

		int written = 0;
		if (!index.isInBounds()){
			index.size = 0;
			return written;
		}
		RouteBuffer ctx = (RouteBuffer)index;
		decodeSegments(ctx);
		if (ctx.keys == null) {
			ctx.keys = new int[100];
			ctx.values = new int[100];
		}
		int total = 0;
		for (int i = 0; i < 30; i++) {
			int linkOffset = ctx.buffer1[i];
			if (linkOffset < 0){
				break;
			}
			int packedRange = -1;
			for (int j = 1; j < cmapTable.length; j++) {
				if ((cmapTable[j - 1] & 0xFFFF) == linkOffset) {
					int rangeStart = cmapTable[j - 1] & 0x7fff0000;
					int rangeLength = (cmapTable[j] & 0x7fff0000) - rangeStart;
					if (rangeLength <= 0)
						rangeLength = 0;
					packedRange = rangeStart | rangeLength >> 16;
					break;
				}
			}

			if (packedRange >= 0) {
				int entry_count = packedRange & 0xffff;
				int typeIDCmtType = packedRange >> 16;
				if ((total += entry_count) >= ctx.keys.length) {
					int[] ints = new int[total + 16];
					System.arraycopy(ctx.keys, 0, ints, 0, total - entry_count);
					ctx.keys = ints;
					ints = new int[total + 16];
					System.arraycopy(ctx.values, 0, ints, 0, total - entry_count);
					ctx.values = ints;
				}
				for (/**/; entry_count > 0; entry_count--) {
					ctx.keys[written] = typeIDCmtType;
					ctx.values[written] = 0;
					written++;
					typeIDCmtType++;
				}
			}
		}
		index.size = total;
		return total;
	}

	/**
	 * Walks the paged blob as a tree stored in preorder, keeping one box per level and recording
	 * in ctx the link ids, id ranges and id lists of leaves whose boxes meet the ctx box. Each
	 * node's header byte holds the level (bits 4-7), the quadrant (bits 2-3), the leaf-with-lists
	 * bit (1) and the has-link-id bit (0). The weights array holds, per level, where the next
	 * sibling starts, or -1.
	 */
	private final void decodeSegments(RouteBuffer ctx)
	{
		int depth = maxDepth;
		ctx.size2 = 0;
		for (int i = 0; i < 30; i++) {
			ctx.buffer1[i] = -1;
		}
		if (ctx.indexes == null || ctx.indexes.length < depth) {
			ctx.indexes = new int[depth];
			ctx.offsets = new int[depth];
			ctx.counts = new int[depth];
			ctx.lengths = new int[depth];
			ctx.weights = new int[depth];
		}
		ctx.indexes[0] = startX;
		ctx.offsets[0] = startY;
		ctx.counts[0] = endX;
		ctx.lengths[0] = endY;
		int cursor = 0;
		int listCount = 0;
		int linkCount = 0;
		while (cursor < capacity) {
			byte header = readByte(cursor++);
			int currentLevel = header >> 4 & 0xf;
			int currentKind = header >> 2 & 0x3;
			boolean hasLink = (header & 2) != 0;
			// A zero header at position 4 or later ends a subtree; earlier zeros are parsed as
			// ordinary nodes.
			if (header == 0 && cursor > 4) {
				// end of a subtree: resume at the next pending sibling
				int siblingStart = 0;
				// Takes the deepest level in the unbroken chain from the root whose pending
				// sibling start still lies ahead of the cursor. When none does, the walk ends.
				for (int level = 0; level < maxDepth && cursor < ctx.weights[level]; level++) {
					siblingStart = ctx.weights[level];
				}
				if (siblingStart > 0){
					cursor = siblingStart;
				} else {
					break;
				}
			} else {
				int linkPackedOffset = -1;
				boolean hasTooFewSiblings = false;
				// A leaf without a link id, or one whose third link byte has bit 0 clear, is
				// passed over after the bytes read so far, and the next byte is read as a header.
				if (hasLink) {
					hasTooFewSiblings = true;
					if ((header & 1) != 0) {
						int s0 = readByte(cursor++) & 255;
						int s1 = readByte(cursor++) & 255;
						linkPackedOffset = (s0 << 8) + s1;
						int s2 = readByte(cursor++) & 255;
						hasTooFewSiblings = (s2 & 1) == 0;
					}
					if (hasTooFewSiblings) {
						continue;
					}
				}
				// the node's box is a quadrant of its parent's box
				if (currentLevel == 0) {
					ctx.indexes[currentLevel] = startX;
					ctx.offsets[currentLevel] = startY;
					ctx.counts[currentLevel] = endX;
					ctx.lengths[currentLevel] = endY;
				} else {
					int parent = currentLevel - 1;
					// Each child box is one quadrant around the parent's midpoints. For example, a
					// parent spanning 0-100 on both axes and kind 3 gives x 50-100 and y 0-50.
					int midPointAX = ctx.indexes[parent] + ctx.counts[parent] >> 1;
					int midPointAY = ctx.offsets[parent] + ctx.lengths[parent] >> 1;
					switch (currentKind) {
					case 1:
						ctx.indexes[currentLevel] = midPointAX;
						ctx.offsets[currentLevel] = midPointAY;
						ctx.counts[currentLevel] = ctx.counts[parent];
						ctx.lengths[currentLevel] = ctx.lengths[parent];
						break;
					case 2:
						ctx.indexes[currentLevel] = ctx.indexes[parent];
						ctx.offsets[currentLevel] = ctx.offsets[parent];
						ctx.counts[currentLevel] = midPointAX;
						ctx.lengths[currentLevel] = midPointAY;
						break;
					case 3:
						ctx.indexes[currentLevel] = midPointAX;
						ctx.offsets[currentLevel] = ctx.offsets[parent];
						ctx.counts[currentLevel] = ctx.counts[parent];
						ctx.lengths[currentLevel] = midPointAY;
						break;
					case 0:
						ctx.indexes[currentLevel] = ctx.indexes[parent];
						ctx.offsets[currentLevel] = midPointAY;
						ctx.counts[currentLevel] = midPointAX;
						ctx.lengths[currentLevel] = ctx.lengths[parent];
						break;
					default:
						break;
					}
				}
				ctx.weights[currentLevel] = -1;
				// A box that misses the query box is skipped whole. A leaf skips 4 count bytes, 8
				// range bytes and 2 bytes per listed id; an inner node skips by its 3-byte subtree
				// size and records where its sibling starts.
				if (ctx.left > ctx.counts[currentLevel] || ctx.top > ctx.lengths[currentLevel] || ctx.right < ctx.indexes[currentLevel] || ctx.bottom < ctx.offsets[currentLevel]) {
					if (hasLink) {
						int s0 = readByte(cursor++) & 255;
						int s1 = readByte(cursor++) & 255;
						int s2 = readByte(cursor++) & 255;
						int s3 = readByte(cursor++) & 255;
						int listItemCount = (s0 << 8) + s1 + ((s2 << 8) + s3);
						cursor += 8 + (listItemCount << 1);
					} else {
						int s0 = readByte(cursor++) & 0xFF;
						int s1 = readByte(cursor++) & 0xFF;
						int s2 = readByte(cursor++) & 0xFF;
						int subtreeSize = (s0 << 16) + (s1 << 8) + s2;
						cursor += subtreeSize;
						ctx.weights[currentLevel] = cursor;
					}
				} else if (hasLink && linkCount >= 30){
					break;
				} else {
					if (hasLink) {
						ctx.buffer1[linkCount++] = linkPackedOffset;
						int s0 = readByte(cursor++) & 0xFF;
						int s1 = readByte(cursor++) & 0xFF;
						int s2 = readByte(cursor++) & 0xFF;
						int s3 = readByte(cursor++) & 0xFF;
						int firstListCount = (s0 << 8) + s1;
						int secondListCount = (s2 << 8) + s3;
						int size = 8;
						if (firstListCount > 0) {
							size += firstListCount << 1;
						}
						if (secondListCount > 0) {
							size += secondListCount << 1;
						}
						int p = cursor;
						int secondStart = 0;
						int secondEnd = 0;
						boolean stored = false;
						// Leaf payload: two 2-byte list counts, then the first range start and
						// length, the second range start and length, then the first and second id
						// lists. A width below 10 stores the first range and list; width 2 stores
						// the second as well. At most 30 entries are stored.
						if (ctx.viewWidth < 10 && listCount < 30) {
							int firstStart = ((readByte(p++) & 0xFF) << 8);
							firstStart += readByte(p++) & 0xFF;
							int firstLength = ((readByte(p++) & 0xFF) << 8);
							firstLength += readByte(p++) & 0xFF;
							int firstEnd = firstStart + firstLength;
							secondStart = ((readByte(p++) & 0xFF) << 8);
							secondStart += readByte(p++) & 0xFF;
							int secondLength = ((readByte(p++) & 0xFF) << 8);
							secondLength += (readByte(p++) & 0xFF);
							secondEnd = secondStart + secondLength;
							if (firstStart > -1) {
								ctx.buffer2[listCount] = firstStart;
								ctx.buffer3[listCount] = firstEnd;
								stored = true;
							} else {
								ctx.buffer2[listCount] = 0;
								ctx.buffer3[listCount] = 0;
							}
							if (firstListCount > 0) {
								// List bounds are byte positions in the paged blob, later read
								// through readByte.
								ctx.buffer4[listCount] = p;
								p += firstListCount << 1;
								ctx.buffer5[listCount] = p;
								stored = true;
							} else {
								ctx.buffer4[listCount] = 0;
								ctx.buffer5[listCount] = 0;
							}
							if (stored) {
								listCount++;
							}
						}
						if (ctx.viewWidth == 2 && listCount < 30) {
							stored = false;
							if (secondStart > -1) {
								ctx.buffer2[listCount] = secondStart;
								ctx.buffer3[listCount] = secondEnd;
								stored = true;
							} else {
								ctx.buffer2[listCount] = 0;
								ctx.buffer3[listCount] = 0;
							}
							if (secondListCount > 0) {
								ctx.buffer4[listCount] = p;
								p += secondListCount << 1;
								ctx.buffer5[listCount] = p;
								stored = true;
							} else {
								ctx.buffer4[listCount] = 0;
								ctx.buffer5[listCount] = 0;
							}
							if (stored) {
								listCount++;
							}
						}
						cursor += size;
					} else {
						// descend into the children, remembering where the sibling starts
						int s0 = readByte(cursor++) & 0xFF;
						int s1 = readByte(cursor++) & 0xFF;
						int s2 = readByte(cursor++) & 0xFF;
						int subtreeSize = (s0 << 16) + (s1 << 8) + s2;
						// The cursor is not moved past the subtree, so the walk goes on into its
						// children; the recorded end lets the zero terminator jump to the sibling.
						ctx.weights[currentLevel] = cursor + subtreeSize;
					}
				}
			}
		}
		// Only the number of stored range/list entries is published; link ids stay in buffer1
		// ending at the first -1.
		ctx.size2 = listCount;
	}

	/**
	 * Appends one id to ctx when its point record meets the ctx box. With viewWidth 3, only ids
	 * whose flagB bit is set in either direction pass. The point layout matches readGlyph, and the
	 * deltas are walked once to find the bounding box.
	 */
	private final void collectGlyphSegment(RouteBuffer ctx, int glyph)
	{
		if (loaded && hasGlyph(glyph) && (ctx.viewWidth != 3
				|| hasSpecialFlag(glyph) || hasSpecialFlag(-glyph))) {
			int packed = lookupIndex(glyph);
			int viewIndex = (packed & (~0xffffff)) >>> 24;
			int position = packed & 0xffffff;
			if (position >= 16777215 || viewIndex < 0) {
				return;
			}
			byte[] fs;
			int isPrimary;
			if (glyph < splitIndex) {
				fs = chunkData[viewIndex];
				isPrimary = 1;
			} else {
				fs = dataA;
				isPrimary = 0;
			}
			int cursor = position;
			int x = ((fs[cursor++] & 0xFF) << 16)
					+ ((fs[cursor++] & 0xFF) << 8)
					+ (fs[cursor++] & 0xFF);
			int y = ((fs[cursor++] & 0xFF) << 16)
					+ ((fs[cursor++] & 0xFF) << 8)
					+ (fs[cursor++] & 0xFF);
			// Skips the header byte, and for primary records the 2-byte mode as well.
			cursor++;
			if (isPrimary != 0)
				cursor += 2;
			int countHigh = fs[cursor++] & 0xFF;
			int countLow = fs[cursor++] & 0xFF;
			if (isPrimary == 0)
				countHigh &= 0x3f;
			int pointCount = (countHigh << 8) + countLow;
			pointCount++;
			int firstX = x;
			int firstY = y;
			int deltaStart = cursor;
			int minX = x;
			int minY = y;
			int maxX = x;
			int maxY = y;
			for (int i = 1; i < pointCount; i++) {
				x += fs[cursor++];
				y += fs[cursor++];
				if (minX > x)
					minX = x;
				if (minY > y)
					minY = y;
				if (maxX < x)
					maxX = x;
				if (maxY < y)
					maxY = y;
			}
			if (maxX < ctx.left || minX > ctx.right
					|| maxY < ctx.top || minY > ctx.bottom)
				return;
			// viewHeight 1 stores flag bits: 0x10 when the first point lies in the box, 0x20 for
			// the last point, the level in the low nibble, 0x40 for group 4, and 0x80 for group 5
			// or 6.
			if (ctx.viewHeight == 1) {
				int flags = 0;
				if (firstX >= ctx.left
						&& firstX <= ctx.right
						&& firstY >= ctx.top
						&& firstY <= ctx.bottom)
					flags |= 0x10;
				if (x >= ctx.left && x <= ctx.right
						&& y >= ctx.top
						&& y <= ctx.bottom)
					flags |= 0x20;

				flags |= getLevel(glyph) & 0xF;
				byte b = getGroup(glyph);
				if (b == 4) {
					flags |= 0x40;
				} else if (b == 6 || b == 5) {
					flags |= 0x80;
				}
				ctx.values[ctx.size] = flags;
			} else {
				// Otherwise it stores the smallest distance from the box centre to any consecutive
				// pair of points. A record with a single point stores Integer.MAX_VALUE.
				int centerX = ctx.left + ctx.right >> 1;
				int centerY = ctx.top + ctx.bottom >> 1;
				int px = firstX;
				int py = firstY;
				int q = deltaStart;
				int best = Integer.MAX_VALUE;
				for (int i = 1; i < pointCount; i++) {
					byte dx = fs[q++];
					byte dy = fs[q++];
					int distance = DistanceCalc.distanceToSegment(centerX, centerY, px,
							py, px + dx, py + dy);
					if (best > distance)
						best = distance;
					px += dx;
					py += dy;
				}
				ctx.values[ctx.size] = best;
			}
			ctx.keys[ctx.size] = glyph;
			ctx.size++;
			// Writes a 0 sentinel after the last key, which is why computeLayout allocates one
			// more slot than the id count.
			ctx.keys[ctx.size] = 0;
		}
	}

	/**
	 * Linear scan over the key positions of indexPairs. The first matching key decides, and null
	 * is returned for -1, an unknown key or a chunk index outside subChunks.
	 */
	public final byte[] getBytes(int viewIndex)
	{
		byte[] chunk = null;
		if (viewIndex != -1) {
			for (short index = 0; index < indexPairs.length; index += 2) {
				short key = (indexPairs[index]);
				if (key == viewIndex) {
					short chunkIndex = indexPairs[index + 1];
					if (chunkIndex < subChunks.length)
						chunk = (subChunks[chunkIndex]);
					break;
				}
			}
		}
		return chunk;
	}

	public final long getStartTime()
	{
		return startTime;
	}
}
