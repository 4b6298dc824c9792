/*
 * Shows a popup with a left button, a right button and a countdown, and sends a report request to
 * the configured provider. The request carries the position, heading and speed captured when the
 * popup opened, plus the chosen side. The constructor builds the logo, camera icon, buttons,
 * countdown line and cancel button, and then starts a one-second timer. Each tick goes to
 * isAccepted, which lowers the count and rebuilds the countdown text, and sends side 0 once time
 * runs out. A button press goes to onCommand, which first closes the popup through cancel and then
 * sends side 1 for left or side 0 for right; onComplete dismisses the sending dialog.
 */
package inca.app.gui.touch.screens.cameraReport;

import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.ServerMessage;
import app.core.io.TimerNode;
import app.core.io.Writer;
import app.lookup.BitmapCache;
import app.lookup.ImageCache;
import app.lookup.StringTable;
import app.line.LineState;
import app.net.RequestDispatcher;
import app.text.font.BitmapFontBase;
import app.ui.AnimatedLabel;
import app.ui.layout.CarouselScreen;
import app.ui.layout.CenterLayout;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;
import app.ui.layout2.DirectionalItem;
import app.ui.widget.Command;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.style.ConfigStore;
import inca.app.PolarisApp;
import inca.app.resources.AppConfigProvider;
import inca.app.gui.touch.screens.itinerary.NavScreen;
import inca.parking.request.ParkingRequest;

public final class CameraReportScreen extends Panel implements Filter, Writer, CommandListener {
    /**
     * Dialog shown while a report is being sent; set in sendReport and cleared by onComplete.
     */
    private DialogScreen reportDialog;
    private AnimatedLabel providerLogo;

    private AnimatedLabel laserIcon;
    private AnimatedLabel laserText;

    private DirectionalItem leftButton;
    private DirectionalItem rightButton;

    private DirectionalItem timerLabel;
    private DirectionalItem timerLabelPre;
    private DirectionalItem timerLabelPost;

    private DirectionalItem cancelButton;

    private Panel bottomContainer;

    /**
     * Seconds left before the automatic report; isAccepted counts it down from the configured
     * timeout, and it goes back to that timeout whenever the timer stops.
     */
    private int remainingSeconds = CameraReportScreen.reportTimeout;

    /**
     * One-second timer that drives isAccepted; it is stopped by cancel or by the last tick.
     */
    private TimerNode timer = new TimerNode(0);

    private NavScreen parentScreen;

    private static final String reportTitle = StringTable.get(715);
    private static final String leftLabel = StringTable.get(713);
    private static final String rightLabel = StringTable.get(714);
    private static final String cancelLabel = StringTable.get(663);
    private static final String laserLabel = StringTable.get(796);

    /**
     * Read once at class load; it names the header image and is the provider id of every request.
     */
    private static String providerId = AppConfigProvider.getInstance().getConfig().getString("CAMERA_REPORT_PROVIDER");
    /**
     * Decides the left-to-right order of the two buttons and which style names they take in
     * updateLayout.
     */
    private static boolean drivingSideRight = AppConfigProvider.getInstance().getConfig().getBoolean("DRIVING_SIDE_RIGHT");
    private static int reportTimeout = AppConfigProvider.getInstance().getConfig().getInt("CAMERA_REPORT_TIMEOUT");
    private static final boolean hasCameraLabel = AppConfigProvider.getInstance().getConfig().getBoolean("UGC_HAS_CAMERA_LABEL");

    /**
     * Snapshot taken in the constructor; sendReport reports these values, not the position at the
     * moment of sending.
     */
    private int latitude;
    private int longitude;
    private int heading;
    private int speed;
    
    /**
     * Passed to the sending dialog's day/night styling.
     */
    private boolean showBusy;
    
