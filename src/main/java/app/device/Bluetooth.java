/*
 * Tracks whether the JSR-82 API is present and whether Bluetooth is switched on, and reports the
 * outcome of a device scan as an info dialog.
 */
package app.device;

import app.device.UI.Dialog;

/**
 * Bluetooth state. The JSR-82 API announces itself with the bluetooth.api.version property;
 * without it there are no devices to find.
 */
public final class Bluetooth {
	private static boolean available;
	private static boolean enabled;

	/** Start-up: looks for the Bluetooth API. */
	public static void poll() {
		available = System.getProperty("bluetooth.api.version") != null;
	}

	public static void reset() {
		enabled = false;
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	public static void scanDevices() {
		// Absence of the API is reported first; only when it is present does the on or off flag
		// pick the message.
		Dialog.createInfo("Bluetooth: " + (!available ? "niet aanwezig" : enabled ? "geen apparaten gevonden" : "uit"));
	}
}
