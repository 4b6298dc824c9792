/*
 * Mutable traffic incident record with static lookups from an incident type to an icon path and to
 * a display label.
 */
package app.route;

import app.lookup.StringTable;

public final class TrafficInfo
  {
  public int type;
  public int severity;
  public int x;
  public int y;
  public int segmentId;
  public int endSegment;
  public String description;
  public short lengthCode;
  public int lengthMeters;
  public int delayMinutes;
  public int iconCount;

  public TrafficInfo()
    {
    reset();
    }

  /**
   * Sets coordinates and segment ids to -1 and clears the text and counters.
   */
  public final void reset()
    {
    type = 0;
    severity = 0;
    x = -1;
    y = -1;
    segmentId = -1;
    endSegment = -1;
    description = null;
    lengthCode = 0;
    delayMinutes = 0;
    iconCount = 0;
    }

  public static String iconPath(int type)
    {
    String path;
    // Types 1 to 6 each have their own icon; any other type uses the general icon, the same as
    // type 3.
    switch (type)
      {
      case 1: path = "/i/traffic/accident.png"; break;
      case 2: path = "/i/traffic/road_block.png"; break;
      case 3: path = "/i/traffic/general.png"; break;
      case 4: path = "/i/traffic/construction.png"; break;
      case 5: path = "/i/traffic/traffic_high.png"; break;
      case 6: path = "/i/traffic/traffic_low.png"; break;
      default: path = "/i/traffic/general.png"; break;
      }
    return path;
    }

  public static String labelFor(int type)
    {
    String label;
    // Types 5 and 6 share one label, and unknown types share type 3's label.
    switch (type)
      {
      case 1: label = StringTable.get(0xAC); break;
      case 2: label = StringTable.get(0xAD); break;
      case 3: label = StringTable.get(0xAF); break;
      case 4: label = StringTable.get(0xAE); break;
      case 5: label = StringTable.get(0x23A); break;
      case 6: label = StringTable.get(0x23A); break;
      default: label = StringTable.get(0xAF); break;
      }
    return label;
    }
  }
