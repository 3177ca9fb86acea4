/*
 * Holds a latitude and longitude as ints in hundred-thousandths of a degree, with plain accessors
 * and a range check.
 */
package math;

// A position in int degrees x 100000.
public class GeoPoint {

	protected int lat;
	protected int lon;

	public GeoPoint() {
	}

	public GeoPoint(int lat, int lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public int getLatitude() {
		return lat;
	}

	public int getLongitude() {
		return lon;
	}

	public void setLatitude(int lat) {
		this.lat = lat;
	}

	public void setLongitude(int lon) {
		this.lon = lon;
	}

	// False for (0,0) and for points outside the globe.
	public boolean isValid() {
		// The bounds are plus or minus 90 and 180 degrees in that unit.
		return (lat != 0 || lon != 0) && lat >= -9000000 && lat <= 9000000 && lon >= -18000000 && lon <= 18000000;
	}
}
