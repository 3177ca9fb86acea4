package app.device.UI;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font (bitmap glyphs from a GUI chunk, or the small system font as fallback) and, built with
 * the second constructor, a block of text wrapped into a box.
 *
 * Bitmap chunk: u16 LE first char, u16 LE glyph count n, u8 height, u8 descent, n bytes of glyph
 * widths, then a PNG strip of that height holding the n glyphs side by side. The optional second
 * chunk is one more such range. Chars outside the ranges use the system font.
 */
public class TextFont {
	private static final Font SYSTEM = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int styleId;
	public int height;
	public int descent;
	public int gapX;
	public int gapY;
	public int spacing;
	private Image[] strips;
	private int[] first;
	private int[][] glyphX;
	private byte[][] widths;

	// Layout role
	public int maxTopLine;
	public int topLine;
	public int lastShownRow;
	private TextFont plain;
	private TextFont bold;
	private int boxX, boxY;
	private Vector lines;
	private int pageLines;

	public TextFont() {
		height = SYSTEM.getHeight();
		descent = height - SYSTEM.getBaselinePosition();
	}

	public TextFont(int styleId, byte[] data, int len, byte[] data2, int len2) {
		this.styleId = styleId;
		int ranges = data2 == null ? 1 : 2;
		strips = new Image[ranges];
		first = new int[ranges];
		glyphX = new int[ranges][];
		widths = new byte[ranges][];
		readRange(0, data, len);
		if (data2 != null) {
			readRange(1, data2, len2);
		}
		height = data[4] & 0xff;
		descent = data[5] & 0xff;
	}

	private void readRange(int r, byte[] d, int len) {
		first[r] = (d[0] & 0xff) | (d[1] & 0xff) << 8;
		int n = (d[2] & 0xff) | (d[3] & 0xff) << 8;
		widths[r] = new byte[n];
		glyphX[r] = new int[n];
		int x = 0;
		for (int i = 0; i < n; i++) {
			widths[r][i] = d[6 + i];
			glyphX[r][i] = x;
			x += d[6 + i] & 0xff;
		}
		strips[r] = Image.createImage(d, 6 + n, len - 6 - n);
	}

	// -1 when the char has no bitmap glyph; else range * 65536 + glyph index
	private int glyph(char c) {
		if (strips != null) {
			for (int r = 0; r < strips.length; r++) {
				int i = c - first[r];
				if (i >= 0 && i < widths[r].length) {
					return (r << 16) | i;
				}
			}
		}
		return -1;
	}

	// The x of the left edge for a width w drawn at x with the anchor
	private static int left(int x, int w, int anchor) {
		return (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
	}

	// The y of the top edge for the anchor (VCENTER 2 centres on y)
	private int top(int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return y - height / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			return y - height;
		}
		return (anchor & Graphics.BASELINE) != 0 ? y - (height - descent) : y;
	}

	public void drawChar(Graphics g, char ch, int x, int y, int anchor) {
		drawChars(g, new char[] {ch}, 0, 1, x, y, anchor);
	}

	public void drawChars(Graphics g, char[] chars, int off, int len, int x, int y, int anchor) {
		x = left(x, measureChars(chars, off, len), anchor);
		y = top(y, anchor);
		g.setFont(SYSTEM);
		for (int i = off; i < off + len; i++) {
			int gl = glyph(chars[i]);
			if (gl < 0) {
				g.drawChar(chars[i], x, y + height - descent, Graphics.LEFT | Graphics.BASELINE);
			} else {
				int r = gl >> 16;
				int k = gl & 0xffff;
				g.drawRegion(strips[r], glyphX[r][k], 0, widths[r][k] & 0xff, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += measureChar(chars[i]);
		}
	}

	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		drawChars(g, s.toCharArray(), 0, s.length(), x, y, anchor);
	}

	public int measureString(String s) {
		return measureSubstring(s, 0, s.length());
	}

	public int measureSubstring(String s, int off, int len) {
		return measureChars(s.toCharArray(), off, len);
	}

	public int measureChars(char[] chars, int off, int len) {
		int w = 0;
		for (int i = off; i < off + len; i++) {
			w += measureChar(chars[i]);
		}
		return w;
	}

	public int measureChar(char ch) {
		int gl = glyph(ch);
		return gl < 0 ? SYSTEM.charWidth(ch) : (widths[gl >> 16][gl & 0xffff] & 0xff) + spacing;
	}

	public final void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawText(g, s, x, y, anchor);
	}

	public final int stringWidth(String s) {
		return measureString(s);
	}

	public final int stringWidth(String s, int off, int len) {
		return measureSubstring(s, off, len);
	}

	public final int charWidth(char c) {
		return measureChar(c);
	}

	public final int getHeight() {
		return height;
	}

	public final int getLineHeight() {
		return height + gapY;
	}

	public final int getAscent() {
		return height - descent;
	}

	public final int getDescent() {
		return descent;
	}

