/*
 * Parses a binary style record and applies or looks up its properties. load reads a flag byte,
 * then an offset and a property mask for each present data source (up to four), then an optional
 * table of custom key/value pairs grouped by value type, which getValue searches. applyTo and
 * lookupValue later call reset on a stream, skip to a source's offset and walk the stored
 * properties in a fixed bit order, reading the wanted ones and skipping the rest. Offsets are
 * therefore counted from the position reset returns to, and every reader must keep the same
 * property order. readBorder and mp_init turn border data into Border objects, including
 * nine-slice frames.
 */
package app.ui.layout;

import app.ui.widget.FontBase;
import app.ui.widget.ToolkitImage;
import app.ui.widget.style.Border;
import app.ui.widget.style.Style;
import app.text.font.BitmapFontBase;
import app.ui.frame.NineSliceFrame;
import app.screen.SkinRenderer;
import java.io.DataInputStream;
import java.io.IOException;
import app.lookup.BitmapCache;

/**
 * Parses style assets.
 */
final public class StyleSpec {

    /**
     * Used only in the error message printed by applyTo.
     */
    private String styleName;

    /**
     * Bit i set means data source i has an offset and a mask in the header.
     */
    private byte flags;

    /**
     * Per data source, the set of stored properties: 0x01 width, 0x02 height and so on up to 0x800
     * clipping, in the order the bytes appear.
     */
    public int[] masks;

    /**
     * Byte position of each source's property data, skipped after reset; sources absent from flags
     * stay 0.
     */
    private int[] offsets;

    /**
     * Custom keys, parallel to values and filled by readCustomValue.
     */
    private String keys[];

    private Object values[];

    /**
     * The four slots cap the header at four data sources; absent sources keep mask 0, so every
     * lookup in them finds nothing.
     */
    public StyleSpec(String name) {
        this.styleName = name;
        offsets = new int[4];
        masks = new int[4];
    }

    public final void load(DataInputStream dis) throws IOException {
        flags = dis.readByte();
        // reads data offset and property mask of every present data source
        for (int i = 0; i < offsets.length; i++) {
            byte bit;
            // Example: flags 0b0101 reads offset and mask for sources 0 and 2, while sources 1 and
            // 3 keep offset 0 and mask 0.
            if ((flags & (bit = (byte) (1 << i))) != 0) {
                offsets[i] = dis.readInt();
                masks[i] = dis.readInt();
            }
        }

        int customSize;
        // A count of zero or less ends the load with no custom table, so keys stays null and
        // getValue returns null for every key.
        if ((customSize = dis.readInt()) <= 0)
            return;
        if (keys == null) {
            keys = new String[customSize];
            values = new Object[customSize];
        }
        // Bit t of this byte means a group of values of type propertyTypes[t] follows; groups are
        // read in ascending type order.
        typeMask = dis.readByte();
        int index = 0;
        for (int type = 0; typeMask != 0 && type < propertyTypes.length; type++) {
            if ((typeMask & (byte) (1 << type)) == 0)
                continue;
            // The index is carried across groups, so all groups fill one flat pair of arrays.
            index = readCustomValue(dis, index, type);
        }
    }

    /**
     * Reads one group: a count, then that many key/value pairs whose encoding depends on type, and
     * returns the next free index. Example: groups of 2 and 3 pairs fill indexes 0 to 1 and then 2
     * to 4, returning 5.
     */
    private int readCustomValue(DataInputStream dis, int index, int type)
    throws IOException {
        int size = dis.readInt();
        for (int i = 0; i < size; i++) {
            String key = dis.readUTF();
            Object value;
            switch (type) {
            case 0:
                value = dis.readUTF();
                break;
            case 1:
                value = new Boolean(dis.readBoolean());
                break;
            // Types 2 and 4 share the same encoding and are both stored as Integer.
            case 2: // friendly value
            case 4: //  color description
                value = new Integer(dis.readInt());
                break;
            case 3:
                // The int array is length-prefixed: an int count followed by that many ints.
                int[] v = new int[dis.readInt()];
                for (int r = 0; r < v.length; r++)
                    v[r] = dis.readInt();
                value = v;
                break;
            case 5: // font
                // Type 5 yields a FontBase, either a named bitmap font or one built from three
                // bytes.
                value = StyleSpec.readColor(dis, true);
                break;
            // Type 6 is stored as a plain string, like type 0.
            case 6:
                value = dis.readUTF();
                break;
            // An unknown type aborts the whole load with an IOException.
            default:
                throw new IOException("Not supported type. Look at StyleProperty.java for supported extension!");
            }
            keys[index] = key;
            values[index] = value;
            index++;
        }
        return index;
    }

