/*
 * Drives the UI framework through GameController's canvas as a device would: key codes and pointer
 * events go into the canvas. It then checks the current screen, the state of menus, forms and
 * dialogs, and the ids a listener logs. The MIDlet is started once, and its canvas and saved input
 * mode are kept in statics. After each test the input mode is put back and home is shown, and poll
 * waits up to 3 s for the main menu, so no test begins on a leftover screen. Private members of
 * the framework and of the platform's Displayable are reached by reflection wherever no accessor
 * exists.
 */
package app.device.UI;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import app.device.DeviceInfo;
import app.device.GameController;
import app.device.Settings;
import app.device.StartupTest;
import app.device.SCR.MainMenuScreen;

/** The UI framework driven as a user does: screens on GameController's canvas, keys sent to the canvas. */
public class UiFrameworkTest {
	/**
	 * Canvas key codes for the navigation and soft keys; digits, '#' and '*' are sent as their own
	 * characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	static MessageCanvas c;
	static int inputMode;
	/**
	 * Ids the shared listener receives, in order. Vector.toString gives the "[1, 2]" form that the
	 * asserts compare.
	 */
	final Vector got = new Vector();
	final CommandListener2 listener = new CommandListener2() {
		public void onCommand(MenuItem item) {
			got.addElement(new Integer(item.id));
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		StartupTest.startMidlet();
		c = GameController.canvas;
		inputMode = Settings.defaultInputMode;
	}

	@After
	public void home() throws Exception {
		Settings.defaultInputMode = inputMode;
		GameController.showHome();
		poll(new Cond() { public boolean ok() { return cur() instanceof MainMenuScreen; } });
	}

	static void key(int k) {
		c.keyPressed(k);
		c.keyReleased(k);
	}

	/**
	 * One press and release per character, so "22222" is five separate taps on the 2 key.
	 */
	static void keys(String s) {
		for (int i = 0; i < s.length(); i++)
			key(s.charAt(i));
	}

	/** Held past the long-press time (reserved keys need 1 s). */
	static void longKey(int k) throws Exception {
		// Press, wait, one repeat, release: the wait must outlast the long-press time, 1.1 s for
		// '#' and 0.6 s for any other key.
		c.keyPressed(k);
		Thread.sleep(k == '#' ? 1100 : 600);
		c.keyRepeated(k);
		c.keyReleased(k);
	}

	/**
	 * Checks every 20 ms for up to 3 s, then asserts, so a condition that comes true late passes
	 * and one that never does fails.
	 */
	static void poll(Cond cond) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		while (!cond.ok() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(cond.ok());
	}

	interface Cond {
		boolean ok();
	}

	static TextInputField cur() {
		return GameController.getCurrentScreen();
	}

	static MenuItem item(int id, int flags) {
		return new MenuItem(id, -1, "item " + id, flags);
	}

	// Move, toggle, radio, skip disabled/hidden, submenu and back, picks reported, return
	@Test
	public void menuDrivenByKeys() throws Exception {
		// Trace: FIRE toggles item 1 on, DOWN then FIRE picks radio 2, and two DOWNs then FIRE
		// pick 4, which unchecks 2 because both are in the same run. Next, DOWN lands on the
		// submenu entry, FIRE opens it, and SOFT1 returns. RIGHT on the entry opens the submenu
		// again, so SOFT2 picks 11 there.
		Menu root = new Menu("root");
		root.setCommandListener(listener);
		root.setFlag(1, true);
		root.add(item(1, 0x8001));
		root.add(item(2, 0x8002));
		root.add(item(3, 0x8002));
		root.add(item(4, 0x8012));
		root.add(item(5, 0));
		root.add(item(6, 0));
		Menu sub = new Menu("sub");
		sub.add(item(11, 0));
		root.add(new MenuItem(sub));
		root.setEnabled(5, false);
		root.setVisible(6, false);
		root.show();
		assertSame(root, cur());
		key(FIRE);
		// For an item at the top level, findGroup returns root itself.
		assertTrue(root.findGroup(1) == root && ((MenuItem) findItem(root, 1)).checked);
		key(DOWN);
		key(FIRE);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertFalse(findItem(root, 2).checked);
		assertTrue(findItem(root, 4).checked);
		key(DOWN); // past disabled 5 and hidden 6 to the submenu entry
		key(FIRE);
		assertSame(sub, cur());
		key(SOFT1); // Terug
		assertSame(root, cur());
		key(RIGHT);
		key(SOFT2); // OK picks 11; the submenu returns to root, which stays open (flag 1)
		assertSame(root, cur());
		// Toggles, radios and submenu items are all reported as picks, while opening the submenu
		// is not.
		assertEquals("[1, 2, 4, 11]", got.toString());
		// With flag 1 cleared, the next pick closes root and the main menu shown before it comes
		// back.
		root.setFlag(1, false);
		key(UP);
		key(FIRE);
		assertTrue(cur() instanceof MainMenuScreen);
	}

	/**
	 * Reads the private entries Vector of the menu that findGroup reports as holding id; returns
	 * null when no entry has that id.
	 */
	static MenuItem findItem(Menu m, int id) throws Exception {
		Field f = Menu.class.getDeclaredField("entries");
		f.setAccessible(true);
		Vector v = (Vector) f.get(m.findGroup(id));
		for (int i = 0; i < v.size(); i++)
			if (((MenuItem) v.elementAt(i)).id == id)
				return (MenuItem) v.elementAt(i);
		return null;
	}

	// Radio runs end at 0x10 or a non-radio item; id calls reach into submenus; unknown ids do nothing
	@Test
	public void radioRunsAndIdsThroughSubmenus() throws Exception {
		Menu root = new Menu("r");
		Menu sub = new Menu("s");
		root.add(new MenuItem(sub));
		// Runs here are 1 to 2, ended by item 2's 0x10, and 3 to 6, ended by the last item.
		for (int id = 1; id <= 5; id++)
			sub.add(item(id, id == 2 ? 0x12 : 2));
		sub.add(item(6, 2));
		// setChecked and selectRadio called on root reach the items inside the submenu.
		root.setChecked(1, true);
		root.setChecked(4, true);
		root.selectRadio(2, false);
		assertFalse(findItem(root, 1).checked);
		assertTrue(findItem(root, 2).checked);
		assertTrue(findItem(root, 4).checked); // another run
		root.findGroup(5).selectRadio(5, true);
		assertFalse(findItem(root, 4).checked);
		assertTrue(findItem(root, 6).checked == false && findItem(root, 3).checked == false);
		root.setEnabled(6, false);
		root.setVisible(3, false);
		// Id 99 matches nothing: the call changes no item, and findGroup(99) falls back to root.
		root.setChecked(99, true);
		assertFalse(findItem(root, 6).enabled);
		assertFalse(findItem(root, 3).visible);
		assertSame(sub, root.findGroup(6));
		assertSame(root, root.findGroup(99));
	}

	final int[] result = {-1};
	final AlertListener alert = new AlertListener() {
		public void onDialogResult(Dialog d, int r) {
			result[0] = r;
		}
	};

	// Info and confirm close with their soft keys, long text scrolls, progress, PIN, return
	@Test
	public void dialogsDrivenByKeys() throws Exception {
		Menu m = new Menu("m");
		m.setCommandListener(listener);
		for (int id = 1; id <= 3; id++)
			m.add(item(id, 0));
		m.show();
		// The cursor is moved to item 2 before any dialog opens; the final FIRE picking 2 shows
		// that each dialog returned to the menu as it was.
		key(DOWN);
		Dialog.createInfo("info");
		assertTrue(cur() instanceof Dialog);
		key(SOFT2);
		assertSame(m, cur());
		// Each soft key closes the confirm and gives alert its own code: 23 for SOFT1, 22 for
		// SOFT2.
		Dialog.create("Stop?", "t", 0x41, alert);
		key(SOFT1);
		assertEquals(23, result[0]);
		Dialog.create("Stop?", "t", 0x41, alert);
		key(SOFT2);
		assertEquals(22, result[0]);
		assertSame(m, cur());
		StringBuffer sb = new StringBuffer();
		// Forty lines cannot fit on the screen, so the layout gets a positive maxTopLine and each
		// DOWN or UP moves topLine by one.
		for (int i = 0; i < 40; i++)
			sb.append("line ").append(i).append('\n');
		final Dialog d = Dialog.createInfo(sb.toString());
		// The layout may not yet exist right after createInfo, so the test waits for it before
		// reading.
		poll(new Cond() { public boolean ok() { return d.textLayout != null; } });
		assertTrue(d.textLayout.maxTopLine > 0);
		key(DOWN);
		key(DOWN);
		assertEquals(2, d.textLayout.topLine);
		key(UP);
		assertEquals(1, d.textLayout.topLine);
		key(SOFT2);
		// A dialog with no listener whose pulse counter advances on its timer. setProgress stops
		// the timer, leaving it null, and keeps the value 5.
		final Dialog p = Dialog.create("wait", null, 0x1060, null);
		poll(new Cond() { public boolean ok() { return p.pulse > 4; } });
		p.setProgress(5, 10);
		assertNull(p.timer);
		assertEquals(5, p.progressValue);
		// After '1' is typed and LEFT is pressed, typing "12" closes the dialog with result 20,
		// and the menu is current again.
		Dialog pin = Dialog.create("PIN", null, 0x80, alert);
		pin.setExpectedInput("12");
		key('1');
		assertEquals("1", pin.typedInput);
		key(LEFT);
		keys("12");
		assertEquals(20, result[0]);
		assertSame(m, cur());
		key(FIRE); // the menu came back as it was: the cursor is still on item 2
		assertEquals("[2]", got.toString());
	}

	// Focus moves over the fields; on/off, option, number, time and text change; commands reach the listener
	@Test
	public void formFieldsChangeByKeys() throws Exception {
		Settings.defaultInputMode = 1; // digits
		Menu2 f = new Menu2("form", true, listener);
		f.addToggleField(1, "on/off");
		f.addOptionField(2, "option");
		f.setOptions(2, new String[] {"a", "b", "c"}, "b");
		f.addNumberField(3); // kind 8, number
		f.setNumber(3, 5, 0, 10, 5);
		f.addTimeField(4); // kind 7, time
		f.setTime(4, 600, 15);
		f.addInlineTextField(5, "text");
		f.setText(5, "ab", 8, 8);
		f.addTextField(6, "0..10"); // kind 3, numeric
		f.setNumberRange(6, 5, 0, 10, 0);
		f.show();
		assertSame(f, cur());
		// Trace: RIGHT turns the toggle on. FIRE moves the option from b to c. On the number
		// field, 5 + 5 gives 10, a second RIGHT stays at 10, and LEFT gives 5. The time field goes
		// from 600 to 615 with one RIGHT.
		key(RIGHT);
		assertTrue(f.isChecked(1));
		key(DOWN);
		key(FIRE); // action 13, next option
		assertEquals("c", f.getTextOrNull(2));
		key(DOWN);
		key(RIGHT);
		key(RIGHT);
		assertEquals(10, f.getValue(3)); // held at the maximum
		key(LEFT);
		assertEquals(5, f.getValue(3));
		key(DOWN);
		key(RIGHT);
		assertEquals(615, f.getValue(4));
		key(DOWN);
		key('2');
		assertEquals("ab2", f.getText(5));
		key(DOWN);
		key('1'); // 51 is out of range: the field keeps 5
		assertEquals("5", f.getText(6));
		// Clearing the 5 first lets '7' replace it within the range 0 to 10.
		key(DeviceInfo.clearKey);
		key('7');
		assertEquals("7", f.getText(6));
		// UP moves focus inside the form, which stays current; the two soft keys then reach the
		// listener as 21 and 15.
		key(UP);
		assertSame(f, cur());
		key(SOFT1);
		key(SOFT2);
		assertEquals("[21, 15]", got.toString());
	}

	// Multi-tap with popup, long press digit, caret, clear, max length, mode menu, dictionary
	@Test
	public void textEntryInAField() throws Exception {
		Settings.defaultInputMode = 2;
		Menu2 f = new Menu2("t", true, null);
		f.addInlineTextField(1, "naam");
		// A field that holds at most 4 characters, as the '6' below shows by adding nothing to
		// "aka3".
		f.setText(1, "", 8, 4);
		f.show();
		try {
			// Trace: after the pause, '2' adds a second a. A long '3' leaves the digit. Two LEFTs
			// put the caret between the a's, where '4' cycles to g; clear removes it. "55" gives k
			// at the caret, which fills the field.
			keys("22222"); // a b c 2 a
			assertEquals("a", f.getText());
			Thread.sleep(1400); // the cycle ends
			keys("2");
			assertEquals("aa", f.getText());
			longKey('3'); // d, then the digit
			assertEquals("aa3", f.getText());
			key(LEFT);
			key(LEFT);
			key('4');
			assertEquals("aga3", f.getText());
			key(DeviceInfo.clearKey);
			assertEquals("aa3", f.getText());
			keys("55"); // the field fills at 4; the last letter still cycles
			assertEquals("aka3", f.getText());
			key('6');
			assertEquals("aka3", f.getText());
			Thread.sleep(1400);
			longKey('#');
			assertSame(TextInputField.optionsMenu, cur());
			key(DOWN);
			key(FIRE); // ABC
			assertSame(f, cur());
			// Picking ABC changes the setting itself, not only this field, so the next '2' types
			// A.
			assertEquals(3, Settings.defaultInputMode);
			key(DeviceInfo.clearKey);
			key('2');
			assertEquals("aAa3", f.getText());
			longKey('#');
			key(DOWN);
			key(FIRE); // dictionary mode
			key(DeviceInfo.clearKey);
			keys("96");
			key(FIRE);
			String t = f.getText();
			// Either of two dictionary candidates for "96" is accepted.
			assertTrue(t, t.equals("a\u6211a3") || t.equals("a\u63e1a3"));
		} finally {
			// The mode menu changed Settings.defaultInputMode, so the old value is put back and
			// saved to leave the store as before.
			Settings.defaultInputMode = inputMode;
			Settings.save();
		}
	}

	// The input-mode menu, built by one form, acts on the form that opens it later
	@Test
	public void modeMenuActsOnTheFormThatOpensIt() throws Exception {
		Settings.defaultInputMode = 2;
		// optionsMenu is a static shared by every field; clearing it makes f build it afresh.
		TextInputField.optionsMenu = null;
		Menu2 f = new Menu2("t", true, null);
		f.addInlineTextField(1, "naam");
		f.setText(1, "", 8, 8);
		f.addToggleField(2, "on/off");
		f.show();
		try {
			longKey('#'); // f builds the menu
			key(SOFT1);
			assertSame(f, cur());
			key(DOWN); // f's focus leaves its text field
			Menu2 g = new Menu2("u", true, null);
			g.addInlineTextField(1, "naam");
			g.setText(1, "", 8, 8);
			g.show();
			longKey('#');
			// The menu that f built is reused, yet picking 123 changes g's field, so '2' appears
			// in g as a digit.
			key(UP);
			key(FIRE); // 123
			assertSame(g, cur());
			key('2');
			assertEquals("2", g.getText());
		} finally {
			Settings.defaultInputMode = inputMode;
			Settings.save();
		}
	}

	// On touch layouts: the key grid types, and the field's button opens the phone's editor
	@Test
	public void touchGridAndPicker() throws Exception {
		// Forced on for this test and put back in finally.
		DeviceInfo.hasTouch = true;
		final Menu2 f = new Menu2("t", true, null);
		f.addInlineTextField(1, "naam");
		f.setText(1, "x", 8, 8);
		f.show();
		f.toggleGrid();
		try {
			// Taps are placed from the grid's cell layout, so they wait until cellWidth is set.
			poll(new Cond() { public boolean ok() { return f.cellWidth != 0; } });
			// Trace: 5 and 0 are typed, then C removes the 0, leaving "x5".
			tap(f.gridX + 30, f.gridY + 30); // 5
			tap(f.gridX + 30, f.gridY + 78); // 0
			tap(f.gridX + 78, f.gridY + 6); // C
			assertEquals("x5", f.getText());
			MenuItem2 e = f.editor;
			// A tap just inside the editor item's top right corner opens the platform TextBox
			// holding the field's text.
			tap(e.itemX + e.itemWidth - 2, e.itemY + 2);
			poll(new Cond() { public boolean ok() { return app.device.CMidlet.display.getCurrent() != c; } });
			javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) app.device.CMidlet.display.getCurrent();
			assertEquals("x5", box.getString());
			box.setString("xyz");
			// The TextBox's OK is fired by calling its private listener with its first command,
			// since a headless run has no user to press it.
			Field lf = javax.microedition.lcdui.Displayable.class.getDeclaredField("listener");
			java.lang.reflect.Method gc = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
			lf.setAccessible(true);
			gc.setAccessible(true);
			javax.microedition.lcdui.Command ok = (javax.microedition.lcdui.Command) ((Vector) gc.invoke(box)).elementAt(0);
			((javax.microedition.lcdui.CommandListener) lf.get(box)).commandAction(ok, box);
			poll(new Cond() { public boolean ok() { return app.device.CMidlet.display.getCurrent() == c; } });
			assertEquals("xyz", f.getText());
			tap(f.gridX + 96, f.gridY + 6); // the grid's right border: no key
			assertEquals("xyz", f.getText());
		} finally {
			f.toggleGrid();
			DeviceInfo.hasTouch = false;
		}
	}

