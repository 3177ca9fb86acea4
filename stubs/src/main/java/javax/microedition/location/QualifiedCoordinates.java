// Stand-in for the JSR-179 Location API class javax.microedition.location.QualifiedCoordinates.
package javax.microedition.location;

public class QualifiedCoordinates {
	private final double lat, lon;
	private final float alt, hAcc, vAcc;

	/**
	 * No range checks here; JSR-179 throws IllegalArgumentException for out-of-range values.
	 */
	QualifiedCoordinates(double lat, double lon, float alt, float hAcc, float vAcc) {
		this.lat = lat;
		this.lon = lon;
		this.alt = alt;
		this.hAcc = hAcc;
		this.vAcc = vAcc;
	}

	public double getLatitude() {
		return lat;
	}

	public double getLongitude() {
		return lon;
	}

	// Metres, NaN if unknown.
	public float getAltitude() {
		return alt;
	}

	public float getHorizontalAccuracy() {
		return hAcc;
	}

	public float getVerticalAccuracy() {
		return vAcc;
	}
}
