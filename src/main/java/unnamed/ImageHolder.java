package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * Header and image of a map layer rendered by the server: the map centre (latitude, longitude) in
 * micro-degrees, its extent (longitude, latitude), the origin of the image (west, south), the zoom, the time it was made, the traffic events
 * on it and the PNG image itself (kept as bytes until first drawn).
 */
public final class ImageHolder {
  public int centerX;
  public int centerY;
  public int extentX;
  public int extentY;
  public int originX;
  public int originY;
  public int zoom;
  public long timestamp;
  public TrafficEvent[] segments = new TrafficEvent[0];
  /** True once the header has been read; ready once the image bytes are there. */
  public boolean loaded;
  public boolean ready;
  /** The decoded image (dropped by reset to save memory). */
  public Image cache;
  private byte[] data;

  /** Reads the header, the traffic events and the image bytes (the flag is the caller's form, unused). */
  public final void read(DataInputStream in, boolean flag) throws IOException {
    this.centerX = in.readInt();
    this.centerY = in.readInt();
    this.extentX = in.readInt();
    this.extentY = in.readInt();
    this.originX = in.readInt();
    this.originY = in.readInt();
    this.zoom = in.readInt();
    this.timestamp = in.readLong();
    int n = in.readUnsignedByte();
    this.segments = new TrafficEvent[n];
    for (int i = 0; i < n; i++) {
      TrafficEvent e = new TrafficEvent();
      e.type = in.readByte();
      e.fromSegment = in.readInt();
      e.toSegment = in.readInt();
      e.lengthMeters = in.readInt();
      e.delaySeconds = in.readInt();
      e.speedLimit = in.readShort();
      e.description = in.readUTF();
      this.segments[i] = e;
    }
    this.loaded = true;
    {
      int length = in.readInt();
      this.data = new byte[length];
      in.readFully(this.data);
      this.cache = null;
      this.ready = true;
    }
  }

  /** The image, decoded from the bytes on first use; null when there is none. */
  public final Image getImage() {
    if (this.cache == null && this.data != null) {
      try {
        this.cache = Image.createImage(this.data, 0, this.data.length);
      } catch (IllegalArgumentException e) {
        this.ready = false;
      }
    }
    return this.cache;
  }
}
