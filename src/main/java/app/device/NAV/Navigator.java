/*
 * Runs turn-by-turn guidance as a single shared instance. begin starts a one-second timer; onTimer
 * advances the simulated drive and passes each new position to update, which locates it on the
 * route in follow and derives the next stop, distances, arrival and announcements in remaining.
 * recalculate sends a route request; onResponse parses the reply into offered, and onFinished
 * takes it with useRoute, offers it for confirmation, or sets a failure state. The synchronized
 * methods keep the timer, the HTTP callbacks and user calls from changing the route state at the
 * same time.
 */
package app.device.NAV;

import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

import app.device.GameController;
import app.device.Settings;
import app.device.ThrottledTimerTask;
import app.device.TimerListener;
import app.device.Util;
import app.device.ADR.Address;
import app.device.GPS.Gps;
import app.device.GPS.GpsData;
import app.device.IO.HttpClient;
import app.device.IO.HttpListener;
import app.device.SCR.NavScreen;
import app.device.UI.Feedback;
import app.device.UI.TextInputField;
import math.Coordinate;
import math.GeoPoint;
import math.Trig;

// Turn-by-turn guidance: requests the route, follows it on each fix, and simulates a drive along it.
public class Navigator implements HttpListener, TimerListener {

	private static Navigator instance;

	public boolean idle = true, paused, running;
	/**
	 * state values set here: 0 none, 1 following, 2 waiting for a first route, 5 a destination but
	 * no route yet, 9 arrived, 10 within 30 m without a route, 11 recalculation shown, 13-22
	 * failures.
	 */
	public int state, gpsStatus, silentMode, kindIndex, extraMinutes, routeCount;
	// Simulation speed, 10..10000 %.
	public int scalePercent = 100;
	// Time (s) and distance (m) of the route for each kind F1..F9.
	public int[] kindTimes = new int[9], kindDists = new int[9];
	public Address origin, destination;
	public NavRoute route;

	private boolean active, offRoute, arrived;
	private int offCount;
	// Position along the route shape (m) and the shape segment it lies on.
	private int along, seg;
	/**
	 * Metres from the current position along the shape to the next stop, or to the shape end.
	 */
	private long nextDist;
	private NavState pending, announced;
	/**
	 * announcedAt is the smallest announcement distance already given for the announced stop;
	 * pendingUntil is when the shown announcement ends.
	 */
	private int announcedAt, pendingUntil;
	// Announcement distances (m) of the groups A..H as the settings menu lists them; 0 at the point.
	private static final int[][] GROUP_DIST = { { 200, 400, 600, 0 }, { 300, 700, 1500, 3000 },
			{ 50, 100, 300, 500, 0 }, { 100, 200, 400, 600, 0 }, { 50, 200, 400, 600, 0 },
			{ 300, 700, 1500, 3000 }, { 100, 300, 500, 0 }, { 100, 200, 400, 600, 0 } };
	private final Coordinate fix = new Coordinate();
	private boolean haveFix;
	/**
	 * speed is in km/h x 1000, as simulate writes it; heading in degrees, 500 when unknown.
	 */
	private int speed, heading = 500;
	private int startTime, drivenDist;

	private HttpClient request;
	// When the request was sent; the answer's time (ms) and size (bytes) for the statistics.
	private int requestStart, sampleMs, sampleBytes;
	// A recalculated route waiting for the user's confirmation.
	private NavRoute offered;

	// One-second tick while guiding or simulating; the last fix seen.
	private Timer timer;
	/**
	 * Time of the last position passed to update; a different value means a new one.
	 */
	private int lastFix;
	// Simulation: running, distance driven along the shape (m).
	private boolean playing, playWanted;
	private int simAlong;

	public static Navigator getInstance() {
		if (instance == null) {
			instance = new Navigator();
		}
		return instance;
	}

	// Direction from a to b as a screen angle (9000 = straight ahead/up), relative to headingCenti.
	public static int bearing(GeoPoint from, GeoPoint to, int headingCenti) {
		int az = azimuth(from, to);
		// Straight ahead is 9000: a target due north with heading 0 gives 9000, one due east gives
		// 0 (to the right); the result is wrapped into 0..35999.
		int a = 9000 - (az - headingCenti);
		return ((a % 36000) + 36000) % 36000;
	}

