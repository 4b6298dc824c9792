package inca.parking.model;

/**
 * Contains parking fee details.  
 */
public final class ParkingCharge
{
  /**
   * The hours and minutes stay as the text received, not numbers.
   */
  private String totalCharge;
  private String totalParkingHours;
  private String totalParkingMinutes;
  

  /**
   * Creates a new <code>ParkingCharge</code> object.
   */
  public ParkingCharge(String totalCharge, String totalParkingHours, String totalParkingMinutes)
  {
    // Null arguments become empty strings, so the getters never return null.
    this.totalCharge = (totalCharge == null) ? "" : totalCharge;
    this.totalParkingHours = (totalParkingHours == null) ? "" : totalParkingHours;
    this.totalParkingMinutes = (totalParkingMinutes == null) ? "" : totalParkingMinutes;
  }

  /**
   * Returns the totalCharge.
   * @return String
   */
  public String getTotalCharge()
  {
    return totalCharge;
  }


  /**
   * Returns the totalParkingHours.
   * @return String
   */
  public String getTotalParkingHours()
  {
    return totalParkingHours;
  }


  /**
   * Returns the totalParkingMinutes.
   * @return String
   */
  public String getTotalParkingMinutes()
  {
    return totalParkingMinutes;
  }


  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    StringBuffer toStr = new StringBuffer();
    
    toStr.append("[totalCharge=").append(totalCharge).append(", ");
    toStr.append("toatlParkingHours=").append(totalParkingHours).append(", ");
    toStr.append("totalParkingMinutes=").append(totalParkingMinutes).append("]");
    
    return toStr.toString();
  }


}
