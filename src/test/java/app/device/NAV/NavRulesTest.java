/*
 * Checks the rules that guidance rests on, reusing NavigationTest's setup, teardown, position
 * helpers and shared navigator. fix writes a position and a fresh fix time into the shared GpsData
 * and then sleeps just over a second, so the navigator's next tick has processed that fix before
 * the following assertion reads the result. Pure helpers (distance, bearing, Trig, Geometry, Util
 * formatting) are checked against fixed numbers. Drawing is checked by rendering into a white
 * 40x40 image and counting black or coloured pixels. home puts back the default route handler and
 * the accuracy, since some tests replace them.
 */
package app.device.NAV;

import static org.junit.Assert.*;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.device.Geometry;
import app.device.Settings;
import app.device.Util;
import app.device.ADR.Address;
import app.stubs.Places;
import app.stubs.RouteService;
import app.stubs.Server;
import math.Coordinate;
import math.GeoPoint;
import math.Trig;

/** The rules guidance rests on: geometry, following a route fix by fix, the route reply, the symbols. */
public class NavRulesTest {
	/**
	 * The same singleton as NavigationTest, so both classes' setup and teardown act on one
	 * navigator.
	 */
	static final Navigator nav = NavigationTest.nav;

	@BeforeClass
	public static void begin() throws Exception {
		NavigationTest.begin();
	}

	@AfterClass
	public static void end() {
		NavigationTest.end();
	}

	/**
	 * An instance is needed because keep and home are instance methods that hold the destination
	 * for each test.
	 */
	private final NavigationTest jobs = new NavigationTest();

	@Before
	public void keep() {
		jobs.keep();
	}

	@After
	public void home() throws Exception {
		// Tests register their own route replies; the default handler goes back before jobs.home
		// stops the navigation.
		Server.register("/j2me/Route.asp", new RouteService());
		NavigationTest.gps.horizontalAccuracy = 0;
		jobs.home();
	}

	static Coordinate c(int lat, int lon) {
		return new Coordinate(new GeoPoint(lat, lon));
	}

	/** A receiver fix, then the navigator's next one-second tick. */
	static void fix(double lat, double lon) throws Exception {
		// Rounded, because the receiver position holds integer coordinates.
		NavigationTest.gps.position.setLatitude((int) Math.round(lat));
		NavigationTest.gps.position.setLongitude((int) Math.round(lon));
		NavigationTest.gps.lastFixTime = Util.currentMillis();
		// 1150 ms is a little over the one-second tick, so a tick has seen this fix before the
		// method returns.
		Thread.sleep(1150);
	}

	/** A route to Delft from Haarlem, standing still at its start. */
	static NavRoute route() throws Exception {
		NavigationTest.at(NavigationTest.HAARLEM);
		NavigationTest.navigateTo(NavigationTest.DELFT, "Delft");
		// After navigateTo the test drive is playing; key '9' stops it, so that only the fixes
		// below move the position.
		NavigationTest.key('9');
		assertFalse(nav.isPlaying());
		return nav.getRoute();
	}

	@Test
	public void distanceAndBearing() {
		Coordinate a = c(5237310, 489220), u = c(5209070, 512140);
		// Within 60 m of the distance that Places.meters gives for the same two points.
		assertEquals(Places.meters(5237310, 489220, 5209070, 512140), Navigator.distance(a, u), 60);
		// Screen angles: 9000 straight ahead (up); heading east (9000) puts north to the left (18000).
		assertEquals(9000, Navigator.bearing(a, c(5247310, 489220), 0));
		// Tolerance 1 allows for rounding in the angle arithmetic.
		assertEquals(0, Navigator.bearing(a, c(5237310, 499220), 0), 1);
		assertEquals(9000, Navigator.bearing(a, c(5237310, 499220), 9000), 1);
		assertEquals(18000, Navigator.bearing(a, c(5247310, 489220), 9000));
	}

	// The texts of distances and decimals: a fraction under a tenth keeps its leading zero.
	@Test
	public void distanceAndDecimalTexts() {
		assertEquals("1.05", Util.formatFixedDecimal(105, 100, 2));
		assertEquals("01.05", Util.formatFraction(105, 100, 2, 2));
		Settings.imperial = true;
		try {
			assertEquals("1.05 mi", Util.formatDistanceCompact(1690));
		} finally {
			Settings.imperial = false;
		}
	}

