package app.device.IO;

/** SMS service. Without the wireless messaging API (JSR-120) there is nothing to open or close. */
public final class Sms {
	public static void start() {
	}

	public static void stop() {
	}
}
