/*
 * Singleton that sends a CityRequest through RequestDispatcher and, as its Writer, receives the
 * replies. Each public request method stores its request type, then dispatch saves the listener
 * and builds the message from that type. onResponse decodes answer type 40 into CityRecord entries
 * and hands them to the listener. onComplete and onError call the listener's onError and clear it,
 * while onAck only clears it.
 */
package inca.parking.cities;

import app.core.io.ServerMessage;
import app.core.io.Writer;
import app.location2.LocationItem;
import app.net.RequestDispatcher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class CityRequestManager
implements Writer
{
  private static CityRequestManager instance;
  private byte requestType;
  private CityListener listener;
  private CityRecord[] cities;

  public static CityRequestManager getInstance()
  {
    if(instance == null)
      instance = new CityRequestManager();
    return(instance);
  }

  public CityRequestManager()
  {
    requestType = 1;
  }

  public void requestWithType(LocationItem li, byte nType, CityListener list)
  {
    requestType = 3;
    dispatch(li, list);
  }

  public void request(LocationItem li, CityListener list)
  {
    requestType = 1;
    dispatch(li, list);
  }

  private void dispatch(LocationItem li, CityListener list)
  {
    listener = list;
    // requestType must already be set here, since the message copies it at construction.
    CityRequest cr = new CityRequest(li, requestType);
    RequestDispatcher rd = RequestDispatcher.getInstance();
    rd.submit(cr, this);
  }

  public void onComplete(ServerMessage message)
  {
    if(listener != null)
      listener.onError();
    listener = null;
  }

  public void onError(ServerMessage message, byte errType, String errStr)
  {
    if(listener != null)
      listener.onError();
    listener = null;
  }

  public void onAck(ServerMessage message, boolean rescheduled)
  {
    listener = null;
  }

  public boolean onResponse(
    ServerMessage message,
    byte answerType,
    byte[] messageBytes)
  {
    switch(answerType)
    {
      case 40:
      {
        DataInputStream dis = new DataInputStream(
          new ByteArrayInputStream(messageBytes));
        try
        {
          // The count is a signed byte, so after the negative check at most 127 cities are read.
          int nCities = dis.readByte();
          if(nCities < 0)
            throw new IOException("Invalid city count");
          cities = new CityRecord[nCities];
          for(int i = 0; i < nCities; i++)
          {
            cities[i] = new CityRecord();
            cities[i].readFrom(dis);
          }
          // Records whose readFrom met an IOException are still delivered, because readFrom does
          // not rethrow it.
          if(listener != null)
            listener.onCitiesReceived(cities);
        }
        catch(IOException ex)
        {
          cities = null;
          if(listener != null)
            listener.onError();
          listener = null;
        }
        break;
      }
    }
    // Other answer types are ignored but still reported as handled.
    return(true);
  }
}
