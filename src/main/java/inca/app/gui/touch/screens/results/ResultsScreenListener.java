/*
 * Callbacks a results screen receives when a page of results arrives, when a server request fails,
 * or when it is dismissed.
 */
package inca.app.gui.touch.screens.results;

import app.core.io.ServerMessage;
import inca.app.flow.PageRequest;
import inca.app.form.model.PageResponse;

public interface ResultsScreenListener {
    public void onResultsReady( PageRequest aRequest, PageResponse aResponse );
    public void onFailure( ServerMessage aReceived, byte aDestination, String aServer );
    public void onDismiss();
}
