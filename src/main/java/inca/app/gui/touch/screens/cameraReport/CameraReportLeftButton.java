/*
 * Left choice button of the camera report screen that keeps the screen's right button in step
 * through the screen's static getters: tapping it clears the right button's selection, and leaving
 * it puts the highlight back on the right button.
 */
package inca.app.gui.touch.screens.cameraReport;

import app.ui.layout2.DirectionalItem;
import app.ui.widget.Command;
import app.ui.widget.event.CommandListener;

final class CameraReportLeftButton extends DirectionalItem {
    private final CameraReportScreen screen;

    CameraReportLeftButton(final CameraReportScreen screen, Command cmd, CommandListener listener, String styleName) {
        super(cmd, listener, styleName);

        this.screen = screen;
    }

    public final void onTap(int x, int y) {
        super.onTap(x, y);

        CameraReportScreen.getRightButton(this.screen).setSelected(false);
        CameraReportScreen.getRightButton(this.screen).updateState();
    }

    public final void onPointerLeave(int x, int y) {
        super.onPointerLeave(x, y);

        // getLeftButton returns this very button, so the check asks whether the pointer ended up
        // outside this button's own bounds.
        if(!CameraReportScreen.getLeftButton(this.screen).contains(x, y)) {
            CameraReportScreen.getRightButton(this.screen).setSelected(true);
        } else {
            CameraReportScreen.getRightButton(this.screen).setSelected(false);
        }

        CameraReportScreen.getRightButton(this.screen).updateState();
    }
}