	/**
	 * cont: the longest prefix that fits in maxW; else one line that fits, ending in ".." when cut.
	 */
	public final String truncate(String s, int maxW, boolean cont) {
		if (measureString(s) <= maxW) {
			return s;
		}
		String tail = cont ? "" : "..";
		int avail = maxW - measureString(tail);
		int n = 0;
		int w = 0;
		while (n < s.length() && w + measureChar(s.charAt(n)) <= avail) {
			w += measureChar(s.charAt(n++));
		}
		return s.substring(0, n) + tail;
	}

	// Splits text at '\n' and word-wraps it at w (h > 0 stops at the box bottom), drawing with
	// the anchor's horizontal part when g is set. Returns the number of lines.
	private static int wrap(String text, Graphics g, TextFont f, int x, int y, int w, int h, int anchor, Vector out) {
		int count = 0;
		int lineH = f.getLineHeight();
		int start = 0;
		int len = text.length();
		while (start <= len) {
			int end = start;
			int lastSpace = -1;
			int width = 0;
			while (end < len && text.charAt(end) != '\n') {
				char c = text.charAt(end);
				int cw = c < ' ' ? 0 : f.measureChar(c);
				if (width + cw > w && end > start) {
					break;
				}
				if (c == ' ') {
					lastSpace = end;
				}
				width += cw;
				end++;
			}
			int next = end;
			if (end < len && text.charAt(end) != '\n' && lastSpace > start) {
				end = lastSpace;
				next = lastSpace + 1;
			} else if (end < len && text.charAt(end) == '\n') {
				next = end + 1;
			} else if (end >= len) {
				next = len + 1;
			}
			if (h > 0 && (count + 1) * lineH > h) {
				break;
			}
			String line = text.substring(start, end);
			if (out != null) {
				out.addElement(line);
			}
			if (g != null) {
				f.drawText(g, line, x, y + count * lineH, (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP);
			}
			count++;
			start = next;
		}
		return count;
	}

	public static int drawWrapped(String text, Graphics g, TextFont f, int x, int y, int w, int h, int n, Object extra, int anchor, boolean flag) {
		return wrap(text, g, f, x, y, w, h, anchor, null);
	}

	public static int countLines(String text, TextFont f, int w) {
		return wrap(text, null, f, 0, 0, w, 0, 0, null);
	}

	/** Draws s centred horizontally on x; vAnchor is the vertical part (2 = centred on y). */
	public static void drawCentered(TextFont f, Graphics g, int vAnchor, String s, int x, int y) {
		f.drawText(g, s, x, y, Graphics.HCENTER | vAnchor);
	}

	/**
	 * Wraps text into the box. '\u0002' switches to the second font, '\u0004' back to the first.
	 * The flag is not used.
	 */
	public TextFont(TextFont plain, TextFont bold, int x, int y, int w, int h, String text, boolean flag) {
		this.plain = plain;
		this.bold = bold;
		boxX = x;
		boxY = y;
		lines = new Vector();
		// Each line of lines is prefixed with the font it uses: '0' plain, '1' bold.
		boolean isBold = false;
		int start = 0;
		while (start < text.length()) {
			int sw = start;
			while (sw < text.length() && text.charAt(sw) != '\u0002' && text.charAt(sw) != '\u0004') {
				sw++;
			}
			if (sw > start) {
				Vector part = new Vector();
				wrap(text.substring(start, sw), null, isBold ? bold : plain, 0, 0, w, 0, 0, part);
				for (int i = 0; i < part.size(); i++) {
					String line = (String) part.elementAt(i);
					lines.addElement((isBold ? "1" : "0") + line);
				}
			}
			if (sw < text.length()) {
				isBold = text.charAt(sw) == '\u0002';
			}
			start = sw + 1;
		}
		int lineH = plain.getLineHeight();
		pageLines = h / lineH;
		if (pageLines < 1) {
			pageLines = 1;
		}
		maxTopLine = lines.size() > pageLines ? lines.size() - pageLines : 0;
	}

	public final boolean fits() {
		return maxTopLine == 0;
	}

	/** Draws the visible lines; returns the y below the last one. */
	public final int paint(Graphics g) {
		int y = boxY;
		int lineH = plain.getLineHeight();
		for (int i = topLine; i < lines.size() && i < topLine + pageLines; i++) {
			String line = (String) lines.elementAt(i);
			TextFont f = line.charAt(0) == '1' ? bold : plain;
			f.drawText(g, line.substring(1), boxX, y, Graphics.TOP | Graphics.LEFT);
			lastShownRow = i - topLine;
			y += lineH;
		}
		return y;
	}

	public final boolean scroll(int keyCode) {
		switch (TextInputField.getKeyCategory(keyCode)) {
		case Canvas.UP:
			return shift(-1);
		case Canvas.DOWN:
			return shift(1);
		}
		return false;
	}

	/** Moves the first visible line by delta within 0..maxTopLine. */
	public final boolean shift(int delta) {
		int pos = topLine + delta;
		if (pos > maxTopLine) {
			pos = maxTopLine;
		}
		if (pos < 0) {
			pos = 0;
		}
		boolean changed = pos != topLine;
		topLine = pos;
		return changed;
	}
}
