/*
 * Contract for a page that reports its state, takes a command listener and refreshes itself.
 */
package app.ui.callback;

public interface PageController {

    public boolean isEnabled();

    public boolean isVisible();

    public void setListener( CommandListener listener );
    public void refresh();

}
