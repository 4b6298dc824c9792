/*
 * Turns a serialized position report into a shared SavedState snapshot that readers copy out.
 * Subclasses call parseFix with a buffer of ten UTF strings. The parsed values are written under a
 * lock together with a wall-clock timestamp and an update counter. indexOf copies the snapshot and
 * the counter out under the same lock, so a reader never sees a half-written fix, and the counter
 * lets callers tell whether a new report arrived since their last copy.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public abstract class GpsFixSource implements Controller {
  protected int count = 0;
  private Object lock = new Object();
  private SavedState lastFix = new SavedState();
  private int updates = 0;

  public final int getMode() {
    return count;
  }

  /**
   * Copies under the lock and returns the counter value from the same moment.
   */
  public final int indexOf(SavedState state) {
    synchronized (lock) {
      state.copyFrom(lastFix);
      return updates;
    }
  }

  public final int clear() {
    return updates;
  }

  protected final void parseFix(byte[] payload, int length) throws IOException {
    DataInputStream dis =
        new DataInputStream(new ByteArrayInputStream(payload, 0, length));

    String latStr = dis.readUTF();
    String lonStr = dis.readUTF();
    String headingStr = dis.readUTF();

    String altStr = dis.readUTF();
    String speedStr = dis.readUTF();
    String fixStr = dis.readUTF();
    // These three fields are read only to move the stream forward to the validity field.
    String h1 = dis.readUTF(), h2 = dis.readUTF(), h3 = dis.readUTF();
    String validStr = dis.readUTF();
    dis.close();

    int lat = parseFixed(latStr);
    int lon = parseFixed(lonStr);
    short heading = Short.parseShort(headingStr);
    // Folds negative headings into 0..359; for example, -90 becomes 270.
    if (heading < 0) {
      heading = (short) (heading + 360);
    }

    // Two decimals are kept before dividing, so "100.00" reads as 10000 and gives 277.
    int altitude = parseDecimal(altStr, 2) / 36;
    byte fix = Byte.parseByte(fixStr);

    // The flag is 2 unless the position is non-zero and the validity field is exactly 1; a 0,0
    // position never parses validStr.
    int flags = 2;
    if (lat != 0 || lon != 0) {
      int validFix = Integer.parseInt(validStr);
      if (validFix == 1) {
        flags = 1;
      }
    }

    // hhmmss.sss packed as a decimal, converted to milliseconds
    int speed = parseDecimal(speedStr, 3);
    // Example: "123045.250" reads as 123045250, which gives 12*3600 + 30*60 + 45 = 45045 s, then
    // 45045000 + 250 = 45045250.
    int speedKph = speed / 10000000 * 3600;
    speed -= speed / 10000000 * 10000000;
    speedKph += speed / 100000 * 60;
    speed -= speed / 100000 * 100000;
    speedKph += speed / 1000;
    speedKph *= 1000;
    speedKph += speed - speed / 1000 * 1000;

    synchronized (lock) {
      // A zero time resets the snapshot, but the timestamp and the counter still advance.
      if (speedKph == 0) {
        lastFix.clear();
      } else {
        lastFix.flags = flags;
        lastFix.type = fix;
        lastFix.latitudeE6 = lat;
        lastFix.longitudeE6 = lon;
        lastFix.heading = heading;
        // With altitude 277 this stores (277+5)/10 = 28, the value rounded to the nearest ten and
        // divided by ten.
        lastFix.speed = (altitude + 5) / 10;
        lastFix.distance = altitude;
        lastFix.time = speedKph;
      }
      lastFix.timestamp = System.currentTimeMillis();
      updates++;
    }
  }

  private static int parseFixed(String token) {
    return ByteUtil.parseFixedDigits(token.toCharArray(), (short) token.length(), 0, 6);
  }

  /**
   * Reads a signed decimal as a fixed-point integer with precision fraction digits; for example,
   * "12.3" with precision 2 gives 1230 and "-1.5" gives -150. Missing fraction digits count as
   * zero, and a comma ends the fraction. An empty token throws StringIndexOutOfBoundsException at
   * charAt(0).
   */
  private int parseDecimal(String token, int precision) {
    int value = 0;
    int index = 0;
    int len = token.length();
    boolean isNegative = token.charAt(0) == '-';
    if (isNegative) {
      index++;
    }

    while (index < len && token.charAt(index) != '.') {
      value = value * 10 + (token.charAt(index++) - 48);
    }

    // scale becomes 10^precision; a zero integer part needs no scaling.
    if (value > 0 && precision > 0) {
      int scale = 1;
      if (precision != 0) {
        if (precision == 1) {
          scale = 10;
        } else {
          scale = 10;
          for (int i = 1; i < precision; i++) {
            scale *= 10;
          }
        }
      }
      value *= scale;
    }

    if (index < len && token.charAt(index++) == '.') {
      int fraction = 0;
      int multiplier = 0;
      while (multiplier < precision) {
        fraction *= 10;
        if (index < len && token.charAt(index) != ',') {
          fraction += token.charAt(index++) - 48;
        }
        multiplier++;
      }
      value += fraction;
    }

    if (isNegative) {
      value = -value;
    }

    return value;
  }

  public abstract void update();

  public abstract void activate();

  public abstract void setMode(int mode);
}
