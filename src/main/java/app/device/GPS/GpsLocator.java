/*
 * Reports that no built-in GPS exists: isSupported is always false and getDeviceId always null.
 */
package app.device.GPS;

// Probe for a vendor built-in GPS (source 2). No such device API is present, so there is none.
public final class GpsLocator {

	private GpsLocator() {
	}

	public static boolean isSupported() {
		return false;
	}

	// The device id the built-in GPS reports; none without one.
	public static String getDeviceId() {
		return null;
	}
}
