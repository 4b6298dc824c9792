package mapcache;

import app.core.Scheduler;
import app.map.RouteSegment;
import app.map.TileBlock;
import app.map.TileCache;
import app.map.TileKey;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File-system tile store behind TileStorage: one file per 4x4 tile block ("b<key>.blk") under the
 * root directory, plus an index file ("tiles.idx") that lists the block keys in LRU order, from
 * the most recently used (tail) to the least recently used (head).
 */
public final class MapCache implements Scheduler
{
    private static final String INDEX = "tiles.idx";
    private String root = null;

    public MapCache()
    {
    }

    /**
     * Sets the directory URL ("file:///c/App/"); it is created when missing.
     */
    public final void setRootDir(String dir) throws IOException
    {
        if (dir != null && !dir.endsWith("/"))
        {
            dir = dir + "/";
        }
        root = dir;
        if (root != null)
        {
            FileConnection fc = (FileConnection) Connector.open(root, Connector.READ_WRITE);
            try
            {
                if (!fc.exists())
                {
                    fc.mkdir();
                }
            }
            finally
            {
                fc.close();
            }
        }
    }

    private String blockName(int key)
    {
        return root + "b" + Integer.toString(key, 16) + ".blk";
    }

    /** Writes the block's file, replacing an older one. */
    public final boolean scheduleEntry(TileBlock entry)
    {
        if (root == null)
        {
            return false;
        }
        try
        {
            FileConnection fc = (FileConnection) Connector.open(blockName(entry.key), Connector.READ_WRITE);
            try
            {
                if (fc.exists())
                {
                    fc.truncate(0);
                }
                else
                {
                    fc.create();
                }
                DataOutputStream out = fc.openDataOutputStream();
                try
                {
                    entry.writeTiles(out);
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                fc.close();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Deletes the block's file. */
    public final boolean cancelEntry(TileKey key)
    {
        if (root == null)
        {
            return false;
        }
        try
        {
            FileConnection fc = (FileConnection) Connector.open(blockName(key.key), Connector.READ_WRITE);
            try
            {
                if (fc.exists())
                {
                    fc.delete();
                    return true;
                }
                return false;
            }
            finally
            {
                fc.close();
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** The stored block that holds the segment's tile; null when it is not stored. */
    public final TileBlock findEntry(RouteSegment element)
    {
        return findEntryById(TileKey.hashOf(element));
    }

    public final TileBlock findEntryById(int id)
    {
        if (root == null)
        {
            return null;
        }
        try
        {
            FileConnection fc = (FileConnection) Connector.open(blockName(id), Connector.READ);
            try
            {
                if (!fc.exists())
                {
                    return null;
                }
                DataInputStream in = fc.openDataInputStream();
                try
                {
                    TileBlock block = new TileBlock();
                    block.readTiles(in);
                    return block;
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                fc.close();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Reads the index into cache and links the keys into the LRU list: keys[0] gets the tail
     * (first in the file), keys[1] the head (last). Returns the sum of the block sizes, 0 with
     * no index.
     */
    public final long computeCost(TileCache cache, TileKey[] keys)
    {
        long total = 0;
        TileKey last = null;
        keys[0] = null;
        keys[1] = null;
        if (root == null)
        {
            return 0;
        }
        try
        {
            FileConnection fc = (FileConnection) Connector.open(root + INDEX, Connector.READ);
            try
            {
                if (!fc.exists())
                {
                    return 0;
                }
                DataInputStream in = fc.openDataInputStream();
                try
                {
                    int count = in.readInt();
                    for (int i = 0; i < count; i++)
                    {
                        TileKey key = new TileKey();
                        key.read(in);
                        key.prev = last;
                        key.next = null;
                        if (last == null)
                        {
                            keys[0] = key;
                        }
                        else
                        {
                            last.next = key;
                        }
                        last = key;
                        cache.put(key.key, key);
                        total += key.slot;
                    }
                    keys[1] = last;
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                fc.close();
            }
        }
        catch (Exception e)
        {
            keys[1] = last;
            return total;
        }
        return total;
    }

    /**
     * Writes the index: the keys from tail along next. size is the total block size and count
     * the number of cached keys, which bounds the walk.
     */
    public final boolean updateEntry(TileKey tail, long size, int count)
    {
        if (root == null)
        {
            return false;
        }
        try
        {
            FileConnection fc = (FileConnection) Connector.open(root + INDEX, Connector.READ_WRITE);
            try
            {
                if (fc.exists())
                {
                    fc.truncate(0);
                }
                else
                {
                    fc.create();
                }
                int n = 0;
                for (TileKey k = tail; k != null && n < count; k = k.next)
                {
                    n++;
                }
                DataOutputStream out = fc.openDataOutputStream();
                try
                {
                    out.writeInt(n);
                    int i = 0;
                    for (TileKey k = tail; k != null && i < n; k = k.next, i++)
                    {
                        k.write(out);
                    }
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                fc.close();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Clears the store: deletes every block file and the index. Returns false when the directory
     * cannot be listed.
     */
    public final boolean isReady()
    {
        if (root == null)
        {
            return false;
        }
        try
        {
            FileConnection dir = (FileConnection) Connector.open(root, Connector.READ_WRITE);
            try
            {
                Enumeration names = dir.list();
                while (names.hasMoreElements())
                {
                    String name = (String) names.nextElement();
                    if (name.endsWith(".blk") || name.equals(INDEX))
                    {
                        FileConnection fc = (FileConnection) Connector.open(root + name, Connector.READ_WRITE);
                        try
                        {
                            fc.delete();
                        }
                        finally
                        {
                            fc.close();
                        }
                    }
                }
            }
            finally
            {
                dir.close();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
