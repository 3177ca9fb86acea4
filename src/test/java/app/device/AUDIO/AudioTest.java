/*
 * Checks the sound items through Audio's private fields, read by reflection: a non-null thread
 * means a sound is playing, and mode holds the chosen sound. Items are picked through
 * FeedbackTest, and waitQuiet gives a sound up to 3 seconds to end by itself and then asserts
 * silence.
 */
package app.device.AUDIO;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import app.device.CMidlet;
import app.device.StartupTest;
import app.device.UI.FeedbackTest;

/** The sound items of the settings menu, through Audio and MMAPI's Manager.playTone. */
public class AudioTest {

	@BeforeClass
	public static void start() throws Exception {
		StartupTest.startMidlet();
	}

	static Object field(String name) throws Exception {
		Field f = Audio.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(Audio.getInstance());
	}

	static boolean playing() throws Exception {
		return field("thread") != null;
	}

	static void waitQuiet() throws Exception {
		long end = System.currentTimeMillis() + 3000;
		while (playing() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse(playing());
	}

	// 450 plays, 982/983/981 choose the sound and play it, 302 stops a playing sound and
	// starts one when none plays. Each sound ends by itself.
	@Test
	public void audioItemsPlayAndToggle() throws Exception {
		int[] items = { 450, 983, 981, 982 };
		// modes[i] is the value mode must hold after items[i] is picked.
		int[] modes = { 0, 1, 2, 0 };
		for (int i = 0; i < items.length; i++) {
			FeedbackTest.pick(items[i]);
			assertTrue(playing());
			assertEquals(new Integer(modes[i]), field("mode"));
			waitQuiet();
		}
		FeedbackTest.pick(302);
		assertTrue(playing());
		FeedbackTest.pick(302);
		assertFalse(playing());
		FeedbackTest.pick(302);
		assertTrue(playing());
		waitQuiet();
		app.device.GameController.showHome();
	}

	// Sound plays only between start (start-up step 4) and stop, and ends when the program exits
	// (shutdown clears CMidlet.instance).
	@Test
	public void soundOnlyWhileStartedAndRunning() throws Exception {
		// After stop, playTest must leave thread null.
		Audio.stop();
		Audio.getInstance().playTest();
		assertFalse(playing());
		Audio.start();
		Audio.getInstance().setMode(1);
		CMidlet running = CMidlet.instance;
		// With CMidlet.instance cleared, the playing sound must end. The finally block restores it
		// even if waitQuiet fails, so later tests keep a running program.
		CMidlet.instance = null;
		try {
			waitQuiet();
		} finally {
			CMidlet.instance = running;
		}
		Audio.getInstance().setMode(0);
		waitQuiet();
	}
}
