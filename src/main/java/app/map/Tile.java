/*
 * Holds one map tile at a grid cell and zoom: four raw layer byte arrays with their decoded
 * images, seven slots of map objects, and a TileMask tracking each layer bit from needed to
 * available. readFrom parses a layer record into layerData and marks its bit available, while
 * writeTo emits either a full record or a request record that moves pending bits to sent.
 * loadLayers decodes needed layers into images that drawLayer paints, falling back to the
 * placeholder built by paintTiles, and loadFromSource fills object slots from a Session.
 */
package app.map;

import app.core.io.Session;
import app.location2.LocationItem;
import app.map.slide.MapLayer;
import app.route.RouteWalker;
import app.ui.widget.Surface;
import app.ui.widget.ToolkitImage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Tile
  extends RouteSegment
{
  /**
   * layerStates values: decodeLayer writes STATE_LOADED on success and unloadLayer writes 0.
   */
  public static byte STATE_IDLE = 0;
  public static byte STATE_PENDING = 1;
  public static byte STATE_LOADED = 2;
  private static ToolkitImage canvasImage = null;
  /**
   * Stays -1 until setType; selects the counter incrementCounter bumps and is sent as property 6
   * in request records.
   */
  private int type = -1;
  /**
   * Packed pixel origin set by setPosition; contains and drawLayer take x via RouteWalker.highWord
   * and y from the low 32 bits.
   */
  public long position;
  public TileMask mask = new TileMask();
  /**
   * Set by loadLayers and cleared by consumeChanged.
   */
  private boolean changed = false;
  public int priority = 2147483646;
  public int loadCount = 0;
  /**
   * Indexed by TileIndex.maskToIndex of the layer bit, as are layerImages and layerStates.
   */
  public byte[][] layerData = null;
  public ToolkitImage[] layerImages = null;
  public byte[] layerStates;
  /**
   * Slot 0 comes from full records, slot 1 is emptied by clearSecondLayer, and slots 2, 4, 5 and 6
   * are filled by loadFromSource.
   */
  public MapLayer[][] layerItems = null;
  public int headerSize = 0;
  public int padding = 0;
  /**
   * readFrom sets 6 for a layer-2 record with data; reset restores 7.
   */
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
   * layerBits becomes the needed layer bits.
   */
  public Tile(int x, int y, short zoomLevel, int layerBits)
  {
    super(x, y, zoomLevel);
    this.mask.applyMask(0, layerBits);
    initLayers();
  }
  
  private void initLayers()
  {
    this.layerItems = new MapLayer[7][];
    this.layerData = new byte[4][];
    this.layerImages = new ToolkitImage['\004'];
    this.layerStates = new byte['\004'];
  }
  
  public Tile(RouteSegment segment, int layerBits)
  {
    this(segment.tileX, segment.tileY, segment.zoom, layerBits);
  }
  
  public final void setType(int tileType)
  {
    this.type = tileType;
  }
  
  /**
   * A tile spans 128 << zoom pixels, so at zoom 2 cell (3, 1) starts at pixel (1536, 512); a zoom
   * of 24 or above overflows tileSize.
   */
  public final void setPosition(int x, int y, short zoomLevel)
  {
    super.setPosition(x, y, zoomLevel);
    int tileSize = 128 << this.zoom;
    this.position = RouteWalker.packClamped(x * tileSize, y * tileSize);
  }
  
  /**
   * A type with no case, including the initial -1, changes nothing.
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
  
  public final boolean matches(int x, int y, short zoomLevel)
  {
    return (this.tileX == x) && (this.tileY == y) && (this.zoom == zoomLevel);
  }
  
  /**
   * obj must be a RouteSegment because it is cast directly; only cell and zoom are compared.
   */
  public final boolean equals(Object obj)
  {
    RouteSegment other = (RouteSegment)obj;
    return (this.tileX == other.tileX) && (this.tileY == other.tileY) && (this.zoom == other.zoom);
  }
  
  public final String toString()
  {
    return "x" + this.tileX + "y" + this.tileY + "z" + this.zoom;
  }
  
  /**
   * Bounds are inclusive, so with tileSize 512 and origin x 1536, a point at x 2048 lies in this
   * tile and also in its right-hand neighbour.
   */
  public final boolean contains(long point)
  {
    int tileSize = 128 << this.zoom;
    int pointX = RouteWalker.highWord(point);
    int pointY = (int)point;
    int originX = RouteWalker.highWord(this.position);
    int originY = (int)this.position;
    return (pointX >= originX) && (pointX <= originX + tileSize) && (pointY >= originY) && (pointY <= originY + tileSize);
  }
  
  /**
   * Layout: int layer bit, int length, then the bytes; for fullRecord, an int headerSize, a byte
   * object count and the objects; then an int property count and, per property, an int id, a byte
   * type and a value. Returns length, plus headerSize and padding when full, e.g. 1000 + 40 + 0 =
   * 1040.
   */
  public final int readFrom(DataInputStream in, boolean fullRecord)
    throws IOException
  {
    int i = in.readInt();
    int length = in.readInt();
    // An empty layer-2 record marks bit 2 available and returns 0 without storing data or reading
    // properties.
    if ((i == 2) && (length == 0))
    {
      this.mask.applyMask(4, i);
      return 0;
    }
    if (length < 0) {
      throw new IOException("Invalid tile data length: " + length);
    }
    // available() limits the allocation, so bytes not yet buffered make this throw rather than
    // wait.
    if (length > in.available()) {
      throw new IOException("Tile data length exceeds available data: " + length);
    }
    byte[] data = new byte[length];
    in.readFully(data, 0, length);
    int layerIndex = -1;
    switch (i)
    {
    case 1: 
      layerIndex = 0;
      break;
    case 2: 
      layerIndex = 2;
      this.format = 6;
      break;
    case 4: 
      layerIndex = 1;
      break;
    case 8: 
      layerIndex = 3;
    }
    // The bytes are already consumed at this point, so an unknown layer bit fails after reading
    // them.
    if (layerIndex < 0) {
      throw new IOException("Unknown tile layer type: " + i);
    }
    // A full record always stores its data and marks bit 1 available, whatever its layer bit.
    // Otherwise the data is kept only if that bit is needed, and dropped if not.
    if (fullRecord)
    {
      this.layerData[layerIndex] = data;
      this.mask.applyMask(4, 1);
    }
    else if (this.mask.hasBits(i))
    {
      this.layerData[layerIndex] = data;
      this.mask.applyMask(4, i);
    }
    if (fullRecord)
    {
      this.hasLayer = fullRecord;
      this.headerSize = in.readInt();
      // Read as a signed byte, so counts above 127 arrive negative and are rejected; a count of 0
      // gives an empty slot 0.
      byte objectCount = in.readByte();
      if (objectCount < 0) {
        throw new IOException("Invalid tile object count: " + objectCount);
      }
      if (this.layerItems == null) {
        this.layerItems = new MapLayer[7][];
      }
      this.layerItems[0] = new MapObject[objectCount];
      for (int i1 = 0; i1 < this.layerItems[0].length; i1++) {
        this.layerItems[0][i1] = new MapObject(in, this);
      }
      this.mask.applyMask(4, 65536);
    }
    i = in.readInt();
    for (int i1 = 0; i1 < i; i1++)
    {
      int propertyId = in.readInt();
      int propertyType = in.readByte();
      // Ids 1, 4 and 5 are skipped at a fixed width, whatever their type byte says.
      switch (propertyId)
      {
      case 1: 
        in.readByte();
        break;
      case 4: 
        in.readInt();
        break;
      case 2: 
        this.sourceIndex = in.readInt();
        break;
      case 5: 
        in.readByte();
        break;
      case 3: 
        this.sourceId = in.readInt();
        break;
      case 7: 
        this.label = in.readUTF().toCharArray();
        break;
      default: 
        // skip the value of an unknown property by its type
        switch (propertyType)
        {
        case 1: 
          in.readByte();
          break;
        case 2: 
          in.readShort();
          break;
        case 3: 
          in.readInt();
          break;
        case 4: 
          in.readLong();
          break;
        case 5: 
          in.readBoolean();
          break;
        case 6: 
          in.readUTF();
          break;
        case 7: 
          in.readChar();
        }
      }
    }
    int total = length;
    if (fullRecord)
    {
      total += this.headerSize;
      total += this.padding;
    }
    return total;
  }
  
  public final void writeTo(DataOutputStream out, boolean fullRecord)
    throws IOException
  {
    out.writeInt(1);
    out.writeInt(this.tileX);
    out.writeInt(this.tileY);
    out.writeShort(this.zoom);
    if (fullRecord)
    {
      // From here the bytes follow readFrom's layout for layer bit 1, and property ids 7, 3 and 2
      // read back into label, sourceId and sourceIndex.
      out.writeInt(1);
      if (this.layerData[0] != null)
      {
        out.writeInt(this.layerData[0].length);
        out.write(this.layerData[0]);
      }
      else
      {
        // A missing layer 0 goes out as length 0, which readFrom stores as an empty array.
        out.writeInt(0);
      }
      out.writeInt(this.headerSize);
      MapObject[] objects = (MapObject[])this.layerItems[0];
      if (objects == null) {
        objects = new MapObject[0];
      }
      out.writeByte(objects.length);
      for (int i = 0; i < objects.length; i++) {
        objects[i].write(out);
      }
      out.writeInt(3);
      out.writeInt(7);
      out.writeByte(6);
      out.writeUTF(new String(this.label));
      out.writeInt(3);
      out.writeByte(3);
      out.writeInt(this.sourceId);
      out.writeInt(2);
      out.writeByte(3);
      out.writeInt(this.sourceIndex);
    }
    else
    {
      // Sends the pending bits and property 6 holding type, then moves those same bits from
      // pending to sent, so each bit goes out once until it is marked pending again.
      int pendingBits = this.mask.getPendingMask();
      out.writeInt(pendingBits);
      out.writeInt(1);
      out.writeInt(6);
      out.writeByte(3);
      out.writeInt(this.type);
      this.mask.applyMask(3, pendingBits);
    }
  }
  
  /**
   * Sets changed whenever a needed layer has an image, including one decoded earlier. Returns only
   * layer 0's result, so it is false when layer 0 is not needed or cannot be decoded.
   */
  public final boolean loadLayers()
  {
    boolean layerZeroLoaded = false;
    for (byte b = 0; b < this.layerData.length; b = (byte)(b + 1)) {
      if (this.mask.hasBits(TileIndex.indexToMask(b)))
      {
        boolean decoded = decodeLayer(b);
        if ((!this.changed) && (decoded)) {
          this.changed = true;
        }
        if (b == 0) {
          layerZeroLoaded = decoded;
        }
      }
    }
    return layerZeroLoaded;
  }
  
  public final void unloadAll(boolean dropData)
  {
    for (byte b = 0; b < this.layerData.length; b = (byte)(b + 1)) {
      unloadLayer(b, dropData);
    }
  }
  
  /**
   * Bit 131072 leaves every mask, needed included, so refreshRequest will not request it again
   * unless it is set as needed.
   */
  public final void clearSecondLayer()
  {
    this.layerItems[1] = null;
    this.mask.applyMask(5, 131072);
  }
  
  public final void releaseLayerTwo()
  {
    unloadLayer(2, true);
    this.mask.applyMask(5, 2);
  }
  
  public final boolean consumeChanged()
  {
    boolean wasChanged = this.changed;
    if (wasChanged) {
      this.changed = false;
    }
    return wasChanged;
  }
  
  /**
   * Slots 2 and 4 come from findItems, with item types 60 and 64 becoming object types 112 and
   * 114. A null Vector leaves the slot as it was, and an empty one sets it to null. Slots 5 and 6
   * always get either one object from findItem or null.
   */
  public final void loadFromSource(Session session)
  {
    Object localObject1 = null;
    Object localObject2 = null;
    for (int i = 0; i < '\007'; i++)
    {
      int itemType = 0;
      int objectType = 0;
      switch (i)
      {
      case 2: 
        itemType = (byte)60;
        objectType = (byte)112;
        break;
      case 4: 
        itemType = (byte)64;
        objectType = (byte)114;
        break;
      case 0: 
      case 1: 
      case 3: 
      case 5: 
      case 6: 
      default: 
        continue;
      }
      Vector items;
      if ((items = session.findItems((byte)itemType, this)) != null)
      {
        int count = items.size();
        MapObject[] objects = null;
        if (count > 0)
        {
          objects = new MapObject[count];
          for (int n = 0; n < count; n++)
          {
            LocationItem item = (LocationItem)items.elementAt(n);
            objects[n] = new MapObject((byte)objectType, item, this);
          }
        }
        // The filled array is set at once: the map paints these tiles from another thread.
        this.layerItems[i] = objects;
      }
    }
    LocationItem item = null;
    MapObject[] slot5Objects = null;
    MapObject[] slot6Objects = null;
    if ((item = session.findItem((byte)81, this)) != null)
    {
      slot5Objects = new MapObject[1];
      slot5Objects[0] = new MapObject((byte)115, item, this);
    }
    if ((item = session.findItem((byte)80, this)) != null)
    {
      slot6Objects = new MapObject[1];
      slot6Objects[0] = new MapObject((byte)116, item, this);
    }
    this.layerItems[5] = slot5Objects;
    this.layerItems[6] = slot6Objects;
    this.level = session.getLevel();
  }
  
  public final boolean consumeMaskFlag()
  {
    boolean wasChanged = this.mask.availableChanged;
    this.mask.availableChanged = false;
    return wasChanged;
  }
  
  /**
   * 196623 is 0x3000F, so bits 1, 2, 4, 8, 65536 and 131072 leave every mask; type, position,
   * priority, loadCount and changed keep their values.
   */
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
    this.mask.applyMask(5, 196623);
  }
  
  /**
   * True when an image already exists or is decoded now. False when there is no data or
   * createImage throws; in that case the image stays null and the state is unchanged.
   */
  private boolean decodeLayer(int index)
  {
    boolean result = true;
    if (this.layerImages[index] == null)
    {
      if (this.layerData[index] != null) {
        try
        {
          this.layerImages[index] = ToolkitImage.createImage(this.layerData[index], 0, this.layerData[index].length);
          this.layerStates[index] = STATE_LOADED;
          return true;
        }
        catch (Exception e)
        {
          e.printStackTrace();
          this.layerImages[index] = null;
        }
      }
      result = false;
    }
    return result;
  }
  
  /**
   * With dropData false the raw bytes stay, so loadLayers can decode the layer again without
   * rereading the stream.
   */
  public final void unloadLayer(int index, boolean dropData)
  {
    if (dropData) {
      this.layerData[index] = null;
    }
    this.layerImages[index] = null;
    this.layerStates[index] = 0;
  }
  
  /**
   * Draws at the tile's offset from origin. Without a decoded image it draws the shared
   * placeholder, which exists only after paintTiles, and returns false.
   */
  public final boolean drawLayer(int index, Surface canvas, long origin)
  {
    // The packed offset from RouteWalker.deltaPacked is split like position: x from highWord, y
    // from the low 32 bits.
    long offset = RouteWalker.deltaPacked(RouteWalker.highWord(this.position), (int)this.position, this.zoom, origin);
    if (this.layerImages[index] != null)
    {
      ToolkitImage image = this.layerImages[index];
      
      canvas.drawImage(image, RouteWalker.highWord(offset), (int)offset);
      return true;
    }
    int tileSize = 128;
    
    canvas.drawImage(canvasImage, RouteWalker.highWord(offset), (int)offset);
    return false;
  }
  
  // builds the placeholder image: the given image drawn as a checkerboard on white
  public static void paintTiles(ToolkitImage cellImage)
  {
    int cellSize = cellImage.getWidth();
    int width = 128;
    int height = 128;
    int background = 16777215;
    canvasImage = ToolkitImage.createBlank(width, height, -1);
    Surface canvas = canvasImage.getGraphics();
    int canvasWidth = canvasImage.getWidth();
    canvas.setColor(background);
    canvas.fillRect(0, 0, width, height);
    int drawCell = 1;
    // A zero-width cellImage throws ArithmeticException here. One wider than 128 gives 0 cells and
    // leaves plain white; a width of 16 gives 8 cells per side.
    int cellCount = canvasWidth / cellSize;
    for (int i3 = 0; i3 < cellCount; i3++)
    {
      int rowStart = drawCell;
      for (int i5 = 0; i5 < cellCount; i5++)
      {
        int cellX = i3 * cellSize;
        int cellY = i5 * cellSize;
        if (drawCell != 0) {
          canvas.drawImage(cellImage, cellX, cellY);
        }
        drawCell = drawCell == 0 ? 1 : 0;
      }
      // drawCell toggles once per cell. After an even count such as 8 it is back at the column's
      // start value and is flipped; after an odd count such as 5 it already differs. Either way,
      // each column starts opposite the previous one.
      if (drawCell == rowStart) {
        drawCell = drawCell == 0 ? 1 : 0;
      }
    }
  }
}
