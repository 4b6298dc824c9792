/*
 * Turns route data into guidance output of three kinds: packed instruction code sequences in
 * CodeBuffers, display labels for route names, and direction and exit sentences filled from string
 * table templates. writeInstructionBytes builds a numeric key from the maneuver fields and copies
 * in that key's dictionary codes. It then appends exit and street name codes with their separator,
 * prefix and rank codes, and ensureCapacity and the small append helpers grow the buffer as
 * needed. The position methods derive announcement windows for a buffer from speed, the bounds
 * stored on the buffer and the lane weights that applyWeights stores, and computeMinPosition caps
 * its result with computeLimitPosition. findBestCost and its calls share two static scratch
 * objects, so calls to it must not overlap.
 */
package app.guidance;

import app.core.layout.CodeBuffer;
import app.core.layout.CodeBufferSet;
import app.core.io.Session;
import app.line.LineState;
import app.lookup.DistanceFormat;
import app.lookup.PackedDictionary;
import app.lookup.StringTable;
import app.route.RecordBase;
import app.route.RouteBlock;
import app.route.RouteItem;
import app.route.RouteSink;
import app.route.RouteState;

/**
 * Every member is static, so the scratch objects and the template table are the only state, and
 * all callers share them.
 */
public final class GuidanceEncoder {
    /**
     * Cursor that findBestCost walks with. Each call first overwrites it with node.copyTo, so no
     * value carries over from one call to the next.
     */
    private static RouteState scratchCursor = new RouteState();
    /**
     * Item list that sink.updateItem fills in findBestCost. After a hit it is read back as a
     * RecordBase for its state value.
     */
    private static RouteBlock scratchList = new RouteBlock();
    // [exit text = 0 / direction text = 1][maneuver group][direction][variant] -> string table id
    private static int[][][][] instructionCodes = new int[2][8][3][6];
    static {
		// In the direction half, groups 0 and 5 fill directions 0 and 1, and groups 1, 6 and 7
		// fill directions 0 to 2. Group 7 has no variant 3.
		instructionCodes[0x1][0x0][0x0][0x0] = 0x13c;
		instructionCodes[0x1][0x0][0x1][0x0] = 0x13d;
		instructionCodes[0x1][0x0][0x0][0x1] = 0x13e;
		instructionCodes[0x1][0x0][0x1][0x1] = 0x13f;
		instructionCodes[0x1][0x0][0x0][0x2] = 0x140;
		instructionCodes[0x1][0x0][0x1][0x2] = 0x141;
		instructionCodes[0x1][0x0][0x0][0x3] = 0x142;
		instructionCodes[0x1][0x0][0x1][0x3] = 0x143;
		instructionCodes[0x1][0x0][0x0][0x4] = 0x144;
		instructionCodes[0x1][0x0][0x1][0x4] = 0x145;
		instructionCodes[0x1][0x0][0x0][0x5] = 0x146;
		instructionCodes[0x1][0x0][0x1][0x5] = 0x147;
		instructionCodes[0x1][0x1][0x0][0x0] = 0x148;
		instructionCodes[0x1][0x1][0x1][0x0] = 0x149;
		instructionCodes[0x1][0x1][0x2][0x0] = 0x14a;
		instructionCodes[0x1][0x1][0x0][0x1] = 0x14b;
		instructionCodes[0x1][0x1][0x1][0x1] = 0x14c;
		instructionCodes[0x1][0x1][0x2][0x1] = 0x14d;
		instructionCodes[0x1][0x1][0x0][0x2] = 0x14e;
		instructionCodes[0x1][0x1][0x1][0x2] = 0x14f;
		instructionCodes[0x1][0x1][0x2][0x2] = 0x150;
		instructionCodes[0x1][0x1][0x0][0x3] = 0x151;
		instructionCodes[0x1][0x1][0x1][0x3] = 0x152;
		instructionCodes[0x1][0x1][0x2][0x3] = 0x153;
		instructionCodes[0x1][0x1][0x0][0x4] = 0x154;
		instructionCodes[0x1][0x1][0x1][0x4] = 0x155;
		instructionCodes[0x1][0x1][0x2][0x4] = 0x156;
		instructionCodes[0x1][0x1][0x0][0x5] = 0x157;
		instructionCodes[0x1][0x1][0x1][0x5] = 0x158;
		instructionCodes[0x1][0x1][0x2][0x5] = 0x159;
		instructionCodes[0x1][0x5][0x0][0x0] = 0x15a;
		instructionCodes[0x1][0x5][0x1][0x0] = 0x15b;
		instructionCodes[0x1][0x5][0x0][0x1] = 0x15c;
		instructionCodes[0x1][0x5][0x1][0x1] = 0x15d;
		instructionCodes[0x1][0x5][0x0][0x2] = 0x15e;
		instructionCodes[0x1][0x5][0x1][0x2] = 0x15f;
		instructionCodes[0x1][0x5][0x0][0x3] = 0x160;
		instructionCodes[0x1][0x5][0x1][0x3] = 0x161;
		instructionCodes[0x1][0x5][0x0][0x4] = 0x162;
		instructionCodes[0x1][0x5][0x1][0x4] = 0x163;
		instructionCodes[0x1][0x5][0x0][0x5] = 0x164;
		instructionCodes[0x1][0x5][0x1][0x5] = 0x165;
		instructionCodes[0x1][0x6][0x0][0x0] = 0x166;
		instructionCodes[0x1][0x6][0x1][0x0] = 0x167;
		instructionCodes[0x1][0x6][0x2][0x0] = 0x168;
		instructionCodes[0x1][0x6][0x0][0x1] = 0x169;
		instructionCodes[0x1][0x6][0x1][0x1] = 0x16a;
		instructionCodes[0x1][0x6][0x2][0x1] = 0x16b;
		instructionCodes[0x1][0x6][0x0][0x2] = 0x16c;
		instructionCodes[0x1][0x6][0x1][0x2] = 0x16d;
		instructionCodes[0x1][0x6][0x2][0x2] = 0x16e;
		instructionCodes[0x1][0x6][0x0][0x3] = 0x16f;
		instructionCodes[0x1][0x6][0x1][0x3] = 0x170;
		instructionCodes[0x1][0x6][0x2][0x3] = 0x171;
		instructionCodes[0x1][0x6][0x0][0x4] = 0x172;
		instructionCodes[0x1][0x6][0x1][0x4] = 0x173;
		instructionCodes[0x1][0x6][0x2][0x4] = 0x174;
		instructionCodes[0x1][0x6][0x0][0x5] = 0x175;
		instructionCodes[0x1][0x6][0x1][0x5] = 0x176;
		instructionCodes[0x1][0x6][0x2][0x5] = 0x177;
		instructionCodes[0x1][0x7][0x0][0x0] = 0x178;
		instructionCodes[0x1][0x7][0x1][0x0] = 0x179;
		instructionCodes[0x1][0x7][0x2][0x0] = 0x17a;
		instructionCodes[0x1][0x7][0x0][0x1] = 0x17b;
		instructionCodes[0x1][0x7][0x1][0x1] = 0x17c;
		instructionCodes[0x1][0x7][0x2][0x1] = 0x17d;
		instructionCodes[0x1][0x7][0x0][0x2] = 0x17e;
		instructionCodes[0x1][0x7][0x1][0x2] = 0x17f;
		instructionCodes[0x1][0x7][0x2][0x2] = 0x180;
		instructionCodes[0x1][0x7][0x0][0x4] = 0x181;
		instructionCodes[0x1][0x7][0x1][0x4] = 0x182;
		instructionCodes[0x1][0x7][0x2][0x4] = 0x183;
		// In the exit half, groups 0, 2, 3 and 5 fill directions 0 and 1, group 4 fills 0 to 2,
		// and group 6 fills only direction 2. Group 7 again skips variant 3.
		instructionCodes[0x0][0x0][0x0][0x0] = 0x19f;
		instructionCodes[0x0][0x0][0x1][0x0] = 0x1a0;
		instructionCodes[0x0][0x0][0x0][0x1] = 0x1a1;
		instructionCodes[0x0][0x0][0x1][0x1] = 0x1a2;
		instructionCodes[0x0][0x0][0x0][0x2] = 0x1a3;
		instructionCodes[0x0][0x0][0x1][0x2] = 0x1a4;
		instructionCodes[0x0][0x0][0x0][0x3] = 0x1a5;
		instructionCodes[0x0][0x0][0x1][0x3] = 0x1a6;
		instructionCodes[0x0][0x0][0x0][0x4] = 0x1a7;
		instructionCodes[0x0][0x0][0x1][0x4] = 0x1a8;
		instructionCodes[0x0][0x0][0x0][0x5] = 0x1a9;
		instructionCodes[0x0][0x0][0x1][0x5] = 0x1aa;
		instructionCodes[0x0][0x2][0x0][0x0] = 0x1ab;
		instructionCodes[0x0][0x2][0x1][0x0] = 0x1ac;
		instructionCodes[0x0][0x2][0x0][0x1] = 0x1ad;
		instructionCodes[0x0][0x2][0x1][0x1] = 0x1ae;
		instructionCodes[0x0][0x2][0x0][0x2] = 0x1af;
		instructionCodes[0x0][0x2][0x1][0x2] = 0x1b0;
		instructionCodes[0x0][0x2][0x0][0x3] = 0x1b1;
		instructionCodes[0x0][0x2][0x1][0x3] = 0x1b2;
		instructionCodes[0x0][0x2][0x0][0x4] = 0x1b3;
		instructionCodes[0x0][0x2][0x1][0x4] = 0x1b4;
		instructionCodes[0x0][0x2][0x0][0x5] = 0x1b5;
		instructionCodes[0x0][0x2][0x1][0x5] = 0x1b6;
		instructionCodes[0x0][0x3][0x0][0x0] = 0x1b7;
		instructionCodes[0x0][0x3][0x1][0x0] = 0x1b8;
		instructionCodes[0x0][0x3][0x0][0x1] = 0x1b9;
		instructionCodes[0x0][0x3][0x1][0x1] = 0x1ba;
		instructionCodes[0x0][0x3][0x0][0x2] = 0x1bb;
		instructionCodes[0x0][0x3][0x1][0x2] = 0x1bc;
		instructionCodes[0x0][0x3][0x0][0x3] = 0x1bd;
		instructionCodes[0x0][0x3][0x1][0x3] = 0x1be;
		instructionCodes[0x0][0x3][0x0][0x4] = 0x1bf;
		instructionCodes[0x0][0x3][0x1][0x4] = 0x1c0;
		instructionCodes[0x0][0x3][0x0][0x5] = 0x1c1;
		instructionCodes[0x0][0x3][0x1][0x5] = 0x1c2;
		instructionCodes[0x0][0x4][0x0][0x0] = 0x1c3;
		instructionCodes[0x0][0x4][0x1][0x0] = 0x1c4;
		instructionCodes[0x0][0x4][0x0][0x1] = 0x1c6;
		instructionCodes[0x0][0x4][0x1][0x1] = 0x1c7;
		instructionCodes[0x0][0x4][0x0][0x2] = 0x1c9;
		instructionCodes[0x0][0x4][0x1][0x2] = 0x1ca;
		instructionCodes[0x0][0x4][0x0][0x3] = 0x1cc;
		instructionCodes[0x0][0x4][0x1][0x3] = 0x1cd;
		instructionCodes[0x0][0x4][0x0][0x4] = 0x1cf;
		instructionCodes[0x0][0x4][0x1][0x4] = 0x1d0;
		instructionCodes[0x0][0x4][0x0][0x5] = 0x1d2;
		instructionCodes[0x0][0x4][0x1][0x5] = 0x1d3;
		instructionCodes[0x0][0x4][0x2][0x0] = 0x1c5;
		instructionCodes[0x0][0x4][0x2][0x1] = 0x1c8;
		instructionCodes[0x0][0x4][0x2][0x2] = 0x1cb;
		instructionCodes[0x0][0x4][0x2][0x3] = 0x1ce;
		instructionCodes[0x0][0x4][0x2][0x4] = 0x1d1;
		instructionCodes[0x0][0x4][0x2][0x5] = 0x1d4;
		instructionCodes[0x0][0x5][0x0][0x0] = 0x1d5;
		instructionCodes[0x0][0x5][0x1][0x0] = 0x1d6;
		instructionCodes[0x0][0x5][0x0][0x1] = 0x1d7;
		instructionCodes[0x0][0x5][0x1][0x1] = 0x1d8;
		instructionCodes[0x0][0x5][0x0][0x2] = 0x1d9;
		instructionCodes[0x0][0x5][0x1][0x2] = 0x1da;
		instructionCodes[0x0][0x5][0x0][0x3] = 0x1db;
		instructionCodes[0x0][0x5][0x1][0x3] = 0x1dc;
		instructionCodes[0x0][0x5][0x0][0x4] = 0x1dd;
		instructionCodes[0x0][0x5][0x1][0x4] = 0x1de;
		instructionCodes[0x0][0x5][0x0][0x5] = 0x1df;
		instructionCodes[0x0][0x5][0x1][0x5] = 0x1e0;
		instructionCodes[0x0][0x6][0x2][0x0] = 0x1e1;
		instructionCodes[0x0][0x6][0x2][0x1] = 0x1e2;
		instructionCodes[0x0][0x6][0x2][0x2] = 0x1e3;
		instructionCodes[0x0][0x6][0x2][0x3] = 0x1e4;
		instructionCodes[0x0][0x6][0x2][0x4] = 0x1e5;
		instructionCodes[0x0][0x6][0x2][0x5] = 0x1e6;
		instructionCodes[0x0][0x7][0x0][0x0] = 0x1e7;
		instructionCodes[0x0][0x7][0x1][0x0] = 0x1e8;
		instructionCodes[0x0][0x7][0x0][0x1] = 0x1ea;
		instructionCodes[0x0][0x7][0x1][0x1] = 0x1eb;
		instructionCodes[0x0][0x7][0x0][0x2] = 0x1ed;
		instructionCodes[0x0][0x7][0x1][0x2] = 0x1ee;
		instructionCodes[0x0][0x7][0x0][0x4] = 0x1f0;
		instructionCodes[0x0][0x7][0x1][0x4] = 0x1f1;
		instructionCodes[0x0][0x7][0x2][0x0] = 0x1e9;
		instructionCodes[0x0][0x7][0x2][0x1] = 0x1ec;
		instructionCodes[0x0][0x7][0x2][0x2] = 0x1ef;
		instructionCodes[0x0][0x7][0x2][0x4] = 0x1f2;
	}
    /**
     * Picks one item from the block by id, and the block kind decides which id is preferred: kinds
     * up to 2 prefer id 1 and fall back to id 0, other kinds do the reverse. Returns null when
     * neither id occurs, which includes an itemCount of 0.
     */
    public static RouteItem selectPreferredEntry(final RouteBlock block) {
        RouteItem result = null;
        RouteItem fallback = null;
        int primary;
        int secondary;
        if (isSmallCount(block)) {
            primary = 1;
            secondary = 0;
        }
        else {
            primary = 0;
            secondary = 1;
        }
        // The scan stops at the first item with the primary id, so items after it are never looked
        // at. Among secondary matches seen before that point, the last one is kept.
        for (int i = 0; i < block.itemCount; ++i) {
            final RouteItem item = block.items[i];
            if (item.id == primary) {
                result = item;
                break;
            }
            if (item.id == secondary) {
                fallback = item;
            }
        }
        if (result != null) {
            return result;
        }
        return fallback;
    }

