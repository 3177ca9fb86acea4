/*
 * Replaces the canvas with a MIDP TextBox seeded with a MenuItem2 field's current text, and
 * returns to the canvas on either soft key. Only OK writes the text back through the owning
 * TextInputField's replaceText; Back discards the edit.
 */
package app.device.UI;

import app.device.CMidlet;
import app.device.GameController;
import app.device.Util;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** The phone's full-screen editor for a text field, opened by the field's button (zone 12). */
public final class EditorPicker implements CommandListener {
	private final TextBox box;
	private final TextInputField owner;
	private final Command ok = new Command(MenuItem.getLabel(20), Command.OK, 1);

	private EditorPicker(MenuItem2 field, TextInputField owner) {
		this.owner = owner;
		// A field without a positive maxLength gets 256 characters; the seed text is cut to that
		// length because a TextBox rejects initial text longer than its maximum.
		int max = field.maxLength > 0 ? field.maxLength : 256;
		// Field flag 0x1000 selects numeric input; otherwise any characters are allowed.
		box = new TextBox(null, Util.safeSubstring(field.buffer.toString(), max), max, (field.flags & 0x1000) != 0 ? TextField.NUMERIC : TextField.ANY);
		box.addCommand(ok);
		box.addCommand(new Command(MenuItem.getLabel(21), Command.BACK, 1));
		box.setCommandListener(this);
	}

	public static void open(MenuItem2 field, TextInputField owner) {
		if (field != null) {
			CMidlet.display.setCurrent(new EditorPicker(field, owner).box);
		}
	}

	/** OK puts the edited text into the field; either command returns to the screen. */
	public void commandAction(Command c, Displayable d) {
		CMidlet.display.setCurrent(GameController.canvas);
		if (c == ok) {
			owner.replaceText(box.getString());
		}
	}
}
