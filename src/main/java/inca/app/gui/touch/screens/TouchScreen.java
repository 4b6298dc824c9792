/*
 * Base class for the touch screens: it ties a carousel screen to the app and reports each pointer,
 * key, refresh and resize event to the app's navigation timer before passing it to the superclass.
 * It shows a pending message banner when the screen is attached or resumed. Commands go to the
 * superclass first, and only those it leaves unconsumed reach the shared CommandHandler.
 */
package inca.app.gui.touch.screens;

import app.core.io.Context;

import app.ui.layout.Banner;
import app.ui.layout.CarouselScreen;
import app.text.callback.Repaintable;

import app.ui.widget.event.CommandEvent;
import app.ui.widget.Command;

import inca.app.PolarisApp;
import inca.app.gui.messaging.SmsBanner;
import inca.app.gui.touch.screens.cameraReport.CommandHandler;
import inca.track.message.MapRecord;

public class TouchScreen extends CarouselScreen implements Repaintable {
    /**
     * Only getTransitionIn checks this for null; the input and lifecycle methods use it directly,
     * so it must be set before such events arrive.
     */
    public PolarisApp app;

    public TouchScreen(PolarisApp app, int screenId) {
        super(screenId);
        this.app = app;
    }

    protected void onSizeChanged(int width, int height) {
    }

    protected final Context getTransitionIn() {
        // Yields null rather than failing when the screen was built without an app.
        return this.app != null ? this.app.context : null;
    }

    public void onCommand(CommandEvent event) {
        super.onCommand(event);
        // A command the superclass already consumed is never forwarded, so a screen's own handling
        // wins over the global handler.
        if (!event.isConsumed()) {
            CommandHandler.getInstance().onCommand(event);
        }

    }

    public void onResumed() {
        // The banner is shown before the superclass resumes, whereas onAttach shows it only after
        // the superclass attach.
        this.showPendingSmsBanner();
        super.onResumed();
    }

    public void onAttach() {
        super.onAttach();
        this.showPendingSmsBanner();
    }

    // Shows a pending type 11 message as a banner on this screen.
    private void showPendingSmsBanner() {
        byte alignment;
        // An alignment of -1 means no banner can be placed; the record handler is then not asked
        // at all.
        if ((alignment = this.getAlignment()) != -1) {
            try {
                MapRecord mapRecord;
                // At most one type 11 record is taken per call, so each attach or resume shows at
                // most one banner.
                if ((mapRecord = this.app.recordHandler.takeRecord((byte) 11)) != null) {
                    SmsBanner smsBanner = new SmsBanner(mapRecord, this.app, alignment);
                    Banner.show(new Banner(this, smsBanner, smsBanner.timeout, true, true));
                    smsBanner.openMessage();
                }
            } catch (Exception exception) {
                Exception error = exception;
                exception.printStackTrace();
            }

        }
    }

    public void onPointerPressed(int x, int y) {
        this.app.navigationTimer.onActivity();
        super.onPointerPressed(x, y);
    }

    public final void onPointerPositions(int[] xs, int[] ys) {
        this.app.navigationTimer.onActivity();
        super.onPointerPositions(xs, ys);
    }

    public void dispatchKeyReleased(int keyCode) {
        this.app.navigationTimer.onActivity();
        super.dispatchKeyReleased(keyCode);
    }

    protected final void onRefresh() {
        this.app.navigationTimer.onActivity();
        super.refresh();
    }

    public void updateSize(int width, int height) {
        this.app.navigationTimer.onActivity();
        super.updateSize(width, height);
        // Besides this screen, the app-wide instance is resized as well, not only the app held in
        // the field.
        PolarisApp.instance.resize(width, height);
    }

    /** Left edge of an option popup over this screen: inside the screen's left padding. */
    public final int getPopupX() {
        return getStyle().getPadding(false, 1);
    }

    /** Top of an option popup over this screen: just below the shown header. */
    public final int getPopupY() {
        return getHeaderHeight(true);
    }

    public final void removeCommand(Command command) {
        // A null command is ignored instead of being passed on.
        if (command != null) {
            super.removeCommand(command);
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    public final void setFocusComponent(Command command) {
        // The given command becomes this screen's back command.
        super.setBackCommand(command);
    }

    public void onHide() {
        super.onHide();
    }

    public void onShow() {
        super.onShow();
    }
}
