/*
 * Builds the server message for a city lookup: writeTo sends the location item followed by the
 * request-type byte, under a fixed type code and version.
 */
package inca.parking.cities;

import app.core.io.ServerMessage;
import app.location2.LocationItem;

import java.io.DataOutputStream;
import java.io.IOException;

public final class CityRequest
extends ServerMessage
{
  private LocationItem locationItem;
  private byte requestType;
  private byte typeCode;

  public CityRequest()
  {
    typeCode  = 26;
    requestType = 1;
  }

  public CityRequest(LocationItem li, byte nRequestType)
  {
    typeCode = 26;
    locationItem = li;
    requestType = nRequestType;
  }

  public byte getTypeCode()
  {
    return(typeCode);
  }

  /*
  **
    @see ServerMessage#writeTo(DataOutputStream)
  */
  public boolean writeTo(DataOutputStream ds)
  throws IOException
  {
    // Needs the two-argument constructor, since only it sets locationItem.
    locationItem.write(ds);
    ds.writeByte(requestType);
    return(true);
  }

  public byte getVersion()
  {
    return (byte) 30;
  }
}
