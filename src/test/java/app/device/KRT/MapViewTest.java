package app.device.KRT;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.device.GameController;
import app.device.GuiResources;
import app.device.Settings;
import app.device.StartupTest;
import app.device.Strings;
import app.device.ADR.Address;
import app.device.ADR.Profile;
import app.device.GPS.Gps;
import app.device.GPS.GpsData;
import app.device.IO.HttpClient;
import app.device.SCR.MainMenuScreen;
import app.device.SCR.NavigationScreen;
import app.device.UI.Dialog;
import app.device.UI.MenuItem;
import app.device.UI.MessageCanvas;
import app.device.UI.TextInputField;
import math.Coordinate;
import math.GeoPoint;

/** The map screen through NavigationScreen and MapView against the stand-in started here. */
public class MapViewTest {
	public static final GeoPoint UTRECHT = new GeoPoint(5209070, 512140), HILVERSUM = new GeoPoint(5222920, 516690),
			AMSTERDAM = new GeoPoint(5237310, 489220), ZAANDAM = new GeoPoint(5243890, 482610);
	public static String standIn;
	private static String proxy;

	@BeforeClass
	public static void begin() throws Exception {
		StartupTest.startMidlet();
		standIn = StartupTest.standIn();
		proxy = Settings.proxyHost;
		Settings.proxyHost = standIn;
	}

	@AfterClass
	public static void end() {
		Settings.proxyHost = proxy;
	}

	@After
	public void home() throws Exception {
		Settings.proxyHost = standIn;
		GameController.showHome();
		poll(new Cond() { public boolean ok() { return GameController.getCurrentScreen() instanceof MainMenuScreen; } });
		waitLoad(); // leaving the map after a profile change reloads it (NavigationScreen.onHide)
	}

	// ---- helpers shared with ADR.ProfileTest

	public interface Cond {
		boolean ok();
	}

	public static void poll(Cond c) throws Exception {
		poll(c, 6000);
	}

	public static void poll(Cond c, int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.ok() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(c.ok());
	}

	public static MapView mv() {
		return MapView.getInstance();
	}

	public static NavigationScreen map() {
		return (NavigationScreen) GameController.getCurrentScreen();
	}

	public static int w() {
		return TextInputField.getScreenWidth();
	}

	public static int h() {
		return TextInputField.getScreenHeight();
	}

	public static int sx(GeoPoint p) {
		return mv().toScreenX(new Coordinate(p).getX(mv().usesLatLon()));
	}

	public static int sy(GeoPoint p) {
		return mv().toScreenY(new Coordinate(p).getY(mv().usesLatLon()));
	}

	public static void waitLoad() throws Exception {
		poll(new Cond() { public boolean ok() { return !mv().isLoading(); } });
	}

	/** The map screen with a map of type t at zoom z centred on p. */
	public static void show(GeoPoint p, int z, int t) throws Exception {
		GameController.showMap();
		Coordinate c = new Coordinate(p);
		mv().load(c.getX(t == 8), c.getY(t == 8), z, t, 2);
		waitLoad();
		assertTrue(mv().isLoaded());
	}