    public CameraReportScreen(PolarisApp app, final NavScreen parentScreen, boolean showBusy) {
        super();
        this.showBusy = showBusy;
        this.parentScreen = parentScreen;

        setLayout(new FlowLayout(FlowLayout.Y_AXIS));
        setName("ChocolateBG");

        final LineState line = app.sessionController.state;
        latitude = line.latitude;
        longitude = line.longitude;
        heading = line.heading;
        // Speed is scaled by 0.36 and truncated toward zero, so a line speed of 1000 becomes 360.
        speed = (int)(line.speed * 0.36);
        String location = "Location (lat/lon): " + latitude + "; " + longitude;

        Panel providerPanel;
        providerLogo = new AnimatedLabel();
        providerLogo.setImage(ImageCache.getImage("camera_report_providers/" + providerId + "_header.png", true));
        (providerPanel = new Panel(new CenterLayout())).add("CenterNoStretch", providerLogo);

        Panel laserPanel;
        laserIcon = new AnimatedLabel();
        laserIcon.setImage(BitmapCache.getBitmap("/i/camera_report/camera_icon.png"));

        (laserPanel = new Panel(new CenterLayout())).add("CenterNoStretch", laserIcon);

        Panel laserTextPanel;
        (laserTextPanel = new Panel(new CenterLayout())).add("CenterNoStretch", laserText = new AnimatedLabel(laserLabel));

        // Command ids tie each control to onCommand: 0 for left, 1 for right, 2 for cancel. Both
        // buttons start with the same style name, and updateLayout below renames them for
        // orientation and driving side.
        leftButton = new CameraReportLeftButton(this, new Command(null, 0), this, "L_CameraReportButtonLeft");
        rightButton = new CameraReportRightButton(this, new Command(null, 1), this, "L_CameraReportButtonLeft");
        
        leftButton.addSizedItem(1, leftLabel, 2, 4);
        rightButton.addSizedItem(1, rightLabel, 2, 4);
        
        leftButton.addImage(2, BitmapCache.getBitmap("/i/camera_report/cr_arrow.png").rotate(180));
        rightButton.addImage(2, BitmapCache.getBitmap("/i/camera_report/cr_arrow.png"));
        
        // The right button starts highlighted, matching the side 0 that the countdown sends when
        // it runs out.
        rightButton.setSelected(true);
        
        timerLabel = new DirectionalItem(null, null, "CameraReportTimerLabel");
        timerLabelPre = new DirectionalItem(null, null, "CameraReportTimerLabelPre");
        timerLabelPost = new DirectionalItem(null, null, "CameraReportTimerLabelPost");
        
        updateTimerLabels();

        cancelButton = new DirectionalItem(new Command(null, 2), this, "ReportCameraCancelButton");
        cancelButton.addSizedItem(2, cancelLabel, 1, 4);

        bottomContainer = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

        // This call must come after every component it renames exists, including bottomContainer
        // and cancelButton, or it would reach null fields; it also replaces the style names given
        // at construction.
        updateLayout(parentScreen.getWidth(), parentScreen.getHeight());
        
        Panel buttonsPanel = new Panel(new FlowLayout(FlowLayout.X_AXIS));
        
        // With right-side driving the left button comes first; otherwise the order flips, and
        // updateLayout swaps the style names to match.
        if(CameraReportScreen.drivingSideRight == true) {
            buttonsPanel.addComponent(leftButton);
            buttonsPanel.addComponent(rightButton);
        } else {
            buttonsPanel.addComponent(rightButton);
            buttonsPanel.addComponent(leftButton);
        }

        Panel buttonsPanelHelp;
        (buttonsPanelHelp = new Panel(new CenterLayout())).add("CenterNoStretch", buttonsPanel);
        
        Panel timerPanel = new Panel(new FlowLayout(FlowLayout.X_AXIS));
        
        timerPanel.addComponent(timerLabelPre);
        timerPanel.addComponent(timerLabel);
        timerPanel.addComponent(timerLabelPost);

        Panel helpPanel;
        (helpPanel = new Panel(new CenterLayout())).add("CenterNoStretch", timerPanel);
        
        bottomContainer.addComponent(helpPanel);
        bottomContainer.addComponent(cancelButton);


        addComponent(providerPanel);
        addComponent(laserPanel);

        // The camera text line is added only when the UGC_HAS_CAMERA_LABEL setting is on.
        if (hasCameraLabel) {
            addComponent(laserTextPanel);
        }

        addComponent(buttonsPanelHelp);
        addComponent(bottomContainer);

        // Passes this screen as the Filter, so each tick calls isAccepted.
        IncaTimer.schedule(timer, this, 1000);
    }

