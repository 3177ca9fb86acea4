/*
 * Base for source threads: start clears stopSignal and starts run, and stop sets it.
 */
package app.device.GPS;

import app.device.Threads;

// A position source: a thread that writes its fixes into gpsData until stopSignal is set.
abstract class LocationBase implements Runnable {

	GpsData gpsData;

	// null: keep running; anything else: stop.
	volatile Object stopSignal;

	// Paused: fixes are dropped, the last one stays.
	volatile boolean paused;

	// True while a provider is attached.
	volatile boolean active;

	// Set when run() has ended.
	volatile boolean finished;

	public abstract void run();

	// The last thing run() does.
	void onFinished() {
		active = false;
		gpsData.online = false;
		finished = true;
	}

	void start() {
		// Clearing the signal first lets a stopped source object run again. Gps.endSource waits on
		// finished, which only onFinished sets.
		stopSignal = null;
		Threads.create(this).start();
	}

	void stop() {
		stopSignal = this;
	}
}
