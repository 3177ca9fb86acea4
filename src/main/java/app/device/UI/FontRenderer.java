package app.device.UI;

import app.device.DeviceInfo;
import app.device.Util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer extends TextFont {
	protected Font font;
	private static int[] referenceSignature;
	private static int referenceWidth;
	private static Font referenceFont;
	public static boolean pixelCheck;

	public FontRenderer(int styleId) {
		this.styleId = styleId;

		switch(DeviceInfo.deviceModel) {
			case 180:
				applyAlternateFont();
				break;
			case 205:
				applySmallFont();
				break;
			default:
				applyDefaultFont();
				break;
		}

		descent = font.getHeight() - font.getBaselinePosition();
		gapX = 0;
		gapY = 0;
		spacing = 0;
		height = font.getHeight();

		if((this.styleId == 22 || this.styleId == 23) && (DeviceInfo.deviceModel == 126 || DeviceInfo.deviceModel == 124 || DeviceInfo.deviceModel == 183)) {
			height++;
		}
	}

	public FontRenderer() {
	}

	// A character counts as missing when it renders like the null character
	public static boolean needsFallback(char c) {
		if(referenceFont == null) {
			referenceFont = plainMediumFont();
			referenceWidth = referenceFont.charWidth('\u0000');
			referenceSignature = Util.getImagePixels(renderGlyph(referenceFont, '\u0000', 0));
		}
		if(referenceWidth != referenceFont.charWidth(c)) {
			return true;
		}
		if(pixelCheck) {
			int[] glyphPixels = Util.getImagePixels(renderGlyph(referenceFont, c, 0));
			if(glyphPixels != null && Util.arraysEqual(glyphPixels, referenceSignature)) {
				return true;
			}
		}
		return false;
	}

	private static Image renderGlyph(Font font, char character, int color) {
		try {
			int width = font.charWidth(character);
			int height = font.getHeight();
			Image image = Image.createImage(width, height + 1);
			Graphics g = image.getGraphics();
			g.setColor(0xffffff - color);
			g.fillRect(0, 0, width, height + 1);
			g.setColor(color);
			g.setFont(font);
			g.drawChar(character, 0, 0, 20);
			return image;
		} catch(Throwable t) {
			return null;
		}
	}

	public final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
		anchor &= 0xfeffffff;

		// Vertical centering becomes TOP with the position moved up by half the line height
		if((anchor & 2) != 0) {
			anchor += 14;
			y -= height / 2;
		}

		g.setFont(font);
		g.drawChar(ch, x, y, anchor);
	}

	public final void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
		anchor &= 0xfeffffff;
		if((anchor & 2) != 0) {
			anchor += 14;
			y -= height / 2;
		}
		g.setFont(font);
		g.drawChars(chars, offset, length, x, y, anchor);
	}

	public final void drawText(Graphics g, String str, int x, int y, int anchor) {
		anchor &= 0xfeffffff;

		if((anchor & 2) != 0) {
			anchor += 14;
			y -= height / 2;
		}

		g.setFont(font);
		g.drawString(str, x, y, anchor);
	}

	private static Font boldLargeFont() {
		return Font.getFont(64, 1, 16);
	}

	private static Font plainLargeFont() {
		return Font.getFont(64, 0, 16);
	}

	private static Font boldMediumFont() {
		return Font.getFont(64, 1, 0);
	}

	private static Font plainMediumFont() {
		return Font.getFont(64, 0, 0);
	}

	private static Font boldSmallFont() {
		return Font.getFont(64, 1, 8);
	}

	private static Font plainSmallFont() {
		return Font.getFont(64, 0, 8);
	}

	public final int measureSubstring(String text, int offset, int length) {
		return font.substringWidth(text, offset, length);
	}

	public final int measureString(String str) {
		return font.stringWidth(str);
	}

	public final int measureChars(char[] chars, int offset, int length) {
		return font.charsWidth(chars, offset, length);
	}

	public final int measureChar(char ch) {
		return font.charWidth(ch);
	}

	private void applyDefaultFont() {
		switch(styleId) {
			case 18: font = boldLargeFont(); break;
			case 19: font = plainLargeFont(); break;
			case 20: font = boldMediumFont(); break;
			case 21: font = plainMediumFont(); break;
			case 22: font = boldSmallFont(); break;
			case 23: font = plainSmallFont(); break;
		}
	}

	private void applyAlternateFont() {
		switch(styleId) {
			case 18: font = plainLargeFont(); break;
			case 19: font = plainLargeFont(); break;
			case 20: font = boldLargeFont(); break;
			case 21: font = plainLargeFont(); break;
			case 22: font = boldMediumFont(); break;
			case 23: font = plainMediumFont(); break;
		}
	}

	private void applySmallFont() {
		switch(styleId) {
			case 18: break;
			case 19: break;
			case 20: break;
			case 21: break;
			case 22: break;
			case 23: break;
			default: return;
		}
		font = plainSmallFont();
	}
}
