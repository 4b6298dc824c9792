/*
 * Entry of a RouteBlock that reaches its name, icon and payload through offsets into the owner's
 * arrays and data source, with -1 meaning absent. Static helpers render coded time messages
 * through string table templates, show a message dialog, and replace unsupported avatar icons with
 * a bundled default.
 */
package app.route;

import app.lookup.StringCodec;
import app.lookup.StringTable;
import app.ui.widget.ToolkitImage;
import inca.app.gui.view.MessageItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RouteItem
  {
  public int id;
  public int rank;
  public int nameIndex;
  public int dataOffset;
  public int extraOffset;
  private RouteBlock owner;

  public RouteItem(RouteBlock block)
    {
    owner = block;
    reset();
    }

  public final String getName()
    {
    String name;
    char[] name0;
    name = "";
    // The name is decoded from owner.data at dataOffset; a negative offset or a failed decode
    // yields an empty string.
    if ((dataOffset >= 0) && ((name0 = StringCodec.decode(owner.data, dataOffset, 0, false)) != null))
      {
      name = new String(name0);
      }
    return name;
    }

  public final ToolkitImage getIcon()
    {
    ToolkitImage icon;
    int size;
    icon = null;
    if ((owner.extra != null) && (extraOffset >= 0))
      {
      // Two big-endian bytes give the image length, and the image bytes follow. Example: 0x01,
      // 0x2C means 300 bytes starting at extraOffset + 2.
      size = (owner.extra[extraOffset] & 0xFF) << 8 | (owner.extra[extraOffset + 1] & 0xFF);
      icon = ToolkitImage.createImage(owner.extra, extraOffset + 2, size);
      }
    return icon;
    }

  /**
   * hasData, openStream and getDataSize each fetch the bytes from the owner's source again. When
   * there are no bytes they return false, null or -1.
   */
  public final boolean hasData()
    {
    byte[] data;
    if ((data = owner.source.getBytesAt(dataOffset)) != null)
      {
      return true;
      }
    return false;
    }

  public final InputStream openStream()
    {
    byte[] data;
    ByteArrayInputStream bais;
    bais = null;
    if ((data = owner.source.getBytesAt(dataOffset)) != null)
      {
      bais = new ByteArrayInputStream(data, 0, data.length);
      }
    return bais;
    }

  public final int getDataSize()
    {
    byte[] data;
    int size;
    size = -1;
    if ((data = owner.source.getBytesAt(dataOffset)) != null)
      {
      size = data.length;
      }
    return size;
    }

  public final void reset()
    {
    id = -1;
    rank = 0;
    nameIndex = -1;
    dataOffset = -1;
    extraOffset = -1;
    }

  public RouteItem()
    {
    }

  public static void showDialog(int key)
    {
    MessageItem dialog;
    dialog = new MessageItem(key, false, true);
    dialog.show();
    return;
    }

  /**
   * Expects text of the form value#code, where the part before '#' is the number and the code is
   * read up to the next space. Without a '#' the result is empty, and code 0 returns the leading
   * part unparsed. Codes 1 to 5 pick a singular string for value 1 or fill <time> in a plural
   * template. Other codes, or numbers that fail to parse, give an empty string. Example: "5#2 min"
   * uses template 726 with <time> set to 5.
   */
  public static String formatTime(String message)
    {
    String result = "";
    String strMsg = "";
    String tmpStr = "";
    int messageCode = 0;
    int timeString = 0;

    if ((message == null) || (message.equals("")))
      {
      return result;
      }

    strMsg = substringBefore(message, '#');
    // Equal lengths mean no '#' was found.
    if (strMsg.length() == message.length())
      {
      return result;
      }
    // Skips the '#' itself to get the code part.
    tmpStr = message.substring(strMsg.length()+1, message.length());
    try
      {
      messageCode = Integer.parseInt(substringBefore(tmpStr, ' '));
      if (messageCode == 0)
        {
        return strMsg;
        }
      // The value is parsed only after code 0 is ruled out, so non-numeric text passes through
      // unchanged for code 0.
      timeString = Integer.parseInt(strMsg);
      switch(messageCode)
        {
        case 1:
          {
          if (timeString == 1)
            {
            result = StringTable.get(734);
            }
          else
            {
            result = StringTable.format(724, "<time>", Integer.toString(timeString));
            }
          break;
          }
        case 2:
          {
          if (timeString == 1)
            {
            result = StringTable.get(725);
            }
          else
            {
            result = StringTable.format(726, "<time>", Integer.toString(timeString));
            }
          break;
          }
        case 3:
          {
          if (timeString == 1)
            {
            result = StringTable.get(727);
            }
          else
            {
            result = StringTable.format(728, "<time>", Integer.toString(timeString));
            }
          break;
          }
        case 4:
          {
          if (timeString == 1)
            {
            result = StringTable.get(729);
            }
          else
            {
            result = StringTable.format(730, "<time>", Integer.toString(timeString));
            }
          break;
          }
        case 5:
          {
          if (timeString == 1)
            {
            result = StringTable.get(731);
            }
          else
            {
            result = StringTable.format(732, "<time>", Integer.toString(timeString));
            }
          break;
          }
        default:
          break;
        }
      }
    catch (NumberFormatException nfe)
      {
      // malformed numbers leave the result empty
      }
    return result;
    }

  /**
   * Returns s up to the first c, or all of s when c is absent.
   */
  private static String substringBefore(String s, char c)
    {
    int counter = 0;
    StringBuffer sb;
    sb = new StringBuffer();
    while (counter < s.length())
      {
      if (s.charAt(counter) != c)
        {
        sb.append(s.charAt(counter));
        counter++;
        }
      else
        {
        break;
        }
      }
    return sb.toString();
    }

  public static ToolkitImage iconOrDefault(ToolkitImage icon)
    {
    int w;
    int h;
    // Only square 48x48 or 73x73 icons are kept. A null icon or any other size is replaced by the
    // default image, or by null if loading fails.
    if (icon == null || ((w = icon.getWidth()) != (h = icon.getHeight())
            || ((w != 48 || h != 48)
                    && (w != 73 || h != 73))))
      {
      try
        {
        icon = ToolkitImage.loadImage("/ctemplate/twitter_avatar_default.png");
        }
      catch (IOException e)
        {
        e.printStackTrace();
        icon = null;
        }
      }
    return icon;
    }
  }
