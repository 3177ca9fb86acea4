/*
 * Holds every user setting as a static field and persists it as one versioned record, record 1 of
 * store 0, using DataOutput. setDefaults runs in the static initialiser and at the start of load,
 * so any field missing from the record keeps its default. save and readFields walk the fields in
 * the same fixed order: named fields, then the flags() booleans, the ints() values, the eight
 * distance groups and the six statistic arrays. Adding a field means changing both sides in step,
 * or old records no longer read back. The lower half wraps the MIDP RecordStore with helpers that
 * open and close the store on every call, swallow errors and serialise access through the class
 * lock.
 */
package app.device;

import app.device.ADR.Address;
import app.device.UI.Dialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** User settings (RMS store 0, record 1) and the record helpers for the other stores. */
public final class Settings {
	/**
	 * Written as the first int of the record; load skips any record whose first int differs, so
	 * defaults stay.
	 */
	private static final int VERSION = 1;
	/**
	 * Store numbers become names through storeName, so this is "rs0" and GUI_STORE is "rs7";
	 * deleteStores spares both.
	 */
	private static final int SETTINGS_STORE = 0;
	private static final int GUI_STORE = 7;

	// Network
	public static String userId = "";
	public static int currentServer = 0;
	/** Fixed server index chosen in the server menu (0 = choose automatically). */
	public static int fixedServer = 0;
	public static boolean altServers;
	public static boolean useProxy;
	public static String proxyHost = "";
	public static boolean debugMode, showErrorCodes, delayCallbacks;
	public static String gpsSensor = null;
	public static int gpsDeviceClass = 0;

	// Tracking
	public static boolean trackingEnabled;
	public static String accountId = "", displayName = "", serverHost = "";
	public static int serverMode = 0;
	public static String ownName = "", otherName = "";

	// Start-up and UI
	public static boolean fastStartup;
	public static int scalingMode = 0;
	public static boolean gpsEnabled, restricted, imperial;
	public static int keyboardLayout = 0;
	public static int defaultInputMode = 0;
	public static boolean cursorHidden, compactLayout, compactMenu, expandFollowMenu, hideAdvanced;

	// Settings menu
	public static boolean showHints, testMode, altMode, autoSave, showRecalc, showRecalcInfo, hideNav,
			keepAlive, sendStats, logErrors, warnOffline, showTrackInfo, fastRecalc, nightEverywhere,
			nightSupport, autoRecalc, activeFlag, flashPoi, addressInfoMap, alwaysHistory, askHistoryAddr,
			showFavMenu, closeSplash, versionControl, substringSearch, askNewMap, autosendGps;
	public static int gpsMode = 0, sound = 0, displayFlags = 1, optionFlags = 0, routeMode = 0,
			recalcStyle = 0, audioFormat = 0, lightApi = 0, audioMode = 0, dayNightMode = 0,
			distanceLimit = 100, gpsSource = 0;

	// Distance groups, with the factory values restoreDistanceGroups brings back
	private static final boolean[][] FACTORY_GROUPS = {
		{true, true, true, true}, {true, true, true, true}, {true, true, true, true, true},
		{true, true, true, true, true}, {true, true, true, true, true}, {true, true, true, true},
		{true, true, true, true}, {true, true, true, true, true}};
	public static boolean[] distGroupA = new boolean[4], distGroupB = new boolean[4],
			distGroupC = new boolean[5], distGroupD = new boolean[5], distGroupE = new boolean[5],
			distGroupF = new boolean[4], distGroupG = new boolean[4], distGroupH = new boolean[5];

	// Statistics
	public static int normalCount, normalTotalMs, recalcCount, recalcTotalMs, unusedCount, unusedTotalMs, part2Failed;
	/**
	 * clearStats loops over normalMs.length for all six arrays, so they must all keep the same
	 * length (5).
	 */
	public static int[] normalMs = new int[5], normalBytes = new int[5], recalcMs = new int[5],
			recalcBytes = new int[5], unusedMs = new int[5], unusedBytes = new int[5];

