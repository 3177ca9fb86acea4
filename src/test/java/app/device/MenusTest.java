/*
 * Drives the running midlet's menus as a user would, by sending key codes straight into the canvas
 * and reading menu state (entries, cursor, labels, enabled and checked marks) through reflection.
 * A test starts on the home menu, walks a chain of entry ids or labels with path, waits with poll
 * or waitFor for the next screen, then asserts on Settings or on that screen. keep and restore
 * bracket every test. Record (0,1) is copied before the test and written back and reloaded after
 * it, and the proxy points at the host StartupTest.standIn() returns, so network items go there.
 * restore also waits for MainMenuScreen, so the next test's first pick starts from home.
 */
package app.device;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.device.ADR.Address;
import app.device.ADR.Profile;
import app.device.NAV.Navigator;
import app.device.SCR.MainMenuScreen;
import app.device.SCR.MainScreen;
import app.device.SCR.NavigationScreen;
import app.device.UI.Dialog;
import app.device.UI.Menu;
import app.device.UI.Menu2;
import app.device.UI.MenuItem;
import app.device.UI.MessageCanvas;
import app.device.UI.TextInputField;
import math.GeoPoint;

/** The home menu, the settings menu and the screens they open, run with keys as a user does. */
public class MenusTest {
	/**
	 * Host put into Settings.proxyHost before every test; read once, after the midlet has started.
	 */
	static String standIn;
	/**
	 * Bytes of record (0,1) taken just after Settings.save; restore writes them back so that menu
	 * changes made by one test do not reach the next.
	 */
	static byte[] saved;

	@BeforeClass
	public static void start() throws Exception {
		StartupTest.startMidlet();
		standIn = StartupTest.standIn();
	}

	@Before
	public void keep() {
		// Saving first makes record (0,1) match the in-memory settings before it is copied;
		// otherwise restore would bring back an older stored state.
		Settings.save();
		saved = Settings.readRecord(0, 1);
		// Set after the copy, so the saved bytes hold the values from before the test.
		Settings.useProxy = true;
		Settings.proxyHost = standIn;
	}

	@After
	public void restore() throws Exception {
		// The record is written back before load, so load reads the state from before the test.
		Settings.writeRecord(0, 1, saved);
		Settings.load();
		GameController.showHome();
		// The next test picks from home, so teardown waits until the home menu is really current.
		poll(new Cond() { public boolean ok() { return cur() instanceof MainMenuScreen; } });
	}

	// ---- helpers: keys through the canvas, menus read by reflection

