package app.core.io;

import app.audio.AudioControl;
import app.core.Scheduler;
import app.location.LocationInfo;
import app.ui.callback.PageController;
import app.geo.LocationSource;

/**
 * Central application context: locale and charset, request settings, timeouts, storage,
 * scheduling, location, paging and online state.
 */
public interface Context
{
    public void reset();

    public AudioControl openAudio(StreamSource source);

    public String getLanguage();

    public String getCountry();

    public String getCharset();

    public String getVersion();

    public void setMode(byte mode);

    public void setParam(String key, String val);

    public void setOption(String key, String val);

    public void setHeader(String key, String val);

    public void setLabel(String key, String val);

    public int getMode();

    public void clearState();

    public String getSessionId();

    /**
     * Parses raw bytes against the given keys and returns a byte result.
     */
    public byte parse(byte[] data, String[] keys);

    public String getUserAgent();

    public void setLocation(LocationInfo info);

    public Bundle getBundle();

    public Bundle getDefaults();

    public String resolve(String key);

    public String getServer();

    public int getTimeout();

    public void setTimeout(int val);

    public int getRetryCount();

    public int getMaxSize();

    public void pause();

    public void resume();

    public void cancel();

    public LocationSource getLocationSource();

    public Storage openStorage(String name, int mode, boolean create);

    public Scheduler getScheduler();

    public Preferences getPreferences();

    public boolean isOnline();

    public PageController getPageController();

    public void setState(int state);

    public void refreshAll();

    public String getString(int encoding);

    public void setDebug(boolean val);

    public void setName(String name);

    public boolean isSame(char a, char b);

    /**
     * Sets translator and content callback together, the same pair Notifier.notifyChange carries.
     */
    public void setCallbacks(Translator translator, ContentCallback callback);
}
