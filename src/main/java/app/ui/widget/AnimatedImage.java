/*
 * Palette image that plays an animation by swapping rows; each FrameSlice carries a start time, a
 * full pixel array and replacement rows. update advances frameIndex against the clock, where 0
 * means the base image and n means frames[n-1]. drawFrame then paints that state row by row
 * through the palette, and currentRegion reports the row band a slice touches. scaled builds a
 * resized copy with every slice resampled, and resizeFrames uses it to resize in place.
 */
package app.ui.widget;

import app.ui.widget.anim.Animated;
import app.ui.widget.geom.Bounds;
import app.ui.widget.geom.Dimension;

public final class AnimatedImage extends PaletteImage implements Animated {
    private FrameSlice[] frames;
    private int frameIndex;
    private long startTime;
    private int duration;
    private boolean looping;

    private AnimatedImage(int width, int height, int[] palette, byte[] pixels) {
        super(width, height, palette, pixels);
    }

    /**
     * Returns true only when frameIndex changed and a repaint is needed; the first call just
     * records the start time. Looping requires a non-zero duration for the modulo. With slices
     * starting at 100 and 200 and duration 300: at 150 ms index 0 moves to 1; at 250 it moves to
     * 2, which equals frames.length; at 310 ms the looped time is 10, below 200, so it wraps back
     * to 0.
     */
    public final boolean update() {
        if (this.startTime == 0L) {
            this.startTime = System.currentTimeMillis();
            return false;
        } else {
            long millisElapsedSinceStart = System.currentTimeMillis();
            int millisElapsed;
            if (this.looping) {
                millisElapsed = (int)(millisElapsedSinceStart - this.startTime) % this.duration;
            } else if ((millisElapsed = (int)(millisElapsedSinceStart - this.startTime)) > this.duration) {
                return false;
            }

            if (this.frameIndex == this.frames.length) {
                // Reaching this branch means every slice has been shown; the reset waits until the
                // elapsed time has wrapped around.
                if (millisElapsed >= this.duration || millisElapsed < this.frames[this.frames.length - 1].getIndex()) {
                    this.frameIndex = 0;
                    return true;
                }
            } else if (millisElapsed >= this.frames[this.frameIndex].getIndex()) {
                if (++this.frameIndex > this.frames.length + 1) {
                    this.frameIndex = 0;
                }

                return true;
            }

            return false;
        }
    }

    public final void paint(Surface g) {
        this.drawFrame(g, g.getTarget(), 0, 0);
    }

    public final void drawFrame(Surface g, Object target, int destx, int desty) {
        if (this.frameIndex == 0) {
            super.drawFrame(g, target, destx, desty);
        } else {
            int width = this.getWidth();
            // Scratch row buffer, reallocated only when it is narrower than this image.
            if (rowBuffer == null || rowBuffer.length < width) {
                rowBuffer = new int[width];
            }

            int visibleSliceYStart = g.getClipY();
            int visibleSliceYEnd = g.getClipHeight() + visibleSliceYStart;
            int y = 0;
            int endY = this.getHeight();
            // Only rows inside the surface clip are converted: y and endY are trimmed to the clip
            // band, offset by desty.
            if (visibleSliceYStart > desty) {
                y = visibleSliceYStart - desty;
            }

            if (visibleSliceYEnd < desty + this.getHeight()) {
                endY = visibleSliceYEnd - desty;
            }

            // This local shadows the base pixels, so rows the slice does not replace come from the
            // slice's own full pixel array.
            byte[] pixels = this.frames[this.frameIndex - 1].getData();
            int[] pallette = this.palette;

            while (y < endY) {
                int row = y;
                FrameSlice frame = this.frames[this.frameIndex - 1];

                byte[] rowSourceData;
                int startPos;
                // look for a replacement row in the current frame
                for(startPos = 0; startPos < frame.frameNumbers.length && frame.frameNumbers[startPos] != row; ++startPos) {
                }

                rowSourceData = null;
                if (startPos < frame.frameNumbers.length) {
                    rowSourceData = frame.frameData[startPos];
                }

                row = y;
                int pixelWrite;
                if (rowSourceData != null) {
                    for(pixelWrite = 0; pixelWrite < width; ++pixelWrite) {
                        // Masking with 255 keeps palette indices in 0 to 255 instead of negative.
                        startPos = rowSourceData[pixelWrite] & 255;
                        rowBuffer[pixelWrite] = pallette[startPos];
                    }
                } else {
                    startPos = row * width;

                    for(pixelWrite = 0; pixelWrite < width; ++pixelWrite) {
                        int index = pixels[pixelWrite + startPos] & 255;
                        rowBuffer[pixelWrite] = pallette[index];
                    }
                }

                g.drawRow(rowBuffer, 0, destx, desty + y, width, 1, true);
                ++y;
            }
        }
    }

    /**
     * Returns this when the size already matches, so callers may get the same object back.
     * Otherwise timing state is copied and each slice is resampled with 16.16 fixed-point steps:
     * for height 20 scaled to 10, yt is (20 << 16) / 10 = 131072, two source rows per target row.
     */
    public final ToolkitImage scaled(int targetWidth, int targetHeight) {
        int i = this.getWidth();
        int h = this.getHeight();
        if (i == targetWidth && h == targetHeight) {
            return this;
        } else {
            byte[] source = this.pixels;
            AnimatedImage result = new AnimatedImage(targetWidth, targetHeight, this.palette, resample(source, targetWidth, targetHeight));
            result.looping = this.looping;
            result.duration = this.duration;
            result.startTime = this.startTime;
            result.frameIndex = this.frameIndex;
            result.frames = new FrameSlice[this.frames.length];
            byte[] scaledPixels = result.pixels;
            int yt = (h << 16) / targetHeight;
            int xt = (i << 16) / targetWidth;

            for(int j = 0; j < this.frames.length; ++j) {
                byte[] data = this.frames[j].getData();
                // frames sharing the same pixel data reuse the last resampled copy
                if (data != source) {
                    source = data;
                    scaledPixels = resample(data, targetWidth, targetHeight);
                }

                result.frames[j] = new FrameSlice(this.frames[j].getIndex(), scaledPixels, this.frames[j], xt, yt, targetWidth, targetHeight);
            }

            return result;
        }
    }

    public final void resizeFrames(int width, int height) {
        // scaled must run before the parent resizes, since it reads the current width, height and
        // pixels; when the size is unchanged it returns this and the frames stay as they are.
        AnimatedImage scaledFrames = (AnimatedImage)this.scaled(width, height);
        super.resizeFrames(width, height);
        this.frames = scaledFrames.frames;
    }

    public final boolean isAnimated() {
        return true;
    }

    /**
     * Null while the base image is shown. Otherwise the band starts at the slice's firstFrame row
     * and spans lastFrame - firstFrame rows, using frames[frameIndex], or frames[0] once the index
     * has reached the end; a slice with no replacement rows gives a zero-height band.
     */
    final Bounds currentRegion() {
        int i;
        if ((i = this.frameIndex) == 0) {
            return null;
        } else {
            if (i == this.frames.length) {
                i = 0;
            }

            return new Bounds(0, this.frames[i].firstFrame, new Dimension(this.getWidth(), this.frames[i].lastFrame - this.frames[i].firstFrame));
        }
    }
}
