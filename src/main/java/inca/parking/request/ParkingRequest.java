/*
 * Carries a name, a type byte and three keyed parameter tables to the server. putParam and
 * putArrayParam fill the tables. writeTo writes the header and then the string, binary and array
 * sections, each as a short count followed by its entries, the same section layout that
 * ResponseParser reads.
 */
package inca.parking.request;

import app.core.io.ServerMessage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Requests parking information from server.  
 */
public final class ParkingRequest extends ServerMessage
{
  private String name;
  private byte type;
  private Hashtable stringParams;
  private Hashtable binaryParams;
  private Hashtable arrayParams;
  
  /**
   * The no-argument form writes an empty name and type byte -1.
   */
  public ParkingRequest()
  {
    this("", (byte)-1);
  }

  public ParkingRequest(String name, byte type)
  {
    this.name = name;
    this.type = type;
    
    stringParams = new Hashtable();
    binaryParams = new Hashtable();
    arrayParams = new Hashtable();
  }
  
  /**
   * Returns the previous value for the name, or null; a repeated name keeps only the last value.
   */
  public String putParam(String name, String value)
  {
    return (String) stringParams.put(name, value);
  }
  
  public String[] putArrayParam(String name, String[] value)
  {
    return (String[]) arrayParams.put(name, value);
  }
  
  public byte getTypeCode()
  {
    return 29;
  }

  public byte getVersion()
  {
    return 30;
  }


  public boolean writeTo(DataOutputStream dataOutputStream) throws IOException
  {
    String key;
    byte[] value;
    Enumeration e;

    dataOutputStream.writeUTF(name);
    dataOutputStream.writeByte(type);
    
    dataOutputStream.writeShort(stringParams.size());

    /* write strings */
    if (stringParams != null)

    {
      // Entries follow Hashtable enumeration order, not insertion order; the reader matches them
      // by key.
      e = stringParams.keys();

      while (e.hasMoreElements())
      {
        key = (String)e.nextElement();
        dataOutputStream.writeUTF(key);
        dataOutputStream.writeUTF((String)stringParams.get(key));
      }
    }

    /* write binaries */
    dataOutputStream.writeShort(binaryParams.size());
    if (binaryParams != null)

    {
      e = binaryParams.keys();

      while (e.hasMoreElements())
      {
        key = (String)e.nextElement();
        dataOutputStream.writeUTF(key);
        
        value = (byte[])binaryParams.get(key); 
        
        // Each binary value is written as its length in an int, followed by its raw bytes.
        dataOutputStream.writeInt(value.length);
        dataOutputStream.write(value);
      }
    }

    /* write string arrays */
    dataOutputStream.writeShort(arrayParams.size());
    if (arrayParams != null)

    {
      e = arrayParams.keys();

      while (e.hasMoreElements())
      {
        key = (String)e.nextElement();
        dataOutputStream.writeUTF(key);

        String[] arrayValue = (String[])arrayParams.get(key);
        // Each array is written as an int element count, then each element as UTF.
        dataOutputStream.writeInt(arrayValue.length);
        
        for (int i = 0; i < arrayValue.length; i++)
        {
          dataOutputStream.writeUTF(arrayValue[i]);
        }
      }
    }

    return(true);
  }
}
