package app.emulator;

import app.core.cell.CellInfo;
import app.location.LocationSource;

/**
 * Base of the location sources that read fixes on their own thread (emulator UDP feed, serial
 * NMEA port): keeps the latest fix under a lock and numbers the published fixes.
 */
public abstract class ThreadedLocationSource implements LocationSource, Runnable
  {
  private final CellInfo fix = new CellInfo();
  private final Object lock = new Object();
  private int fixCount = 0;
  protected volatile Thread worker = null;
  protected volatile boolean running = false;
  private int status = 0;

  /** The thread priority is taken from value when it is between 1 and 10. */
  public void start(int value)
    {
    if (running)
      {
      return;
      }
    running = true;
    worker = new Thread(this);
    if (value >= 1 && value <= 10)
      {
      worker.setPriority(value);
      }
    worker.start();
    }

  public void stop()
    {
    running = false;
    closeSource();
    worker = null;
    }

  public void shutdown()
    {
    stop();
    }

  public int getStatus()
    {
    return status;
    }

  protected final void setStatus(int status)
    {
    this.status = status;
    }

  public int getFixCount()
    {
    synchronized (lock)
      {
      return fixCount;
      }
    }

  public int copyFixInto(CellInfo dest)
    {
    synchronized (lock)
      {
      dest.copyFrom(fix);
      return fixCount;
      }
    }

  /**
   * Publishes one fix: state 1 (valid) or 2 (no fix), degrees times 1e6, course in degrees,
   * speed in tenths of m/s, time in ms since midnight.
   */
  protected final void publish(boolean valid, int latitude, int longitude, int altitude, int course, int speed, int satellites, int time)
    {
    synchronized (lock)
      {
      fix.state = valid ? 1 : 2;
      if (valid)
        {
        fix.latitude = latitude;
        fix.longitude = longitude;
        fix.altitude = altitude;
        fix.course = course;
        fix.speed = speed;
        }
      fix.satellites = satellites;
      fix.time = time;
      fix.timestamp = System.currentTimeMillis();
      fixCount++;
      }
    }

  /** Closes the connection the thread reads from, which ends a blocked read. */
  protected abstract void closeSource();

  /** Degrees text ("52.520008") to degrees times 1e6; 0 for bad text. */
  protected static int toMicroDegrees(String text)
    {
    try
      {
      double d = Double.parseDouble(text.trim());
      return (int)(d * 1000000 + (d < 0 ? -0.5 : 0.5));
      }
    catch (RuntimeException e)
      {
      return 0;
      }
    }
  }
