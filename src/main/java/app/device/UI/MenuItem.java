/*
 * Holds one menu entry: an id, a label taken from Strings by id unless one is given, kind and
 * behaviour flags, a checked mark, enabled and visible switches and an optional submenu. Every
 * constructor ends in the four-argument one, and the submenu constructor attaches the Menu after
 * copying its title.
 */
package app.device.UI;

import app.device.Strings;

/**
 * An entry of a Menu. The low nibble of flags is the kind (0 command, 1 check box, 2 radio);
 * 0x10 ends a radio run, 0x8000 lets the menu toggle the mark itself, 0x40 hands off to another
 * screen.
 */
public class MenuItem {
	public int id;
	String label;
	int flags;
	public boolean checked;
	boolean enabled = true;
	boolean visible = true;
	Menu submenu;

	public MenuItem(int id) {
		// The label is looked up once, here, and stored, so the item keeps that String from then
		// on.
		this(id, id, getLabel(id), 0);
	}

	public MenuItem(int id, int flags) {
		this(id, id, getLabel(id), flags);
	}

	public MenuItem(int id, String label) {
		this(id, id, label, 0);
	}

	/** aux is never read. */
	public MenuItem(int id, int aux, String label, int flags) {
		this.id = id;
		this.label = label;
		this.flags = flags;
	}

	/** A submenu entry: id and label are the submenu's title. */
	public MenuItem(Menu sub) {
		this(sub.titleId, sub.titleId, sub.title, 0);
		this.submenu = sub;
	}

	/** The label of a command or soft-key action id. */
	public static String getLabel(int id) {
		return Strings.get(id);
	}
}
