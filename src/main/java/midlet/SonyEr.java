/*
 * Adapts the shared midlet base to one handset family: it maps raw key codes, picks a screen mode
 * from the canvas size, builds fonts and menus, and reports device identity from the platform
 * property and Bluetooth. startApp does its work only while m_started is false, creating the
 * canvas and game screen before calling startPolaris. runPolaris then builds the ActionTarget,
 * stores it in m_pApp, attaches it to the game screen and starts it. The sound player, store
 * manager and backlight controller are each created on first request and reused after that.
 * Backlight requests drive a BackLightController thread through its shared stopped flag.
 */
package midlet;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import unnamed.ActionTarget;
import unnamed.AppSettings;
import unnamed.BaseMidlet;
import unnamed.BitmapFont;
import unnamed.Controller;
import unnamed.DeviceGpsReader;
import unnamed.FullScreenCanvas;
import unnamed.GameScreen;
import unnamed.GameSettings;
import unnamed.GpsConnector;
import unnamed.RecordStoreAccess;
import unnamed.StoredSettings;
import unnamed.StreamingPlayer;
import unnamed.TextFont;
import unnamed.TextUtil;
import unnamed.UdpListener;

public class SonyEr extends BaseMidlet {

	/**
	 * Holds 0 for the emulator, 3 for a 240x320 canvas, 2 for 176x220 and 1 for any other size;
	 * initFonts reads it, and until startApp assigns it the field is 0.
	 */
	private int screenMode;
	/**
	 * Read once in the constructor and may be null; getHandsetType and getFirmwareVersion split it
	 * at the first slash.
	 */
	private String handsetPlatform;

	private BackLightController backLightController;

	private GameScreen gameView = null;
	
	/**
	 * Kept static so the sound player class is looked up only once for the life of the class.
	 */
	private static Class soundPlayerClass;
	
	// Maps the handset's raw key codes to the application's key codes.
	public int keyPressed(int unmappedKeyCode, int modifiers) {
		// Only the listed negative codes are translated; for example -1 returns 65536 and -5
		// returns 327680.
		switch (unmappedKeyCode) {
			case -11: return 2097152;
			case -8: return 5242880;
			case -7: return 4194304;
			case -6: return 3145728;
			case -5: return 327680;
			case -4: return 262144;
			case -3: return 131072;
			case -2: return 196608;
			case -1: return 65536;
		}
		
		// Positive codes pass through unchanged, while unlisted negative codes and zero are logged
		// and yield 0.
		if (unmappedKeyCode > 0) {
			return unmappedKeyCode;
		}
		
		System.out.println("Unknown keycode=" + unmappedKeyCode);
		return 0;
	}
	
	public int keyReleased(int unmappedkeyCode, int keyNum, int modifiers) {
		// A release counts only when the raw code equals keyNum; for example raw -1 with keyNum -1
		// goes through keyPressed and gives 65536, and a mismatch gives 0.
		if (unmappedkeyCode == keyNum) {
			if (unmappedkeyCode > 0) {
				return unmappedkeyCode;
			} else {
				return keyPressed(unmappedkeyCode, modifiers);
			}
		}

		return 0;
	}	
	
	public SonyEr() {
		new Object();
		handsetPlatform = System.getProperty("microedition.platform");
	}
	
	protected void startApp() {
		
		if (!m_started) {
			
			Image image = super.initMidlet();
			
			String version = getAppProperty("Application-Version");

			FullScreenCanvas canvas = new FullScreenCanvas(SonyEr.this);
			
			// Full-screen mode is set first so that the width and height read next are the
			// full-screen size the mode choice depends on.
			canvas.setFullScreenMode(true);
			
			int w = canvas.getWidth(), h = canvas.getHeight();

			if (m_isEmulator) {
				screenMode = 0;
			} else if (w == 240 && h == 320) {
				screenMode = 3;
			} else if (w == 176 && h == 220) {
				screenMode = 2;
			} else {
				screenMode = 1;
			}
			
			m_theDisplay = Display.getDisplay(this);
			
			// gameView must be set here, because runPolaris dereferences it and nothing else in
			// this class assigns it.
			gameView = new GameScreen(this, m_theDisplay, 0, 0);
			
			gameView.initialize(this, image, version);

			m_soundFileExtension = ".mp3";
			m_soundContentType = "audio/mpeg";
			
			super.startPolaris();
		}
	}
	
