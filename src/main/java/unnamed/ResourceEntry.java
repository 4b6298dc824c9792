/*
 * Describes one resource of a SlotState through indexes into the owner's data. resourceIndex
 * locates the name string in data and the bytes fetched through the owner's handler, while
 * imageOffset points into extraData. The fields are public, and reset sets every index to -1.
 * While their index is negative, getName returns an empty string and getImage returns null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceEntry
{
    public int  type;
    public int  flags;
    public int  extra;
    public int  resourceIndex;
    public int  imageOffset;
    private final SlotState owner;

    public ResourceEntry(SlotState owner)
    {
	super();
        this.owner = owner;
        this.reset();
    }

    public final String getName()
    {
        String  name = "";
        char[] chars;
        if (this.resourceIndex >= 0 && (chars = ByteUtil.getChars(this.owner.data, this.resourceIndex, 0, false)) != null)
            name = new String(chars);
        return name;
    }

    public final Image getImage()
    {
        Image  image = null;
        if (this.owner.extraData != null && this.imageOffset >= 0) {
            // two-byte big-endian length precedes the image bytes
            int  length = ((this.owner.extraData[this.imageOffset] & 0xFF) << 8) + (this.owner.extraData[this.imageOffset + 1] & 0xFF);
            // For example, length bytes 0x01 and 0x2C give 300, so the image is read from
            // imageOffset + 2 for 300 bytes.
            image = Image.createImage(this.owner.extraData, this.imageOffset + 2, length);
        }
        return image;
    }

    public final boolean hasData()
    {
        byte[] bytes;
        if ((bytes = this.owner.handler.getBytes(this.resourceIndex)) != null)
            return true;
        return false;
    }

    public final InputStream openStream()
    {
        ByteArrayInputStream  stream = null;
        byte[] bytes;
        // Each call fetches the bytes from the handler again; if the handler returns null, the
        // stream is null.
        if ((bytes = this.owner.handler.getBytes(this.resourceIndex)) != null) {
            stream = new ByteArrayInputStream(bytes, 0, bytes.length);
        }
        return stream;
    }

    public final int  getDataLength()
    {
        // -1 means the handler had no bytes for this resource.
        int  length = -1;
        byte[] bytes;
        if ((bytes = this.owner.handler.getBytes(this.resourceIndex)) != null) {
            length = bytes.length;
        }
        return length;
    }

    public final void reset()
    {
        this.type = -1;
        this.flags = 0;
        this.extra = -1;
        this.resourceIndex = -1;
        this.imageOffset = -1;
    }
}
