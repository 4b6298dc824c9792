/*
 * Sends one synchronisation request at a time through the application's dispatcher and relays the
 * results to registered StreamSink listeners. startRequest cancels any request still loading,
 * builds a SynchRequest from a location fix, the map viewport and the paging arguments, and
 * submits it with this loader as the callback. Every callback ignores messages for any request but
 * the current one. Responses are parsed, with lastResponse replaced or reused by type, and the
 * loading, finished and failed flags record progress.
 */
package inca.app.gui.paging;

import app.core.cell.CellInfo;
import app.core.io.Writer;
import app.location2.LocationItem;
import app.lookup.Margins;

import inca.app.PolarisApp;
import inca.app.form.model.ItemLink;
import inca.app.form.model.PageResponse;
import inca.app.form.model.Response;
import inca.app.form.model.SearchSynch;
import inca.app.form.model.SynchRequest;

import app.text.callback.StreamSink;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class PageLoader implements Writer
{
    private SynchRequest request;
    private PolarisApp app = null;
    private Response lastResponse = null;
    /**
     * StreamSink listeners, notified in the order they were added.
     */
    private Vector listeners = new Vector();

    /**
     * All start false; loading is set only in startRequest once a request is built, and is cleared
     * by error, failed ack or completion.
     */
    public boolean loading, finished, failed = false;

    /**
     * The current request is kept to match it against the requests
     * reported back to this loader.
     */
    public PageLoader(PolarisApp app)
    {
        this.app = app;
        request = null;
        loading = false;
        finished = false;
    }

    /**
     * Cancels through the dispatcher only while a request is loading and not finished, then
     * forgets it; failed is cleared in every case.
     */
    public final void cancelRequest(PolarisApp app)
    {
        if ((loading == true) && (finished == false))
        {
            loading = false;

            // cancel the pending request (if there is no request - no need to cancel it)
            if(request != null) {
                PolarisApp.getDispatcher().cancelRequests(request, false);
                request = null; // doesn't need to maintain request anymore
            }
        }
        failed = false;
    }

    public final void startRequest(String entity, int curIdx, int length, ItemLink parent, PageResponse pageResponse, byte operation)
    {
        failed = false;
        this.lastResponse = pageResponse;

        cancelRequest(app);

        CellInfo ci = app.positionEngine.getFix(30000);

        LocationItem loc = new LocationItem(ci);

        Margins margins = app.getMapView().getViewport(true);
        // Viewport margins are passed in bottom, top, left, right order.
        int[] wsize = {margins.bottom, margins.top, margins.left, margins.right};

        try {
            String archive = app.getCountryCode();
            request = new SynchRequest(wsize, entity, parent, archive, curIdx, length, loc, (PageResponse)lastResponse, (byte)2);
        } catch(Exception oopsE) { // the request could not be built, nothing is sent
            return;
        }

        // Reached only when the request was built; if construction throws, loading stays false and
        // nothing is submitted.
        loading = true;
        finished = false;
        PolarisApp.getDispatcher().submit(request, this);
    }

    public final void addListener(StreamSink listener) { listeners.addElement(listener); }
    public final void removeListener(StreamSink listener) { listeners.removeElement(listener); }

    private void notifyListeners(Response response, int operation)
    {
        for (Enumeration e = listeners.elements(); e.hasMoreElements(); )
        {
            StreamSink listener = (StreamSink)e.nextElement();
            listener.write(response, operation);
        }
    }

    //{ Writer

    public final void onError(app.core.io.ServerMessage request, byte operation, String faultDescription)
    {
        // Callbacks for any request other than the current one are ignored.
        if (request != this.request)
            return;

        failed = true;

        byte op = operation;

        // Each listener gets only the operation byte through writeByte, not a parsed response.
        for (Enumeration e = listeners.elements(); e.hasMoreElements(); )
        {
            StreamSink listener = (StreamSink)e.nextElement();
            listener.writeByte(op);
        }

        loading = false;
    }

    public final boolean onResponse(app.core.io.ServerMessage request, byte operation, byte[] data)
    {
        if (request != this.request)
            return false;

        try
        {
            SearchSynch sSynch = null;
            // Operation 39 needs the kept response to be a PageResponse, whose search data is
            // passed to Response.read; other operations parse with null.
            if (39 == operation)
            {
                if ((null == lastResponse) ||
                    !(lastResponse instanceof PageResponse))
                {
                    throw new RuntimeException(
                        "m_pageResponse is null and type of the response is \"" + operation + "\"");
                }

                sSynch = ((PageResponse)lastResponse).search;
            }

            Response resp = Response.read(new DataInputStream(new ByteArrayInputStream(data)), sSynch);
            byte type = resp.type;

            // type 0 replaces the kept response, type 1 reuses it
            if (resp.type == 0)
            {
                lastResponse = resp;
            }
            else if (resp.type == 1)
            {
                resp = lastResponse;
            }

            // Listeners get the parsed type even when the response object was swapped for the kept
            // one.
            notifyListeners(resp, type);
        }
        catch (Throwable e)
        {
            // Any parse or listener failure is printed and swallowed, and true is still returned
            // for the current request.
            e.printStackTrace();
        }

        return true;
    }

    public final void onAck(app.core.io.ServerMessage request, boolean completedSuccessfully)
    {
        if (request != this.request)
            return;

        // A failed ack marks failure only if the request was still loading; once loading is
        // cleared, for example by cancelRequest, failed is left false.
        if (completedSuccessfully == false)
        {
            if (loading == true)
                failed = true;
            else failed = false;

            loading = false;
        }
    }

    public final void onComplete(app.core.io.ServerMessage request)
    {
        if (request != this.request)
            return;

        // Setting finished keeps a later cancelRequest from cancelling this request; listeners are
        // flushed before loading is cleared.
        finished = true;

        for (Enumeration e = listeners.elements(); e.hasMoreElements(); )
        {
            StreamSink listener = (StreamSink)e.nextElement();
            listener.flush();
        }

        loading = false;
    }

    //}
}
