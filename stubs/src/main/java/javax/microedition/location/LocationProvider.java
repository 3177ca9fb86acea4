// Stand-in for the JSR-179 Location API class javax.microedition.location.LocationProvider.
// getInstance reads a CSV track named by the JVM property jsr179.track (no property: no provider):
// lines "lat,lon[,alt_m,course_deg,speed_mps,hacc_m,vacc_m]", '#' starts a comment, an empty
// value is unknown (NaN). The track plays one line a second, looping, from the first getInstance: a
// listener gets the line of the moment, then the next one every interval seconds.
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationProvider {
	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	private static final long START = System.currentTimeMillis();

	private final List<double[]> track;
	private volatile Thread feeder;

	private LocationProvider(List<double[]> track) {
		this.track = track;
	}

	/**
	 * The criteria argument is ignored here; JSR-179 returns null when no provider meets it.
	 */
	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		String path = System.getProperty("jsr179.track");
		if (path == null) {
			return null;
		}
		List<double[]> track = new ArrayList<double[]>();
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			for (String line; (line = in.readLine()) != null;) {
				int hash = line.indexOf('#');
				line = (hash >= 0 ? line.substring(0, hash) : line).trim();
				if (line.isEmpty()) {
					continue;
				}
				String[] f = line.split(",", -1);
				double[] v = new double[7];
				for (int i = 0; i < v.length; i++) {
					v[i] = i < f.length && f[i].trim().length() > 0 ? Double.parseDouble(f[i].trim()) : Double.NaN;
				}
				track.add(v);
			}
		} catch (IOException | NumberFormatException e) {
			throw new LocationException("track " + path + ": " + e);
		}
		return new LocationProvider(track);
	}

	public int getState() {
		return track.isEmpty() ? OUT_OF_SERVICE : AVAILABLE;
	}

	public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
		reset();
		if (listener == null) {
			return;
		}
		// Any interval below one becomes one second here, while in JSR-179 0 means state changes
		// only and -1 the default; timeout and maxAge are ignored.
		final long periodMs = 1000L * (interval > 0 ? interval : 1);
		feeder = new Thread("jsr179-track") {
			public void run() {
				for (int i = (int) ((System.currentTimeMillis() - START) / 1000); feeder == this; i++) {
					if (!track.isEmpty()) {
						double[] v = track.get(i % track.size());
						QualifiedCoordinates c = new QualifiedCoordinates(v[0], v[1], (float) v[2], (float) v[5], (float) v[6]);
						listener.locationUpdated(LocationProvider.this,
								new Location(c, (float) v[3], (float) v[4], System.currentTimeMillis()));
					}
					try {
						Thread.sleep(periodMs);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		feeder.setDaemon(true);
		feeder.start();
	}

	public synchronized void reset() {
		if (feeder != null) {
			feeder.interrupt();
			feeder = null;
		}
	}
}