	static void tap(int x, int y) {
		c.pointerPressed(x, y);
		c.pointerReleased(x, y);
	}

	// The scrollbar's arrows, track and thumb move a long menu
	@Test
	public void scrollbarMovesContent() throws Exception {
		// Forty items overflow the screen, so the menu gets a scrollbar with a positive scrollMax.
		final Menu m = new Menu("long");
		for (int id = 1; id <= 40; id++)
			m.add(item(id, 0));
		m.show();
		poll(new Cond() { public boolean ok() { return m.scrollMax > 0; } });
		// Two pixels inside the track. A hold at the bottom end steps down by one, to 1. A hold on
		// the track below the thumb pages by 5, to 6. Dragging the thumb 30 pixels down moves past
		// 6, and the top arrow steps back by one.
		int x = m.trackX + 2;
		hold(x, m.trackY + m.trackHeight - 2, 150); // down arrow: one step
		poll(new Cond() { public boolean ok() { return m.scrollPos == 1; } });
		hold(x, m.trackY + m.trackHeight - 12, 150); // track below the thumb: a page of 5
		poll(new Cond() { public boolean ok() { return m.scrollPos == 6; } });
		int y = m.thumbY + 2;
		c.pointerPressed(x, y);
		c.pointerDragged(x, y + 30);
		c.pointerReleased(x, y + 30);
		poll(new Cond() { public boolean ok() { return m.scrollPos > 6; } });
		final int p = m.scrollPos;
		hold(x, m.trackY + 2, 150); // up arrow
		poll(new Cond() { public boolean ok() { return m.scrollPos == p - 1; } });
	}

