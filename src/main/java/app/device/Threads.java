/*
 * Single place where the app's threads are built, each a plain Thread around the Runnable.
 */
package app.device;

/** Creates the app's background threads; callers start them. */
public final class Threads {
	private Threads() {
	}

	public static Thread create(Runnable r) {
		return new Thread(r);
	}
}
