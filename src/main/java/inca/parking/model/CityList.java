package inca.parking.model;

import java.util.Vector;

/**
 * Contains city names and its zones.
 */
public final class CityList
{
  private String cityName;
  private Vector zones;
  

  /**
   * Starts with an empty name and an empty, non-null zone list.
   */
  public CityList()
  {
    this("", new Vector());
  }

  /**
   * Creates a new <code>CityList</code> object without zones.
   * @param cityName
   */
  public CityList(String cityName)
  {
    this(cityName, new Vector());
  }

  /**
   * Creates a new <code>CityList</code> object.
   * @param cityName
   * @param zones
   */
  private CityList(String cityName, Vector zones)
  {
    this.cityName = cityName;
    this.zones = zones;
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
   * Returns the zones.
   * @return Vector
   */
  public Vector getZones()
  {
    // Returns the live vector, so changes to it show up in this list.
    return zones;
  }

  /**
   * Returns null for an out-of-range index instead of throwing. The zone list must be non-null.
   */
  public Zone getZone(int index)
  {
    if (index < 0 || index >= zones.size())
    {
      return null;
    }
    
    return (Zone) zones.elementAt(index);
  }

  /**
   * Sets the zones.
   * @param zones The zones to set
   */
  public void setZones(Vector zones)
  {
    // The vector is stored itself, not copied. toString tolerates null, but getZone does not.
    this.zones = zones;
  }


  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    StringBuffer toStr = new StringBuffer();
    
    toStr.append("[cityName=").append(cityName).append(", ");
    
    if (zones != null)
    {
      int i, size = zones.size();
      for (i = 0; i < size; i++)
      {
        toStr.append(zones.elementAt(i).toString());
        
        if (i + 1 < zones.size())
        {
          toStr.append(", ");
        }
      }
    }
    
    toStr.append("]");
    
    return toStr.toString();
  }
 
}
