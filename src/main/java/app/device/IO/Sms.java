/*
 * Empty start and stop hooks for the SMS service; both calls return at once and touch no state.
 */
package app.device.IO;

/**
 * SMS service, started with the program and stopped on exit where the device has SMS
 * (DeviceInfo.hasSms). The code holds no port, number or message for it, and without the wireless
 * messaging API (JSR-120) there is nothing to open or close.
 */
public final class Sms {
	public static void start() {
	}

	public static void stop() {
	}
}
