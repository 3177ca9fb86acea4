/*
 * Extends GeoPoint with conversions between its degree fields and map coordinates. The map
 * coordinates are either the raw degree values or metres on a flat projection, and products are
 * computed in long before dividing.
 */
package math;

/**
 * A GeoPoint with the map's projected coordinates: easting and northing in metres, equirectangular
 * at 52 degrees north (1e-5 degree of latitude = 1.11195 m, of longitude 1.11195 * cos 52 = 0.68458 m).
 */
public class Coordinate extends GeoPoint {

	// Metres per degree of latitude, also used by MapView and Navigator
	public static final int METRES_LAT = 111195;
	private static final int METRES_LON = 68458;

	public Coordinate() {
	}

	public Coordinate(GeoPoint p) {
		super(p.lat, p.lon);
	}

	// Map x: the longitude on lat/lon maps, else the easting in metres.
	public int getX(boolean latLon) {
		// Example: lon 500000 (5 degrees) times 68458 / 100000 gives 342290 m. The long cast
		// matters because 18000000 x 68458 overflows int.
		return latLon ? lon : (int) ((long) lon * METRES_LON / 100000);
	}

	// Map y: the latitude on lat/lon maps, else the northing in metres.
	public int getY(boolean latLon) {
		return latLon ? lat : (int) ((long) lat * METRES_LAT / 100000);
	}

	// Inverse of getX(true)/getY(true).
	public void setLatLon(int x, int y) {
		lon = x;
		lat = y;
	}

	// Inverse of getX(false)/getY(false).
	public void setProjected(int x, int y) {
		// Integer division truncates toward zero, so a round trip through getX(false) can drift:
		// lon 1 gives x 0, which sets lon back to 0.
		lon = (int) ((long) x * 100000 / METRES_LON);
		lat = (int) ((long) y * 100000 / METRES_LAT);
	}

	// The projection is computed on each getX/getY, so there is no cache to refresh.
	public void recalculate() {
	}

	public void copyTo(Coordinate c) {
		c.lat = lat;
		c.lon = lon;
	}
}
