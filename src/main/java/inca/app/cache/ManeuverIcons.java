/*
 * Builds the classpath image path for a maneuver icon from an index and a theme, then loads it
 * through BitmapCache. When the caller supplies a Hashtable, it is checked first and updated
 * afterwards, keyed by the full path. Each call is independent and the class keeps no state of its
 * own.
 */
package inca.app.cache;

import app.lookup.BitmapCache;
import app.ui.widget.ToolkitImage;
import inca.app.PolarisApp;

import java.util.Hashtable;

public final class ManeuverIcons {
    static {
        new StringBuffer();
    }

    public ManeuverIcons(PolarisApp app) {
    }

    /**
     * Returns the loaded icon, or null when the bitmap cannot be loaded. The cache argument may be
     * null, in which case every call goes to BitmapCache.loadBitmap.
     */
    public static ToolkitImage loadIcon(int index, Hashtable cache, byte theme) {
        String name = null;
        // Indexes 0 to 23 load the file numbered index + 1, so index 5 gives 6.png. An index with
        // no case leaves name null, and StringBuffer then appends the text "null" in its place.
        switch (index) {
            case 0:
                name = "1.png";
                break;
            case 1:
                name = "2.png";
                break;
            case 2:
                name = "3.png";
                break;
            case 3:
                name = "4.png";
                break;
            case 4:
                name = "5.png";
                break;
            case 5:
                name = "6.png";
                break;
            case 6:
                name = "7.png";
                break;
            case 7:
                name = "8.png";
                break;
            case 8:
                name = "9.png";
                break;
            case 9:
                name = "10.png";
                break;
            case 10:
                name = "11.png";
                break;
            case 11:
                name = "12.png";
                break;
            case 12:
                name = "13.png";
                break;
            case 13:
                name = "14.png";
                break;
            case 14:
                name = "15.png";
                break;
            case 15:
                name = "16.png";
                break;
            case 16:
                name = "17.png";
                break;
            case 17:
                name = "18.png";
                break;
            case 18:
                name = "19.png";
                break;
            case 19:
                name = "20.png";
                break;
            case 20:
                name = "21.png";
                break;
            case 21:
                name = "22.png";
                break;
            case 22:
                name = "23.png";
                break;
            case 23:
                name = "24.png";
                break;
            // Indexes 24 to 29 break the index + 1 pattern: 24 gives 28.png, 26 gives 30.png and
            // 29 gives 25.png.
            case 24:
                name = "28.png";
                break;
            case 25:
                name = "27.png";
                break;
            case 26:
                name = "30.png";
                break;
            case 27:
                name = "29.png";
                break;
            case 28:
                name = "26.png";
                break;
            case 29:
                name = "25.png";
                break;
            case 30:
                name = "31.png";
                break;
            case 31:
                name = "32.png";
                break;
            // Indexes 41 to 43 keep their own number as the file name, and 32 to 40 have no case.
            case 41:
                name = "41.png";
                break;
            case 42:
                name = "42.png";
                break;
            case 43:
                name = "43.png";
        }

        String path;
        // Theme 0 selects the dark folder with a "dd" prefix and any other theme value selects the
        // "m" prefix, so index 0 with theme 0 gives "/i/maneuver_dark/dd1.png".
        if (theme == 0) {
            path = new StringBuffer().append("/i/maneuver_dark/dd").append(name).toString();
        } else {
            path = new StringBuffer().append("/i/maneuver/m").append(name).toString();
        }

        ToolkitImage icon = null;
        if (path != null) {
            if (cache != null) {
                icon = (ToolkitImage)cache.get(path);
            }

            // Only a successful load is stored, so a path that failed to load is tried again on
            // the next call.
            if (icon == null && (icon = BitmapCache.loadBitmap(path)) != null && cache != null) {
                cache.put(path, icon);
            }
        }

        return icon;
    }
}