	// Guidance
	public static int volume = 50, brightness = 50, dialPercent = 0, labelPercent = 0;
	public static boolean extraPages;
	public static int routeSummary = 0, speedSignMode = 0, refreshMode = 0;
	public static boolean stopAudioOnStart;

	// Map
	public static boolean longLabels, smoothScroll, showZoomHelp, animateMarkers;
	public static boolean showSymbolLabels = true;

	// Route (not persisted)
	public static Object currentRoute = null;
	public static Address pendingAddress = null;
	public static boolean hasLastAddress;

	private Settings() {
	}

	static {
		// Fields hold their defaults before load is ever called; here CMidlet.instance may still
		// be null, so no proxy may be picked up yet.
		setDefaults();
	}

	/**
	 * Any index outside 0-6, negative ones too, maps to group H; callers pass only 0-7.
	 */
	private static boolean[] groups(int i) {
		switch (i) {
		case 0: return distGroupA;
		case 1: return distGroupB;
		case 2: return distGroupC;
		case 3: return distGroupD;
		case 4: return distGroupE;
		case 5: return distGroupF;
		case 6: return distGroupG;
		default: return distGroupH;
		}
	}

	private static void setDefaults() {
		userId = "";
		currentServer = fixedServer = 0;
		altServers = useProxy = debugMode = showErrorCodes = delayCallbacks = false;
		proxyHost = "";
		// The JAD attribute AppProxy (host:port) gives the first proxy setting.
		String proxy = CMidlet.instance == null ? null : CMidlet.instance.getAppProperty("AppProxy");
		if (proxy != null && proxy.trim().length() > 0) {
			useProxy = true;
			proxyHost = proxy.trim();
		}
		gpsSensor = null;
		gpsDeviceClass = 0;
		trackingEnabled = false;
		accountId = displayName = serverHost = ownName = otherName = "";
		serverMode = 0;
		fastStartup = false;
		scalingMode = keyboardLayout = defaultInputMode = 0;
		// gpsEnabled and compactLayout start from the device, not from a constant.
		gpsEnabled = DeviceInfo.hasGps;
		restricted = imperial = cursorHidden = compactMenu = expandFollowMenu = hideAdvanced = false;
		compactLayout = DeviceInfo.useCompactLayout;
		showHints = testMode = altMode = autoSave = showRecalc = showRecalcInfo = hideNav = keepAlive = false;
		sendStats = logErrors = warnOffline = showTrackInfo = fastRecalc = nightEverywhere = false;
		nightSupport = autoRecalc = activeFlag = flashPoi = addressInfoMap = alwaysHistory = false;
		askHistoryAddr = showFavMenu = closeSplash = versionControl = substringSearch = false;
		askNewMap = autosendGps = false;
		gpsMode = sound = optionFlags = routeMode = recalcStyle = audioFormat = lightApi = 0;
		audioMode = dayNightMode = gpsSource = 0;
		displayFlags = 1;
		distanceLimit = 100;
		// Copies into the existing group arrays instead of replacing them, so references already
		// held elsewhere stay valid.
		restoreDistanceGroups();
		clearStats();
		volume = brightness = 50;
		dialPercent = labelPercent = routeSummary = speedSignMode = refreshMode = 0;
		extraPages = stopAudioOnStart = false;
		longLabels = smoothScroll = showZoomHelp = animateMarkers = false;
		showSymbolLabels = true;
	}

	private static void clearStats() {
		normalCount = normalTotalMs = recalcCount = recalcTotalMs = unusedCount = unusedTotalMs = part2Failed = 0;
		for (int i = 0; i < normalMs.length; i++) {
			normalMs[i] = normalBytes[i] = recalcMs[i] = recalcBytes[i] = unusedMs[i] = unusedBytes[i] = 0;
		}
	}

