package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A request of type 6 for a map image rendered by the server (route screen: screen size,
 * extents of the view in ten times micro-degrees, or 0 for the server's choice, profile, centre or target, travel mode, zoom limit, flags) or for the traffic of an area
 * (route data handler: setArea). Items of a batch are startIndex..startIndex+count-1.
 */
public final class RouteRequest extends Record {
  public byte version = 1;
  public short flags;
  public byte requestFlags;
  public byte requestType;
  public int priority;
  public int width;
  public int height;
  public int maxWidth;
  public int maxHeight;
  public int profile;
  public int centerX;
  public int centerY;
  public byte travelMode;
  public int limit;
  public int timeout;
  public int maxRetries = 1;
  public int attempts;
  public short startIndex;
  public int count;
  public DataItem options = new AddressItem();
  private boolean area;
  private byte units;

  public final byte getType() {
    return 6;
  }

  public final byte getVersion() {
    return this.version;
  }

  /** A map image of the screen size for a profile around the current position (the last GPS fix). */
  public final void setup(int width, int height, int profile, byte mode) {
    SavedState fix = new SavedState();
    ActionTarget.current.state.fillLocation(fix);
    this.setup(width, height, profile, fix.latitudeE6, fix.longitudeE6, mode);
  }

  /** A map image of the screen size for a profile centred on (y, x). */
  public final void setup(int width, int height, int profile, int y, int x, byte mode) {
    this.area = false;
    this.width = width;
    this.height = height;
    this.maxWidth = this.maxHeight = 0;
    this.profile = profile;
    this.centerY = y;
    this.centerX = x;
    this.travelMode = mode;
    this.attempts = 0;
  }

  /**
   * Entries first..first+count-1 of a route options page (ItemListScreen) for a screen size and
   * profile; the page's item goes as the options item.
   */
  public final void configure(int width, int height, int profile, DataItem item, short first, short count) {
    this.area = false;
    this.width = width;
    this.height = height;
    this.maxWidth = this.maxHeight = 0;
    this.profile = profile;
    this.options = item;
    this.startIndex = first;
    this.count = count;
    this.attempts = 0;
  }

  /** The traffic of the area around (x, y), distances in the given units. */
  public final void setArea(int x, int y, byte units) {
    this.area = true;
    this.centerX = x;
    this.centerY = y;
    this.units = units;
    this.attempts = 0;
  }

  public final void writeTo(DataOutputStream out) throws IOException {
    out.writeBoolean(this.area);
    out.writeInt(this.centerX);
    out.writeInt(this.centerY);
    if (this.area) {
      out.writeByte(this.units);
      return;
    }
    out.writeByte(this.flags);
    out.writeByte(this.requestFlags);
    out.writeByte(this.requestType);
    out.writeShort(this.width);
    out.writeShort(this.height);
    out.writeInt(this.maxWidth);
    out.writeInt(this.maxHeight);
    out.writeInt(this.profile);
    out.writeByte(this.travelMode);
    out.writeInt(this.limit);
    out.writeInt(this.timeout);
    out.writeInt(this.startIndex);
    out.writeInt(this.count);
    this.options.write(out, false);
  }
}