	// Metres between two points (equirectangular at their mean latitude).
	public static long distance(GeoPoint a, GeoPoint b) {
		// cosLat takes the sum of both latitudes in 1e-5 degree and halves it: a sum of 10400000
		// is a mean of 52 degrees.
		double k = cosLat(a.getLatitude() + b.getLatitude());
		double dx = x(b, k) - x(a, k), dy = y(b) - y(a);
		return (long) Math.sqrt(dx * dx + dy * dy);
	}

	// Compass azimuth from a to b, hundredths of a degree clockwise from north.
	private static int azimuth(GeoPoint a, GeoPoint b) {
		double k = cosLat(a.getLatitude() + b.getLatitude());
		// 9000 minus the atan2 angle of the east and north offsets, wrapped into 0..35999.
		return (9000 - Trig.atan2(y(b) - y(a), x(b, k) - x(a, k)) + 36000) % 36000;
	}

	private static double cosLat(int latSum) {
		return Math.cos(Math.toRadians(latSum / 200000.0));
	}

	// Local projection: metres east (longitude scaled by cos) and north.
	private static final double METRES = Coordinate.METRES_LAT / 100000.0;

	private static double x(GeoPoint c, double cos) {
		return c.getLongitude() * METRES * cos;
	}

	private static double y(GeoPoint c) {
		return c.getLatitude() * METRES;
	}

	// ---- session ----

	public boolean isActive() {
		return active;
	}

	// The guidance screen shown (or navigation switched on) ends a pause.
	public void setActive(boolean on) {
		active = on;
		if (on) paused = false;
	}

	public synchronized void stop() {
		running = false;
		playWanted = false;
		stopSimulation();
		cancelRequest();
		paused = false;
		idle = true;
		route = null;
		state = 0;
		offered = null;
		Settings.currentRoute = null;
		resetGuidance();
		// The next guidance starts from the next tick's fix, not from this one's.
		haveFix = false;
		lastFix = 0;
		viewChanged();
	}

	// The guidance screen with the whole route.
	public void showNavScreen() {
		GameController.resumeNavigation();
		viewChanged();
	}

	public void setDestination(String name) {
		if (name == null) {
			setDestination((Address) null);
		}
	}

	public synchronized void setDestination(Address a) {
		// Setting the same destination again keeps the route and any request running.
		if (a == destination) return;
		stopSimulation();
		cancelRequest();
		destination = a;
		route = null;
		Settings.currentRoute = null;
		offered = null;
		resetGuidance();
		state = 0;
		if (a != null && running) {
			recalculate();
		}
	}

	public boolean hasDestination() {
		return destination != null && destination.location != null;
	}

	public boolean hasRoute() {
		return route != null;
	}

	public NavRoute getRoute() {
		return route;
	}

	// Start or resume guidance.
	public synchronized void begin() {
		idle = false;
		paused = false;
		running = true;
		startTimer();
		if (route == null) {
			// Without a route this asks for one; if that cannot start, state 5 lets update retry
			// once a position arrives.
			if (!recalculate()) state = hasDestination() ? 5 : 0;
		} else {
			// An arrival (9) is kept when guidance resumes.
			if (state != 9) state = 1;
			offCount = 0;
			offRoute = false;
			if (haveFix) follow();
		}
		viewChanged();
		repaint();
	}

	// Start or stop the drive along the route; without one (idle), the route is asked first.
	public synchronized void toggle() {
		if (playing) {
			stopSimulation();
		} else if (route != null) {
			startSimulation();
		} else if (idle && recalculate()) {
			playWanted = true;
			startTimer();
		}
		repaint();
	}

	public boolean isPlaying() {
		return playing;
	}

	// The simulation stands in for the GPS source while it plays (source 5 has none).
	private void startSimulation() {
		// The receiver is paused so its readings do not overwrite the simulated ones.
		if (Settings.gpsSource != 5) Gps.getInstance().pause();
		// The drive starts where guidance last placed the position on the route.
		simAlong = along;
		playing = true;
		silentMode = 1;
		startTimer();
	}

	private void stopSimulation() {
		if (playing && Settings.gpsSource != 5) Gps.getInstance().resume();
		playing = false;
		silentMode = 0;
		// The timer stays on while guidance runs, since it also delivers real positions.
		if (!running) stopTimer();
	}

