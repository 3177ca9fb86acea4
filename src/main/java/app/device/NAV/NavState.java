/*
 * Holds one route stop as parsed by the Navigator: position, symbol, its leg's length and time,
 * names and warnings. The describe methods build the stop's text from the street, road number and
 * direction, and return null when none is set.
 */
package app.device.NAV;

// One stop of a route: a manoeuvre point with the leg that follows it.
public class NavState extends Maneuver {

	// Degrees x 100000.
	public int lat, lon;

	// Symbol for drawManeuver: 33-37 dials, 308 destination, else a symbols.dat id.
	public int symbolId;

	// Leg from this stop to the next (m, s); cumulative to the end of that leg.
	public int segDist, segTime, cumDist, cumTime;

	public String label;
	public String roadNumber;
	public String direction;

	// km/h, 0 = none
	public int speedLimit;

	// Marked by the user in the list; avoided when recalculating.
	public boolean alerted;

	public boolean hasImage;

	public int warningRange;
	public boolean hasPrimaryWarning, hasSecondaryWarning;

	// Metres along the route from the position to this stop, set by the Navigator.
	int distance;

	// Compact text: the street, or the direction after the prefix.
	public String describe(String prefix) {
		if (label != null && label.length() > 0) return label;
		// The prefix is only used in front of a direction, never before a street.
		if (direction != null && direction.length() > 0) return prefix + direction;
		return null;
	}

	// Full text: street, road number and direction.
	public String describe(boolean longForm, String prefix) {
		if (!longForm) return describe(prefix);
		StringBuffer sb = new StringBuffer();
		if (label != null && label.length() > 0) sb.append(label);
		if (roadNumber != null && roadNumber.length() > 0) {
			if (sb.length() > 0) sb.append(' ');
			// With all three set the result reads like "Main St (A1) to Centre" when the prefix is
			// "to ".
			sb.append('(').append(roadNumber).append(')');
		}
		if (direction != null && direction.length() > 0) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(prefix).append(direction);
		}
		// null rather than an empty string when there is nothing to show.
		return sb.length() > 0 ? sb.toString() : null;
	}

	public String getSubLabel() {
		return roadNumber != null && roadNumber.length() > 0 ? roadNumber : null;
	}

	public int getDistance() {
		return distance;
	}
}
