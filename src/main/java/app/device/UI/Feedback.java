package app.device.UI;

import app.device.CMidlet;
import app.device.DateTime;
import app.device.Settings;

/**
 * Backlight and day/night state. MIDP offers only Display.flashBacklight, so every light API
 * choice but "No API" (lightApi 15) lights the screen through it. Light modes as NavScreen
 * requests them: 1 keep the light on for the given time, 3 and 4 leave it to the device.
 */
public final class Feedback {
	private static int mode;
	private static int holdMs;
	private static boolean night;

	private static void light(int ms) {
		if (Settings.lightApi != 15)
			CMidlet.display.flashBacklight(ms);
	}

	/**
	 * Input event: -1 shown/dispatched, 0 press, 1 repeat, 2 release. The device wakes its own
	 * light on a key, so no event is swallowed; a press renews a held light.
	 */
	public static int handleInput(int ev) {
		if (ev == 0 && mode == 1)
			light(holdMs);
		return 0;
	}

	public static void request(int newMode, int ms) {
		mode = newMode;
		holdMs = ms;
		night = computeNight();
		light(newMode == 1 ? ms : 0);
	}

	/** Progress dialogs use the same light modes as request. */
	public static void playFeedback(int newMode, int ms) {
		request(newMode, ms);
	}

	/** Applies a changed day/night setting now; callers pass (0,0). */
	public static void show(int a, int b) {
		night = computeNight();
	}

	/** The light API changed: end the light under the old one and apply the mode again. */
	public static void reinit() {
		CMidlet.display.flashBacklight(0);
		light(mode == 1 ? holdMs : 0);
	}

	/** "Test light": the screen light for 3 s. */
	public static void reset() {
		light(3000);
	}

	/** Ends the light request of the given mode, -1 any. */
	public static void cancel(int m) {
		if (m == -1 || m == mode)
			setMode(-1);
	}

	public static void setMode(int m) {
		mode = m;
		light(0);
	}

	/** Start-up: take the day/night and light settings. */
	public static void submit() {
		night = computeNight();
		reinit();
	}

	public static boolean isNight() {
		return night;
	}

	/** Night colours on the other pages too (item 890, "Overal nacht"). */
	public static boolean isDay() {
		return night && Settings.nightEverywhere;
	}

	/**
	 * routeMode (menu 428): 2 night, 3 by the clock, else day. With nightSupport, dayNightMode
	 * (880-883) rules instead: 1 night, 2 and 3 by the clock.
	 */
	private static boolean computeNight() {
		int m = Settings.routeMode;
		if (Settings.nightSupport)
			m = Settings.dayNightMode == 1 ? 2 : Settings.dayNightMode >= 2 ? 3 : 0;
		if (m == 3) {
			int hour = DateTime.now(1).hour;
			return hour < 7 || hour >= 19;
		}
		return m == 2;
	}
}