    /**
     * Joins the main and alt route names with "/", then optionally adds the via text and the
     * suffix. An item that is null or has a dataOffset of -1 adds nothing, so a label with only
     * alt present starts with "/".
     */
    public static String buildRouteLabel(final RouteItem main, final RouteItem alt, final String suffix) {
        final StringBuffer buf = new StringBuffer();
        if (main != null && main.dataOffset != -1) {
            appendRouteName(main, buf);
        }
        if (alt != null && alt.dataOffset != -1) {
            buf.append("/");
            appendRouteName(alt, buf);
        }
        // When no name came before it, the via text opens the label, so its first character is
        // made upper case. For example, an empty buf and suffix "Main St" give the capitalised via
        // text, a space, and "Main St".
        if (suffix != null && suffix.length() > 0) {
            String viaText = StringTable.getString(247);
            if (buf.length() > 0) {
                buf.append(" ");
                buf.append(viaText);
            }
            else {
                // This needs string 247 to have at least one character. substring(0, 1) throws on
                // an empty string.
                final String initial = viaText.substring(0, 1);
                final String rest = viaText.substring(1);
                viaText = new StringBuffer().append(initial.toUpperCase()).append(rest).toString();
                buf.append(viaText);
            }
            buf.append(" ");
            buf.append(suffix);
        }
        return buf.toString();
    }