	@Test
	public void locatingAdvanceOffRouteAndSums() throws Exception {
		NavRoute r = route();
		NavState s0 = r.stops[0], s1 = r.stops[1];
		// Halfway along the first leg, 30 m beside it: on the route, half the leg to go.
		double mLat = (s0.lat + s1.lat) / 2.0, mLon = (s0.lon + s1.lon) / 2.0, side = 30 / 0.6815;
		fix(mLat, mLon + side);
		assertFalse(nav.isOffRoute());
		long next = nav.getNextDistance();
		assertEquals(s0.segDist / 2, next, 60);
		// Remaining distance is the distance to the next stop plus the full later legs of stops[1]
		// and stops[2].
		assertEquals(next + r.stops[1].segDist + r.stops[2].segDist, nav.getRemainingDist());
		// Time left scales the first leg's time by the share still to drive (next * segTime /
		// segDist, truncated) and adds the later legs' times; for example half of a 600 s leg plus
		// later legs of 300 s and 200 s gives 800.
		int t = (int) (next * s0.segTime / s0.segDist) + r.stops[1].segTime + r.stops[2].segTime;
		assertEquals(t, r.timeLeft);
		Calendar k = Calendar.getInstance();
		int now = k.get(Calendar.HOUR_OF_DAY) * 3600 + k.get(Calendar.MINUTE) * 60 + k.get(Calendar.SECOND);
		// The ETA is in seconds since midnight, wrapped with % 86400: now 86000 and t 1000 give
		// 600; the 2 s tolerance covers the clock moving between the two reads.
		assertEquals((now + t) % 86400, nav.getEta(), 2);
		// 60 m beside: within 2 x a 50 m accuracy; beyond 40 m at 5 m, off at the third fix.
		NavigationTest.gps.horizontalAccuracy = 50000;
		for (int i = 0; i < 3; i++)
			fix(mLat, mLon + 2 * side);
		assertFalse(nav.isOffRoute());
		NavigationTest.gps.horizontalAccuracy = 5000;
		// The three fixes taken at 50 m accuracy did not count toward the three needed, so two
		// more at 5 m still leave it on the route.
		fix(mLat, mLon + 2 * side);
		fix(mLat, mLon + 2 * side);
		assertFalse(nav.isOffRoute());
		fix(mLat, mLon + 2 * side);
		assertTrue(nav.isOffRoute());
		// While off the route, getManeuver reports 2.
		assertEquals(2, nav.getManeuver());
		// 100 m before Leiden: announced (group D of the N206, 100 m); 20 m before: Den Haag is next.
		double f = 100.0 / s0.segDist;
		fix(s1.lat - (s1.lat - s0.lat) * f, s1.lon - (s1.lon - s0.lon) * f);
		assertFalse(nav.isOffRoute());
		assertEquals(1, r.startIndex);
		assertSame(s1, nav.getPendingStop());
		f = 20.0 / s0.segDist;
		fix(s1.lat - (s1.lat - s0.lat) * f, s1.lon - (s1.lon - s0.lon) * f);
		// At 20 m the stop counts as passed and startIndex moves on; remaining becomes the two
		// later legs plus the 20 m still to go, within 30.
		assertEquals(2, r.startIndex);
		assertEquals(s1.segDist + r.stops[2].segDist + 20, nav.getRemainingDist(), 30);
	}

