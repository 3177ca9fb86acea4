/*
 * Runs whole guidance scenarios against the real navigator and screens. begin starts the midlet
 * and saves the settings that the tests change. at puts the receiver into test mode at a start
 * point with requests sent to the proxy host, and navigateTo opens an address on the map, issues
 * command 53 and polls until a located route is on screen. Tests then send keys to the canvas,
 * hand MenuItem commands to screens, read private screen fields by reflection, and paint the
 * canvas into an image to count pixels of one colour. poll allows 30 s because route requests and
 * the one-second ticks run on other threads. home stops the navigation and restores the per-test
 * state before returning to the home menu.
 */
package app.device.NAV;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.device.DeviceInfo;
import app.device.GameController;
import app.device.Settings;
import app.device.StartupTest;
import app.device.Strings;
import app.device.Util;
import app.device.ADR.Address;
import app.device.GPS.Gps;
import app.device.GPS.GpsData;
import app.device.SCR.MainMenuScreen;
import app.device.SCR.NavScreen;
import app.device.SCR.NavigationScreen;
import app.device.UI.MenuItem;
import app.device.UI.MessageCanvas;
import app.device.UI.TextInputField;
import math.GeoPoint;

/** The guidance jobs as a user runs them: the real Navigator and NavScreen against the route stand-in. */
public class NavigationTest {
	/**
	 * Shared with NavRulesTest, which builds its routes from these points.
	 */
	static final GeoPoint HAARLEM = new GeoPoint(5238740, 464620), LEIDEN = new GeoPoint(5216010, 449700),
			DEN_HAAG = new GeoPoint(5207990, 431130), DELFT = new GeoPoint(5201160, 435710);
	static final Navigator nav = Navigator.getInstance();
	/**
	 * The receiver's current data; tests write its position and lastFixTime directly to simulate
	 * fixes.
	 */
	static final GpsData gps = Gps.getInstance().current;
	/**
	 * Values saved in begin; end restores the proxy, server and light setting, while home restores
	 * the GPS source and autoRecalc after each test.
	 */
	private static String proxy, standIn;
	private static int server, route, lightApi;
	private static boolean useProxy, autoRecalc;
	private Address destination;

	interface Cond {
		boolean ok();
	}

	@BeforeClass
	public static void begin() throws Exception {
		StartupTest.startMidlet();
		standIn = StartupTest.standIn();
		proxy = Settings.proxyHost;
		useProxy = Settings.useProxy;
		server = Settings.currentServer;
		route = Settings.gpsSource;
		autoRecalc = Settings.autoRecalc;
		// No light control, so no key is taken for waking the light.
		lightApi = Settings.lightApi;
		Settings.lightApi = 15;
	}

	@AfterClass
	public static void end() {
		Settings.proxyHost = proxy;
		Settings.useProxy = useProxy;
		Settings.currentServer = server;
		Settings.lightApi = lightApi;
	}

	@Before
	public void keep() {
		// Kept for each test and put back by home.
		destination = nav.destination;
	}

	@After
	public void home() throws Exception {
		nav.stop();
		nav.setDestination(destination);
		nav.kindIndex = 0;
		nav.scalePercent = 100;
		// selectSource is called only when a test left a different source.
		if (Settings.gpsSource != route) Gps.getInstance().selectSource(route, false);
		Settings.autoRecalc = autoRecalc;
		GameController.showHome();
		poll(new Cond() { public boolean ok() { return GameController.getCurrentScreen() instanceof MainMenuScreen; } });
	}

