/*
 * Serves as the app's Session and UI event listener. Most Session methods forward to PolarisApp,
 * its address book, context or position engine, while failures become dialogs. requestCredentials
 * posts a CallbackTask of type 0 carrying the array [known flag, message, reporter], the layout
 * onEvent type 0 reads to build a report dialog whose commands ApiResultListener handles. Type 1
 * events carry [request, writer] and show retry dialogs, driven by the static failure counter in
 * ApiRequestListener, which that class resets when a response arrives.
 */
package inca.app.cache;

import app.async.CallbackTask;
import app.async.UiEventListener;
import app.core.io.ServerMessage;
import app.core.io.Reporter;
import app.core.io.Session;
import app.core.io.Sink;
import app.core.io.Storage;
import app.core.io.Writer;
import app.location.LocationInfo;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.StringTable;
import app.map.Tile;
import app.core.cell.CellInfo;
import app.ui.layout.DialogScreen;
import app.ui.TextArea;
import app.ui.widget.Command;
import app.ui.widget.Dispatcher;
import app.ui.widget.ToolkitImage;
import app.ui.widget.TextItem;
import app.ui.widget.Toolkit;
import inca.app.PolarisApp;
import inca.app.addressbook.AddressBook;

import java.util.Vector;

public final class ApiCallbacks implements Session, UiEventListener {

    private PolarisApp app;

    // Listener for retry/cancel dialogs on API request errors
    private ApiRequestListener listener = null;

    public ApiCallbacks(PolarisApp app) {
        this.app = app;
    }

    /**
     * Example: poiId 42 on a route loads "/i/branded_poi/route/42.png". The generic pin is tried
     * only when useFallback is set and the branded image did not load, so the result can still be
     * null.
     */
    public final ToolkitImage getCategoryIcon(int poiId, boolean useFallback, boolean onRoute) {
        String fileName = "" + poiId + ".png";
        // POIs on a route use their own icon folder
        ToolkitImage icon = BitmapCache.loadBitmap((onRoute ? "/i/branded_poi/route/" : "/i/branded_poi/") + fileName);
        if (useFallback && icon == null) {
            icon = BitmapCache.loadBitmap("/i/location_pin/pin_location.png"); // generic pin as fallback
        }
        return icon;
    }

    public final byte getErrorCode() {
        return 0;
    }

    @Override
    public final void registerSink(Sink sink) {
        app.getServerSession().attach(sink);
    }

    @Override
    public final void requestCredentials(Reporter reporter, String message, boolean known) {
        int locationSetting;
        // When the location setting equals LOCATION_NONE, the request is dropped and the reporter
        // is never called.
        if ((locationSetting = app.getIntSetting(PolarisApp.LOCATION_SETTING_KEY)) != PolarisApp.LOCATION_NONE) {
            Object[] args;
            (args = new Object[3])[0] = known ? true : false;
            args[1] = message;
            args[2] = reporter;
            PolarisApp.postOnUi(new CallbackTask(0, this, args));
        }
    }

    @Override
    public final int weightOf(int key) {
        return app.getDuration(key);
    }

    @Override
    public final boolean isEnabled() {
        return this.app.initialized;
    }

    @Override
    public final boolean checkRange(int[] values, int from, int to) {
        return this.app.sendRequest(values, from, to);
    }

    @Override
    public final Vector findItems(byte kind, Tile tile) {
        return this.app.addressBook.filterEntries(kind, tile);
    }

    @Override
    public final LocationItem findItem(byte kind, Tile tile) {
        return this.app.addressBook.findFirstEntry(kind, tile);
    }

    @Override
    public final int getLevel() {
        return AddressBook.getModCount();
    }

    @Override
    public final Storage openConnection(String name, int size, boolean create) {
        // Always opened with mode 2 and the flag set, whatever the caller passed
        return this.app.context.openStorage(name, 2, true);
    }

    @Override
    public final LocationInfo getLocationInfo() {
        LocationInfo info = new LocationInfo();
        this.app.context.fillNetworkInfo(info);
        return info;
    }

    @Override
    public final CellInfo getCellInfo() {
        CellInfo connection = null;
        if (this.app.positionEngine != null) {
            // Returns null when there is no position engine; otherwise it returns whatever
            // getFixWithin gives for its fixed arguments.
            connection = this.app.positionEngine.getFixWithin(30000, true);
        }
        return connection;
    }

    // Type 0 shows the report dialog, type 1 the retry dialog for a failed request.
    @Override
    public final void onEvent(int type, Object data) {
        if (type == 0) {
            Object[] args = (Object[]) data;
            // The current dispatcher is shown again once the report dialog is done
            Dispatcher previous = Toolkit.getInstance().getDispatcher();
            Dispatcher dialog = new Dispatcher(StringTable.get(180));
            // For a caller that is not known, the text is string 181 with <app_name> replaced by
            // the Application-Name property.
            if (!((Boolean) args[0])) {
                String appName = this.app.context.readProperty("Application-Name");
                dialog.addComponent(new TextArea(StringTable.get(181, "<app_name>", appName)));
            } else {
                dialog.addComponent(new TextArea(StringTable.get(182)));
            }

            TextItem messageItem = new TextItem();
            if (args[1] != null) {
                messageItem.setText((String) args[1]);
            }

            TextItem inputItem = new TextItem();
            inputItem.setFlags(65536);
            dialog.addComponent(messageItem);
            dialog.addComponent(inputItem);
            // Ids 4, 5 and 6 are the ones ApiResultListener acts on, so these must stay in step
            // with its switch.
            Command sendCommand = new Command(StringTable.get(2), 4);
            Command clearCommand = new Command(StringTable.get(23), 5);
            Command cancelCommand = new Command(StringTable.get(19), 6);
            dialog.addButton(sendCommand);
            dialog.addButton(clearCommand);
            dialog.addButton(cancelCommand);
            // The listener gets the pre-filled message item, the user's input item and the
            // dispatcher that was showing, so it can report both texts and then return to that
            // dispatcher.
            dialog.setCommandListener(new ApiResultListener((Reporter) args[2], messageItem, inputItem, previous));
            dialog.show();
        } else if (type == 1) {
            ++ApiRequestListener.retryCount; // failures since data was last received
            ServerMessage request = (ServerMessage) ((Object[]) data)[0];
            Writer writer = (Writer) ((Object[]) data)[1];
            // Only the first failure in a row offers retry (id 2, which resubmits the request). A
            // count of 1 shows retry and cancel; counts of 2 and up show command 3 and cancel
            // instead.
            if (ApiRequestListener.retryCount == 1) {
                this.app.setBusy(false);
                String text = StringTable.get(524);
                Command cancelCommand = new Command(StringTable.get(19), 1);
                Command retryCommand = new Command(StringTable.get(83), 2);
                DialogScreen dialog = new DialogScreen(text, retryCommand, cancelCommand);
                // Made anew for each first failure, so retry resends this request to its writer.
                this.listener = new ApiRequestListener(this.app, request, writer);

                dialog.setCommandListener(this.listener);
                dialog.show();
            } else {
                String text = StringTable.get(524);
                Command cancelCommand = new Command(StringTable.get(19), 1);
                Command otherCommand = new Command(StringTable.get(527), 3);
                DialogScreen dialog = new DialogScreen(text, otherCommand, cancelCommand);
                // Later failures keep the listener made at the first failure, so its request and
                // writer stay bound; a new listener is made only if none exists yet.
                if (this.listener == null) {
                    this.listener = new ApiRequestListener(this.app, request, writer);
                }

                dialog.setCommandListener(this.listener);
                dialog.show();
            }
        }
    }
}