	@Test
	public void routeReplyParsing() throws Exception {
		// Each reply line is read by its leading letter; the assertions below trace the fields: "R
		// 3000 200 2" gives distance 3000, time 200 and routeCount 2, and the second A line gives
		// kindTimes[1] 260 and kindDists[1] 2800.
		Server.register("/j2me/Route.asp", new Server.Handler() {
			public Server.Reply handle(Server.Request q) {
				return Server.Reply.text("0\nR 3000 200 2\nA 200 3000\nA 260 2800\n"
						+ "S 5238740 464620 19 1000 60 50 3 180 0 0 0 0 0 0 0|Zijlweg||Centrum|\n"
						+ "S 5239640 464620 33 2000 140 80 0 90 2 1 1 2 3 6 300||N208|Leiden|270,180\n"
						+ "P 5238740 464620\nP 5239640 464620\nP 5239640 467560\n");
			}
		});
		NavigationTest.at(NavigationTest.HAARLEM);
		nav.setDestination(new Address(new GeoPoint(5239640, 467560), "X", null));
		nav.begin();
		NavigationTest.poll(new NavigationTest.Cond() { public boolean ok() { return nav.getRoute() != null; } });
		NavRoute r = nav.getRoute();
		assertEquals(2, r.size);
		assertEquals(3000, nav.distance());
		assertEquals(200, nav.time());
		assertEquals(2, nav.routeCount);
		assertEquals(260, nav.kindTimes[1]);
		assertEquals(2800, nav.kindDists[1]);
		NavState a = r.stops[0], b = r.stops[1];
		assertEquals("Zijlweg", a.label);
		assertNull(a.roadNumber);
		// cumDist is the running sum of the S lines' distance fields: 1000, then 1000 + 2000 =
		// 3000; cumTime likewise gives 60 + 140 = 200.
		assertEquals(1000, a.cumDist);
		assertEquals(3000, b.cumDist);
		assertEquals(200, b.cumTime);
		assertEquals(33, b.symbolId);
		assertEquals(80, b.speedLimit);
		assertEquals(90, b.turnAngle);
		assertEquals(2, b.exitNumber);
		assertTrue(b.clockwise);
		assertEquals(1, b.countLeft);
		assertEquals(2, b.countRight);
		assertEquals(3, b.countBelow);
		assertFalse(b.hasImage);
		assertTrue(b.hasPrimaryWarning && b.hasSecondaryWarning);
		assertEquals(300, b.warningRange);
		// With an empty label field, the sub-label is the road number, and describe puts it in
		// brackets before the given prefix and the direction.
		assertEquals("N208", b.getSubLabel());
		assertEquals("(N208) richting Leiden", b.describe(true, "richting "));
		assertArrayEquals(new int[] { 270, 180 }, b.exitAngles);
		// Begun 1 km beside the route: off it after three fixes, and shown so (2) though never on it.
		nav.stop();
		// Source 0 means no drive moves the position, and autoRecalc off keeps the route instead
		// of replacing it once off it.
		Settings.gpsSource = 0; // no test drive
		Settings.autoRecalc = false;
		// 1500 longitude units east of the first stop.
		NavigationTest.gps.position.setLongitude(464620 + 1500);
		NavigationTest.gps.setOnline(true);
		nav.begin();
		NavigationTest.poll(new NavigationTest.Cond() { public boolean ok() { return nav.getRoute() != null; } });
		for (int i = 0; i < 3; i++)
			fix(5238740, 464620 + 1500);
		assertEquals(2, nav.getManeuver());
		Settings.gpsSource = 5;
		// A stop before its header is no reply: the request fails with "bad reply" (18).
		Server.register("/j2me/Route.asp", new Server.Handler() {
			public Server.Reply handle(Server.Request q) {
				// An S line arrives before its R header.
				return Server.Reply.text("0\nS 1 2 3\nR 1 1 1\n");
			}
		});
		nav.stop();
		nav.begin();
		NavigationTest.poll(new NavigationTest.Cond() { public boolean ok() { return nav.state == 18; } });
	}

