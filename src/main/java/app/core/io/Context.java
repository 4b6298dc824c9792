package app.core.io;

import app.audio.AudioControl;
import app.core.Scheduler;
import app.location.LocationInfo;
import app.ui.callback.PageController;
import app.location.LocationSource;

/**
 * Central application context: locale and charset, request settings, timeouts, storage,
 * scheduling, location, paging and online state.
 */
public interface Context
{
    public void dismissSplash();

    public AudioControl getMediaManager(StreamSource source);

    public String getLocaleCode();

    public String getDeviceName();

    public String getAudioSuffix();

    public String getDeviceVersion();

    public void setStatus(byte mode);

    /** The display mode of the settings (AppSettings.displayMode) at start. */
    public void setDisplayMode(byte mode);

    public void dial(String key, String val);

    public void requestPlatform(String key, String val);

    public void requestPlatformAndExit(String key, String val);

    public void requestPlatformQuiet(String key, String val);

    public int getRadioTypeDefault();

    public void hideSplash();

    public String getPlatformKey();

    /**
     * Parses raw bytes against the given keys and returns a byte result.
     */
    public byte getAudioFormats(byte[] data, String[] keys);

    public String getLocaleTag();

    public void fillNetworkInfo(LocationInfo info);

    public Bundle getFileStorage();

    public Bundle getFileSystem();

    public String readProperty(String key);

    public String getPlatformId();

    public int getTimeOfDay();

    public void vibrate(int val);

    public int getBatteryLevel();

    public int getSignalLevel();

    public void pause();

    public void initPlatform();

    public void exit();

    public LocationSource getLocationProvider();

    public Storage openStorage(String name, int mode, boolean create);

    public Scheduler getInfoProvider();

    public Preferences createResourceLoader();

    /** Sends a text message to a phone number (in the background; failures are not reported). */
    public void sendSms(String number, String text);

    public boolean isEmulator();

    public PageController getLogger();

    public void setProgress(int state);

    public void releaseEngine();

    public String getDeviceValue(int encoding);

    public void setLocationSupported(boolean val);

    public void setExtraPath(String name);

    public boolean charsEqual(char a, char b);

    /**
     * Sets translator and content callback together, the same pair Notifier.notifyChange carries.
     */
    public void registerContentHandler(Translator translator, ContentCallback callback);
}
