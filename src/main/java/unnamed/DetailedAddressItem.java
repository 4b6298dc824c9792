/*
 * An address item with extra detail fields: record id, region, note, street, town, extra, country,
 * sort key, zoom and a format code. read and writeAll have full and non-full layouts. The non-full
 * layout puts the detail strings before the base DataItem block and its tail after it. The full
 * layout puts all of them after the base block. writeAll can also emit a plain type-3 base item.
 * Icons come from a shared ImageFactory, and the display text falls back from street to
 * displayText to a street/town summary cached in icon.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class DetailedAddressItem extends DataItem
{
  /**
   * getIcon reads this static field, so setImageFactory must be called before any icon is
   * requested.
   */
  private static ImageFactory imageFactory;
  private String title2;
  public long recordId;
  public int sortKey;
  public String region;
  public String note;
  public String street;
  public String town;
  public String country;
  public String extra;
  public int zoom;
  public byte formatCode;
  private Hashtable extras;
  
  public DetailedAddressItem() {
    super((byte)13);
    this.extras = null;
    this.reset();
    this.formatCode = 12;
    // reset() runs before formatCode and flags are set, so the constructor's values win over
    // anything reset leaves.
    this.flags = 4;
  }
  
  public final void reset() {
    super.reset();
    // Integer.MIN_VALUE marks "no record" for both the id and the sort key.
    this.recordId = -2147483648L;
    this.sortKey = Integer.MIN_VALUE;
    this.title2 = "";
    this.region = "";
    this.note = "";
    this.extra = "";
    this.street = "";
    this.town = "";
    this.country = "";
    this.zoom = 1;
    this.extras = null;
  }
  
  public final void writeAll(final DataOutputStream dataOutputStream, final boolean full, final boolean asPlain) throws IOException {
    // The type is overwritten while writing and restored at the end, so the caller sees it
    // unchanged after a normal return.
    final byte type = this.type;
    // The plain form writes only the base fields, labelled as type 3, with no detail fields.
    if (asPlain) {
      this.type = 3;
      super.writeAll(dataOutputStream, full, asPlain);
    }
    else {
      if (!full) {
        // In the non-full form the base block is written with formatCode as its type.
        this.type = this.formatCode;
        dataOutputStream.writeLong(this.recordId);
        dataOutputStream.writeUTF(this.region);
        dataOutputStream.writeUTF(this.note);
        dataOutputStream.writeUTF(this.street);
        dataOutputStream.writeUTF(this.town);
        dataOutputStream.writeUTF(this.extra);
        dataOutputStream.writeUTF(this.country);
      }
      super.writeAll(dataOutputStream, full, asPlain);
      if (full) {
        dataOutputStream.writeLong(this.recordId);
        dataOutputStream.writeUTF(this.region);
        dataOutputStream.writeUTF(this.note);
        dataOutputStream.writeUTF(this.street);
        dataOutputStream.writeUTF(this.town);
        dataOutputStream.writeUTF(this.extra);
        dataOutputStream.writeUTF(this.country);
        dataOutputStream.writeInt(this.zoom);
        dataOutputStream.writeByte(this.formatCode);
      }
      else {
        dataOutputStream.writeInt(this.sortKey);
        dataOutputStream.writeInt(this.zoom);
        // A zero count for the extras table that read() expects when version is at least 1.
        dataOutputStream.writeInt(0);
      }
    }
    this.type = type;
  }
  
  public final boolean isSameAs(final DataItem dataItem) {
    try {
      if (dataItem.type != this.type) {
        return false;
      }
      final DetailedAddressItem detailedAddressItem;
      // recordId and the string fields decide equality; sortKey, zoom and formatCode are not
      // compared.
      return this.recordId == (detailedAddressItem = (DetailedAddressItem)dataItem).recordId && this.title2.equals(detailedAddressItem.title2) && this.region.equals(detailedAddressItem.region) && this.note.equals(detailedAddressItem.note) && this.extra.equals(detailedAddressItem.extra) && this.street.equals(detailedAddressItem.street) && this.town.equals(detailedAddressItem.town) && this.country.equals(detailedAddressItem.country);
    }
    catch (ClassCastException ex) {
      return false;
    }
  }
  
  public static void setImageFactory(final ImageFactory imageFactory) {
    DetailedAddressItem.imageFactory = imageFactory;
  }
  
  public final void read(final DataInputStream dataInputStream, final boolean full, final int version) throws IOException {
    if (!full) {
      // The non-full layout reads the detail strings and formatCode before the base block, then
      // sets type 13 whatever the stream carried.
      this.recordId = dataInputStream.readLong();
      this.region = dataInputStream.readUTF();
      this.note = dataInputStream.readUTF();
      this.street = dataInputStream.readUTF();
      this.town = dataInputStream.readUTF();
      this.extra = dataInputStream.readUTF();
      this.country = dataInputStream.readUTF();
      this.formatCode = dataInputStream.readByte();
      this.type = 13;
    }
    super.read(dataInputStream, full, version);
    if (full) {
      this.recordId = dataInputStream.readLong();
      this.region = dataInputStream.readUTF();
      this.note = dataInputStream.readUTF();
      this.street = dataInputStream.readUTF();
      this.town = dataInputStream.readUTF();
      this.extra = dataInputStream.readUTF();
      this.country = dataInputStream.readUTF();
      this.zoom = dataInputStream.readInt();
      this.formatCode = dataInputStream.readByte();
    }
    else {
      this.sortKey = dataInputStream.readInt();
      this.zoom = dataInputStream.readInt();
      // newer records carry a table of extra key/value strings
      if (version >= 1) {
        final int count = dataInputStream.readInt();
        // A count of zero or less leaves extras as it was.
        if (count > 0) {
          this.extras = new Hashtable<Object, Object>();
          for (int i = 0; i < count; ++i) {
            this.extras.put(dataInputStream.readUTF(), dataInputStream.readUTF());
          }
        }
      }
    }
  }
  
  public final Image getIcon(final boolean active) {
    // Zoom and the active flag are passed to the shared factory, which chooses the image.
    final Image image = DetailedAddressItem.imageFactory.getImage(this.zoom, active);
    return image;
  }
  
  public final DataItem duplicate() {
    // The extras table is not copied; the new item keeps the null set by its constructor.
    final DetailedAddressItem detailedAddressItem = new DetailedAddressItem();
    super.copyTo(detailedAddressItem);
    detailedAddressItem.sortKey = this.sortKey;
    detailedAddressItem.recordId = this.recordId;
    detailedAddressItem.title2 = this.title2;
    detailedAddressItem.region = this.region;
    detailedAddressItem.note = this.note;
    detailedAddressItem.street = this.street;
    detailedAddressItem.town = this.town;
    detailedAddressItem.country = this.country;
    detailedAddressItem.extra = this.extra;
    detailedAddressItem.zoom = this.zoom;
    detailedAddressItem.formatCode = this.formatCode;
    return detailedAddressItem;
  }
  
  public final String getDisplayText(final boolean singleLine) {
    // Street wins, then displayText, then the describe() summary.
    if (this.street != null && this.street.length() > 0) {
      return this.street;
    }
    if (this.displayText != null && this.displayText.length() > 0) {
      return this.displayText;
    }
    return this.describe(singleLine);
  }
  
  public final String describe(final boolean singleLine) {
    // The summary is built once and cached in icon. For example, street "High St" and town
    // "Oldtown" give "High St, Oldtown", and town alone gives "Oldtown". singleLine is ignored.
    if (this.icon == null || this.icon.length() <= 0) {
      boolean hasStreet = false;
      final StringBuffer sb = new StringBuffer();
      if (this.street != null && this.street.length() > 0) {
        sb.append(this.street);
        hasStreet = true;
      }
      if (this.town != null && this.town.length() > 0) {
        if (hasStreet) {
          sb.append(", ");
        }
        sb.append(this.town);
      }
      this.icon = sb.toString();
    }
    return this.icon;
  }
  
  public final String getTitle() {
    // Returns the cached summary, which stays empty until describe() fills it.
    return this.icon;
  }
  
  public final String getHint() {
    return this.extra;
  }
}
