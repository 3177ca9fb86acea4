/*
 * Checks the Settings store against the MIDlet that is started once, headless. It covers fields
 * that are set, saved and loaded again, the two resets, the numbered record API on its record
 * stores, and the menu radio items that write settings. Before each test a fresh save is made and
 * record 1 of store 0 is copied. After each test that copy is written back and loaded, so whatever
 * a test changes is undone before the next one.
 */
package app.device;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.device.SCR.MainScreen;
import app.device.UI.MenuItem;

/** The rules Settings rests on: RMS round trip, the two resets, the record API, radio ids and values. */
public class SettingsTest {
	/**
	 * The bytes of record 1 in store 0, read right after a save; restore puts them back.
	 */
	static byte[] saved;

	@BeforeClass
	public static void start() throws Exception {
		StartupTest.startMidlet();
	}

	@Before
	public void keep() {
		// Saving first makes the copy match the current fields rather than what an earlier run
		// left in the store.
		Settings.save();
		saved = Settings.readRecord(0, 1);
	}

	@After
	public void restore() {
		// Writing the bytes back alone does not undo a test: load must follow to refill the static
		// fields the test changed.
		Settings.writeRecord(0, 1, saved);
		Settings.load();
	}

	@Test
	public void everyFieldTypeSurvivesSaveAndLoad() {
		// One value of each kind the record carries: a string with a non-ASCII letter, a nullable
		// string, ints, booleans, and one element of each array.
		Settings.accountId = "acc é";
		Settings.gpsSensor = "BT-1";
		Settings.fixedServer = 7;
		Settings.volume = 30;
		Settings.nightSupport = true;
		Settings.showSymbolLabels = false;
		Settings.distGroupH[4] = false;
		Settings.unusedBytes[4] = 99;
		Settings.part2Failed = 3;
		Settings.save();
		// Every field is moved off its saved value, so the assertions after load can only pass if
		// load read each one back.
		Settings.accountId = "";
		Settings.gpsSensor = null;
		Settings.fixedServer = Settings.volume = Settings.part2Failed = Settings.unusedBytes[4] = 0;
		Settings.nightSupport = false;
		Settings.showSymbolLabels = Settings.distGroupH[4] = true;
		Settings.load();
		assertEquals("acc é", Settings.accountId);
		assertEquals("BT-1", Settings.gpsSensor);
		assertEquals(7, Settings.fixedServer);
		assertEquals(30, Settings.volume);
		assertTrue(Settings.nightSupport);
		assertFalse(Settings.showSymbolLabels);
		assertFalse(Settings.distGroupH[4]);
		assertEquals(99, Settings.unusedBytes[4]);
		assertEquals(3, Settings.part2Failed);
		// A null sensor comes back as null, not "".
		Settings.gpsSensor = null;
		Settings.save();
		Settings.load();
		assertNull(Settings.gpsSensor);
	}

	@Test
	public void restoreDistanceGroupsTouchesOnlyTheGroupsResetSettingsAll() {
		Settings.distGroupC[2] = false;
		Settings.volume = 20;
		Settings.restoreDistanceGroups();
		assertTrue(Settings.distGroupC[2]);
		assertEquals(20, Settings.volume);
		Settings.distGroupC[2] = false;
		Settings.proxyHost = "x:1";
		Settings.resetSettings();
		assertTrue(Settings.distGroupC[2]);
		assertEquals(50, Settings.volume);
		// The JAD's proxy is the default again, and the reset is saved.
		assertEquals(CMidlet.instance.getAppProperty("AppProxy"), Settings.proxyHost);
		// Volume is changed without saving; load bringing back 50 shows that the stored record
		// already holds the reset value.
		Settings.volume = 20;
		Settings.load();
		assertEquals(50, Settings.volume);
	}

	@Test
	public void recordsPastTheLastIdAndRewrittenAfterDelete() throws Exception {
		byte[] d = { 1, 2, 3 };
		// Record 4 of store 6 is written while records 1 to 3 do not exist; reads of ids with no
		// record, below or past it, give null.
		assertTrue(Settings.writeRecord(6, 4, d));
		assertArrayEquals(d, Settings.readRecord(6, 4));
		assertNull(Settings.readRecord(6, 2));
		assertNull(Settings.readRecord(6, 9));
		// Only offset 1, length 2 of d is stored, so record 2 reads back as {2, 3}.
		assertTrue(Settings.writeRecordRange(6, 2, d, 1, 2));
		assertArrayEquals(new byte[] { 2, 3 }, Settings.readRecord(6, 2));
		Settings.deleteRecord(6, 4);
		assertNull(Settings.readRecord(6, 4));
		// A deleted id can be written again and read back.
		assertTrue(Settings.writeRecord(6, 4, new byte[] { 9 }));
		assertArrayEquals(new byte[] { 9 }, Settings.readRecord(6, 4));
		// With the whole store "rs6" deleted, reads of its records give null again.
		javax.microedition.rms.RecordStore.deleteRecordStore("rs6");
		assertNull(Settings.readRecord(6, 4));
	}

	@Test
	public void radioIdsMapBackToTheirValues() throws Exception {
		// Inclusive runs of radio item ids; every id in every run is picked through MainScreen's
		// onCommand.
		int[][] runs = { { 261, 263 }, { 314, 320 }, { 330, 331 }, { 451, 453 }, { 456, 458 }, { 617, 618 },
				{ 700, 711 }, { 800, 808 }, { 820, 830 }, { 835, 835 }, { 840, 843 }, { 960, 960 }, { 8100, 8103 } };
		MainScreen menu = new MainScreen();
		for (int[] run : runs)
			for (int id = run[0]; id <= run[1]; id++) {
				MenuItem it = MenusTest.item(menu, id);
				menu.onCommand(it);
				// Loading, then building a fresh MainScreen, shows that the pick was saved and
				// that a new screen checks the radio matching the loaded value.
				Settings.load();
				assertTrue("radio " + id, MenusTest.item(new MainScreen(), id).checked);
			}
	}
}
