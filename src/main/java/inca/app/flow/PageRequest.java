/*
 * Builds a SynchRequest for a single point taken from a LocationItem, submits it to the app
 * dispatcher with itself as the Writer, and collects the parsed PageResponse from the callbacks. A
 * status 38 payload replaces the response, a status 39 payload is read into the existing
 * response's search, and onComplete hands the result to the ResultsScreenListener. On the first
 * load a dialog with command 100038 is shown. Choosing that command cancels the request, marks the
 * object cancelled so later responses and errors are dropped, and tells the listener to dismiss.
 * setRestored and disableFirstLoad only affect a load that is called after them.
 */
package inca.app.flow;

import app.core.io.ServerMessage;
import app.core.io.Writer;
import app.location2.LocationItem;
import app.lookup.DelimTokenizer;
import app.lookup.StringTable;
import app.map.TileCache2;
import app.screen.SkinRenderer;
import app.ui.layout.DialogScreen;
import app.ui.widget.Command;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import inca.app.PolarisApp;
import inca.app.form.model.PageResponse;
import inca.app.form.model.Response;
import inca.app.form.model.SynchRequest;
import inca.app.gui.touch.screens.results.ResultsScreenListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

// Requests a page of results around a location and passes them on to a results listener.
public final class PageRequest
implements Writer, CommandListener {

    private PolarisApp app;
    private SynchRequest page = null;
    private PageResponse response;
    private ResultsScreenListener listener = null;
    public final String pageKey;
    private String pageId = null;
    private LocationItem pageData;
    /**
     * False while a submitted request is outstanding: load clears it, and onComplete or onError
     * set it again. release cancels only in that window.
     */
    private boolean loading = true;
    /**
     * Last request submitted by load. Unlike page it is never cleared, so callbacks can still be
     * matched against it after release or a cancel.
     */
    private SynchRequest currentPage;
    private boolean firstLoad = true;
    private boolean restored;
    private DialogScreen task;
    public LocationItem pageInfo;
    private boolean cancelled = false;

    public PageRequest(String pageKey, String location) {
        this.app = PolarisApp.getInstance();
        this.pageKey = pageKey;
        // pageKey must be set before this call, because parsing copies it into the new
        // LocationItem.
        pageId = parsePageId(location);
    }

    public PageRequest(String pageKey, LocationItem data) {
        this.app = PolarisApp.getInstance();
        this.pageKey = pageKey;
        pageData = data;
        // pageId stays null when the attributes hold no pageID entry.
        Object id = pageData.attributes.get("pageID");
        pageId = (String) id;
    }

    // private sub-routines
    private String parsePageId(String params) {
        // Parses "key=value" pairs separated by ';' into a fresh LocationItem. Each token needs an
        // '=', since an indexOf of -1 makes substring throw. For "pageID=7;zoom=3" the attributes
        // get pageID→7 and zoom→3, and 7 is returned. A repeated key keeps its last value.
        pageData = new LocationItem(true);
        Hashtable attributes = pageData.attributes;
        DelimTokenizer tokenizer = new DelimTokenizer(params, ";");
        int count = tokenizer.countTokens();

        for (int i = 0; i < count; i++) {
            String token = tokenizer.nextToken();
            int eqIndex = token.indexOf("=");
            String key = token.substring(0, eqIndex);
            String value = token.substring(eqIndex + 1);
            attributes.put(key, value);
        }

        pageData.setFd(pageKey);

        String id = (String) attributes.get("pageID");
        return id;
    }

    public final void load(LocationItem location) {
        pageInfo = location;
        String text = "";
        // Cancels any request from an earlier load before the new one replaces page.
        release();
        cancelled = false;
        LocationItem info = pageInfo;
        String sessionLabel = app.getCountryCode();
        // The bounds hold the point twice, latitudes first and then longitudes, so the box has
        // zero size around the location.
        int[] bounds = new int[4];
        bounds[0] = pageInfo.latitude;
        bounds[1] = pageInfo.latitude;
        bounds[2] = pageInfo.longitude;
        bounds[3] = pageInfo.longitude;
        int maxResults = 50;
        int pageSize = 0;
        page = new SynchRequest(bounds, info, sessionLabel, text, this.pageId, pageData, maxResults, pageSize, (byte) 1);
        loading = false;
        // currentPage is set before submit so that callbacks for this request already match it.
        currentPage = page;
        PolarisApp.getDispatcher().submit(page, this);

        // The dialog's command listener is this object, so its command 100038 reaches onCommand.
        if (firstLoad) {
            SkinRenderer.getInstance();
            task = SkinRenderer.createDialogPanel(restored, 100038);
            task.setCommandListener(this);
            task.show();
        }
    }

    public final SynchRequest getPage() {
        return page;
    }

    public final void release() {
        if (!loading) {
            PolarisApp.getDispatcher().cancelRequests(page, false);
            page = null;
        }
    }

    public final boolean onResponse(ServerMessage request, byte statusCode, byte[] payload) {
        // After the dialog's cancel command, every payload is ignored but still reported as
        // handled.
        if (cancelled) {
            return true;
        }

        try {
            DataInputStream stream;
            if (statusCode == 38) {
                stream = new DataInputStream(new ByteArrayInputStream(payload));
                response = (PageResponse) Response.read(stream, null);
            } else if (statusCode == 39 && currentPage == request) {
                stream = new DataInputStream(new ByteArrayInputStream(payload));
                PageResponse existing = response;
                Response.read(stream, existing.search);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return true;
    }

    public final void setListener(ResultsScreenListener listener) {
        this.listener = listener;
    }

    public final void onComplete(ServerMessage request) {
        cancelTask();
        // The dialog closes for any request, but only the latest one sets loading and reaches the
        // listener. response may still be null when no 38 payload was read.
        if (currentPage == request) {
            loading = true;
            if (listener != null) {
                listener.onResultsReady(this, response);
            }
        }
    }

    public final void onError(ServerMessage request, byte errorCode, String errorMessage) {
        cancelTask();
        if (cancelled) {
            return;
        }

        // Unlike onComplete, errors are not checked against currentPage.
        loading = true;
        if (listener != null) {
            listener.onFailure(request, errorCode, errorMessage);
        }

        String text = TileCache2.getErrorMessage(errorCode, (String) null);
        Command command = new Command(StringTable.getString(2), 100034);
        DialogScreen dialog = new DialogScreen(text, command, null);
        dialog.show();
    }

    public final void onAck(ServerMessage request, boolean retryable) {}

    public final void disableFirstLoad(boolean skipFirst) {
        // The argument is not read: any call stops later loads from showing the dialog.
        firstLoad = false;
    }

    private void cancelTask() {
        if (task != null) {
            task.deactivate();
            task = null;
        }
    }

    public final void onCommand(CommandEvent event) {
        int commandId = event.getCommand().getId();
        switch (commandId) { default: break;
            case 100038: {
                if (page != null) {
                    PolarisApp.getDispatcher().cancelRequests(page, false);
                    page = null;
                }
                // Setting cancelled makes onResponse and onError ignore anything still arriving
                // for this request.
                cancelled = true;
                cancelTask();
                if (listener != null) {
                    listener.onDismiss();
                }
                event.consume();
            }
        }
    }

    public final void setRestored(boolean restored) {
        this.restored = restored;
    }
}
