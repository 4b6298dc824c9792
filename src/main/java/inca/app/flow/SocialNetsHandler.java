/*
 * Requests the user's social network settings from the server and keeps one state byte per network
 * in AppSettings.rawBlob, indexed in step with AppSettings.cachedTileKeys. requestSocialNets sends
 * the cached keys. onResponse turns the returned name/value pairs into state bytes and hands them
 * to the SmsCallback screen, or reports a server error code. The static helpers find a network
 * name in cachedTileKeys and read or write its rawBlob slot: 1 means enabled, 2 means disabled,
 * and 0 is returned for an unknown name.
 */
package inca.app.flow;

import app.core.io.ServerMessage;
import app.core.io.Writer;
import app.lookup.StringTable;
import app.net.RequestDispatcher;
import inca.app.addressbook.AppSettings;
import inca.app.gui.callback.SmsCallback;
import inca.parking.request.ParkingRequest;
import inca.parking.request.ResponseParser;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class SocialNetsHandler implements Writer {
    private SmsCallback screen;

    public SocialNetsHandler(SmsCallback screen) {
        this.screen = screen;
    }


    public final void onComplete(ServerMessage msg) {
    }


    /**
     * Any transport error pops the current screen and reports code 22 to the callback.
     */
    public final void onError(ServerMessage msg, byte error, String text) {
        ScreenStack.popScreen(true);
        this.screen.onError(22);
    }


    public final void onAck(ServerMessage msg, boolean hasOfflineCache) {
    }


    public final boolean onResponse(ServerMessage msg, byte mediaType, byte[] data) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        ResponseParser responseParser = new ResponseParser();
        int response;
        // The response variable is reused: first as the parse result, then in case 3 as the
        // server's error code.
        if ((response = responseParser.parse(dis) ? 1 : 0) != 0) {

            // Response types other than 2 and 3 are ignored, while a parse failure goes to the
            // generic dialog below.
            switch (Integer.parseInt(responseParser.getString("response_type"))) {

                case 2:
                    String[] nets = responseParser.getArray("socialnets");

                    Vector v = new Vector();

                    int i;

                    // entries come in pairs; only the second of each pair is kept
                    for (i = 0; i < nets.length; i++) {
                        // Example: ["twitter","true","fb","false"] gives v = ["true","false"],
                        // because i goes 0, then 1 (read), then 2, then 3 (read), then 4 and
                        // stops.
                        v.addElement(nets[++i]);
                    }

                    byte[] opt = new byte[v.size()];
                    i = 0;
                    if (0 < v.size())
                        do {
                            // Only the exact string "false" disables a network; any other value
                            // counts as enabled.
                            if (v.elementAt(i).equals("false")) {
                                opt[i] = 2;
                            } else {
                                opt[i] = 1;
                            }
                            i++;
                        }
                        while (i < v.size());

                    // The states are paired with the locally cached keys by position, not with the
                    // names in the reply, so opt[i] matches cachedTileKeys[i] only when the server
                    // answers in that order.
                    this.screen.onResult(AppSettings.cachedTileKeys, opt);
                    break;


                case 3:
                    response = Integer.parseInt(responseParser.getString("error_message"));
                    ScreenStack.popScreen(true);
                    this.screen.onError(response);
                    break;
            }


        } else {

            DialogScreen ds = new DialogScreen(StringTable.get(293), false);
            ds.show();
        }
        return false;
    }


    public final void requestSocialNets() {
        ParkingRequest request = new ParkingRequest("socialnet", (byte) 1);

        request.putParam("request_type", Integer.toString(1));
        request.putArrayParam("socialnets", AppSettings.cachedTileKeys);

        RequestDispatcher.getInstance().submit(request, this);
    }

    /**
     * Linear search for the first key equal to typeStr; an unknown name leaves rawBlob unchanged.
     */
    public static void setNetEnabled(String typeStr, boolean enabled) {
        int type = -1;
        String[] keys = AppSettings.cachedTileKeys;
        int k = 0;
        if (0 < keys.length) {
            do {
                String key = keys[k];
                if (key.equals(typeStr)) {
                    type = k;
                    break;
                }

                k++;
            }
            while (k < keys.length);
        }

        if (type != -1) {
            if (enabled) {
                AppSettings.rawBlob[type] = 1;
            } else {
                AppSettings.rawBlob[type] = 2;
            }
        }
    }


    /**
     * Uses the same lookup as setNetEnabled and returns the stored byte, or 0 when typeStr is not
     * among the cached keys.
     */
    public static int getNetState(String typeStr) {
        String[] keys = AppSettings.cachedTileKeys;
        int index = -1;
        int j = 0;
        if (0 < keys.length) {
            do {
                String key = keys[j];
                if (key.equals(typeStr)) {
                    index = j;
                    break;
                }

                j++;
            }
            while (j < keys.length);
        }

        if (index != -1) {
            return AppSettings.rawBlob[index];
        }
        return 0;
    }


    /**
     * Returns true only for a non-null array with no zero byte: null gives false and an empty
     * array gives true. For example, {1,2} gives true and {1,0} gives false.
     */
    public static boolean hasNoZeroBytes(byte[] src) {
        if (src == null) {
            return false;
        }
        int i = 0;
        if (0 < src.length) {
            do {
                if (src[i] == 0) {
                    return false;
                }
                i++;
            }
            while (i < src.length);
        }
        return true;
    }
}