    /**
     * Writes the code sequence for one maneuver into cb. With showDist the codes follow the
     * existing contents, after the code for dictionary entry 3 if one exists; without it the
     * buffer is first reset to empty. A key built from isEast, pos, count, distance or laneIdx,
     * side and variantIndex picks the first codes. Exit name codes follow for counts 3 and 4. Last
     * come the main street name, its separator, any prefix or numeric codes and a rank code.
     */
    static void writeInstructionBytes(final boolean isEast, final int pos, final int count, final int side, final boolean showDist, final boolean any, int distance, final int laneIdx, final CodeBuffer cb, final RouteItem mainName, final int signRecordId, final RouteItem altName, final RouteItem exitName, final int variantIndex, final boolean sameSign) {
        int start;
        if (showDist) {
            final int costIdx;
            // getCode returns a negative value when the dictionary has no code for that entry, and
            // the append is then skipped. Most appends below use the same test.
            if ((costIdx = PackedDictionary.getCode(3)) >= 0) {
                ensureCapacity(cb, cb.size + 6, true);
                cb.data[cb.size] = costIdx;
                cb.size++;
            }
            // start is where the key's codes will be copied. It equals cb.size, so the arraycopy
            // below lines up with the size increment.
            start = cb.size;
        }
        else {
            // Setting size to 0 drops the earlier codes without clearing data, and the capacity is
            // kept.
            start = (cb.size = 0);
        }
        // For counts 3 and 4 with a non-empty exit name, distance is forced to 13, which selects
        // the 0x10000 distance bits unless the west-facing pos 2 lane field replaces them.
        if ((count == 4 || count == 3) && exitName != null && !exitName.getName().equals("")) {
            distance = 13;
        }
        int sideCode = side;
        boolean withCost = showDist;
        // When both showDist and any are set, side becomes 2 and cost is turned off. Distances 14
        // and 15 then take their plain bits.
        if (showDist && any) {
            sideCode = 2;
            withCost = false;
        }
        // side code goes into the top byte of the lookup key
        int sideBits = 0;
        // Sides 2, 3, 4, 6, 7, 8 and 10 map to 1 through 7 in bits 24 to 26, and any other side,
        // including 1, leaves them 0. For example, side 6 gives 0x04000000.
        switch ((byte)sideCode) {
            case 2: {
                sideBits = 1 << 24;
                break;
            }
            case 3: {
                sideBits = 2 << 24;
                break;
            }
            case 4: {
                sideBits = 3 << 24;
                break;
            }
            case 6: {
                sideBits = 4 << 24;
                break;
            }
            case 7: {
                sideBits = 5 << 24;
                break;
            }
            case 8: {
                sideBits = 6 << 24;
                break;
            }
            case 10: {
                sideBits = 7 << 24;
                break;
            }
        }
        int flags;
        // Exactly one of bit 21 (isEast) and bit 20 (not isEast) is set in every key.
        if (isEast) {
            flags = 1 << 21;
        }
        else {
            flags = 1 << 20;
        }
        // costAllowed starts as withCost. Positions 2, 3 and 5 and count 4 clear it, and it only
        // affects distances 14 and 15.
        boolean costAllowed = withCost;
        // pos fills the low three bits: 1 gives 1, 2 gives 2, 3 gives 4, 4 gives 3 and 5 gives 5.
        // Any other position adds nothing.
        switch (pos) {
            case 1: {
                flags |= 0x1;
                break;
            }
            case 2: {
                costAllowed = false;
                flags |= 0x2;
                break;
            }
            case 3: {
                costAllowed = false;
                flags |= 0x4;
                break;
            }
            case 4: {
                flags |= 0x3;
                break;
            }
            case 5: {
                costAllowed = false;
                flags |= 0x5;
                break;
            }
        }
        // count fills bits 4 to 6 with 1 to 4. Every other count, including 0, is encoded as 1.
        switch (count) {
            case 1: {
                flags |= 0x10;
                break;
            }
            case 2: {
                flags |= 0x20;
                break;
            }
            case 3: {
                flags |= 0x30;
                break;
            }
            case 4: {
                costAllowed = false;
                flags |= 0x40;
                break;
            }
            default: {
                flags |= 0x10;
                break;
            }
        }
        // For pos 2 when not isEast, the low four bits of laneIdx go into bits 8 to 11 and the
        // distance field stays 0. For example, laneIdx 19 adds 3 << 8 = 0x300.
        if (pos == 2 && !isEast) {
            flags |= (laneIdx & 0xF) << 8;
        }
        else {
            // distance fills bits 16 to 18. 13 gives 1, 14 gives 2 (or 5 with cost), 15 gives 3
            // (or 6 with cost) and 16 gives 4; other distances leave 0. Example: isEast, pos 1,
            // count 2 and distance 14 with cost give 0x200000 | 0x1 | 0x20 | 0x50000 = 0x250021.
            switch (distance) {
                case 13: {
                    flags |= 0x10000;
                    break;
                }
                case 14: {
                    if (costAllowed) {
                        flags |= 0x50000;
                        break;
                    }
                    flags |= 0x20000;
                    break;
                }
                case 15: {
                    if (costAllowed) {
                        flags |= 0x60000;
                        break;
                    }
                    flags |= 0x30000;
                    break;
                }
                case 16: {
                    flags |= 0x40000;
                    break;
                }
            }
        }
        // sideCode 1 without cost maps variantIndex 0, 2 and other values to 3, 2 and 1 in bits
        // 28-30. All other cases use 6, 5 and 4.
        if (pos == 5) {
            if (sideCode == 1 && !withCost) {
                switch (variantIndex) {
                    case 0: {
                        sideBits |= 0x30000000;
                        break;
                    }
                    case 2: {
                        sideBits |= 0x20000000;
                        break;
                    }
                    default: {
                        sideBits |= 0x10000000;
                        break;
                    }
                }
            }
            else {
                switch (variantIndex) {
                    case 0: {
                        sideBits |= 0x60000000;
                        break;
                    }
                    case 2: {
                        sideBits |= 0x50000000;
                        break;
                    }
                    default: {
                        sideBits |= 0x40000000;
                        break;
                    }
                }
            }
        }
        // The key combines flags and sideBits and selects a code list. A null result appends
        // nothing. Capacity is reserved with five spare slots past the copied codes.
        final int[] codes;
        if ((codes = PackedDictionary.lookupKeys(flags | sideBits)) != null) {
            ensureCapacity(cb, start + codes.length + 5, true);
            System.arraycopy(codes, 0, cb.data, start, codes.length);
            cb.size += codes.length;
        }
        // Unlike the distance override above, this test uses dataOffset rather than an empty name.
        // A name that encodes to null adds nothing.
        if ((count == 4 || count == 3) && exitName != null && exitName.dataOffset != -1) {
            final int[] nameCodes;
            if ((nameCodes = PackedDictionary.encode(exitName.getName())) != null) {
                ensureCapacity(cb, cb.size + nameCodes.length, true);
                for (int i = 0; i < nameCodes.length; ++i) {
                    cb.data[cb.size++] = nameCodes[i];
                }
            }
        }
        // Position 5 ends after the key and exit codes and never writes a street name.
        if (pos == 5) {
            return;
        }
        if (mainName == null || mainName.dataOffset == -1) {
            return;
        }
        // Items with ids 1, 2, 4, 5 and 6 are written from their name text below. Items with any
        // other id become one packed code, and only when hasData is true.
        if (!(mainName.id == 4 || mainName.id == 6 || mainName.id == 5 || mainName.id == 1 || mainName.id == 2)) {
            if (mainName.hasData()) {
                // Position 4 with sameSign separates the name with code 1; every other case uses code
                // 0.
                if (pos == 4 && sameSign) {
                    appendCodeOne(cb);
                }
                else {
                    appendCodeZero(cb);
                }
                // Names whose id is not spelled out become one packed code: marker 0x1000000, the
                // id in bits 16-23 and the low 16 bits of signRecordId. For example, id 3 with
                // signRecordId 0x12345 gives 0x1032345. An id of 256 or more would spill into the
                // marker bit.
                final int itemCode = 0x1000000 | mainName.id << 16 | signRecordId & 0xFFFF;
                ensureCapacity(cb, cb.size + 1, true);
                cb.data[cb.size++] = itemCode;
            }
            return;
        }
        if (pos == 4 && sameSign) {
            appendCodeOne(cb);
        }
        else {
            appendCodeZero(cb);
        }
        // A name with no ASCII letter, such as "101", is preceded by the code for entry 2. Letters
        // outside A to Z and a to z do not count, and an empty name counts as having no letter.
        final String text = mainName.getName();
        boolean hasLetter = false;
        final char[] textChars = text.toCharArray();
        for (int i = 0; i < textChars.length; ++i) {
            if (textChars[i] >= 'a' && textChars[i] <= 'z' || textChars[i] >= 'A' && textChars[i] <= 'Z') {
                hasLetter = true;
                break;
            }
        }
        final int numericCode;
        if (!hasLetter && (numericCode = PackedDictionary.getCode(2)) >= 0) {
            ensureCapacity(cb, cb.size + 1, true);
            cb.data[cb.size++] = numericCode;
        }
        final String fullName = mainName.getName();
        String name = fullName;
        if (fullName != null) {
            // "RT" and "HWY" prefixes are spoken as their own codes and stripped from the name
            final char[] charArray = fullName.toCharArray();
            // A prefix only matches when a non-letter follows it, so "RT 9" and "RT9" match but
            // "Rte" does not. "HWY" is only tested when "RT" fails.
            final boolean routePrefix = charArray.length > 2
                    && (charArray[0] == 'R' || charArray[0] == 'r') && (charArray[1] == 'T' || charArray[1] == 't')
                    && (charArray[2] < 'a' || charArray[2] > 'z') && (charArray[2] < 'A' || charArray[2] > 'Z');
            final boolean highwayPrefix = !routePrefix && charArray.length > 3
                    && (charArray[0] == 'H' || charArray[0] == 'h') && (charArray[1] == 'W' || charArray[1] == 'w')
                    && (charArray[2] == 'Y' || charArray[2] == 'y')
                    && (charArray[3] < 'a' || charArray[3] > 'z') && (charArray[3] < 'A' || charArray[3] > 'Z');
            if (routePrefix) {
                final int routeCode;
                if ((routeCode = PackedDictionary.getCode(7)) >= 0) {
                    ensureCapacity(cb, cb.size + 1, true);
                    cb.data[cb.size++] = routeCode;
                }
                // A digit right after "RT" is kept, so "RT9" becomes "9". Any other following
                // character is dropped, so "RT 9" also becomes "9".
                if (charArray[2] >= '0' && charArray[2] <= '9') {
                    name = new String(charArray, 2, charArray.length - 2);
                }
                else {
                    name = new String(charArray, 3, charArray.length - 3);
                }
            }
            else if (highwayPrefix) {
                final int highwayCode;
                if ((highwayCode = PackedDictionary.getCode(6)) >= 0) {
                    ensureCapacity(cb, cb.size + 1, true);
                    cb.data[cb.size++] = highwayCode;
                }
                // In the same way, "HWY1" and "HWY-1" both become "1".
                if (charArray[3] >= '0' && charArray[3] <= '9') {
                    name = new String(charArray, 3, charArray.length - 3);
                }
                else {
                    name = new String(charArray, 4, charArray.length - 4);
                }
            }
        }
        final int[] mainNameCodes;
        // A name that does not encode ends the method here, so no rank code is written.
        if ((mainNameCodes = PackedDictionary.encode(name)) == null) {
            return;
        }
        // One slot beyond the name codes is reserved for the single rank code that may follow; the
        // rank appends below do not grow the buffer themselves.
        ensureCapacity(cb, cb.size + mainNameCodes.length + 1, true);
        for (int j = 0; j < mainNameCodes.length; ++j) {
            cb.data[cb.size++] = mainNameCodes[j];
        }
        // When main and alt have different nonzero ranks but the stripped name equals alt's name,
        // main's rank is cleared. No rank code is then written, and the caller's item keeps rank 0
        // afterwards.
        if (mainName.rank != 0 && altName != null && altName.rank != 0 && mainName.rank != altName.rank && name.equals(altName.getName())) {
            mainName.rank = 0;
        }
        // Ranks 1, 2, 3 and 4 append the codes for entries 11, 10, 9 and 8, with no test for a
        // negative result. Other ranks, including the cleared 0, append nothing.
        switch (mainName.rank) {
            case 1: {
                cb.data[cb.size++] = PackedDictionary.getCode(11);
                return;
            }
            case 2: {
                cb.data[cb.size++] = PackedDictionary.getCode(10);
                return;
            }
            case 3: {
                cb.data[cb.size++] = PackedDictionary.getCode(9);
                break;
            }
            case 4: {
                cb.data[cb.size++] = PackedDictionary.getCode(8);
                return;
            }
        }
    }

