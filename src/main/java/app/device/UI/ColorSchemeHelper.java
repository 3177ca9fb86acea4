package app.device.UI;

/** Picks the colour scheme. */
public final class ColorSchemeHelper {
	private ColorSchemeHelper() {
	}

	public static boolean isDarkTheme() {
		return Feedback.isNight();
	}
}
