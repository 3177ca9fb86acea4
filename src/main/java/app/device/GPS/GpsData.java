package app.device.GPS;

import app.device.DateTime;
import app.device.Strings;
import app.device.Util;
import math.Coordinate;

// Stores the state of a GPS fix.
public final class GpsData {

	// The current status of the GPS device as a numeric code.
	public int status = 0;

	// Whether the GPS is online and has a position signal.
	public boolean online;

	public boolean hasFix;

	// Whether there is a valid time reference.
	public boolean hasTimestamp;

	// The quality of the current fix.
	public int fixQuality;

	public int satellites;

	public int signalLevel;

	// Mean of the horizontal and vertical accuracy in millimetres.
	public int accuracy;

	// The horizontal accuracy in millimetres.
	public int horizontalAccuracy;

	public int verticalAccuracy;

	// Heading in hundredths of a degree.
	public int heading;

	// Heading as reported by the receiver, in hundredths of a degree.
	public int rawHeading;

	// The absolute altitude in mm.
	public int altitude;

	// Current speed in metres per hour.
	public int speed;

	// Date and time of the last fix (GMT+0).
	public DateTime timestamp;

	// Set whenever the heading has been updated.
	public boolean headingChanged;

	// Age of the time of the last fix.
	public int age;

	// Time at which the last location update was received.
	public int lastFixTime;

	// Our measured GPS position.
	public Coordinate position;

	public Coordinate prevPosition;

	public String label;

	// Vertical accuracy in millimetres.
	public int count;

	// Heading used for display; it only follows the measured
	// heading while moving.
	public int displayHeading;

	// Set after each location update.
	public boolean updated;

	// Per-satellite data.
	public int[] satelliteIds;
	public Satellite[] satelliteInfo;

	public GpsData() {
		this.position = new Coordinate();
		this.prevPosition = new Coordinate();
		this.timestamp = new DateTime();
		this.satelliteIds = new int[12];
		this.satelliteInfo = new Satellite[12];
	}

	/**
	 * Needs isReady() plus either a fix quality of at least 2 or hasFix.
	 */
	public final boolean isUsable() {
		return this.isReady() && (this.fixQuality >= 2 || this.hasFix);
	}

	public final boolean isActive() {
		return this.status == 2 || this.status == 8;
	}

	public final boolean isGoodSignal() {
		return this.signalLevel > 3 || this.hasFix;
	}

	/**
	 * Going online forces status 2, fix quality 3 and signal 12, so isUsable() holds and
	 * getStatusCode() returns 0. Going offline leaves those values as they are.
	 */
	public final void setOnline(boolean flag) {
		if (flag) {
			this.online = true;
			this.status = 2;
			this.fixQuality = 3;
			this.signalLevel = 12;
		} else {
			this.online = false;
		}
	}

	public final int getRawBearing() {
		return 9000 - this.heading;
	}

	/**
	 * setHeading() stores 9000 minus its argument, so this returns it unchanged: setHeading(2500)
	 * keeps 6500 and returns 2500.
	 */
	public final int getBearing() {
		return 9000 - this.displayHeading;
	}

	// Maps the status and signal data to a level from 0 (best) to 6.
	public final int getStatusCode() {
		if (this.status == 0) {
			return 6;
		}

		// Status 8 returns 5 here even though isActive() treats it like status 2.
		switch (this.status) {
			case 3:
			case 4:
			case 5:
			case 7:
				return 4;
			case 8:
				return 5;
		}
		if (!this.isUsable()) {
			return 3;
		}
		// Signal levels only lower the result while hasFix is false.
		if (this.signalLevel < 4 && !this.hasFix) {
			return 2;
		}
		if (this.signalLevel < 5 && !this.hasFix) {
			return 1;
		}
		return 0;
	}

	// Returns the player's current speed in kmh.
	public final String getSpeedText() {
		return Util.formatFixedDecimal(this.speed / 100, 10, 1) + " kmh";
	}

	// Returns a text for the current status, or null if there is none.
	public final String getStatusText() {
		// Statuses 0 and 6, and 2 or 8 with a usable fix, have no text.
		switch (this.status) {
			case 1:
				return Strings.get(143);
			case 2:
			case 8:
				if (!this.isUsable()) {
					return Strings.get(143);
				}
				break;

			case 3:
				return Strings.get(141);
			case 4:
				return Strings.get(607);
			case 5:
				return Strings.get(140);
			case 7:
				return Strings.get(142);
		}
		return null;
	}

	// Returns the date and time of the last fix, or "---" if unknown.
	public final String getTimeText() {
		if (this.hasTimestamp) {
			return this.timestamp.toDisplayString() + " GMT+0";
		}
		return "---";
	}

	public final boolean isReady() {
		return this.online && this.isActive();
	}

	public final void setHeading(int hdg) {
		this.heading = this.displayHeading = 9000 - hdg;
		this.headingChanged = true;
	}

	public final void setTimestamp(long date) {
		// The time is kept at offset 0, matching the "GMT+0" shown by getTimeText().
		this.hasTimestamp = this.timestamp.setFromMillis(date, 0);
	}

	public final void setTimestamp(String date, String time) {
		this.hasTimestamp = this.timestamp.parseDateTime(time, date);
	}

	public final void update() {
		// Take the receiver's heading unless speed and heading are both zero.
		if (this.speed != 0 || this.rawHeading != 0) {
			this.heading = this.rawHeading;
		}

		// Update heading only at speeds over 0.8 kmh to avoid
		// rotating the screen when the user's stuck in a traffic jam.
		if (this.isUsable() && this.speed > 800) {
			this.displayHeading = this.heading;
		}

		this.headingChanged = true;
	}

	public final void updateAge() {
		// In milliseconds, narrowed to int.
		this.age = (int) (DateTime.nowMillis() - this.timestamp.getUtcMillis());
	}
}
