package app.core.io;

import app.location.LocationInfo;
import app.location2.LocationItem;
import app.map.Tile;
import app.ui.widget.ToolkitImage;
import app.core.cell.CellInfo;
import java.util.Vector;

/**
 * Session facade for images, storage, location and cell info, and item lookup by kind and tile.
 */
public interface Session
{
    public ToolkitImage getCategoryIcon(int id, boolean isSvg, boolean flag);

    public void registerSink(Sink sink);

    public byte getErrorCode();

    public void requestCredentials(Reporter reporter, String tag, boolean critical);

    public int weightOf(int key);

    public boolean isEnabled();

    public boolean checkRange(int[] tokens, int delim, int max);

    public Vector findItems(byte kind, Tile tile);

    public LocationItem findItem(byte kind, Tile tile);

    public int getLevel();

    public Storage openConnection(String name, int mode, boolean create);

    public LocationInfo getLocationInfo();

    public CellInfo getCellInfo();
}
