// Stand-in for the JSR-179 Location API class javax.microedition.location.Location.
package javax.microedition.location;

public class Location {
	private final QualifiedCoordinates coords;
	private final float course, speed;
	private final long timestamp;

	Location(QualifiedCoordinates coords, float course, float speed, long timestamp) {
		this.coords = coords;
		this.course = course;
		this.speed = speed;
		this.timestamp = timestamp;
	}

	public boolean isValid() {
		// Always true here, while a JSR-179 Location reports false for an invalid fix.
		return true;
	}

	// Degrees clockwise from north, NaN if unknown.
	public float getCourse() {
		return course;
	}

	// m/s, NaN if unknown.
	public float getSpeed() {
		return speed;
	}

	// ms since 1970, UTC.
	public long getTimestamp() {
		return timestamp;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coords;
	}

	public int getLocationMethod() {
		return 0;
	}

	public String getExtraInfo(String mimetype) {
		return null;
	}
}