	static void hold(int x, int y, int ms) throws Exception {
		c.pointerPressed(x, y);
		Thread.sleep(ms);
		c.pointerReleased(x, y);
	}

	// The key test's message overlay and the font test screen, reached from the settings menu's commands
	@Test
	public void keyTestOverlayAndFontTest() throws Exception {
		GameController.openOptions();
		CommandListener2 settings = (CommandListener2) cur();
		// Command 970 starts the key test; debugKeys is turned off again in finally.
		settings.onCommand(new MenuItem(970));
		Field mf = MessageCanvas.class.getDeclaredField("messages");
		Field df = MessageCanvas.class.getDeclaredField("displayMode");
		mf.setAccessible(true);
		df.setAccessible(true);
		int clear = DeviceInfo.clearKey, view = DeviceInfo.sendKey;
		// With no key matching these codes, '#' switches displayMode to 1 and '*' empties the
		// message list.
		DeviceInfo.clearKey = DeviceInfo.sendKey = -99999; // no dedicated keys: '*' and '#' serve
		try {
			key('5');
			assertEquals("[53 0 5]", mf.get(null).toString());
			key('#');
			assertEquals(1, df.getInt(c));
			key('*');
			assertEquals("[]", mf.get(null).toString());
		} finally {
			DeviceInfo.clearKey = clear;
			DeviceInfo.sendKey = view;
			MessageCanvas.debugKeys = false;
			mf.set(null, null);
			df.setInt(c, 0);
		}
		// Command 973 opens CharsetScreen, which is then painted off-screen; the test passes if
		// that paint does not throw.
		settings.onCommand(new MenuItem(973));
		assertTrue(cur() instanceof CharsetScreen);
		cur().paintAll(javax.microedition.lcdui.Image.createImage(176, 176).getGraphics());
	}

