/*
 * Declares the operations the route code needs from a source of route data. It covers reading
 * bytes and typed values by offset, adding, updating and removing RouteBlock items, and attaching
 * RouteState and StatsRecord objects per sub-index. It also covers registering RouteIndex objects,
 * traffic and speed camera queries, and destination data. RouteWalker uses readUnsigned and
 * isAllowed to follow a chain of nodes from a start node to an end node.
 */
package app.route;

import app.ui.widget.handler.Handler;

/**
 * Interface for accessing route data blocks.
 */
public interface RouteSink {

    public void setEnabled(int subIndex, boolean enabled);

    public int readBytes(int offset, byte[] buf);

    /**
     * insertItem and updateItem share a signature: an int and a RouteBlock in, an int out;
     * removeItem takes only the block.
     */
    public int insertItem(int copy, RouteBlock p);

    public int updateItem(int copy, RouteBlock p);

    public void removeItem(RouteBlock tn);

    public char[] getChars(int start);

    public int setState(int subIndex, RouteState state);

    public int setRecord(int subIndex, StatsRecord record);

    public void setActive(boolean active);

    public int getCount();

    public int getPosition();

    public int getCapacity();

    public int size();

    public int getOffset();

    public int getLimit();

    /**
     * RouteWalker.advance ends the walk as soon as this returns true for the current node, even
     * before the end node.
     */
    public boolean isAllowed(int index);

    public int lookupValue(int key);

    public int getWidth();

    public int getHeight();

    public int getDepth();

    public int getMode();

    public boolean isReady();

    public boolean isClosed();

    public void setClosed(boolean visible);

    public boolean isDirty();

    public int getStatus();

    public int readAt(int row);

    public void setObserver(RouteSink sink);

    public Handler getHandler();

    public void setTimeout(int timeout);

    public void setPriority(int priority);

    public void setDelay(int delay);

    public void setScale(int scale);

    public void setAlpha(int alpha);

    public void setMargin(int margin);

    public int getSlot();

    public void setBias(int factor);

    public int getFlags();

    public void setFlags(int flags);

    public int getRevision();

    public int readBlock(byte[] buf, int offset, int length);

    public void writeBlock(byte[] data, int offset, int length);

    public void readInto(byte[] buf, int offset, int length);

    public int readValue(byte[] buf, int offset);

    public boolean containsItem(TrafficInfo info, int channel);

    public boolean isNear(SpeedcamInfo callback, int channel);

    public SpeedcamInfo[] findSpeedcams(int priority, int capacity);

    /**
     * addRoute and removeRoute below take the same RouteIndex type this returns.
     */
    public RouteIndex getRouteIndex();

    public int addRoute(RouteIndex index);

    public int removeRoute(RouteIndex index);

    public byte readByte(int offset);

    public byte readFlags(int offset);

    public int readShort(int offset);

    public int readInt(int offset);

    public int readLong(int offset);

    public int readHalf(int offset);

    /**
     * RouteWalker.advance uses the result as the next node, and a result of 0 makes hasNext return
     * false.
     */
    public int readUnsigned(int offset);

    public int fillArray(int start, int[] values);

    public int readSigned(int value);

    public int getRowOffset(int value);

    public int getColumnOffset(int value);

    public boolean isChainable(int element);

    public byte[] getBytesAt(int count);

    public int getBlockCount();

    /** Key of the link that holds the destination (signed: direction of travel), 0 when none. */
    public int nodeCount();

    /** Metres from the start of the destination link (nodeCount) to the destination. */
    public int getHeading();

    /** Side of the destination seen when arriving over link key: 0, 1 or 2 (1 = ahead). */
    public int resolveCode(int key);

    /** The vehicle's position on the route (metres left to the destination). */
    public void setPosition(int position);
}
