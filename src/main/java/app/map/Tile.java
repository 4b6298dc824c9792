package app.map;

import app.core.io.Session;
import app.location2.LocationItem;
import app.map.slide.MapLayer;
import app.route.RouteWalker;
import app.ui.widget.Canvas2;
import app.ui.widget.Image2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A map tile keyed by tileX, tileY and zoom. It holds four raster layers (bytes, decoded image,
 * state) and seven object slots. Its TileMask tracks which layers are needed, requested, pending,
 * sent and available.
 */
public final class Tile
  extends RouteSegment
{
  public static byte STATE_IDLE = 0;
  public static byte STATE_PENDING = 1;
  public static byte STATE_LOADED = 2;
  private static Image2 canvasImage = null;
  private int type = -1;
  public long position;
  public TileMask mask = new TileMask();
  private boolean changed = false;
  public int priority = 2147483646;
  public int loadCount = 0;
  public byte[][] layerData = null;
  public Image2[] layerImages = null;
  public byte[] layerStates;
  public MapLayer[][] layerItems = null;
  public int headerSize = 0;
  public int padding = 0;
  public byte format = 7;
  public boolean ready = false;
  public int level = -1;
  public char[] label;
  public boolean hasLayer = false;
  public int sourceId = -1;
  public int sourceIndex = -1;
  
  public Tile()
  {
    initLayers();
  }
  
  /**
   * paramInt3 becomes the needed layer bits.
   */
  public Tile(int paramInt1, int paramInt2, short paramShort, int paramInt3)
  {
    super(paramInt1, paramInt2, paramShort);
    this.mask.applyMask(0, paramInt3);
    initLayers();
  }
  
  private void initLayers()
  {
    this.layerItems = new MapLayer[7][];
    this.layerData = new byte[4][];
    this.layerImages = new Image2['\004'];
    this.layerStates = new byte['\004'];
  }
  
  public Tile(RouteSegment paramRouteSegment, int paramInt)
  {
    this(paramRouteSegment.tileX, paramRouteSegment.tileY, paramRouteSegment.zoom, paramInt);
  }
  
  public final void setType(int paramInt)
  {
    this.type = paramInt;
  }
  
  public final void setPosition(int paramInt1, int paramInt2, short paramShort)
  {
    super.setPosition(paramInt1, paramInt2, paramShort);
    // A tile side is 128 << zoom units, so at zoom 2 a tile at (3, 5) starts at (1536, 2560).
    // contains reads the first coordinate from the high word and the second from the low int.
    int i = 128 << this.zoom;
    this.position = RouteWalker.packClamped(paramInt1 * i, paramInt2 * i);
  }
  
  /**
   * Bumps the counter matching type; any other type, including the initial -1, counts nothing.
   */
  public final void incrementCounter()
  {
    switch (this.type)
    {
    case 11: 
      count11 += 1;
      break;
    case 12: 
      count12 += 1;
      break;
    case 13: 
      count13 += 1;
      break;
    case 14: 
      count14 += 1;
      break;
    case 15: 
      count15 += 1;
      break;
    case 16: 
      count16 += 1;
      break;
    case 17: 
      count17 += 1;
      break;
    case 18: 
      count18 += 1;
      break;
    case 19: 
      count19 += 1;
      break;
    case 20: 
      count20 += 1;
      break;
    case 21: 
      count21 += 1;
      break;
    case 22: 
      count22 += 1;
      break;
    case 31: 
      count31 += 1;
      break;
    case 32: 
      count32 += 1;
      break;
    case 33: 
      count33 += 1;
      break;
    case 34: 
      count34 += 1;
      break;
    case 41: 
      count41 += 1;
      break;
    case 42: 
      count42 += 1;
      break;
    case 43: 
      count43 += 1;
      break;
    case 45: 
      count45 += 1;
      break;
    case 111: 
      count111 += 1;
      break;
    case 112: 
      count112 += 1;
      break;
    case 113: 
      count113 += 1;
      break;
    case 114: 
      count114 += 1;
      break;
    case 115: 
      count115 += 1;
      break;
    case 116: 
      count116 += 1;
      break;
    case 117: 
      count117 += 1;
      break;
    case 118: 
      count118 += 1;
      break;
    case 119: 
      count119 += 1;
      break;
    case 120: 
      count120 += 1;
      break;
    case 121: 
      count121 += 1;
      break;
    case 122: 
      count122 += 1;
      break;
    case 131: 
      count131 += 1;
      break;
    case 132: 
      count132 += 1;
      break;
    case 133: 
      count133 += 1;
      break;
    case 134: 
      count134 += 1;
      break;
    case 141: 
      count141 += 1;
      break;
    case 142: 
      count142 += 1;
      break;
    case 143: 
      count143 += 1;
      break;
    case 145: 
      count145 += 1;
    }
  }
  
  public final boolean matches(int paramInt1, int paramInt2, short paramShort)
  {
    return (this.tileX == paramInt1) && (this.tileY == paramInt2) && (this.zoom == paramShort);
  }
  
  /**
   * Only tileX, tileY and zoom count, so layers and mask state are ignored. The argument must be a
   * RouteSegment.
   */
  public final boolean equals(Object paramObject)
  {
    RouteSegment localRouteSegment = (RouteSegment)paramObject;
    return (this.tileX == localRouteSegment.tileX) && (this.tileY == localRouteSegment.tileY) && (this.zoom == localRouteSegment.zoom);
  }
  
  public final String toString()
  {
    return "x" + this.tileX + "y" + this.tileY + "z" + this.zoom;
  }
  
  /**
   * Bounds are inclusive, so a point on a shared edge lies in both neighbouring tiles. At zoom 0 a
   * tile at origin 0 covers 0 through 128 on each axis.
   */
  public final boolean contains(long paramLong)
  {
    int i = 128 << this.zoom;
    int j = RouteWalker.highWord(paramLong);
    int k = (int)paramLong;
    int m = RouteWalker.highWord(this.position);
    int n = (int)this.position;
    return (j >= m) && (j <= m + i) && (k >= n) && (k <= n + i);
  }
  
  /**
   * Reads one layer record: an int layer bit, an int byte length and that many bytes. A full
   * record then carries a header size and objects, and every record ends with a property list. A
   * bit of 2 with length 0 only marks that layer available and reads nothing more. Returns the
   * data length, plus headerSize and padding for a full record.
   */
  public final int readFrom(DataInputStream paramDataInputStream, boolean paramBoolean)
    throws IOException
  {
    int i = paramDataInputStream.readInt();
    int j = paramDataInputStream.readInt();
    if ((i == 2) && (j == 0))
    {
      this.mask.applyMask(4, i);
      return 0;
    }
    if (j < 0) {
      throw new IOException("Invalid tile data length: " + j);
    }
    // Checking the length against available() before allocating rejects a bad length without first
    // allocating a buffer of that size.
    if (j > paramDataInputStream.available()) {
      throw new IOException("Tile data length exceeds available data: " + j);
    }
    byte[] arrayOfByte = new byte[j];
    // The bytes are always consumed, even when not stored below, so the stream stays aligned for
    // the fields that follow.
    paramDataInputStream.readFully(arrayOfByte, 0, j);
    int k = -1;
    // Same bit-to-index mapping as TileIndex.maskToIndex: 1 to 0, 4 to 1, 2 to 2, 8 to 3.
    switch (i)
    {
    case 1: 
      k = 0;
      break;
    case 2: 
      k = 2;
      this.format = 6;
      break;
    case 4: 
      k = 1;
      break;
    case 8: 
      k = 3;
    }
    if (k < 0) {
      throw new IOException("Unknown tile layer type: " + i);
    }
    // A full record stores the bytes whatever the bit and marks bit 1 available. Otherwise the
    // bytes are kept only if that layer is needed, and discarded data leaves the mask untouched.
    if (paramBoolean)
    {
      this.layerData[k] = arrayOfByte;
      this.mask.applyMask(4, 1);
    }
    else if (this.mask.hasBits(i))
    {
      this.layerData[k] = arrayOfByte;
      this.mask.applyMask(4, i);
    }
    if (paramBoolean)
    {
      this.hasLayer = paramBoolean;
      this.headerSize = paramDataInputStream.readInt();
      byte b = paramDataInputStream.readByte();
      // The count is a signed byte, so at most 127 objects can be read.
      if (b < 0) {
        throw new IOException("Invalid tile object count: " + b);
      }
      if (this.layerItems == null) {
        this.layerItems = new MapLayer[7][];
      }
      this.layerItems[0] = new MapObject[b];
      for (int i1 = 0; i1 < this.layerItems[0].length; i1++) {
        this.layerItems[0][i1] = new MapObject(paramDataInputStream, this);
      }
      this.mask.applyMask(4, 65536);
    }
    i = paramDataInputStream.readInt();
    for (int i1 = 0; i1 < i; i1++)
    {
      int n = paramDataInputStream.readInt();
      int i2 = paramDataInputStream.readByte();
      switch (n)
      {
      case 1: 
        paramDataInputStream.readByte();
        break;
      case 4: 
        paramDataInputStream.readInt();
        break;
      case 2: 
        this.sourceIndex = paramDataInputStream.readInt();
        break;
      case 5: 
        paramDataInputStream.readByte();
        break;
      case 3: 
        this.sourceId = paramDataInputStream.readInt();
        break;
      case 7: 
        this.label = paramDataInputStream.readUTF().toCharArray();
        break;
      default: 
        // skip the value of an unknown property by its type
        switch (i2)
        {
        case 1: 
          paramDataInputStream.readByte();
          break;
        case 2: 
          paramDataInputStream.readShort();
          break;
        case 3: 
          paramDataInputStream.readInt();
          break;
        case 4: 
          paramDataInputStream.readLong();
          break;
        case 5: 
          paramDataInputStream.readBoolean();
          break;
        case 6: 
          paramDataInputStream.readUTF();
          break;
        case 7: 
          paramDataInputStream.readChar();
        }
      }
    }
    int m = j;
    if (paramBoolean)
    {
      m += this.headerSize;
      m += this.padding;
    }
    return m;
  }
  
  /**
   * Writes a record in the layout readFrom parses. A full record carries layer 1, the header size,
   * the objects and three properties. A request carries the pending bits and the tile type.
   */
  public final void writeTo(DataOutputStream paramDataOutputStream, boolean paramBoolean)
    throws IOException
  {
    paramDataOutputStream.writeInt(1);
    paramDataOutputStream.writeInt(this.tileX);
    paramDataOutputStream.writeInt(this.tileY);
    paramDataOutputStream.writeShort(this.zoom);
    if (paramBoolean)
    {
      paramDataOutputStream.writeInt(1);
      if (this.layerData[0] != null)
      {
        paramDataOutputStream.writeInt(this.layerData[0].length);
        paramDataOutputStream.write(this.layerData[0]);
      }
      else
      {
        paramDataOutputStream.writeInt(0);
      }
      paramDataOutputStream.writeInt(this.headerSize);
      MapObject[] arrayOfMapObject = (MapObject[])this.layerItems[0];
      if (arrayOfMapObject == null) {
        arrayOfMapObject = new MapObject[0];
      }
      // writeByte keeps only the low 8 bits, so more than 127 objects would read back as a
      // negative count and be rejected.
      paramDataOutputStream.writeByte(arrayOfMapObject.length);
      for (int i = 0; i < arrayOfMapObject.length; i++) {
        arrayOfMapObject[i].write(paramDataOutputStream);
      }
      paramDataOutputStream.writeInt(3);
      paramDataOutputStream.writeInt(7);
      paramDataOutputStream.writeByte(6);
      // label must be set before a full write; new String with a null array throws.
      paramDataOutputStream.writeUTF(new String(this.label));
      paramDataOutputStream.writeInt(3);
      paramDataOutputStream.writeByte(3);
      paramDataOutputStream.writeInt(this.sourceId);
      paramDataOutputStream.writeInt(2);
      paramDataOutputStream.writeByte(3);
      paramDataOutputStream.writeInt(this.sourceIndex);
    }
    else
    {
      int j = this.mask.getPendingMask();
      paramDataOutputStream.writeInt(j);
      paramDataOutputStream.writeInt(1);
      paramDataOutputStream.writeInt(6);
      paramDataOutputStream.writeByte(3);
      paramDataOutputStream.writeInt(this.type);
      // Pending bits become sent, so refreshRequest will not request them again until resetSent.
      this.mask.applyMask(3, j);
    }
  }
  
  /**
   * Decodes every needed raster layer. The result reflects layer 0 only, while changed is set if
   * any needed layer has an image, whether decoded now or earlier.
   */
  public final boolean loadLayers()
  {
    boolean bool = false;
    for (byte b = 0; b < this.layerData.length; b = (byte)(b + 1)) {
      if (this.mask.hasBits(TileIndex.indexToMask(b)))
      {
        boolean bool1 = decodeLayer(b);
        if ((!this.changed) && (bool1)) {
          this.changed = true;
        }
        if (b == 0) {
          bool = bool1;
        }
      }
    }
    return bool;
  }
  
  /**
   * With true the raw bytes go too; with false they stay so loadLayers can decode again.
   */
  public final void unloadAll(boolean paramBoolean)
  {
    for (byte b = 0; b < this.layerData.length; b = (byte)(b + 1)) {
      unloadLayer(b, paramBoolean);
    }
  }
  
  /**
   * Clears object slot 1 and drops bit 131072 from every mask.
   */
  public final void clearSecondLayer()
  {
    this.layerItems[1] = null;
    this.mask.applyMask(5, 131072);
  }
  
  /**
   * Raster index 2 pairs with mask bit 2; both the data and the bit are dropped.
   */
  public final void releaseLayerTwo()
  {
    unloadLayer(2, true);
    this.mask.applyMask(5, 2);
  }
  
  /**
   * Read-and-clear, so each change is reported once.
   */
  public final boolean consumeChanged()
  {
    boolean bool = this.changed;
    if (bool) {
      this.changed = false;
    }
    return bool;
  }
  
  /**
   * Only object slots 2 and 4 come from lists. A slot is replaced only when the session returns a
   * list, so a null result keeps the previous objects. Slots 5 and 6 are always cleared and hold
   * at most one object each.
   */
  public final void loadFromSource(Session paramSession)
  {
    Object localObject1 = null;
    Object localObject2 = null;
    for (int i = 0; i < '\007'; i++)
    {
      int j = 0;
      int k = 0;
      switch (i)
      {
      case 2: 
        j = (byte)60;
        k = (byte)112;
        break;
      case 4: 
        j = (byte)64;
        k = (byte)114;
        break;
      case 0: 
      case 1: 
      case 3: 
      case 5: 
      case 6: 
      default: 
        continue;
      }
      Vector localVector;
      if ((localVector = paramSession.findItems((byte)j, this)) != null)
      {
        int m = localVector.size();
        MapObject[] arrayOfMapObject = null;
        if (m > 0)
        {
          arrayOfMapObject = new MapObject[m];
          for (int n = 0; n < m; n++)
          {
            LocationItem localLocationItem = (LocationItem)localVector.elementAt(n);
            arrayOfMapObject[n] = new MapObject((byte)k, localLocationItem, this);
          }
        }
        // The filled array is set at once: the map paints these tiles from another thread.
        this.layerItems[i] = arrayOfMapObject;
      }
    }
    LocationItem localLocationItem = null;
    MapObject[] arrayOfMapObject5 = null;
    MapObject[] arrayOfMapObject6 = null;
    if ((localLocationItem = paramSession.findItem((byte)81, this)) != null)
    {
      arrayOfMapObject5 = new MapObject[1];
      arrayOfMapObject5[0] = new MapObject((byte)115, localLocationItem, this);
    }
    if ((localLocationItem = paramSession.findItem((byte)80, this)) != null)
    {
      arrayOfMapObject6 = new MapObject[1];
      arrayOfMapObject6[0] = new MapObject((byte)116, localLocationItem, this);
    }
    this.layerItems[5] = arrayOfMapObject5;
    this.layerItems[6] = arrayOfMapObject6;
    this.level = paramSession.getLevel();
  }
  
  /**
   * Read-and-clear of the flag set by every availability update.
   */
  public final boolean consumeMaskFlag()
  {
    boolean bool = this.mask.availableChanged;
    this.mask.availableChanged = false;
    return bool;
  }
  
  public final void reset()
  {
    unloadAll(true);
    for (int i = 0; i < 7; i++) {
      this.layerItems[i] = null;
    }
    this.headerSize = 0;
    this.padding = 0;
    this.format = 7;
    this.ready = false;
    this.level = -1;
    this.label = null;
    this.hasLayer = false;
    this.sourceId = -1;
    this.sourceIndex = -1;
    // 196623 is 0x3000F: the raster bits 1, 2, 4 and 8 plus the object bits 65536 and 131072 used
    // in this class. Position, type, priority and loadCount survive a reset.
    this.mask.applyMask(5, 196623);
  }
  
  /**
   * Returns true when the image already exists or decoding succeeds. Missing or undecodable bytes
   * give false and the data is kept, so a later call tries again.
   */
  private boolean decodeLayer(int paramInt)
  {
    boolean bool = true;
    if (this.layerImages[paramInt] == null)
    {
      if (this.layerData[paramInt] != null) {
        try
        {
          this.layerImages[paramInt] = Image2.createImage(this.layerData[paramInt], 0, this.layerData[paramInt].length);
          this.layerStates[paramInt] = STATE_LOADED;
          return true;
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
          this.layerImages[paramInt] = null;
        }
      }
      bool = false;
    }
    return bool;
  }
  
  public final void unloadLayer(int paramInt, boolean paramBoolean)
  {
    if (paramBoolean) {
      this.layerData[paramInt] = null;
    }
    this.layerImages[paramInt] = null;
    this.layerStates[paramInt] = 0;
  }
  
  /**
   * Draws at the tile's offset from paramLong. Without a decoded image it draws the shared
   * placeholder, which exists only after paintTiles, and returns false.
   */
  public final boolean drawLayer(int paramInt, Canvas2 paramCanvas2, long paramLong)
  {
    long l = RouteWalker.deltaPacked(RouteWalker.highWord(this.position), (int)this.position, this.zoom, paramLong);
    if (this.layerImages[paramInt] != null)
    {
      Image2 localImage2 = this.layerImages[paramInt];
      
      paramCanvas2.drawImage(localImage2, RouteWalker.highWord(l), (int)l);
      return true;
    }
    int i = 128;
    
    paramCanvas2.drawImage(canvasImage, RouteWalker.highWord(l), (int)l);
    return false;
  }
  
  // builds the placeholder image: the given image drawn as a checkerboard on white
  public static void paintTiles(Image2 paramImage2)
  {
    int i = paramImage2.getWidth();
    int j = 128;
    int k = 128;
    int m = 16777215;
    canvasImage = Image2.createBlank(j, k, -1);
    Canvas2 localCanvas2 = canvasImage.getGraphics();
    int n = canvasImage.getWidth();
    localCanvas2.setColor(m);
    localCanvas2.fillRect(0, 0, j, k);
    int i1 = 1;
    // Cells are as wide as the image on both axes. A 16-wide image on the 128 canvas gives 8 cells
    // per side, every other one drawn.
    int i2 = n / i;
    for (int i3 = 0; i3 < i2; i3++)
    {
      int i4 = i1;
      for (int i5 = 0; i5 < i2; i5++)
      {
        int i6 = i3 * i;
        int i7 = i5 * i;
        if (i1 != 0) {
          localCanvas2.drawImage(paramImage2, i6, i7);
        }
        i1 = i1 == 0 ? 1 : 0;
      }
      // With an even cell count a row ends on its starting colour, so flip once more to make the
      // next row start opposite.
      if (i1 == i4) {
        i1 = i1 == 0 ? 1 : 0;
      }
    }
  }
}
