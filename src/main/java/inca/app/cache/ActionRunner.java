/*
 * Carries out one external request laid out as a positional string array: setParams stores the
 * array and run reads it, picks an action from the name in slot 2 and drives the app to match.
 * Coordinate actions (destination, navigate, share, save and any other name given with
 * coordinates) check slots 3 and 4 and add a sender:ACTION entry to the app's status report notes.
 * They then turn each coordinate string into a LocationItem field through StringCodec.computeHash
 * and move the map there before opening that action's screen. The location message action hands
 * slots 11 and 12 to the SMS sender, and search puts text into the main map's where-to panel. A
 * bad sender, bad coordinates or bad search text all end in the same toast, StringTable entry 579.
 */
package inca.app.cache;

import app.location2.LocationItem;
import app.lookup.StringCodec;
import app.lookup.StringTable;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;
import inca.app.PolarisApp;
import inca.app.addressbook.AddressBook;
import inca.app.message.StatusReport;
import inca.app.form.model.ItemLink;
import inca.app.gui.touch.screens.location.PinBubbleScreen;
import inca.app.gui.touch.screens.location.ShareLocationScreen;
import inca.app.gui.touch.screens.mainmap.MapScreen;
import inca.app.gui.map.MapPlacement;
import inca.app.gui.messaging.SmsSender;

public final class ActionRunner implements Runnable {
    private PolarisApp app;
    /**
     * Receives the location-message callbacks: sendAck when slot 0 parses to at least 5,
     * receiveSms in every other case.
     */
    private SmsSender mapListener;

    // [0]=value compared with 5.0 for LOCATION_MSG, [1]=sender id, [2]=action name, [3]=latitude,
    // [4]=longitude, [5]-[10]=address parts, [11] and [12]=passed to the message listener,
    // [13]="true" to show the location, [14]=free-text address, [15]=route type name
    private String[] params;

    /**
     * Order matters: NAVIGATE turns a matching route type name into navigation mode 10 plus its
     * index here, so reordering or inserting entries changes the mode the app receives.
     */
    private String[] routeTypes;

    public ActionRunner(PolarisApp appRef, SmsSender listener) {
        this.routeTypes = new String[] {"RT_DRIVE", "RT_WALK", "RT_DRIVE_TRAFFIC_ALT", "RT_TRAFFIC_ALT_DIR", "RT_DRIVE_DIR", "RT_WALK_DIR"};
        this.params = null;
        this.app = null;
        this.app = appRef;
        this.mapListener = listener;
    }

    /**
     * Stores the caller's array itself, not a copy. run reads it only when it executes, so it must
     * be set before run, and the caller's later writes to the array show up in that run.
     */
    public final void setParams(String[] p) {
        this.params = p;
    }

