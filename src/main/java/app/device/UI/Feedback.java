/*
 * Keeps the light mode, its hold time and the night flag in static state. request and setMode set
 * the mode and light the screen through light, which records when a held light ends; handleInput,
 * called for each input event, compares that end with the clock to decide whether a key only wakes
 * the screen, and renews a held light. computeNight derives the night flag from Settings whenever
 * request or applyNightMode runs; isNight and isNightEverywhere only read it.
 */
package app.device.UI;

import app.device.CMidlet;
import app.device.DateTime;
import app.device.Settings;

/**
 * Backlight and day/night state. MIDP offers only Display.flashBacklight, so every light API
 * choice but "No API" (lightApi 15) lights the screen through it. Light mode 1 (NavScreen.request)
 * holds the light for the given time; other modes leave it to the device. Once a light this class
 * set has run out the screen is dark, and the next key or touch only wakes it.
 */
public final class Feedback {
	private static int mode;
	private static int holdMs;
	/** End of the light this class set, 0 for none. */
	private static long lightUntil;
	/** The key held now only woke the light, so its repeats are swallowed too. */
	private static boolean waking;
	private static boolean night;

	/**
	 * With the no-API choice nothing is lit and lightUntil stays 0, so handleInput never treats
	 * the screen as dark.
	 */
	private static void light(int ms) {
		lightUntil = 0;
		if (Settings.lightApi == 15)
			return;
		CMidlet.display.flashBacklight(ms);
		if (ms > 0)
			lightUntil = System.currentTimeMillis() + ms;
	}

	/**
	 * Input event: -1 shown/dispatched, 0 press, 1 repeat, 2 release. Returns -1 when the event
	 * only wakes the light (MessageCanvas then drops it), else 0. Input renews a held light.
	 */
	public static int handleInput(int ev) {
		if (ev == 1)
			return waking ? -1 : 0;
		if (ev == 2) {
			waking = false;
			return 0;
		}
		// Example: with holdMs 30000 lit at 0 ms, a press at 31000 ms finds dark true, relights
		// until 61000 ms and returns -1; its repeats also return -1 until release.
		boolean dark = lightUntil != 0 && System.currentTimeMillis() > lightUntil;
		// With holdMs 0 a dark screen is relit by light(0), which clears lightUntil, so only the
		// first input after expiry is swallowed.
		if (holdMs > 0 || dark)
			light(holdMs);
		if (ev != 0)
			return 0;
		waking = dark;
		return dark ? -1 : 0;
	}

	public static void request(int newMode, int ms) {
		mode = newMode;
		holdMs = newMode == 1 ? ms : 0;
		night = computeNight();
		light(holdMs);
	}

	/** Applies the day/night settings now; callers pass (0,0). */
	public static void applyNightMode(int a, int b) {
		night = computeNight();
	}

	/** The light API changed: end the light under the old one and apply the mode again. */
	public static void reinit() {
		CMidlet.display.flashBacklight(0);
		light(holdMs);
	}

	/** "Test light": the screen light for 3 s through the chosen API. */
	public static void testLight() {
		light(3000);
	}

	/** Ends the light request of the given mode, -1 any. */
	public static void cancel(int m) {
		if (m == -1 || m == mode)
			setMode(-1);
	}

	public static void setMode(int m) {
		mode = m;
		holdMs = 0;
		light(0);
	}

	/** Start-up: take the day/night and light settings. */
	public static void init() {
		applyNightMode(0, 0);
		reinit();
	}

	/** Night colours on the guidance page. */
	public static boolean isNight() {
		return night;
	}

	/** Night colours on the other pages: only with "Overal nacht" (890). */
	public static boolean isNightEverywhere() {
		return night && Settings.nightEverywhere;
	}

	/**
	 * Only with night support (891) do the 880-883 items exist: 0 "Dag stand" day, 1 "Nacht stand"
	 * night, 2 "Automatisch nacht" and 3 "Opgegeven nacht" night from 19 to 7 h by the clock.
	 */
	private static boolean computeNight() {
		if (!Settings.nightSupport)
			return false;
		if (Settings.dayNightMode >= 2) {
			// Modes 2 and 3 are treated alike here; hour 7 already counts as day and hour 19 as
			// night.
			int hour = DateTime.now(1).hour;
			return hour < 7 || hour >= 19;
		}
		return Settings.dayNightMode == 1;
	}
}
