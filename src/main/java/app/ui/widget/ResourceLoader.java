package app.ui.widget;

import java.io.InputStream;

/**
 * Opens resources bundled with the application (the JAR / classpath), by absolute path such as
 * "/i/gui/button.png". Used when no other resource source is set.
 */
public class ResourceLoader {
    public static ResourceLoader defaultLoader = new ResourceLoader();

    /** The resource's stream, or null when it does not exist. */
    public InputStream openStream(String path) {
        return getClass().getResourceAsStream(path);
    }
}