    @Override
    public final void run() {
        // While the position engine is idle, only a null action name or LOCATION_MSG gets past
        // this check; any other request is dropped without feedback. The same happens when the
        // array or the app is null.
        if (this.params != null && this.app != null && (!this.app.positionEngine.isIdle() || this.params[2] == null || this.params[2].equalsIgnoreCase("LOCATION_MSG"))) {
            // Stays -1 for an unrecognised name without both coordinates; run then ends without
            // any toast or other feedback.
            int action = -1;

            if (this.params[2] != null) {
                String senderId = this.params[1];
                // A missing or empty sender id rejects every action, LOCATION_MSG included, before
                // the name is looked at.
                if (senderId == null || senderId.length() <= 0) {
                    this.app.showToast(StringTable.get(579), 0);
                } else {
                    // Names match case-insensitively. A name that matches none of them counts as a
                    // plain lat/lon request (8) only when slots 3 and 4 are both non-null; for
                    // example, name "OPEN" with "45.0" and "9.0" becomes 8.
                    if (this.params[2].equalsIgnoreCase("LOCATION_MSG")) {
                        action = 0;
                    } else if (this.params[2].equalsIgnoreCase("DESTINATION")) {
                        action = 1;
                    } else if (this.params[2].equalsIgnoreCase("SEARCH")) {
                        action = 2;
                    } else if (this.params[2].equalsIgnoreCase("NAVIGATE")) {
                        action = 4;
                    } else if (this.params[2].equalsIgnoreCase("SHARE")) {
                        action = 5;
                    } else if (this.params[2].equalsIgnoreCase("SAVE")) {
                        action = 6;
                    } else if (this.params[2].equalsIgnoreCase("ROUTE_DURATION")) {
                        action = 7;
                    } else if (this.params[3] != null && this.params[4] != null) {
                        action = 8;
                    }

                    if (action != -1) {
                        switch (action) {
                            // LOCATION_MSG
                            case 0: {
                                // Slot 13 only adds a showLocation call; the message is still
                                // forwarded below in either case.
                                if (this.params[13] != null && this.params[13].equalsIgnoreCase("true")) {
                                    this.app.showLocation();
                                }

                                // Example: "7.5" parses to 7.5, which is at least 5, so an ack is
                                // sent. "4.9", a null slot or unparseable text such as "fast" all
                                // fall through to receiveSms.
                                String speedStr = this.params[0];
                                if (speedStr != null) {
                                    try {
                                        float speed = Float.parseFloat(speedStr);
                                        if (speed >= 5.0F) {
                                            this.mapListener.sendAck(this.params[12], this.params[11]);
                                            return;
                                        }
                                    } catch (NumberFormatException ignored) {
                                    }
                                }

                                this.mapListener.receiveSms(this.params[12], this.params[11]);
                                return;
                            }

                            // DESTINATION: set a pin on the map at the given lat/lon
                            case 1: {
                                // Both checks must pass. A latitude of "91" or a longitude of
                                // "181" drops to the toast below, and no history entry is written.
                                if (isValidLatitude(this.params[3]) && isValidLongitude(this.params[4])) {
                                    StringBuffer dbgBuf = new StringBuffer();
                                    dbgBuf.append("ClientAPI Log- ApiHelper: Action=ACTION_ID_DESTINATION, Lat=").append(this.params[3]).append(" long=").append(this.params[4]);
                                    // History is written only after validation, so rejected
                                    // coordinates never reach the status report notes.
                                    this.appendHistory();
                                    LocationItem destination = new LocationItem();
                                    // The coordinate text itself, not a parsed number, goes
                                    // through hash, which returns StringCodec.computeHash over its
                                    // characters. updatePacked runs only after both fields are
                                    // set.
                                    destination.latitude = hash(this.params[3]);
                                    destination.longitude = hash(this.params[4]);
                                    destination.updatePacked();
                                    this.app.applyPlacement(new MapPlacement(destination, destination.getZoomLevel()), true);
                                    // Switches the UI mode to 1 and makes the pin the address
                                    // book's current entry, then hands it to screen 501, cast to
                                    // MapScreen, as its pending place.
                                    this.app.setUiMode((byte) 1);
                                    this.app.addressBook.setCurrentEntry(destination);
                                    AddressBook.getEntryKind(destination);
                                    ((MapScreen) this.app.getScreen(501)).setPendingPlace(destination);
                                    return;
                                }

                                StringBuffer dbgBuf = new StringBuffer();
                                dbgBuf.append("ClientAPI Log- ApiHelper: ExecuteAction() ACTION_ID_DESTINATION: LonLat not valid! Lat=").append(this.params[3]).append(" Lon=").append(this.params[4]);
                                this.app.showToast(StringTable.get(579), 0);
                                return;
                            }

                            // SEARCH: open the search panel with the free text or the joined address parts
                            case 2: {
                                // Free text wins whenever it is present. If it is longer than 250
                                // characters, valid stays false and the request is rejected; there
                                // is no fallback to the address parts.
                                boolean valid = false;
                                StringBuffer addressBuf = new StringBuffer();
                                String freeText = this.params[14];
                                String street = this.params[8];
                                String houseNumber = this.params[9];
                                String city = this.params[7];
                                String state = this.params[5];
                                String postalCode = this.params[10];
                                String country = this.params[6];
                                if (freeText != null && freeText.length() > 0) {
                                    if (freeText.length() <= 250) {
                                        addressBuf.append(freeText);
                                        valid = true;
                                    }
                                } else if ((valid = appendIfValid(addressBuf, street, 128, ""))
                                        && (valid = appendIfValid(addressBuf, houseNumber, 10, " "))
                                        && (valid = appendIfValid(addressBuf, city, 128, ", "))
                                        && (valid = appendIfValid(addressBuf, state, 128, ", "))
                                        && (valid = appendIfValid(addressBuf, postalCode, 128, ", "))) {
                                    // Reached only if every earlier part was accepted. Parts are
                                    // joined in the order street, house number, city, state,
                                    // postal code, country. A single part over its limit (10 for
                                    // the house number, 128 for the others) rejects the whole
                                    // address.
                                    valid = appendIfValid(addressBuf, country, 128, ", ");
                                }
                                // An address whose parts are all null or empty counts as valid but
                                // yields "", which the equals check rejects just like an invalid
                                // one.
                                String searchText = valid ? addressBuf.toString() : "";
                                if (searchText.equals("")) {
                                    this.app.showToast(StringTable.get(579), 0);
                                    return;
                                }

                                StringBuffer dbgBuf = new StringBuffer();
                                dbgBuf.append("ClientAPI Log- ApiHelper: Action=ACTION_ID_SEARCH, text=").append(searchText);
                                this.appendHistory();
                                // Pops back to screen 501 first; the cast below expects the screen
                                // left on top to be a MapScreen.
                                ScreenStack.popToId(501, true);
                                MapScreen mapScreen = (MapScreen) ScreenStack.getCurrent();
                                mapScreen.showWhereTo();
                                mapScreen.whereToPanel.setSearchText(searchText);
                                ItemLink searchItem = new ItemLink((byte) 0, "addresses", null);
                                mapScreen.whereToPanel.startSearch(searchItem);
                                return;
                            }

                            default: {
                                StringBuffer msg = new StringBuffer();
                                msg.append("ClientAPI Log- ApiHelper: ExecuteAction() Action type not valid! Action = ").append(action);
                                this.app.showToast(StringTable.get(579), 0);
                                return;
                            }

                            // NAVIGATE
                            case 4: {
                                if (isValidLatitude(this.params[3]) && isValidLongitude(this.params[4])) {
                                    StringBuffer msg = new StringBuffer();
                                    msg.append("ClientAPI Log- ApiHelper: Action=ACTION_ID_NAVIGATE, Lat=").append(this.params[3]).append(" long=").append(this.params[4]);
                                    // If a route already exists, the app is told to keep it before
                                    // the new target is placed.
                                    if (this.app.hasRoute) {
                                        this.app.setKeepRoute(true);
                                    }

                                    this.appendHistory();
                                    LocationItem target = new LocationItem();
                                    target.latitude = hash(this.params[3]);
                                    target.longitude = hash(this.params[4]);
                                    target.updatePacked();
                                    this.app.applyPlacement(new MapPlacement(target, target.getZoomLevel()), true);
                                    // The previous current entry is cleared before the target
                                    // replaces it.
                                    this.app.addressBook.clearCurrentEntry();
                                    this.app.addressBook.setCurrentEntry(target);
                                    String routeTypeParam = this.params[15];
                                    // Without slot 15, navigationMode keeps its earlier value.
                                    // With it, the name is upper-cased and looked up: "rt_walk"
                                    // becomes "RT_WALK" at index 1, giving mode 11. An unknown
                                    // name such as "bike" leaves mode 10, the same as RT_DRIVE.
                                    if (routeTypeParam != null) {
                                        String routeTypeStr = routeTypeParam.toUpperCase();
                                        int mode = 10;

                                        // Route mode is 10 + index in the route type table; default = RT_DRIVE
                                        for (int j = 0; j < this.routeTypes.length; ++j) {
                                            if (this.routeTypes[j].equals(routeTypeStr)) {
                                                mode = j + 10;
                                                break;
                                            }
                                        }
                                        this.app.navigationMode = (byte) mode;
                                    }

                                    String dialogText;
                                    // A non-null return from startNavigation is shown in a simple
                                    // dialog; null shows nothing.
                                    if ((dialogText = this.app.startNavigation()) != null) {
                                        DialogScreen.createSimple(dialogText, false);
                                    }

                                    return;
                                }

                                StringBuffer msg = new StringBuffer();
                                msg.append("ClientAPI Log- ApiHelper: ExecuteAction() ACTION_ID_NAVIGATE:latLon not valid! Lat=").append(this.params[3]).append(" Lon=").append(this.params[4]);
                                this.app.showToast(StringTable.get(579), 0);
                                return;
                            }

                            // SHARE
                            case 5: {
                                // Same validation and map placement as DESTINATION, but the pin is
                                // attached on screen 515 together with a ShareLocationScreen built
                                // with byte argument 1. SAVE below differs only in passing 0.
                                if (isValidLatitude(this.params[3]) && isValidLongitude(this.params[4])) {
                                    StringBuffer msg = new StringBuffer();
                                    msg.append("ClientAPI Log- ApiHelper: Action=ACTION_ID_SHARE, Lat=").append(this.params[3]).append(" long=").append(this.params[4]);
                                    this.appendHistory();
                                    LocationItem shared = new LocationItem();
                                    shared.latitude = hash(this.params[3]);
                                    shared.longitude = hash(this.params[4]);
                                    shared.updatePacked();
                                    this.app.applyPlacement(new MapPlacement(shared, shared.getZoomLevel()), true);
                                    ((PinBubbleScreen) this.app.getScreen(515)).attachBubble(shared, new ShareLocationScreen(shared, (byte) 1));
                                    return;
                                }

                                StringBuffer msg = new StringBuffer();
                                msg.append("ClientAPI Log- ApiHelper: ExecuteAction() ACTION_ID_SHARE:latLon not valid! Lat=").append(this.params[3]).append(" Lon=").append(this.params[4]);
                                this.app.showToast(StringTable.get(579), 0);
                                return;
                            }

                            // SAVE
                            case 6: {
                                if (isValidLatitude(this.params[3]) && isValidLongitude(this.params[4])) {
                                    StringBuffer msg = new StringBuffer();
                                    msg.append("ClientAPI Log- ApiHelper: Action=ACTION_ID_SAVE_LOC, Lat=").append(this.params[3]).append(" long=").append(this.params[4]);
                                    this.appendHistory();
                                    LocationItem loc = new LocationItem();
                                    loc.latitude = hash(this.params[3]);
                                    loc.longitude = hash(this.params[4]);
                                    loc.updatePacked();
                                    this.app.applyPlacement(new MapPlacement(loc, loc.getZoomLevel()), true);
                                    ((PinBubbleScreen) this.app.getScreen(515)).attachBubble(loc, new ShareLocationScreen(loc, (byte) 0));
                                    return;
                                }

                                StringBuffer msg = new StringBuffer();
                                msg.append("ClientAPI Log- ApiHelper: ExecuteAction() ACTION_ID_SAVE_LOC:latLon not valid! Lat=").append(this.params[3]).append(" Lon=").append(this.params[4]);
                                this.app.showToast(StringTable.get(579), 0);
                                return;
                            }

                            // ROUTE_DURATION: nothing to do
                            case 7:
                                // Breaks out of the switch, so run returns with no history entry,
                                // no map change and no toast.
                                break;

                            // Any other action name with lat/lon present
                            case 8: {
                                if (isValidLatitude(this.params[3]) && isValidLongitude(this.params[4])) {
                                    StringBuffer msg = new StringBuffer();
                                    msg.append("ClientAPI Log- ApiHelper: Action=ACTION_ID_LAT_LONG, Lat=").append(this.params[3]).append(" long=").append(this.params[4]);
                                    // Unlike NAVIGATE, keep-route is requested whether or not a
                                    // route exists, and the whole screen stack is cleared before
                                    // the entry and map placement are set.
                                    this.app.setKeepRoute(true);
                                    this.appendHistory();
                                    LocationItem lookupLoc = new LocationItem();
                                    lookupLoc.latitude = hash(this.params[3]);
                                    lookupLoc.longitude = hash(this.params[4]);
                                    lookupLoc.updatePacked();
                                    ScreenStack.clearStack();
                                    this.app.addressBook.setCurrentEntry(lookupLoc);
                                    this.app.applyPlacement(new MapPlacement(lookupLoc, lookupLoc.getZoomLevel()), true);
                                    this.app.setUiMode((byte) 1);
                                    AddressBook.getEntryKind(lookupLoc);
                                    ((MapScreen) this.app.getScreen(501)).setPendingPlace(lookupLoc);
                                    return;
                                }

                                StringBuffer msg = new StringBuffer();
                                msg.append("ClientAPI Log- ApiHelper: ExecuteAction() ACTION_ID_LAT_LONG:latLon not valid! Lat=").append(this.params[3]).append(" Lon=").append(this.params[4]);
                                this.app.showToast(StringTable.get(579), 0);
                                return;
                            }
                        }
                    }
                }
            } else {
                this.app.showToast(StringTable.get(579), 0);
            }
        }
    }