    // mask used to recognize avaiable custom style items
    private byte typeMask;

    /**
     * list of supported custom style value types.
     */
    final static public String[] propertyTypes = 
    { "txt", "bool", "int", "intArr", "color", "xFont", "extends" };

    /**
     * Linear search over the custom keys; with duplicate keys the first match wins, and a missing
     * key or missing table gives null.
     */
    public final Object getValue(String key) {
        for (int i = 0, size = (keys != null ? keys.length : 0); i < size; i++)
            if (keys[i].equals(key))
                return values[i];
        return null;
    }

    /**
     * A leading boolean picks a named bitmap font (UTF name) or three bytes for FontBase.create.
     * With load false the same bytes are still consumed and null is returned, which keeps the
     * stream aligned for the next property.
     */
    private static FontBase readColor(DataInputStream dis, boolean load)
    throws IOException {
        FontBase color = null;
        if (dis.readBoolean()) {
            String name = dis.readUTF();
            if (load) {
                color = BitmapFontBase.getFont(name);
            }
        } else {
            if (load) {
                color = FontBase.create(dis.readByte(), dis.readByte(),
                        dis.readByte());
            } else {
                dis.skipBytes(3);
            }
        }
        return color;
    }

    /**
     * Reads a type byte, then type-specific data. For types 1 to 6 a boolean picks the factory
     * defaults (true) or explicit byte and int arguments (false). Types other than 0 to 6 and 8
     * throw an IOException.
     */
    private Border readBorder(DataInputStream dis) throws IOException {
        byte type = dis.readByte();
        Border border;
        boolean embed;
        switch (type) {
        case 0:
            border = Border.createEmpty();
            break;
        case 1:
            if ((embed = dis.readBoolean()))
                border = Border.createLine(dis.readByte());
            else
                border = Border.createLine(dis.readByte(), dis.readInt());
            break;
        case 2:
            if ((embed = dis.readBoolean()))
                border = Border.createRound(dis.readByte(), dis.readByte());
            else
                border = Border.createRound(dis.readByte(), dis.readByte(),
                        dis.readInt());
            break;
        case 3:
            if ((embed = dis.readBoolean()))
                border = Border.createEtchedLowered();
            else
                border = Border.createEtchedLowered(dis.readInt(), dis.readInt());
            break;
        case 4:
            if ((embed = dis.readBoolean()))
                border = Border.createEtchedRaised();
            else
                border = Border.createEtchedRaised(dis.readInt(), dis.readInt());
            break;
        case 5:
            if ((embed = dis.readBoolean()))
                border = Border.createBevelLowered();
            else
                border = Border.createBevelLowered(dis.readInt(), dis.readInt(), dis.readInt(),
                        dis.readInt());
            break;
        case 6:
            if ((embed = dis.readBoolean()))
                border = Border.createBevelRaised();
            else
                border = Border.createBevelRaised(dis.readInt(), dis.readInt(), dis.readInt(),
                        dis.readInt());
            break;
        case 8:
            // Image border layout: a mode byte, a slice count byte, then that many UTF slice
            // names.
            byte mode = dis.readByte();
            String[] slices = new String[dis.readByte()];
            for (int i = 0; i < slices.length; i++) {
                slices[i] = dis.readUTF();
            }
            ToolkitImage[] links = new ToolkitImage[slices.length];
            for (int i = 0; i < links.length; i++) {
                // Empty names leave a null image in that slot.
                if (slices[i] != null && slices[i].length() > 0)
                    links[i] = BitmapCache.loadBitmap(slices[i]);
            }

            // The slice count picks the factory: 2 or 3 images give a three-image border (null
            // third for 2), 8 give a nine-argument border with a null last image, 9 or 13 build a
            // NineSliceFrame, and any other count passes the first nine images.
            switch (links.length) {
            case 2:
                border = Border.createImageBorder(links[0], links[1], null);
                break;
            case 3:
                border = Border.createImageBorder(links[0], links[1], links[2]);
                break;
            case 8:
                border = Border.createImageBorder(links[0], links[1], links[2],
                        links[3], links[4], links[5], links[6],
                        links[7], null);
                break;
            case 9:
            case 13:
                NineSliceFrame nf = new NineSliceFrame(slices);
                // mp_init may clear links[8] after deriving a fill color, and the frame keeps that
                // same array as its slices.
                mp_init(nf, slices, links);
                nf.mode = mode;
                nf.slices = links;
                //left-right is reversed
                if ((nf.mode & 1) != 0
                        && SkinRenderer.getInstance().isRightToLeft()) {
                    // mirror the slices horizontally
                    ToolkitImage priv = nf.slices[4];
                    // Swapping the pairs 4/5, 2/3 and 6/7, plus 11/12 when there are 13 slices,
                    // exchanges the left and right images.
                    nf.slices[4] = nf.slices[5];
                    nf.slices[5] = priv;

                    priv = nf.slices[2];
                    nf.slices[2] = nf.slices[3];
                    nf.slices[3] = priv;

                    priv = nf.slices[6];
                    nf.slices[6] = nf.slices[7];
                    nf.slices[7] = priv;
                    if (nf.slices.length > 9) {
                        priv = nf.slices[11];
                        nf.slices[11] = nf.slices[12];
                        nf.slices[12] = priv;
                    }
                }
                border = nf;
                break;
            default:
                border = Border.createImageBorder(links[0], links[1],
                        links[2], links[3], links[4], links[5], links[6],
                        links[7], links[8]);
            }
            break;
        default:
            throw new IOException("Cannot create border type: " + type + ". ");
        }
        return border;
    }

