/*
 * Exercises Feedback's backlight and day/night handling in the running MIDlet. Settings are picked
 * as from the menu, keys and paints go to GameController's canvas, and some Feedback calls are
 * made directly. restore sets the light API, the night flags and the mode back to 0 or false and
 * reapplies them through Feedback. It then goes home and waits up to 3 s for the main menu, so
 * each test starts on the same screen in day mode. recorder shows a one-item menu that logs each
 * pick in got, which separates a key that reached the menu from one Feedback swallowed.
 */
package app.device.UI;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import app.device.GameController;
import app.device.Settings;
import app.device.StartupTest;
import app.device.NAV.Navigator;
import app.device.SCR.MainMenuScreen;
import app.device.SCR.MainScreen;
import app.device.SCR.NavScreen;

/** Light and day/night through Feedback, driven from the settings menu and the canvas keys. */
public class FeedbackTest {
	static final int FIRE = -5;
	/**
	 * Ids picked on recorder menus, in order; JUnit makes a new instance for each test, so each
	 * test starts with an empty list.
	 */
	final Vector got = new Vector();

	@BeforeClass
	public static void start() throws Exception {
		StartupTest.startMidlet();
	}

	@After
	public void restore() throws Exception {
		Settings.lightApi = 0;
		Settings.nightSupport = Settings.nightEverywhere = false;
		Settings.dayNightMode = 0;
		Feedback.setMode(-1);
		Feedback.applyNightMode(0, 0);
		GameController.showHome();
		long end = System.currentTimeMillis() + 3000;
		while (!(GameController.getCurrentScreen() instanceof MainMenuScreen) && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	/**
	 * A full press and release through the canvas's own key handlers, as the device would send
	 * them.
	 */
	static void key(int k) {
		GameController.canvas.keyPressed(k);
		GameController.canvas.keyReleased(k);
	}

	/** Picks a settings item as a user does: the settings screen, the item's submenu, the cursor on it, fire. */
	public static void pick(int id) {
		// Must come first: findGroup is called on the MainScreen that openOptions makes current.
		GameController.openOptions();
		Menu m = ((MainScreen) GameController.getCurrentScreen()).findGroup(id);
		m.selectRadio(id, true);
		m.show();
		key(FIRE);
	}

	public static String dialogText() {
		// Null whenever the current screen is not a Dialog.
		TextInputField s = GameController.getCurrentScreen();
		return s instanceof Dialog ? ((Dialog) s).text : null;
	}

	/** A menu of its own whose picks are recorded, so a swallowed key shows as no pick. */
	Menu recorder() {
		Menu m = new Menu("t");
		m.add(new MenuItem(1, -1, "one", 0));
		// Flag 1 keeps the menu on screen after a pick, so a second FIRE can pick again.
		m.setFlag(1, true);
		m.setCommandListener(new CommandListener2() {
			public void onCommand(MenuItem item) {
				got.addElement(new Integer(item.id));
			}
		});
		m.show();
		return m;
	}

	// "Test light" (971) lights the screen for 3 s; after it the first key only wakes it.
	// With "No API" (835) the program leaves the light to the device and swallows nothing.
	@Test
	public void lightTestAndLightApiActThroughFeedback() throws Exception {
		// The 3.1 s sleep outlasts the 3 s test light. The first FIRE is therefore taken by
		// Feedback and got stays at 0, and the second reaches the menu and makes it 1.
		pick(971);
		recorder();
		Thread.sleep(3100);
		key(FIRE);
		assertEquals(0, got.size());
		key(FIRE);
		assertEquals(1, got.size());

		// Picking 835 sets lightApi to 15. After the same wait, the very first FIRE is now a pick
		// and got reaches 2. Picking 820 then sets lightApi back to 0.
		pick(835);
		assertEquals(15, Settings.lightApi);
		pick(971);
		recorder();
		Thread.sleep(3100);
		key(FIRE);
		assertEquals(2, got.size());
		pick(820);
		assertEquals(0, Settings.lightApi);
	}

	// The guidance screen's colours follow the day/night settings (idle: isNightEverywhere).
	@Test
	public void dayNightSwitchesGuidanceColours() throws Exception {
		Navigator.getInstance().stop(); // as home's "Navigatie stoppen": the idle guidance screen
		GameController.resumeNavigation();
		NavScreen nav = (NavScreen) GameController.getCurrentScreen();
		// With night support and mode 1, the idle guidance screen paints on white; setting
		// nightEverywhere alone, with no new applyNightMode, turns it black.
		Settings.nightSupport = true;
		Settings.dayNightMode = 1;
		Feedback.applyNightMode(0, 0);
		assertEquals(0xffffff, bgAfterPaint(nav));
		Settings.nightEverywhere = true;
		assertEquals(0, bgAfterPaint(nav));
	}

	/**
	 * Paints the canvas into a 176x176 off-screen image, then reads NavScreen's private bgColor as
	 * that paint left it.
	 */
	static int bgAfterPaint(NavScreen nav) throws Exception {
		GameController.canvas.paint(javax.microedition.lcdui.Image.createImage(176, 176).getGraphics());
		Field f = NavScreen.class.getDeclaredField("bgColor");
		f.setAccessible(true);
		return f.getInt(nav);
	}

	// A press is swallowed only when a light this class holds has run out; its repeats go with it
	// until the release. Input within the hold renews it; modes 3/4 and "No API" swallow nothing.
	@Test
	public void inputConsumedOnlyWhenHeldLightRanOut() throws Exception {
		// The light is held for 1000 ms. The call with 2 renews the hold, so the second 600 ms
		// wait is still inside it. The 1300 ms wait with no input runs it out: the calls with 0
		// and 1 then return negative until a call with 2, and after that they return 0 again.
		Feedback.request(1, 1000);
		Thread.sleep(600);
		assertEquals(0, Feedback.handleInput(0));
		Feedback.handleInput(2);
		Thread.sleep(600);
		assertEquals(0, Feedback.handleInput(0));
		Feedback.handleInput(2);
		Thread.sleep(1300);
		assertTrue(Feedback.handleInput(0) < 0);
		assertTrue(Feedback.handleInput(1) < 0);
		Feedback.handleInput(2);
		assertEquals(0, Feedback.handleInput(1));
		assertEquals(0, Feedback.handleInput(0));

		// Mode 3 with a duration of 0: 400 ms later, input is not swallowed.
		Feedback.request(3, 0);
		Thread.sleep(400);
		assertEquals(0, Feedback.handleInput(0));

		// With lightApi 15, a 100 ms light that ran out 100 ms ago still swallows nothing.
		Settings.lightApi = 15;
		Feedback.request(1, 100);
		Thread.sleep(200);
		assertEquals(0, Feedback.handleInput(0));
	}

	// Night only with night support: 0 day, 1 night, 2 and 3 by the clock (19-7 h);
	// isNightEverywhere (the other pages) only with "Overal nacht".
	@Test
	public void dayNightChoiceByMode() {
		// Mode 1 gives night only once nightSupport is set, whereas isNightEverywhere follows
		// nightEverywhere at once, without a new applyNightMode.
		Settings.dayNightMode = 1;
		Feedback.applyNightMode(0, 0);
		assertFalse(Feedback.isNight());
		Settings.nightSupport = true;
		Feedback.applyNightMode(0, 0);
		assertTrue(Feedback.isNight());
		assertFalse(Feedback.isNightEverywhere());
		Settings.nightEverywhere = true;
		assertTrue(Feedback.isNightEverywhere());
		Settings.dayNightMode = 0;
		Feedback.applyNightMode(0, 0);
		assertFalse(Feedback.isNight() || Feedback.isNightEverywhere());
		// Modes 2 and 3 are compared against the hour read here: at 6 or 19 it is night, at 7 or
		// 18 it is day.
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		for (int m = 2; m <= 3; m++) {
			Settings.dayNightMode = m;
			Feedback.applyNightMode(0, 0);
			assertEquals(h < 7 || h >= 19, Feedback.isNight());
		}
	}
}
