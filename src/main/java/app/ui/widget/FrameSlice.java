/*
 * One animation step: a start time, a full pixel array, and an optional set of replacement rows
 * with their row numbers and the lowest and highest row touched. The constructor builds a resized
 * copy of another slice by nearest-neighbour sampling of its replacement rows.
 */
package app.ui.widget;

import java.util.Vector;

final class FrameSlice {
    private int index;
    private byte[] data;
    byte[][] frameData;
    int[] frameNumbers;
    int firstFrame;
    int lastFrame;

    /**
     * Both vectors must be non-empty and of equal size; element 0 seeds the min and max search.
     */
    private void setFrames(Vector y, Vector slot) {
        this.frameNumbers = new int[y.size()];
        this.frameData = new byte[this.frameNumbers.length][];

        int i;
        for(i = 0; i < this.frameNumbers.length; ++i) {
            this.frameNumbers[i] = (Integer)y.elementAt(i);
            this.frameData[i] = (byte[])slot.elementAt(i);
        }

        this.firstFrame = this.frameNumbers[0];
        this.lastFrame = this.frameNumbers[0];

        for(i = 1; i < this.frameNumbers.length; ++i) {
            this.firstFrame = Math.min(this.firstFrame, this.frameNumbers[i]);
            this.lastFrame = Math.max(this.lastFrame, this.frameNumbers[i]);
        }

    }

    /**
     * Sampling starts half a step in, in 16.16 fixed point: with yScale 2 << 16, target row 0
     * reads source row 1 and row 1 reads row 3. Target rows whose source row has no replacement
     * are skipped; if none are left, frameNumbers is empty and firstFrame and lastFrame stay 0.
     */
    public FrameSlice(int index, byte[] data, FrameSlice other, int xScale, int yScale, int width, int height) {
        this.index = index;
        this.data = data;
        if (other.frameNumbers.length == 0) {
            // An empty list is shared with the source slice rather than copied.
            this.frameNumbers = other.frameNumbers;
        } else {
            Vector y = new Vector();
            Vector slot = new Vector();
            int x = xScale / 2;
            int y_ = yScale / 2;

            for(int i = 0; i < height; ++i) {
                int j = y_ >> 16;
                byte[] rawData = null;
                // The first matching row number wins if the source lists a row twice.
                for(int k = 0; k < other.frameNumbers.length; ++k) {
                    if (other.frameNumbers[k] == j) {
                        rawData = other.frameData[k];
                        break;
                    }
                }

                if (rawData != null) {
                    byte[] z = new byte[width];

                    for(int k = 0; k < width; ++k) {
                        z[k] = rawData[x >> 16];
                        x += xScale;
                    }

                    y.addElement(new Integer(i));
                    slot.addElement(z);
                }

                y_ += yScale;
                // The horizontal position restarts at half a step for each target row.
                x = xScale / 2;
            }

            if (y.size() == 0) {
                this.frameNumbers = new int[0];
            } else {
                this.setFrames(y, slot);
            }
        }
    }

    public final int getIndex() {
        return this.index;
    }

    protected final byte[] getData() {
        return this.data;
    }
}
