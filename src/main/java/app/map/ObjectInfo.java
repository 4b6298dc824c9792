/*
 * Mutable record of a map object's type, name and packed coordinate pair, filled from a stream.
 */
package app.map;

import app.route.RouteWalker;

import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectInfo
  {
  public byte type;
  public String name;
  public long timestamp;

  public ObjectInfo()
    {
    type = -1;
    name = null;
    timestamp = 0x8000000000000000L;
    reset();
    }

  public final void reset()
    {
    type = -1;
    name = "";
    timestamp = 0x8000000000000000L;
    }

  public final void read(DataInputStream in) throws IOException
    {
    type = in.readByte();
    name = in.readUTF();
    // Reads a type byte, a UTF name, then two ints packed into timestamp; the Long.MIN_VALUE set
    // by reset marks it unset.
    timestamp = RouteWalker.packClamped(in.readInt(), in.readInt());
    }
  }
