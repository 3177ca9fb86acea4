/*
 * Shows a list of MenuItems on a TextInputField screen, driven by keys and touch. add links each
 * submenu to its parent, so id lookups (holder, depth first) and picks can walk the tree; show
 * remembers in returnTo the screen the tree was opened from, which close goes back to. A pick
 * toggles check items, closes menus up to one with flag 1, and only then calls the nearest
 * listener up the parent chain. paintContent sets rowHeight, rows and the scroll offset top that
 * the touch and scroll handlers then use.
 */
package app.device.UI;

import app.device.GameController;
import app.device.GuiResources;
import app.device.Util;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A list menu shown as a screen. Items are kept in its own list; a submenu is a Menu of its own,
 * opened over its parent. Menu flags: 1 stays open after a pick, 4 (on by default) offers Back.
 */
public class Menu extends TextInputField {
	int titleId = -1;
	private Menu parent;
	private CommandListener2 listener;
	private final Vector entries = new Vector();
	private int flags = 4;
	/**
	 * Entry index of the focused item, -1 for none; paintContent and clear move it onto the first
	 * selectable entry.
	 */
	private int cursor;
	/**
	 * Count of shown items scrolled past, not an entry index; entryOfRow maps it back.
	 */
	private int top;
	/**
	 * rows and rowHeight start at 1 so rowAt cannot divide by zero before paintContent sets them.
	 */
	private int rows = 1;
	private int rowHeight = 1;
	/**
	 * Screen to go back to when this root menu closes; set by show, and null makes close call
	 * GameController.popScreen.
	 */
	private TextInputField returnTo;

	public Menu(String title) {
		this.title = title;
		this.rightAction = 20;
		this.fireAction = 20;
		this.leftAction = 15;
	}

	public Menu(int titleStrId) {
		this(MenuItem.getLabel(titleStrId));
		this.titleId = titleStrId;
	}

	public Menu(int titleStrId, CommandListener2 listener) {
		this(titleStrId);
		this.listener = listener;
	}

	public final void add(MenuItem item) {
		if (item.submenu != null) {
			item.submenu.parent = this;
		}
		entries.addElement(item);
	}

	public final void addItem(MenuItem item) {
		add(item);
	}

	public final void append(MenuItem item) {
		add(item);
	}

	public final void setCommandListener(CommandListener2 l) {
		listener = l;
	}

	public final void setFlag(int mask, boolean on) {
		flags = on ? flags | mask : flags & ~mask;
		leftAction = (flags & 4) != 0 ? 15 : 0;
	}

	// The item with the id in this menu or its submenus, searched depth first
	private MenuItem find(int id) {
		// findGroup falls back to this menu, so an unknown id scans only this menu's own items and
		// yields null.
		Menu m = findGroup(id);
		for (int i = 0; i < m.entries.size(); i++) {
			MenuItem it = m.item(i);
			if (it.id == id) {
				return it;
			}
		}
		return null;
	}

	private MenuItem item(int i) {
		return (MenuItem) entries.elementAt(i);
	}

	/** The (sub)menu holding id; this menu when none does. */
	public final Menu findGroup(int id) {
		Menu found = holder(id);
		return found == null ? this : found;
	}

