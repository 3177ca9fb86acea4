/*
 * Decodes a four-byte header into icon width and height and keeps the remaining bytes as one
 * Image. draw shifts x and y by the anchor, then copies one icon-sized region taken index times
 * width into that strip.
 */
package app.device.UI;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of same-sized icons from a GUI chunk: u16 LE icon width, u16 LE icon height, then a PNG
 * strip holding the icons side by side.
 */
public class IconSet {
	public int width;
	public int height;
	private Image strip;

	public IconSet(byte[] data, int len) {
		// Example: header bytes 0x10 0x00 0x18 0x00 give 16 by 24 pixel icons.
		width = (data[0] & 0xff) | (data[1] & 0xff) << 8;
		height = (data[2] & 0xff) | (data[3] & 0xff) << 8;
		strip = Image.createImage(data, 4, len - 4);
	}

	/** Draws icon index at x, y with a MIDP anchor (VCENTER 2 centres on y). */
	public final void draw(Graphics g, int x, int y, int index, boolean unused, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		// Indexes past the strip draw nothing: with 16-pixel icons on a 64-pixel strip, index 4
		// needs 80 pixels and is skipped.
		if ((index + 1) * width <= strip.getWidth()) {
			g.drawRegion(strip, index * width, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
