/*
 * Runs the GPS features inside a started program. It covers a location source reading the track
 * file named by jsr179.track, the GPS menu's source items, and follow-me tracking between two Gps
 * instances through a local Relay. It also covers the home menu's session items, reset and exit,
 * and the raw wire protocol against a bare ServerSocket. Methods run in name order because later
 * ones rely on the fix and session left by earlier ones. start saves every setting it changes, and
 * restore puts them back and saves them.
 */
package app.device.GPS;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.device.CMidlet;
import app.device.DeviceInfo;
import app.device.GameController;
import app.device.Settings;
import app.device.StartupTest;
import app.device.Strings;
import app.device.KRT.MapViewTest;
import app.device.SCR.MainMenuScreen;
import app.device.SCR.MainScreen;
import app.device.SCR.NavigationScreen;
import app.device.UI.Menu;
import app.device.UI.Menu2;
import app.device.UI.MenuItem;
import app.device.UI.MessageCanvas;
import app.stubs.Relay;
import math.Coordinate;

/** GPS sources, the GPS menu, the follow-me session and tracking through the relay, as a user runs them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GpsTest {
	/**
	 * track holds the test track's path, put back into jsr179.track after tests that change it;
	 * relayHost is the local Relay's host:port.
	 */
	static String track, relayHost;
	static Gps gps;
	static boolean gpsEnabled, trackingEnabled;
	static int route;
	static String[] names;

	@BeforeClass
	public static void start() throws Exception {
		StartupTest.startMidlet();
		track = new File(GpsTest.class.getResource("/track.csv").toURI()).getPath();
		System.setProperty("jsr179.track", track);
		// Relay.start returns the port, which gives relayHost the host:port form that serverHost
		// takes.
		relayHost = "127.0.0.1:" + Relay.start(0);
		gps = Gps.getInstance();
		// These original values are kept so restore() can write them back.
		gpsEnabled = Settings.gpsEnabled;
		trackingEnabled = Settings.trackingEnabled;
		route = Settings.gpsSource;
		names = new String[] { Settings.accountId, Settings.displayName, Settings.serverHost, Settings.ownName, Settings.otherName };
		Settings.gpsEnabled = true;
		Settings.serverHost = relayHost;
		Settings.accountId = "t1";
		Settings.displayName = "Ann";
	}

	@AfterClass
	public static void restore() {
		// The GPS and its source are switched off and the settings saved, so later test classes
		// start from the stored user values.
		Gps.stop();
		gps.setSourceEnabled(false);
		System.clearProperty("jsr179.track");
		Settings.gpsEnabled = gpsEnabled;
		Settings.trackingEnabled = trackingEnabled;
		Settings.gpsSource = route;
		Settings.accountId = names[0];
		Settings.displayName = names[1];
		Settings.serverHost = names[2];
		Settings.ownName = names[3];
		Settings.otherName = names[4];
		Settings.save();
		GameController.showHome();
	}

	/**
	 * Rechecks the condition every 20 ms until it holds or ms runs out, then asserts it, so a
	 * timeout fails the test.
	 */
	static void poll(long ms, BooleanSupplier c) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(c.getAsBoolean());
	}

	/** The settings screen (home item 300), where the GPS menu 303 lives; its items go to onCommand. */
	static MainScreen settingsScreen() throws Exception {
		GameController.openOptions();
		poll(2000, () -> GameController.getCurrentScreen() instanceof MainScreen);
		return (MainScreen) GameController.getCurrentScreen();
	}

	static MainMenuScreen home() throws Exception {
		GameController.showHome();
		poll(2000, () -> GameController.getCurrentScreen() instanceof MainMenuScreen);
		return (MainMenuScreen) GameController.getCurrentScreen();
	}

	static boolean enabled(Menu m, int id) throws Exception {
		// Reads the private entries Vector of the group holding id, then the matching item's
		// private enabled flag; a missing id fails the test.
		Field f = Menu.class.getDeclaredField("entries");
		f.setAccessible(true);
		Vector v = (Vector) f.get(m.findGroup(id));
		for (int i = 0; i < v.size(); i++)
			if (((MenuItem) v.elementAt(i)).id == id) {
				Field e = MenuItem.class.getDeclaredField("enabled");
				e.setAccessible(true);
				return e.getBoolean(v.elementAt(i));
			}
		throw new AssertionError("no item " + id);
	}

	/** A second participant: its own Gps with a fixed, usable own position. */
	static Gps participant(int lat, int lon, int altitude) {
		// The second Gps gets an online fix with heading 18000, speed 3600 and a current
		// timestamp, so its tracker has a position to send.
		Gps b = new Gps();
		b.current.setOnline(true);
		b.current.position.setLatitude(lat);
		b.current.position.setLongitude(lon);
		b.current.altitude = altitude;
		b.current.heading = 18000;
		b.current.speed = 3600;
		b.current.setTimestamp(System.currentTimeMillis());
		return b;
	}

	static void quit(Gps b) {
		// Ends the session, then pauses the tracker.
		b.tracker.endSession();
		b.tracker.pause();
	}

	// GPS menu 303, "Locatie-API" (603): a fix from the track; without a track the status text says so.
	@Test
	public void j1_locationApiGivesTrackFix() throws Exception {
		// Item 603 must be enabled exactly when DeviceInfo.hasLocationApi is true.
		MainScreen s = settingsScreen();
		assertEquals(DeviceInfo.hasLocationApi, enabled(s, 603));
		s.onCommand(new MenuItem(603));
		assertEquals(4, Settings.gpsSource);
		// Any of four longitudes 20 apart is accepted, so the check holds whichever of those fixes
		// is current.
		poll(5000, () -> gps.getOwnPosition() != null);
		GpsData d = gps.getOwnPosition();
		// The fields are read while holding d's monitor, the same lock taken in r1.
		synchronized (d) {
			assertEquals(5237310, d.position.getLatitude());
			int lon = d.position.getLongitude();
			assertTrue(lon == 489220 || lon == 489240 || lon == 489260 || lon == 489280);
			assertEquals(9000, d.heading);
			assertEquals(5039, d.speed);
			assertEquals(-2500, d.altitude);
			assertEquals(7500, d.accuracy);
			assertEquals(10000, d.verticalAccuracy);
			assertNull(d.getStatusText());
			assertTrue(d.getTimeText().endsWith("GMT+0"));
		}
		// Without the property, restarting the source gives status 7, no own position and status
		// text 142. The property is then restored and a fix awaited, leaving one for later tests.
		System.clearProperty("jsr179.track");
		s.onCommand(new MenuItem(603));
		poll(3000, () -> gps.current.status == 7);
		assertNull(gps.getOwnPosition());
		assertEquals(Strings.get(142), gps.current.getStatusText());
		System.setProperty("jsr179.track", track);
		s.onCommand(new MenuItem(603));
		poll(5000, () -> gps.getOwnPosition() != null);
	}

	// Each source item stores gpsSource and restarts on it; 1-3 have no receiver; 125 stops the GPS.
	@Test
	public void j2_gpsMenuSourcesAndStop() throws Exception {
		MainScreen s = settingsScreen();
		assertEquals(DeviceInfo.hasGps, enabled(s, 601));
		assertEquals(DeviceInfo.hasSerialPort, enabled(s, 602));
		// Item 600 selects source 1; Settings.load confirms the value was saved.
		s.onCommand(new MenuItem(600));
		Settings.load();
		assertEquals(1, Settings.gpsSource);
		assertEquals(7, gps.current.status);
		assertNull(gps.getOwnPosition());
		assertEquals(Strings.get(142), gps.current.getStatusText());
		s.onCommand(new MenuItem(991));
		assertEquals(5, Settings.gpsSource);
		s.onCommand(new MenuItem(603));
		poll(5000, () -> gps.getOwnPosition() != null);
		// Item 125 stops the GPS: status 0, no position and no status text. Item 603 then restarts
		// it so j3 starts with a fix.
		s.onCommand(new MenuItem(125));
		assertEquals(0, gps.current.status);
		assertNull(gps.getOwnPosition());
		assertNull(gps.current.getStatusText());
		s.onCommand(new MenuItem(603));
		poll(5000, () -> gps.getOwnPosition() != null);
	}

	// Two participants on the relay: login, presence, positions both ways, a quit seen by the other.
	@Test
	public void j3_trackingThroughRelay() throws Exception {
		// Both sides reach the relay through the serverHost set in start. b's position is fixed by
		// participant; the own position comes from the track.
		GameController.getSession().enableFollow();
		poll(3000, () -> gps.sessionActive);
		Gps b = participant(5207800, 431000, -1200);
		b.startTracker();
		poll(3000, () -> b.sessionActive && b.present && gps.present);
		// otherSequence rises above 0 once a position from the other side arrives (r2 sees it
		// reach 1 after one); up to 15 s is allowed.
		poll(15000, () -> gps.otherSequence > 0 && b.otherSequence > 0);
		GpsData his = gps.getOtherPosition();
		assertEquals(5207800, his.position.getLatitude());
		assertEquals(431000, his.position.getLongitude());
		assertEquals(-1200, his.altitude);
		assertEquals(18000, his.heading);
		assertEquals(3600, his.speed);
		// b receives the own track fix: latitude 5237310 and heading 9000, as in j1.
		assertEquals(5237310, b.getOtherPosition().position.getLatitude());
		assertEquals(9000, b.getOtherPosition().heading);
		quit(b);
		// After b quits, this side sees it gone while keeping its own session.
		poll(3000, () -> !gps.present && !b.sessionActive);
		assertTrue(gps.sessionActive);
	}

	// The follow-me items of the home menu: settings form, enable, disconnect, save.
	@Test
	public void j4_followMeSessionItems() throws Exception {
		// Item 229 ends the session and clears trackingEnabled. Item 992 opens a form whose fields
		// 1, 2, 4 and 5 end up in accountId, displayName, ownName and otherName.
		home().onCommand(new MenuItem(229));
		poll(3000, () -> !gps.sessionActive);
		assertFalse(Settings.trackingEnabled);
		home().onCommand(new MenuItem(992));
		poll(2000, () -> GameController.getCurrentScreen() instanceof Menu2);
		Menu2 f = (Menu2) GameController.getCurrentScreen();
		assertEquals("t1", f.getText(1));
		f.setText(1, "t2", 16, 64);
		f.setText(2, "Bob", 16, 64);
		f.setText(4, "Ik", 16, 64);
		f.setText(5, "Ann", 16, 64);
		// The form's private key handlers are invoked for press and release of the right soft key,
		// which closes the form and stores the fields; serverHost keeps relayHost.
		for (String k : new String[] { "keyPressed", "keyReleased" }) { // the right soft key
			Method m = MessageCanvas.class.getDeclaredMethod(k, int.class);
			m.setAccessible(true);
			m.invoke(GameController.canvas, -7);
		}
		poll(2000, () -> GameController.getCurrentScreen() instanceof MainMenuScreen);
		assertEquals("t2", Settings.accountId);
		assertEquals("Bob", Settings.displayName);
		assertEquals(relayHost, Settings.serverHost);
		assertEquals("Ik", Settings.ownName);
		assertEquals("Ann", Settings.otherName);
		home().onCommand(new MenuItem(991));
		assertTrue(Settings.trackingEnabled);
		poll(3000, () -> gps.sessionActive);
		// ownName is emptied directly, then item 230 saves, and Settings.load reads the empty
		// value back.
		Settings.ownName = "";
		home().onCommand(new MenuItem(230));
		Settings.load();
		assertEquals("", Settings.ownName);
		assertEquals("t2", Settings.accountId);
		// Item 416 leaves home for the navigation screen.
		home().onCommand(new MenuItem(416));
		assertTrue(GameController.getCurrentScreen() instanceof NavigationScreen);
		home();
	}

	// On the map: a while in its menu keeps the own fix, so "Toon allebei" (912) fits it and the other's.
	@Test
	public void j4z_mapMenuVisitKeepsOwnFix() throws Exception {
		// proxyHost is changed for this test only; the finally block restores it and returns home.
		String proxy = Settings.proxyHost;
		Settings.proxyHost = StartupTest.standIn();
		try {
			MapViewTest.show(MapViewTest.UTRECHT, 3, 5);
			poll(5000, () -> gps.getOwnPosition() != null && gps.getOtherPosition() != null);
			MapViewTest.key(-6); // Opties
			Menu tracking = ((Menu) GameController.getCurrentScreen()).findGroup(912);
			// The 2.5 s stay in the menu must not lose the own fix. The tracking group is then
			// cleared and shown, and two -2 presses and fire act on it.
			Thread.sleep(2500);
			tracking.clear();
			GameController.setScreen(tracking);
			MapViewTest.key(-2);
			MapViewTest.key(-2);
			// Both positions are taken before fire. The map must then load and show both points in
			// lat/lon coordinates, with the last argument 8.
			Coordinate a = new Coordinate(gps.current.position), b = new Coordinate(gps.getOtherPosition().position);
			MapViewTest.key(-5);
			assertTrue(MapViewTest.mv().isLoading());
			MapViewTest.waitLoad();
			assertTrue(MapViewTest.mv().isShowingBounds(a.getX(true), a.getY(true), b.getX(true), b.getY(true), 8));
		} finally {
			Settings.proxyHost = proxy;
			home();
		}
	}

	static int trackerThreads() {
		int n = 0;
		// Counts stack frames in TrackingClient.run across all live threads, so each thread
		// running that method adds one.
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
			for (StackTraceElement e : st)
				if (e.getClassName().equals(TrackingClient.class.getName()) && e.getMethodName().equals("run"))
					n++;
		return n;
	}

	// A session reset keeps the GPS giving fixes; exit stops the source, ends the tracking session and the tracker's thread.
	@Test
	public void j5_resetAndExit() throws Exception {
		// Clearing updated and waiting for it to become true again proves that fixes still arrive
		// after the reset.
		CMidlet.resetSession();
		poll(3000, () -> GameController.getCurrentScreen() instanceof MainMenuScreen);
		gps.current.updated = false;
		poll(3000, () -> gps.current.updated && gps.getOwnPosition() != null && gps.sessionActive);
		int threads = trackerThreads();
		// Gps.stop must take the source offline, end the session and end exactly one tracker
		// thread. After 1.5 s there is still no own position, so none arrived late.
		Gps.stop();
		poll(3000, () -> !gps.current.online && !gps.sessionActive);
		poll(3000, () -> trackerThreads() == threads - 1);
		Thread.sleep(1500);
		assertNull(gps.getOwnPosition());
		assertFalse(gps.sessionActive);
	}

	// LocationReceiver's units: unknown course/accuracy, signed altitude, prevPosition is the fix before.
	@Test
	public void r1_receiverConversions() throws Exception {
		// Two fixes show the conversions: speed 2.5 becomes 9000 (x3600), altitude 1234.5 becomes
		// 1234500 (x1000), course 270.5 becomes 27050, and empty accuracies read as 99999.
		File t = File.createTempFile("track", ".csv");
		t.deleteOnExit();
		FileWriter w = new FileWriter(t);
		w.write("52.125,5.25,1234.5,,2.5,,\n52.25,5.375,-3,270.5,0,3,4\n");
		w.close();
		System.setProperty("jsr179.track", t.getPath());
		final GpsData d = new GpsData();
		LocationReceiver r = new LocationReceiver(d);
		r.start();
		poll(3000, () -> d.position.getLatitude() == 5212500);
		synchronized (d) {
			assertEquals(525000, d.position.getLongitude());
			assertEquals(1234500, d.altitude);
			assertEquals(9000, d.speed);
			assertEquals(99999, d.horizontalAccuracy);
			assertEquals(99999, d.accuracy);
		}
		poll(3000, () -> d.position.getLatitude() == 5225000);
		synchronized (d) {
			assertEquals(5212500, d.prevPosition.getLatitude());
			assertEquals(537500, d.position.getLongitude());
			assertEquals(-3000, d.altitude);
			assertEquals(27050, d.heading);
			assertEquals(0, d.speed);
			assertEquals(3500, d.accuracy);
		}
		// Stopping the receiver sets finished and takes d offline; the shared track path is then
		// restored.
		r.stop();
		poll(3000, () -> r.finished && !d.online);
		System.setProperty("jsr179.track", track);
	}

	static byte[] read(DataInputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	/**
	 * Assembles n bytes little-endian; 2-byte values are sign-extended through short, so bytes e7
	 * ff give -25.
	 */
	static int le(byte[] b, int off, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--)
			v = (v << 8) | (b[off + i] & 0xff);
		return n == 2 ? (short) v : v;
	}

	// The wire as TrackingClient speaks it: login/name/position layouts, commands 01/11/15/16, an unknown
	// command ends the session, and the next attempt comes 5 s later.
	@Test
	public void r2_protocolLayoutsAndCommands() throws Exception {
		// A bare loopback ServerSocket takes the server's place so each byte the client sends can
		// be checked; accept waits up to 12 s.
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		ss.setSoTimeout(12000);
		Settings.serverHost = "127.0.0.1:" + ss.getLocalPort();
		// Non-ASCII names check that lengths count UTF-8 bytes: "tö" is 3 bytes and "Zoë" is 4.
		Settings.accountId = "tö";
		Settings.displayName = "Zoë";
		Settings.trackingEnabled = true;
		Gps c = participant(5237310, 489220, -2500);
		c.current.signalLevel = 12;
		c.current.satellites = 7;
		c.startTracker();
		Socket s = ss.accept();
		s.setSoTimeout(13000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		String model = DeviceInfo.platformName == null ? "" : DeviceInfo.platformName;
		byte[] login = read(in, 7);
		// Login is 0x10, bytes 0 and 1, the account length 3 and the model length as 16-bit
		// little-endian values, then both strings.
		assertArrayEquals(new byte[] { 0x10, 0, 1, 3, 0, (byte) model.length(), 0 }, login);
		assertEquals("tö", new String(read(in, 3), "UTF-8"));
		assertEquals(model, new String(read(in, model.length()), "UTF-8"));
		// After the reply 0x10 0, the client sends 0x11, a 4-byte little-endian length 4 and the
		// UTF-8 bytes of Zoë.
		out.write(new byte[] { 0x10, 0 });
		assertArrayEquals(new byte[] { 0x11, 4, 0, 0, 0, 'Z', 'o', (byte) 0xc3, (byte) 0xab }, read(in, 9));
		poll(2000, () -> c.sessionActive);
		// Command 01 carrying 0x11 0 makes the other side present.
		out.write(new byte[] { 0x01, 0x11, 0 });
		poll(2000, () -> c.present);
		// This 33-byte 0x15 command places longitude at offset 5, latitude at 9, altitude at 13,
		// heading at 15, speed at 17 and fix quality at 23; speed 50 arrives as 500 and altitude
		// -25 as -2500.
		byte[] pos = new byte[33];
		pos[0] = 0x15;
		pos[5] = 1; // lon 1, lat 2 (LE), altitude -25 (x100 mm), heading 9000, speed 50 (x10 m/h)
		pos[9] = 2;
		pos[13] = (byte) 0xe7;
		pos[14] = (byte) 0xff;
		pos[15] = 0x28;
		pos[16] = 0x23;
		pos[17] = 50;
		pos[23] = 3;
		out.write(pos);
		poll(2000, () -> c.otherSequence == 1);
		assertEquals(1, c.otherFix.position.getLongitude());
		assertEquals(2, c.otherFix.position.getLatitude());
		assertEquals(-2500, c.otherFix.altitude);
		assertEquals(9000, c.otherFix.heading);
		assertEquals(500, c.otherFix.speed);
		assertEquals(3, c.otherFix.fixQuality);
		// Command 0x16 makes the other side absent; then the client's own 28-byte 0x12 position is
		// read.
		out.write(new byte[] { 0x16, 1, 0, 0, 0, 0, 0, 0, 0, 0 });
		poll(2000, () -> !c.present);
		byte[] p = read(in, 28);
		assertEquals(0x12, p[0]);
		assertEquals(489220, le(p, 1, 4));
		assertEquals(5237310, le(p, 5, 4));
		// Outgoing values use the reverse scaling: altitude -2500 goes out as -25 and speed 3600
		// as 360. Signal sits at byte 15, satellites at 17, quality at 19, and date and time ints
		// at 20 and 24.
		assertEquals(-25, le(p, 9, 2));
		assertEquals(18000, le(p, 11, 2));
		assertEquals(360, le(p, 13, 2));
		assertEquals(12, p[15]);
		assertEquals(7, le(p, 17, 2));
		assertEquals(3, p[19]);
		assertEquals(c.current.timestamp.toDateInt(), le(p, 20, 4));
		assertEquals(c.current.timestamp.toTimeInt(), le(p, 24, 4));
		// The unknown command 0x7f makes the client close the socket, seen here as -1, and end its
		// session.
		out.write(0x7f);
		assertEquals(-1, in.read());
		long closed = System.currentTimeMillis();
		poll(2000, () -> !c.sessionActive);
		// The next connection must arrive between 4 and 7 s after the close.
		Socket again = ss.accept();
		long gap = System.currentTimeMillis() - closed;
		assertTrue("retry after " + gap, gap > 4000 && gap < 7000);
		quit(c);
		again.close();
		s.close();
		ss.close();
	}
}