    /**
     * Splits the countdown sentence into three labels so that only the part inside the color tags
     * takes the timer style. Template 712 has the seconds and the hex color filled in. The text
     * before "<color=" goes to the pre label, the tagged part through "</color>" to the middle
     * label, and the rest to the post label. For example, "Sending in <color=ff0000>9</color> s"
     * gives "Sending in ", the tagged "9" and " s". The template must contain both tags in that
     * order.
     */
    private void updateTimerLabels() {

        // Integer.toHexString drops leading zeros, so a color of 0x00FF00 is written as "ff00".
        String color = Integer.toHexString(ConfigStore.getInstance().getColor("CameraReportTimerLabel", null));

        String tlabel = StringTable.get(712);
        tlabel = StringTable.replace(tlabel, "num_of_sec", String.valueOf(remainingSeconds));
        tlabel = StringTable.replace(tlabel, "timerColor", color);
        int startPos = tlabel.indexOf("<color=");
        int endPos = tlabel.indexOf("</color>") + "</color>".length();
        timerLabelPre.addSizedItem(2, tlabel.substring(0, startPos), 1, 4);
        timerLabel.addSizedItem(2,
                BitmapFontBase.normalizeName(tlabel.substring(startPos, endPos)), 1, 4);
        timerLabelPost.addSizedItem(2, tlabel.substring(endPos), 1, 4);

    }

    /**
     * Events that are already consumed are ignored. Any other command first stops the countdown
     * and closes the popup through cancel. After that, the left button (id 0) sends side 1, the
     * right button (id 1) sends side 0, and cancel (id 2) sends nothing.
     */
    public final void onCommand(final CommandEvent ce) {
        if(ce.isConsumed()) {
            return;
        }
        final int id = ce.getCommand().getId();

        cancel();
        
        switch(id) {
            case 0:
                sendReport(1);
                break;

            case 1:
                sendReport(0);
                break;

            default:
                break;
        }
    }

    /**
     * Stops the countdown and resets it to the configured timeout. It then clears the popup from
     * the current screen, which must be a CarouselScreen for the cast to work, and gives the
     * parent NavScreen back its navigation commands with its options marked hidden.
     */
    public final void cancel() {
        IncaTimer.cancel(timer);
        remainingSeconds = CameraReportScreen.reportTimeout;

        ((CarouselScreen)ScreenStack.getCurrent()).clearPopUp();
        parentScreen.restoreNavCommands();
        parentScreen.optionsShown = false;
    }

    /**
     * Builds a provider request carrying the captured position, heading and speed plus the given
     * side, each as a decimal string. It shows a titled dialog with a 5000 ms timeout, then
     * submits the request with this screen as the callback so that onComplete can dismiss the
     * dialog.
     */
    private void sendReport(int drivingSide) {
        final ParkingRequest req = new ParkingRequest(providerId, (byte) 1);

        req.putParam("latitude", String.valueOf(latitude));
        req.putParam("longitude", String.valueOf(longitude));
        req.putParam("heading", String.valueOf(heading));
        req.putParam("speed", String.valueOf(speed));
        req.putParam("side", String.valueOf(drivingSide));

        reportDialog = new DialogScreen(reportTitle, null, null);
        reportDialog.setTimeout(5000);
        reportDialog.applyDayNightStyle(showBusy);
        reportDialog.show();
        RequestDispatcher.getInstance().submit(req, this);
    }

