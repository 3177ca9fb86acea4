/*
 * Checks the Bluetooth debug items by the dialog text they produce. The bluetooth.api.version
 * system property is set and cleared around the checks, and Bluetooth.poll is called after each
 * change.
 */
package app.device;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import app.device.UI.FeedbackTest;

/** Debug items 984 (BT on), 989 (BT off) and 990 (all BT devices). */
public class BluetoothTest {

	@BeforeClass
	public static void start() throws Exception {
		StartupTest.startMidlet();
	}

	/**
	 * Picks item 990, takes its dialog text, then goes home so the next pick starts from the home
	 * screen.
	 */
	static String search() {
		FeedbackTest.pick(990);
		String text = FeedbackTest.dialogText();
		GameController.showHome();
		return text;
	}

	// With the Bluetooth API announced, the search tells on from off; without it, absent.
	@Test
	public void onOffAndSearchShowTheirResult() {
		System.setProperty("bluetooth.api.version", "1.1");
		try {
			Bluetooth.poll();
			FeedbackTest.pick(984);
			assertEquals("Bluetooth: geen apparaten gevonden", search());
			FeedbackTest.pick(989);
			assertEquals("Bluetooth: uit", search());
		} finally {
			System.clearProperty("bluetooth.api.version");
		}
		Bluetooth.poll();
		assertEquals("Bluetooth: niet aanwezig", search());
	}
}
