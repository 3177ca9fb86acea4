/*
 * Drives the map screen through MapViewTest's helpers to check the Profile singleton. Tapping and
 * keys bring a place into a details dialog and the route editor. The fire key searches near the
 * cursor, with both a found and a failed outcome. The loaded profile addresses are drawn on the
 * map, and four settings items are toggled and saved. The tests share one started program, and
 * each ends by returning home.
 */
package app.device.ADR;

import static app.device.KRT.MapViewTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.device.DeviceInfo;
import app.device.GameController;
import app.device.Settings;
import app.device.Strings;
import app.device.KRT.MapViewTest;
import app.device.SCR.NavigationScreen;
import app.device.UI.Dialog;
import app.device.UI.Menu;
import app.device.UI.MenuItem;
import math.GeoPoint;

/** Selection, the search near a point and the profile's points on the map, against the stand-in. */
public class ProfileTest {
	/**
	 * This instance is only used so home() can run after each test.
	 */
	private final MapViewTest base = new MapViewTest();

	@BeforeClass
	public static void start() throws Exception {
		MapViewTest.begin();
	}

	@AfterClass
	public static void stop() {
		MapViewTest.end();
	}

	@After
	public void home() throws Exception {
		base.home();
	}

	private static void waitSearch() throws Exception {
		final Object m = map();
		// The search is done when the map's statusText is back to null; a reflection failure
		// counts as not done yet.
		poll(new Cond() { public boolean ok() { try { return get(m, "statusText") == null; } catch (Exception e) { return false; } } });
	}

	@Test
	public void tapSelectsAPlace_sendKeyShowsDetailsAndAddsIt_fireSearchesNear() throws Exception {
		show(UTRECHT, 8, 5);
		tap(sx(HILVERSUM), sy(HILVERSUM));
		assertEquals("Hilversum", mv().getSelected().getTitle());
		assertEquals("Hilversum", get(map(), "messageText"));

		key(DeviceInfo.sendKey);
		assertTrue(GameController.getCurrentScreen() instanceof Dialog);
		assertTrue(((String) get(GameController.getCurrentScreen(), "text")).startsWith("52.2292, 5.1669\n"));
		key(-7); // its right soft key: 19, add to the route editor
		assertTrue(GameController.getRouteEditor().isAvailable());
		assertTrue(GameController.getCurrentScreen() instanceof NavigationScreen);
		map().handleCommand(new MenuItem(269)); // the menu's route editor: the list with Hilversum
		assertTrue(GameController.getCurrentScreen() instanceof Menu);
		key(-6);
		assertTrue(GameController.getCurrentScreen() instanceof NavigationScreen);

		key(-5); // fire: search near the cursor
		// Starting the search sets statusText to string 625 at once, so this check must come
		// before waitSearch.
		assertEquals(Strings.get(625), get(map(), "statusText"));
		waitSearch();
		Profile p = Profile.getInstance();
		assertEquals(0, p.errorCode);
		assertEquals("Hilversum", p.result.getTitle());
		assertEquals("Hilversum", get(map(), "messageText"));

		show(new GeoPoint(5250000, 300000), 3, 5); // the North Sea
		key(-5);
		waitSearch();
		// A search with no result leaves errorCode 30 and a dialog showing string 377; its right
		// soft key returns to the map.
		assertEquals(30, p.errorCode);
		assertEquals(Strings.get(377), get(GameController.getCurrentScreen(), "text"));
		key(-7);
		assertTrue(GameController.getCurrentScreen() instanceof NavigationScreen);
	}

	@Test
	public void profilePointsShowAsCircles_settingsSubmenuActsAndIsSaved() throws Exception {
		final Profile p = Profile.getInstance();
		p.load();
		// load runs in the background, so the test waits for state 0 before reading loadedCount.
		poll(new Cond() { public boolean ok() { return p.state == 0; } });
		assertEquals(p.addresses.length, p.loadedCount);
		assertTrue(p.loadedCount > 0);
		for (int i = 0; i < p.loadedCount; i++) {
			assertEquals(p.addresses[i].location.getLatitude(), p.getPoints()[i].getLatitude());
			assertEquals(p.addresses[i].location.getLongitude(), p.getPoints()[i].getLongitude());
		}
		GeoPoint a = p.addresses[0].location;
		show(a, 6, 5);
		// The tap lands 40 pixels right of and below the centre, away from the point; the point
		// must still show blue within 2 pixels of its screen position.
		tap(w() / 2 + 40, h() / 2 + 40);
		assertTrue(colourNear(sx(a), sy(a), 2, 0x0000ff));

		boolean[] was = { Settings.longLabels, Settings.smoothScroll, Settings.showZoomHelp, Settings.animateMarkers };
		byte[] saved = Settings.readRecord(0, 1);
		// Items 621 to 624 map in order onto was[0..3]. Each is sent with checked set opposite to
		// the current setting.
		for (int id = 621; id <= 624; id++) {
			MenuItem i = new MenuItem(id);
			i.checked = !was[id - 621];
			map().handleCommand(i);
		}
		assertEquals(!was[0], Settings.longLabels);
		assertEquals(!was[1], Settings.smoothScroll);
		assertEquals(!was[2], Settings.showZoomHelp);
		assertEquals(!was[3], Settings.animateMarkers);
		// The stored record differs from the one read before, so the toggles reached storage and
		// not only memory.
		assertFalse(Arrays.equals(saved, Settings.readRecord(0, 1)));
		tap(sx(a), sy(a));
		String t = p.addresses[0].getTitle();
		String label = (String) get(map(), "messageText");
		// With longLabels on, the label is getLabel(true); otherwise it is the bare title. Either
		// way it starts with the title.
		assertEquals(Settings.longLabels ? p.addresses[0].getLabel(true) : t, label);
		assertTrue(label.startsWith(t));
		// Sends the original values back so later tests see the settings as they were.
		for (int id = 621; id <= 624; id++) {
			MenuItem i = new MenuItem(id);
			i.checked = was[id - 621];
			map().handleCommand(i);
		}
	}
}