	@Test
	public void trigAndGeometry() {
		// Angles are hundredths of a degree: polarX at 13500 (135°) is 100 × cos 135° ≈ -70.7,
		// rounded to -71; atan2(1, √3) is 30°, so 3000. The true flag flips polarY's sign.
		assertEquals(100, Trig.polarX(0, 100, false));
		assertEquals(0, Trig.polarX(9000, 100, false));
		assertEquals(100, Trig.polarY(9000, 100, false));
		assertEquals(-100, Trig.polarY(9000, 100, true));
		assertEquals(-71, Trig.polarX(13500, 100, false));
		assertEquals(9000, Trig.atan2(1, 0));
		assertEquals(22500, Trig.atan2(-1, -1));
		assertEquals(3000, Trig.atan2(1, Math.sqrt(3)));
		int[] xs = new int[1], ys = new int[1];
		// One point of angle 0 and length 50 around (20,20), with heading 9000, lands straight
		// above the centre at (20,10).
		Geometry.computePolarPoints(new int[] { 0 }, new int[] { 50 }, xs, ys, 20, 20, 20, 9000);
		assertEquals(20, xs[0]);
		assertEquals(10, ys[0]);
		assertEquals(70, Geometry.scaleValue(30, 10, 200, false));
		assertEquals(150, Geometry.scaleValue(30, 10, 200, true));
		// A concave V: the notch between its arms stays empty, the arms are filled.
		Image img = Image.createImage(40, 40);
		Graphics g = img.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 40, 40);
		// The six points trace a V whose notch runs down from the top edge to (20,20); the three
		// pixels sample the notch and the two arms.
		Geometry.drawPolygon(g, new int[] { 0, 20, 39, 39, 20, 0 }, new int[] { 0, 20, 0, 39, 39, 39 }, 6, 0, false);
		assertEquals(0xFFFFFF, pixel(img, 20, 5));
		assertEquals(0, pixel(img, 5, 30));
		assertEquals(0, pixel(img, 34, 30));
	}

	static int pixel(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so colours compare as plain RGB.
		return p[0] & 0xFFFFFF;
	}

	static int[] symbol(NavSymbolRenderer r, int id, Maneuver m) {
		Image img = Image.createImage(40, 40);
		Graphics g = img.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 40, 40);
		// drawManeuver must report success; the white fill means every black pixel counted later
		// was drawn by the symbol.
		assertTrue(r.drawManeuver(g, id, m, 0, 0, 40, 40, 40, 0, 0xFFFFFF, 0, 0));
		int[] p = new int[1600];
		img.getRGB(p, 0, 40, 0, 0, 40, 40);
		return p;
	}

	@Test
	public void symbolsDatReading() {
		NavSymbolRenderer r = new NavSymbolRenderer();
		int[] straight = symbol(r, 10, null);
		// Checked after a draw, once the symbol data has been read.
		assertEquals(14, r.symbolCount);
		// An unknown id and an unknown road class fall back to record 0 and to class 0.
		assertArrayEquals(straight, symbol(r, 99, null));
		Maneuver m = new Maneuver();
		m.roadClass = 5;
		// Road class 5 draws exactly like no Maneuver at all.
		assertArrayEquals(symbol(r, 12, null), symbol(r, 12, m));
		// 15 (left) is 12 (right) mirrored: its ink lies on the other side.
		assertTrue(ink(symbol(r, 12, null), 0, 20) < ink(symbol(r, 12, null), 20, 40));
		assertTrue(ink(symbol(r, 15, null), 0, 20) > ink(symbol(r, 15, null), 20, 40));
		// The destination flag carries its own colour.
		int red = 0;
		for (int p : symbol(r, 308, null))
			if ((p & 0xFFFFFF) == 0xE00000) red++;
		assertTrue(red > 20);
		// A dial draws a hand for each exit road too.
		Maneuver d = new Maneuver();
		int[] bare = symbol(r, 34, d);
		d.exitAngles = new int[] { 180 };
		assertFalse(java.util.Arrays.equals(bare, symbol(r, 34, d)));
	}

	// A mirrored record mirrors an arc's centre with its angles: a disk on the left is drawn on the right.
	@Test
	public void mirroredArc() throws Exception {
		// Sized for a 16-byte head, a 12-byte table and one 15-byte segment, which is copied in at
		// offset 28 = 16 + 12.
		byte[] dat = new byte[16 + 12 + 15];
		dat[8] = 2;
		dat[16] = 1;
		dat[22] = 2;
		dat[25] = 1; // record 2 is record 1 mirrored, both at segment offset 0
		byte[] seg = { 1, 0, 0, 100, 100, 0x11, 0, 25, 50, 10, 10, 0, 0, 0, (byte) 180 };
		System.arraycopy(seg, 0, dat, 28, seg.length);
		NavSymbolRenderer a = new NavSymbolRenderer();
		// Set through reflection so the renderer draws from this array; symbolCount is set to
		// match its two records.
		java.lang.reflect.Field f = NavSymbolRenderer.class.getDeclaredField("symbolData");
		f.setAccessible(true);
		f.set(a, dat);
		a.symbolCount = 2;
		assertTrue(ink(symbol(a, 1, null), 0, 20) > ink(symbol(a, 1, null), 20, 40));
		assertTrue(ink(symbol(a, 2, null), 0, 20) < ink(symbol(a, 2, null), 20, 40));
	}

	/**
	 * Counts pure black pixels whose column, i % 40 in a 40-wide image, lies from x0 up to but not
	 * including x1.
	 */
	static int ink(int[] p, int x0, int x1) {
		int n = 0;
		for (int i = 0; i < p.length; i++)
			if (i % 40 >= x0 && i % 40 < x1 && (p[i] & 0xFFFFFF) == 0) n++;
		return n;
	}
}
