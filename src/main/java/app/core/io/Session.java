package app.core.io;

import app.location.LocationInfo;
import app.location2.LocationItem;
import app.map.Tile;
import app.ui.widget.Image2;
import app.geo.CellInfo;
import java.util.Vector;

/**
 * Session facade for images, storage, location and cell info, and item lookup by kind and tile.
 */
public interface Session
{
    public Image2 getImage(int id, boolean isSvg, boolean flag);

    public void setSink(Sink sink);

    public byte getState();

    public void attachReporter(Reporter reporter, String tag, boolean critical);

    public int lookup(int key);

    public boolean isOpen();

    public boolean fill(int[] tokens, int delim, int max);

    public Vector collect(byte kind, Tile tile);

    public LocationItem findItem(byte kind, Tile tile);

    public int getCount();

    public Storage openStorage(String name, int mode, boolean create);

    public LocationInfo getLocationInfo();

    public CellInfo getCellInfo();
}
