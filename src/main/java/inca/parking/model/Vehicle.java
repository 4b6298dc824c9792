package inca.parking.model;

/**
 * Contains registered vehicle details.  
 */
public final class Vehicle
{
  private String plateNumber;
  private String formattedPlateNumber;
  private boolean parkingActive;
  private boolean haveSmsPackage;
  private String parkingStartTime;
  private String parkingEndTime;
  private String cityName;
  private String zoneName;
  private String zoneCode;
  

  /**
   * Creates a new <code>Vehicle</code> object.
   * @param plateNumber
   * @param parkingActive
   * @param haveSmsPackage
   * @param cityName
   * @param zoneName
   * @param zoneCode
   * @param parkingStartTime
   * @param parkingEndTime 
   */
  public Vehicle(String plateNumber, 
                 boolean parkingActive, 
                 boolean haveSmsPackage, 
                 String cityName, 
                 String zoneName,
                 String zoneCode,
                 String parkingStartTime,
                 String parkingEndTime)
  {
    // The plate is stored exactly as given; only the formatted copy adds dashes.
    this.plateNumber = plateNumber;
    // Only seven-character plates are formatted. Any other length, or null, leaves
    // formattedPlateNumber null.
    if (this.plateNumber != null && this.plateNumber.length() == 7)
    {
      StringBuffer formattedPlateNumber = new StringBuffer();
      
      // 7 characters, formatted as XX-XXX-XX
      formattedPlateNumber.append(this.plateNumber.substring(0, 2));
      // For example, "1234567" becomes "12-345-67".
      formattedPlateNumber.append("-");
      formattedPlateNumber.append(this.plateNumber.substring(2, 5));
      formattedPlateNumber.append("-");
      formattedPlateNumber.append(this.plateNumber.substring(5));
    
      this.formattedPlateNumber = formattedPlateNumber.toString();

    }
    
    // The constructor takes parkingActive before haveSmsPackage, while ParkingManager reads them
    // from the server the other way round and swaps them when calling.
    this.parkingActive = parkingActive;
    this.haveSmsPackage = haveSmsPackage;
    // The times are kept as the text received.
    this.parkingStartTime = parkingStartTime;
    this.parkingEndTime = parkingEndTime;
    
    this.cityName = cityName;
    this.zoneName = zoneName;
    this.zoneCode = zoneCode;
  }

  /**
   * Returns the vehiclePlateNumber.
   * @return String
   */
  public String getPlateNumber()
  {
    return plateNumber;
  }

  
  /**
   * Returns the isParkingActive.
   * @return boolean
   */
  public boolean isParkingActive()
  {
    return parkingActive;
  }


  /**
   * Returns the parkingStartTime.
   * @return String
   */
  public String getParkingStartTime()
  {
    return parkingStartTime;
  }


  /**
   * Returns the parkingEndTime.
   * @return String
   */
  public String getParkingEndTime()
  {
    return parkingEndTime;
  }


  /**
   * Returns the vehiclePlateNumberFormatted.
   * @return String
   */
  public String getFormattedPlateNumber()
  {
    // Null unless the plate had exactly seven characters, so callers need getPlateNumber() as a
    // fallback.
    return formattedPlateNumber;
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
    
    toStr.append("[vehiclePlateNumber=").append(plateNumber).append(", ");
    toStr.append("vehiclePlateNumberFormatted=").append(formattedPlateNumber).append(", ");
    toStr.append("isParkingActive=").append(parkingActive).append(", ");
    toStr.append("isHaveSmsPackage=").append(haveSmsPackage).append(", ");
    toStr.append("parkingStartTime=").append(parkingStartTime).append(", ");
    toStr.append("parkingEndTime=").append(parkingEndTime).append(", ");
    toStr.append("parkingCityName=").append(cityName).append(", ");
    toStr.append("parkingZoneName=").append(zoneName).append(", ");
    toStr.append("parkingZoneCode=").append(zoneCode).append("]");
    return toStr.toString();
  }


}
