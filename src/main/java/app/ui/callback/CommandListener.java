/*
 * Callback that receives issued commands and close notifications.
 */
package app.ui.callback;

public interface CommandListener {

    public void onCommand( String command, int index, String transitionId );

    public void onClose();
}
