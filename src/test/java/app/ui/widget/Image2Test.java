package app.ui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Image2 loads a PNG from a resource path and reads its pixels through the lcdui image. */
public class Image2Test {

    @BeforeClass
    public static void initDevice() throws Exception {
        EmulatedDevice.install();
    }

    @Test
    public void loadsImageFromResourcePath() throws Exception {
        Image2 image = Image2.loadImage("/app/ui/widget/image2-test.png");

        assertEquals(2, image.getWidth());
        assertEquals(2, image.getHeight());
        // red, green / blue, transparent
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0x00000000}, image.getPixels());
        assertTrue(image.hasAlpha());
    }
}
