/*
 * Keeps the server-side address list and its map points, and answers near-point lookups.
 * getInstance creates the one Profile and starts the list request at once. Both requests report to
 * this listener, and the callbacks tell them apart by comparing the client with listClient or
 * nearClient. For the list, onResponse parses the reply into incoming and onFinished applies it
 * through set, only on success. set rebuilds the parallel points array and tells the map listener.
 * For findNear, the parsed line lands in result, and onFinished reports it to the map through
 * onProfileResult.
 */
package app.device.ADR;

import app.device.IO.HttpClient;
import app.device.IO.HttpListener;
import app.device.KRT.MapView;
import math.Coordinate;

import java.util.Vector;

/**
 * The user's own address list kept on the server (under the common query's id), shown as points on
 * the map, and the search for an address near a point. Replies after the status line "0":
 * profile.asp a count line, then that many lines "lat;lon;title;details"; near.asp one such line.
 * Details use the two characters \n for a line break. near.asp answers "30" when nothing is near.
 */
public final class Profile implements HttpListener {
	private static Profile instance;
	// 0 idle, 1 loading the list
	public int state;
	// Same order as getPoints(); null when empty
	public Address[] addresses;
	private Coordinate[] points;
	public int loadedCount;
	// Outcome of findNear
	public int errorCode;
	public String errorDetail;
	public Address result;

	private HttpClient listClient;
	private HttpClient nearClient;
	private Address[] incoming;

	private Profile() {
	}

	public static Profile getInstance() {
		if (instance == null) {
			instance = new Profile();
			// The first caller of getInstance also starts the first list request.
			instance.load();
		}
		return instance;
	}

	public Coordinate[] getPoints() {
		return points;
	}

	// Fetches the list again; the map hears of it through onDataChanged
	public void load() {
		state = 1;
		listClient = new HttpClient("/j2me/profile.asp", "v=1", true, this);
		listClient.start();
	}

	public void clear() {
		set(null);
	}

	public void findNear(int lat, int lon, int kind) {
		nearClient = new HttpClient("/j2me/near.asp", "lat=" + lat + "&lon=" + lon + "&k=" + kind, true, this);
		nearClient.start();
	}

	/**
	 * points[i] is always built from addresses[i], so the two arrays keep the same order and
	 * length. loadedCount is that length, or 0 for a null list.
	 */
	private void set(Address[] list) {
		addresses = list;
		points = null;
		loadedCount = 0;
		if (list != null) {
			points = new Coordinate[list.length];
			for (int i = 0; i < list.length; i++) {
				points[i] = new Coordinate(list[i].location);
			}
			loadedCount = list.length;
		}
		// The map is told only when a listener is attached. With no map screen yet, the new list
		// is simply kept for later reads.
		if (MapView.getInstance().getListener() != null) {
			MapView.getInstance().getListener().onDataChanged();
		}
	}

	/**
	 * Example: "5200000;480000;Home;Street 1\nCity" gives latitude 5200000, longitude 480000,
	 * title "Home" and details "Street 1", a line break, "City". A line with fewer than three
	 * separators gives null. A non-numeric coordinate makes Integer.parseInt throw out of this
	 * method.
	 */
	private static Address parse(String line) {
		if (line == null) {
			return null;
		}
		int a = line.indexOf(';');
		int b = line.indexOf(';', a + 1);
		int c = line.indexOf(';', b + 1);
		if (a < 0 || b < 0 || c < 0) {
			return null;
		}
		StringBuffer d = new StringBuffer(line.substring(c + 1));
		// On a match the backslash is deleted and the 'n' that moves into index i is replaced with
		// a real newline. The buffer shrinks by one each time, and the loop bound follows it.
		for (int i = 0; i < d.length() - 1; i++) {
			if (d.charAt(i) == '\\' && d.charAt(i + 1) == 'n') {
				d.deleteCharAt(i);
				d.setCharAt(i, '\n');
			}
		}
		Coordinate p = new Coordinate();
		p.setLatitude(Integer.parseInt(line.substring(0, a).trim()));
		p.setLongitude(Integer.parseInt(line.substring(a + 1, b).trim()));
		return new Address(p, line.substring(b + 1, c), d.toString());
	}

	public boolean onResponse(HttpClient c) {
		if (c == nearClient) {
			// A reply line that does not parse leaves result null.
			result = parse(c.readLineEncoded());
			return true;
		}
		// A missing or non-numeric count line reads as -1, and this list reply is then rejected
		// with false.
		int n = c.readLineInt(-1);
		if (n < 0) {
			return false;
		}
		Vector v = new Vector();
		// Lines that fail to parse are dropped, so the list can hold fewer than n addresses.
		for (int i = 0; i < n; i++) {
			Address a = parse(c.readLineEncoded());
			if (a != null) {
				v.addElement(a);
			}
		}
		Address[] list = new Address[v.size()];
		v.copyInto(list);
		// The list is held back until onFinished, so a failed transfer never replaces the current
		// list.
		incoming = list;
		return true;
	}

	public void onFinished(HttpClient c, int code) {
		if (c == nearClient) {
			nearClient = null;
			errorCode = code;
			// On failure the earlier result is cleared, so onProfileResult never sees an address
			// from a previous search.
			errorDetail = code == 0 ? null : c.getFullMessage();
			if (code != 0) {
				result = null;
			}
			if (MapView.getInstance().getListener() != null) {
				MapView.getInstance().getListener().onProfileResult();
			}
		} else if (c == listClient) {
			listClient = null;
			// state returns to idle whatever the code. A failed load keeps the previous list.
			state = 0;
			// An empty reply becomes null, keeping the rule that addresses is null when empty.
			if (code == 0) {
				set(incoming.length == 0 ? null : incoming);
			}
			incoming = null;
		}
	}

	public boolean onProgress(HttpClient c, int done, int total) {
		return true;
	}
}