	/** Reads the stored settings; defaults stay where nothing (valid) is stored. */
	public static void load() {
		// Defaults come first so that a missing record, a version mismatch or a read failure all
		// end with defaults in place.
		setDefaults();
		byte[] data = readRecord(SETTINGS_STORE, 1);
		if (data == null)
			return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			if (in.readInt() != VERSION)
				return;
			readFields(in);
		} catch (Throwable e) {
			// A failed read may leave some fields already overwritten, so everything is set back
			// to defaults.
			setDefaults();
		}
	}

	/** Writes every persistent field; never throws. */
	public static void save() {
		// Errors from serialising or writing are swallowed; a failed save simply leaves the older
		// record in place.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(VERSION);
			writeFields(out);
			out.flush();
			writeRecord(SETTINGS_STORE, 1, bytes.toByteArray());
		} catch (Throwable e) {
		}
	}

	private static void writeFields(DataOutputStream o) throws java.io.IOException {
		o.writeUTF(userId);
		o.writeInt(currentServer);
		o.writeInt(fixedServer);
		o.writeBoolean(altServers);
		o.writeBoolean(useProxy);
		o.writeUTF(proxyHost);
		o.writeBoolean(debugMode);
		o.writeBoolean(showErrorCodes);
		o.writeBoolean(delayCallbacks);
		// A null sensor is written as an empty string, and readFields turns an empty string back
		// into null.
		o.writeUTF(gpsSensor == null ? "" : gpsSensor);
		o.writeInt(gpsDeviceClass);
		o.writeBoolean(trackingEnabled);
		o.writeUTF(accountId);
		o.writeUTF(displayName);
		o.writeUTF(serverHost);
		o.writeInt(serverMode);
		o.writeUTF(ownName);
		o.writeUTF(otherName);
		o.writeBoolean(fastStartup);
		o.writeInt(scalingMode);
		// The position of each value in flags() and ints() is its position in the record; setFlags
		// and setInts must use the same order.
		boolean[] b = flags();
		for (int i = 0; i < b.length; i++)
			o.writeBoolean(b[i]);
		int[] n = ints();
		for (int i = 0; i < n.length; i++)
			o.writeInt(n[i]);
		// Eight groups of 4,4,5,5,5,4,4,5 entries give 36 booleans, read back into the same arrays
		// by length.
		for (int g = 0; g < 8; g++) {
			boolean[] grp = groups(g);
			for (int i = 0; i < grp.length; i++)
				o.writeBoolean(grp[i]);
		}
		int[][] s = statArrays();
		for (int a = 0; a < s.length; a++)
			for (int i = 0; i < s[a].length; i++)
				o.writeInt(s[a][i]);
	}

	private static void readFields(DataInputStream in) throws java.io.IOException {
		userId = in.readUTF();
		currentServer = in.readInt();
		fixedServer = in.readInt();
		altServers = in.readBoolean();
		useProxy = in.readBoolean();
		proxyHost = in.readUTF();
		debugMode = in.readBoolean();
		showErrorCodes = in.readBoolean();
		delayCallbacks = in.readBoolean();
		gpsSensor = in.readUTF();
		if (gpsSensor.length() == 0)
			gpsSensor = null;
		gpsDeviceClass = in.readInt();
		trackingEnabled = in.readBoolean();
		accountId = in.readUTF();
		displayName = in.readUTF();
		serverHost = in.readUTF();
		serverMode = in.readInt();
		ownName = in.readUTF();
		otherName = in.readUTF();
		fastStartup = in.readBoolean();
		scalingMode = in.readInt();
		// Flags and ints are read into temporary arrays and applied only after every field has
		// been read, while groups and statistics are written straight into the live arrays.
		boolean[] b = new boolean[flags().length];
		for (int i = 0; i < b.length; i++)
			b[i] = in.readBoolean();
		int[] n = new int[ints().length];
		for (int i = 0; i < n.length; i++)
			n[i] = in.readInt();
		for (int g = 0; g < 8; g++) {
			boolean[] grp = groups(g);
			for (int i = 0; i < grp.length; i++)
				grp[i] = in.readBoolean();
		}
		int[][] s = statArrays();
		for (int a = 0; a < s.length; a++)
			for (int i = 0; i < s[a].length; i++)
				s[a][i] = in.readInt();
		setFlags(b);
		setInts(n);
	}

	/**
	 * Returns a snapshot of the current values; changing this array does not change the fields.
	 */
	private static boolean[] flags() {
		return new boolean[] {gpsEnabled, restricted, imperial, cursorHidden, compactLayout, compactMenu,
			expandFollowMenu, hideAdvanced, showHints, testMode, altMode, autoSave, showRecalc,
			showRecalcInfo, hideNav, keepAlive, sendStats, logErrors, warnOffline, showTrackInfo,
			fastRecalc, nightEverywhere, nightSupport, autoRecalc, activeFlag, flashPoi, addressInfoMap,
			alwaysHistory, askHistoryAddr, showFavMenu, closeSplash, versionControl, substringSearch,
			askNewMap, autosendGps, extraPages, stopAudioOnStart, longLabels, smoothScroll, showZoomHelp,
			animateMarkers, showSymbolLabels};
	}

	private static void setFlags(boolean[] b) {
		int i = 0;
		gpsEnabled = b[i++]; restricted = b[i++]; imperial = b[i++]; cursorHidden = b[i++];
		compactLayout = b[i++]; compactMenu = b[i++]; expandFollowMenu = b[i++]; hideAdvanced = b[i++];
		showHints = b[i++]; testMode = b[i++]; altMode = b[i++]; autoSave = b[i++]; showRecalc = b[i++];
		showRecalcInfo = b[i++]; hideNav = b[i++]; keepAlive = b[i++]; sendStats = b[i++];
		logErrors = b[i++]; warnOffline = b[i++]; showTrackInfo = b[i++]; fastRecalc = b[i++];
		nightEverywhere = b[i++]; nightSupport = b[i++]; autoRecalc = b[i++]; activeFlag = b[i++];
		flashPoi = b[i++]; addressInfoMap = b[i++]; alwaysHistory = b[i++]; askHistoryAddr = b[i++];
		showFavMenu = b[i++]; closeSplash = b[i++]; versionControl = b[i++]; substringSearch = b[i++];
		askNewMap = b[i++]; autosendGps = b[i++]; extraPages = b[i++]; stopAudioOnStart = b[i++];
		longLabels = b[i++]; smoothScroll = b[i++]; showZoomHelp = b[i++]; animateMarkers = b[i++];
		showSymbolLabels = b[i++];
	}

	/**
	 * Also carries the scalar statistics counters, so they are saved and cleared along with the
	 * other ints.
	 */
	private static int[] ints() {
		return new int[] {keyboardLayout, defaultInputMode, gpsMode, sound, displayFlags, optionFlags,
			routeMode, recalcStyle, audioFormat, lightApi, audioMode, dayNightMode, distanceLimit, gpsSource,
			volume, brightness, dialPercent, labelPercent, routeSummary, speedSignMode, refreshMode,
			normalCount, normalTotalMs, recalcCount, recalcTotalMs, unusedCount, unusedTotalMs, part2Failed};
	}

	private static void setInts(int[] n) {
		int i = 0;
		keyboardLayout = n[i++]; defaultInputMode = n[i++]; gpsMode = n[i++]; sound = n[i++];
		displayFlags = n[i++]; optionFlags = n[i++]; routeMode = n[i++]; recalcStyle = n[i++];
		audioFormat = n[i++]; lightApi = n[i++]; audioMode = n[i++]; dayNightMode = n[i++];
		distanceLimit = n[i++]; gpsSource = n[i++]; volume = n[i++]; brightness = n[i++];
		dialPercent = n[i++]; labelPercent = n[i++]; routeSummary = n[i++]; speedSignMode = n[i++];
		refreshMode = n[i++]; normalCount = n[i++]; normalTotalMs = n[i++]; recalcCount = n[i++]; recalcTotalMs = n[i++];
		unusedCount = n[i++]; unusedTotalMs = n[i++]; part2Failed = n[i++];
	}

	private static int[][] statArrays() {
		return new int[][] {normalMs, normalBytes, recalcMs, recalcBytes, unusedMs, unusedBytes};
	}

	/** Device-dependent first-run values; keeps what the user saved. */
	public static void applyDeviceDefaults() {
		// Only when no settings record exists yet; a stored record keeps the user's choices.
		if (readRecord(SETTINGS_STORE, 1) == null) {
			gpsEnabled = DeviceInfo.hasGps;
			compactLayout = DeviceInfo.useCompactLayout;
		}
	}

	/** All settings back to their defaults, saved. */
	public static void resetSettings() {
		setDefaults();
		save();
	}

	/** Copies the factory distance groups back. */
	public static void restoreDistanceGroups() {
		for (int g = 0; g < 8; g++)
			System.arraycopy(FACTORY_GROUPS[g], 0, groups(g), 0, FACTORY_GROUPS[g].length);
	}

	public static void resetNavStats() {
		clearStats();
		save();
	}

	private static String storeName(int store) {
		return "rs" + store;
	}

	/** Deletes the record stores other than the settings and the GUI data. */
	public static void cleanupStorage(boolean report) {
		// Counts only the stores that were really deleted; the result is shown only when report is
		// true.
		int count = deleteStores();
		if (report)
			Dialog.createInfo("Verwijderde opslag: " + count);
	}

	public static void deleteStorage() {
		deleteStores();
	}

	private static int deleteStores() {
		int count = 0;
		String[] names = RecordStore.listRecordStores();
		// listRecordStores may return null when there are no stores; the loop then does nothing.
		for (int i = 0; names != null && i < names.length; i++) {
			// Store names are compared with "rs0" and "rs7" built through storeName, so changing
			// that naming changes what survives.
			if (names[i].equals(storeName(SETTINGS_STORE)) || names[i].equals(storeName(GUI_STORE)))
				continue;
			try {
				RecordStore.deleteRecordStore(names[i]);
				count++;
			} catch (Throwable e) {
			}
		}
		return count;
	}

	/** The splash image is GUI chunk 5 (record 3 + 5). */
	public static void deleteSplash() {
		deleteRecord(GUI_STORE, 8);
	}

	public static void deleteGui() {
		try {
			// A missing store throws and is ignored; GuiResources.initAndCheck runs either way.
			RecordStore.deleteRecordStore(storeName(GUI_STORE));
		} catch (Throwable e) {
		}
		GuiResources.initAndCheck();
	}

	/** Record recordId (from 1) of the given store, or null when missing or empty. */
	public static synchronized byte[] readRecord(int store, int recordId) {
		RecordStore rs = null;
		try {
			// Opening with create false throws when the store does not exist, which returns null.
			// An empty record also gives null, so deleteRecord's emptied records read as missing.
			rs = RecordStore.openRecordStore(storeName(store), false);
			byte[] data = rs.getRecord(recordId);
			return data == null || data.length == 0 ? null : data;
		} catch (Throwable e) {
			return null;
		} finally {
			close(rs);
		}
	}

	public static boolean writeRecord(int store, int recordId, byte[] data) {
		return writeRecordRange(store, recordId, data, 0, data == null ? 0 : data.length);
	}

	public static synchronized boolean writeRecordRange(int store, int recordId, byte[] data, int off, int len) {
		RecordStore rs = null;
		try {
			// The store is created if it does not exist. Example: for a new store and recordId 1,
			// next id 1 is at most 1, so one empty record is added, the next id becomes 2 and the
			// loop stops; setRecord then fills id 1.
			rs = RecordStore.openRecordStore(storeName(store), true);
			// Record ids are handed out in order and never reused: fill up to recordId.
			while (rs.getNextRecordID() <= recordId)
				rs.addRecord(null, 0, 0);
			rs.setRecord(recordId, data, off, len);
			return true;
		} catch (Throwable e) {
			return false;
		} finally {
			close(rs);
		}
	}

	/** Empties the record (a deleted id could never be written again). */
	public static synchronized void deleteRecord(int store, int recordId) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName(store), false);
			// A zero-length record keeps its id for later writes, and readRecord reports it as
			// null.
			rs.setRecord(recordId, new byte[0], 0, 0);
		} catch (Throwable e) {
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		// Closing errors are ignored so that they never hide the outcome of the read or write.
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Throwable e) {
		}
	}
}
