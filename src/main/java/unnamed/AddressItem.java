/*
 * A DataItem for address-like entries whose byte type decides the text, icon and equality it
 * reports. Types 1, 3, 4, 8 and 10 show the stored icon string. Types 11 and 12 show a pair of
 * formatted coordinates taken from tag and value. Type 16 and unknown types fall back to fixed
 * strings. readFrom is a static factory: it reads a version and kind, builds either this class or
 * DetailedAddressItem, then fills the shared fields in a fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AddressItem extends DataItem
{
  public AddressItem() {
    // The no-argument form has type -1 and flags 3. It is what duplicate() creates before copyTo
    // fills it.
    super((byte)(-1));
    this.flags = 3;
  }
  
  public final DataItem duplicate() {
    return super.copyTo(new AddressItem());
  }
  
  public AddressItem(final byte type) {
    super(type);
  }
  
  public final String describe(final boolean singleLine) {
    String text = null;
    switch (this.type) {
      case 1:
      case 3:
      case 4:
      case 8:
      case 10: {
      	text = this.icon;
        break;
      }
      case 11:
      case 12:
      	{
        // The shared static buffer is cleared first, so text from an earlier call never leaks into
        // this one.
        DataItem.buffer.setLength(0);
        DataItem.buffer.append(TextUtil.formatCoordinate(this.tag, (byte)0));
        // Single-line output joins the latitude and longitude with a comma; otherwise it puts them
        // on two lines.
        if (singleLine) {
          DataItem.buffer.append(',');
        }
        else {
          DataItem.buffer.append('\n');
        }
        DataItem.buffer.append(TextUtil.formatCoordinate(this.value, (byte)1));
        text = DataItem.buffer.toString();
        break;
      	}
      case 16: {
        text = Strings.get(306);
        break;
      }
      
      default: {
        text = Strings.get(251);
        break;
      }
    }
    return text;
  }
  
  public final boolean isSameAs(final DataItem dataItem) {
    try {
      final AddressItem addressItem = (AddressItem)dataItem;
      // Any exception ends in false: a ClassCastException for another subclass, or a
      // NullPointerException when one of this item's string fields is null.
      return this.type == addressItem.type && this.title.equals(addressItem.title) && this.url.equals(addressItem.url) && this.hint.equals(addressItem.hint) && this.label.equals(addressItem.label) && this.path.equals(addressItem.path) && this.sound.equals(addressItem.sound) && this.tag == addressItem.tag && this.value == addressItem.value;
    }
    catch (Exception ex) {
      return false;
    }
  }
  
  public final Image getIcon(final boolean hasRouteAccess) {
    // Types with no case here, including -1, return null.
    Image image = null;
    switch (this.type) {
      case 1: {
        image = ImageCache.getImage("/i/general/house.png", true);
        break;
      }
      case 3: {
        image = ImageCache.getImage("/i/general/city.png", true);
        break;
      }
      case 4: {
        image = ImageCache.getImage("/i/general/intersection.png", true);
        break;
      }
      case 8: {
        image = ImageCache.getImage("/i/general/street.png", true);
        break;
      }
      case 10: {
        image = ImageCache.getImage("/i/general/post_code.png", true);
        break;
      }
      case 11: {
        image = ImageCache.getImage("/i/general/pin.png", true);
        break;
      }
      case 12: {
        // Type 12 picks the GPS-fix image only when the caller passes true; type 16 always gets
        // the GPS-off image.
        if (hasRouteAccess) {
          image = ImageCache.getImage("/i/general/gps_fix.png", true);
          break;
        }
        image = ImageCache.getImage("/i/general/gps_off.png", true);
        break;
      }
      case 16: {
        image = ImageCache.getImage("/i/general/gps_off.png", true);
        break;
      }
    }
    return image;
  }
  
  public static DataItem readFrom(final DataInputStream dataInputStream) throws IOException {
    // The leading int is a stream format version; only whether it exceeds 1 matters below.
    final int formatVersion = dataInputStream.readInt();
    final byte kind = dataInputStream.readByte();
    DataItem dataItem;
    // Kind 13 selects the detailed subclass and any kind not listed throws IOException, so a
    // corrupt stream fails before any field is read.
    switch (kind) {
      case -1:
      case 1:
      case 3:
      case 4:
      case 8:
      case 10:
      case 11:
      case 12:
      case 16: {
        dataItem = new AddressItem(kind);
        break;
      }
      case 13: {
        dataItem = new DetailedAddressItem();
        break;
      }
      default: {
        throw new IOException();
      }
    }
    // The base fields are read in the fixed order label, hint, title, url, path, sound, icon, then
    // the ints and layout values; the writer must use the same order.
    dataItem.label = dataInputStream.readUTF();
    dataItem.hint = dataInputStream.readUTF();
    dataItem.title = dataInputStream.readUTF();
    dataItem.url = dataInputStream.readUTF();
    dataItem.path = dataInputStream.readUTF();
    dataItem.sound = dataInputStream.readUTF();
    dataItem.icon = dataInputStream.readUTF();
    dataItem.tag = dataInputStream.readInt();
    dataItem.value = dataInputStream.readInt();
    dataItem.displayText = dataInputStream.readUTF();
    dataItem.x = dataInputStream.readInt();
    dataItem.y = dataInputStream.readInt();
    dataItem.width = dataInputStream.readInt();
    dataItem.height = dataInputStream.readInt();
    dataItem.state = dataInputStream.readByte();
    // Format version 1 has no enabled byte, so the flag keeps its constructor default. Version 2
    // and above read it.
    if (formatVersion > 1) {
      dataItem.enabled = dataInputStream.readBoolean();
    }
    // Detailed items append their own fields after the shared block, ending with sortKey,
    // formatCode and zoom in that order.
    if (kind == 13) {
      final DetailedAddressItem detailedAddressItem = (DetailedAddressItem)dataItem;
      detailedAddressItem.recordId = dataInputStream.readLong();
      detailedAddressItem.region = dataInputStream.readUTF();
      detailedAddressItem.note = dataInputStream.readUTF();
      detailedAddressItem.street = dataInputStream.readUTF();
      detailedAddressItem.town = dataInputStream.readUTF();
      detailedAddressItem.extra = dataInputStream.readUTF();
      detailedAddressItem.country = dataInputStream.readUTF();
      detailedAddressItem.sortKey = dataInputStream.readInt();
      detailedAddressItem.formatCode = dataInputStream.readByte();
      detailedAddressItem.zoom = dataInputStream.readInt();
    }
    return dataItem;
  }
}