    /**
     * Appends the code for dictionary entry 0 when one exists, growing data by one slot if it is
     * full. appendCodeOne and appendCodeFive follow the same steps with entries 1 and 5.
     */
    static void appendCodeZero(final CodeBuffer cb) {
        int code;
        if ((code = PackedDictionary.getCode(0)) >= 0) {
            ensureCapacity(cb, cb.size + 1, true);
            final int[] data = cb.data;
            final int size = cb.size;
            cb.size = size + 1;
            data[size] = code;
        }
    }

    /**
     * Adds a span to matcher.remaining, capped so the result is at most startCost. turnKind 5
     * picks the span first, then circular routes, then minCost, with values other than 1 to 5
     * treated as 5. Example: remaining 100 and startCost 500 give 400 for a span of 300, and give
     * 500 for a span of 450.
     */
    static int computeSegmentLength(final RouteMatcher matcher, final boolean isMultiCarriage, final boolean isCircular) {
        int span;
        if (matcher.turnKind == 5) {
            span = RouteConstants.stepCost;
        }
        else if (isCircular) {
            span = RouteConstants.defaultHeading;
        }
        else {
            switch (matcher.minCost) {
                case 1: {
                    span = RouteConstants.routeBudget;
                    break;
                }
                case 2: {
                    span = RouteConstants.reverseCost;
                    break;
                }
                case 3: {
                    span = RouteConstants.cornerRadius;
                    break;
                }
                case 4: {
                    span = RouteConstants.minSegment;
                    break;
                }
                case 5: {
                    span = RouteConstants.maxSegment;
                    break;
                }
                default: {
                    span = RouteConstants.maxSegment;
                    break;
                }
            }
        }
        if (isMultiCarriage) {
            // This is integer arithmetic, so a span of 103 becomes 128.
            span = span * 5 / 4;
        }
        // If the span reaches the remaining gap, the sum simplifies to startCost.
        if (span >= matcher.startCost - matcher.remaining) {
            return matcher.remaining + (matcher.startCost - matcher.remaining);
        }
        return matcher.remaining + span;
    }

