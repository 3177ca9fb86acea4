/*
 * A modal message screen driven by one packed flags integer. The low nibble picks the soft-key
 * actions, bits 0xf0 pick the kind (icon, progress bar at 96, masked input at 128), and higher
 * bits control the title, fonts, timer and whether the dialog stays open. The static create()
 * records one listener and one active dialog, and show() remembers the non-dialog screen
 * underneath. finish() stops input and the timer, reports the result to the listener and, unless
 * 0x100 is set, close() returns to that screen. A repeating timer animates a pulsing progress
 * block until setProgress() stops it.
 */
package app.device.UI;

import app.device.GameController;
import app.device.GuiResources;
import app.device.Settings;
import app.device.Strings;
import app.device.ThrottledTimerTask;
import app.device.TimerListener;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

public class Dialog extends TextInputField implements TimerListener {
	protected int flags;
	protected static IconSet icon;
	protected String text, expectedInput, typedInput;
	protected int progressValue, progressMax;
	/**
	 * pulse stays within 0..100, and progressStep flips between +2 and -2 at the ends.
	 */
	protected int pulse, progressStep = 2;
	/**
	 * Non-null only while pulsing; paintContent reads it to choose between pulse and segment
	 * drawing.
	 */
	protected Timer timer;
	/**
	 * The width textLayout was built for; a different width forces a rebuild.
	 */
	protected int layoutWidth;
	protected TextFont textLayout;
	/**
	 * Only this instance may finish or close, so create() silently retires the dialog it replaces.
	 */
	private static Dialog active;
	private static AlertListener listener;
	private static TextInputField previous;

	public Dialog(String text, String title, int flags) {
		// A title survives only if bit 0x2000 or 0x0800 is set.
		if((flags & 0x2800) == 0) {
			title = null;
		}
		this.title = title;
		this.text = text;
		this.flags = flags;

		if((flags & 0x2000) != 0) {
			titleColorOverride = 0xff0000;
		}

		// Code 3 assigns no soft keys: any non-scroll key or a click finishes with result 0
		// instead.
		switch(flags & 0xf) {
			case 0:
				leftAction = 0;
				rightAction = 20;
				break;
			case 1:
				leftAction = 23;
				rightAction = 22;
				break;
			case 2:
				leftAction = 21;
				rightAction = 0;
				break;
			case 3:
				leftAction = 0;
				rightAction = 0;
				break;
			case 4:
				centerAction = 13;
				leftAction = 23;
				rightAction = 22;
				break;
			case 5:
				leftAction = 0;
				rightAction = 4;
				break;
			case 6:
				leftAction = 3;
				rightAction = 4;
				break;
			case 7:
				leftAction = 0;
				rightAction = 3;
				break;
			case 8:
				leftAction = 3;
				rightAction = 22;
				break;
			case 9:
				leftAction = 16;
				rightAction = 20;
				break;
			case 10:
				leftAction = 21;
				rightAction = 4;
				break;
			case 11:
				leftAction = 3;
				rightAction = 19;
				break;
			case 12:
				leftAction = 23;
				centerAction = 21;
				rightAction = 22;
				break;
			case 13:
				leftAction = 21;
				rightAction = 8;
				break;
			case 14:
				leftAction = 21;
				rightAction = 24;
				break;
			default:
				leftAction = 0;
				rightAction = 20;
				break;
		}

		// With no fire action already set, the fire key behaves like the right soft key.
		if(fireAction == 0) {
			fireAction = rightAction;
		}

		if((this.flags & 0x1000) != 0) {
			setTimerRunning(true);
		}
	}

	public Dialog() {
	}

	/**
	 * Starting or stopping twice is a no-op, so callers need not track the state.
	 */
	public final void setTimerRunning(boolean enabled) {
		if(enabled) {
			if(timer != null) {
				return;
			}
			timer = ThrottledTimerTask.scheduleRepeating(this, 500, 500);
		} else {
			if(timer == null) {
				return;
			}
			timer.cancel();
			timer = null;
		}
	}

