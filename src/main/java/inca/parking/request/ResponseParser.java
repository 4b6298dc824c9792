/*
 * Decodes a server reply into three tables keyed by parameter name: strings, byte arrays and
 * string arrays. parse reads the sections in that order, each a short count followed by its
 * entries, and returns false on any read failure. The getters then expose the tables. A duplicate
 * key keeps the last value read.
 */
package inca.parking.request;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ResponseParser
{
  private Hashtable strings = null;
  private Hashtable binaries = null;
  private Hashtable arrays = null;
  
  public ResponseParser()
  {
    strings = new Hashtable();
    binaries = new Hashtable();
    arrays = new Hashtable();
  }
  
  public boolean parse(DataInputStream dis)
  {
    boolean success = true;
    short nStrings = 0;
    short nBinaries = 0;
    short nArrays = 0;
    short i = 0;
    String sKey = null;
    
    try
    {
      //********************* read strings ***************************
      int nBytes = 0;
      
      nStrings = dis.readShort();
      // A negative count reads no entries, since the loop runs only while i is below it.
      for (i = 0; i < nStrings; i++)
      {
        sKey = dis.readUTF();
        String sValue = dis.readUTF();
        strings.put(sKey, sValue);
      }
      
      nBinaries = dis.readShort();
      for (i = 0; i < nBinaries; i++)
      {
        sKey = dis.readUTF();
        nBytes = dis.readInt();
        
        byte[] bytes = readBytes(dis, nBytes);
        
        binaries.put(sKey, bytes);
      }
      
      nArrays = dis.readShort();
      if (nArrays != 0)
      {
        for (i = 0; i < nArrays; i++)
        {
          sKey = dis.readUTF();
          
          int nValues = dis.readInt();
          // A negative element count is rejected so that the array allocated below cannot have a
          // negative size.
          if (nValues < 0)
          {
            throw new IOException("Invalid array length");
          }
          Vector values = new Vector();
          
          for (int j = 0; j < nValues; j++)
          {
            values.addElement(dis.readUTF());
          }
          String[] sValues = new String[nValues]; 
          values.copyInto(sValues);
          
          arrays.put(sKey, sValues);          
        }
      }
    }
    catch (IOException e)
    {
      // Entries read before the failure stay in the tables.
      success = false;
    }
    
    return(success);
  }

  private static byte[] readBytes(DataInputStream dis, int nBytes) throws IOException
  {
    if (nBytes < 0)
    {
      throw new IOException("Invalid binary length");
    }
    // Buffers are capped at 4096 bytes, so a large declared length does not allocate its full size
    // before any data arrives.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(nBytes, 4096));
    byte[] buffer = new byte[Math.min(nBytes, 4096)];
    int remaining = nBytes;
    while (remaining > 0)
    {
      // read can return fewer bytes than asked, so the loop repeats until the declared count is
      // reached; for example, 10000 bytes could arrive as 4096, 4096 and 1808.
      int count = dis.read(buffer, 0, Math.min(remaining, buffer.length));
      if (count < 0)
      {
        throw new EOFException();
      }
      out.write(buffer, 0, count);
      remaining -= count;
    }
    return out.toByteArray();
  }


  /**
   * Returns the live table, not a copy.
   */
  public Hashtable getStrings()
  {
    return strings;
  }

  public Hashtable getArrays()
  {
    return arrays;
  }
  
  public String getString(String paramName)
  {
    return (String) strings.get(paramName);
  }
  
  public byte[] getBinary(String paramName)
  {
    return (byte[]) binaries.get(paramName);
  }
  
  public String[] getArray(String paramName)
  {
    return (String[]) arrays.get(paramName);
  }
}
