/*
 * Starts the MIDlet once per test JVM, from the built JAD, in a headless emulator with an
 * in-memory record store, and checks the state that start-up leaves behind. Other test classes
 * call startMidlet from their own class setup, so whichever class runs first does the start and
 * later callers only wait. The proxy setting read right after the first start is kept in
 * startProxy, since later tests change Settings. genericModelsRefinedByScreen drives DeviceInfo's
 * private refineModel by reflection and puts every static non-final field back afterwards.
 */
package app.device;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import app.device.SCR.MainMenuScreen;
import app.device.UI.MessageCanvas;
import app.stubs.Server;

/** The MIDlet started headless from its JAD, as RUNNING.md describes. */
public class StartupTest {

	/** Settings.proxyHost as the start-up left it, before any test changed it. */
	private static String startProxy;

	/**
	 * Host:port cached by standIn(); it stays null until the first call.
	 */
	private static String standIn;

	/** The server stand-in, started once for the test JVM on a free loopback port: its host:port. */
	public static synchronized String standIn() throws IOException {
		if (standIn == null)
			standIn = "127.0.0.1:" + Server.serveHttp(0);
		return standIn;
	}

	/** Starts the MIDlet once for the test JVM and waits until its start-up has ended. */
	public static synchronized void startMidlet() throws Exception {
		// startProxy also serves as the started flag: while it is null, no start has been made.
		if (startProxy == null) {
			final String jad = new File("target/navmidlet.jad").getAbsolutePath();
			Thread t = new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] { "--rms", "memory", "--propertiesjad", jad,
							"--appclassloader", "system", "app.device.CMidlet" });
				}
			});
			// A daemon thread, so the emulator's main loop does not keep the JVM alive once the
			// tests end.
			t.setDaemon(true);
			t.start();
		}
		// Every call waits up to 30 s for the exit flag and the main menu. On timeout it returns
		// anyway, and the assertions that follow report the failure.
		long end = System.currentTimeMillis() + 30000;
		while (!(MessageCanvas.exitEnabled && GameController.getCurrentScreen() instanceof MainMenuScreen)
				&& System.currentTimeMillis() < end)
			Thread.sleep(100);
		// Set only once, right after the first start, so later changes to the proxy never reach
		// it.
		if (startProxy == null)
			startProxy = Settings.useProxy + " " + Settings.proxyHost;
	}

	@BeforeClass
	public static void start() throws Exception {
		startMidlet();
	}

	@Test
	public void startEndsOnHomeMenuWithSettingsLoaded() {
		assertTrue(MessageCanvas.exitEnabled);
		assertTrue(GameController.getCurrentScreen() instanceof MainMenuScreen);
		assertSame(GameController.canvas, CMidlet.display.getCurrent());
		assertTrue(Strings.isReady());
		// Nothing saved yet: Settings.load took the JAD's proxy as the first value.
		assertEquals("true " + CMidlet.instance.getAppProperty("AppProxy"), startProxy);
	}

	/** The generic models narrowed by the raw screen, with the platform that follows from the model. */
	@Test
	public void genericModelsRefinedByScreen() throws Exception {
		Field[] fs = DeviceInfo.class.getDeclaredFields();
		// Old values of every static non-final field, put back in finally so the model probes
		// cannot leak into other tests.
		Object[] keep = new Object[fs.length];
		for (int i = 0; i < fs.length; i++)
			if (Modifier.isStatic(fs[i].getModifiers()) && !Modifier.isFinal(fs[i].getModifiers())) {
				fs[i].setAccessible(true);
				keep[i] = fs[i].get(null);
			}
		try {
			// Cleared first, so that the first probe shows refineModel setting platformId to 2.
			DeviceInfo.platformId = 0;
			DeviceInfo.isSeries31x = false;
			assertEquals(311, refine(51, 176, 208)); // Symbian
			assertEquals(2, DeviceInfo.platformId);
			assertEquals(502, refine(50, 240, 320)); // j2me
			assertEquals(600, refine(50, 240, 265));
			assertTrue(DeviceInfo.isSimulator);
		} finally {
			for (int i = 0; i < fs.length; i++)
				if (Modifier.isStatic(fs[i].getModifiers()) && !Modifier.isFinal(fs[i].getModifiers()))
					fs[i].set(null, keep[i]);
		}
	}

	/**
	 * Sets the model and the raw screen size, runs the private static refineModel, and returns the
	 * model it left. For example, model 50 at 240x265 gives 600, while at 240x320 it gives 502.
	 */
	static int refine(int model, int w, int h) throws Exception {
		DeviceInfo.deviceModel = model;
		DeviceInfo.rawWidth = w;
		DeviceInfo.rawHeight = h;
		Method m = DeviceInfo.class.getDeclaredMethod("refineModel");
		m.setAccessible(true);
		m.invoke(null);
		return DeviceInfo.deviceModel;
	}
}