    /**
     * Gives every styled part a portrait style name when the width is less than the height, and
     * the same name with an "L_" prefix otherwise, so a square area counts as landscape. When
     * driving is not on the right, the two buttons swap style names, since they also swap places
     * in the row. Afterwards it refills the timer labels and passes the new size to the three
     * buttons.
     */
    public final void updateLayout(int w, int h) {

        boolean portrait = w < h;

        if(portrait) {

            providerLogo.setName("CameraReportProviderLogo");

            laserIcon.setName("CameraReportLaserIconLabel");
            laserText.setName("CameraReportLaserTextLabel");

            timerLabelPre.setName("CameraReportTimerLabelPre");
            timerLabel.setName("CameraReportTimerLabel");
            timerLabelPost.setName("CameraReportTimerLabelPost");

            bottomContainer.setName("CameraReportBottomContainer");

            cancelButton.setName("ReportCameraCancelButton");
            if(drivingSideRight == true) {
                leftButton.setName("CameraReportButtonLeft");
                rightButton.setName("CameraReportButtonRight");
            } else {
                leftButton.setName("CameraReportButtonRight");
                rightButton.setName("CameraReportButtonLeft");
            }

        } else {
            providerLogo.setName("L_CameraReportProviderLogo");

            laserIcon.setName("L_CameraReportLaserIconLabel");
            laserText.setName("L_CameraReportLaserTextLabel");

            timerLabelPre.setName("L_CameraReportTimerLabelPre");
            timerLabel.setName("L_CameraReportTimerLabel");
            timerLabelPost.setName("L_CameraReportTimerLabelPost");

            bottomContainer.setName("L_CameraReportBottomContainer");

            cancelButton.setName("L_ReportCameraCancelButton");

            if(drivingSideRight == true) {
                leftButton.setName("L_CameraReportButtonLeft");
                rightButton.setName("L_CameraReportButtonRight");
            } else {
                leftButton.setName("L_CameraReportButtonRight");
                rightButton.setName("L_CameraReportButtonLeft");
            }
        }

        updateTimerLabels();

        leftButton.setContainerSize(w, h);
        rightButton.setContainerSize(w, h);

        cancelButton.setContainerSize(w, h);
    }

    /**
     * Closes the sending dialog once the request completes; the null check makes any later call do
     * nothing.
     */
    public final void onComplete(final ServerMessage mpr) {
        if(reportDialog != null) {
            reportDialog.deactivate();
            reportDialog = null;
        }
    }

    /**
     * Errors, acks and raw responses are ignored; on an error the dialog stays until the timeout
     * set in sendReport.
     */
    public final void onError(final ServerMessage msg, final byte what, final String text) { }
    public final void onAck(final ServerMessage msg, final boolean state) { }
    public final boolean onResponse(final ServerMessage msg, final byte what, final byte[] data) { return false; }


    // Timer tick: counts down once per second and reports side 0 when time runs out
    public final boolean isAccepted(int nodeId) {
        // The report is sent on the tick where the count is 1. With a timeout of 10, that happens
        // on the 10th tick, about 10 s after opening. Starting at 0 or below, the count never
        // reaches 1. Like cancel, this branch closes the popup and the parent's options before
        // sending side 0.
        if(remainingSeconds == 1) {
            IncaTimer.cancel(timer);
            remainingSeconds = CameraReportScreen.reportTimeout;

            ((CarouselScreen)ScreenStack.getCurrent()).clearPopUp();
            parentScreen.restoreNavCommands();
            parentScreen.optionsShown = false;
            sendReport(0);
            
            return false;
        } else {
            --remainingSeconds;
            updateTimerLabels();
            return true;
        }
    }

    /**
     * Package-level accessors let the two button classes reach the right and left buttons of this
     * screen.
     */
    static DirectionalItem getRightButton(final CameraReportScreen target) {
        return target.rightButton;
    }

    static DirectionalItem getLeftButton(final CameraReportScreen target) {
        return target.leftButton;
    }
}
