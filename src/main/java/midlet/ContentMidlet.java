/*
 * Fills in the platform hooks of BaseMidlet for a touch device, mostly from device system
 * properties. initPlatform first runs the base setup, then registers this class with the content
 * handler Registry. On real devices it also loads a sensor monitor whose counters feed
 * getBatteryLevel and getSignalLevel until releaseEngine closes it. The file store, info provider,
 * location tracker and media manager are created on first request and cached in fields, and
 * several of them depend on fileRoot and the emulator flag set by the base initPlatform. The
 * version digit in the UA property decides whether Bluetooth is queried.
 */
package midlet;

import app.audio.AudioControl;
import app.audio.PlayerDefaults;
import app.core.Scheduler;
import app.core.io.Bundle;
import app.core.io.Counter;
import app.core.io.Cursor;
import app.core.io.StreamSource;
import app.emulator.EmulatorLocationSource;
import app.emulator.PortLocationSource;
import app.location.LocationInfo;
import app.location.LocationSource;
import app.ui.callback.PageController;
import inca.location.FallbackAccuracyTracker;
import inca.location.LocationTracker;
import inca.bluetooth.BluetoothDeviceScanner;
import inca.storage.FileStoreManager;
import mapcache.MapCache;
import media.player.AudioPlayer;
import recordstore.RecordStoreManager;

import com.samsung.util.LCDLight;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.content.Registry;
import javax.microedition.content.ResponseListener;
import javax.microedition.location.Criteria;

public abstract class ContentMidlet extends BaseMidlet implements ResponseListener {
	/**
	 * Read from device.model, falling back to microedition.platform; stays null when neither is
	 * set.
	 */
	protected String deviceModel;
	
	/**
	 * Loaded by reflection in initPlatform; it stays null on the emulator or when loading fails,
	 * and the level getters then return -1.
	 */
	private Cursor cursor;
	private Scheduler deviceInfo = null;
	private Registry registry = null;
	private LocationTracker locationProvider = null;
	private boolean active;
	
	public ContentMidlet() {
		deviceModel = System.getProperty("device.model");
		if(deviceModel == null) {
			deviceModel = System.getProperty("microedition.platform");
		}
	}
	
	public final void initPlatform() {
		// The base setup must come first, because the emulator check below depends on it.
		super.initPlatform();
		active = true;
		
		try {
            registry = Registry.getRegistry(getClass().getName());
        } catch (Exception ex) {
			// On failure the error is printed and registry stays null, so no listener is set.
			String msg = "Failed to initialize content handler: " + ex.getClass().getName() + " " + ex.getMessage();
			ex.printStackTrace();
        }
        
        if (registry != null) {
            registry.setListener(this);
        }

		// create Cursor to monitor the radio signal
		if (active && isEmulator() == false) {
			try {
				// A missing class or a failed instantiation leaves cursor null.
				cursor = (Cursor) Class.forName("inca.sensor.SensorMonitor").newInstance();
				cursor.open(new int[] {1, 2, 3});
				cursor.start();
			} catch (InstantiationException ex) {
			} catch (IllegalAccessException ex) {
			} catch (ClassNotFoundException ex) {
			} catch (NullPointerException ex) {
			}
		}
	}
	
	public final Bundle getFileStorage() {
		// Created once and kept in the inherited service field, so every caller shares one store.
		if (service == null) {
			service = new RecordStoreManager();
		}
		return service;
	}
	