    // takes the fill color from a "color=" hint in the center slice name,
    // or from the center image when it is fully opaque
    private static void mp_init(NineSliceFrame nf, String[] names, ToolkitImage[] links) {
        // First branch: no center image was loaded, but its name is present. The hex digits after
        // "color=" become the fill color. Example: "color=FF8800" parses as 0xFF8800. Any trailing
        // text makes the parse fail, which is ignored and leaves fillColor at -1.
        if (nf.fillColor == -1 && links[8] == null
                && names.length >= 9 && names[8] != null
                && names[8].length() > 0) {
            try {
                String controlTxt = names[8];
                int first = 0;
                if ((first = controlTxt.indexOf("color=")) >= 0)
                    nf.fillColor = Integer.parseInt(controlTxt.substring(first
                            + "color=".length()), 16);
            } catch (NumberFormatException nfe) {
            }
        } else if (nf.fillColor == -1 && links[8] != null) {
            // The color is only taken from the image when all of the first nine slices loaded.
            boolean uniColor = true;
            for (int i = 0; uniColor && i < 9; i++)
                uniColor &= (links[i] != null);
            if (uniColor) {
                int[] raw;
                int argb, a;
                // Uses the first entry of the center image's getRGB() array. If its alpha is 0xFF,
                // that RGB becomes the fill color and the center image is dropped. Example:
                // 0xFF336699 gives a = 0xFF and fillColor 0x336699.
                if ((a = (argb = (raw = links[8].getRGB())[0]) >>> 24) == 0xFF) {
                    nf.fillColor = argb & 0x00FFFFFF;
                    links[8] = null;
                }
            }
        }

        // Images are set last, so a center slice cleared above is not passed on.
        nf.setImages(links);
    }

    /**
     * Looks up property bit valueIndex in the given source and falls back to source 0 when that
     * source does not store it. Example: source 2 lacks margin (bit 3) and masks[0] has it, so the
     * margin comes from source 0. Returns null when neither has it.
     */
    final Object lookupValue(DataInputStream dis, int dataSource,
            int valueIndex) {
        Object ret = null;
        if ((masks[dataSource] & (1 << valueIndex)) != 0) {
            ret = readValue(dis, dataSource, valueIndex);
        } else if (dataSource != 0 && (masks[0] & (1 << valueIndex)) != 0) {
            ret = readValue(dis, 0, valueIndex);
        }
        return ret;
    }

