package app.label;

import app.ui.widget.Surface;
import app.ui.widget.ToolkitImage;

/**
 * Off-screen image the slide map is rendered into, with its canvas.
 */
final class LabelSurface {
    int width;
    int height;
    ToolkitImage image;
    Surface canvas;

    /** Makes the surface w x h; a new image is made when the size changes or clear is set. */
    final void resize(int w, int h, boolean clear) {
        if (image == null || clear || w != width || h != height) {
            width = w;
            height = h;
            image = ToolkitImage.create(w, h, 0xFF000000);
            canvas = image.getGraphics();
        }
    }

    /** Drops the image. */
    final void recycle() {
        image = null;
        canvas = null;
    }
}
