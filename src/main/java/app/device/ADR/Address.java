/*
 * Holds one named place and turns it into text. The title falls back to an empty string, the first
 * line of the details serves as a short address, and the title plus the details make either the
 * full description or a one-line map label.
 */
package app.device.ADR;

import math.GeoPoint;

/** A named place: a position, a title and optional multi-line details. */
public class Address {
	public GeoPoint location;
	public String title;
	// Multi-line text; may be null or empty
	public String details;

	public Address(GeoPoint location, String title, String details) {
		this.location = location;
		this.title = title;
		this.details = details;
	}

	public Address(Address src) {
		// The copy refers to the same GeoPoint object as src. Assigning a new title or details to
		// one Address later does not change the other.
		this(src.location, src.title, src.details);
	}

	public String getTitle() {
		return title != null ? title : "";
	}

	// First line of the details, or "" when there are none
	public String getAddress() {
		if (details == null) {
			return "";
		}
		int nl = details.indexOf('\n');
		return nl < 0 ? details : details.substring(0, nl);
	}

	public String getDescription() {
		// Empty details count as none, so the result is the bare title without a trailing newline.
		return (details == null || details.length() == 0) ? getTitle() : getTitle() + "\n" + details;
	}

	// One line for the map message: title and first detail line, or the title alone
	public String getLabel(boolean longForm) {
		String a = getAddress();
		return (longForm && a.length() > 0) ? getTitle() + ", " + a : getTitle();
	}
}