	static Object get(Class<?> c, Object o, String name) throws Exception {
		// getDeclaredField looks only at c itself and not at its superclasses, so callers pass the
		// class that declares the field (Menu, MenuItem, Dialog) rather than o.getClass().
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void key(int k) throws Exception {
		// One press and one release per key, in that order, both called through reflection with
		// setAccessible.
		for (String n : new String[] { "keyPressed", "keyReleased" }) {
			Method m = MessageCanvas.class.getDeclaredMethod(n, int.class);
			m.setAccessible(true);
			m.invoke(GameController.canvas, k);
		}
	}

	static TextInputField cur() {
		return GameController.getCurrentScreen();
	}

	/** The entry with id (or label) in m and its submenus. */
	static MenuItem item(Menu m, Object key) throws Exception {
		// Depth-first search: each entry is matched by its id or by its label field, and if
		// neither matches, its submenu is searched before the next entry; the first hit wins, and
		// null means no match anywhere.
		Vector<?> v = (Vector<?>) get(Menu.class, m, "entries");
		for (Object o : v) {
			MenuItem it = (MenuItem) o;
			// An Integer key (an autoboxed id) can only equal an id and a String key only a label,
			// so one helper serves both kinds of key.
			if (key.equals(it.id) || key.equals(get(MenuItem.class, it, "label")))
				return it;
			Menu sub = (Menu) get(MenuItem.class, it, "submenu");
			MenuItem found = sub == null ? null : item(sub, key);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Moves the cursor of the current menu to the entry and presses fire. */
	static void pick(Object key) throws Exception {
		Menu m = (Menu) cur();
		Vector<?> v = (Vector<?>) get(Menu.class, m, "entries");
		// indexOf uses only the top-level entries, so an item found only inside a submenu gives -1
		// and fails the assert; pick reaches entries of the current menu only.
		int want = v.indexOf(item(m, key));
		assertTrue("no " + key + " in " + m.getClass(), want >= 0);
		// Steps one key at a time toward want: -2 while the cursor is below want, -1 while it is
		// above. The cap of 60 steps ends the loop if the cursor never lands on want, and the
		// assertEquals below then names the entry.
		for (int n = 0; n < 60 && (Integer) get(Menu.class, m, "cursor") != want; n++)
			key((Integer) get(Menu.class, m, "cursor") < want ? -2 : -1);
		assertEquals("entry " + key + " not pickable", want, get(Menu.class, m, "cursor"));
		// -5 is the fire key once the cursor is on the entry.
		key(-5);
	}

	/** Picks the entries one after another, from home. */
	static void path(Object... keys) throws Exception {
		for (Object k : keys)
			pick(k);
	}

	interface Cond {
		boolean ok() throws Exception;
	}

	static void poll(Cond c) throws Exception {
		// Checks every 20 ms for up to 8 s; the final assertTrue calls ok() once more, so a
		// condition that turns true right at the deadline still passes.
		long end = System.currentTimeMillis() + 8000;
		while (!c.ok() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(c.ok());
	}

	static void waitFor(final Class<?> c) throws Exception {
		// isInstance also accepts subclasses, so waitFor(Menu.class) is met by any menu screen.
		poll(new Cond() { public boolean ok() { return c.isInstance(cur()); } });
	}

	static boolean enabled(Menu m, int id) throws Exception {
		return (Boolean) get(MenuItem.class, item(m, id), "enabled");
	}

	// ---- jobs

	/** A check box and a radio item are written, saved, and marked again after a restart. */
	@Test
	public void settingsMenuMarksSurviveRestart() throws Exception {
		// The check box is flipped relative to its starting value, so the test works whichever way
		// autoSave was stored.
		boolean auto = Settings.autoSave;
		path(300, 329, 334);
		waitFor(MainScreen.class);
		path(329, 331);
		assertEquals(!auto, Settings.autoSave);
		assertTrue(Settings.altMode);
		// The fields are reset in memory before load, so the checks below can only pass if the
		// values were stored and read back.
		Settings.autoSave = auto;
		Settings.altMode = false;
		Settings.load();
		// A fresh MainScreen builds its marks from Settings, so the checked flags come from the
		// loaded values and not from the screen that was clicked.
		MainScreen again = new MainScreen();
		assertEquals(!auto, item(again, 334).checked);
		assertTrue(item(again, 331).checked);
		// 331 marked while 330 is not shows that choosing one radio item clears the other.
		assertFalse(item(again, 330).checked);
	}

	/** Reset all and restore distance groups act only on "yes". */
	@Test
	public void resetAndRestoreNeedYes() throws Exception {
		Settings.autoSave = true;
		Settings.distGroupA[0] = false;
		// Saved, so that the "no" branch is checked against known stored values.
		Settings.save();
		path(300, 434);
		waitFor(Dialog.class);
		key(-6); // no
		waitFor(MainScreen.class);
		assertTrue(Settings.autoSave);
		path(434);
		waitFor(Dialog.class);
		key(-7); // yes
		waitFor(MainScreen.class);
		assertFalse(Settings.autoSave);
		assertFalse(item((Menu) cur(), 334).checked);
		// Cleared again just before the second dialog, so the later assertTrue shows that
		// accepting the dialog set it.
		Settings.distGroupA[0] = false;
		path(429, 468);
		waitFor(Dialog.class);
		key(-6);
		waitFor(MainScreen.class);
		assertFalse(Settings.distGroupA[0]);
		path(429, 468);
		waitFor(Dialog.class);
		key(-7);
		waitFor(MainScreen.class);
		assertTrue(Settings.distGroupA[0]);
		assertTrue(item((Menu) cur(), 1040).checked);
	}

	/** The server choice reaches HttpClient; the debug storage, info and statistics items. */
	@Test
	public void serverChoiceAndDebugItems() throws Exception {
		// Ids and a label mixed in one path: item() matches the String "Server" against labels.
		path(300, 433, "Server", 703);
		assertEquals(3, Settings.fixedServer);
		final boolean[] done = new boolean[1];
		// A request makes HttpClient choose its server; the test waits for onFinished whatever the
		// code and then checks that currentServer followed fixedServer.
		new app.device.IO.HttpClient("/j2me/J2MECheck.asp", null, false, new app.device.IO.HttpListener() {
			public void onFinished(app.device.IO.HttpClient c, int code) { done[0] = true; }
			public boolean onResponse(app.device.IO.HttpClient c) { return true; }
			public boolean onProgress(app.device.IO.HttpClient c, int d, int t) { return true; }
		}).start();
		poll(new Cond() { public boolean ok() { return done[0]; } });
		assertEquals(3, Settings.currentServer);

		// Two records written just before 900 and 901, so the readRecord checks below see their
		// removal while record (0,1) survives 900.
		Settings.writeRecord(5, 1, new byte[] { 1 });
		Settings.writeRecord(7, 8, new byte[] { 2 });
		path(433, 900);
		waitFor(Dialog.class);
		assertNull(Settings.readRecord(5, 1));
		assertNotNull(Settings.readRecord(0, 1));
		key(-7);
		waitFor(MainScreen.class);
		path(433, 901);
		assertNull(Settings.readRecord(7, 8));
		path(433, 902);
		waitFor(Dialog.class);
		assertEquals(Strings.get(630), get(Dialog.class, cur(), "text"));
		key(-7);
		waitFor(MainScreen.class);
		Settings.normalCount = 4;
		path(433, 968);
		waitFor(Dialog.class);
		// The statistics text begins with the normalCount set to 4 above.
		assertTrue(((String) get(Dialog.class, cur(), "text")).startsWith("Normale berekening:\n4 "));
		key(-7);
		waitFor(MainScreen.class);
		path(433, 969);
		assertEquals(0, Settings.normalCount);
		assertFalse(GameController.hasNavStats());
		path(433, 304);
		waitFor(MainScreen.class);
		assertTrue(Settings.testMode);
		assertTrue(enabled((Menu) cur(), 991)); // GPS source "Test", choosable at once
		path(433, 970);
		assertTrue(MessageCanvas.debugKeys);
		// Turned off at once, because restore leaves debugKeys as it finds it.
		MessageCanvas.debugKeys = false;
		boolean versionControl = Settings.versionControl;
		path(433, 975); // the check box "Altijd state-keuze"
		waitFor(MainScreen.class);
		assertEquals(!versionControl, Settings.versionControl);
	}

	/** The server check writes its log; with the stand-in every server answers. */
	@Test
	public void serverCheckLog() throws Exception {
		// The log fills in while the check runs, so the test polls the screen's items vector until
		// the "DONE!" line appears.
		path(300, 433, "Server", 720);
		poll(new Cond() {
			public boolean ok() throws Exception {
				Vector<?> v = (Vector<?>) get(TextInputField.class, cur(), "items");
				return v != null && v.contains("DONE!");
			}
		});
		// The whole log in order: for each server, a name line and a result line.
		assertEquals("[MainServer:,   OK, Server1:,   OK, Server2:,   OK, Server3:,   OK, Server4:,   OK, DONE!]",
				get(TextInputField.class, cur(), "items").toString());
	}

	/** Home items open their screens, enabled as refreshCommands says. */
	@Test
	public void homeItems() throws Exception {
		// The assertions below rely on showHome refreshing this same menu object, so enabled() on
		// it reflects the new trackingEnabled.
		Menu home = (Menu) cur();
		Settings.trackingEnabled = false;
		GameController.showHome();
		assertFalse(enabled(home, 995));
		Settings.trackingEnabled = true;
		GameController.showHome();
		assertTrue(enabled(home, 995));
		Address a = new Address(new GeoPoint(5237000, 489000), "Dam", "Amsterdam");
		// A single stored address, so entry 0 of the lists opened below is that address.
		Profile.getInstance().addresses = new Address[] { a };
		pick(236);
		waitFor(Menu.class);
		pick(0);
		waitFor(NavigationScreen.class);
		assertSame(a, Navigator.getInstance().destination);
		GameController.showHome();
		assertTrue(enabled(home, 231));
		path(124);
		assertEquals("Dam, Amsterdam", get(MenuItem.class, item((Menu) cur(), 0), "label"));
		GameController.showHome();
		path(211, 51);
		waitFor(Menu2.class);
		// The characters '3', '2' and '6' are sent as key codes; the assertion expects them to
		// become "dam" in text field 1.
		for (char c : "326".toCharArray()) // d a m
			key(c);
		assertEquals("dam", ((Menu2) cur()).getText(1));
		key(-7); // "Verder" searches
		waitFor(Menu.class);
		assertEquals("Dam, Amsterdam", get(MenuItem.class, item((Menu) cur(), 0), "label"));
		GameController.showHome();
		path(239);
		waitFor(NavigationScreen.class);
		GameController.showHome();
		path(300);
		waitFor(MainScreen.class);
		GameController.showHome();
		path(308);
		// Exact class comparison and not instanceof, so a subclass of TextInputField would fail
		// here.
		assertTrue(cur().getClass() == TextInputField.class);
		// Undoes the destination and addresses set above, which neither keep nor restore put back.
		Navigator.getInstance().setDestination((Address) null);
		Profile.getInstance().addresses = null;
	}

	/** Exit asks first, "no" returns home; the settings' item 10 leads home. */
	@Test
	public void exitAsksAndHomeIsReachable() throws Exception {
		// 2 is an entry id here, not an index.
		pick(2);
		waitFor(Dialog.class);
		key(-6);
		waitFor(MainMenuScreen.class);
		assertNotNull(CMidlet.instance);
		path(300, 10);
		waitFor(MainMenuScreen.class);
		// showPage opens the page directly, without walking a menu path.
		GameController.showPage(211);
		assertNotNull(item((Menu) cur(), 410));
		key(-6);
		waitFor(MainMenuScreen.class);
	}

	/** Some getMap() commands, through the settings menu. */
	@Test
	public void mapCommands() throws Exception {
		// The pick flips sound between 0 and 1 as 1 - sound, and the marked item is 617 plus the
		// new value; for example sound 0 becomes 1 and item 618 is checked.
		int sound = Settings.sound;
		path(300, 247, 476);
		assertEquals(1 - sound, Settings.sound);
		assertTrue(item((Menu) cur(), 617 + Settings.sound).checked);
		// With no destination, command 309 answers with the dialog whose text is checked below.
		Navigator.getInstance().setDestination((Address) null);
		path(423, 309);
		waitFor(Dialog.class);
		assertEquals(Strings.get(392), get(Dialog.class, cur(), "text"));
		key(-7);
		waitFor(MainScreen.class);
		path(423, 436);
		waitFor(Menu2.class);
		assertEquals(1, Navigator.getInstance().kindIndex);
		// Put back at once, since restore does not touch the Navigator.
		Navigator.getInstance().setRouteKind(0);
		// Reopens the settings menu directly, because the previous pick left a Menu2 on screen.
		GameController.openOptions();
		path(247, 908);
		waitFor(Dialog.class);
		assertTrue(((String) get(Dialog.class, cur(), "text")).startsWith(Strings.get(232) + ": "));
		key(-7);
		waitFor(MainScreen.class);
		path(247, 432, 338);
		waitFor(NavigationScreen.class);
	}
}
