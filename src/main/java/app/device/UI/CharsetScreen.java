/*
 * Fills the whole screen white and stacks sample lines from a fixed list of GuiResources text
 * styles down the left edge, each showing its index, that style's line height and the same sample
 * characters. show() installs a new instance as the current screen.
 */
package app.device.UI;

import app.device.GameController;
import app.device.GuiResources;

import javax.microedition.lcdui.Graphics;

public final class CharsetScreen extends TextInputField {
	// Draws a sample line for every text style together with its line height
	protected final void paintContent(Graphics g) {
		TextFont font = null;

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		g.setColor(0x000000);

		int y = 4;
		// Index -1 draws an empty string in style 23, so only its line height is used: the first
		// visible sample starts one line lower. For example, a height of 12 puts index 0 at y =
		// 16.
		for(int i = -1; i < 10; i++) {
			switch(i) {
				case -1: font = GuiResources.getStyle(23); break;
				case 0: font = GuiResources.getStyle(3); break;
				case 1: font = GuiResources.getStyle(0); break;
				case 2: font = GuiResources.getStyle(13); break;
				case 3: font = GuiResources.getStyle(8); break;
				case 4: font = GuiResources.getStyle(23); break;
				case 5: font = GuiResources.getStyle(22); break;
				case 6: font = GuiResources.getStyle(21); break;
				case 7: font = GuiResources.getStyle(20); break;
				case 8: font = GuiResources.getStyle(19); break;
				case 9: font = GuiResources.getStyle(18); break;
			}

			int h = font.getLineHeight();

			String s;
			if(i < 0) {
				s = "";
			} else {
				// For example, index 2 with a 14-pixel line height reads "2 (14) 123ABCabc".
				s = (i + " (" + h + ") 123ABCabc");
			}

			// 16|4 is TOP|LEFT, so y is the top of each line and samples never overlap.
			font.drawText(g, s, 4, y, 16|4);
			y += h;
		}
	}

	public static void show() {
		GameController.setScreen(new CharsetScreen());
	}
}
