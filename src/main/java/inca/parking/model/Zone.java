package inca.parking.model;

/**
 * Contains city zones' name and code.  
 */
public final class Zone
{
  private String zoneName;
  private String zoneCode;
  

  /**
   * Starts with an empty name and an empty code.
   */
  public Zone()
  {
    this("", "");
  }

  /**
   * Creates a new <code>Zone</code> object.
   * @param zoneName
   * @param zoneCode
   */
  public Zone(String zoneName, String zoneCode)
  {
    // Values are stored as given. A null value shows as "null" in toString.
    this.zoneName = zoneName;
    this.zoneCode = zoneCode;
  }

  /**
   * Returns the zoneName.
   * @return String
   */
  public String getZoneName()
  {
    return zoneName;
  }


  /**
   * Returns the zoneCode.
   * @return String
   */
  public String getZoneCode()
  {
    return zoneCode;
  }


  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    StringBuffer toStr = new StringBuffer();
    
    toStr.append("zoneName=").append(zoneName).append(", ");
    toStr.append("zoneCode=").append(zoneCode);
    
    return toStr.toString();
  }
 
}
