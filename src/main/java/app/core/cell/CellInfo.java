package app.core.cell;

/**
 * One position fix with the serving-cell data that goes with it. Location sources fill it
 * (LocationTracker.copyFixInto), PositionEngine hands it out as the current fix, requests send its
 * cell fields and the settings store keep the last cell record.
 */
public class CellInfo
  {
  /** 0 no data, 1 valid fix, 2 the source reports no fix. */
  public int state;
  /** Degrees times 1e6. */
  public int latitude;
  public int longitude;
  public int altitude;
  public int course;
  /** Tenths of a metre per second. */
  public int speed;
  /** Satellites in view (-1 from a source that cannot tell). */
  public int satellites;
  public int horizontalAccuracy;
  public int precision;
  /** Milliseconds since midnight of the fix. */
  public int time;
  /** System time when the fix was published. */
  public long timestamp;
  /** Valid fixes in a row up to this one (PositionEngine); below 2 the fix is not used. */
  public int quality;

  /** 0 while the cell data is current. */
  public int status;
  public int cellId;
  public int lac;
  public int mcc;
  public int mnc;
  public int networkType;
  public int signal;
  /** The optional cell values below are sent only when not negative. */
  public int signalLevel;
  public int timingAdvance;
  public int pci;
  public int frequency;
  public int pendingFlag;

  public CellInfo()
    {
    reset();
    }

  public void reset()
    {
    state = 0;
    latitude = 0;
    longitude = 0;
    altitude = 0;
    course = 0;
    speed = 0;
    satellites = 0;
    horizontalAccuracy = 0;
    precision = 0;
    time = 0;
    timestamp = 0L;
    quality = 0;
    status = 0;
    cellId = 0;
    lac = 0;
    mcc = 0;
    mnc = 0;
    networkType = 0;
    signal = 0;
    signalLevel = -1;
    timingAdvance = -1;
    pci = -1;
    frequency = -1;
    pendingFlag = 0;
    }

  public void copyFrom(CellInfo other)
    {
    state = other.state;
    latitude = other.latitude;
    longitude = other.longitude;
    altitude = other.altitude;
    course = other.course;
    speed = other.speed;
    satellites = other.satellites;
    horizontalAccuracy = other.horizontalAccuracy;
    precision = other.precision;
    time = other.time;
    timestamp = other.timestamp;
    quality = other.quality;
    status = other.status;
    cellId = other.cellId;
    lac = other.lac;
    mcc = other.mcc;
    mnc = other.mnc;
    networkType = other.networkType;
    signal = other.signal;
    signalLevel = other.signalLevel;
    timingAdvance = other.timingAdvance;
    pci = other.pci;
    frequency = other.frequency;
    pendingFlag = other.pendingFlag;
    }
  }
