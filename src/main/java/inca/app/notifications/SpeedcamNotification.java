package inca.app.notifications;

import app.lookup.BitmapCache;
import app.route.SpeedcamInfo;
import inca.app.PolarisApp;

/**
 * The speed-camera notice shown while a camera is ahead on the route: the icon and text of the
 * camera kind and, when known, the camera's level (its speed limit) as second line. Guidance
 * updates kind and level when the next camera differs.
 */
public final class SpeedcamNotification extends AppNotification {
    public int kind;
    private final SpeedcamInfo camera;
    private final PolarisApp app;

    public SpeedcamNotification(SpeedcamInfo camera, PolarisApp app) {
        super("ID_NAV_SPEEDCAM", 0, iconOf(camera), camera.getText(), levelText(camera.level), true);
        this.camera = camera;
        this.app = app;
        this.kind = camera.kind;
    }

    /** Shows the level of the camera now ahead, with the text and icon of its kind. */
    public final void setLevel(int level) {
        this.icon = iconOf(this.camera);
        setContent(this.camera.getText(), levelText(level));
    }

    /** The notice stays until guidance removes it. */
    protected final void onPressed() {
    }

    private static app.ui.widget.ToolkitImage iconOf(SpeedcamInfo camera) {
        String path = camera.getIconPath();
        return path != null ? BitmapCache.getBitmap(path) : null;
    }

    private static String levelText(int level) {
        return level >= 0 ? String.valueOf(level) : null;
    }
}