	private void startTimer() {
		if (timer == null) timer = ThrottledTimerTask.scheduleRepeating(this, 1000, 1000);
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	// Each second: drive the simulation, then follow the own fix if it is new.
	public void onTimer(Timer t) {
		// A cancelled timer may still fire once; only the current one counts.
		if (t != timer) return;
		GpsData g = Gps.getInstance().current;
		if (playing) {
			boolean moved;
			// Locked on g so the position fields are changed together.
			synchronized (g) {
				moved = simulate(g);
			}
			if (!moved) stopSimulation();
		}
		// An unusable reading is passed on every tick so the loss of position is shown.
		if (g.lastFixTime != lastFix || !g.isUsable()) {
			lastFix = g.lastFixTime;
			update(g);
		}
	}

	// One second of the simulated drive, written into g like a receiver fix (also GPS source 5).
	// False when there is no route left to drive.
	private boolean simulate(GpsData g) {
		NavRoute r = route;
		if (r == null || r.size == 0) return false;
		int[] cum = r.shapeCum;
		int total = cum[cum.length - 1];
		if (simAlong >= total) return false;
		// Speed of the leg being driven, from its length and time (50 km/h without one).
		int i = 0;
		while (i + 1 < r.stopShape.length && cum[r.stopShape[i + 1]] <= simAlong) i++;
		NavState leg = r.stops[i];
		// Leg speed in m/s x 100; 1389 is the 50 km/h default. A 1000 m leg of 72 s gives 1388, so
		// at 100% the drive moves 13 m per tick and at 1000% 138 m.
		int mps100 = leg.segTime > 0 ? leg.segDist * 100 / leg.segTime : 1389;
		int step = Math.max(1, mps100 * scalePercent / 10000);
		simAlong = Math.min(total, simAlong + step);
		int j = 0;
		while (j + 2 < cum.length && cum[j + 1] <= simAlong) j++;
		Coordinate a = r.shape[j], b = r.shape[j + 1];
		int len = Math.max(1, cum[j + 1] - cum[j]);
		// Metres into segment j, never past its end.
		int t = Math.min(len, simAlong - cum[j]);
		g.setOnline(true);
		g.lastFixTime = Util.currentMillis();
		g.setTimestamp(System.currentTimeMillis());
		g.horizontalAccuracy = g.verticalAccuracy = g.accuracy = 5000;
		g.rawHeading = azimuth(a, b);
		// 1388 x 36 = 49968, about 50 km/h in km/h x 1000.
		g.speed = mps100 * scalePercent / 100 * 36;
		g.update();
		// The position being replaced becomes the previous one before it is moved.
		g.position.copyTo(g.prevPosition);
		// Linear interpolation between the segment ends, in long to avoid overflow.
		g.position.setLatitude(a.getLatitude() + (int) ((long) (b.getLatitude() - a.getLatitude()) * t / len));
		g.position.setLongitude(a.getLongitude() + (int) ((long) (b.getLongitude() - a.getLongitude()) * t / len));
		g.position.recalculate();
		g.updated = true;
		return true;
	}

	// ---- route requests ----

	// Request a new route from the fix to the destination, avoiding the marked stops.
	public synchronized boolean recalculate() {
		// Only one route request runs at a time.
		if (!hasDestination() || request != null) return false;
		GpsData g = Gps.getInstance().current;
		GeoPoint from = origin != null && origin.location != null ? origin.location : null;
		// In test mode (GPS source 5) the last simulated position will do.
		if ((g.isUsable() || Settings.gpsSource == 5) && g.position.isValid()) from = g.position;
		if (from == null) return false;
		StringBuffer q = new StringBuffer();
		q.append("flat=").append(from.getLatitude()).append("&flon=").append(from.getLongitude());
		// -1 tells the server there is no heading.
		q.append("&head=").append(g.isUsable() ? g.heading : -1);
		q.append("&tlat=").append(destination.location.getLatitude());
		q.append("&tlon=").append(destination.location.getLongitude());
		q.append("&kind=").append(kindIndex);
		if (route != null) {
			String sep = "&avoid=";
			for (int i = 0; i < route.size; i++) {
				NavState s = route.stops[i];
				if (s.alerted) {
					// Avoided stops go out as lat,lon pairs separated by ';'.
					q.append(sep).append(s.lat).append(',').append(s.lon);
					sep = ";";
				}
			}
		}
		// A followed route stays in use while the new one comes, unless the recalculation is shown (11).
		if (route == null) state = 2;
		else if (Settings.showRecalc) state = 11;
		requestStart = Util.currentMillis();
		request = new HttpClient("/j2me/Route.asp", q.toString(), true, this);
		request.start();
		repaint();
		return true;
	}

	private void cancelRequest() {
		HttpClient h = request;
		request = null;
		if (h != null) h.cancel();
	}

	// Reply lines after the status line: "R len time nStops"; up to 9 "A time dist" (per route kind);
	// nStops "S lat lon sym segDist segTime limit class turn exitNo cw laneL laneR laneB flags warnRange
	// |street|roadNo|direction|exitAngles"; then the shape, "P lat lon" per point.
	public boolean onResponse(HttpClient c) {
		// Replies of a cancelled request are refused.
		if (c != request) return false;
		NavRoute r = null;
		Vector shape = new Vector();
		int count = 0;
		String line;
		while ((line = c.readLine(true)) != null) {
			// Lines start with a letter and a space, so substring(2) is the data; shorter lines
			// are skipped.
			if (line.length() < 2) continue;
			String[] f = split(line.substring(2), '|');
			String[] n = split(f[0], ' ');
			switch (line.charAt(0)) {
				case 'R':
					// The S count from the R line sizes stops; more S lines than that, or an S
					// before R, fail the reply.
					r = new NavRoute(num(n, 2));
					r.totalLen = num(n, 0);
					r.totalTime = num(n, 1);
					r.hasTarget = true;
					break;
				case 'A':
					if (count < kindTimes.length) {
						kindTimes[count] = num(n, 0);
						kindDists[count] = num(n, 1);
						count++;
					}
					break;
				case 'S':
					// Returning false fails the request with 10003.
					if (r == null || r.size >= r.stops.length) return false;
					r.stops[r.size++] = parseStop(n, f);
					break;
				case 'P':
					shape.addElement(new Coordinate(new GeoPoint(num(n, 0), num(n, 1))));
					break;
				default:
					break;
			}
		}
		if (r == null) return false;
		r.shape = new Coordinate[shape.size()];
		shape.copyInto(r.shape);
		// destination is non-null here because a new destination cancels the running request.
		r.finish(destination.location);
		routeCount = count;
		// The parsed route waits in offered for onFinished, which runs after this.
		offered = r;
		return true;
	}

	private static NavState parseStop(String[] n, String[] f) {
		NavState s = new NavState();
		s.lat = num(n, 0);
		s.lon = num(n, 1);
		s.symbolId = num(n, 2);
		s.segDist = num(n, 3);
		s.segTime = num(n, 4);
		s.speedLimit = num(n, 5);
		s.roadClass = num(n, 6);
		s.turnAngle = num(n, 7);
		s.exitNumber = num(n, 8);
		s.clockwise = num(n, 9) != 0;
		s.countLeft = num(n, 10);
		s.countRight = num(n, 11);
		s.countBelow = num(n, 12);
		int flags = num(n, 13);
		s.hasImage = (flags & 1) != 0;
		s.hasPrimaryWarning = (flags & 2) != 0;
		s.hasSecondaryWarning = (flags & 4) != 0;
		s.warningRange = num(n, 14);
		s.label = f.length > 1 && f[1].length() > 0 ? f[1] : null;
		s.roadNumber = f.length > 2 && f[2].length() > 0 ? f[2] : null;
		s.direction = f.length > 3 && f[3].length() > 0 ? f[3] : null;
		String[] ex = split(f.length > 4 ? f[4] : "", ',');
		int k = 0;
		int[] angles = new int[ex.length];
		for (int i = 0; i < ex.length; i++) {
			// Empty items are skipped and non-numbers become 0, so the array is copied down to the
			// k kept angles.
			if (ex[i].length() > 0) angles[k++] = Util.parseIntOrDefault(ex[i], 0);
		}
		s.exitAngles = new int[k];
		System.arraycopy(angles, 0, s.exitAngles, 0, k);
		return s;
	}

	private static int num(String[] a, int i) {
		// Missing fields read as 0.
		return i < a.length ? Util.parseIntOrDefault(a[i], 0) : 0;
	}

	/**
	 * Keeps empty fields: "a||b" splits into "a", "" and "b", and "" into one empty string.
	 */
	private static String[] split(String s, char sep) {
		Vector v = new Vector();
		int p = 0, q;
		while ((q = s.indexOf(sep, p)) >= 0) {
			v.addElement(s.substring(p, q));
			p = q + 1;
		}
		v.addElement(s.substring(p));
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	public synchronized void onFinished(HttpClient c, int code) {
		if (c != request) return;
		request = null;
		NavRoute r = offered;
		offered = null;
		NavScreen s = screen();
		sampleMs = Util.currentMillis() - requestStart;
		sampleBytes = c.bytesRead;
		// An error code, no parsed route, no stops or a shape of under two points all count as no
		// answer.
		if (code != 0 || r == null || r.size == 0 || r.shape.length < 2) {
			record(2);
			playWanted = false;
			// A failed recalculation keeps the route being followed.
			if (route != null) state = arrived ? 9 : 1;
			// 22 no route, 18 bad reply, 21 no permission, 17 server error, 13 no connection
			else state = code == 0 ? 22 : code == 10003 || code == 10004 ? 18 : code == 10011 ? 21 : code < 10000 ? 17 : 13;
		} else if (route != null && !offRoute && Settings.recalcStyle == 0 && s != null && r.totalTime - route.timeLeft >= 60) {
			// Style "after confirmation": a slower route while still on the old one is asked first (minutes later).
			offered = r;
			// Whole minutes, rounded down.
			extraMinutes = (r.totalTime - route.timeLeft) / 60;
			state = arrived ? 9 : 1;
			// offered stays set until confirmCountdown takes it or expireCountdown drops it.
			s.handleActions(256);
		} else {
			// A route already being followed means this answer is a recalculation.
			boolean re = route != null;
			useRoute(r);
			record(re ? 1 : 0);
			if (re) recalcInfo();
		}
		repaint();
	}

	// Route statistics (Debug "Nav-SendStat", home "Statistieken"): per group the number of answers,
	// their summed time in ms and the latest five samples (ms, bytes), newest first. Group 0 a
	// first route, 1 a recalculation taken, 2 an answer not taken (no route, a failure, or an offer let go).
	private void record(int group) {
		int[] ms = group == 0 ? Settings.normalMs : group == 1 ? Settings.recalcMs : Settings.unusedMs;
		int[] bytes = group == 0 ? Settings.normalBytes : group == 1 ? Settings.recalcBytes : Settings.unusedBytes;
		// Shifts the samples one place right, dropping the oldest; System.arraycopy handles the
		// overlap.
		System.arraycopy(ms, 0, ms, 1, ms.length - 1);
		System.arraycopy(bytes, 0, bytes, 1, bytes.length - 1);
		ms[0] = sampleMs;
		bytes[0] = sampleBytes;
		if (group == 0) {
			Settings.normalCount++;
			Settings.normalTotalMs += sampleMs;
		} else if (group == 1) {
			Settings.recalcCount++;
			Settings.recalcTotalMs += sampleMs;
		} else {
			Settings.unusedCount++;
			Settings.unusedTotalMs += sampleMs;
		}
		Settings.save();
	}

	// After a recalculated route is taken, its info page when that setting is on.
	private void recalcInfo() {
		NavScreen s = screen();
		if (Settings.showRecalcInfo && s != null) s.handleActions(1024);
	}

	public boolean onProgress(HttpClient c, int done, int total) {
		return c == request;
	}

	private void useRoute(NavRoute r) {
		route = r;
		// Tells holders of the old route that it has been replaced.
		NavRoute.routeToken++;
		Settings.currentRoute = r;
		resetGuidance();
		startTime = Util.currentMillis();
		state = 1;
		// Places the last position on the new route at once.
		if (haveFix) follow();
		// The simulated drive continues from where the new route was joined.
		simAlong = along;
		// GPS source 5 ("Test") is this simulation.
		if ((Settings.gpsSource == 5 || playWanted) && !playing) startSimulation();
		playWanted = false;
	}

	public synchronized void confirmCountdown() {
		if (offered != null) {
			useRoute(offered);
			record(1);
			recalcInfo();
		}
		offered = null;
		repaint();
	}

	public synchronized void expireCountdown() {
		if (offered != null) record(2);
		offered = null;
		repaint();
	}

	public synchronized void advanceRoute() {
		// Skips the next stop by hand; remaining starts its search from startIndex, so the skip
		// holds.
		if (route != null && route.startIndex < route.size) {
			route.startIndex++;
			remaining();
			repaint();
		}
	}

	// A key, a page change, the screen shown or left: the announcement on show is dismissed (the next distance brings the next).
	public void clear() {
		pending = null;
	}

	// Guidance goes on out of sight while its screen is left: paused, without repaints.
	public void setHidden(boolean h) {
		paused = h && !idle;
	}

	// "Light" (command 79): MIDP has no light level, so a level above 0 holds the light on for a minute.
	public void setLevel(int percent) {
		// Level above 0 asks for mode 1 for 60000 ms, otherwise mode 3 with no duration.
		Feedback.request(percent > 0 ? 1 : 3, percent > 0 ? 60000 : 0);
	}

	public synchronized void setRouteKind(int k) {
		if (kindIndex == k) return;
		kindIndex = k;
		// A new route kind only triggers a request while guidance runs with a route.
		if (route != null && running) recalculate();
	}

	// ---- following the route ----

	// Called for each new own fix (about once a second).
	private synchronized void update(GpsData g) {
		haveFix = g.isUsable();
		speed = g.speed;
		// The heading is trusted only at 0.8 km/h or more (800 in km/h x 1000); slower readings
		// set it unknown.
		heading = haveFix && g.speed >= 800 ? g.heading / 100 : 500;
		gpsStatus = g.getStatusCode();
		if (!haveFix) {
			repaint();
			return;
		}
		g.position.copyTo(fix);
		// The route is followed while guiding or playing, and no longer once arrived.
		if (route != null && (!idle || playing)) {
			if (!arrived) follow();
		} else if (route == null && running && hasDestination()) {
			// State 5 retries the request now that a position exists; within 30 m of the
			// destination the state becomes 10.
			if (state == 5) recalculate();
			if (getTargetDistance() < 30) state = 10;
		}
		repaint();
	}

	private void resetGuidance() {
		along = 0;
		seg = 0;
		nextDist = 0;
		offCount = 0;
		offRoute = false;
		arrived = false;
		pending = announced = null;
		drivenDist = 0;
	}

	// Locate the fix on the shape (cross-track and along-track), then update the rest.
	private void follow() {
		NavRoute r = route;
		Coordinate[] s = r.shape;
		int[] cum = r.shapeCum;
		int best = Integer.MAX_VALUE, bestSeg = seg, bestAlong = along;
		// One scale for every point: metres east at the fix's latitude.
		double k = cosLat(2 * fix.getLatitude());
		// Only a few km ahead, so a route passing here again later is not taken.
		for (int j = Math.max(0, seg - 1); j + 1 < s.length && cum[j] - along < 3000; j++) {
			double ax = x(s[j], k), ay = y(s[j]), bx = x(s[j + 1], k) - ax, by = y(s[j + 1]) - ay;
			double px = x(fix, k) - ax, py = y(fix) - ay;
			double l2 = bx * bx + by * by;
			// t is the projection of the position onto the segment, clamped to 0..1 so the nearest
			// point stays on the segment.
			double t = l2 > 0 ? (px * bx + py * by) / l2 : 0;
			if (t < 0) t = 0;
			if (t > 1) t = 1;
			double dx = px - t * bx, dy = py - t * by;
			int d = (int) Math.sqrt(dx * dx + dy * dy);
			if (d < best) {
				best = d;
				bestSeg = j;
				// Distance along the shape at that point: a 100 m segment starting at 500 m with t
				// = 0.3 gives 530.
				bestAlong = cum[j] + (int) (t * (cum[j + 1] - cum[j]));
			}
		}
		// Twice the horizontal accuracy in metres, at least 40: an accuracy of 30000 gives 60 m;
		// the simulated 5000 gives 40.
		int limit = Math.max(40, 2 * Gps.getInstance().current.horizontalAccuracy / 1000);
		if (best > limit) {
			// Off the route after 3 fixes (1 with fast recalculation); recalculate unless style "never".
			if (++offCount >= (Settings.fastRecalc ? 1 : 3) && !offRoute) {
				offRoute = true;
				if (Settings.autoRecalc && Settings.recalcStyle != 2) recalculate();
			}
			// Off the route the distance along stays unchanged, so remaining is not run.
			return;
		}
		offCount = 0;
		offRoute = false;
		// Only forward progress adds to the driven distance.
		if (bestAlong > along) drivenDist += bestAlong - along;
		seg = bestSeg;
		along = bestAlong;
		remaining();
	}

	// Next stop, distances and times left, arrival and the announcement, from along.
	private void remaining() {
		NavRoute r = route;
		int[] cum = r.shapeCum;
		int end = cum[cum.length - 1];
		int n = Math.max(0, r.startIndex);
		// The next stop is the first more than 25 m ahead; size means the destination.
		while (n < r.size && cum[r.stopShape[n]] - along <= 25) n++;
		r.startIndex = n;
		// Arrival needs every stop passed and either the shape end within 30 m or the destination
		// within 30 m by straight line.
		if (n >= r.size && (end - along <= 30 || getTargetDistance() < 30)) {
			arrived = true;
			state = 9;
			nextDist = 0;
			r.distanceLeft = 0;
			r.timeLeft = 0;
			pending = null;
			return;
		}
		for (int i = n; i < r.size; i++) {
			r.stops[i].distance = cum[r.stopShape[i]] - along;
		}
		// The destination counts as the next point once all stops are passed.
		nextDist = (n < r.size ? cum[r.stopShape[n]] : end) - along;
		long dist = nextDist;
		int time = 0;
		for (int i = n; i < r.size; i++) {
			dist += r.stops[i].segDist;
			time += r.stops[i].segTime;
		}
		NavState leg = r.stops[Math.max(0, n - 1)];
		// The current leg's time is scaled by what is left of it: 500 m left of a 1000 m, 60 s leg
		// adds 30 s.
		time += leg.segDist > 0 ? (int) (nextDist * leg.segTime / leg.segDist) : 0;
		r.distanceLeft = dist;
		r.timeLeft = time;
		// Announce the next stop for 10 s at each chosen distance of its leg's group.
		NavState next = n < r.size ? r.stops[n] : null;
		// A new next stop starts its announcements from the largest distance again.
		if (next != announced) {
			announced = next;
			announcedAt = Integer.MAX_VALUE;
		}
		// The group comes from the stop before the next one, whose leg leads to it.
		int d = announceDistance(r.stops[Math.max(0, n - 1)].roadClass, nextDist);
		// A new announcement only for a smaller threshold: in group B at 2900 m the 3000 mark
		// fires, at 1400 m the 1500 mark.
		if (next != null && d < announcedAt) {
			announcedAt = d;
			pending = next;
			pendingUntil = Util.currentMillis() + 10000;
		}
		// The announcement ends after 10 s or when the next stop changes.
		if (pending != next || Util.currentMillis() - pendingUntil > 0) pending = null;
	}

	// The smallest announcement distance (m) of the road class's group (A..H) the distance is within,
	// MAX_VALUE for none. The last entry 0 is "at the point", taken as 35 m.
	static int announceDistance(int roadClass, long dist) {
		// Road classes outside 0..7 take the nearest group.
		int g = Math.max(0, Math.min(7, roadClass));
		boolean[] on = new boolean[][] { Settings.distGroupA, Settings.distGroupB, Settings.distGroupC,
				Settings.distGroupD, Settings.distGroupE, Settings.distGroupF, Settings.distGroupG,
				Settings.distGroupH }[g];
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < on.length; i++) {
			int m = GROUP_DIST[g][i] == 0 ? 35 : GROUP_DIST[g][i];
			// Group C with all marks on at 80 m: 100, 300 and 500 qualify, so 100; at 20 m the
			// at-point mark, 35, is smallest.
			if (on[i] && dist <= m && m < best) best = m;
		}
		return best;
	}

	// ---- queries ----

	public boolean hasManeuver() {
		// A manoeuvre shows only while following state 1, before arrival, with a next stop found
		// or when off the route.
		return (!idle || playing) && route != null && state == 1 && !arrived && (route.startIndex >= 0 || offRoute);
	}

	// The next stop's symbol; 2 off the route, 308 heading for the destination, 210 nothing to do.
	public int getManeuver() {
		if (!hasManeuver()) return 210;
		if (offRoute) return 2;
		return route.startIndex < route.size ? route.stops[route.startIndex].symbolId : 308;
	}

	public boolean hasTargetDistance() {
		return hasDestination() && haveFix;
	}

	public long getTargetDistance() {
		return hasTargetDistance() ? distance(fix, destination.location) : 0;
	}

	public int getHeadingAngle() {
		if (!hasTargetDistance()) return 9000;
		// With no heading known the bearing is taken against north.
		return bearing(fix, destination.location, heading == 500 ? 0 : heading * 100);
	}

	public int getHeading() {
		return heading;
	}

	public long getNextDistance() {
		return nextDist;
	}

	public NavState getNextStop() {
		NavRoute r = route;
		if (r == null || r.startIndex < 0 || r.startIndex >= r.size) return null;
		return r.stops[r.startIndex];
	}

	public NavState getFollowingStop() {
		NavRoute r = route;
		if (r == null || r.startIndex < 0 || r.startIndex + 1 >= r.size) return null;
		return r.stops[r.startIndex + 1];
	}

	public NavState getPendingStop() {
		return pending;
	}

	// True when the full text is wanted: the announcements ahead; the one at the point is short.
	public boolean useLongForm(NavState s) {
		// Short form only for the stop whose last announcement was the at-point one (35 m).
		return s != announced || announcedAt > 35;
	}

	public int getSymbol(NavState s) {
		return s.symbolId;
	}

	public boolean isSearching() {
		return request != null || (running && !haveFix);
	}

	public boolean isOffRoute() {
		return offRoute;
	}

	public boolean hasArrived() {
		return arrived;
	}

	public boolean hasFix() {
		return haveFix;
	}

	public int getSpeedLimit() {
		NavRoute r = route;
		// The limit of the leg being driven, stored on the stop before the next one.
		if (r == null || r.startIndex < 1 || r.startIndex > r.size) return 0;
		return r.stops[r.startIndex - 1].speedLimit;
	}

	public boolean isOverSpeedLimit() {
		int l = getSpeedLimit();
		// 5% tolerance: a 50 km/h limit is exceeded above 52500, i.e. 52.5 km/h.
		return l > 0 && speed > l * 1050;
	}

	public int distance() {
		return route != null ? route.totalLen : 0;
	}

	public int time() {
		return route != null ? route.totalTime : 0;
	}

	public int speed() {
		// Metres per hour, i.e. km/h x 1000: 10000 m in 600 s gives 60000.
		return route != null && route.totalTime > 0 ? (int) ((long) route.totalLen * 3600 / route.totalTime) : 0;
	}

	// Arrival clock, seconds since midnight.
	public int getEta() {
		Calendar c = Calendar.getInstance();
		int now = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
		// Wraps past midnight: 23:50 plus 1200 s is 87000, which becomes 600, i.e. 00:10.
		return (now + (route != null ? Math.max(0, route.timeLeft) : 0)) % 86400;
	}

	public int getRemainingDist() {
		return route != null ? (int) route.distanceLeft : 0;
	}

	public int getCurrentSpeed() {
		return speed;
	}

	// Average since the route started.
	public int getAverageSpeed() {
		int ms = Util.currentMillis() - startTime;
		// Metres per hour, like speed: 1000 m in 60000 ms gives 60000; 0 in the first second.
		return ms > 1000 ? (int) ((long) drivenDist * 3600000 / ms) : 0;
	}

	public boolean isLocked() {
		// True when no route request is running.
		return request == null;
	}

	public boolean isPausable() {
		return !idle && route != null;
	}

	// ---- the guidance screen ----

	private static NavScreen screen() {
		TextInputField s = GameController.getCurrentScreen();
		return s instanceof NavScreen ? (NavScreen) s : null;
	}

	private void repaint() {
		NavScreen s = screen();
		// No repaint while guidance is paused or hidden.
		if (s != null && !paused) s.requestRepaintIf(true);
	}

	private void viewChanged() {
		NavScreen s = screen();
		if (s != null) s.resetView();
	}
}