    /**
     * Walks the source's properties in bit order, skipping every stored property before
     * valueIndex, and returns the one asked for. Width and height come back as Integer, position
     * and orientation as Byte, margin, padding and clipping as int[4], and the border as a Border.
     */
    private Object readValue(DataInputStream dis, int dataSource,
            int valueIndex) {
        int[] vals;
        Object value = null;
        try {
            dis.reset();
            dis.skipBytes(offsets[dataSource]);
            int mask = masks[dataSource];

            // width
            if ((mask & 0x01) != 0) {
                switch (valueIndex) {
                case 0:
                    return new Integer(dis.readInt());
                default:
                    dis.skipBytes(4);
                }
            }

            // height
            if ((mask & 0x02) != 0) {
                switch (valueIndex) {
                case 1:
                    return new Integer(dis.readInt());
                default:
                    dis.skipBytes(4);
                }
            }

            // position
            if ((mask & 0x04) != 0) {
                switch (valueIndex) {
                case 2:
                    return new Byte(dis.readByte());
                default:
                    dis.skipBytes(1);
                }
            }

            // margin
            if ((mask & 0x08) != 0) {
                switch (valueIndex) {
                case 3:
                    vals = new int[4];
                    vals[0] = dis.readInt();
                    vals[1] = dis.readInt();
                    vals[2] = dis.readInt();
                    vals[3] = dis.readInt();
                    return vals;
                default:
                    dis.skipBytes(4 * 4);
                }
            }

            // padding
            if ((mask & 0x10) != 0) {
                switch (valueIndex) {
                case 4:
                    vals = new int[4];
                    vals[0] = dis.readInt();
                    vals[1] = dis.readInt();
                    vals[2] = dis.readInt();
                    vals[3] = dis.readInt();
                    return vals;
                default:
                    dis.skipBytes(4 * 4);
                }
            }

            // font
            if ((mask & 0x20) != 0) {
                switch (valueIndex) {
                case 5:
                    return StyleSpec.readColor(dis, true);
                default:
                    StyleSpec.readColor(dis, false);
                }
            }

            // border
            if ((mask & 0x40) != 0) {
                switch (valueIndex) {
                case 6:
                    return readBorder(dis);
                default:
                    // A border has no fixed length, so it is fully parsed just to advance past it;
                    // this can load bitmaps.
                    readBorder(dis);
                }
            }

            // skin image
            if ((mask & 0x80) != 0) {
                // The name is read whether or not it is wanted, because its length is only known
                // by reading it; the bitmap is fetched with getBitmap here, while applyTo uses
                // loadBitmap.
                String slice = dis.readUTF();
                switch (valueIndex) {
                case 7:
                    if (slice != null)
                        return BitmapCache.getBitmap(slice);
                }
            }

            // font image
            if ((mask & 0x100) != 0) {
                String font = dis.readUTF();
                switch (valueIndex) {
                case 8:
                    if (font != null)
                        return BitmapCache.getBitmap(font);
                }
            }

            // mode
            if ((mask & 0x200) != 0) {
                switch (valueIndex) {
                case 9:
                    // The mode byte is returned as an Integer, unlike position and orientation.
                    return new Integer(dis.readByte());
                default:
                    dis.skipBytes(1);
                }
            }

            // orientation
            if ((mask & 0x400) != 0) {
                switch (valueIndex) {
                case 10:
                    return new Byte(dis.readByte());
                default:
                    dis.skipBytes(1);
                }
            }

            // clipping
            if ((mask & 0x800) != 0) {
                switch (valueIndex) {
                case 11:
                    vals = new int[4];
                    vals[0] = dis.readInt();
                    vals[1] = dis.readInt();
                    vals[2] = dis.readInt();
                    vals[3] = dis.readInt();
                    return vals;
                default:
                    dis.skipBytes(4 * 4);
                }
            }

        } catch (IOException ioe) {
            // An IOException is printed and ends in null, the same result as an absent property.
            System.out
            .println("StyleProperty.getStyleValue(): Data input stream failed skip bytes!");
            ioe.printStackTrace();
        }
        return null;
    }

