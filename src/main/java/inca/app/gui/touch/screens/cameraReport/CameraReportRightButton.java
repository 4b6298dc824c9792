/*
 * Right choice button of the camera report screen; when the pointer leaves outside its own bounds
 * it marks itself selected again, and in every case it refreshes its drawn state, which keeps it
 * the highlighted default.
 */
package inca.app.gui.touch.screens.cameraReport;

import app.ui.layout2.DirectionalItem;
import app.ui.widget.Command;
import app.ui.widget.event.CommandListener;

final class CameraReportRightButton extends DirectionalItem {
    private final CameraReportScreen screen;

    CameraReportRightButton(final CameraReportScreen screen, Command cmd, CommandListener listener, String styleName) {
        super(cmd, listener, styleName);
        this.screen = screen;
    }

    public final void onPointerLeave(int x, int y) {
        super.onPointerLeave(x, y);

        if(!CameraReportScreen.getRightButton(this.screen).contains(x, y)) {
            CameraReportScreen.getRightButton(this.screen).setSelected(true);
        }

        CameraReportScreen.getRightButton(this.screen).updateState();
    }
}
