/*
 * Decodes one city from a server stream in a fixed order: three ints, a type byte mapped through
 * typeCodes to a string, then a UTF name.
 */
package inca.parking.cities;

import app.lookup.StringTable;

import java.io.DataInputStream;
import java.io.IOException;

public final class CityRecord
{
  // string ids of the city type names, indexed by the type byte
  private static int[] typeCodes = new int[]
  {
    388,
    389,
    390,
    391,
    392,
    393,
    394
  };

  public int cityCode;
  public int cityId;
  public String cityName;
  public int maxParkingTime;
  public String typeName;

  public void readFrom(DataInputStream dis)
  {
    byte cityType;

    try
    {
      cityCode = dis.readInt();
      cityId = dis.readInt();
      maxParkingTime = dis.readInt();
      cityType = dis.readByte();
      // Type bytes outside 0..6 give an empty typeName.
      if (cityType >= 0 && cityType < typeCodes.length)
        typeName = StringTable.getString(typeCodes[cityType]);
      else
        typeName = "";
      cityName = dis.readUTF();
    }
    catch(IOException exIO)
    {
      // The exception is not rethrown; fields not yet read keep their defaults.
      exIO.printStackTrace();
    }
  }
}