	static void poll(Cond c) throws Exception {
		// Checks every 50 ms for up to 30 s, then asserts once more, so a condition met at the
		// deadline still passes.
		long end = System.currentTimeMillis() + 30000;
		while (!c.ok() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(c.ok());
	}

	static void key(int k) throws Exception {
		for (String m : new String[] { "keyPressed", "keyReleased" }) {
			Method km = MessageCanvas.class.getDeclaredMethod(m, int.class);
			km.setAccessible(true);
			km.invoke(GameController.canvas, k);
		}
	}

	static Object field(Object o, String name) throws Exception {
		// Unlike MenusTest.get, this looks up the field on o.getClass(), so only fields declared
		// by the runtime class itself are found, not inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static NavScreen screen() {
		TextInputField s = GameController.getCurrentScreen();
		// null when another screen is current; page() then throws, and counting() turns that into
		// false.
		return s instanceof NavScreen ? (NavScreen) s : null;
	}

	static int page() throws Exception {
		return ((Integer) field(screen(), "currentPage")).intValue();
	}

	/** The last known position, from where test mode (GPS source 5) starts its drive. */
	static void at(GeoPoint p) {
		Settings.proxyHost = standIn;
		Settings.useProxy = true;
		// Each call points requests at the proxy host and at server 1.
		Settings.currentServer = 1;
		Gps.getInstance().selectSource(5, false);
		gps.position.setLatitude(p.getLatitude());
		gps.position.setLongitude(p.getLongitude());
		// Recalculated after both coordinates have changed.
		gps.position.recalculate();
	}

	/** An address picked onto the map, then the map's "Start navigatie" (53); waits for the guidance. */
	static void navigateTo(GeoPoint p, String name) throws Exception {
		GameController.openAddressScreen(new Address(p, name, null), true, 1001);
		assertTrue(GameController.getCurrentScreen() instanceof NavigationScreen);
		((NavigationScreen) GameController.getCurrentScreen()).handleCommand(new MenuItem(53));
		// Waits for state 1 and a route whose startIndex is set, since tests read the page and the
		// manoeuvre right after this returns.
		poll(new Cond() { public boolean ok() { return nav.state == 1 && nav.getRoute() != null && screen() != null && nav.getRoute().startIndex >= 0; } });
	}

	static boolean counting() {
		try {
			// An exception, such as a moment with no NavScreen, counts as not counting down.
			return ((Boolean) field(screen(), "countingDown")).booleanValue();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Paints the whole canvas into an offscreen image through its paint method and counts pixels
	 * equal to rgb, ignoring alpha; some tests call it only to force a paint.
	 */
	static int count(int rgb) throws Exception {
		int w = GameController.canvas.getWidth(), h = GameController.canvas.getHeight();
		Image img = Image.createImage(w, h);
		Method m = MessageCanvas.class.getDeclaredMethod("paint", Graphics.class);
		m.setAccessible(true);
		m.invoke(GameController.canvas, img.getGraphics());
		int[] px = new int[w * h];
		img.getRGB(px, 0, w, 0, 0, w, h);
		int n = 0;
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xFFFFFF) == rgb) n++;
		return n;
	}

	@Test
	public void job1AddressOnTheMapStartsGuidance() throws Exception {
		at(HAARLEM);
		navigateTo(DELFT, "Delft");
		NavRoute r = nav.getRoute();
		assertEquals(3, r.size);
		assertEquals(0, page());
		// The next manoeuvre: slight right onto the A44 at Leiden; then left onto the A13 at Den Haag.
		assertEquals(11, nav.getManeuver());
		assertEquals("A44", nav.getNextStop().roadNumber);
		assertEquals("Den Haag", nav.getNextStop().direction);
		assertEquals(15, nav.getFollowingStop().symbolId);
		// About 27.2 km to the next manoeuvre, within 300 m.
		assertTrue(Math.abs(nav.getNextDistance() - 27237) < 300);
		// The total length equals the last stop's cumulative distance.
		assertEquals(r.totalLen, r.stops[2].cumDist);
		// Drawn: the big symbol in black and the following stop's panel (day colours).
		assertTrue(count(0x000000) > 300);
		assertTrue(count(13684991) > 300);
	}

	@Test
	public void job2DriveCountsDownAdvancesLeavesTheRouteAndArrives() throws Exception {
		at(HAARLEM);
		navigateTo(DELFT, "Delft");
		assertTrue(nav.isPlaying());
		final long next = nav.getNextDistance(), left = nav.getRemainingDist();
		// The drive is moving once the next distance has dropped by more than 40.
		poll(new Cond() { public boolean ok() { return nav.getNextDistance() < next - 40; } });
		assertTrue(nav.getRemainingDist() < left);
		// Faster, then past Leiden: the next stop is Den Haag.
		nav.scalePercent = 10000;
		poll(new Cond() { public boolean ok() { return nav.getRoute().startIndex == 2; } });
		assertEquals(15, nav.getManeuver());
		key('9');
		assertFalse(nav.isPlaying());
		// Fixes 1 km beside the route: off the route after three, then a new route from there.
		Settings.autoRecalc = true;
		final int token = NavRoute.routeToken;
		gps.position.setLongitude(gps.position.getLongitude() + 1500);
		// Up to four ticks, stopping early once off the route; the assert also accepts a new token
		// because autoRecalc may already have replaced the route.
		for (int i = 0; i < 4 && !nav.isOffRoute(); i++) {
			gps.lastFixTime = Util.currentMillis();
			Thread.sleep(1100);
		}
		assertTrue(nav.isOffRoute() || NavRoute.routeToken != token);
		poll(new Cond() { public boolean ok() { return NavRoute.routeToken != token && nav.state == 1; } });
		assertFalse(nav.isOffRoute());
		// Test mode drives the new route at once.
		assertTrue(nav.isPlaying());
		poll(new Cond() { public boolean ok() { return nav.hasArrived(); } });
		assertEquals(9, nav.state);
		assertEquals(0, nav.getRemainingDist());
	}

	@Test
	public void job3PagesListMarksRerouteAndMenus() throws Exception {
		at(HAARLEM);
		navigateTo(DELFT, "Delft");
		key('9');
		// Key -4 steps the pages 0, 1, 2, 5 and back to 0; key -3 from 0 goes back to 5.
		int[] pages = { 1, 2, 5, 0 };
		for (int p : pages) {
			key(-4);
			assertEquals(p, page());
		}
		key(-3);
		assertEquals(5, page());
		// Command 68 jumps straight to page 1.
		screen().handleCommand(new MenuItem(68));
		assertEquals(1, page());
		// Paints once; the count is not used.
		count(0);
		key('#');
		assertEquals(1, ((Integer) field(screen(), "routeField")).intValue());
		key('*');
		assertTrue(((Boolean) field(screen(), "compactMode")).booleanValue());
		// Mark Leiden (the cursor's first row is the next stop) and reroute: the new route avoids it.
		assertEquals(1, ((Integer) field(screen(), "cursorPos")).intValue());
		key(DeviceInfo.selectKey);
		assertTrue(nav.getRoute().stops[1].alerted);
		final int token = NavRoute.routeToken;
		key('8');
		// Slower than the route being followed: the countdown asks, any key takes it.
		poll(new Cond() { public boolean ok() { return counting(); } });
		// Any key accepts the new route before the countdown ends.
		key(-1);
		poll(new Cond() { public boolean ok() { return NavRoute.routeToken != token && nav.state == 1; } });
		NavRoute r = nav.getRoute();
		for (int i = 0; i < r.size; i++)
			assertFalse(r.stops[i].lat == LEIDEN.getLatitude() && r.stops[i].lon == LEIDEN.getLongitude());
		// The nav menu's "skip the next stop" (66).
		int next = r.startIndex;
		screen().handleCommand(new MenuItem(66));
		// Command 66 advances startIndex by one.
		assertEquals(next + 1, nav.getRoute().startIndex);
	}

	@Test
	public void job4VolumeSpeedSignCountdownPauseAndStop() throws Exception {
		at(HAARLEM);
		navigateTo(DELFT, "Delft");
		// Five times the normal 100, which matches driving at five times the 80 km/h limit.
		nav.scalePercent = 500;
		int volume = Settings.volume;
		key('#');
		// On page 0, '#' starts toastTimer; while it runs, -4 and -3 change the volume instead of
		// the page, which is why the end of this test waits for it to clear before turning pages.
		assertNotNull(field(screen(), "toastTimer"));
		key(-4);
		// Each press changes the volume by 10, capped at 100.
		assertEquals(Math.min(100, volume + 10), Settings.volume);
		key(-3);
		assertEquals(volume, Settings.volume);
		// 80 km/h on the N206, driven at five times 80.
		poll(new Cond() { public boolean ok() { return nav.isOverSpeedLimit(); } });
		assertEquals(80, nav.getSpeedLimit());
		// Key 5 (bicycle) gives a route hours longer: the countdown asks, any key takes it.
		key('5');
		poll(new Cond() { public boolean ok() { return counting(); } });
		// More than an hour extra is known before the new route is taken.
		assertTrue(nav.extraMinutes > 60);
		key(-1);
		// 2 * 3600 is two hours in seconds.
		poll(new Cond() { public boolean ok() { return nav.time() > 2 * 3600; } });
		// Leave the guidance: paused; home's map item resumes it, home's stop ends it.
		GameController.showHome();
		assertTrue(nav.paused);
		MainMenuScreen home = (MainMenuScreen) GameController.getCurrentScreen();
		home.onCommand(new MenuItem(60));
		assertNotNull(screen());
		assertFalse(nav.paused);
		GameController.showHome();
		home.onCommand(new MenuItem(216));
		// Command 216 leaves the navigator idle with no route.
		assertTrue(nav.idle);
		assertNull(nav.getRoute());
		// Idle, the guidance screen's key 9 drives the route to the destination; up speeds it up.
		home.onCommand(new MenuItem(60));
		key('9');
		poll(new Cond() { public boolean ok() { return nav.isPlaying(); } });
		// Still idle while the drive plays the route.
		assertTrue(nav.idle);
		nav.scalePercent = 100;
		poll(new Cond() { public boolean ok() { try { return field(screen(), "toastTimer") == null; } catch (Exception e) { return false; } } });
		key(-4);
		key(-4);
		assertEquals(0, page());
		key(-1);
		// Key -1 raises scalePercent from 100 to 110.
		assertEquals(110, nav.scalePercent);
	}

	@Test
	public void job6RouteAnswersCountedPerGroupKeptAndShown() throws Exception {
		int style = Settings.recalcStyle;
		// Counts start from zero, so the three requests below give one per group: the first route,
		// the recalculation and the Parijs request.
		Settings.resetNavStats();
		at(HAARLEM);
		navigateTo(DELFT, "Delft");
		key('9');
		// "Route herberekenen" (52), taken at once.
		Settings.recalcStyle = 1;
		final int token = NavRoute.routeToken;
		screen().handleCommand(new MenuItem(52));
		poll(new Cond() { public boolean ok() { return NavRoute.routeToken != token && nav.state == 1; } });
		Settings.recalcStyle = style;
		nav.setDestination(new Address(new GeoPoint(4885660, 235220), "Parijs", null));
		poll(new Cond() { public boolean ok() { return nav.state == 22; } });
		int[] counts = { Settings.normalCount, Settings.recalcCount, Settings.unusedCount };
		assertArrayEquals(new int[] { 1, 1, 1 }, counts);
		// With a single normal request, the total time equals its only recorded time.
		assertEquals(Settings.normalMs[0], Settings.normalTotalMs);
		assertTrue(Settings.normalBytes[0] > 100 && Settings.recalcBytes[0] > 100 && Settings.unusedBytes[0] > 0);
		assertEquals(0, Settings.normalBytes[1]);
		// Kept, and home's "Statistieken" (620) shows them.
		int sum = Settings.recalcTotalMs, bytes = Settings.recalcBytes[0];
		// Overwritten with -1 before load, so equal values afterwards prove they were stored.
		Settings.recalcTotalMs = Settings.recalcBytes[0] = -1;
		Settings.load();
		assertEquals(sum, Settings.recalcTotalMs);
		assertEquals(bytes, Settings.recalcBytes[0]);
		assertTrue(GameController.hasNavStats());
		GameController.showHome();
		((MainMenuScreen) GameController.getCurrentScreen()).onCommand(new MenuItem(620));
		String text = (String) field(GameController.getCurrentScreen(), "text");
		// The text opens with the count, the total time and the first recorded time.
		assertTrue(text.startsWith("Normale berekening:\n1 " + Settings.normalTotalMs + " (" + Settings.normalMs[0] + ","));
	}

	@Test
	public void job5ServerErrorsShowTheirMessage() throws Exception {
		at(HAARLEM);
		GameController.openAddressScreen(new Address(new GeoPoint(4885660, 235220), "Parijs", null), true, 1001);
		((NavigationScreen) GameController.getCurrentScreen()).handleCommand(new MenuItem(53));
		poll(new Cond() { public boolean ok() { return nav.state == 22; } });
		count(0);
		// overlayText is read after a paint.
		assertEquals(Strings.get(78), field(screen(), "overlayText"));
		nav.stop();
		// A second request to another destination must end in state 17, not the 22 seen above.
		nav.setDestination(new Address(new GeoPoint(99999999, 0), "?", null));
		GameController.startNavigation();
		poll(new Cond() { public boolean ok() { return nav.state == 17; } });
	}
}

