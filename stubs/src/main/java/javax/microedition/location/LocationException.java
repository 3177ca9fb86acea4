// Stand-in for the JSR-179 Location API class javax.microedition.location.LocationException.
package javax.microedition.location;

public class LocationException extends Exception {
	/**
	 * Only this constructor exists here; JSR-179 also has a no-argument one.
	 */
	public LocationException(String s) {
		super(s);
	}
}