	public static Object get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c == Object.class)
					throw e;
			}
	}

	static void canvas(String method, int... a) throws Exception {
		Class<?>[] types = new Class<?>[a.length];
		Object[] args = new Object[a.length];
		for (int i = 0; i < a.length; i++) {
			types[i] = int.class;
			args[i] = a[i];
		}
		Method m = MessageCanvas.class.getDeclaredMethod(method, types);
		m.setAccessible(true);
		m.invoke(GameController.canvas, args);
	}

	public static void key(int k) throws Exception {
		canvas("keyPressed", k);
		canvas("keyReleased", k);
	}

	public static void tap(int x, int y) throws Exception {
		canvas("pointerPressed", x, y);
		canvas("pointerReleased", x, y);
	}

	/** The canvas painted into an image, as RGB. */
	public static int[] shot() throws Exception {
		Image img = Image.createImage(w(), h());
		Method m = MessageCanvas.class.getDeclaredMethod("paint", Graphics.class);
		m.setAccessible(true);
		m.invoke(GameController.canvas, img.getGraphics());
		int[] rgb = new int[w() * h()];
		img.getRGB(rgb, 0, w(), 0, 0, w(), h());
		return rgb;
	}

	/** True when a pixel of the colour lies within r px of (x, y) in one of a few paints (markers blink). */
	public static boolean colourNear(int x, int y, int r, int colour) throws Exception {
		for (int n = 0; n < 4; n++, Thread.sleep(400)) {
			int[] rgb = shot();
			for (int j = Math.max(0, y - r); j <= Math.min(h() - 1, y + r); j++)
				for (int i = Math.max(0, x - r); i <= Math.min(w() - 1, x + r); i++)
					if ((rgb[j * w() + i] & 0xffffff) == colour)
						return true;
		}
		return false;
	}

	/** A loopback HTTP proxy that answers every request with body, or never answers when body is null. */
	static String fake(final byte[] body) throws Exception {
		final ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Socket s = ss.accept();
						if (body == null)
							continue;
						InputStream in = s.getInputStream();
						for (int n = 0, c; n < 4 && (c = in.read()) >= 0;)
							n = (c == '\r' || c == '\n') ? n + 1 : 0;
						OutputStream out = s.getOutputStream();
						out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
						out.write(body);
						s.close();
					}
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return "127.0.0.1:" + ss.getLocalPort();
	}

	// ---- jobs

	@Test
	public void homeMenuAddressOpensMap_cancelKeepsIt_failureShowsError() throws Exception {
		Settings.pendingAddress = new Address(UTRECHT, "Utrecht", null);
		((MainMenuScreen) GameController.getCurrentScreen()).onCommand(new MenuItem(411));
		Settings.pendingAddress = null;
		assertTrue(mv().isLoading());
		waitLoad();
		app.device.NAV.Navigator.getInstance().setDestination((Address) null);
		assertTrue(GameController.getCurrentScreen() instanceof NavigationScreen);
		assertTrue(mv().isLoaded());
		assertEquals(3, mv().getZoom());
		assertTrue(mv().getCaption().indexOf("z3 ") > 0);
		assertTrue(Math.abs(sx(UTRECHT) - w() / 2) <= 1 && Math.abs(sy(UTRECHT) - h() / 2) <= 1);
		assertEquals("Utrecht", get(map(), "messageText"));
		assertTrue(colourNear(sx(UTRECHT), sy(UTRECHT), 3, 0xffffff)); // the address's white circle

		// A server that never answers: waiting text, then the cancel soft key keeps the old map.
		String caption = mv().getCaption();
		Settings.proxyHost = fake(null);
		key('#');
		assertTrue(mv().isLoading());
		assertEquals(Strings.get(58), get(map(), "statusText"));
		key(-7);
		assertFalse(mv().isLoading());
		assertTrue(mv().isLoaded());
		assertEquals(caption, mv().getCaption());
		assertNull(get(map(), "statusText"));

		// A server that cannot be reached: the error dialog over the kept map.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Settings.proxyHost = "127.0.0.1:" + closed.getLocalPort();
		closed.close();
		key('#');
		waitLoad();
		assertFalse(mv().isLoaded());
		assertTrue(mv().hasPreviousMap());
		poll(new Cond() { public boolean ok() { return GameController.getCurrentScreen() instanceof Dialog; } });
		assertTrue(((String) get(GameController.getCurrentScreen(), "text")).endsWith(mv().getError()));
	}

	@Test
	public void arrowsMoveCursor_edgeScrollsHalfAScreen_tapMovesCursor() throws Exception {
		show(UTRECHT, 3, 5);
		tap(40, 50);
		assertEquals(40, get(map(), "cursorX"));
		assertEquals(50, get(map(), "cursorY"));
		key(-4);
		assertEquals(40 + GuiResources.pickRadius, get(map(), "cursorX"));
		int rightEdge = mv().toMapX(w());
		for (int i = 0; i < 100 && !mv().isLoading(); i++)
			key(-4);
		waitLoad();
		assertTrue(Math.abs(mv().toScreenX(rightEdge) - w() / 2) <= 1);
	}

	@Test
	public void zoomKeysPresetsBarAndTypesKeepThePlaceUnderTheCursor() throws Exception {
		boolean help = Settings.showZoomHelp;
		Settings.showZoomHelp = false;
		show(UTRECHT, 3, 5);
		tap(w() / 2 + 30, h() / 2 + 20);
		final int x = mv().toMapX(w() / 2 + 30), y = mv().toMapY(h() / 2 + 20);
		int[][] steps = { { '*', 2, 5 }, { '5', 8, 5 }, { '9', 8, 0 }, { '7', 8, 5 } };
		for (int[] s : steps) {
			key(s[0]);
			waitLoad();
			assertEquals(s[1], mv().getZoom());
			assertEquals(s[2], mv().getMapType());
			assertEquals(w() / 2, get(map(), "cursorX"));
			assertTrue(Math.abs(mv().toScreenX(x) - w() / 2) <= 1 && Math.abs(mv().toScreenY(y) - h() / 2) <= 1);
		}
		map().handleCommand(new MenuItem(570));
		key(-2);
		key(-2);
		key(-5);
		waitLoad();
		assertEquals(10, mv().getZoom());
		Settings.showZoomHelp = help;
	}

	@Test
	public void trackingFollowsOwnAndOther_fitsBoth_homeMenuShowsTrackingView() throws Exception {
		boolean gps = Settings.gpsEnabled;
		Gps g = Gps.getInstance();
		GpsData current = g.current;
		int count = g.otherSequence;
		show(UTRECHT, 3, 5);
		NavigationScreen m = map();
		m.setShowPoints(false);
		Settings.gpsEnabled = false;
		m.setTrackingOwn(true); // without GPS this ends any following earlier tests left
		Settings.gpsEnabled = true;
		try {
			GpsData own = new GpsData();
			own.setOnline(true);
			own.position.setLatitude(AMSTERDAM.getLatitude());
			own.position.setLongitude(AMSTERDAM.getLongitude());
			own.updated = true;
			g.current = own;
			m.setTrackingMode(true, 0);
			poll(new Cond() { public boolean ok() { return !mv().isLoading() && Math.abs(sx(AMSTERDAM) - w() / 2) <= 1; } });
			assertTrue(colourNear(w() / 2, h() / 2, 6, 0x0000ff)); // the own arrow
			// A later fix off the screen: followed again, at most every 5 s
			own.position.setLatitude(UTRECHT.getLatitude());
			own.position.setLongitude(UTRECHT.getLongitude());
			own.updated = true;
			poll(new Cond() { public boolean ok() { return !mv().isLoading() && Math.abs(sx(UTRECHT) - w() / 2) <= 1; } }, 9000);

			g.otherFix.position.setLatitude(HILVERSUM.getLatitude());
			g.otherFix.position.setLongitude(HILVERSUM.getLongitude());
			g.otherSequence++;
			m.setTrackingMode(true, 2);
			waitLoad();
			Coordinate a = new Coordinate(UTRECHT), b = new Coordinate(HILVERSUM);
			assertTrue(mv().isShowingBounds(a.getX(true), a.getY(true), b.getX(true), b.getY(true), 8));
			assertTrue(colourNear(sx(HILVERSUM), sy(HILVERSUM), 6, 0xff0000)); // the other's arrow
		} finally {
			m.setTrackingMode(false, 0);
			m.setTrackingOwn(false);
			m.setShowPoints(true);
			g.current = current;
			g.otherSequence = count;
			Settings.gpsEnabled = gps;
		}

		GameController.showHome();
		((MainMenuScreen) GameController.getCurrentScreen()).onCommand(new MenuItem(995));
		assertTrue(GameController.getCurrentScreen() instanceof NavigationScreen);
		assertEquals(Boolean.TRUE, get(map(), "trackingMode"));
		map().setTrackingMode(false, 0);
	}

	@Test
	public void placeItemsWithNoMapLoadTheBoxOfThePointsOrTheOwnFix() throws Exception {
		Field loaded = MapView.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		final Profile profile = Profile.getInstance();
		poll(new Cond() { public boolean ok() { return profile.getPoints() != null; } });
		Gps g = Gps.getInstance();
		GpsData current = g.current;
		try {
			g.current = new GpsData(); // no fix
			loaded.setBoolean(mv(), false); // as on a first start
			((MainMenuScreen) GameController.getCurrentScreen()).onCommand(new MenuItem(239));
			assertTrue(mv().isLoading());
			waitLoad();
			for (Coordinate p : profile.getPoints())
				assertTrue(mv().isShowingBounds(p.getX(true), p.getY(true), p.getX(true), p.getY(true), 8));

			GpsData own = new GpsData();
			own.setOnline(true);
			own.position.setLatitude(HILVERSUM.getLatitude());
			own.position.setLongitude(HILVERSUM.getLongitude());
			g.current = own;
			home();
			loaded.setBoolean(mv(), false);
			((MainMenuScreen) GameController.getCurrentScreen()).onCommand(new MenuItem(131));
			waitLoad();
			assertTrue(Math.abs(sx(HILVERSUM) - w() / 2) <= 1 && Math.abs(sy(HILVERSUM) - h() / 2) <= 1);
			// A map loaded: the items show it as it is.
			home();
			((MainMenuScreen) GameController.getCurrentScreen()).onCommand(new MenuItem(225));
			assertFalse(mv().isLoading());
		} finally {
			g.current = current;
		}
	}

	// ---- rules

	@Test
	public void conversionsBothWaysMatchTheServersImage_zoomForScale_boundsFit() throws Exception {
		show(HILVERSUM, 3, 5);
		for (int s = 0; s < w(); s += 29) {
			assertEquals(s, mv().toScreenX(mv().toMapX(s)));
			assertEquals(s, mv().toScreenY(mv().toMapY(s)));
		}
		assertTrue(mv().toMapY(0) > mv().toMapY(h())); // north up
		Image img = Image.createImage(w(), h());
		mv().draw(img.getGraphics());
		int[] px = new int[1];
		img.getRGB(px, 0, 1, sx(HILVERSUM), sy(HILVERSUM), 1, 1);
		assertEquals(0xc00000, px[0] & 0xffffff); // the place square the server drew there

		for (int t : new int[] { 5, 8 }) {
			long mw = t == 8 ? w() * 111195L / 100000 : w();
			int z = mv().zoomForScale(1001, t);
			assertTrue(z > -7 && scaled(mw, z) >= 1001 && scaled(mw, z - 1) < 1001);
		}
		assertEquals(-7, mv().zoomForScale(1, 5));
		assertEquals(14, mv().zoomForScale(2000000000, 5));
		assertEquals(mv().getZoom(), mv().zoomForScale(-1, 5));

		map().zoomToBounds(AMSTERDAM, UTRECHT);
		waitLoad();
		Coordinate a = new Coordinate(AMSTERDAM), b = new Coordinate(UTRECHT);
		assertEquals(8, mv().getMapType());
		assertTrue(mv().isShowingBounds(a.getX(true), a.getY(true), b.getX(true), b.getY(true), 8));
		// One step more detailed would not hold both: half the box is smaller than their distance.
		int halfW = (mv().toMapX(w()) - mv().toMapX(0)) / 2, halfH = (mv().toMapY(0) - mv().toMapY(h())) / 2;
		assertTrue(halfW < Math.abs(a.getX(true) - b.getX(true)) || halfH < Math.abs(a.getY(true) - b.getY(true)));
	}

	private static long scaled(long w, int z) {
		return z < 0 ? w >> -z : w << z;
	}

	@Test
	public void selectAtTakesTheNearestObjectWithinReach() throws Exception {
		show(AMSTERDAM, 11, 5);
		int r = GuiResources.pickRadius;
		int ax = sx(AMSTERDAM), ay = sy(AMSTERDAM), zx = sx(ZAANDAM), zy = sy(ZAANDAM);
		assertTrue(Math.abs(ax - zx) <= r && Math.abs(ay - zy) <= r); // both within reach of either
		assertTrue(mv().selectAt(zx, zy));
		assertEquals("Zaandam", mv().getSelected().getTitle());
		assertTrue(mv().selectAt(ax, ay));
		assertEquals("Amsterdam", mv().getSelected().getTitle());
		assertFalse(mv().selectAt(ax - 3 * r - 8, ay));
	}

	@Test
	public void aBadImageOrAnErrorStatusFailsTheLoadAndKeepsTheMap() throws Exception {
		show(UTRECHT, 3, 5);
		byte[] head = "0\nGMAP\u0001\u0005\u0003\u0000".getBytes("ISO-8859-1");
		byte[] bad = new byte[head.length + 26 + 4 + 4];
		System.arraycopy(head, 0, bad, 0, head.length);
		int p = head.length;
		int[] box = { 0, 1000, 1000, 0 };
		for (int v : box)
			HttpClient.writeInt32LE(bad, (p += 4) - 4, v);
		bad[p] = 10; // 10 x 10 px, no caption, no objects
		bad[p + 2] = 10;
		p += 8;
		HttpClient.writeInt32LE(bad, p, 4); // a 4-byte "PNG" that is none
		String[][] cases = { { new String(bad, "ISO-8859-1"), "image failed" }, { "0\nJUNK", "image invalid" },
				{ "500\n", HttpClient.getErrorMessage(500) } };
		for (String[] c : cases) {
			GameController.showMap();
			Settings.proxyHost = fake(c[0].getBytes("ISO-8859-1"));
			mv().reload();
			waitLoad();
			assertFalse(mv().isLoaded());
			assertTrue(mv().hasPreviousMap());
			assertEquals(c[1], mv().getError());
			Settings.proxyHost = standIn;
		}
	}
}