    /**
     * parseMask lists properties to leave out: a set bit skips that property's bytes, and a clear
     * bit passes the value to dst with true. Returns the source's mask, or 0 if reading fails.
     */
    final public int applyTo(Style dst, DataInputStream dis, int dataSource,
            int parseMask) {
        try {
            dis.reset();
            dis.skipBytes(offsets[dataSource]);
            int mask = masks[dataSource];
            
            // every stored property is excluded by parseMask
            if ((mask & ~parseMask) == 0)
                return mask;
            
            int by, bx;
            
            // width
            if ((mask & 0x01) != 0) {
                if ((parseMask & 0x01) != 0) {
                    dis.skipBytes(4);
                } else
                    dst.setWidth(dis.readInt(), true);
            }

            // height
            if ((mask & 0x02) != 0) {
                if ((parseMask & 0x02) != 0) {
                    dis.skipBytes(4);
                } else
                    dst.setHeight(dis.readInt(), true);
            }

            // position
            if ((mask & 0x04) != 0) {
                if ((parseMask & 0x04) != 0) {
                    dis.skipBytes(1);
                } else
                    dst.setPosition(dis.readByte() & 0xFF, true);
            }

            // margin
            if ((mask & 0x08) != 0) {
                if ((parseMask & 0x08) == 0) {
                    dst.setMargin(dis.readInt(), dis.readInt(), dis.readInt(), dis
                            .readInt());
                } else
                    dis.skipBytes(4 * 4);
            }

            // padding
            if ((mask & 0x10) != 0) {
                if ((parseMask & 0x10) == 0) {
                    dst.setPadding(dis.readInt(), dis.readInt(), dis.readInt(), dis
                            .readInt());
                } else
                    dis.skipBytes(4 * 4);
            }

            // font
            if ((mask & 0x20) != 0) {
                // Called with load false when the font is excluded, so the bytes are consumed
                // without creating a font.
                FontBase color = StyleSpec.readColor(dis,
                        (parseMask & 0x20) == 0);
                if ((parseMask & 0x20) == 0)
                    dst.setFont(color, true);
            }

            // border
            if ((mask & 0x40) != 0) {
                // Always parsed, even when excluded, because its length depends on its type.
                Border border = readBorder(dis);
                if ((parseMask & 0x40) == 0)
                    dst.setBorder(border, true);
            }

            if ((mask & 0x80) != 0) {
                // skin parsing
                String slice = dis.readUTF();
                
                if ((parseMask & 0x80) == 0) {
                    // The skin image name is read whether or not it is applied; only a clear bit
                    // loads the bitmap.
                    dst.setSkinImage(BitmapCache.loadBitmap(slice), true);
                }
            }

            if ((mask & 0x100) != 0) {
                // font parsing
                String font = dis.readUTF();
                if ((parseMask & 0x100) == 0)
                    dst.setFontImage(BitmapCache.loadBitmap(font), true);
                 
            }

            // mode
            if ((mask & 0x200) != 0) {
                if ((parseMask & 0x200) == 0) {
                    dst.setMode(dis.readByte(), true);
                } else
                    dis.skipBytes(1);
            }

            // orientation
            if ((mask & 0x400) != 0) {
                if ((parseMask & 0x400) == 0)
                    dst.setOrientation(dis.readByte(), true);
                else
                    dis.skipBytes(1);
            }

            // clipping
            if ((mask & 0x800) != 0) {
                if ((parseMask & 0x800) == 0) {
                    // Clipping is stored as x, y, width and height; width and height are passed as
                    // floats.
                    bx = dis.readInt();
                    by = dis.readInt();
                    int bwight = dis.readInt();
                    int bhight = dis.readInt();
                    dst.setClipX(bx, true);
                    dst.setClipY(by, true);
                    dst.setClipWidth((float) bwight, true);
                    dst.setClipHeight((float) bhight, true);
                } else
                    dis.skipBytes(4 * 4);
            }
            return mask;
        } catch (IOException ioe) {
            // Properties set before the failure stay set on dst, yet 0 is returned.
            System.out
            .println("SuperStyle.initStyle(): error while read style form inputStream for "
                    + styleName);
        }
        return 0;
    }
}
