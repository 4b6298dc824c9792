/*
 * Describes one speed camera and maps its index, 0 to 14, to a text string, a numeric code and an
 * icon path from parallel static tables. An out-of-range index falls back to string 0xd3, code
 * 0x17 or a null path. reset clears the other fields but leaves index as it was.
 */
package app.route;

import app.lookup.StringTable;

public final class SpeedcamInfo
  {
  public int kind;
  public int flag;
  public int speed;
  public int direction;
  public int index;
  public int lane;
  public int level;
  /** Route position of the camera (metres left to the destination). */
  public int position;

  public SpeedcamInfo()
    {
    reset();
    }

  public final void reset()
    {
    kind = -1;
    flag = 0;
    speed = -1;
    direction = -1;
    level = -1;
    position = -1;
    lane = -1;
    }

  public final String getText()
    {
    // The bound 15 matches the length of each table.
    if ((index >= 0) && (index < 15))
      {
      return StringTable.get(textIds[index]);
      }
    else
      {
      return StringTable.get(0xd3);
      }
    }

  public final int code(boolean alternative)
    {
    // altTextIds holds two 15-entry halves, and alternative selects the second. Example: index 2
    // gives 0x29, or 0x39 when alternative is true.
    int base = alternative ? 15 : 0;
    if ((index >= 0) && (index < 15))
      {
      return altTextIds[index + base];
      }
    else
      {
      return 0x17;
      }
    }

  public final String getIconPath()
    {
    if ((index >= 0) && (index < 15))
      {
      return iconPaths[index];
      }
    return null;
    }

  private static String[] iconPaths;
  private static int[] textIds;
  private static int[] altTextIds;

  static
    {
    // Position i of iconPaths, of textIds and of each half of altTextIds describes the same camera
    // index, so entries must be added to all tables together.
    iconPaths = new String[] {"/i/speedcam/sc_speedcam_icon.png",
                           "/i/speedcam/sc_average_entry_icon.png",
                           "/i/speedcam/sc_average_exit_icon.png",
                           "/i/speedcam/sc_average_icon.png",
                           "/i/speedcam/sc_average_entry_icon.png",
                           "/i/speedcam/sc_average_exit_icon.png",
                           "/i/speedcam/sc_average_icon.png",
                           "/i/speedcam/sc_zone_icon.png",
                           "/i/speedcam/sc_redlight_icon.png",
                           "/i/speedcam/sc_mobile_icon.png",
                           "/i/speedcam/sc_temp_icon.png",
                           "/i/speedcam/sc_school_icon.png",
                           "/i/speedcam/sc_blackspot_icon.png",
                           "/i/speedcam/sc_publictrans_icon.png",
                           "/i/speedcam/sc_dummy_icon.png",
    };
    textIds = new int[] {631, 632, 633, 634,
                         635, 636, 637, 638,
                         639, 640, 641, 642,
                         643, 644, 645};
    // The first half runs from 0x27 to 0x35, the second from 0x37 to 0x45.
    altTextIds = new int[] {0x27, 0x28, 0x29, 0x2A,
                            0x2B, 0x2C, 0x2D, 0x2E,
                            0x2F, 0x30, 0x31, 0x32,
                            0x33, 0x34, 0x35, 0x37,
                            0x38, 0x39, 0x3A, 0x3B,
                            0x3C, 0x3D, 0x3E, 0x3F,
                            0x40, 0x41, 0x42, 0x43, 0x44, 0x45};
    }
  }
