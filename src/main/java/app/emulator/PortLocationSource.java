package app.emulator;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Location source for devices without the location API: reads NMEA sentences from a port
 * connection ("comm:" or "btspp:" URL; the MIDlet's extra path) and publishes a fix for each
 * $GPRMC sentence, with the satellite count and altitude of the last $GPGGA.
 */
public final class PortLocationSource extends ThreadedLocationSource
  {
  private final String url;
  private StreamConnection connection = null;
  private InputStream input = null;
  private int satellites = -1;
  private int altitude = 0;

  public PortLocationSource(String url)
    {
    this.url = url;
    }

  public final void run()
    {
    try
      {
      connection = (StreamConnection)Connector.open(url);
      input = connection.openInputStream();
      }
    catch (Exception e)
      {
      if (worker == Thread.currentThread())
        {
        running = false;
        closeSource();
        }
      return;
      }
    setStatus(1);
    StringBuffer line = new StringBuffer();
    try
      {
      int c;
      while (running && worker == Thread.currentThread() && (c = input.read()) != -1)
        {
        if (c == '\n' || c == '\r')
          {
          if (line.length() > 0)
            {
            sentence(line.toString());
            line.setLength(0);
            }
          }
        else if (line.length() < 200)
          {
          line.append((char)c);
          }
        }
      }
    catch (Exception ignored)
      {
      // a closed port ends the loop
      }
    if (worker == Thread.currentThread())
      {
      running = false;
      closeSource();
      }
    }

  private void sentence(String s)
    {
    int star = s.indexOf('*');
    if (star > 0)
      {
      s = s.substring(0, star);
      }
    String[] f = split(s);
    try
      {
      if (f[0].endsWith("GGA") && f.length > 9)
        {
        satellites = f[7].length() > 0 ? Integer.parseInt(f[7]) : -1;
        altitude = f[9].length() > 0 ? (int)Double.parseDouble(f[9]) : 0;
        }
      else if (f[0].endsWith("RMC") && f.length > 8)
        {
        boolean valid = "A".equals(f[2]);
        int lat = nmeaDegrees(f[3], f[4]);
        int lon = nmeaDegrees(f[5], f[6]);
        // knots to tenths of m/s: 1 kn = 0.5144 m/s
        int speed = f[7].length() > 0 ? (int)(Double.parseDouble(f[7]) * 5.144 + 0.5) : 0;
        int course = f[8].length() > 0 ? (int)Double.parseDouble(f[8]) : 0;
        publish(valid, lat, lon, altitude, course, speed, satellites, nmeaTime(f[1]));
        }
      }
    catch (RuntimeException ignored)
      {
      // malformed sentence
      }
    }

  /** "ddmm.mmmm" with hemisphere to degrees times 1e6; "4807.038","N" gives 48117300. */
  private static int nmeaDegrees(String value, String hemisphere)
    {
    if (value.length() < 3)
      {
      return 0;
      }
    int dot = value.indexOf('.');
    int degDigits = (dot < 0 ? value.length() : dot) - 2;
    double deg = Integer.parseInt(value.substring(0, degDigits)) + Double.parseDouble(value.substring(degDigits)) / 60;
    int micro = (int)(deg * 1000000 + 0.5);
    return ("S".equals(hemisphere) || "W".equals(hemisphere)) ? -micro : micro;
    }

  /** "hhmmss.sss" to milliseconds since midnight. */
  private static int nmeaTime(String t)
    {
    if (t.length() < 6)
      {
      return 0;
      }
    int h = Integer.parseInt(t.substring(0, 2));
    int m = Integer.parseInt(t.substring(2, 4));
    double sec = Double.parseDouble(t.substring(4));
    return (h * 3600 + m * 60) * 1000 + (int)(sec * 1000);
    }

  private static String[] split(String s)
    {
    int n = 1;
    for (int i = 0; i < s.length(); i++)
      {
      if (s.charAt(i) == ',')
        {
        n++;
        }
      }
    String[] out = new String[n];
    int start = 0;
    for (int k = 0; k < n; k++)
      {
      int end = s.indexOf(',', start);
      if (end < 0)
        {
        end = s.length();
        }
      out[k] = s.substring(start, end);
      start = end + 1;
      }
    return out;
    }

  protected final void closeSource()
    {
    try
      {
      if (input != null)
        {
        input.close();
        }
      }
    catch (Exception ignored)
      {
      }
    try
      {
      if (connection != null)
        {
        connection.close();
        }
      }
    catch (Exception ignored)
      {
      }
    input = null;
    connection = null;
    setStatus(0);
    }
  }