	protected void onKey(int action) {
		if(action == leftAction || action == centerAction || action == rightAction) {
			finish(action);
		}
	}

	/**
	 * When the dialog is no longer on screen, only the active slot is cleared. A Menu underneath
	 * is restored rather than set afresh.
	 */
	public final void close() {
		if(active != this) {
			return;
		}
		if(GameController.getCurrentScreen() == this) {
			if(previous != null && previous instanceof Menu) {
				((Menu)previous).restore();
			} else {
				GameController.setScreen(previous);
			}
		}
		active = null;
	}

	/**
	 * Kinds 16→0, 48→1, 64 and 128→2, 32→3, 80 and 96→4. Any other kind draws nothing and returns
	 * false, so paintContent reserves no icon space.
	 */
	public static boolean drawIcon(Graphics g, int flags, int x, int y, int anchor) {
		if(icon == null) {
			icon = GuiResources.getView4();
		}
		if(icon == null) {
			return false;
		}

		int iconIndex;
		switch(flags & 0xf0) {
			case 16:
				iconIndex = 0;
				break;
			case 48:
				iconIndex = 1;
				break;
			case 64:
				iconIndex = 2;
				break;
			case 32:
				iconIndex = 3;
				break;
			case 80:
			case 96:
				iconIndex = 4;
				break;
			case 128:
				iconIndex = 2;
				break;
			default:
				return false;
		}

		icon.draw(g, x, y, iconIndex, false, anchor);
		return true;
	}

	protected final void finish(int result) {
		if(active != this) {
			return;
		}

		// Input and the timer stop before the listener runs. A dialog kept open by 0x100 can then
		// be updated through setProgress or setMessage.
		setDisabled(true);
		setTimerRunning(false);

		if(listener != null) {
			listener.onDialogResult(this, result);
		}

		if((flags & 0x100) == 0) {
			close();
		}
	}

	protected final void onConfirm() {
		// Only the progress kind (96) forwards this to Feedback, with code 4; onReset uses code 3.
		if((flags & 0xf0) == 96) {
			Feedback.request(4, 0);
		}
	}

	protected final void onKeyPressed(int keyCode, boolean repeat) {
		// Scrolling acts even on repeats and before the code-3 check.
		switch(getKeyCategory(keyCode)) {
			case 1: scrollText(-1); return;
			case 6: scrollText(1); return;
		}

		if((flags & 0xf) == 3) {
			finish(0);
			return;
		}

		if(repeat) {
			return;
		}

		if(expectedInput != null) {
			// Category 2 deletes one digit. Up to 8 digits are kept, and an exact match finishes
			// with 20: with expected "1234", the fourth key press ends the dialog.
			if(getKeyCategory(keyCode) == 2 && typedInput.length() > 0) {
				typedInput = typedInput.substring(0, typedInput.length() - 1);
				refresh();
				return;
			}
			if(keyCode >= '0' && keyCode <= '9' && typedInput.length() < 8) {
				typedInput += (char)keyCode;
				refresh();
				if(typedInput.equals(expectedInput)) {
					finish(20);
				}
			}
		}
	}