	// Word wrapping, the layout's scroll offsets, truncation, and a bitmap font chunk as the server writes it
	@Test
	public void textWrappingOffsetsAndBitmapFont() throws Exception {
		TextFont f = new TextFont();
		// w is the exact width of "aaa bbb": it fits on one line, and one pixel less wraps it at
		// the space into two. In "a\n\nb" the empty line counts, giving 3.
		int w = f.stringWidth("aaa bbb");
		assertEquals(1, TextFont.countLines("aaa bbb", f, w));
		assertEquals(2, TextFont.countLines("aaa bbb", f, w - 1));
		assertEquals(3, TextFont.countLines("a\n\nb", f, w));
		// With true, the text is cut at the last space that fits; with false, it is cut inside the
		// word and ends in "..".
		assertEquals("aaa ", f.truncate("aaa bbb", f.stringWidth("aaa b") - 1, true));
		assertTrue(f.truncate("aaa bbb", w - 1, false).endsWith(".."));
		int lh = f.getLineHeight();
		// Ten lines in a box three lines high: the largest first line is 10 - 3 = 7. shift(100)
		// clamps to 7 and returns true because it moved; a further shift returns false. paint
		// returns the 3 * lh it drew, and rows 0 to 2 are shown.
		TextFont box = new TextFont(f, f, 0, 0, w, 3 * lh, "1\n2\n3\n4\n5\n6\n7\n8\n9\n10", false);
		assertEquals(7, box.maxTopLine); // the largest first line
		assertFalse(box.fits());
		assertTrue(box.shift(100));
		assertEquals(7, box.topLine);
		assertFalse(box.shift(1));
		assertEquals(3 * lh, box.paint(javax.microedition.lcdui.Image.createImage(50, 100).getGraphics()));
		assertEquals(2, box.lastShownRow);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(12, 9, 2), "png", png);
		byte[] head = {65, 0, 3, 0, 9, 2, 3, 4, 5};
		byte[] chunk = new byte[head.length + png.size()];
		System.arraycopy(head, 0, chunk, 0, head.length);
		System.arraycopy(png.toByteArray(), 0, chunk, head.length, png.size());
		// The header bytes followed by a 12x9 PNG give a font of height 9 and ascent 7, in which
		// "ABC" spans the image's full 12 pixels.
		TextFont b = new TextFont(0, chunk, chunk.length, null, 0);
		assertEquals(9, b.getHeight());
		assertEquals(7, b.getAscent());
		assertEquals(12, b.stringWidth("ABC"));
		assertEquals(f.charWidth('a'), b.charWidth('a')); // outside the range: the system font
	}

	// The soft keys: a label emptied and set again is back among the canvas's commands
	@Test
	public void softKeyLabelsSetAgain() throws Exception {
		// Displayable's private getCommands is read by reflection to count the canvas's commands.
		java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		try {
			// The first label is set, emptied and set again. Two commands result, so the emptied
			// one is added back without a duplicate; finally clears both labels.
			c.setSoftKeyLabels(2, 3);
			c.setSoftKeyLabels(0, 3);
			c.setSoftKeyLabels(2, 3);
			assertEquals(2, ((Vector) commands.invoke(c)).size());
		} finally {
			c.setSoftKeyLabels(0, 0);
		}
	}
}
