/*
 * Exercises the GUI data download and its stored record (store 7, record 1) through GuiResources
 * and Settings. Each test points the proxy at the host from StartupTest.standIn and fixes server
 * 1. The stored GUI data is deleted before and after each test, so every test starts with
 * needsUpdate true, and restore puts the three settings back and saves them. load runs
 * GuiResources.load on a thread of its own and waits for it. stored writes a record and asks
 * initAndCheck to accept it, so header checks run without a download.
 */
package app.device;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.device.IO.HttpClient;
import app.device.IO.HttpListener;
import app.device.IO.ProxyConnection;
import app.device.UI.IconSet;

/** The GUI data download (store 7) against the stand-in server, and the stored data read back at start. */
public class GuiResourcesTest {
	/**
	 * Host of the local server, shared by all tests and set once in start.
	 */
	static String standIn;
	private boolean useProxy;
	private String proxyHost;
	private int fixedServer;

	@BeforeClass
	public static void start() throws Exception {
		// The midlet has to be up before standIn is asked for the server host.
		StartupTest.startMidlet();
		standIn = StartupTest.standIn();
	}

	@Before
	public void keep() {
		useProxy = Settings.useProxy;
		proxyHost = Settings.proxyHost;
		fixedServer = Settings.fixedServer;
		Settings.useProxy = true;
		Settings.proxyHost = standIn;
		Settings.fixedServer = 1;
		// Without this, a record left by an earlier test would make needsUpdate false from the
		// start.
		Settings.deleteGui();
	}

	@After
	public void restore() {
		Settings.deleteGui();
		Settings.useProxy = useProxy;
		Settings.proxyHost = proxyHost;
		Settings.fixedServer = fixedServer;
		Settings.save();
	}

	/** Runs load as Startup's step 6 does, on its own thread; returns the last progress seen. */
	private static int[] load() throws Exception {
		// Index 0 holds the last done count and index 1 the total; both stay -1 if onProgress is
		// never called, as when the connection fails.
		final int[] progress = { -1, -1 };
		Thread t = new Thread(new Runnable() {
			public void run() {
				GuiResources.getInstance().load(new HttpListener() {
					public void onFinished(HttpClient c, int code) {
					}

					public boolean onResponse(HttpClient c) {
						return true;
					}

					public boolean onProgress(HttpClient c, int done, int total) {
						progress[0] = done;
						progress[1] = total;
						return true;
					}
				});
			}
		});
		t.start();
		// The join is limited to 30 s, so the assert fails the test instead of hanging when load
		// never returns.
		t.join(30000);
		assertFalse("load still waits", t.isAlive());
		return progress;
	}

	@Test
	public void downloadIsStoredUsedAndKeptUntilDeleted() throws Exception {
		GuiResources gui = GuiResources.getInstance();
		assertTrue(gui.needsUpdate());
		int[] progress = load();
		assertFalse(gui.needsUpdate());
		assertTrue(progress[1] > 0 && progress[0] == progress[1]);
		// After a download, record 1 holds only the 216-byte header; the chunks sit in later
		// records, such as 3 + 20 for style 0's first font range.
		assertEquals(216, Settings.readRecord(7, 1).length);
		IconSet icons = GuiResources.getView4();
		assertNotNull(icons);
		assertTrue(icons.width > 8 && icons.height == icons.width);
		byte[] font = Settings.readRecord(7, 3 + 20); // style 0, first range
		// Byte 4 of that font chunk must equal the style height, which shows the style was built
		// from the stored record.
		assertEquals(font[4] & 0xff, GuiResources.getStyle(0).getHeight());
		assertTrue(GuiResources.getStyle(0).stringWidth("Wij") > 0);
		for (int i = 3; i <= 17; i++)
			assertTrue("style " + i, GuiResources.getStyle(i).getHeight() > 0);
		assertNotNull(GuiResources.getSplashImage());
		assertNotNull(GuiResources.getImage6());
		assertNotNull(GuiResources.getImage8());
		// The next start reads the stored data and does not download again.
		assertTrue(GuiResources.initAndCheck());
		assertFalse(gui.needsUpdate());
		// Settings item 901
		Settings.deleteStorage();
		Settings.deleteSplash();
		Settings.deleteGui();
		// Only deleteGui removes record 1, and needsUpdate turns true again.
		assertNull(Settings.readRecord(7, 1));
		assertTrue(gui.needsUpdate());
	}

	@Test
	public void withTheServerStoppedTheDefaultsStay() throws Exception {
		// Binding port 0 on loopback and then closing it gives a port where nothing listens, so
		// the download fails at connect.
		java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		Settings.proxyHost = "127.0.0.1:" + s.getLocalPort();
		s.close();
		load();
		assertTrue(GuiResources.getInstance().needsUpdate());
		assertNull(Settings.readRecord(7, 1));
		// screenScale keeps its default of 130 when no GUI data could be loaded.
		assertEquals(130, GuiResources.screenScale);
	}

	@Test
	public void storedHeaderIsCheckedAndChunksFoundByOffset() throws Exception {
		// Fetches the same file that load downloads, straight through ProxyConnection, so the test
		// holds raw bytes it can alter.
		ProxyConnection c = new ProxyConnection(HttpClient.serverUrls[1] + "/n4adata/gui_" + Strings.defaultGuiVersion
				+ "/gui_" + DeviceInfo.screenWidth + "x" + DeviceInfo.screenHeight + ".dat", standIn);
		assertEquals(200, c.getResponseCode());
		byte[] data = new byte[(int) c.getLength()];
		new DataInputStream(c.openInputStream()).readFully(data);
		c.close();
		// Header and chunks in one record: chunks are found from the header's size table.
		assertTrue(stored(data));
		// Chunks begin right after the 216-byte header. Each chunk's size is a little-endian
		// 16-bit value in the table at byte 120, two bytes per chunk. Summing chunks 0 to 3 gives
		// the offset of chunk 4, whose first value must equal the view4 icon width.
		int off = 216;
		for (int i = 0; i < 4; i++)
			off += HttpClient.readUInt16LE(data, 120 + 2 * i);
		assertEquals(HttpClient.readUInt16LE(data, off), GuiResources.getView4().width);
		// Adding chunks 4 to 19 reaches chunk 20, style 0's first font range, where byte 4 is the
		// height.
		for (int i = 4; i < 20; i++)
			off += HttpClient.readUInt16LE(data, 120 + 2 * i);
		assertEquals(data[off + 4] & 0xff, GuiResources.getStyle(0).getHeight());
		// Marker, format, version, chunk count
		int[][] breaks = { { 0, 'X' }, { 4, 6 }, { 6, '9' }, { 119, 1 } };
		// Each case changes one header byte, and initAndCheck must reject the record and leave
		// needsUpdate true.
		for (int[] b : breaks) {
			byte[] bad = data.clone();
			bad[b[0]] = (byte) b[1];
			assertFalse("byte " + b[0], stored(bad));
			assertTrue(GuiResources.getInstance().needsUpdate());
		}
		// A record one byte shorter than the header is rejected.
		assertFalse(stored(java.util.Arrays.copyOf(data, 215)));
		byte[] none = java.util.Arrays.copyOf(data, 216);
		none[118] = 0;
		// A bare header with byte 118 zeroed is still accepted.
		assertTrue("no chunks: defaults", stored(none));
	}

	/**
	 * Stores record as record 1 of store 7 and returns whether initAndCheck accepts it.
	 */
	private static boolean stored(byte[] record) {
		Settings.writeRecord(7, 1, record);
		return GuiResources.initAndCheck();
	}
}