	protected void paintContent(Graphics g) {
		paintFrame(g);

		int x = contentX + GuiResources.tileWidth;
		int y = contentY + GuiResources.tileWidth;
		int w = contentWidth - 1;
		int h = contentHeight - 1;

		// Compact layout uses the body font for the title, except for kind 112 or flag 0x4000.
		boolean compact = Settings.compactLayout && (flags & 0xf0) != 112 && (flags & 0x4000) == 0;

		TextFont titleFont;
		TextFont bodyFont;
		// Font pairs (title/body): 0x200 gives 19/18, 0x400 gives 23/22, otherwise 21/20.
		if((flags & 0x200) != 0) {
			titleFont = GuiResources.getStyle(19);
			bodyFont = GuiResources.getStyle(18);
			if(compact) {
				titleFont = GuiResources.getStyle(18);
			}
		} else if((flags & 0x400) != 0) {
			titleFont = GuiResources.getStyle(23);
			bodyFont = GuiResources.getStyle(22);
			if(compact) {
				titleFont = GuiResources.getStyle(22);
			}
		} else {
			titleFont = GuiResources.getStyle(21);
			bodyFont = GuiResources.getStyle(20);
			if(compact) {
				titleFont = GuiResources.getStyle(20);
			}
		}

		int lineH = titleFont.getLineHeight();

		// Anchor 24 is TOP|RIGHT, placing the icon at the inner right edge.
		boolean hasIcon = drawIcon(g, flags, x + w - GuiResources.scaledPadding - GuiResources.tileWidth, y, 24);
		if(hasIcon) {
			int contentH = TextFont.countLines(text, titleFont, w) * lineH;

			// Place the icon above the text, or beside it when the text would not fit below
			if(contentH < h - (Dialog.icon.height + GuiResources.tileWidth) || (flags & 0x200) != 0 || getScreenWidth() + 10 < getScreenHeight()) {
				// The icon always goes above the text with 0x200, or when the screen is more than
				// 10 pixels taller than it is wide.
				y += Dialog.icon.height + GuiResources.tileWidth;
				h -= Dialog.icon.height + GuiResources.tileWidth;
			} else {
				w -= Dialog.icon.width + GuiResources.tileWidth;
			}
		}

		// The layout first tries leaving scaledPadding spare on the right and falls back to the
		// full width if the text does not fit.
		if(textLayout == null || layoutWidth != w) {
			boolean untitled = (title == null);
			textLayout = new TextFont(titleFont, bodyFont, x, y, w - GuiResources.scaledPadding, h, text, untitled);
			if(!textLayout.fits()) {
				textLayout = new TextFont(titleFont, bodyFont, x, y, w, h, text, untitled);
			}
			layoutWidth = w;
		}

		g.setColor(textFillColor);
		textLayout.paint(g);

		if(textLayout.maxTopLine > 0) {
			// The scroll position is clamped so it never passes maxTopLine.
			int position = textLayout.topLine < textLayout.maxTopLine ? textLayout.topLine : textLayout.maxTopLine;
			int max = textLayout.maxTopLine;
			drawScrollbar(g, position, max);
			drawScrollArrows(g, position, max);
		}

		if((flags & 0xf0) == 96 || (flags & 0x1000) != 0) {
			// Twenty equal segments, centred. For example, w = 104 gives segmentW 5, barW 100 and
			// barPad 2.
			int innerW = w - 4;
			int segmentW = innerW / 20;
			int barW = 20 * segmentW;
			int barPad = (w - barW) / 2;

			int progressX = x + barPad;
			int progressY = y + h - GuiResources.progressBarHeight - barPad;

			g.setColor(panelColor);
			g.fillRect(progressX, progressY, barW, GuiResources.progressBarHeight);

			g.setColor(accentColor);
			// Segments for known progress, a sliding block while the timer pulses
			if(timer == null) {
				int filled = 0;
				if(progressMax > 0) {
					// For example, value 3 of 8 fills 60 / 8 = 7 segments; a max of 0 leaves the
					// bar empty.
					filled = 20 * progressValue / progressMax;
				}
				for(int i = 0; i < filled; i++) {
					g.fillRect(progressX + 1 + i * segmentW, progressY + 1, segmentW - 2, GuiResources.progressBarHeight - 2);
				}
			} else {
				// The slider is a quarter of the bar. With barW 100 and pulse 50, it starts 50 *
				// 75 / 100 = 37 pixels in.
				int slider = barW / 4;
				g.fillRect(progressX + 1 + pulse * (barW - slider) / 100, progressY + 1, slider - 2, GuiResources.progressBarHeight - 2);
			}
		}

		// Masked input field below the text
		if((flags & 0xf0) == 128) {
			int fieldW = getScreenWidth() / 2;
			int fieldX = getScreenWidth() / 2;
			// The field is half the screen wide, centred, one line below the last text row shown.
			int fieldY = y + textLayout.lastShownRow * lineH + lineH;

			g.setColor(bgColorNormal);
			g.fillRect(fieldX - fieldW / 2, fieldY, fieldW, lineH);
			g.setColor(panelColor);
			g.drawRect(fieldX - fieldW / 2, fieldY, fieldW, lineH);

			if(typedInput != null) {
				String mask = "";
				for(int i = 0; i < typedInput.length(); i++) {
					mask += "*";
				}
				g.setColor(accentColor);
				titleFont.drawText(g, mask, fieldX, fieldY, 1|16);
			}
		}
	}

