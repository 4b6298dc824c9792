/*
 * Serializes one GPS position as a record of type 10, version 0: writeTo emits latitude then
 * longitude as two big-endian ints, each Integer.MIN_VALUE until set.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Aufzeichnung einer GPS-Koordinate.
 */
public final class CoordinateRecord extends Record
{
	
  // Fields
  
  /** Breitengrad */
  public int latitude = Integer.MIN_VALUE;
  /** Längengrad */
  public int longitude = Integer.MIN_VALUE;
  
  // Implementation
      
  public final byte getVersion()
  { return 0x00;
  }

  public final byte getType()
  { return 10;
  }

  /* Serialisieren
   */
  
  public final void writeTo (DataOutputStream out) throws IOException
  { out.writeInt (this.latitude);
    out.writeInt (this.longitude);
  }

}