	public final Scheduler getInfoProvider() {
		if (deviceInfo == null) {
			MapCache infoProvider = new MapCache();
			try {
                // Uses fileRoot, which is null until initPlatform has run.
                infoProvider.setRootDir(fileRoot);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
			deviceInfo = infoProvider;
		}
		return deviceInfo;
	}
	
	// 0: bluetooth address, 1: IMEI, 2: IMSI, 5: SMS center
	public final String getDeviceValue(int deviceIdType) {
		String id = null;

		switch (deviceIdType) {
		case 1: {
			// The emulator reports fifteen zeros. A value containing "IMEI" keeps only the text
			// after the prefix and one separator; for example, "IMEI:123" gives "123".
			id = isEmulator() ? "000000000000000" : System.getProperty("device.imei");

			if (id != null && id.trim().length() > 0) {
				final String prefix = "IMEI";
				int index = id.indexOf(prefix);
				if (index >= 0) {
					id = id.substring(index + prefix.length() + 1);
				}
			}
			break;
		}
		case 2: {
			id = isEmulator() ? "000000000000000" : System.getProperty("device.imsi");
			break;
		}
		case 0: {
			// The address is read only when the parsed version is below 2. Otherwise, and on
			// BluetoothStateException, this case returns null, as do unlisted types.
			if (getBadaVersion() < 2) {
				try {
					id = LocalDevice.getLocalDevice().getBluetoothAddress();
				} catch (BluetoothStateException ex) {
				}
			}
			break;
		}
		case 5: {
			id = System.getProperty("wireless.messaging.sms.smsc");
			break;
		}
		}

		return id;
	}
	
	public final String getDeviceVersion() {
		if(!isEmulator()) {
			String version;
            
            version = System.getProperty("device.version");
			if (version == null) {
				version = "SAMSUNG_FW_NOT_FOUND";
			}

			// Falls back to fixed strings when the property is missing or on the emulator.
			return version.trim();
		} else {
			return "SAMSUNG_EMULATOR";
		}
	}
	
	public final String getDeviceName() {
		String deviceName = null;

		if (!isEmulator() && getBadaVersion() < 2) {
			try {
				LocalDevice localDevice = LocalDevice.getLocalDevice();
				if (localDevice != null) {
					deviceName = localDevice.getFriendlyName();
				}
			} catch (BluetoothStateException ex) {
			}
		}

		// A null or empty Bluetooth name falls back to getPlatformId, which covers every emulator
		// call.
		if (deviceName == null || deviceName.length() == 0) {
			deviceName = getPlatformId();
		}

		return deviceName;
	}
	
	public final LocationSource getLocationProvider() {
		if(isEmulator()) {
			// Emulator sources and PortLocationSource are created new on each call; only the
			// tracker is cached.
			return new EmulatorLocationSource();
		}

		if (locationSupported) {
			if (locationProvider == null) {
				// A model string containing "S8300" gets FallbackAccuracyTracker; all others get
				// LocationTracker.
				if (deviceModel != null && deviceModel.indexOf("S8300") >= 0) {
					locationProvider = new FallbackAccuracyTracker(false, false);
				} else {
					locationProvider = new LocationTracker(false, false);
				}
				
				// The criteria ask for speed, course and altitude, allow cost and high power use,
				// and set no accuracy or response time limit.
				Criteria criteria = new Criteria();
				criteria.setCostAllowed(true);
				criteria.setSpeedAndCourseRequired(true);
				criteria.setAltitudeRequired(true);
				criteria.setAddressInfoRequired(false);
				
				criteria.setHorizontalAccuracy(Criteria.NO_REQUIREMENT);
				criteria.setVerticalAccuracy(Criteria.NO_REQUIREMENT);
				criteria.setPreferredResponseTime(Criteria.NO_REQUIREMENT);
				criteria.setPreferredPowerConsumption(Criteria.POWER_USAGE_HIGH);
				locationProvider.setCriteria(criteria);
			}

			return locationProvider;
		}

		return new PortLocationSource(extraPath);

	}
	
	public final AudioControl getMediaManager(StreamSource source) {
		// Built once; the source passed on later calls is ignored.
		if (mediaManager == null) {
			Class cls = null;
			// The class is looked up once and kept in a static field shared by all instances.
			cls = cachedClass == null
					? (cachedClass = loadClass("media.player.ChainedInputStream"))
							: cachedClass;

			mediaManager = new AudioPlayer(source, PlayerDefaults.defaultLevel, audioMimeType, cls, false, false);
		}

		return mediaManager;
	}

	private static Class cachedClass;

	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException exc) {
			// Turns a missing class into an Error, which propagates out of getMediaManager.
			throw new NoClassDefFoundError(exc.getMessage());
		}
	}
	
	/**
	 * Value 1 turns the backlight on and any other value turns it off. Nothing happens on the
	 * emulator, and any Throwable from the light API is swallowed.
	 */
	public final void setStatus(byte desired) {
		if (isEmulator()) {
			return;
		}

		try {
			if (desired == 1) {
				LCDLight.on(0xFFFFFFF);
			} else {
				LCDLight.off();
			}
		} catch (Throwable ex) {
		}
	}

	public final byte getAudioFormats(byte[] supportedFormats, String[] bitRates) {
		// Writes slots 0 to 3 of both arrays, which must hold at least four entries, and returns
		// the count 4.
		supportedFormats[0] = 1;
		bitRates[0] = "MP3";

		supportedFormats[1] = 4;
		bitRates[1] = "32";

		supportedFormats[2] = 2;
		bitRates[2] = "4";

		supportedFormats[3] = 10;
		bitRates[3] = "22050";
		return 4;
	}
	
	public final void fillNetworkInfo(LocationInfo locationInfo) {
		if (!isTrackingEnabled()) {
			// Only the valid flag changes when tracking is off; the other fields keep their old
			// values.
			locationInfo.valid = false;
		} else {
			locationInfo.valid = true;
	
			String lookup;
			lookup = System.getProperty("MCC");
			locationInfo.homeMobileCountryCode = lookup;
	
			lookup = System.getProperty("MNC");
			locationInfo.homeMobileNetworkCode = lookup;
	
			lookup = System.getProperty("system.mcc");
			locationInfo.mobileCountryCode = lookup;
	
			lookup = System.getProperty("system.mnc");
			locationInfo.mobileNetworkCode = lookup;
	
			lookup = System.getProperty("LAC");
			locationInfo.locationAreaCode = lookup;
	
			lookup = System.getProperty("CELLID");
			if(lookup != null && lookup.length() > 0) {
				locationInfo.uniqueCellId = lookup;
				// uniqueCellId keeps the full value while cellId keeps its low 16 bits; for
				// example, "1234567" gives 1234567 % 65536 = 54919. A non-numeric value makes
				// parseInt throw out of this method.
				locationInfo.cellId = "" + (Integer.parseInt(lookup) % 65536);
			} else {
				locationInfo.uniqueCellId = null;
				locationInfo.cellId = null;
			}
		}
	}
	
	public final int getRadioTypeDefault() {
		String network = System.getProperty("RADIO_TYPE");
		if (network == null) {
			network = System.getProperty("NETWORK");
		}
	
		// Only the exact value "ROAMING" gives 1; null and every other value give 0.
		if (network != null && "ROAMING".equals(network)) {
			return 1;
		} else {
			return 0;
		}
	}
	
	public final int getSignalLevel() {
		int result = -1;
		if (active && !isEmulator() && cursor != null) {
			// Counter 2 of the sensor monitor supplies the signal level, and counter 1 supplies
			// the battery level below.
			Counter counter = cursor.getCounter(2);
			if (counter != null) {
				result = counter.getValue();
			}
		}
		return result;
	}
	
	public final int getBatteryLevel() {
		int result = -1;
		if (active && !isEmulator() && cursor != null) {
			Counter counter = cursor.getCounter(1);
			if (counter != null) {
				result = counter.getValue();
			}
		}

		return result;
	}
	
	public final void releaseEngine() {
		if (cursor != null) {
			// Called from destroyApp before the engine shuts down.
			cursor.close();
		}
	}
	
	public final Bundle getFileSystem() {
		// Each call returns a new FileStoreManager rooted at fileRoot, unlike getFileStorage,
		// which caches its store.
		return new FileStoreManager(fileRoot);
	}
	
	public void invocationResponseNotify(Registry reg) {
    }
	
	public final PageController getLogger() {
		return new BluetoothDeviceScanner();
	}
	
	private int getBadaVersion() {
		// The UA property is read and parsed on each call.
		int version = parseBadaVersion(System.getProperty("UA"));
		return version;
	}

	private static int parseBadaVersion(String userAgent) {
		int version = 0;

		if (userAgent != null) {
			String userAgentUpperCase = userAgent.toUpperCase();
			int validLocation = userAgentUpperCase.indexOf("BADA");
			if (validLocation != -1) {
				int firstSlash = userAgentUpperCase.indexOf("/", validLocation);
				if (firstSlash != -1) {
					// the version is the single digit after the slash
					try {
						// Only the one character after the first slash that follows the name is
						// read. For example, "x BADA/2.0" gives 2 and "BADA/10" gives 1, while a
						// missing or non-digit character leaves 0.
						version = Integer.parseInt(userAgent.substring(firstSlash + 1, firstSlash + 2));
					} catch (IndexOutOfBoundsException ex) {
						// Do Nothing
					} catch (NumberFormatException ex) {
						// Do Nothing
					}
				}
			}
		}

		return version;
	}

}
