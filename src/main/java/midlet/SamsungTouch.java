/*
 * Names the device and registers content handlers when the platform supports them. getPlatformId
 * builds "SAMSUNGTOUCH_" plus the model. registerContentHandler loads its handler by reflection,
 * so devices without the content handler API run unchanged.
 */
package midlet;

import app.core.io.ContentCallback;
import app.core.io.Notifier;
import app.core.io.Translator;

public class SamsungTouch extends ContentMidlet {

    public final String getPlatformId() {
        if (emulator) {
            return "SAMSUNG_TOUCH_EMULATOR";
        }

        // model is the part of the device model before the first slash
        String model = null;
        if (deviceModel != null) {
            int index = deviceModel.indexOf("/");
            if (index >= 0) {
                // For example, "ABC/1.0" gives the model "ABC" and the id "SAMSUNGTOUCH_ABC"; a
                // null or empty model gives "SAMSUNGTOUCH_SAMSUNG_TOUCH".
                model = deviceModel.substring(0, index);
            } else {
                model = deviceModel;
            }
        }

        // if device is unrecognized
        if (model == null || model.length() == 0) {
            model = "SAMSUNG_TOUCH";
        }

        return "SAMSUNGTOUCH_" + model;
    }

    public final void registerContentHandler(Translator handlerId, ContentCallback callback) {
        try {
            // Checks for the API class first; if it is absent, the Throwable is caught and nothing
            // is registered.
            Class.forName("javax.microedition.content.ContentHandlerServer");
            Notifier service = (Notifier) Class.forName("inca.content.ContentRequestHandler").newInstance();
            service.notifyChange(handlerId, getClass().getName(), callback);
        } catch (Throwable ex) {
            // content handler API not available
        }
    }
}
