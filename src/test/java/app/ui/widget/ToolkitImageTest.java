package app.ui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** ToolkitImage loads a PNG from a resource path and reads its pixels through the lcdui image. */
public class ToolkitImageTest {

    @BeforeClass
    public static void initDevice() throws Exception {
        EmulatedDevice.install();
    }

    @Test
    public void loadsImageFromResourcePath() throws Exception {
        ToolkitImage image = ToolkitImage.loadImage("/app/ui/widget/toolkit-image-test.png");

        assertEquals(2, image.getWidth());
        assertEquals(2, image.getHeight());
        // red, green / blue, transparent
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0x00000000}, image.getPixels());
        assertTrue(image.hasAlpha());
    }
}