	private Menu holder(int id) {
		for (int i = 0; i < entries.size(); i++) {
			if (item(i).id == id) {
				return this;
			}
		}
		for (int i = 0; i < entries.size(); i++) {
			Menu sub = item(i).submenu;
			Menu found = sub == null ? null : sub.holder(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public final void setEnabled(int id, boolean on) {
		MenuItem it = find(id);
		if (it != null) {
			it.enabled = on;
			changed();
		}
	}

	public final void setItemEnabled(int id, boolean on) {
		setEnabled(id, on);
	}

	public final void setVisible(int id, boolean on) {
		MenuItem it = find(id);
		if (it != null) {
			it.visible = on;
			changed();
		}
	}

	/** Checking a radio item clears the rest of its run. */
	public final void setChecked(int id, boolean on) {
		Menu m = findGroup(id);
		MenuItem it = find(id);
		if (it != null) {
			// Turning a radio item off only clears it; no other item in its run gets checked.
			if (on && (it.flags & 0xF) == 2) {
				m.check(m.entries.indexOf(it));
			} else {
				it.checked = on;
			}
			changed();
		}
	}

	/** Checks id and clears its radio run; focus also moves the cursor to it. */
	public final void selectRadio(int id, boolean focus) {
		Menu m = findGroup(id);
		MenuItem it = find(id);
		if (it != null) {
			m.check(m.entries.indexOf(it));
			if (focus) {
				m.cursor = m.entries.indexOf(it);
			}
			changed();
		}
	}

	// Checks item i and clears the other radio items of its run (ended by 0x10 or a non-radio)
	private void check(int i) {
		int first = i;
		// Example: entries A, B (with 0x10), C, D all radio; check(3) walks back to C, stops at B
		// because 0x12 is not 2, then checks D and clears C, leaving A and B as they were.
		while (first > 0 && (item(first - 1).flags & 0x1F) == 2) {
			first--;
		}
		for (int k = first; k < entries.size() && (item(k).flags & 0xF) == 2; k++) {
			item(k).checked = k == i;
			if ((item(k).flags & 0x10) != 0 && k >= i) {
				break;
			}
		}
		item(i).checked = true;
	}

	private void changed() {
		needsRepaint = true;
		requestRepaint();
	}

	/** Shows the menu (the cursor stays where it was or where selectRadio put it); a pick or Back returns to the screen it was opened from. */
	public final void show() {
		TextInputField current = GameController.getCurrentScreen();
		// Example: opening this menu while a submenu of menu R is current stores R's returnTo (or
		// R itself when that is null), so closing this one does not land in R's tree.
		if (current instanceof Menu && current != this) {
			// A menu opened from a menu returns where that one would have.
			Menu m = (Menu) current;
			while (m.parent != null) {
				m = m.parent;
			}
			current = m.returnTo != null ? m.returnTo : m;
		}
		if (current != this) {
			returnTo = current;
		}
		GameController.setScreen(this);
	}

	/** Shows the menu again as it was, e.g. after a dialog over it closed. */
	public final void restore() {
		GameController.setScreen(this);
	}

	/** Closes the submenus' state: cursors back at the top. */
	public final void clear() {
		cursor = -1;
		top = 0;
		// With cursor -1, move(1) lands on the first visible, enabled item, or leaves -1 when
		// there is none.
		move(1);
		for (int i = 0; i < entries.size(); i++) {
			if (item(i).submenu != null) {
				item(i).submenu.clear();
			}
		}
	}

	private boolean selectable(int i) {
		return item(i).visible && item(i).enabled;
	}

	// Moves the cursor to the next pickable item in the direction, if there is one
	private void move(int dir) {
		// Hidden and disabled items are skipped; if none is found the cursor stays put and nothing
		// is repainted.
		for (int i = cursor + dir; i >= 0 && i < entries.size(); i += dir) {
			if (selectable(i)) {
				cursor = i;
				changed();
				return;
			}
		}
	}

	private void back() {
		if (parent != null) {
			GameController.setScreen(parent);
		} else if ((flags & 4) != 0) {
			close();
		}
	}

	private void close() {
		if (returnTo != null) {
			GameController.setScreen(returnTo);
		} else {
			GameController.popScreen();
		}
	}

	private void pick() {
		if (cursor < 0 || cursor >= entries.size() || !selectable(cursor)) {
			return;
		}
		MenuItem it = item(cursor);
		if (it.submenu != null) {
			// setScreen rather than show, so the submenu records no returnTo of its own.
			GameController.setScreen(it.submenu);
			return;
		}
		// Flag 0x8000 lets the menu flip the check state itself: kind 1 toggles, kind 2 checks
		// this radio and clears its run.
		if ((it.flags & 0x8000) != 0) {
			if ((it.flags & 0xF) == 1) {
				it.checked = !it.checked;
			} else if ((it.flags & 0xF) == 2) {
				check(cursor);
			}
			changed();
		}
		CommandListener2 l = listener;
		Menu m = this;
		while (l == null && m.parent != null) {
			m = m.parent;
			l = m.listener;
		}
		if ((it.flags & 0x40) == 0) {
			// Leave the menus up to one that stays open, or the screen the root came from.
			m = this;
			// Example: picking in a submenu whose parent has flag 1 shows that parent; with flag 1
			// nowhere, the root closes to its returnTo or pops the screen.
			while ((m.flags & 1) == 0 && m.parent != null) {
				m = m.parent;
			}
			if ((m.flags & 1) == 0) {
				m.close();
			} else if (m != this) {
				GameController.setScreen(m);
			}
		}
		// The listener runs after the screen switch, so a screen it sets stays current.
		if (l != null) {
			l.onCommand(it);
		}
	}

	protected void onKey(int action) {
		if (action == 20) {
			pick();
		} else if (action == 15 || action == 27) {
			back();
		}
	}

	protected void onKeyPressed(int keyCode, boolean longPress) {
		switch (getKeyCategory(keyCode)) {
		case Canvas.UP:
			move(-1);
			break;
		case Canvas.DOWN:
			move(1);
			break;
		case Canvas.LEFT:
			if (parent != null && !longPress) {
				back();
			}
			break;
		case Canvas.RIGHT:
		case Canvas.FIRE:
			if (!longPress && (getKeyCategory(keyCode) == Canvas.FIRE || cursor >= 0 && item(cursor).submenu != null)) {
				pick();
			}
			break;
		}
	}

	// The entry index of the row at y, or -1
	private int rowAt(int y) {
		int row = (y - contentY) / rowHeight;
		// The y check is needed because integer division rounds toward zero: with rowHeight 20, y
		// one pixel above contentY still gives row 0.
		if (y < contentY || row >= rows) {
			return -1;
		}
		return entryOfRow(top + row);
	}

	// The entry index of the n-th shown item, or -1
	private int entryOfRow(int n) {
		for (int i = 0; i < entries.size(); i++) {
			// n is decremented only for visible items, so it counts shown rows: entries shown,
			// hidden, shown with n 1 give index 2.
			if (item(i).visible && n-- == 0) {
				return i;
			}
		}
		return -1;
	}

	protected void onContentPressed(int x, int y) {
		int i = rowAt(y);
		if (i >= 0 && selectable(i) && i != cursor) {
			cursor = i;
			changed();
		}
	}

	protected void onClick(int x, int y) {
		int i = rowAt(y);
		// A click picks only the focused row; onContentPressed is what moves focus to a tapped
		// row.
		if (i >= 0 && i == cursor) {
			pick();
		}
	}

	protected void onScrollChanged(int position) {
		top = position;
		// The cursor moves onto a shown row, as paintContent scrolls to the cursor.
		int first = entryOfRow(top);
		int last = entryOfRow(top + rows - 1);
		if (cursor < first) {
			cursor = first - 1;
			move(1);
		} else if (last >= 0 && cursor > last) {
			cursor = last + 1;
			move(-1);
		}
		changed();
	}

	protected void paintContent(Graphics g) {
		needsRepaint = true;
		if (cursor < 0 || cursor >= entries.size() || !selectable(cursor)) {
			cursor = -1;
			move(1);
		}
		paintFrame(g);
		TextFont font = GuiResources.getStyle(21);
		int fh = font.getHeight();
		// Example: line height 16 gives rowHeight 20; contentHeight 130 then gives 6 rows, with at
		// least one row on any screen.
		rowHeight = font.getLineHeight() + 4;
		rows = contentHeight / rowHeight;
		if (rows < 1) {
			rows = 1;
		}
		int count = 0;
		int cursorRow = 0;
		for (int i = 0; i < entries.size(); i++) {
			if (item(i).visible) {
				if (i == cursor) {
					cursorRow = count;
				}
				count++;
			}
		}
		// top is clamped so the cursor row is shown and no empty rows follow the last item: 10
		// shown items in 6 rows allow top 0 to 4.
		if (cursorRow < top) {
			top = cursorRow;
		}
		if (cursorRow >= top + rows) {
			top = cursorRow - rows + 1;
		}
		int max = count > rows ? count - rows : 0;
		if (top > max) {
			top = max;
		}
		// When scrolling is possible the rows are narrowed by tileHeightB + 2 pixels, leaving that
		// strip beside them free.
		int w = max > 0 ? contentWidth - GuiResources.tileHeightB - 2 : contentWidth;
		int y = contentY;
		int row = 0;
		for (int i = 0; i < entries.size() && row < top + rows; i++) {
			MenuItem it = item(i);
			if (!it.visible || row++ < top) {
				continue;
			}
			int x = contentX + 2;
			int right = contentX + w - 2;
			if (i == cursor) {
				Util.fillAndFrameRect(g, focusColor, -1, contentX, y, w, rowHeight);
			}
			g.setColor(it.enabled ? textColor : disabledColor);
			int kind = it.flags & 0xF;
			int box = fh - 4;
			int by = y + (rowHeight - box) / 2;
			if (kind == 1) {
				g.drawRect(x, by, box, box);
				if (it.checked) {
					g.fillRect(x + 2, by + 2, box - 3, box - 3);
				}
			} else if (kind == 2) {
				g.drawArc(x, by, box, box, 0, 360);
				if (it.checked) {
					g.fillArc(x + 2, by + 2, box - 3, box - 3, 0, 360);
				}
			}
			if (kind == 1 || kind == 2) {
				x += box + 4;
			}
			if (it.submenu != null || (it.flags & 0x40) != 0) {
				int a = fh / 4;
				int cy = y + rowHeight / 2;
				g.fillTriangle(right - a, cy - a, right, cy, right - a, cy + a);
				right -= a + 4;
			}
			String label = it.label == null ? "" : it.label;
			font.drawString(g, font.truncate(label, right - x, false), x, y + 2, Graphics.TOP | Graphics.LEFT);
			if ((it.flags & 0x30) != 0) {
				g.setColor(textColorDim);
				g.drawLine(contentX, y + rowHeight - 1, contentX + w, y + rowHeight - 1);
			}
			y += rowHeight;
		}
		drawScrollbar(g, top, max);
	}
}
