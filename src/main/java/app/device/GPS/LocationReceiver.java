/*
 * Runs the worker loop that registers for location updates and copies each valid reading into the
 * shared GpsData. run() gets a provider, registers this object as listener and marks status 1,
 * then 2 once a provider exists, and idles until stopSignal is set. It then unregisters, marks
 * status 7 and waits up to 10 s before trying again. locationUpdated() converts the readings to
 * GpsData units under the GpsData monitor.
 */
package app.device.GPS;

import app.device.Util;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

// Receives positions from the JSR-179 location API.
final class LocationReceiver extends LocationBase
		implements LocationListener {

	public LocationReceiver(GpsData gps) {
		this.gpsData = gps;
	}

	public final void run() {
		LocationProvider locationProvider = null;

		// With hasFix true, isUsable() needs only online and an active status, not fixQuality.
		this.gpsData.hasFix = true;
		this.gpsData.label = null;
		this.gpsData.status = 6;

		while (this.stopSignal == null) {
			try {
				locationProvider = LocationProvider.getInstance(null);
				// Asks for an update every second; -1 keeps the default timeout and maximum age.
				locationProvider.setLocationListener(this, 1, -1, -1);
				this.gpsData.status = 1;
			} catch (Exception ex) {
			}

			if (locationProvider != null) {
				this.active = true;
				this.gpsData.status = 2;

				while (this.stopSignal == null) {
					Util.sleepMillis(1000);
				}
				this.active = false;

				try {
					// Removing the listener first means no callback writes GpsData after the
					// provider is reset.
					locationProvider.setLocationListener(null, -1, -1, -1);
					locationProvider.reset();
				} catch (Exception ex) {
				}
			}
			locationProvider = null;
			this.gpsData.status = 7;

			// Wait before trying again.
			int time = Util.currentMillis();
			// Waits 10000 ms in 100 ms sleeps, leaving early once stopSignal is set.
			while (Util.currentMillis() - time <= 10000) {
				if (this.stopSignal != null) {
					break;
				}
				Util.sleepMillis(100);
			}
		}

		this.onFinished();
	}

	@Override
	public final void locationUpdated(LocationProvider locationProvider,
									  Location location) {
		if (this.paused) {
			return;
		}
		synchronized (this.gpsData) {
			location.getLocationMethod();

			// Go offline if the provider is not available.
			if (locationProvider.getState() != LocationProvider.AVAILABLE) {
				this.gpsData.online = false;
				this.gpsData.lastFixTime = Util.currentMillis();
			} else if (location.isValid()) {
				this.gpsData.online = true;
				this.gpsData.lastFixTime = Util.currentMillis();
				// Degrees become hundredths (45.5 gives 4550); 2.5 m/s becomes 9000 m/h, which is
				// above 800, so update() moves displayHeading.
				this.gpsData.rawHeading = (int) (100.0 * location.getCourse());
				this.gpsData.speed = (int) (3600.0 * location.getSpeed());
				// update() reads rawHeading and speed, so both must be set first.
				this.gpsData.update();
				this.gpsData.setTimestamp(location.getTimestamp());
				this.gpsData.updateAge();

				// Unknown accuracies are stored as 99999.
				QualifiedCoordinates coords = location.getQualifiedCoordinates();
				float hAccuracy = coords.getHorizontalAccuracy();
				float vAccuracy = coords.getVerticalAccuracy();
				this.gpsData.horizontalAccuracy = !Float.isNaN(hAccuracy) ?
						(int) (1000.0 * hAccuracy) : 99999;
				this.gpsData.verticalAccuracy = !Float.isNaN(vAccuracy) ?
						(int) (1000.0 * vAccuracy) : 99999;
				// If only one accuracy is unknown, its 99999 still enters the mean.
				this.gpsData.accuracy = (this.gpsData.horizontalAccuracy + this.gpsData.verticalAccuracy) / 2;
				this.gpsData.altitude = (int) (1000.0 * coords.getAltitude());
				// Keeps the old position before it is overwritten.
				this.gpsData.position.copyTo(this.gpsData.prevPosition);
				// Degrees are scaled by 100000: 13.40495 gives 1340495.
				this.gpsData.position.setLongitude((int) (100000.0 * coords.getLongitude()));
				this.gpsData.position.setLatitude((int) (100000.0 * coords.getLatitude()));

				this.gpsData.position.recalculate();
			}

			location.getExtraInfo("application/X-jsr179-location-nmea");

			// Go offline if no valid update arrived for a while.
			if (this.gpsData.online) {
				// lastFixTime only moves on updates above, so 15000 ms without one marks the
				// device offline.
				if (Util.currentMillis() - this.gpsData.lastFixTime > 15000)
				{
					this.gpsData.online = false;
				}
			}

			this.gpsData.updated = true;
		}
	}

	@Override
	public final void providerStateChanged(LocationProvider locationProvider,
										   int newState) {
		// Not used.
	}
}