    /**
     * turnKind 5 takes precedence over isMotorway. minCost 5 and any unlisted minCost both give
     * tunnelMax.
     */
    static int pickSpeedLimit(final RouteMatcher matcher, final boolean isMotorway) {
        int limit;
        if (matcher.turnKind == 5) {
            limit = RouteConstants.ferryMax;
        }
        else if (isMotorway) {
            limit = RouteConstants.motorwayMax;
        }
        else {
            switch (matcher.minCost) {
                case 1: {
                    limit = RouteConstants.highwayMax;
                    break;
                }
                case 2: {
                    limit = RouteConstants.tollMax;
                    break;
                }
                case 3: {
                    limit = RouteConstants.cityMax;
                    break;
                }
                case 4: {
                    limit = RouteConstants.ruralMax;
                    break;
                }
                case 5: {
                    limit = RouteConstants.tunnelMax;
                    break;
                }
                default: {
                    limit = RouteConstants.tunnelMax;
                    break;
                }
            }
        }
        return limit;
    }

    /**
     * Borrows a node from ctx and has sink load the state at node.cost into it, then derives span
     * from the rank difference between node and that state. Returns -1 when setState does not
     * return 1. The borrowed node is released before returning on both paths.
     */
    public static int computeTimeSpan(final RouteState node, final NodePool ctx, final RouteSink sink) {
        int span = -1;
        final RouteState next = ctx.acquireNode();
        if (sink.setState(node.cost, next) == 1) {
            final int rowOffset = sink.getRowOffset(node.routeKey);
            final int rankDiff;
            // If the loaded state's rank is not lower, span is priority divided by the node's
            // rank. Otherwise it is rowOffset times 1000 per rank step; for example, rowOffset 30
            // with ranks 5 and 2 gives 30 * 1000 / 3 = 10000.
            if ((rankDiff = node.rank - next.rank) <= 0) {
                span = node.priority / node.rank;
            }
            else {
                span = rowOffset * 1000 / rankDiff;
            }
        }
        ctx.releaseNode(next);
        return span;
    }

    /**
     * Kinds of 2 or less, negative kinds included, count as small. selectPreferredEntry uses this
     * to prefer id 1.
     */
    public static boolean isSmallCount(final RouteBlock node) {
        if (node.kind <= 2) {
            return true;
        }
        return false;
    }

    /**
     * minCost picks a base size: 1 or 2 give maxDistance, 3 or 4 give leftCost, and anything else
     * gives rightCost. turnKind 2 then scales it to two thirds. A special edge whose parent is
     * null or not found replaces it with detourCost.
     */
    static int computeBaseSize(final RouteMatcher matcher) {
        int size = RouteConstants.rightCost;
        switch (matcher.minCost) {
            case 1:
            case 2: {
                size = RouteConstants.maxDistance;
                break;
            }
            case 3:
            case 4: {
                size = RouteConstants.leftCost;
                break;
            }
            case 5: {
                size = RouteConstants.rightCost;
                break;
            }
        }
        if (matcher.turnKind == 2) {
            // Integer two thirds: 300 becomes 200, and 100 becomes 66.
            size = (size << 1) / 3;
        }
        if (isSpecialEdge(matcher) && (matcher.parent == null || !matcher.parent.found)) {
            size = RouteConstants.detourCost;
        }
        return size;
    }

    /**
     * Only turnKind 4 combined with turnClass 2, 3 or 4 counts as special.
     */
    static boolean isSpecialEdge(final RouteMatcher matcher) {
        boolean special = false;
        if (matcher.turnKind == 4 && (matcher.turnClass == 4 || matcher.turnClass == 3 || matcher.turnClass == 2)) {
            special = true;
        }
        return special;
    }

    /**
     * Walks linked states from node using the static scratch cursor. For each routeKey, sink fills
     * scratchList, and an item with id 1 (or else id 0) that has data sets result to the list's
     * state and ends the walk. Otherwise, while the cursor is locked, it moves to the state at its
     * cost and tries again. Returns 0 when nothing is found, or Integer.MIN_VALUE when the last
     * key is nonzero and the sink does not allow it.
     */
    static int findBestCost(final RouteState node, final RouteSink sink) {
        int result = 0;
        RouteItem item = null;
        node.copyTo(GuidanceEncoder.scratchCursor);
        int key;
        int status;
        do {
            key = GuidanceEncoder.scratchCursor.routeKey;
            if ((status = sink.updateItem(key, GuidanceEncoder.scratchList)) == 1) {
                // id 1 is checked before id 0, so id 1 wins when both have data.
                if ((item = GuidanceEncoder.scratchList.findItem(1)) != null && item.dataOffset != -1) {
                    result = ((RecordBase) GuidanceEncoder.scratchList).state;
                }
                else if ((item = GuidanceEncoder.scratchList.findItem(0)) != null && item.dataOffset != -1) {
                    result = ((RecordBase) GuidanceEncoder.scratchList).state;
                }
                // The cursor only advances when there is no usable item and it is locked. The
                // status of setState then decides whether the loop goes on.
                if ((item == null || item.dataOffset == -1) && GuidanceEncoder.scratchCursor.locked) {
                    key = GuidanceEncoder.scratchCursor.cost;
                    status = sink.setState(key, GuidanceEncoder.scratchCursor);
                }
            }
        } while (status == 1 && GuidanceEncoder.scratchCursor.locked && (item == null || item.dataOffset == -1));
        // key holds the last value given to the sink: the routeKey, or the cost used for the last
        // advance. MIN_VALUE lets callers tell a disallowed key apart from a plain miss.
        if (result == 0 && key != 0 && !sink.isAllowed(key)) {
            result = Integer.MIN_VALUE;
        }
        return result;
    }

    /**
     * Grows data to exactly need slots with no headroom, so one-code appends reallocate each time
     * the array is full. With add the old contents are copied over; without it they are dropped.
     * size is never changed here, and every caller in this class passes true.
     */
    private static void ensureCapacity(final CodeBuffer cb, final int need, final boolean add) {
        if (cb.data.length < need) {
            if (add) {
                final int[] old = cb.data;
                cb.data = new int[need];
                System.arraycopy(old, 0, cb.data, 0, old.length);
            }
            else {
                cb.data = new int[need];
            }
        }
    }

