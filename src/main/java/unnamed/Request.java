package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The route request (type 4): the end points, the route options of the settings, the
 * preferences of the navigator, the position state and the device description.
 */
public final class Request extends Record {
  public byte requestType;
  public byte requestSubtype;
  public byte requestOption;
  public byte requestFormat;
  public byte requestFlag;
  public byte routeFlag;
  public boolean trafficRequested;
  public boolean serverOption;
  public boolean extendedMode;
  public int primaryPreference;
  public int activePreference;
  public int extraPreference;
  /** The GPS fix when the route was asked for: a start at the own position (type 12) is where it is. */
  public SavedState savedState;
  public DataItem origin;
  public DataItem destination;
  public String deviceInfo;
  public int startOffset;
  public int endOffset;
  public int limit;
  public int threshold;
  /** StoredSettings.avoidHighways when the request was built; the navigation screen's key can change it. */
  public boolean avoidHighways;

  public final byte getType() {
    return 4;
  }

  public final byte getVersion() {
    return 1;
  }

  /** Turns the highway avoidance of this request on or off (navigation screen, key 7). */
  public final void setAvoidHighways(boolean avoid) {
    this.avoidHighways = avoid;
  }

  public final void writeTo(DataOutputStream out) throws IOException {
    out.writeByte(this.requestType);
    out.writeByte(this.requestSubtype);
    out.writeByte(this.requestOption);
    out.writeByte(this.requestFormat);
    out.writeByte(this.requestFlag);
    out.writeByte(this.routeFlag);
    out.writeBoolean(this.trafficRequested);
    out.writeBoolean(this.serverOption);
    out.writeBoolean(this.extendedMode);
    out.writeInt(this.primaryPreference);
    out.writeInt(this.activePreference);
    out.writeInt(this.extraPreference);
    out.writeBoolean(this.origin != null);
    if (this.origin != null) {
      this.origin.writeAll(out, false, true);
    }
    out.writeBoolean(this.destination != null);
    if (this.destination != null) {
      this.destination.writeAll(out, false, true);
    }
    out.writeUTF(this.deviceInfo == null ? "" : this.deviceInfo);
    out.writeInt(this.startOffset);
    out.writeInt(this.endOffset);
    out.writeInt(this.limit);
    out.writeInt(this.threshold);
    out.writeBoolean(this.avoidHighways);
    boolean fix = this.savedState != null && this.savedState.isValid();
    out.writeBoolean(fix);
    if (fix) {
      out.writeInt(this.savedState.latitudeE6);
      out.writeInt(this.savedState.longitudeE6);
    }
  }
}