	protected final void onClick(int x, int y) {
		if((flags & 0xf) == 3) {
			finish(0);
		}
	}

	protected final void navigate(int keyCode) {
		// Repaints only when the layout reports that it actually moved; scrollText works the same
		// way.
		if(textLayout.scroll(keyCode)) {
			needsRepaint = true;
			refresh();
		}
	}

	private void scrollText(int delta) {
		if(textLayout.shift(delta)) {
			needsRepaint = true;
			refresh();
		}
	}

	public final void setExpectedInput(String value) {
		expectedInput = value;
		// Resetting to "" is required because onKeyPressed calls typedInput.length() once
		// expectedInput is set.
		typedInput = "";
		refresh();
	}

	public final void setProgress(int value, int max) {
		progressValue = value;
		progressMax = max;

		// Stops pulsing so the segments show; nothing here restarts the timer.
		setTimerRunning(false);
		refresh();
	}

	public final void setMessage(String newText) {
		text = newText;
		// Forces paintContent to rebuild the wrapped layout for the new text.
		textLayout = null;
		refresh();
	}

	protected final void onReset() {
		if((flags & 0xf0) == 96) {
			Feedback.request(3, 0);
		}
	}

	public static Dialog createDialog(String text, AlertListener callback) {
		// Flags 16 carry neither title bit, so the constructor drops this title.
		return create(text, Strings.get(202), 16, callback);
	}

	public static Dialog createInfo(String text) {
		return create(text, Strings.get(202), 16, null);
	}

	public static Dialog createConfirm(String text) {
		// 1139 is 0x473: code 3 (any key closes), kind 112 (no icon, never compact) and the 0x400
		// font pair.
		return create(text, Strings.get(14), 1139, null);
	}

	public static Dialog createConfirm(int stringId) {
		String msg;
		// Returns null, showing nothing, when the string id has no text.
		if((msg = Strings.getStringOrNull(stringId)) == null) {
			return null;
		}
		return createConfirm(msg);
	}

	public final void show() {
		// Stacked dialogs keep the first non-dialog screen as the return target.
		if(!(GameController.getCurrentScreen() instanceof Dialog)) {
			previous = GameController.getCurrentScreen();
		}
		GameController.setScreen(this);
	}

	public static synchronized Dialog create(String text, String title, int flags, AlertListener callback) {
		// Replaces any earlier listener and active dialog.
		Dialog.listener = callback;
		active = new Dialog(text, title, flags);
		active.show();
		return active;
	}

	public static Dialog createSimple(String text) {
		return create(text, null, 0, null);
	}

	public final void onTimer(Timer timer) {
		// Other timers skip the pulse but still reach super.onTimer. A full sweep from 0 to 100
		// takes 50 ticks.
		if(timer == this.timer) {
			// Bounce the pulse position between 0 and 100
			pulse += progressStep;
			if(pulse >= 100) {
				progressStep = -2;
				pulse = 100;
			}
			if(pulse <= 0) {
				progressStep = 2;
				pulse = 0;
			}
			refresh();
		}

		super.onTimer(timer);
	}
}
