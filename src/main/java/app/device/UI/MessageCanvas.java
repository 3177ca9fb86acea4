/*
 * A J2ME Canvas that passes show, hide, size, key, pointer and paint events to one current
 * TextInputField screen, and keeps a static list of text messages that it draws over the screen,
 * instead of it, or not at all. Each key press goes first to Feedback.handleInput, then to an end
 * key check, and is then either dispatched at once or held back when it is a reserved key. A
 * held-back key is dispatched on release, or as a long action from keyRepeated. The fields
 * lastKey, keyOwner and keyHandled tie a press to its repeats and its release, so that each press
 * is dispatched once. In debug mode keys are logged as messages, and the star, hash, clear and
 * send keys scroll, clear or change how the messages are shown.
 */
package app.device.UI;

import app.device.DeviceInfo;
import app.device.GameController;
import app.device.GuiResources;
import app.device.Settings;
import app.device.Util;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MessageCanvas extends Canvas implements CommandListener
{
    private TextInputField currentScreen;
    public boolean shown;
    private int lastWidth;
    private int lastHeight;
    /**
     * Each entry starts with the character it matches, then holds three outputs picked by
     * keyMapShift 0 to 2; for example "qqQ!" turns 'q' into 'q', 'Q' or '!'.
     */
    private static final String[] keyMap = {"qqQ!", "wwW\"", "eeE&", "1rR1", "2tT2", "3yY3", "*uU*", "iiI-", "ooO+", "ppP=", "aaA£", "ssS$", "ddD€", "4fF4", "5gG5", "6hH6", "#jJ#", "kkK_", "llL\\", "zzZ ", "xxX ", "ccC ", "7vV7", "8bB8", "9nN9", "0mM0", ";,;;", "'.::", ",/((", ".@))", "/'??"};
    private static final String[] keyMapAlt = {"qaA\"", "wzZé", "eeEê", "1rR1", "2tT2", "3yY3", "*uU*", "iiIè", "ooOç", "ppPà", "aqQ'", "ssS€", "ddD+", "4fF4", "5gG5", "6hH6", "#jJ#", "kkK-", "llL=", "zwW ", "xxX ", "ccC ", "7vV7", "8bB8", "9nN9", "0mM0", ";,./", "';:ú", ",&((", ".@))", "/!??"};
    /**
     * Cycled 0, 1, 2, 0 by key -50 in translateKey, and used as the offset into a row, plus one to
     * skip the match character; being static, it is shared by every instance.
     */
    public static int keyMapShift;
    public javax.microedition.lcdui.Command leftCommand;
    public javax.microedition.lcdui.Command rightCommand;
    /**
     * Together with keyOwner and keyHandled, this records the press in progress; release and
     * repeat events for any other key are ignored.
     */
    private int lastKey;
    public static boolean debugKeys = false;
    private boolean keyHandled;
    private boolean pointerHeld;
    private Canvas keyOwner;
    private boolean longPress;
    /**
     * Static and created lazily by addMessage; while it is null, dispatchKey skips the view keys
     * entirely.
     */
    private static Vector messages;
    private int scrollOffset;
    /**
     * 0 draws the messages over the screen, 1 draws them alone on a white background, and 2 hides
     * them; the send key cycles through the three.
     */
    private int displayMode = 0;
    private int keyPressTime;
    private int lastPointerTime;
    public static boolean exitEnabled;

    private void deactivateScreen(int key) {
        if (currentScreen != null)
            currentScreen.onDeactivate();
    }

    protected final void showNotify()
    {
        try {

            // The shown flag makes a second showNotify a no-op until hideNotify clears it, so
            // onShow is not called twice in a row; the size is checked first because it may have
            // changed while hidden.
            if (shown)
                return;
            shown = true;
            updateSize();
            Feedback.handleInput(-1);
            if (currentScreen != null)
                currentScreen.onShow();
        } catch (Throwable e) {
        }
    }

    protected final void hideNotify()
    {
        try {

            shown = false;
            if (currentScreen != null)
                currentScreen.onHide();
        } catch (Throwable e) {
        }
    }

    protected final void sizeChanged(int w, int h)
    {
        try {

            updateSize();
        } catch (Throwable e) {
        }
    }

    protected final void keyPressed(int key)
    {
        if (debugKeys) {
            // Shows the code, game action and character as a message, and keeps the key from the
            // game. The view keys still act on the messages.
            if (messages != null && handleViewKey(key))
                return;
            String text = "" + key + " " + getGameAction(key) + " " + (char) key;
            addMessage(text, false);
            return;
        }
        try {

            // Reset the per-press state before anything can return, so that stale flags from an
            // earlier key cannot reach the release handler.
            lastKey = key;
            keyPressTime = Util.currentMillis();
            keyHandled = false;
            keyOwner = this;
            longPress = false;
            int type = Feedback.handleInput(0);
            // A nonzero result consumes the key; only a positive one also deactivates the screen. Either way
            // it is marked handled, so the release does not dispatch it.
            if (type != 0) {
                if (type > 0)
                    deactivateScreen(key);
                keyHandled = true;
                return;
            }

            // keyHandled stays false on this path, so the matching keyReleased dispatches the end
            // key to the screen, whether or not exit is enabled.
            if (key == DeviceInfo.endKey) {
                if (exitEnabled)
                    GameController.exit();
                return;
            }
            // Select and screen symbol keys are not dispatched on press: a short press reaches the
            // screen on release, and a long hold is handled in keyRepeated.
            longPress = isReservedKey(key);
            if (longPress) {
                return;
            }
            dispatchKey(key, false);
            keyHandled = true;
        } catch (Throwable e) {
        }
    }

    protected final void keyReleased(int key)
    {
        try {

            Feedback.handleInput(2);
            // A release for a different key, or one after ownership was cleared, is ignored;
            // clearing keyOwner also stops later repeats of this press from acting.
            if (this != keyOwner || key != lastKey) {
                return;
            }
            keyOwner = null;
            if (!keyHandled) {
                dispatchKey(key, false);
                keyHandled = true;
            }
        } catch (Throwable e) {
        }
    }

    protected final void keyRepeated(int key)
    {
        try {

            if (Feedback.handleInput(1) != 0) {
                return;
            }
            if (this != keyOwner || key != lastKey) {
                return;
            }
            // Repeats within the first 500 ms of the press do nothing.
            if (Util.currentMillis() - keyPressTime < 500)
                return;
            // For example, holding select for 2100 ms exits when exitEnabled is set, while a 1500
            // ms hold does nothing here and leaves keyHandled false, so the release dispatches it
            // as a normal press.
            if (longPress) {
                // The select key needs a 2000 hold to exit; other reserved keys fire their
                // long action after 1000. Setting keyHandled means the release then does nothing.
                int threshold = key == DeviceInfo.selectKey ? 2000 : 1000;
                if (!keyHandled && Util.currentMillis() - keyPressTime > threshold) {
                    if (key == DeviceInfo.selectKey) {
                        if (exitEnabled)
                            GameController.exit();
                    } else {
                        dispatchKey(key, true);
                    }
                    keyHandled = true;
                }
            } else {
                // Keys that are not reserved are dispatched again, with repeat set, on every
                // repeat event after the first 500 ms.
                dispatchKey(key, true);
            }
        } catch (Throwable e) {
        }
    }

    private boolean isReservedKey(int key) {
        if (key == DeviceInfo.selectKey)
            return true;
        if (currentScreen != null && currentScreen.isSymbolKey(key))
            return true;
        return false;
    }

    protected final void paint(Graphics g)
    {
        try {

            // In mode 1 the screen is painted only when paintMessages drew nothing, that is when
            // the list is null or empty; in mode 0 the screen is painted first and the messages
            // over it.
            boolean painted = false;
            if (displayMode == 1)
                painted = paintMessages(g);
            if (!painted && currentScreen != null)
                currentScreen.paintAll(g);
            if (displayMode != 1)
                paintMessages(g);
        } catch (Throwable e) {
        }
    }

    private boolean paintMessages(Graphics g)
    {
        if (messages == null || messages.isEmpty() || displayMode == 2) {
            return false;
        }
        int canvasW = getWidth();
        int canvasH = getHeight();
        boolean fullscreen = displayMode == 1;
        if (fullscreen) {
            g.setColor(0x00ffffff);
            g.fillRect(0, 0, canvasW, canvasH);
        }
        TextFont font = GuiResources.getStyle(23);
        int lineHeight = font.getLineHeight();
        g.setColor(0x00404040);
        // Walk back from the newest message until the screen height is used up
        int remaining = canvasH;
        int i;
        for (i = messages.size() - 1; i >= 0; i--) {
            remaining -= lineHeight * TextFont.countLines((String) messages.elementAt(i), font, canvasW);
            if (remaining <= 0)
                break;
        }
        // scrollOffset moves the start back to older messages, clamped at the first one; if the
        // loop ran out without a break, i is -1 and drawing starts at 0.
        int startIdx = i + 1 - scrollOffset;
        if (startIdx < 0)
            startIdx = 0;
        int y = 0;
        while (startIdx < messages.size() && y <= canvasH) {
            // The line count from drawWrapped advances y, just as countLines does above, and
            // drawing stops once y passes the canvas height.
            y += lineHeight * TextFont.drawWrapped((String) messages.elementAt(startIdx), g, font, 0, y, canvasW, 0, 0, null, 20, false);
            startIdx++;
        }
        return fullscreen;
    }

    protected final void pointerDragged(int x, int y)
    {
        pointerPressed(x, y);
    }

    protected final void pointerPressed(int x, int y)
    {
        // Feedback is consulted only at the start of a gesture, or when more than 3000 ms have
        // passed since the last accepted press; drags come through here too, so mid-gesture they
        // go straight to the screen.
        if (!pointerHeld || Util.currentMillis() - lastPointerTime > 3000) {
            pointerHeld = true;
            if (Feedback.handleInput(0) != 0)
                return;
            lastPointerTime = Util.currentMillis();
        }
        if (currentScreen != null)
            currentScreen.pointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y)
    {
        if (currentScreen != null)
            currentScreen.pointerReleased(x, y);
        Feedback.handleInput(2);
        pointerHeld = false;
    }

    private boolean handleViewKey(int key) {
        // A value of -99999 means the device has no such key, and '*' or '#' stands in; those keys
        // then also scroll below and return true.
        if (key == DeviceInfo.clearKey || (DeviceInfo.clearKey == -99999 && key == '*')) {
            messages.removeAllElements();
            currentScreen.needsRepaint = true;
            repaintScreen(false);
        } else if (key == DeviceInfo.sendKey || (DeviceInfo.sendKey == -99999 && key == '#')) {
            displayMode++;
            if (displayMode > 2) {
                displayMode = 0;
            }
            currentScreen.needsRepaint = true;
            repaintScreen(false);
        }

        // Only '#' and '*' report the key as consumed; a real clear or send key returns false and
        // still reaches the screen, or in debug mode is logged.
        switch (key) {
            case '#':
                scrollMessages(1);
                return true;
            case '*':
                scrollMessages(-1);
                return true;
        }

        return false;
    }

    private void dispatchKey(int key, boolean repeat) {
        if (messages != null && handleViewKey(key))
            return;
        // Layout translation applies only on that device flag; every other device passes raw key
        // codes to the screen.
        if (DeviceInfo.isE61)
            key = translateKey(key);
        if (currentScreen != null)
            currentScreen.keyAction(key, repeat);
        Feedback.handleInput(-1);
    }

    public final void repaintScreen(boolean sync) {
        if (isShown()) {
            repaint();
            if (sync)
                serviceRepaints();
        }
    }

    private void scrollMessages(int delta) {
        scrollOffset += delta;
        // The offset is clamped to 0 through size-1; on an empty list size-1 is -1, and the second
        // check brings it to 0.
        if (scrollOffset > messages.size() - 1) {
            scrollOffset = messages.size() - 1;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        repaintScreen(false);
    }

    public MessageCanvas()
    {
        // Soft-key commands reach commandAction only when isSpecialPlatform is set.
        setCommandListener(null);
        if (DeviceInfo.isSpecialPlatform)
            setCommandListener(this);
    }

    public final void setCurrentScreen(TextInputField screen)
    {
        // onHide and onShow are called only while the canvas is visible; a screen set while hidden
        // gets onShow later from showNotify.
        if (isShown() && currentScreen != null)
            currentScreen.onHide();
        currentScreen = screen;
        if (isShown() && currentScreen != null)
            currentScreen.onShow();
    }

    public final TextInputField getCurrentScreen()
    {
        return currentScreen;
    }

    private void addMessage(String text, boolean append) {
        if (messages == null)
            messages = new Vector();
        // With append set, the text is joined to the newest message, so "ab" followed by "c"
        // becomes "abc"; an empty list takes it as a new entry.
        if (!append || messages.size() <= 0) {
            messages.addElement(text);
        } else {
            text = messages.elementAt(messages.size() - 1) + text;
            messages.setElementAt(text, messages.size() - 1);
        }
        // The repaint waits for serviceRepaints except on Series3x devices.
        repaintScreen(!DeviceInfo.isSeries3x);
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Soft-key commands are replayed as a press and release: the left command becomes leftSoftKey,
        // any other command rightSoftKey.
        int key = c == leftCommand ? DeviceInfo.leftSoftKey : DeviceInfo.rightSoftKey;
        keyPressed(key);
        keyReleased(key);
    }

    /** Maps a key from a full keyboard to the character of the selected layout and shift state. */
    private int translateKey(int key) {
        // Key -50 only cycles the shift state; since -50 is below 32, it is then returned
        // unchanged.
        if (key == -50) {
            keyMapShift++;
            if (keyMapShift > 2)
                keyMapShift = 0;
            repaintScreen(false);
        }
        // Codes up to 32, which covers negative special keys and space, bypass the layout tables.
        if (key <= 32) {
            return key;
        }

        if (currentScreen != null) {
            if (currentScreen.readOnly && key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
                return key;
        }

        String[] map = Settings.keyboardLayout == 0 ? keyMap : keyMapAlt;
        int row = 0;
        // Rows are matched on their first character; an unmatched key returns -10000. For example,
        // with layout 1 and shift 1, 'q' matches "qaA\"" and gives 'A'.
        while (row < map.length && map[row].charAt(0) != key) {
            row++;
        }
        if (row >= map.length)
            return -10000;
        return map[row].charAt(keyMapShift + 1);
    }

    /** Maps a letter key to the digit or symbol printed on the same key for the given device models. */
    public static int toNumericKey(int key) {
        String pairs;
        switch (DeviceInfo.deviceModel) {
            case 184:
                pairs = "j#u*r1t2y3f4g5h6v7b8n9m0";
                break;
            case 185:
                pairs = "+#\u00f9*&1\u00e92\"3'4(5-6\u00e87)8\u00e79\u00e00";
                break;
            case 307:
                pairs = "e1r1t2y2u3i3d4f4g5h5j6k6x7c7v8b8n9m9 0";
                break;
            case 905:
                pairs = "q#a*w1e2r3s4d5f6z7x8c9";
                break;
            default:
                return key;
        }
        // The string is read in pairs, a letter and then its result; for model 184, 'r' maps to
        // '1'. Any key with no pair, or any other model, is returned as is.
        for (int idx = 0; idx < pairs.length(); idx += 2) {
            if (pairs.charAt(idx) == (char) key)
                return pairs.charAt(idx + 1);
        }
        return key;
    }

    public final boolean isShowingScreen(TextInputField target) {
        return isShown() && target == currentScreen;
    }

    public final boolean isTextScreen() {
        if (currentScreen == null)
            return false;
        return currentScreen instanceof Menu || currentScreen instanceof Dialog;
    }

    public final boolean isCurrentScreen(TextInputField target)
    {
        return target == currentScreen;
    }

    public final synchronized void setSoftKeyLabels(int leftKey, int rightKey)
    {
        String left = leftKey == 0 ? "" : MenuItem.getLabel(leftKey);
        String right = rightKey == 0 ? "" : MenuItem.getLabel(rightKey);
        String curLeft = leftCommand == null ? "" : leftCommand.getLabel();
        String curRight = rightCommand == null ? "" : rightCommand.getLabel();
        // A code of 0 means an empty label; the commands are rebuilt only when either label text
        // has changed.
        if (curLeft.equals(left) && curRight.equals(right))
            return;
        if (rightCommand != null)
            removeCommand(rightCommand);
        if (leftCommand != null)
            removeCommand(leftCommand);
        leftCommand = rightCommand = null;
        // This model always gets both commands, empty labels included, with the right one added
        // first.
        if (DeviceInfo.deviceModel == 901) {
            rightCommand = new Command(right, 1, 1);
            addCommand(rightCommand);
            leftCommand = new Command(left, 1, 1);
            addCommand(leftCommand);
            return;
        }
        // BlackBerry uses the MIDP BACK type (2) for the left label and OK (4) for the right; the
        // other paths use SCREEN (1) and add only labels that are not empty.
        if (DeviceInfo.isBlackBerry) {
            if (left.length() > 0) {
                leftCommand = new Command(left, 2, 1);
                addCommand(leftCommand);
            }
            if (right.length() > 0) {
                rightCommand = new Command(right, 4, 1);
                addCommand(rightCommand);
            }
            return;
        }
        if (left.length() > 0) {
            leftCommand = new Command(left, 1, 1);
            addCommand(leftCommand);
        }
        if (right.length() > 0) {
            rightCommand = new Command(right, 1, 1);
            addCommand(rightCommand);
        }
    }

    private void updateSize() {
        int w = getWidth();
        int h = getHeight();
        // The last size starts at 0 by 0, and onSizeChanged runs only on a real change, so the
        // repeated calls from showNotify and sizeChanged stay cheap.
        if (w == lastWidth && h == lastHeight)
            return;
        lastWidth = w;
        lastHeight = h;
        if (DeviceInfo.deviceModel == 185) {
            // On this model, a landscape shape turns on both the large layout and touch handling.
            DeviceInfo.useLargeLayout = w > h;
            DeviceInfo.hasTouch = w > h;
        }

        if (currentScreen != null) {
            currentScreen.onSizeChanged();
        }
    }

    public static void enableDebugKeys() {
        // Being static, this affects every instance: from then on keyPressed logs each key, except
        // handled view keys, instead of passing it on.
        debugKeys = true;
    }
}
