/*
 * Holds the state of one form field: a value with an optional range, an option list with the
 * chosen index, a committed text and a separate edit buffer with caret and selection, and the box
 * the field was laid out in. Editing goes through applyText, which loads the buffer, and commit,
 * which copies the buffer back to text. Until commit is called, text keeps its old value.
 */
package app.device.UI;

/**
 * A field of a Menu2 form and the field a TextInputField edits. text is the committed value,
 * buffer the text being edited. Kind = flags & 0x800F: 1/6 on/off, 3 text, 4 options, 5 label,
 * 7 time, 8 number; 0x80 ends the row, 0x100 right-aligns, 0x1000 numeric, 0x2000 fixed caret.
 */
public class MenuItem2 {
	public int itemId;
	public int flags;
	public int value;
	public int step;
	private int min;
	private int max;
	public String[] options;
	public int optionIndex;
	public String text;
	public StringBuffer buffer = new StringBuffer();
	public String displayText;
	public boolean selected;
	public int charPadding;
	public int lastValue;
	public int itemX;
	public int itemY;
	public int itemWidth;
	public int itemHeight;
	public int caretPos;
	public int selectionStart;
	public int mode;
	public int maxLength;

	public MenuItem2(int itemId, String text, int flags) {
		this.itemId = itemId;
		this.text = text;
		this.flags = flags;
		// Until setRange is called, the range is the whole int range, so clamp returns its input
		// unchanged.
		this.min = Integer.MIN_VALUE;
		this.max = Integer.MAX_VALUE;
	}

	public final int clamp(int v) {
		return v < min ? min : v > max ? max : v;
	}

	public final void setRange(int min, int max, int step) {
		this.min = min;
		this.max = max;
		this.step = step;
	}

	public final void setLimits(int widthChars, int maxLen) {
		charPadding = widthChars;
		maxLength = maxLen;
	}

	public final void setOptions(String[] values, String current) {
		options = values;
		optionIndex = 0;
		// The loop scans the whole array, so when current appears twice the last match wins. No
		// match, or a null array, leaves index 0; text takes current either way.
		for (int i = 0; values != null && i < values.length; i++) {
			if (values[i].equals(current)) {
				optionIndex = i;
			}
		}
		text = current;
	}

	/** Loads s, cut to maxLength, into the edit buffer with the caret at its end. */
	public final void applyText(String s, boolean unused) {
		if (s == null) {
			s = "";
		}
		// A maxLength of 0 or less means no limit; with maxLength 4, "abcdef" loads as "abcd" and
		// the caret goes to 4.
		if (maxLength > 0 && s.length() > maxLength) {
			s = s.substring(0, maxLength);
		}
		buffer.setLength(0);
		buffer.append(s);
		caretPos = s.length();
		selectionStart = 0;
	}

	public final void commit() {
		text = buffer.toString();
	}
}
