/*
 * Provides the shared MIDlet base that platform-specific subclasses extend. It detects the
 * emulator and loads a splash image. Startup then runs on a separate thread through run, which
 * loads parameters, picks a language, builds keymaps and fonts, syncs resources and finally hands
 * off to runPolaris. Device services such as storage, GPS, sound, backlight and handset identity
 * are abstract methods or do-nothing defaults for subclasses to supply. m_tmpCurrentLang is shared
 * state that feeds the keymaps, and m_pApp receives shutdown, SMS and call-state events.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;

public abstract class BaseMidlet extends MIDlet implements Runnable {
    /**
     * Locale strings compared against the lowercased, trimmed microedition.locale value in
     * getDeviceCurrentLanguage; they are not final, so a subclass may change them before detection
     * runs.
     */
    protected static String LANG_ENGLISH_US_STRING = "en-us";
    protected static String LANG_ENGLISH_UK_STRING = "en-gb";
    protected static String LANG_ENGLISH_STRING = "en";
    protected static String LANG_HEBREW_STRING = "he";
    protected static String LANG_FRENCH_STRING = "fr";
    protected static String LANG_GERMAN_STRING = "de";
    protected static String LANG_DOUTCH_STRING = "nl";
    protected static String LANG_SPANISH_STRING = "es";
    protected static String LANG_SPANISH_ES_STRING = "es-es";
    protected static String LANG_SPANISH_MX_STRING = "es-mx";
    protected static String LANG_FINNISH_STRING = "fi";
    protected static String LANG_ITALIAN_STRING = "it";

    /**
     * Selects the kind of platform request handed to ReminderCall: a phone call or a URL.
     */
    protected static final byte CONNECTION_TYPE_CALL = 0;
    protected static final byte CONNECTION_TYPE_URL = 1;

    public static final byte BACKLIGHT_DEVICE = 0;
    public static final byte BACKLIGHT_ON = 1;

    /* By default, we assume that backlight should be device setting */
    public static byte s_backlightState = BACKLIGHT_DEVICE;

    public static int TIMER_PRIORITY = 7;
    public static int MAINLOOP_PRIORITY = 5;
    public static int GPS_READER_PRIORITY = 5;
    public static int SOUNDPLAYER_PRIORITY = 5;
    public static int NET_PRIORITY = 4;
    public static int LOGGER_PRIORITY = 4;


    /**
     * Keys a caller may pass to getTtsValues; the base implementation returns 0 and writes nothing
     * into the output array.
     */
    public static final byte TTS_KEY_FORMAT = 1;
    public static final byte TTS_KEY_MP3_QUALITY = 2;
    public static final byte TTS_KEY_MP3_VBR = 3;
    public static final byte TTS_KEY_MP3_BITRATE = 4;
    public static final byte TTS_KEY_MP3_RATE = 7;
    public static final byte TTS_KEY_SAMPLE_RATE = 10;

    public static final String TTS_FORMAT_WAV = "WAV";
    public static final String TTS_FORMAT_MP3 = "MP3";
    public static final String TTS_FORMAT_AMR = "AMR";
    public static final String TTS_FORMAT_QCP = "QCP";

    public static final String TTS_MP3_QUALITY_LOWEST = "1";
    public static final String TTS_MP3_QUALITY_LOW = "2";
    public static final String TTS_MP3_QUALITY_MIDDLE = "3";
    public static final String TTS_MP3_QUALITY_HIGH = "4";
    public static final String TTS_MP3_QUALITY_HIGHEST = "5";

    public static final String TTS_MP3_BIT_RATE_8 = "8";
    public static final String TTS_MP3_BIT_RATE_16 = "16";
    public static final String TTS_MP3_BIT_RATE_32 = "32";

    public static final String TTS_MP3_SAMPLE_RATE_22 = "22050";
    public static final String TTS_MP3_SAMPLE_RATE_16 = "16000";

    /**
     * Free-memory threshold for performGC; at 0 or below the check is skipped and every call
     * collects.
     */
    protected int MIN_GC_MEMORY = 0;

    public Display m_theDisplay;
    public boolean m_isEmulator = false;
    public boolean m_autoSync = false;

    public String m_soundFileExtension = null;
    public String m_soundContentType = null;


    public boolean m_needPauseCheck = false;

    protected ActionTarget m_pApp = null;

    protected KeyCode m_pFirstCharset = null;
    protected KeyCode m_pSecCharset = null;

    protected Controller m_pGpsReader = null;

    protected RecordStoreAccess m_pStoreManager = null;
    protected RecordStoreAccess m_pResourceStoreManager = null;

    protected StreamingPlayer m_pSoundPlayer = null;

    protected boolean m_started = false;


    public MessageConnection m_con; // SMS
    /**
     * Current language code shared across the startup steps; detectLanguage calls equals on it, so
     * it must be non-null, and only replaces it when it is empty.
     */
    public static String m_tmpCurrentLang;
    /**
     * When true, run skips initAppSettings and detectLanguage, so a subclass that does them
     * earlier must already have set m_tmpCurrentLang.
     */
    protected boolean m_earlyInit = false;
    public static boolean s_paused = false;

    /**
     * Sets m_isEmulator only when the polaris.emulator system property is exactly "true", marks
     * the midlet started, and returns the splash image, or null when loading throws, since the
     * exception is swallowed.
     */
    protected Image initMidlet() {
        String emu;
        Image img = null;

        if ((emu = System
             .getProperty("polaris.emulator")) != null
                && emu.equals("true")) {
            m_isEmulator = true;
        }
        m_started = true;
        try {
            img = Image.createImage("/i/splash_screen.png");
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Copies the current language into the first keymap, with its display name looked up through
     * ByteUtil, and fixes the second keymap, when present, to UK English; a null keymap is
     * skipped.
     */
    protected void initLanguageAndMenuName() {
        if (m_pFirstCharset != null) {
            m_pFirstCharset.languageCode = m_tmpCurrentLang;
            m_pFirstCharset.languageName =
                ByteUtil.languageName(m_tmpCurrentLang);
        }
        if (m_pSecCharset != null) {
            m_pSecCharset.languageCode = "enuk";
            m_pSecCharset.languageName = "English (UK)";
        }
    }

    /**
     * Starts run on a new thread, so the caller returns at once while startup proceeds.
     */
    protected void startPolaris() {
        Thread t = new Thread(this);
        t.start();
    }

    public void run() {

        try {
            // A 100 ms pause before startup; an interrupt is ignored and startup continues.
            Thread.sleep(100);
        } catch (Exception ex) {
        }

        // Order matters: parameters load first, the language must be settled before keymaps are
        // built from it, and fonts and resource sync follow.
        loadMidletParams();

        if (!m_earlyInit) {
            initAppSettings();
            detectLanguage();
        }

        initCharacterSetAndLanguages();

        initFonts();

        // A failed resource sync ends the midlet without ever calling runPolaris; the base
        // syncResources always returns true.
        boolean ok = syncResources();
        if (ok == false) {
            notifyDestroyed();
            return;
        }

        runPolaris();
    }

    protected abstract void initAppSettings();

    protected abstract void initFonts();

    protected void askPermissions() {
    }

    protected void loadMidletParams() {
    }

    /**
     * Maps the device locale to an index, resolves plain English (index 10) to the first English
     * variant listed in Languages.languages, and keeps the matching LanguageTable code only if
     * Languages.languages contains it.
     */
    protected void detectLanguage() {
        String deviceLanguage;

        // Detection runs only while no language is set; a code that is already set is kept as is.
        if (m_tmpCurrentLang.equals("")) {
            byte l = getDeviceCurrentLanguage();
            m_tmpCurrentLang = "enuk";
            if (l > 0) {
                // plain English: use whichever English variant is available
                if (l == 10) {
                    // Example: if Languages.languages lists "enus" before "enuk", l becomes 1; if
                    // neither appears, l stays 10.
                    for (int i = 0; i < Languages.languages.length; i++) {
                        if ("enuk".equals(Languages.languages[i])) {
                            l = 2;
                            break;
                        } else if ("enus".equals(Languages.languages[i])) {
                            l = 1;
                            break;
                        }
                    }
                }

                deviceLanguage = LanguageTable.codes[l];

                for (int i = 0; i < Languages.languages.length; i++) {
                    if (deviceLanguage.equals(Languages.languages[i])) {
                        m_tmpCurrentLang = deviceLanguage;
                        break;
                    }
                }
            }

            // The final value comes from setRelevantLangForMCO, which replaces the loop's choice
            // with "enuk" or "fr" depending on the SMSC prefix.
            setRelevantLangForMCO();
        }


    }

    /**
     * Builds the Hebrew keymap when the language is "he" and the default KeyCode keymap otherwise.
     */
    protected void initCharacterSetAndLanguages() {
        if (m_tmpCurrentLang.equals("he")) {
            m_pFirstCharset = new HebrewKeymap();
        } else {
            m_pFirstCharset = new KeyCode();
        }

        // Both tests compare string literals; because "enuk" equals itself, the else branch runs
        // and m_pSecCharset is null, which getLanguageCode reports as "enuk".
        if ( (!"enuk".equals(""))
                && (!"enuk".equals("enuk"))) {
            if ("enuk".equals("he")) {
                if (!m_tmpCurrentLang.equals("he")) {
                    m_pSecCharset = new HebrewKeymap();
                } else {
                    m_pSecCharset = new KeyCode();
                }
            } else {
                m_pSecCharset = new KeyCode();
            }
        } else {
            m_pSecCharset = null;
        }

        initLanguageAndMenuName();
    }

    protected abstract void runPolaris();

    /**
     * Requires initCharacterSetAndLanguages to have run, since the first keymap is read without a
     * null check; a missing second keymap yields "enuk".
     */
    public String getLanguageCode(boolean first) {
        if (first) {
            return m_pFirstCharset.languageCode;
        }

        if (m_pSecCharset == null) {
            return "enuk";
        }

        return m_pSecCharset.languageCode;
    }

    protected void pauseApp() {
    }

    /**
     * Contact lists are released before the application is shut down; with no m_pApp only the
     * contact step runs.
     */
    protected void destroyApp(boolean unconditional) {
        destroyContactLists();

        if (m_pApp != null) {
            m_pApp.shutdown(true);
        }
    }

    public abstract RecordStoreAccess getStoreManager();

    /**
     * Defaults to the same store as getStoreManager unless a subclass overrides it.
     */
    public RecordStoreAccess getResourceStoreManager() {
        return getStoreManager();
    }

    public abstract Controller getGPSReader();

    public abstract StreamingPlayer getSoundPlayer();

    public abstract String getHandsetType();

    public abstract String getDeviceName();

    public String getDeviceType() {
        return getHandsetType();
    }

    public abstract int fillUniqueIDs(byte[] uniqueIDType,
                                      String[] uniqueIDString);

    protected boolean syncResources() {
        return true;
    };

    /**
     * Returns 0 when free memory already exceeds MIN_GC_MEMORY; otherwise the gc time in
     * milliseconds.
     */
    public long performGC() {
        // Example: with MIN_GC_MEMORY at 200000 and 300000 bytes free, it returns 0 without
        // collecting; with 150000 free it collects and returns the elapsed milliseconds, which can
        // also be 0 on a fast collection.
        long now = System.currentTimeMillis();
        long time = 0;
        if (MIN_GC_MEMORY > 0) {
            long freeSize = java.lang.Runtime.getRuntime().freeMemory();
            if (freeSize > MIN_GC_MEMORY) {
                return time;
            }
        }
        java.lang.System.gc();
        time = System.currentTimeMillis() - now;
        return time;
    }


    public String getFirmwareVersion() {
        return null;
    }

    public abstract void setBackLight(byte backlightState);

    public abstract void turnBackLightOn();

    public void tunnelAudioToSpeaker() {
    }

    /**
     * Calls and URL opens differ only in connection type; makeUpgradeConnection also flags the
     * request as an upgrade.
     */
    public void makePhoneCall(String phoneNumber, String label) {
        makePlatformRequest(CONNECTION_TYPE_CALL, phoneNumber, label, false);
    }

    public void makeURLConnection(String url, String label) {
        makePlatformRequest(CONNECTION_TYPE_URL, url, label, false);
    }

    public void makeUpgradeConnection(String url, String label) {
        makePlatformRequest(CONNECTION_TYPE_URL, url, label, true);
    }

    protected void makePlatformRequest(byte connectionType, String url,
                                       String label, boolean isUpgrade) {
        // Any exception thrown while building or starting the ReminderCall is swallowed, so
        // callers get no failure signal.
        try {
            ReminderCall reminder = new ReminderCall(this, connectionType, url,
                    isUpgrade, label);
            reminder.start();
        } catch (Exception e) {}
    }

    public void goConnectToGps() {
    };

    public void destroyMidlet() {
        notifyDestroyed();
    }

    public byte getNetworkState() {
        return 0;
    }

    /**
     * Default wait of 1500 ms per packet unless a subclass overrides it.
     */
    public int getMaxPacketWaitTime() {
        return 1500;
    }

    public void removeKeyListener() {

    }

    public String getBBInstallationType() {
        return "";
    }

    public byte getTtsValues(byte[] keys, String[] outputVals) {
        return 0;
    }

    //-----------------------------------------------------------------
    // Contacts
    //-----------------------------------------------------------------

    public void cancelContactsSearch() {
    };

    public void startLoadContacts(ContactSource listener, String accountName,
                                  int folderId) {
    };

    public void destroyContactLists() {
    };

    public RemoteApi getRemoteAPI() {
        return null;
    }

    public String getDeviceClipboardText() {
        return null;
    }

    public void listenForIncomingSms() {
        // Needs m_pApp to be set, since there is no null check here, nor in callConnected and
        // callDisconnected.
        m_pApp.startSmsListening();
    }

    public boolean sendEmail(String to, String subject, String body) {
        return false;
    }

    public void callConnected() {
        // Call state 1 marks a connected call and 0 a disconnected one.
        m_pApp.setCallState(1);
    }

    public void callDisconnected() {
        m_pApp.setCallState(0);
    }

    /**
     * Returns a language index: 1 en-us, 2 en-gb, 3 he, 4 fr, 5 de, 6 nl, 7 es, es-es or es-mx, 8
     * fi, 9 it, and 10 for plain en, an unrecognized locale or a missing property.
     */
    public byte getDeviceCurrentLanguage() {
        int language = -1;

        String deviceLanguage = System.getProperty("microedition.locale");

        // values are indices into the language code table
        if (deviceLanguage != null) {
            // Normalizing first lets "EN-GB " match en-gb and give 2; the checks are separate ifs,
            // but the strings are distinct, so at most one matches.
            deviceLanguage = deviceLanguage.toLowerCase();
            deviceLanguage = deviceLanguage.trim();

            if (deviceLanguage.equals(LANG_ENGLISH_US_STRING)) {
                language = 1;
            }

            if (deviceLanguage.equals(LANG_ENGLISH_UK_STRING)) {
                language = 2;
            }

            if (deviceLanguage.equals(LANG_ENGLISH_STRING)) {
                language = 10;
            }

            if (deviceLanguage.equals(LANG_HEBREW_STRING)) {
                language = 3;
            }

            if (deviceLanguage.equals(LANG_FRENCH_STRING)) {
                language = 4;
            }

            if (deviceLanguage.equals(LANG_GERMAN_STRING)) {
                language = 5;
            }

            if (deviceLanguage.equals(LANG_DOUTCH_STRING)) {
                language = 6;
            }

            if (deviceLanguage.equals(LANG_SPANISH_STRING)
                    || deviceLanguage.equals(LANG_SPANISH_ES_STRING)
                    || deviceLanguage.equals(LANG_SPANISH_MX_STRING)) {
                language = 7;
            }

            if (deviceLanguage.equals(LANG_FINNISH_STRING)) {
                language = 8;
            }

            if (deviceLanguage.equals(LANG_ITALIAN_STRING)) {
                language = 9;
            }
        }

        if (language == -1) {
            language = 10;
        }

        return (byte) language;
    }

    /**
     * Prefers Param-Server-FR for non-UK users and Param-Server-UK for UK users, each only when
     * that property exists; otherwise it falls back to Param-Server, which may itself be null.
     */
    protected String selectURL() {
        String retVal = null;
        String urlDefault = getAppProperty("Param-Server");
        String urlSpecificLangUK = getAppProperty("Param-Server-UK");
        String urlSpecificLangFR = getAppProperty("Param-Server-FR");

        if (!isOUKUser() && urlSpecificLangFR != null) {
            retVal = urlSpecificLangFR;
        } else if (isOUKUser() && urlSpecificLangUK != null) {
            retVal = urlSpecificLangUK;
        } else {
            new StringBuffer().append("Prefix of smsc of the user doesn't match to URL, using ")
            .append(urlDefault).append(" as default").toString();
        }
        // Example: an SMSC of +441234 with no Param-Server-UK leaves retVal null, so Param-Server
        // is returned.
        if (retVal == null) {
            return urlDefault;
        }
        return retVal;

    }

    /**
     * A user counts as UK only when the SMSC property is present and starts with +44; a missing
     * property means non-UK.
     */
    protected boolean isOUKUser() {
        String smsc;
        if ( (smsc = System.getProperty("wireless.messaging.sms.smsc")) != null
                && smsc.startsWith("+44")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Non-UK users, including those with no SMSC property, get "fr".
     */
    protected void setRelevantLangForMCO() {
        if (isOUKUser()) {
            m_tmpCurrentLang = "enuk";
        } else {

            m_tmpCurrentLang = "fr";
        }
    }

}
