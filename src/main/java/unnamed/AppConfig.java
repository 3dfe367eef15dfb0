/*
 * Keeps the application's settings in two static string arrays and persists them in a
 * PersistentStore named "CFG". The general array has 41 values and is saved under record "B". The
 * per-network array has 42 values and is saved under "IM" plus the network name. initConfig must
 * run before anything else: it loads the general values or resets them, overlays application
 * properties, sets the list fonts, and calls selectNetwork, which loads the network values and
 * applies the brand colours. Every read and write goes through getConfigString and
 * setConfigString, where slots below 100 address the general array and slots from 100 up address
 * the network array. saveConfig writes back only the arrays that were changed. The class also maps
 * address strings, mood and presence codes, stores quick texts, plays alert sounds and wraps text
 * into FormItems.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class AppConfig {

	/**
	 * The index of the selected entry is kept in general slot 0. Each name forms the store key
	 * "IM"+name and the application property "im"+name. The empty fifth entry therefore gives the
	 * bare key "IM".
	 */
	public static final String[] networkNames = new String[] { "aim", "icq",
			"msn", "yahoo", "", "telefonica" };

	public static final int[] networkLimits = new int[] { 10, 10, 1024, 1024,
			1024, 1024, 1024 };

	public static final String[] presenceNames = new String[] { "AVAILABLE",
			"DISCREET", "NOT_AVAILABLE" };

	/**
	 * Positions match the values returned by moodToIndex. Position 0 is the empty string, which
	 * stands for an unknown mood.
	 */
	public static final String[] moodNames = new String[] { "", "HAPPY", "SAD",
			"ANGRY", "JEALOUS", "ASHAMED", "INVINCIBLE", "IN_LOVE", "SLEEPY",
			"BORED", "EXCITED", "ANXIOUS" };

	/**
	 * Passed to MiscUtils.setImageNames with true in initConfig, while imageNames is passed with
	 * false.
	 */
	private static final String[] iconFolders = new String[] { "icons",
			"splash", "incoming", "decobar", "decobar_chat", "watermark",
			"emoticons", "anim", "ao", "ac", "pbo_branded", "im_sel",
			"Mood_icons" };

	private static final String[] imageNames = new String[] { "im_back", "wait",
			"sysmsg", "checked", "unchecked", "error", "broken", "about",
			"aboutop", "softkey_bg", "aboutnologo", "btn", "broken_img", "app" };

	/**
	 * Created lazily by getInstance. All settings state is static, so the instance carries none of
	 * it.
	 */
	private static AppConfig instance;

	/**
	 * Assigned only in initConfig. Every method that loads or saves records depends on initConfig
	 * having run first.
	 */
	private static PersistentStore configStore;

	/**
	 * General settings, addressed by slot numbers 0 to 99. The stored record must hold exactly 41
	 * entries, or initConfig resets it.
	 */
	private static String[] configValues;

	/**
	 * Set by setConfigString when a general slot changes. Cleared by saveConfig after the record
	 * is written.
	 */
	private static boolean configDirty;

	/**
	 * Settings of the currently selected network. Slot n (n >= 100) maps to index n - 100, and
	 * selectNetwork requires exactly 42 entries.
	 */
	private static String[] networkValues;

	private static boolean networkDirty;

	/**
	 * Cached from network slot 122 in selectNetwork. Read by sameAddress.
	 */
	private static boolean matchPrefixes;

	/**
	 * Kept between playBrandedSound calls so the same prefetched file can be restarted without
	 * reloading it.
	 */
	private static Player brandedPlayer = null;

	private static String lastSoundPath = null;

	/**
	 * Filled in by the sound methods when something fails. playAlertSound logs it together with
	 * errorMessage.
	 */
	private static String errorLabel = "";

	private static String errorMessage = "";

	public static final int[] displayFlags = new int[] { 65542, 8, 7, 196614,
			196614, 196615, 65537 };

	public static final int[] timeoutValues = new int[] { 350, 500, 500,
			196608500, 131072500, 131072500, 500 };

	/**
	 * Builds a name that is unused in SavedItemsScreen.store. It keeps the part before '@', drops
	 * everything up to the first '/', caps the result at 18 chars and appends "_" plus the current
	 * date. It then tries the counters _1 to _49 in turn. For example, "me/bob@host" becomes
	 * "bob_<date>_1" unless that key already exists. If all 49 are taken, the base name is
	 * returned without a counter.
	 */
	public static final String buildUniqueName(String name) {
		String stripped = stripDomain(name);
		int slashIdx = stripped.indexOf('/');

		if (slashIdx != -1) {
			stripped = stripped.substring(slashIdx + 1);
		}

		int i = 0;

		if (stripped.length() > 18) {
			stripped = stripped.substring(0, 18);
		}

		String uniqueName = stripped + "_" + MiscUtils.currentDate();

		for (i = 1; i < 50; i++) {
			String candidate = uniqueName + "_" + Integer.toString(i);

			if (!SavedItemsScreen.store.containsKey(candidate)) {
				return candidate;
			}
		}

		return uniqueName;
	}

	/**
	 * Synchronized so that two threads racing on the first call still create only one instance.
	 */
	public static final synchronized AppConfig getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new AppConfig();

			return instance;
		}
	}

	/**
	 * A null application version never forces a reset. A missing "RMSVersion" record does force
	 * one, and so does any stored version that differs from the application's. initConfig always
	 * passes a non-null value, because it uses "0" as the default.
	 */
	private static boolean needsConfigReset(String appVersion) {
		boolean reset = false;
		String[] oldVersion = configStore.load("RMSVersion");

		if (appVersion == null) {
			DebugLog.log("initConfig: No application version!");

			reset = false;
		} else if (oldVersion.length == 0) {
			DebugLog.log("initConfig: no RMS version stored");

			reset = true;
		} else {
			DebugLog.log("initConfig: old RMS version is " + oldVersion[0]
					+ ", new version is " + appVersion);

			if (!appVersion.equals(oldVersion[0])) {
				reset = true;
			} else {
				reset = false;
			}
		}

		return reset;
	}

	public static final void initConfig() {
		MiscUtils.setImageNames("im", true, iconFolders);
		MiscUtils.setImageNames("im", false, imageNames);

		configStore = new PersistentStore("CFG", -1, -1, false);

		String version = MiscUtils.getAppPropertyOr("RMSVersion", "0");

		configValues = configStore.load("B");

		// The store is reset when the saved general record is not exactly 41 entries long or the
		// version changed. deleteStore drops every record, including the network and quick-text
		// ones, so each network is read again from application properties the next time it is
		// selected.
		if ((configValues.length != 41) || needsConfigReset(version)) {
			configStore.deleteStore();
			configStore.putAll("RMSVersion", new String[] { version });

			// The defaults are positional. Inserting or removing a field shifts every later slot
			// number used throughout the class.
			configValues = MiscUtils
					.splitSemicolons("0;;0;;;;;2;;0;0;2;0;0;0;;20;0;4000;4000;800;800;90000;0;2500;1;;5000;200;3600;2;9;0;0;0;;;;2;;;");

			// Application properties are laid over the defaults just loaded, before the slots
			// below are set.
			readConfigValues();
			// Slot 31 receives a random long. It forms part of the key that encrypts and decrypts
			// network slot 102.
			setConfigString((short) 31, Long.toString(
					new Random().nextLong()));
			// Slot 0 is the selected network index. It is taken from property "IMDef", with 5 as
			// the default.
			setConfigInt((short) 0,
					getConfigIntOr("IMDef", 5));
		}

		ItemList.setFonts(getDefaultFont(), getTitleFont(), getBodyFont(),
				getListFont(), getBoldLargeFont(), getBoldFont(),
				getBoldSmallFont(), getBoldMediumFont(), getBoldBodyFont());

		// Runs after the fonts are set. It loads the network record and sets the list colours for
		// the brand mode.
		selectNetwork(getConfigInt((short) 0));

		// The ten localized default quick texts (strings 43 to 52) are written only when no
		// QUICKTEXT record exists yet.
		if (!hasStoredKey("QUICKTEXT")) {
			saveQuickTexts(new String[] { LocalizedStrings.getString(43),
					LocalizedStrings.getString(44),
					LocalizedStrings.getString(45),
					LocalizedStrings.getString(46),
					LocalizedStrings.getString(47),
					LocalizedStrings.getString(48),
					LocalizedStrings.getString(49),
					LocalizedStrings.getString(50),
					LocalizedStrings.getString(51),
					LocalizedStrings.getString(52) });
		}
	}

	/**
	 * Copies network slot 105 into general slot 32.
	 */
	public static final void validateTransport() {
        setConfigInt((short) 32, getConfigInt((short) 105));

		DebugLog.log("validateTransportSettings - current bearer: "
				+ getConfigInt((short) 105));
	}

	/**
	 * Each slot takes its application property when one is present. Otherwise the slot's current
	 * value is kept, since it is passed in as the fallback.
	 */
	public static final void readConfigValues() {
		DebugLog.log("getConfig");
		// The factor of 60 applies to whichever value is chosen. For example, a property value of
		// 5 stores 300.
		setConfigInt((short) 16, 60 * getConfigIntOr("IdleTimeBeforeBackground", getConfigInt((short) 16)));
		setConfigInt((short) 17, 60 * getConfigIntOr("IdleTimeBeforeTurnOffBacklight", getConfigInt((short) 17)));

		setConfigInt((short) 18,
				getConfigIntOr("MaxHist", getConfigInt((short) 18)));

		setConfigInt((short) 19,
				getConfigIntOr("MaxActive", getConfigInt((short) 19)));

		setConfigInt((short) 20, getConfigIntOr("MaxChatSize",
				getConfigInt((short) 20)));

		setConfigInt((short) 21, getConfigIntOr(
				"MaxChatDisplaySize", getConfigInt((short) 21)));

		setConfigBoolean((short) 10, getConfigBoolean(
				"ManualGetPresence", isConfigEnabled((short) 10)));

		setConfigInt((short) 22, getConfigIntOr("TransactionTimeout",
				getConfigInt((short) 22)));

		setConfigBoolean((short) 23, getConfigBoolean(
				"UseBinaryTransport", isConfigEnabled((short) 23)));

		setConfigInt((short) 24, getConfigIntOr("SmsResendSleep",
				getConfigInt((short) 24)));

		setConfigInt((short) 25, getConfigIntOr("SmsResendMax",
				getConfigInt((short) 25)));

		// String slots use getAppPropertyOr directly, so the value is not parsed.
		setConfigString((short) 26, MiscUtils.getAppPropertyOr(
				"SWVersion", getConfigString((short) 26)));


		setConfigInt((short) 13, getConfigIntOr("DefaultSortOrder",
				getConfigInt((short) 13)));

		setConfigInt((short) 28,
				getConfigIntOr("REBusySleep", getConfigInt((short) 28)));

		setConfigInt((short) 27, getConfigIntOr("EngineSleep",
				getConfigInt((short) 27)));

		setConfigInt((short) 29,
				getConfigIntOr("TTL", getConfigInt((short) 29)));

		setConfigInt((short) 30, getConfigIntOr(
				"HttpRetryBeforeFallbackMax",
				getConfigInt((short) 30)));

		setConfigString((short) 37, MiscUtils.getAppPropertyOr("MSISDN",
				getConfigString((short) 37)));

		setConfigInt((short) 39, getConfigIntOr(
				"IM_Provider_Count", getConfigInt((short) 39)));
	}

	/**
	 * True only when the value starts with an upper-case "T" or with "1". Unlike getConfigBoolean,
	 * the check does not change case, so "true" counts as false here.
	 */
	public static final boolean isConfigEnabled(short config) {
		String val = getConfigString(config);

		if (val.startsWith("T") || val.startsWith("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * An empty or non-numeric value reads as 0.
	 */
	public static final int getConfigInt(short config) {
		return MiscUtils.parseIntOr(getConfigString(config), 0);
	}

	/**
	 * Slot 102 is stored encrypted. It is decrypted on each read with a key made of slot 31
	 * followed by slot 100. If an array is still null, the NullPointerException is logged and null
	 * is returned. An index past the array end is not caught.
	 */
	public static final String getConfigString(short config) {
		String val = null;

		try {
			if (config < 100) {
				val = configValues[config];
			} else {
				val = networkValues[config - 100];

				if (config == 102) {
					val = MiscUtils.decryptString(getConfigString((short) 31)
							+ getConfigString((short) 100), val);
				}
			}
		} catch (NullPointerException ne) {
			DebugLog.logException("CONF.getConfigString", ne);
		}

		return val;
	}

	public static final void setConfigBoolean(short config, boolean value) {
		setConfigString(config, (value ? "T" : "F"));
	}

	public static final void setConfigInt(short config, int value) {
		setConfigString(config, Integer.toString(value));
	}

	/**
	 * Null is stored as "". The dirty flag is set when the new string is a different reference
	 * from the stored one. Slot 102 is encrypted here, so callers always pass and receive
	 * plaintext.
	 */
	public static final void setConfigString(short config, String val) {
		if (val == null) {
			val = "";
		}

		if (config < 100) {
			if (configValues[config] != val) {
				configValues[config] = val;
				configDirty = true;
			}
		} else {
			if (config == 102) {
				val = MiscUtils
						.encryptString(getConfigString((short) 31)
								+ getConfigString((short) 100), val);
			}

			if (networkValues[config - 100] != val) {
				networkValues[config - 100] = val;
				networkDirty = true;
			}
		}
	}

	/**
	 * The network record key is built from the network index currently in slot 0. Each write is
	 * skipped when its dirty flag is clear, and the store is closed afterwards in either case.
	 */
	public static final void saveConfig() {
		if (configDirty) {
			configStore.putAll("B", configValues);
			configDirty = false;
		}

		if (networkDirty) {
			String key = "IM" + networkNames[getConfigInt((short) 0)];
			configStore.putAll(key, networkValues);
			networkDirty = false;
		}

		configStore.close();
	}

	/**
	 * Looks for the stored record first. If it is absent or has the wrong length, the semicolon
	 * list from property "im"+name is parsed instead. For a new network the record is only in
	 * memory until saveConfig runs. Unsaved changes to the previous network are discarded when
	 * networkValues is replaced here.
	 */
	public static final void selectNetwork(int networkIndex) {
		DebugLog
				.log("setting selected network: " + Integer.toString(networkIndex));

		boolean reinit = false;
		String key = "IM" + networkNames[networkIndex];
		networkValues = configStore.load(key);

		if (networkValues.length != 42) {
			DebugLog
					.log("First time use of network settings: " + networkIndex);

			String config = MiscUtils.getAppPropertyOr("im"
					+ networkNames[networkIndex], "");

			networkValues = MiscUtils.splitSemicolons(config);
			reinit = true;
			networkDirty = true;

			DebugLog.log("sNetworkConfig = " + networkValues);
		}

		// A network with neither a valid stored record nor a valid property stops startup with
		// IllegalStateException.
		if (networkValues.length != 42) {
			String err = "Config.changeNetworkConfig - "
					+ "Failed to switch to network: " + networkIndex + "\n"
					+ "Wrong number of network params in jad file!"
					+ "\nsNetworkConfig.length=" + networkValues.length;
			DebugLog.log(err);
			throw new IllegalStateException(err);
		}

		// Slot 0 must change before applyBrand, because applyBrand reads the network name from it.
		setConfigInt((short) 0, networkIndex);
		applyBrand();

		// The colour set is chosen by network slot 106. Modes 3, 2 and 0 each have their own
		// palette, and any other mode keeps the colours already in ItemList.
		if (isModeThree()) {
			ItemList.setColors(0, 16777215, 3355443, 128, 13750737,
					16771975, 16744192, 14131400, 0, 14737632, 14131400, 0, 0,
					16777215, 7809935);
		} else if (isModeTwo()) {
			ItemList.setColors(0, 16777215, 3355443, 128, 13750737,
					36830, 20098, 16777215, 0, 14737632, 36830, 0, 0,
					16711680, 20098);
		} else if (isModeZero()) {
			ItemList.setColors(0, 16777215, 3355443, 128, 14737632,
					16763955, 14853907, 16763955, 0, 14737632, 16763955, 0, 0,
					12517376, 14853907);
		}

		// Marquee scrolling is turned on only for modes 0 and 1.
		ItemList.setMarquee(isModeZero() || isModeOne());
		ItemList.setDefaultTitleImageId(33751040);
		ItemList.setDefaultBackgroundImageId(327680);

		// On first use, networkValues[2] still holds the plaintext from the property. Writing it
		// through slot 102 replaces it with the encrypted form.
		if (reinit) {
			setConfigString((short) 102, networkValues[2]);
			validateTransport();
		}

		// Refreshed on every switch, so sameAddress follows the selected network.
		matchPrefixes = isConfigEnabled((short) 122);
	}

	/**
	 * The brand index passed to LocalizedStrings is slot 106 plus one, so mode 0 gives 1.
	 */
	public static final void applyBrand() {
		int networkId = getConfigInt((short) 106);
		int networkIndex = getConfigInt((short) 0);

		LocalizedStrings.setBrand(networkNames[networkIndex], "im",
				networkId + 1);
		MiscUtils.setIconSet(networkNames[networkIndex], "im");

		ItemList.setDefaultTitleImageId(33751040);
		ItemList.setDefaultBackgroundImageId(327680);
	}

	/**
	 * Compares network slot 106, as the other isMode methods below also do.
	 */
	public static final boolean isModeThree() {
		if (getConfigInt((short) 106) == 3) {
			return true;
		} else {
			return false;
		}
	}

	public static final boolean isModeZero() {
		if (getConfigInt((short) 106) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static final boolean isModeTwo() {
		if (getConfigInt((short) 106) == 2) {
			return true;
		} else {
			return false;
		}
	}

	public static final boolean isModeOne() {
		if (getConfigInt((short) 106) == 1) {
			return true;
		} else {
			return false;
		}
	}

	public static final boolean isModeFive() {
		if (getConfigInt((short) 106) == 5) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Modes 1 and 5 OR in bit 0x40000. For example, transport 3 becomes 0x40003, and other modes
	 * return the value unchanged.
	 */
	public static final int addTransportFlag(int transport) {
		int mode = getConfigInt((short) 106);

		if ((mode == 1) || (mode == 5)) {
			return transport | 0x40000;
		} else {
			return transport;
		}
	}

	/**
	 * The default is passed to the property lookup as "T" or "F". A property that exists but is
	 * empty falls back to def. The value counts as true when it starts with "T" in either case, or
	 * with "1". For example, "true" gives true and "yes" gives false.
	 */
	public static final boolean getConfigBoolean(String key, boolean def) {
		String val = MiscUtils.getAppPropertyOr(key, def ? "T" : "F");

		if (!MiscUtils.isEmpty(val)) {
			if (!val.toUpperCase().startsWith("T") && !val.startsWith("1")) {
				return false;
			} else {
				return true;
			}
		}
		return def;
	}

	public static final boolean isPresenceOptionEnabled() {
		return getConfigBoolean("AutoSubscribe", true);
	}

	/**
	 * A non-numeric property value also falls back to def.
	 */
	public static final int getConfigIntOr(String key, int def) {
		return MiscUtils.parseIntOr(MiscUtils.getAppPropertyOr(key, Integer.toString(def)), def);
	}

	/**
	 * Tests bit value 2 of network slot 123. isFlagOneSet tests bit value 1.
	 */
	public static final boolean isFlagTwoSet() {
		if ((getConfigInt((short) 123) & 2) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static final boolean isFlagOneSet() {
		if ((getConfigInt((short) 123) & 1) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requires a non-empty network slot 104. In addition, either slot 105 must be 0 or bit 2 of
	 * slot 123 must be set.
	 */
	public static final boolean canUseBearer() {
		if ((!MiscUtils.isEmpty(getConfigString((short) 104)))
				&& ((getConfigInt((short) 105) == 0) || isFlagTwoSet())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The state is read again after each step, so a started player is stopped, then deallocated,
	 * then closed. A MediaException is recorded rather than thrown, and the reference is cleared
	 * in every case.
	 */
	private static void stopBrandedSound() {
		if (brandedPlayer != null) {
			try {
				if (brandedPlayer.getState() == Player.STARTED) {
					brandedPlayer.stop();
				}

				if (brandedPlayer.getState() == Player.PREFETCHED) {
					brandedPlayer.deallocate();
				}

				if ((brandedPlayer.getState() == Player.REALIZED)
						|| (brandedPlayer.getState() == Player.UNREALIZED)) {
					brandedPlayer.close();
				}
			} catch (MediaException me) {
				errorLabel = "MediaException on reset:";
				errorMessage = me.getMessage();
			}
		}

		brandedPlayer = null;
	}

	/**
	 * Does nothing unless network slot 140 is enabled. A player for a different file is released
	 * first, while a player for the same file is simply restarted. The resource path is the icon
	 * base path plus filename, loaded through the class of MainController.instance. Any failure
	 * records errorLabel and errorMessage, releases the player and returns false.
	 */
	private static synchronized boolean playBrandedSound(String filename,
			String mimetype) {

		if (isConfigEnabled((short) 140)) {
			try {
				String localFile = MiscUtils.getIconBasePath() + filename;

				if ((lastSoundPath != null) && (lastSoundPath.length() > 0)
						&& !lastSoundPath.equals(localFile)) {
					stopBrandedSound();
				}

				if (brandedPlayer == null) {
					InputStream in;

					System.out.println("playBrandedSound - file: " + localFile
							+ ", ContentType: " + mimetype);

					if ((in = MainController.instance.getClass()
							.getResourceAsStream(localFile)) == null) {
						errorLabel = "failed to get input stream";

						return false;
					}

					brandedPlayer = Manager.createPlayer(in, mimetype);
					brandedPlayer.prefetch();
				}

				brandedPlayer.start();
				lastSoundPath = localFile;

				return true;
			} catch (MediaException me) {
				errorLabel = "MediaException:";
				errorMessage = me.getMessage();
			} catch (IOException ioe) {
				errorLabel = "IOException:";
				errorMessage = ioe.getMessage();
			} catch (Exception e) {
				errorLabel = "Exception:";
				errorMessage = e.getMessage();
				e.printStackTrace();
			}

			stopBrandedSound();
		}
		return false;
	}

	/**
	 * Vibrates for 2000 ms only when slot 141 is enabled. The backlight always flashes for 15000
	 * ms before the sound plays.
	 */
	public static final void alertUser(boolean isContact) {
		if (isConfigEnabled((short) 141)) {
			Display.getDisplay(MobileClient.midlet).vibrate(2000);
		}

		Display.getDisplay(MobileClient.midlet).flashBacklight(15000);
		playAlertSound(isContact);
	}

	/**
	 * Plays "ContactAlert.mid" or "IMAlert.mid". If that fails, it logs the recorded error and
	 * plays the WARNING alert sound instead.
	 */
	public static final void playAlertSound(boolean isContact) {
		if (isConfigEnabled((short) 140)) {
			String file = isContact ? "ContactAlert" : "IMAlert";

			if (!playBrandedSound(file + ".mid", "audio/midi")) {
				DebugLog.log(errorLabel + "\n" + errorMessage);

				Alert alert = new Alert(null);
				alert.setType(AlertType.WARNING);
				alert.getType().playSound(
						Display.getDisplay(MobileClient.midlet));
			}
		}
	}

	/**
	 * Three-valued: exactly "T" or "F" gives a Boolean, and anything else, null included, gives
	 * null.
	 */
	public static final Boolean parseBoolean(String value) {
		if ("T".equals(value)) {
			return new Boolean(true);
		} else if ("F".equals(value)) {
			return new Boolean(false);
		} else {
			return null;
		}
	}

	/**
	 * Expands the two-letter presence codes. Unknown values are returned unchanged.
	 */
	public static final String expandPresence(String presence) {
		if ("AV".equals(presence)) {
			return "AVAILABLE";
		} else if ("DI".equals(presence)) {
			return "DISCREET";
		} else if ("NA".equals(presence)) {
			return "NOT_AVAILABLE";
		} else {
			return presence;
		}
	}

	/**
	 * A null or non-numeric code parses to 200 and so counts as success. For example, "404" gives
	 * false and "abc" gives true.
	 */
	public static final boolean isSuccessCode(String resultCode) {
		int code = MiscUtils.parseIntOr(resultCode, 200);

		if ((code >= 200) && (code < 300)) {
			return true;
		} else {
			return false;
		}
	}

	public static final String normalizeAddress(String address) {
		return stripPrefix(address).toLowerCase();
	}

	/**
	 * Drops everything up to and including the first ':', so "wv:bob@host" becomes "bob@host".
	 * Null becomes "".
	 */
	public static final String stripPrefix(String imaddr) {
		if (imaddr == null) {
			return "";
		}

		int i = imaddr.indexOf(':');

		if (i == -1) {
			return imaddr;
		} else {
			return imaddr.substring(i + 1);
		}
	}

	/**
	 * Keeps only the text before the first '@'. Null becomes "".
	 */
	public static final String stripDomain(String imaddr) {
		if (imaddr == null) {
			return "";
		}

		int i = imaddr.indexOf('@');

		if (i == -1) {
			return imaddr;
		} else {
			return imaddr.substring(0, i);
		}
	}

	/**
	 * Null compares as "". When matchPrefixes is on and one address starts with the other, only
	 * the parts before '@' are compared. For example, "bob" and "bob@host" both reduce to "bob"
	 * and match.
	 */
	public static final boolean sameAddress(String a, String b) {
		if (a == null) {
			a = "";
		}

		if (b == null) {
			b = "";
		}

		if (a.equals(b)) {
			return true;
		}

		if (matchPrefixes) {
			if (a.startsWith(b) || b.startsWith(a)) {
				return stripDomain(a).equals(stripDomain(b));
			}
		}

		return false;
	}

	public static final String getDomain(String loginname) {
		if ((loginname != null) && (loginname.indexOf('@') != -1)) {
			return loginname.substring(loginname.indexOf('@') + 1);
		}

		return "";
	}

	public static final String buildLoginName(String imaddress,
			boolean isChatname) {
		if (!isChatname) {
			imaddress = imaddress.toLowerCase();
		}

		String account = getConfigString((short) 101);
		String username = stripDomain(account);
		String domain = getDomain(account);
		StringBuffer addr = new StringBuffer();
		addr.append(username);
		addr.append('/');
		addr.append(imaddress);

		if (domain.length() != 0) {
			addr.append('@');
			addr.append(domain);
		}

		return addr.toString();
	}

	/**
	 * Records which separators the address uses: 1 for ':', 2 for '/' and 4 for '@'. The sum goes
	 * into slot 38. For example, "wv:me/bob@srv" stores 7, which formatAddress later reads back.
	 */
	public static final void setAddressFlags(String imaddr) {
		int flags = 0;

		if (imaddr.indexOf(':') != -1) {
			flags++;
		}

		if (imaddr.indexOf('/') != -1) {
			flags += 2;
		}

		if (imaddr.indexOf('@') != -1) {
			flags += 4;
		}

		setConfigInt((short) 38, flags);
	}

	/**
	 * Rebuilds an address in the form recorded by setAddressFlags. Bit 2 adds the account user and
	 * domain without lower-casing, and bit 1 adds the "wv:" prefix. For example, "bob" with flags
	 * 7 and account "me@srv" gives "wv:me/bob@srv".
	 */
	public static final String formatAddress(String imaddr) {
		String fmt = extractUser(imaddr);
		int flags = getConfigInt((short) 38);

		if ((flags & 2) > 0) {
			fmt = buildLoginName(fmt, true);
		}

		if ((flags & 1) > 0) {
			fmt = "wv:" + fmt;
		}

		return fmt;
	}

	public static final String extractUser(String address) {
		address = stripPrefix(address);

		return extractUserName(address);
	}

	/**
	 * Returns the text between the first '/' and the first '@'. With no '/', or a '/' as the last
	 * character, the text starts at 0, and with no '@' it runs to the end. For example,
	 * "me/bob@srv" gives "bob". Any '/' must come before the '@', or substring throws.
	 */
	public static final String extractUserName(String address) {
		int slashIdx = address.indexOf('/');
		int atIdx = address.indexOf('@');
		slashIdx++;

		if (slashIdx >= address.length()) {
			slashIdx = 0;
		}

		if (atIdx == -1) {
			atIdx = address.length();
		}

		return address.substring(slashIdx, atIdx);
	}

	/**
	 * Requires a non-null, non-empty address with no space in it. No other characters are checked.
	 */
	public static final boolean isValidAddress(String imaddr) {
		if ((imaddr == null) || (imaddr.length() <= 0)
				|| (imaddr.indexOf(' ') != -1)) {
			return false;
		}

		return true;
	}

	/**
	 * Needs all three of ':', '/' and '@'. It keeps the part between ':' and '/' plus the part
	 * from '@' on, so "wv:me/bob@srv" becomes "me@srv". Otherwise the input is returned unchanged.
	 */
	public static final String compactAddress(String imaddr) {
		if (imaddr == null) {
			return "";
		}

		int colonIdx = imaddr.indexOf(':');
		int slashIdx = imaddr.indexOf('/');
		int atIdx = imaddr.indexOf('@');

		if ((colonIdx == -1) || (slashIdx == -1) || (atIdx == -1)) {
			return imaddr;
		}

		return imaddr.substring(colonIdx + 1, slashIdx)
				+ imaddr.substring(atIdx);
	}

	public static final String getLoginUser() {
		return stripDomain(getConfigString((short) 101));
	}

	/**
	 * True only when general slot 7 equals exactly 1.
	 */
	public static final boolean isStartupEnabled() {
		if (1 == getConfigInt((short) 7)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The store is closed after each quick-text operation, as it is in saveQuickTexts and
	 * removeQuickText.
	 */
	public static final String[] loadQuickTexts() {
		String[] quickText = configStore.load("QUICKTEXT");
		configStore.close();

		return quickText;
	}

	public static final void saveQuickTexts(String[] quickTexts) {
		configStore.putAll("QUICKTEXT", quickTexts);
		configStore.close();
	}

	/**
	 * The limit comes from property "MaxQuickText" (750 by default) and is measured as the current
	 * record size plus the new text's byte length. For example, 700 stored plus 60 bytes gives
	 * 760, so the text is refused without touching the store.
	 */
	public static final boolean addQuickText(String quickText) {
		boolean canAdd = false;
		int maxQuickText = getConfigIntOr("MaxQuickText", 750);
		int stored = configStore.getRecordSize("QUICKTEXT");

		if ((stored + (quickText.getBytes()).length) <= maxQuickText) {
			canAdd = true;
		}

		boolean result;

		if (canAdd) {
			result = configStore.putSingle("QUICKTEXT", quickText);
			configStore.close();
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Copies every entry except textIndex into an array one element shorter and writes the whole
	 * record back. An index out of range returns false and leaves the record as it is.
	 */
	public static final boolean removeQuickText(int textIndex) {
		String[] oldStrings = configStore.load("QUICKTEXT");

		if ((textIndex >= 0) && (textIndex < oldStrings.length)) {
			String[] newStrings = new String[oldStrings.length - 1];
			int idx = 0;

			for (int i = 0; i < oldStrings.length; i++) {
				if (i != textIndex) {
					newStrings[idx] = oldStrings[i];
					idx++;
				}
			}

			boolean res = configStore.putAll("QUICKTEXT", newStrings);
			configStore.close();

			return res;
		} else {
			configStore.close();

			return false;
		}
	}

	/**
	 * A linear scan with an exact string match over all record keys in the store.
	 */
	public static final boolean hasStoredKey(String needle) {
		String[] keys = configStore.getKeys();

		for (int i = 0; i < keys.length; i++) {
			if (needle.compareTo(keys[i]) == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Network slot 116 selects one of five fixed index sequences. The values 10, 2, 1 and 4 each
	 * have their own sequence, and any other value gives {0, 1, 2}.
	 */
	public static final int[] getSortOrder() {
		int config = getConfigInt((short) 116);

		if (config == 10) {
			return new int[] { 0, 1, 3, 2 };
		} else {
			if (config == 2) {
				return new int[] { 0, 1 };
			} else {
				if (config == 1) {
					return new int[] { 0, 2 };
				} else {
					if (config == 4) {
						return new int[] { 0, 3, 2 };
					} else {
						return new int[] { 0, 1, 2 };
					}
				}
			}
		}
	}

	/**
	 * The reverse of moodToCode. A code it does not know is returned unchanged, and a null
	 * argument throws.
	 */
	public static final String expandMood(String presence) {
		if (presence.equals("HA")) {
			return "HAPPY";
		} else if (presence.equals("SA")) {
			return "SAD";
		} else if (presence.equals("AG")) {
			return "ANGRY";
		} else if (presence.equals("JE")) {
			return "JEALOUS";
		} else if (presence.equals("AS")) {
			return "ASHAMED";
		} else if (presence.equals("IN")) {
			return "INVINCIBLE";
		} else if (presence.equals("IL")) {
			return "IN_LOVE";
		} else if (presence.equals("SL")) {
			return "SLEEPY";
		} else if (presence.equals("BO")) {
			return "BORED";
		} else if (presence.equals("EX")) {
			return "EXCITED";
		} else if (presence.equals("AN")) {
			return "ANXIOUS";
		} else {
			return presence;
		}
	}

	public static final String moodToCode(String mood) {
		if (mood.equals("HAPPY")) {
			return "HA";
		} else if (mood.equals("SAD")) {
			return "SA";
		} else if (mood.equals("ANGRY")) {
			return "AG";
		} else if (mood.equals("JEALOUS")) {
			return "JE";
		} else if (mood.equals("ASHAMED")) {
			return "AS";
		} else if (mood.equals("INVINCIBLE")) {
			return "IN";
		} else if (mood.equals("IN_LOVE")) {
			return "IL";
		} else if (mood.equals("SLEEPY")) {
			return "SL";
		} else if (mood.equals("BORED")) {
			return "BO";
		} else if (mood.equals("EXCITED")) {
			return "EX";
		} else if (mood.equals("ANXIOUS")) {
			return "AN";
		} else {
			return mood;
		}
	}

	/**
	 * The returned numbers match positions in moodNames. An unknown mood gives 0, which is the
	 * empty entry.
	 */
	public static final int moodToIndex(String mood) {
		if (mood.equals("HAPPY")) {
			return 1;
		} else if (mood.equals("SAD")) {
			return 2;
		} else if (mood.equals("ANGRY")) {
			return 3;
		} else if (mood.equals("JEALOUS")) {
			return 4;
		} else if (mood.equals("ASHAMED")) {
			return 5;
		} else if (mood.equals("INVINCIBLE")) {
			return 6;
		} else if (mood.equals("IN_LOVE")) {
			return 7;
		} else if (mood.equals("SLEEPY")) {
			return 8;
		} else if (mood.equals("BORED")) {
			return 9;
		} else if (mood.equals("EXCITED")) {
			return 10;
		} else if (mood.equals("ANXIOUS")) {
			return 11;
		}

		return 0;
	}

	/**
	 * Same cut as stripDomain, except that null is returned as null instead of "".
	 */
	public static final String stripResource(String recipient) {
		if (recipient == null) {
			return recipient;
		}

		int idx = recipient.indexOf("@");

		if (idx == -1) {
			return recipient;
		} else {
			return recipient.substring(0, idx);
		}
	}

	public static final Font getBodyFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
	}

	public static final Font getListFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
	}

	public static final Font getBoldLargeFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
	}

	public static final Font getTitleFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
	}

	/**
	 * Returns a medium-size font, identical to getBodyFont.
	 */
	public static final Font getSmallPlainFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
	}

	public static final Font getBoldFont() {		    
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
	}

	public static final Font getBoldSmallFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
	}

	public static final Font getBoldMediumFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
	}

	public static final Font getBoldBodyFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
	}

	public static final Font getDefaultFont() {
		return Font.getDefaultFont();
	}

	/**
	 * Splits text into tokens with MiscUtils.readToken, which returns the next index and fills
	 * token, cOut and sOut. Command 57347 sets the colour for the tokens after it, and parameters
	 * other than 1 to 3 restore -1, the starting value. Command 57348 adds an emoticon image
	 * indexed by the parameter. Commands 57349 and 57346 add one styled text item each, with
	 * styles 11 and 10. Any other token is wrapped into plain lines.
	 */
	public static final FormItem[] wrapText(ItemList list, char[] text,
			boolean isChat, boolean isLast, Font font) {
		int i = 0;
		Vector lines = new Vector();
		int lineCount = 0;
		int textLen = text.length;
		StringBuffer token = new StringBuffer();
		char[] cOut = new char[1];
		short[] sOut = new short[1];
		int color = -1;

		while (i < textLen) {
			i = MiscUtils.readToken(text, i, textLen, token, cOut, sOut);

			char cmd = cOut[0];
			short param = sOut[0];

			if (cmd == 57347) {
				switch (param) {
				case 1:
					color = 10855845;
					break;
				case 2:
					color = 0;
					break;
				case 3:
					color = 10027008;
					break;
				default:
					color = -1;
				}
			} else if (cmd == 57348) {
				FormItem img = FormItem.createImageWithLayout(list,
						393216, null, param,
						MiscUtils.emoticonCount, false, false, true);
				lines.addElement(img);
			} else if (cmd == 57349) {
				FormItem item = FormItem.createStyledText(list, token.toString(),
						11, true, false, color, false, false);
				item.label = token.toString();

				lines.addElement(item);
			} else if (cmd == 57346) {
				FormItem item = FormItem.createStyledText(list, token.toString(),
						10, true, false, color, false, false);
				item.label = token.toString();

				lines.addElement(item);
			} else {
				int indent = 0;

				// The indent applies only when exactly one plain line has been produced so far,
				// and it equals the width of "<   " in this font.
				if (lineCount == 1) {
					String indentStr = "<   ";
					indent = font.stringWidth(indentStr);
				}

				int newLines = addWrappedLines(list, lines, font, token
						.toString(), isChat, color, false, false, false, indent);
				lineCount += newLines;
			}
		}

		FormItem[] formItems = new FormItem[lines.size()];

		for (i = 0; i < lines.size(); i++) {
			formItems[i] = (FormItem) lines.elementAt(i);
		}

		// Only the last item takes the caller's row-ending flag. Empty text yields an empty array.
		if (formItems.length >= 1) {
			formItems[formItems.length - 1].endsRow = isLast;
		}

		return formItems;
	}

	/**
	 * Each item added here is one line of text. The method returns how many lines it added, at
	 * least 1, so wrapText can track the first line.
	 */
	private static int addWrappedLines(ItemList list, Vector lines, Font font,
			String text, boolean highlight, int color, boolean isLast,
			boolean bold, boolean indented, int indent) {
		int lineCount = 1;
		String line = text;
		// each piece is shown after the blank FormItem.createPlain puts in front
		int canvasWidth = UiWindowManager.getCanvasWidth() - font.charWidth(' ');
		// only the first line is shortened by the indent
		int width = canvasWidth - indent;

		while (font.stringWidth(line) > width) {
			String left = line;
			int stringWidth = font.stringWidth(line);
			int delta = stringWidth - width;
			// Estimates how much of the line fits from the share of its width that overflows. For
			// example, 30 chars 300 px wide into 200 px gives percent 67. That yields 30*67/100+4
			// = 24 chars, and the count is then shortened until the piece fits.
			int percent = 100 - (delta * 100 / stringWidth);
			int maxNum = Math.min(left.length() * percent / 100
					+ 4, left.length() - 1);

			// shorten the estimate until the line fits
			for (int j = maxNum; font
					.stringWidth((left = left.substring(0, j))) > width; j--) {
			}

			// The split ignores word boundaries, so a word can be cut across two lines.
			line = line.substring(left.length(), line.length());
			lines.addElement(FormItem.createText(list, left, highlight, false,
					color, bold, indented));

			lineCount++;
			// Lines after the first use the full width, without the indent.
			width = canvasWidth;
		}

		lines.addElement(FormItem.createText(list, line, highlight, isLast,
				color, bold, indented));

		return lineCount;
	}
}
