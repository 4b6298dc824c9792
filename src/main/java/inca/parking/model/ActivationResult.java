package inca.parking.model;

/**
 * Contains parking activation results.  
 */
public final class ActivationResult
{
  private String cityName;
  private String zoneName;
  private String allowedParkingTime;
  private String parkingEndTime;
  

  /**
   * Creates a new <code>ActivationResult</code> object.
   * @param cityName
   * @param zoneName
   * @param allowedParkingTime
   * @param parkingEndTime
   */
  public ActivationResult(String cityName,
                          String zoneName,
                          String allowedParkingTime,
                          String parkingEndTime)
  {
    // Null arguments become empty strings, so the getters never return null.
    this.cityName = (cityName == null) ? "" : cityName;
    this.zoneName = (zoneName == null) ? "" : zoneName;
    this.allowedParkingTime = (allowedParkingTime == null) ? "" : allowedParkingTime;
    this.parkingEndTime = (parkingEndTime == null) ? "" : parkingEndTime;
  }


  /**
   * Returns the cityName.
   * @return String
   */
  public String getCityName()
  {
    return cityName;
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
   * Returns the allowedParkingTime.
   * @return String
   */
  public String getAllowedParkingTime()
  {
    // The times are kept as the text received; nothing is parsed here.
    return allowedParkingTime;
  }


  /**
   * Returns the parkingEndTime.
   * @return String
   */
  public String getParkingEndTime()
  {
    return parkingEndTime;
  }


  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    StringBuffer toStr = new StringBuffer();
    
    // The fields are never null, so no "null" text appears.
    toStr.append("[cityName=").append(cityName).append(", ");
    toStr.append("zoneName=").append(zoneName).append(", ");
    toStr.append("allowedParkingTime=").append(allowedParkingTime).append(", ");
    toStr.append("parkingEndTime=").append(parkingEndTime).append("]");
    
    return toStr.toString();
  }

}