	protected void initAppSettings() {
		RecordStoreAccess storeManager = getStoreManager();
		
		StoredSettings.setStore(storeManager);//pass the storeManager to StoredSettings class to init app settings
		StoredSettings.load();
		m_tmpCurrentLang = StoredSettings.currentLang;
	}
	
	protected void initFonts() {
		TextUtil.setRoute(m_pFirstCharset, m_pSecCharset);
		int smallRows = 1;
		int mediumIconHeight = -2;
		int mediumIconPadding = -2;
		int iconRowSpacing = 0;
		
		// Mode 0 keeps the starting values (1, -2, -2, 0), mode 3 only clears the padding, and
		// modes 1 and 2 both fall to default, giving (0, -3, 0, -1).
		switch (screenMode) {
			case 0: //EmulatorScreen
				break;
			case 3: //HighResolution
				smallRows = 1;
				mediumIconHeight = -2;
				mediumIconPadding = 0;
				iconRowSpacing = 0;
				break;
			default:
				smallRows = 0;
				mediumIconHeight = -3;
				mediumIconPadding = 0;
				iconRowSpacing = -1;
				break;
		}
		
		final String handsetType = getHandsetType();

		// This handset prefix overrides only the medium icon height, after the screen mode has set
		// it, so -14 wins whatever the mode.
		if (handsetType.startsWith("SonyEricssonX123")) {
			mediumIconHeight = -14;
		}
		
		// The six system fonts share the same four spacing values and differ only in size and
		// style.
		AppSettings.primaryIcon = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), smallRows, mediumIconHeight, mediumIconPadding, iconRowSpacing);
		AppSettings.secondaryIcon = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), smallRows, mediumIconHeight, mediumIconPadding, iconRowSpacing);
		AppSettings.tertiaryIcon = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE), smallRows, mediumIconHeight, mediumIconPadding, iconRowSpacing);
		AppSettings.quaternaryIcon = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), smallRows, mediumIconHeight, mediumIconPadding, iconRowSpacing);
		AppSettings.quinaryIcon = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), smallRows, mediumIconHeight, mediumIconPadding, iconRowSpacing);
		AppSettings.senaryIcon = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE), smallRows, mediumIconHeight, mediumIconPadding, iconRowSpacing);
		
		AppSettings.septenaryIcon = new BitmapFont(0, 1, 16);
		
		// The seventh font, a BitmapFont, also gets the fixed line height of 14 for these
		// prefixes.
		if (handsetType.startsWith("SonyEricssonX123")
				|| handsetType.startsWith("SonyEricssonC90")
				|| handsetType.startsWith("SonyEricssonA250")) {
			
			AppSettings.primaryIcon.setLineHeight(14);
			AppSettings.secondaryIcon.setLineHeight(14);
			AppSettings.tertiaryIcon.setLineHeight(14);
			AppSettings.quaternaryIcon.setLineHeight(14);
			AppSettings.quinaryIcon.setLineHeight(14);
			AppSettings.senaryIcon.setLineHeight(14);
			AppSettings.septenaryIcon.setLineHeight(14);
		}

		if (m_isEmulator) {
			TextFont.setSecureMode(AppSettings.secureMode);
		}
	}
	
	protected void runPolaris() {
		
		String appName = getAppProperty("Application-Name");

		ActionTarget app = new ActionTarget(this, appName);
		m_pApp = app;
		
		GameSettings caps = new GameSettings();
		
		app.attach(gameView, caps);
		
		gameView.setMasterControl(m_pApp);
		
		gameView.setFonts(null, null, null, null);
		
		// The null check is needed because the platform property can be absent; only platforms
		// containing this model string get prepared menus.
		if (handsetPlatform != null && handsetPlatform.indexOf("SonyEricssonK850i") >= 0) {
			gameView.prepareMenus(0, 4, false, false, false);
		} else {
			gameView.clearMenus(false);
		}
		
		gameView.setupInput(m_pFirstCharset, m_pSecCharset, AppSettings.quinaryIcon);

		// Both flags are cleared just before start so the application begins with no pending
		// redraw or input.
		AppSettings.redrawPending = false;
		AppSettings.inputPending = false;

		app.start();
	}

	public RecordStoreAccess getStoreManager() {
		// Created once on first call; later calls return the same instance.
		if (m_pStoreManager == null) {
			m_pStoreManager = new RecordStoreAccess();
		}
		
		return m_pStoreManager;
	}
	
	/**
	 * Fills modes and uids as parallel arrays and returns how many entries it wrote, 0 to 2.
	 * Capacity comes from modes.length, so uids must be at least as long. The Bluetooth address
	 * goes first with mode 8 and the IMEI second with mode 7; if modes has length 1 and an address
	 * is found, the IMEI is skipped.
	 */
	public int fillUniqueIDs(byte[] modes, String[] uids) {
		int counter = 0;

		if (modes.length > 0) {
			try {
				LocalDevice ldev = LocalDevice.getLocalDevice();
				String addr = ldev.getBluetoothAddress();
				
				if (addr != null && addr.length() > 0) {
					modes[counter] = 8;
					uids[counter++] = addr;
				}
			} catch (Exception e) {
			}
		}
		
		if (modes.length > counter) {
			String imei = null;

			if (m_isEmulator) {
				imei = "000000000000000";
			} else {
				imei = System.getProperty("com.sonyericsson.imei");
			}
			
			if (imei != null && imei.trim().length() > 0) {
				final String marker = "IMEI";
				int imeiStart = 0;
				
				// When the value carries the marker, text after the marker and one separator is
				// kept; for example "IMEI:123" has the marker at 0, so substring(5) gives "123".
				if ((imeiStart = imei.indexOf(marker)) >= 0) {
					imei = imei.substring(imeiStart + marker.length() + 1);
				}
				
				modes[counter] = 7;
				uids[counter++] = imei;
			}
		}

		return counter;
	}
	
	public String getHandsetType() {
		if (m_isEmulator) {
			return "SE_EMULATOR";
		}
		
		String sureAim = null;

		if (handsetPlatform != null) {
			int slashAt = -1;	

			// Only the text before the first slash is kept; for example "Model/R1A" gives "Model",
			// and a value with no slash is used whole.
			if ((slashAt = handsetPlatform.indexOf("/")) >= 0
					&& slashAt < handsetPlatform.length()) {

				sureAim = handsetPlatform.substring(0, slashAt);
			} else {
				sureAim = handsetPlatform;
			}
		}
		
		// An empty result, as when the property starts with a slash, falls back to the same
		// default as a missing property.
		if (sureAim == null || sureAim.length() == 0) {
			sureAim = "SonyEr";
		}
				
		return sureAim;
	}
	
	public String getFirmwareVersion() {
		if (!m_isEmulator && handsetPlatform != null) {
			int slash = handsetPlatform.indexOf("/");

			if (slash >= 0) {
				// Returns the text after the first slash, for example "R1A" from "Model/R1A"; the
				// method returns null on the emulator, with no property, or with no slash.
				return handsetPlatform.substring(slash + 1);
			}
		}
		
		return null;
	}

	public String getDeviceName() {
		String friendlyName = null;

		// The emulator skips Bluetooth, so it always falls back to the handset type.
		if (!m_isEmulator) {
			try {
				LocalDevice ldev = LocalDevice.getLocalDevice();

				if (ldev != null) {
					friendlyName = ldev.getFriendlyName();
				}
			} catch (BluetoothStateException e) {
			}
		}

		if (friendlyName == null || friendlyName.length() == 0) {
			friendlyName = getHandsetType();
		}

		return friendlyName;
	}

	public Controller getGPSReader() {
		if (m_isEmulator) {
			return new UdpListener();
		} else {
			return new DeviceGpsReader(true, false);
		}
	}

	public void goConnectToGps() {
		// Uses m_pApp, so runPolaris must already have run; activation comes before discovery.
		GpsConnector conn = new GpsConnector(111, m_pApp, true);
		conn.onActivate();
		conn.startDiscovery();
	}

	public StreamingPlayer getSoundPlayer() {
		// Built once with m_pApp and the content type that startApp set, so it must not be first
		// requested before both exist.
		if (m_pSoundPlayer == null) {
			m_pSoundPlayer = new StreamingPlayer(
					m_pApp, 
					1, 
					m_soundContentType,
					(soundPlayerClass == null 
						? (soundPlayerClass = loadClass("hy"))
						: soundPlayerClass),
					true);
		}

		return m_pSoundPlayer;
	}

	public void setBackLight(byte mode) {
		if (!m_isEmulator) {
			// A single controller is reused across calls, so repeated requests share one thread
			// and one flag.
			if (backLightController == null) {
				backLightController = new BackLightController(this);
			}

			final int state;
			// Only BACKLIGHT_ON maps to state 1; every other mode turns the backlight loop off.
			if (mode == BACKLIGHT_ON) {
				state = 1;
			} else {
				state = 0;
			}

			BackLightController ctr = backLightController;

			// A call with mode 1 starts a thread unless one is still running; any other mode only
			// sets the flag, and the running loop exits within one sleep.
			if (state != 0) {
				// The flag is cleared before the liveness check so a thread that has not yet
				// exited keeps looping instead of stopping.
				ctr.stopped = false;
				if (ctr.thread == null || !ctr.thread.isAlive()) {
					ctr.thread = new Thread(ctr);
					ctr.thread.start();
				}
			} else {
				ctr.stopped = true;
			}
		}
	}
	
	public void turnBackLightOn() {
		// Does nothing on this platform.
	}
	
	/**
	 * Writes four key and value pairs into slots 0 to 3, so both arrays need a length of at least
	 * 4; the return value is that count.
	 */
	public byte getTtsValues(byte[] formats, String[] quals) {
		formats[0] = TTS_KEY_FORMAT;
		quals[0] = "MP3";

		formats[1] = TTS_KEY_MP3_BITRATE;
		quals[1] = "32";

		formats[2] = TTS_KEY_MP3_QUALITY;
		quals[2] = "4";

		formats[3] = TTS_KEY_SAMPLE_RATE;
		quals[3] = "22050";
		
		return 4;
	}
	
	protected void loadMidletParams() {
		try {
			// Every step shares one try block, so an exception such as a NumberFormatException
			// from a malformed number skips all the assignments after it.
			StoredSettings.serverUrl = selectURL();
		
		String appVers = null;

		// Each setting is overwritten only when its attribute is present; otherwise the existing
		// StoredSettings value stays.
		if ((appVers = getAppProperty("Application-Version")) != null) {
			StoredSettings.appVersion = appVers;
		}

		String softVers = null;

		if ((softVers = getAppProperty("Software-Version")) != null) {
			StoredSettings.softwareVersion = softVers;
		}
		
		String buildNumber = null;

		if ((buildNumber = getAppProperty("Build-Number")) != null) {
			StoredSettings.buildNumber = buildNumber;
		}

		String loggerLevel;
		if ((loggerLevel = getAppProperty("Param-Logger-Level")) != null) {
			StoredSettings.loggerLevel = Integer.valueOf(loggerLevel);
		}

		String corridorParam;
		
		if ((corridorParam = getAppProperty("Corridor-Radius")) != null) {
			StoredSettings.corridorRadius = Integer.parseInt(corridorParam);
		}
		
		String originParam;
		
		if ((originParam = getAppProperty("Origin-Radius")) != null) {
			StoredSettings.originRadius = Integer.parseInt(originParam);
		}
		
		String destinationParam;
		
		if ((destinationParam = getAppProperty("Destination-Radiu")) != null) {
			StoredSettings.destinationRadius = Integer.parseInt(destinationParam);
		}
		
		String soundTimingSlope = getAppProperty("SOUND_TIMING_SLOPE");
		String soundTimingIntercept = getAppProperty("SOUND_TIMING_INTERCEPT");
		
		// Defaults of 160 and 0 apply when the timing attributes are absent.
		int slope = 160;
		int intercept = 0;
		
		if (soundTimingSlope != null) {
			slope = Integer.parseInt(soundTimingSlope);
		}
		
		if (soundTimingIntercept != null) {
			intercept = Integer.parseInt(soundTimingIntercept);
		}
		
		AppSettings.connectTimeout = slope;
		AppSettings.readTimeout = intercept;
		
		} catch (Exception me) {
			me.printStackTrace();
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so it can
	 * be used inside the expression in getSoundPlayer.
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
