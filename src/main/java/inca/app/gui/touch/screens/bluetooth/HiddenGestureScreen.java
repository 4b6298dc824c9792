/*
 * Counts taps near the top edge and, on the fourth correct tap in a row, flags a restart on the
 * settings screen with id 10502. gestureState goes up on each tap inside the expected zone and
 * drops to 0 on a miss. isInGestureZone picks the zone by the parity of gestureState: the top
 * centre on even counts and the top-right corner on odd counts. Commands that the base does not
 * consume are forwarded to gestureListener when one is set.
 */
package inca.app.gui.touch.screens.bluetooth;

import app.lookup.StringTable;
import inca.app.PolarisApp;
import inca.app.gui.touch.screens.TouchScreen;
import app.ui.widget.Command;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.layout.DialogScreen;

/**
 *  Screen that unlocks a hidden option after a sequence of taps near the top edge.
 *
 */
public class HiddenGestureScreen extends TouchScreen implements CommandListener {

    private CommandListener gestureListener;

    // 0 = no gesture yet, 1..3 = number of correct taps so far
    private byte gestureState = 0;

    public HiddenGestureScreen(){
        super(PolarisApp.instance, 10504);
        setFocusComponent(new Command(StringTable.getString(19), 100071));
        setName("SettingScreen");
    }

    /**
     * Key releases do nothing on this screen.
     */
    public final void dispatchKeyReleased(int keyCode) {
        
    }

    /**
     * Shows a confirmation dialog
     *
     * @param text confirmation text
     * @param ok OK command
     * @param cancel Cancel command
     */
    public final void showConfirmDialog(String text, Command ok, Command cancel) {
        // Selections from the dialog come back to this screen's onCommand and can reach
        // gestureListener from there.
        super.onAttach();
        DialogScreen dialog = new DialogScreen(text, ok, cancel);
        dialog.refresh();
        dialog.setCommandListener(this); // Receive selection events
    }

    public final void onPointerPressed(int px, int py) {
        super.onPointerPressed(px, py);
        // taps alternate between the top centre and the top right corner
        switch (gestureState){
            case 0:{
                // Trace: a centre tap (state 0 to 1), a corner tap (1 to 2), a centre tap (2 to
                // 3), then a corner tap in state 3 flags the restart.
                if(isInGestureZone(px, py)){
                    gestureState = 1;
                }
                break;
            }
            case 1:{
                if(isInGestureZone(px, py)){
                    gestureState = 2;
                }else{
                    gestureState = 0;
                }
                break;
            }
            case 2:{
                if(isInGestureZone(px, py)){
                    gestureState = 3;
                }else{
                    gestureState = 0;
                }
                break;
            }
            case 3:{
                if(isInGestureZone(px, py)){
                    ((SettingsScreen)app.getScreen(10502)).setNeedsRestart(true);
                }
                // State 3 always resets to 0, whether or not the fourth tap hit the zone.
                gestureState = 0;
                break;
            }
            default:{
                gestureState = 0;
                return;
            }
        }
    }

    public final void setGestureListener(CommandListener listener) {
        this.gestureListener = listener;
    }

    private boolean isInGestureZone(int px, int py){
        // On a 480 px wide screen, the centre zone is 165 < x < 315 and the corner zone is x >
        // 405, both with y < 75.
        if(gestureState % 2 == 0){
            return px > (Toolkit.getInstance().getWidth(this)/2 - 75) &&
                    px < (Toolkit.getInstance().getWidth(this)/2 + 75) &&
                    py < 75;
        }else{
            return px > (Toolkit.getInstance().getWidth(this) - 75) &&
                    py < 75;
        }
    }

    public final void onCommand(CommandEvent evt) {
        super.onCommand(evt);
        if (!evt.isConsumed() && evt.getCommand() != null && gestureListener != null){
            gestureListener.onCommand(evt);
        }
    }
}
