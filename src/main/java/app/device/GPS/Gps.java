/*
 * Keeps one own-position source and one TrackingClient behind a lazily created singleton. The
 * source thread writes the own fix into current, and the tracker sends it and writes the other
 * participant's fix. pause and resume switch the two between dropping and passing data without
 * stopping their threads. selectSource, resetReceiver and setSourceEnabled stop the source and
 * wait for its thread to end before starting a new one, so two sources never write current at
 * once. The public fields are volatile because these threads and the UI read and write them.
 */
package app.device.GPS;

import app.device.Settings;
import app.device.Threads;
import app.device.Util;

/**
 * The GPS: the own fix from the source chosen by Settings.gpsSource, the other participant's fix
 * and the TrackingClient that exchanges them. getInstance() gives the one instance.
 */
public final class Gps {

	private static Gps instance;

	// Own fix, written by the source and sent by the tracker.
	public volatile GpsData current = new GpsData();

	// The other participant's fix, written by the tracker.
	public volatile GpsData otherFix = new GpsData();

	// Number of positions of the other participant received.
	public volatile int otherSequence;

	// The other participant is online.
	public volatile boolean present;

	// Logged in to the tracking server.
	public volatile boolean sessionActive;

	// Set on every tracker event; the map screen clears it when it redraws.
	public volatile boolean changed;

	/**
	 * The tracker exists from construction on, but its thread starts only in startTracker.
	 */
	final TrackingClient tracker = new TrackingClient(this);
	private boolean trackerStarted;
	private LocationBase source;

	Gps() {
	}

	public static synchronized Gps getInstance() {
		if (instance == null) {
			instance = new Gps();
		}
		return instance;
	}

	public static void start() {
		getInstance().resume();
	}

	// At exit: stop the source, end the tracking session and the tracker's thread.
	public static void stop() {
		// Reads the field directly, so stopping at exit never creates an instance.
		Gps gps = instance;
		if (gps == null) {
			return;
		}
		gps.stopSource();
		gps.tracker.stop();
	}

	// The source goes on but its fixes are dropped and the last one stays, so a switch of screens
	// (one screen's hide, the next one's show) keeps the own fix. setSourceEnabled(false) switches it off.
	public synchronized void pause() {
		if (source != null) {
			source.paused = true;
		}
		tracker.pause();
	}

	public synchronized void resume() {
		// A source that is still running is only unpaused. A finished or missing one is replaced,
		// and only while GPS is enabled in the settings.
		if (Settings.gpsEnabled) {
			if (source != null && !source.finished) {
				source.paused = false;
			} else {
				startSource();
			}
		}
		startTracker();
	}

	// Starts the tracker thread once and lets it send positions.
	synchronized void startTracker() {
		// The thread is started at most once per Gps; later calls only let the tracker send again.
		if (!trackerStarted) {
			trackerStarted = true;
			Threads.create(tracker).start();
		}
		tracker.resume();
	}

	public GpsData getOwnPosition() {
		GpsData d = current;
		// A fix that is not usable returns null rather than stale data.
		return d.isUsable() ? d : null;
	}

	public GpsData getOtherPosition() {
		// Until the first position of the other participant arrives, this returns null.
		return otherSequence > 0 ? otherFix : null;
	}

	// Chooses the source (1 Bluetooth, 2 built-in, 3 serial, 4 Location API, 5 test) and restarts it.
	public synchronized void selectSource(int route, boolean flag) {
		// The choice is saved before the restart, and startSource reads it back from Settings.
		Settings.gpsSource = route;
		Settings.save();
		restartSource();
	}

	// Forgets the chosen Bluetooth receiver, so a new search lists all devices.
	public synchronized void resetReceiver() {
		Settings.gpsSensor = null;
		Settings.gpsDeviceClass = 0;
		Settings.save();
		restartSource();
	}

	// Switches the position source on or off.
	public synchronized void setSourceEnabled(boolean on) {
		if (on) {
			restartSource();
			return;
		}
		// Turning off marks the fix offline with status 0 after the source thread has ended, so
		// the thread cannot overwrite these values.
		endSource();
		current.online = false;
		current.status = 0;
	}

	private void restartSource() {
		endSource();
		if (Settings.gpsEnabled) {
			startSource();
		}
	}

	// Stops the source and waits until its thread no longer writes current.
	private void endSource() {
		if (source != null) {
			source.stop();
			// Polls every 100 ms. The callers are synchronized, so other synchronized Gps methods
			// wait until the old thread has finished.
			while (!source.finished) {
				Util.sleepMillis(100);
			}
			source = null;
		}
	}

	private void startSource() {
		// source stays null for test mode and the unsupported sources, which makes resume call
		// startSource again each time.
		source = null;
		switch (Settings.gpsSource) {
			case 4:
				source = new LocationReceiver(current);
				source.start();
				return;
			case 5:
				// Test: the Navigator's route simulation writes current itself while
				// Settings.gpsSource == 5; there is no source thread here.
				return;
			default:
				// 1-3 need device APIs (Bluetooth, built-in, serial port) that are not present:
				// the choice is stored and the status shows that no receiver answers.
				current.online = false;
				// Source 0 gets status 0, and the sources 1-3 get status 7.
				current.status = Settings.gpsSource == 0 ? 0 : 7;
		}
	}

	private void stopSource() {
		if (source != null) {
			// Unlike endSource this does not wait for the thread, so exit is not held up.
			source.stop();
		}
	}
}