    /**
     * Appends the item's display name, then a "-qualifier" chosen by nameIndex, then a space and a
     * rank word from the string table. Nothing is added for a null item or an id of -1.
     */
    private static void appendRouteName(final RouteItem item, final StringBuffer buf) {
        if (item == null || item.id == -1) {
            return;
        }
        final String name = item.getName();
        final int id = item.id;
        String displayName = name;
        // For ids 1, 2, 4, 5, 6, 10, 11 and 12, a name made only of digits is placed in template
        // 246 in place of <target>. Names containing any other character are used as they stand.
        if (name != null && !name.equals("") && (id == 4 || id == 5 || id == 6 || id == 1 || id == 2 || id == 10 || id == 11 || id == 12)) {
            boolean allDigits = true;
            final char[] charArray;
            if ((charArray = name.toCharArray()).length <= 0) {
                allDigits = false;
            }
            int i = 0;
            while (i < charArray.length) {
                if (charArray[i] < '0' || charArray[i] > '9') {
                    allDigits = false;
                    break;
                }
                ++i;
            }
            if (allDigits) {
                displayName = StringTable.getString(246, "<target>", name);
            }
        }
        // Replacing null with an empty string stops StringBuffer.append from writing the text
        // "null".
        if (displayName == null) {
            displayName = "";
        }
        buf.append(displayName);
        String qualifier;
        // nameIndex values 0 to 53 map to fixed suffixes, and -1 or any other value adds none. For
        // example, nameIndex 22 turns "101" into "101-BYP". Indexes 39 and 45 both give "VAR".
        switch (item.nameIndex) {
        	default: {
        		qualifier = null;
        		break;
        	}
            case -1: {
                qualifier = null;
                break;
            }
            case 0: {
                qualifier = "Toll";
                break;
            }
            case 1: {
                qualifier = "Alt";
                break;
            }
            case 2: {
                qualifier = "N";
                break;
            }
            case 3: {
                qualifier = "S";
                break;
            }
            case 4: {
                qualifier = "E";
                break;
            }
            case 5: {
                qualifier = "W";
                break;
            }
            case 6: {
                qualifier = "WE";
                break;
            }
            case 7: {
                qualifier = "WS";
                break;
            }
            case 8: {
                qualifier = "WN";
                break;
            }
            case 9: {
                qualifier = "EW";
                break;
            }
            case 10: {
                qualifier = "ES";
                break;
            }
            case 11: {
                qualifier = "EN";
                break;
            }
            case 12: {
                qualifier = "NE";
                break;
            }
            case 13: {
                qualifier = "NW";
                break;
            }
            case 14: {
                qualifier = "NS";
                break;
            }
            case 15: {
                qualifier = "SE";
                break;
            }
            case 16: {
                qualifier = "SW";
                break;
            }
            case 17: {
                qualifier = "SN";
                break;
            }
            case 18: {
                qualifier = "Spur";
                break;
            }
            case 19: {
                qualifier = "BR";
                break;
            }
            case 20: {
                qualifier = "BL";
                break;
            }
            case 21: {
                qualifier = "Loop";
                break;
            }
            case 22: {
                qualifier = "BYP";
                break;
            }
            case 23: {
                qualifier = "Truck";
                break;
            }
            case 24: {
                qualifier = "EXP";
                break;
            }
            case 25: {
                qualifier = "CONN";
                break;
            }
            case 26: {
                qualifier = "Local";
                break;
            }
            case 27: {
                qualifier = "HOV";
                break;
            }
            case 28: {
                qualifier = "Scenic";
                break;
            }
            case 29: {
                qualifier = "Bus";
                break;
            }
            case 30: {
                qualifier = "TPKE";
                break;
            }
            case 31: {
                qualifier = "Link";
                break;
            }
            case 32: {
                qualifier = "JCT";
                break;
            }
            case 33: {
                qualifier = "EXT";
                break;
            }
            case 34: {
                qualifier = "Cutoff";
                break;
            }
            case 35: {
                qualifier = "Collectors";
                break;
            }
            case 36: {
                qualifier = "Access RD";
                break;
            }
            case 37: {
                qualifier = "Railroad";
                break;
            }
            case 38: {
                qualifier = "DIR";
                break;
            }
            case 39: {
                qualifier = "VAR";
                break;
            }
            case 40: {
                qualifier = "BIS";
                break;
            }
            case 41: {
                qualifier = "QUARTER";
                break;
            }
            case 42: {
                qualifier = "TER";
                break;
            }
            case 43: {
                qualifier = "RAC";
                break;
            }
            case 44: {
                qualifier = "RACCORDO";
                break;
            }
            case 45: {
                qualifier = "VAR";
                break;
            }
            case 46: {
                qualifier = "APPIA";
                break;
            }
            case 47: {
                qualifier = "II TRONCO";
                break;
            }
            case 48: {
                qualifier = "II TRATTO";
                break;
            }
            case 49: {
                qualifier = "MOTORWAY";
                break;
            }
            case 50: {
                qualifier = "CIRCULAR";
                break;
            }
            case 51: {
                qualifier = "RING";
                break;
            }
            case 52: {
                qualifier = "COSTA";
                break;
            }
            case 53: {
                qualifier = "NEU";
                break;
            }

        }
        if (qualifier != null) {
            buf.append("-");
            buf.append(qualifier);
        }
        // Ranks 1, 2, 3 and 4 add a space and strings 218, 222, 224 and 220 respectively, and only
        // when that string is non-empty. Rank 0 and all other ranks add nothing.
        switch (item.rank) {
            default: {
                return;
            }
            case 0: {
                return;
            }
            case 1: {
                final String text;
                if ((text = StringTable.getString(218)) != null && text.length() > 0) {
                    buf.append(" ");
                    buf.append(text);
                    return;
                }
                return;
            }
            case 4: {
                final String text;
                if ((text = StringTable.getString(220)) != null && text.length() > 0) {
                    buf.append(" ");
                    buf.append(text);
                    return;
                }
                return;
            }
            case 2: {
                final String text;
                if ((text = StringTable.getString(222)) != null && text.length() > 0) {
                    buf.append(" ");
                    buf.append(text);
                    return;
                }
                return;
            }
            case 3: {
                final String text;
                if ((text = StringTable.getString(224)) != null && text.length() > 0) {
                    buf.append(" ");
                    buf.append(text);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Public form of the same one-code append, for dictionary entry 5.
     */
    public static void appendCodeFive(final CodeBuffer cb) {
        int code;
        if ((code = PackedDictionary.getCode(5)) >= 0) {
            ensureCapacity(cb, cb.size + 1, true);
            final int[] data = cb.data;
            final int size = cb.size;
            cb.size = size + 1;
            data[size] = code;
        }
    }

    /**
     * Writes the separator code for entry 1. writeInstructionBytes uses it in place of code 0 for
     * position 4 with sameSign.
     */
    private static void appendCodeOne(final CodeBuffer cb) {
        int code;
        if ((code = PackedDictionary.getCode(1)) >= 0) {
            ensureCapacity(cb, cb.size + 1, true);
            final int[] data = cb.data;
            final int size = cb.size;
            cb.size = size + 1;
            data[size] = code;
        }
    }

    /**
     * Returns baseWeight plus the weights of the first codes entries, clamped to the buffer size.
     * Non-kind-2 buffers give 0, not baseWeight.
     */
    private static int sumLaneWeights(final CodeBuffer buffer, final int codes, final Session session, final int baseWeight) {
        if (buffer.kind != 2) {
            return 0;
        }
        int total = baseWeight;
        // Example: codes 1 on a 3-code buffer sums baseWeight and the weight of data[0] only. An
        // empty kind 2 buffer returns baseWeight.
        int end = codes;
        if (end > buffer.size) {
            end = buffer.size;
        }
        int j = 0;
        while (j < end) {
            total += session.weightOf(buffer.data[j]);
            ++j;
        }
        return total;
    }

    /**
     * Returns where the buffer's announcement window ends. It starts at limit - 10. A kind 2
     * buffer with a set upper bound and announce position first tries the pulled-back bound, then
     * an estimate from announcePosition, a speed margin and the lane weight. The result is then
     * floored near position and capped at limit.
     */
    public static int computeLimitPosition(final CodeBuffer buffer, final int speed, final Session session, final int baseWeight, final boolean isTwoLane) {
        int position = buffer.limit - 10;
        if (isTwoLane) {
            // The two-lane result is returned before the floor and cap below, so it may lie closer
            // than 40 to position.
            if ((position = buffer.position + RouteConstants.defaultHeading) > buffer.limit) {
                position = buffer.limit;
            }
            return position;
        }
        // The margin is a tenth of speed, at least 20. speed of 150 gives 20, and speed of 500 gives 50.
        int margin = speed * 1 / 10;
        if (20 > margin) {
            margin = 20;
        }
        // An upperBound of Integer.MAX_VALUE and an announcePosition of -1 both mean unset, and
        // either one skips this block.
        if (buffer.upperBound < Integer.MAX_VALUE && buffer.kind == 2 && buffer.announcePosition != -1) {
            int ceilingPos = buffer.upperBound;
            // The upper bound is pulled back 5 when it lies within 50 of position and 10 otherwise.
            if (ceilingPos - buffer.position <= 50) {
                ceilingPos -= 5;
            }
            else {
                ceilingPos -= 10;
            }
            // firstWeight counts baseWeight and the first stored code only.
            final int firstWeight = sumLaneWeights(buffer, 1, session, baseWeight);
            // Weights are scaled by speed over 10000. Weight 2500 with speed 400 adds 100 to announcePosition plus
            // margin.
            if (buffer.announcePosition + margin + firstWeight * speed / 10000 <= ceilingPos) {
                position = ceilingPos;
            }
            else {
                // The fallback uses the buffer's stored weight. If the code for entry 3 appears in
                // data, it uses the summed weight of the codes before it instead; for example,
                // that code at index 2 sums baseWeight, data[0] and data[1].
                int weight = buffer.weight;
                int costIndex = -1;
                final int compressKey;
                if ((compressKey = PackedDictionary.getCode(3)) >= 0) {
                    for (int k = 0; k < buffer.size; ++k) {
                        if (buffer.data[k] == compressKey) {
                            costIndex = k;
                            break;
                        }
                    }
                }
                if (costIndex != -1) {
                    weight = sumLaneWeights(buffer, costIndex, session, baseWeight);
                }
                final int candidate = buffer.announcePosition + margin + weight * speed / 10000;
                // A candidate at or past limit is not used, and position keeps limit - 10.
                if (candidate < buffer.limit) {
                    position = candidate;
                }
            }
        }
        // Positions closer than 40 to position are set to position + 37. The cap below runs after this, so
        // limit wins when the two conflict.
        if (position - buffer.position < 40) {
            position = buffer.position + 37;
        }
        // Example: position 100 and limit 120 start at 110, which is under 40 ahead, so it becomes
        // 137; that exceeds limit, so the result is 117.
        if (position > buffer.limit) {
            position = buffer.limit - 3;
        }
        return position;
    }

    /**
     * Takes the larger of a distance-based floor and an announce-based rate. It moves the result
     * out by 50 when it is near position and a lower bound is set, then caps it with
     * computeLimitPosition called with the same arguments.
     */
    public static int computeMinPosition(final CodeBuffer buffer, final int speed, final Session session, final int baseWeight, final boolean isTwoLane) {
        int extra = 0;
        if (buffer.kind == 2 && buffer.weight != -1) {
            // The weight adds speed × weight / 10000 past distance. For example, distance 100, weight 2000
            // and speed 500 give 200.
            extra = speed * buffer.weight / 10000;
        }
        // With the existing example, distance 100 and extra 200 give fromFloor 300.
        final int fromFloor = buffer.distance + extra;
        int fromRate = 0;
        if (buffer.announceValue != -1) {
            // An announce value of -1 means unset and contributes 0 to the maximum below.
            fromRate = buffer.announceValue * speed / 10000 + buffer.announcePosition;
        }
        // For example, announceValue 5000, speed 400 and announcePosition 50 give a fromRate of
        // 250, so fromFloor 300 is kept.
        int position = fromFloor > fromRate ? fromFloor : fromRate;
        // A lower bound that is set pushes positions within 50 of position out by 50.
        if (buffer.lowerBound != Integer.MIN_VALUE && position - buffer.position <= 50) {
            position += 50;
        }
        final int limit = computeLimitPosition(buffer, speed, session, baseWeight, isTwoLane);
        if (position > limit) {
            position = limit;
        }
        return position;
    }

    /**
     * Returns a maximum based on lowerBound. For a kind 2 buffer with a set bound and pos at least
     * 40 ahead of position, the bound is raised to the announce estimate when that is larger. It
     * then falls back to lowerBound + 3 if pos is too close, and is capped at limit. When pos is
     * already under 40 ahead of position, lowerBound + 3 is returned without the limit cap.
     */
    public static int computeMaxPosition(final CodeBuffer buffer, final int speed, final int pos, final Session session, final int baseWeight, final boolean isTwoLane) {
        int position = buffer.lowerBound;
        // Two-lane and non-kind-2 buffers return lowerBound unchanged, including MIN_VALUE.
        if (isTwoLane) {
            return position;
        }
        if (buffer.kind == 2) {
            if (buffer.lowerBound == Integer.MIN_VALUE) {
                position = buffer.lowerBound;
            }
            else if (pos - buffer.position < 40) {
                position = buffer.lowerBound + 3;
            }
            else {
                // Same margin rule as computeLimitPosition: a tenth of speed, at least 20.
                int margin = speed / 10;
                if (20 > margin) {
                    margin = 20;
                }
                final int firstWeight = sumLaneWeights(buffer, 1, session, baseWeight);
                final int candidate;
                // Example: announcePosition 200, speed 300 (margin 30) and firstWeight 1000
                // (adding 30) give 260, which replaces a lowerBound of 240.
                if ((candidate = buffer.announcePosition + margin + firstWeight * speed / 10000) > position || position == Integer.MIN_VALUE) {
                    position = candidate;
                }
                // If the raised maximum leaves pos less than 40 ahead, it falls back to lowerBound + 3
                // before the limit cap.
                if (pos - position < 40) {
                    position = buffer.lowerBound + 3;
                }
                if (position > buffer.limit) {
                    position = buffer.limit;
                }
            }
        }
        return position;
    }

    /**
     * For each kind 2 buffer, stores baseWeight plus the session weight of every stored code as
     * its weight, and adds that total to announceValue when it is set. Buffers of other kinds are
     * left untouched.
     */
    public static void applyWeights(final CodeBufferSet set, final Session session, final int baseWeight) {
        for (int i = 0; i < set.bufferCount; ++i) {
            if (set.buffers[i].kind == 2) {
                int total = baseWeight;
                for (int j = 0; j < set.buffers[i].size; ++j) {
                    final int code = set.buffers[i].data[j];
                    // With a null session each kind 2 buffer's weight becomes just baseWeight.
                    if (session != null) {
                        total += session.weightOf(code);
                    }
                }
                set.buffers[i].weight = total;
                // announceValue accumulates the total on every call, so calling this twice on the same set
                // adds the weight twice. Weight itself is simply replaced.
                if (set.buffers[i].announceValue != -1) {
                    set.buffers[i].announceValue += total;
                }
            }
        }
    }

    /**
     * Damps changes only for status 1 or 4, and only when value differs from lastValue and the two
     * are not both zero. Steps of 3 or less keep lastValue, and larger steps give the rounded
     * midpoint. s is not updated, so the caller must store the result as the new lastValue.
     */
    public static int smoothValue(final LineState s, final int value) {
        int result = value;
        if ((s.status == 1 || s.status == 4) && (s.lastValue != 0 || value != 0) && s.lastValue != value) {
            final int diff;
            if ((diff = value - s.lastValue) >= -3 && diff <= 3) {
                result = s.lastValue;
            }
            else {
                // Multiplying by 10, adding 10 and dividing by 10 adds 1 before halving, so
                // non-negative halves round up. lastValue 10 and value 21 give 16, and 10 and 20
                // give 15.
                result = ((s.lastValue + value) * 10 + 10) / 10 / 2;
            }
        }
        return result;
    }

    /**
     * Clears valid on earlier buffers of target's kind that target supersedes. It never sets a
     * flag back to true.
     */
    public static void clearDuplicateFlags(final CodeBufferSet set, final CodeBuffer target) {
        // Only buffers before target are examined; if target is not in the set, every buffer is.
        for (int i = 0; i < set.bufferCount && set.buffers[i] != target; ++i) {
            if (set.buffers[i].kind == target.kind) {
                if (target.kind == 2) {
                    // Kind 2 buffers are superseded by group. Other types are superseded when an
                    // earlier buffer has a higher distance.
                    if (target.group == set.buffers[i].group) {
                        set.buffers[i].valid = false;
                    }
                }
                else if (set.buffers[i].distance > target.distance) {
                    set.buffers[i].valid = false;
                }
            }
        }
    }

    /**
     * Maps codes to a maneuver group and direction, picks a variant from distance and whether from
     * is non-empty, and fills the direction template. Note that from fills <next street> and to
     * fills <current street>. Codes outside 0 to 31 leave the indexes at -1 and return "".
     */
    public static String buildDirectionText(final int codes, final int distance, final String from, final String to, final int imperial) {
        int typeIndex = -1;
        int directionIndex = -1;
        switch (codes) {
            case 0: {
                typeIndex = 0;
                directionIndex = 2;
                break;
            }
            case 1: {
                typeIndex = 0;
                directionIndex = 0;
                break;
            }
            case 2: {
                typeIndex = 0;
                directionIndex = 1;
                break;
            }
            case 3: {
                typeIndex = 1;
                directionIndex = 0;
                break;
            }
            case 4: {
                typeIndex = 1;
                directionIndex = 1;
                break;
            }
            case 5:
            case 6:
            case 7: {
                typeIndex = 6;
                directionIndex = 0;
                break;
            }
            case 8: {
                typeIndex = 6;
                directionIndex = 2;
                break;
            }
            case 9:
            case 10:
            case 11: {
                typeIndex = 6;
                directionIndex = 1;
                break;
            }
            case 12: {
                typeIndex = 6;
                directionIndex = 2;
                break;
            }
            case 13:
            case 14:
            case 15: {
                typeIndex = 6;
                directionIndex = 1;
                break;
            }
            case 16: {
                typeIndex = 6;
                directionIndex = 2;
                break;
            }
            case 17:
            case 18:
            case 19:
            case 20: {
                typeIndex = 6;
                directionIndex = 0;
                break;
            }
            case 21: {
                typeIndex = 0;
                directionIndex = 1;
                break;
            }
            case 22: {
                typeIndex = 0;
                directionIndex = 0;
                break;
            }
            case 23: {
                typeIndex = 7;
                directionIndex = 2;
                break;
            }
            case 24: {
                typeIndex = 1;
                directionIndex = 0;
                break;
            }
            case 25: {
                typeIndex = 1;
                directionIndex = 1;
                break;
            }
            case 26: {
                typeIndex = 1;
                directionIndex = 0;
                break;
            }
            case 27: {
                typeIndex = 1;
                directionIndex = 1;
                break;
            }
            case 28: {
                typeIndex = 5;
                directionIndex = 0;
                break;
            }
            case 29: {
                typeIndex = 5;
                directionIndex = 1;
                break;
            }
            case 30: {
                typeIndex = 1;
                directionIndex = 0;
                break;
            }
            case 31: {
                typeIndex = 1;
                directionIndex = 1;
                break;
            }
        }
        // far means more than defaultHeading away. The variant is 1 or 3 when far and 4 or 5 when
        // near, so variants 0 and 2 are never chosen here.
        final boolean far = distance > RouteConstants.defaultHeading;
        final boolean hasNext = from != null && from.length() != 0;
        int variant;
        if (far) {
            if (hasNext) {
                variant = 1;
            }
            else {
                variant = 3;
            }
        }
        else if (hasNext) {
            variant = 4;
        }
        else {
            variant = 5;
        }
        String format = "";
        if (typeIndex != -1 && directionIndex != -1 && variant != -1) {
            // (distance + 5) / 10 * 10 rounds to the nearest ten: 234 gives 230, and 235 gives
            // 240. imperial 0 passes true as the first argument.
            final String formatDistance = DistanceFormat.formatDistance(imperial == 0, (distance + 5) / 10 * 10, (byte)1, '\0', false);
            // The distance is filled in by getString first, then the current street, then the next
            // street.
            format = StringTable.replace(StringTable.replace(StringTable.getString(instructionCodes[1][typeIndex][directionIndex][variant], "<distance>", formatDistance), "<current street>", to), "<next street>", from);
        }
        return format;
    }

    /**
     * Builds exit text from the [0] half of the table in the same way. Here all four far
     * combinations of the two street names get their own variant, the distance is passed
     * unrounded, and a positive exitNumber fills <num exit> from the string table.
     */
    public static String buildExitText(final int pos, final int distance, final String nextStreet, final String currentStreet, final int exitNumber, final int imperial) {
        int typeIndex = -1;
        int directionIndex = -1;
        // Positions 5 through 20 all share group 6, direction 2. Positions outside 0 to 31 return
        // "".
        switch (pos) {
            case 0: {
                typeIndex = 1;
                directionIndex = 2;
                break;
            }
            case 1: {
                typeIndex = 0;
                directionIndex = 0;
                break;
            }
            case 2: {
                typeIndex = 0;
                directionIndex = 1;
                break;
            }
            case 3: {
                typeIndex = 2;
                directionIndex = 0;
                break;
            }
            case 4: {
                typeIndex = 2;
                directionIndex = 1;
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20: {
                typeIndex = 6;
                directionIndex = 2;
                break;
            }
            case 21: {
                typeIndex = 0;
                directionIndex = 1;
                break;
            }
            case 22: {
                typeIndex = 0;
                directionIndex = 0;
                break;
            }
            case 23: {
                typeIndex = 7;
                directionIndex = 2;
                break;
            }
            case 24: {
                typeIndex = 4;
                directionIndex = 0;
                break;
            }
            case 25: {
                typeIndex = 4;
                directionIndex = 1;
                break;
            }
            case 26: {
                typeIndex = 2;
                directionIndex = 0;
                break;
            }
            case 27: {
                typeIndex = 2;
                directionIndex = 1;
                break;
            }
            case 28: {
                typeIndex = 5;
                directionIndex = 0;
                break;
            }
            case 29: {
                typeIndex = 5;
                directionIndex = 1;
                break;
            }
            case 30: {
                typeIndex = 3;
                directionIndex = 0;
                break;
            }
            case 31: {
                typeIndex = 3;
                directionIndex = 1;
                break;
            }
        }
        final boolean far = distance > RouteConstants.defaultHeading;
        // hasCurrent is the current street and hasNext the next street. Only far distances distinguish all four
        // combinations, and near ones depend on the next street alone.
        final boolean hasCurrent = currentStreet != null && currentStreet.length() != 0;
        final boolean hasNext = nextStreet != null && nextStreet.length() != 0;
        int variant;
        if (far) {
            if (hasNext) {
                if (hasCurrent) {
                    variant = 0;
                }
                else {
                    variant = 1;
                }
            }
            else if (hasCurrent) {
                variant = 2;
            }
            else {
                variant = 3;
            }
        }
        else if (hasNext) {
            variant = 4;
        }
        else {
            variant = 5;
        }
        String text = "";
        if (typeIndex != -1 && directionIndex != -1 && variant != -1) {
            final String formatDistance = DistanceFormat.formatDistance(imperial == 0, distance, (byte)1, '\0', false);
            text = StringTable.replace(StringTable.replace(StringTable.getString(instructionCodes[0][typeIndex][directionIndex][variant], "<distance>", formatDistance), "<current street>", currentStreet), "<next street>", nextStreet);
            if (exitNumber > 0) {
                // The exit number picks string exitNumber + 498, so exit 1 reads string 499 and
                // exit 2 reads string 500.
                text = StringTable.replace(text, "<num exit>", StringTable.getString(exitNumber + 499 - 1));
            }
        }
        return text;
    }

    static {
        // Runs after the field initialisers and the first static block, replacing both scratch
        // objects with new ones before any method can use them.
        GuidanceEncoder.scratchCursor = new RouteState();
        GuidanceEncoder.scratchList = new RouteBlock();
    }
}