    /**
     * Callers pass only strings the validators have accepted, so value is non-null here. The full
     * character array and its length go to StringCodec.computeHash with the fixed arguments 0 and
     * 6.
     */
    private static int hash(String value) {
        char[] chars = value.toCharArray();
        return StringCodec.computeHash(chars, (short) chars.length, 0, 6);
    }

    /**
     * Accepts 1 to 9 characters that Double.parseDouble reads as a number no greater than 90 and
     * no less than -90, bounds included. For example, "-90" passes, "90.0001" fails on range, and
     * "45.1234567" fails on length alone.
     */
    private static boolean isValidLatitude(String value) {
        if (value == null) {
            return false;
        } else {
            int length;
            if ((length = value.length()) <= 9 && length > 0) {
                double latitude;
                try {
                    latitude = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    StringBuffer msg;
                    (msg = new StringBuffer()).append("ClientAPI Log- ApiHelper: isValidLatitude() string not a valid number format, latitude=");
                    msg.append(0.0);
                    return false;
                }

                if (!(latitude > 90.0D) && !(latitude < -90.0D)) {
                    return true;
                } else {
                    StringBuffer msg;
                    (msg = new StringBuffer()).append("ClientAPI Log- ApiHelper: isValidLatitude() latitude value OutOfRange = ");
                    msg.append(latitude);
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Same rules as isValidLatitude but with bounds 180 and -180. "179.99999" (9 characters)
     * passes, while "-179.99999" (10 characters) is rejected by length before it is parsed.
     */
    private static boolean isValidLongitude(String value) {
        if (value == null) {
            return false;
        } else {
            int length;
            if ((length = value.length()) <= 9 && length > 0) {
                double longitude;
                try {
                    longitude = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    StringBuffer msg;
                    (msg = new StringBuffer()).append("ClientAPI Log- ApiHelper: isValidLongitude() string not a valid number format, longitude=");
                    msg.append(0.0);
                    return false;
                }

                if (!(longitude > 180.0D) && !(longitude < -180.0D)) {
                    return true;
                } else {
                    StringBuffer msg;
                    (msg = new StringBuffer()).append("ClientAPI Log- ApiHelper: isValidLongitude() latitude value OutOfRange,longitude = ");
                    msg.append(longitude);
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true and appends nothing for a null or empty part, so missing parts are skipped. A
     * part within maxLength is appended, preceded by the separator unless the buffer is still
     * empty. Only a part longer than maxLength returns false, and it leaves the buffer unchanged.
     * Example: street null, house number "12" and city "Rome" give "12, Rome".
     */
    private static boolean appendIfValid(StringBuffer buffer, String part, int maxLength, String separator) {
        boolean valid = true;
        if (part != null && part.length() > 0) {
            if (part.length() <= maxLength) {
                if (buffer.length() > 0) {
                    buffer.append(separator);
                }

                buffer.append(part);
                return true;
            }

            StringBuffer msg;
            (msg = new StringBuffer()).append("ClientAPI Log- ApiHelper: appendIfAddressValid()");
            msg.append(part);
            msg.append(" length invalid! max length = ");
            msg.append(maxLength);
            valid = false;
        }

        return valid;
    }

    /**
     * Builds sender:ACTION with the name upper-cased and adds it to the status report notes,
     * separated from earlier entries by "|". Notes "a:SEARCH" plus sender "b" with name "share"
     * give "a:SEARCH|b:SHARE". Nothing is recorded when there is no status report.
     */
    private void appendHistory() {
        String entry = "" + this.params[1] + ":" + this.params[2].toUpperCase();
        if (this.app.statusReport != null) {
            if (this.app.statusReport.notes.length() == 0) {
                this.app.statusReport.notes = entry;
            } else {
                StatusReport report = this.app.statusReport;
                StringBuffer buffer = new StringBuffer();
                report.notes = buffer.append(report.notes).append("|").append(entry).toString();
            }
        }
    }
}
