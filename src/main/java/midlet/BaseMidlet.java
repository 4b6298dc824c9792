/*
 * Adapts the MIDlet lifecycle to the application engine and supplies the platform services the
 * engine asks for through Context. The first startApp shows a SplashCanvas. Its first paint starts
 * a thread on run(), which builds the PolarisApp engine and starts it in the boot state. Later
 * startApp, pauseApp and destroyApp calls resume, pause and shut down that engine. initPlatform
 * sets the emulator flag, location support, audio format and fileRoot, which subclasses and
 * factories read afterwards, and calls to the phone, URLs and SMS go out on their own threads so
 * callers do not block.
 */
package midlet;

import app.audio.AudioControl;
import app.core.Scheduler;
import app.core.io.Bundle;
import app.core.io.Context;
import app.core.io.ContentCallback;
import app.core.io.Preferences;
import app.core.io.Storage;
import app.core.io.Translator;
import app.location.LocationInfo;
import app.lookup.ServerParams;
import app.ui.callback.PageController;
import http.HttpRequest;
import inca.app.PolarisApp;
import inca.app.ScreenFactory;
import inca.app.addressbook.AppSettings;
import mapcache.MapCache;
import sms.SmsSender;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.file.IllegalModeException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet implements Context, Runnable {
    /**
     * Lower-case locale tags that getLocaleCode compares against after it lowercases and trims the
     * device locale.
     */
    private static String localeEnUs = "en-us";
    private static String localeEnGb = "en-gb";
    private static String localeEn = "en";
    private static String localeHe = "he";
    private static String localeFr = "fr";
    private static String localeDe = "de";
    private static String localeNl = "nl";
    private static String localeEs = "es";
    private static String localeEsEs = "es-es";
    private static String localeEsMx = "es-mx";
    private static String localeFi = "fi";
    private static String localeIt = "it";
    private static String localePl = "pl";
    private static String localeTr = "tr";

    private Display display;
    /**
     * Set only by initPlatform, from the polaris.emulator system property; it chooses the emulator
     * branches here and in subclasses.
     */
    public boolean emulator = false;

    private String audioSuffix = null;
    public String audioMimeType = null;

    /**
     * Used by getTimeOfDay and reused on every call instead of allocating new objects.
     */
    private Calendar calendar = Calendar.getInstance();
    private Date date = new Date();

    protected PolarisApp appEngine = null;
    protected Bundle service = null;
    protected AudioControl mediaManager = null;

    /**
     * Separates the first startApp, which builds the splash, from later ones, which resume the
     * engine.
     */
    private boolean started = false;
    private Runnable startTask = null;

    /**
     * Null until initPlatform runs; it is the root directory for file based storage and caches.
     */
    public String fileRoot = null;

    private SplashCanvas splashCanvas;

    protected boolean locationSupported = true;
    protected String extraPath = "";

    /**
     * Called by the platform on launch and again after each pause.
     */
    protected void startApp() {
        if (!started) {
            started = true;

            display = Display.getDisplay(this);
            splashCanvas = new SplashCanvas(this, this);
            display.setCurrent(splashCanvas);
        } else {
            if (appEngine != null) {
                appEngine.resumeNavigation();
            }
        }

    }

    /**
     * Runs on the loader thread that SplashCanvas starts after its first paint, so the engine
     * boots while the splash is on screen.
     */
    public void run() {
        appEngine = new PolarisApp(this);
        appEngine.setInitState(PolarisApp.STATE_BOOT);
        appEngine.start();
    }

    /**
     * SplashCanvas reads the value as a percent; after clearSplash this does nothing.
     */
    public final void setProgress(int progress) {
        if (splashCanvas != null) {
            splashCanvas.progress = progress;
            splashCanvas.repaint();
        }
    }

    public final void clearSplash() {
        splashCanvas = null;
    }

    /**
     * Must run after run() has created appEngine, since it registers a ScreenFactory there.
     */
    public void initPlatform() {
        // check for emulator
        String emulatorProp = System.getProperty("polaris.emulator");
        // Only the exact string "true" turns on emulator mode.
        if (emulatorProp != null && emulatorProp.equals("true")) {
            emulator = true;
        }

        // detect the location API
        if (!AppSettings.useGpsOnly) {
            // ServerParams.loggedIn holds the detection result: it is reset to false, then set
            // true only if the location API class loads. When useGpsOnly is set the flag keeps
            // whatever value it already had, and in either case locationSupported copies it.
            ServerParams.loggedIn = false;
            try {
                Class.forName("javax.microedition.location.LocationProvider");
                ServerParams.loggedIn = true;
            } catch (Throwable ex) {
                // no location
            }
        }
        locationSupported = ServerParams.loggedIn;

        audioSuffix = ".mp3";
        audioMimeType = "audio/mpeg";

        // create service center
        String type = getAppProperty("Application-Name");
        // The factory is registered under the Application-Name attribute, which is null if the
        // descriptor lacks it.
        appEngine.addToCenter(type, new ScreenFactory());

        if (emulator) {
            String mid = getAppProperty("MIDlet-1");
            String root;
            if (mid != null && mid.indexOf("microEmulator") != -1) {
                root = "file:///c/";
            } else {
                root = "file:///root1/";
            }
            fileRoot = root + ServerParams.serverAddress + "/";
        } else {
            fileRoot = System.getProperty("fileconn.dir.private");
            if (fileRoot == null) {
                // Without a private directory the application cannot store files, so
                // initialization stops here with an exception.
                throw new IllegalModeException("cannot start without a file system path! Path was null!");
            }
        }
    }

    protected void pauseApp() {
        if (appEngine != null) {
            appEngine.pauseNavigation();
        }
    }

    /**
     * Platform resources are freed first through releaseEngine, then the engine is shut down; the
     * shutdown is skipped if the engine was never created.
     */
    protected final void destroyApp(boolean unconditional) {
        releaseEngine();

        // shut down the app engine
        if (appEngine != null) {
            appEngine.shutdown(true);
        }
    }

    /**
     * Hook for subclasses to free platform resources before shutdown; this class has nothing to
     * free.
     */
    public void releaseEngine() {
    }

    public Bundle getFileSystem() {
        return getFileStorage();
    }

    public final Storage openStorage(String path, int mode, boolean providesData) {
        // Each call returns a new HttpRequest for the given path and mode.
        return new HttpRequest(path, mode, providesData);
    }

    public Scheduler getInfoProvider() {
        return new MapCache();
    }

    public final Preferences createResourceLoader() {
        // Each call returns a new SmsSender; sendSms opens, uses and closes one per message.
        return new SmsSender();
    }

    /**
     * Sends through a message connection of createResourceLoader on its own thread, so the caller
     * never waits on the network. Failures are ignored.
     */
    public final void sendSms(final String number, final String text) {
        new Thread("sendSms") {
            public void run() {
                Preferences sender = createResourceLoader();
                String url = "sms://" + number;
                try {
                    sender.open(url);
                    sender.send(url, text);
                } catch (Exception ex) {
                    // ignore
                } finally {
                    // Runs even when open failed, so the sender is always closed.
                    sender.close();
                }
            }
        }.start();
    }

    public final String getPlatformKey() {
        return getPlatformId();
    }

    public abstract String getPlatformId();

    public String getDeviceVersion() {
        return null;
    }

    public final void dial(String phoneNumber, String error) {
        // Type 0 makes PlatformRequestThread prefix the number with "tel:"; type 1 passes the URL
        // unchanged.
        platformRequest((byte) 0, phoneNumber, error, false);
    }

    public final void requestPlatform(String url, String error) {
        platformRequest((byte) 1, url, error, false);
    }

    public final void requestPlatformAndExit(String url, String error) {
        // The exit flag makes the request thread shut the engine down, but only after the request
        // succeeded.
        platformRequest((byte) 1, url, error, true);
    }

    private void platformRequest(byte requestType, String requestData, String errorMessage, boolean exit) {
        try {
            // The thread sleeps briefly before making the request, and on failure shows
            // errorMessage in a dialog if it is not null.
            PlatformRequestThread task = new PlatformRequestThread(this, "AMidlet.makePlatformRequest", requestType, requestData, errorMessage, exit);
            task.start();
        } catch (Exception ex) {
            // ignore
        }
    }

    public final void exit() {
        notifyDestroyed();
    }

    public final String getLocaleTag() {
        return "";
    }

    public byte getAudioFormats(byte[] supportedFormats, String[] bitRates) {
        return 0;
    }

    /**
     * Maps the microedition.locale property to a short code. For example, " EN-GB" becomes "en-gb"
     * and returns "enuk", and es, es-es and es-mx all give "es". A null or unlisted locale such as
     * "pt" returns an empty string.
     */
    public final String getLocaleCode() {
        String lang = System.getProperty("microedition.locale");
        if (lang != null) {
            lang = lang.toLowerCase().trim();
            if (lang.equals(localeEn)) {
                return "en";
            } else if (lang.equals(localeEnGb)) {
                return "enuk";
            } else if (lang.equals(localeEnUs)) {
                return "enus";
            } else if (lang.equals(localeEs) || lang.equals(localeEsEs) || lang.equals(localeEsMx)) {
                return "es";
            } else if (lang.equals(localeHe)) {
                return "he";
            } else if (lang.equals(localeFr)) {
                return "fr";
            } else if (lang.equals(localeDe)) {
                return "de";
            } else if (lang.equals(localeNl)) {
                return "nl";
            } else if (lang.equals(localeFi)) {
                return "fi";
            } else if (lang.equals(localeIt)) {
                return "it";
            } else if (lang.equals(localeTr)) {
                return "tr";
            } else if (lang.equals(localePl)) {
                return "pl";
            }
        }
        return "";
    }

    public void fillNetworkInfo(LocationInfo locationInfo) {
        // Base platforms only mark the info valid and leave its network fields unset.
        locationInfo.valid = true;
    }

    public int getRadioTypeDefault() {
        return 1;
    }

    public final boolean isEmulator() {
        return emulator;
    }

    public final String getAudioSuffix() {
        return audioSuffix;
    }

    /**
     * Returns seconds since local midnight; for example, 13:45:30 gives 13*3600 + 45*60 + 30 =
     * 49530.
     */
    public final int getTimeOfDay() {
        date.setTime(System.currentTimeMillis());
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
    }

    /** The touch platform has no display modes of its own; the application applies the mode. */
    public void setDisplayMode(byte mode) {
    }

    public final void vibrate(int duration) {
        // display is set by the first startApp, so this method and hideSplash need startApp to
        // have run.
        display.vibrate(duration);
    }

    public final void hideSplash() {
        // Clearing the current displayable removes the splash; dismissSplash and pause both route
        // here.
        display.setCurrent(null);
    }

    public final void dismissSplash() {
        hideSplash();
    }

    public final void pause() {
        hideSplash();
    }

    public final void requestPlatformQuiet(String url, String error) {
        platformRequest((byte) 1, url, error, false);
    }

    public final boolean isTrackingEnabled() {
        // Cell based tracking follows the AppSettings.cellIdEnabled setting; ContentMidlet checks
        // it before reading cell data.
        return AppSettings.cellIdEnabled;
    }

    public PageController getLogger() {
        return null;
    }

    public final void setExtraPath(String extraPath) {
        this.extraPath = extraPath;
    }

    public final void setLocationSupported(boolean locationSupported) {
        this.locationSupported = locationSupported;
    }

    public final boolean charsEqual(char a, char b) {
        // Compares exactly, so the same letter in different case is unequal.
        return a == b;
    }

    public void registerContentHandler(Translator handlerId, ContentCallback callback) {
    }

    public final String readProperty(String name) {
        // SplashCanvas reads its Splash-Vars layout through this method.
        return this.getAppProperty(name);
    }
}
