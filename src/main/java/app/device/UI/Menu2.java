/*
 * Builds a form screen from label and field items held in a fixed array, lays them out in rows,
 * draws them, and routes keys to the focused field. Each builder adds a label item with id -1 and
 * then the field item, whose kind is read everywhere as flags & 0x800F: 1 and 6 toggle, 3 edits
 * text, 4 cycles options, 5 is a label, 7 is a time and 8 is a number. The setters and getters
 * find the field by id, and show() must run after the fields are added and set, since it picks the
 * first focus, the soft keys and the editor. Soft-key commands go through onKey and other keys
 * through onKeyPressed, both ending in dispatchKey for the focused item, while paintContent
 * recomputes the layout and then draws.
 */
package app.device.UI;

import app.device.DeviceInfo;
import app.device.GameController;
import app.device.GuiResources;
import app.device.Strings;
import app.device.Util;
import javax.microedition.lcdui.Graphics;

public final class Menu2 extends TextInputField {

    /**
     * Slots 0 to itemCount - 1 hold items in insertion order, and that order is both the layout
     * order and the focus order.
     */
    protected MenuItem2[] items2;
    /**
     * -1 means nothing is focused yet; any other value indexes items2.
     */
    protected int focusIndex;
    private CommandListener2 listener;
    /**
     * Selects which command the right soft key sends: 15 when true, 4 when false.
     */
    private boolean backKeyEnabled;
    /**
     * Both fonts are null until the first paintContent, which sets them before any layout measures
     * with them.
     */
    protected TextFont itemFont;
    protected TextFont labelFont;
    protected int itemCount;

    public Menu2(String title, boolean showBackKey, CommandListener2 listener) {
        this.listener = listener;
        this.title = title;
        // Capacity is fixed at 32 items, so at most 16 label and field pairs fit.
        this.items2 = new MenuItem2[32];
        this.itemCount = 0;
        this.focusIndex = -1;
        this.backKeyEnabled = showBackKey;
    }

    public Menu2(int titleStringId, boolean showBackKey, CommandListener2 listener) {
        this(Strings.get(titleStringId), showBackKey, listener);
    }

    public final void addToggleField(int id, String label) {
        // 385 is 0x100 | 0x80 | 1: kind 1 toggle, placed against the right edge, and ending its
        // row.
        addItem(new MenuItem2(-1, label, 5));
        addItem(new MenuItem2(id, "", 385));
    }

    public final void addToggleField(int id) {
        addToggleField(id, Strings.get(id));
    }

    public final void addOptionField(int id, String label) {
        addItem(new MenuItem2(-1, label, 5));
        // 388 is 0x100 | 0x80 | 4: an option field placed against the right edge and ending its
        // row.
        addItem(new MenuItem2(id, "", 388));
    }

    public final void addInlineOptionField(int id, String label) {
        addItem(new MenuItem2(-1, label, 5));
        // Plain kind 4 without 0x100 or 0x80, so the field follows its label on the same row and
        // the row continues after it.
        addItem(new MenuItem2(id, "", 4));
    }

    public final void addTextField(int id, String label) {
        addItem(new MenuItem2(-1, label, 5));
        // 387 is 0x100 | 0x80 | 3: a text field placed against the right edge and ending its row.
        addItem(new MenuItem2(id, "", 387));
    }

    public final void addTextField(int id) {
        addTextField(id, Strings.get(id));
    }

    public final void addInlineTextField(int id, String label) {
        addItem(new MenuItem2(-1, label, 5));
        // Plain kind 3: a text field that stays inline after its label without breaking the row.
        addItem(new MenuItem2(id, "", 3));
    }

    private void addItem(MenuItem2 item) {
        // There is no capacity check, so a 33rd item throws ArrayIndexOutOfBoundsException.
        this.items2[this.itemCount++] = item;
    }

    public final void endRow() {
        if (this.itemCount > 0) {
            // 0x80: the next item starts a new row
            this.items2[this.itemCount - 1].flags |= 0x80;
        }
    }

    public final void addOnOffField(int id, String label) {
        addItem(new MenuItem2(-1, label, 5));
        // 390 is 0x100 | 0x80 | 6, an on/off toggle drawn like kind 1 through formatChoice.
        addItem(new MenuItem2(id, "", 390));
    }

    public final void addTextBlock(int id, String text) {
        // 133 is 0x80 | 5: a label that ends its row and keeps the given id, so findItem can reach
        // it while focus still skips it.
        addItem(new MenuItem2(id, text, 133));
    }

    private void addTimeField(int id, String label) {
        addItem(new MenuItem2(-1, label, 5));
        // 391 is 0x100 | 0x80 | 7, a time field shown as hh:mm.
        addItem(new MenuItem2(id, "", 391));
    }

    public final void addTimeField(int id) {
        addTimeField(id, Strings.get(id));
    }

    public final void addNumberField(int id, String label) {
        addItem(new MenuItem2(-1, label, 5));
        // 392 is 0x100 | 0x80 | 8, a numeric field stepped by keys.
        addItem(new MenuItem2(id, "", 392));
    }

    public final void addNumberField(int id) {
        addNumberField(id, Strings.get(id));
    }

    private void focusFirstField() {
        // Runs only while nothing is focused, so calling show() again keeps the current focus.
        if (this.focusIndex < 0 && this.itemCount > 0) {
            moveFocus(1, false);
        }
    }

    /**
     * 21, 15 and 4 are the primary and back commands set in updateSoftKeys and go to the
     * listener. Anything else goes to the focused field with key code -99999; the field handlers
     * read key categories only when action <= 0.
     */
    protected final void onKey(int command) {
        switch (command) {
            case 21:
            case 15:
            case 4:
                notifyListener(command);
                break;
            default:
                dispatchKey(-99999, command);
                break;
        }
    }

    /**
     * Wraps the command in a MenuItem, and any Throwable from the listener is swallowed so the
     * screen keeps running.
     */
    private void notifyListener(int command) {
        try {
            if (this.listener != null) {
                this.listener.onCommand(new MenuItem(command));
            }
        } catch (Throwable e) {
        }
    }

    private void toggleItem(MenuItem2 item, int keyCode, int action) {
        boolean apply = false;
        // Action 13 comes from a soft key through onKey; a real key press arrives with action 0
        // and toggles on key category 2 or 5.
        if (action == 13) {
            apply = true;
        } else if (action <= 0) {
            switch (getKeyCategory(keyCode)) {
                case 2:
                case 5:
                    apply = true;
                    break;
                default:
                    break;
            }
        }
        if (apply) {
            // Flips between 0 and 1, which holds because setChecked only stores 0 or 1.
            item.value = 1 - item.value;
            needsRepaint = true;
            refresh();
        }
    }

    private void advanceOption(MenuItem2 item, int action) {
        // Only action 13 advances the index, with wrap-around: with 3 options, index 2 becomes 3
        // and then resets to 0, showing options[0].
        if (action == 13 && item.options != null) {
            item.optionIndex++;
            if (item.optionIndex >= item.options.length) {
                item.optionIndex = 0;
            }
            item.text = item.options[item.optionIndex];
            needsRepaint = true;
            refresh();
        }
    }

    private void commitEdit(MenuItem2 item) {
        int value;
        String text = getText();
        // 0x1000: numeric field, rejects values outside its range
        if ((item.flags & 0x1000) != 0 && (value = Util.parseIntOrDefault(text, 0)) != item.clamp(value)) {
            item.applyText(item.text, false);
            return;
        }
        // item is items2[focusIndex] here, because onChanged passes the focused item.
        this.items2[this.focusIndex].text = text;
        refresh();
    }

    private void stepText(MenuItem2 item, int keyCode, int action) {
        int direction = 1;
        String prev = item.text;
        // Action 5 is the delete command that updateSoftKeys can put on the left soft key.
        if (action == 5) {
            deleteChar();
        } else if (action <= 0) {
            switch (getKeyCategory(keyCode)) {
                // Category 2 sets direction -1 and falls through into the category 5 step; nothing
                // changes while step is 0. stepTime and stepNumber use the same fall-through.
                case 2:
                    direction = -1;
                case 5:
                    if (item.step > 0) {
                        // Example: text "7", step 5 and key category 2 give 7 - 5 = 2, which is
                        // clamped and stored back as the string "2".
                        int val = Util.parseIntOrDefault(item.text, 0);
                        val += direction * item.step;
                        item.text = "" + item.clamp(val);
                        break;
                    }
                    break;
            }
        }
        // Repaints only when the text changed, so a step that clamp cancels at a bound causes no
        // redraw.
        if (!prev.equals(item.text)) {
            needsRepaint = true;
            refresh();
        }
    }

    private void stepTime(MenuItem2 item, int keyCode, int action) {
        int direction = 1;
        int prev = item.value;
        // The action != 5 test is already covered by action <= 0, so only key presses step the
        // time.
        if (action != 5 && action <= 0) {
            switch (getKeyCategory(keyCode)) {
                case 2:
                    direction = -1;
                case 5:
                    if (item.step > 0) {
                        item.value += direction * item.step;
                        item.value = item.clamp(item.value);
                        break;
                    }
                    break;
            }
        }
        if (prev != item.value) {
            needsRepaint = true;
            refresh();
        }
    }

    private void stepNumber(MenuItem2 item, int keyCode, int action) {
        int direction = 1;
        int prev = item.value;
        if (action <= 0) {
            switch (getKeyCategory(keyCode)) {
                case 2:
                    direction = -1;
                case 5:
                    if (item.step > 0) {
                        item.value += direction * item.step;
                        item.value = item.clamp(item.value);
                        break;
                    }
                    break;
            }
        }
        if (prev != item.value) {
            needsRepaint = true;
            refresh();
        }
    }

    public final void onChanged() {
        if (this.focusIndex >= 0) {
            // Only a focused text-kind item commits editor text; every other kind ignores the
            // change.
            switch (this.items2[this.focusIndex].flags & 0x800F) {
                case 3:
                    commitEdit(this.items2[this.focusIndex]);
                    break;
                default:
                    break;
            }
        }
    }

    public final void clearText(int id) {
        MenuItem2 item;
        if ((item = findItem(id)) == null) {
            return;
        }
        item.text = "";
        // No repaint is requested, so the cleared text shows on the next paint.
        item.caretPos = 0;
    }

    private void drawLabel(Graphics g, MenuItem2 item) {
        g.setColor(TextInputField.textColor);
        labelFont.drawString(g, item.text, item.itemX + 2, item.itemY + 3, 20);
    }

    private void drawItem(Graphics g, MenuItem2 item) {
        // The box is inset 2 px on each side of the layout cell.
        int x = item.itemX + 2;
        int y = item.itemY + 2;
        int w = item.itemWidth - 4;
        int h = item.itemHeight - 4;

        g.setColor(TextInputField.titleBgColor);
        g.fillRect(x, y, w - 1, h - 1);

        // A selected item gets an extra outer rectangle, and its inner border keeps titleFgColor
        // instead of cursorColor.
        if (item.selected) {
            g.setColor(TextInputField.titleFgColor);
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
        } else {
            g.setColor(TextInputField.cursorColor);
        }
        g.drawRect(x, y, w - 1, h - 1);

        g.setColor(TextInputField.cursorColor);
        if (item.displayText != null) {
            String text = item.displayText;
            int len = text.length();
            int dispLen = len;
            int startOff = 0;
            // pick the part of the text that fits the box, keeping the cursor visible
            if (item.caretPos > 0 && item.selected) {
                int w2 = 0;
                dispLen = item.caretPos;
                int ci;
                for (ci = item.caretPos - 1; ci >= 0; ci--) {
                    w2 += itemFont.charWidth(text.charAt(ci));
                    if (w2 >= w) {
                        break;
                    }
                }
                // ci is the char that overflowed, or -1 if all chars before the caret fit, so
                // startOff begins right after it.
                startOff = ci + 1;
                // Only when width is left over does the window extend past the caret, stopping
                // before the first char that would overflow.
                if (w2 < w) {
                    int ci2;
                    for (ci2 = dispLen; ci2 < len; ci2++) {
                        w2 += itemFont.charWidth(text.charAt(ci2));
                        if (w2 >= w) {
                            break;
                        }
                    }
                    dispLen = ci2;
                }
            } else {
                int w2 = 0;
                int ci2;
                for (ci2 = 0; ci2 < len; ci2++) {
                    w2 += itemFont.charWidth(text.charAt(ci2));
                    if (w2 >= w) {
                        break;
                    }
                }
                dispLen = ci2;
            }
            // selectionStart records the first char shown, which the caret drawing may need.
            item.selectionStart = startOff;
            itemFont.drawString(g, text.substring(startOff, dispLen), x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (item.selected) {
            drawCaret(g, itemFont, x, y, h);
            // The popup char is drawn above the box, one item height up from its inner top.
            drawPopupChar(g, x + w - 2, y - item.itemHeight + 4);
        }
    }

    public final boolean isChecked(int id) {
        MenuItem2 item;
        if ((item = findItem(id)) == null) {
            return false;
        }
        // Any nonzero value counts as checked.
        if (item.value != 0) {
            return true;
        }
        return false;
    }

    public final int getOptionIndex(int id) {
        MenuItem2 item;
        if ((item = findItem(id)) == null) {
            return -1;
        }
        return item.optionIndex;
    }

    public final String getTextOrNull(int id) {
        MenuItem2 item;
        if ((item = findItem(id)) == null) {
            return null;
        }
        return item.text;
    }

    public final int getTextAsInt(int id) {
        MenuItem2 item;
        if ((item = findItem(id)) == null) {
            return 0;
        }
        // The stored text is parsed (0 if unparsable) and then clamped, so the result is inside
        // the field's range even if the text is not.
        return item.clamp(Util.parseIntOrDefault(item.text, 0));
    }

    public final String getText(int id) {
        MenuItem2 item;
        if ((item = findItem(id)) == null) {
            return "";
        }
        return item.text;
    }

    public final MenuItem2 findItem(int id) {
        // Linear scan returning the first match; a duplicate id hides later items, and labels
        // share id -1.
        for (int i = 0; i < this.itemCount; i++) {
            if (this.items2[i].itemId == id) {
                return this.items2[i];
            }
        }
        return null;
    }

    public final int getValue(int id) {
        MenuItem2 item;
        if ((item = findItem(id)) == null) {
            return 0;
        }
        // Values are clamped on read as well as when they are stored.
        return item.clamp(item.value);
    }

    protected final void onKeyPressed(int keyCode, boolean longPress) {
        // handleKey gets the key first; only keys it does not consume move focus (category 1 back,
        // 6 forward) or go to the field with action 0.
        if (handleKey(keyCode, longPress)) {
            return;
        }
        switch (getKeyCategory(keyCode)) {
            case 1:
                moveFocus(-1, false);
                break;
            case 6:
                moveFocus(1, false);
                break;
            default:
                dispatchKey(keyCode, 0);
                break;
        }
    }

    private void syncDisplayText(MenuItem2 item) {
        item.displayText = item.text;
        measureItem(item);
    }

    // hint < 0 lays out all items; otherwise only remeasures that item and relayouts all if its size changed
    private void layoutItems(int hint) {
        int rowX = this.contentX;
        int rowY = this.contentY;
        int maxLineW = this.contentWidth;
        int rightEdge = this.contentX + this.contentWidth;
        int rowHeight = 0;
        for (int i = 0; i < this.itemCount; i++) {
            // With hint >= 0 every item except the hint one is skipped, so the other items keep
            // the positions from the last full layout.
            if (hint < 0 || i == hint) {
                MenuItem2 item = this.items2[i];
                int prevW = item.itemWidth;
                int oldH = item.itemHeight;
                switch (item.flags & 0x800F) {
                    case 1:
                    case 6:
                        formatChoice(item);
                        break;
                    case 3:
                    case 4:
                        syncDisplayText(item);
                        break;
                    case 5:
                        measureLabel(item);
                        break;
                    case 7:
                        formatTime(item);
                        break;
                    case 8:
                        formatNumber(item);
                        break;
                    default:
                        break;
                }
                if (hint < 0) {
                    // An item is never wider than the content area.
                    if (item.itemWidth > maxLineW) {
                        item.itemWidth = maxLineW;
                    }
                    // An item that would run past the right edge, or has flag 0x100, is moved so
                    // it ends at the right edge on the current row. Example: content 0 to 100, a
                    // 40 px label at x 0 and a 30 px toggle placed at x 70.
                    if (rowX + item.itemWidth > rightEdge || (item.flags & 0x100) != 0) {
                        rowX = rightEdge - item.itemWidth;
                    }
                    item.itemX = rowX;
                    item.itemY = rowY;
                    if (rowHeight < item.itemHeight) {
                        rowHeight = item.itemHeight;
                    }
                    // A row ends only after an item with 0x80; the next row starts lower by the
                    // height of that row's tallest item.
                    if ((item.flags & 0x80) != 0) {
                        rowX = this.contentX;
                        rowY += rowHeight;
                        rowHeight = 0;
                    } else {
                        rowX += item.itemWidth;
                    }
                } else if (hint >= 0 && (prevW != item.itemWidth || oldH != item.itemHeight)) {
                    layoutItems(-1);
                    return;
                } else {
                    return;
                }
            }
        }
    }

    private void formatChoice(MenuItem2 item) {
        // value 0 shows string 214 and any other value shows string 215.
        item.displayText = Strings.get(item.value == 0 ? 214 : 215);
        measureItem(item);
    }

    private void measureLabel(MenuItem2 item) {
        item.itemWidth = labelFont.stringWidth(item.text) + 4;
        // Labels are measured with labelFont and padded by 4 px in width and 6 px in height.
        item.itemHeight = labelFont.getLineHeight() + 6;
    }

    private void formatTime(MenuItem2 item) {
        // value counts minutes: 605 gives 10 and 5, shown as "10:05".
        int hours = item.value / 60;
        int mins = item.value % 60;
        String h = Util.formatZeroPadded(hours, 2, 0);
        String m = Util.formatZeroPadded(mins, 2, 0);
        item.displayText = h + ":" + m;
        measureItem(item);
    }

    private void formatNumber(MenuItem2 item) {
        item.displayText = "" + item.value;
        measureItem(item);
    }

    private void measureItem(MenuItem2 item) {
        int h = itemFont.getLineHeight();
        int w = itemFont.stringWidth(item.displayText);
        // Width is at least charPadding widths of "0". Example: "0" at 6 px and charPadding 4 give
        // 24, so the item is 34 wide and getLineHeight() + 7 high.
        int minW = itemFont.stringWidth("0") * item.charPadding;
        if (w < minW) {
            w = minW;
        }
        item.itemWidth = w + 10;
        item.itemHeight = h + 7;
    }

    private void moveFocus(int direction, boolean skipLabels) {
        if (this.itemCount <= 0) {
            return;
        }
        int newIdx = this.focusIndex;
        int scanIdx = newIdx;
        for (int i = 0; i < this.itemCount; i++) {
            // When skipLabels is true, the scan keeps going until it crosses a row-ending item
            // (0x80), so focus jumps a row. Moving forward it tests the item being left, and
            // moving back the item reached.
            if (skipLabels && direction > 0) {
                skipLabels &= (this.items2[scanIdx].flags & 0x80) == 0;
            }
            scanIdx += direction;
            if (scanIdx < 0) {
                scanIdx = this.itemCount - 1;
            }
            if (scanIdx >= this.itemCount) {
                scanIdx = 0;
            }
            if (skipLabels && direction < 0) {
                skipLabels &= (this.items2[scanIdx].flags & 0x80) == 0;
            }
            // Labels (kind 5) are never focused. If no other item is found within itemCount steps,
            // focus stays where it was.
            if (!skipLabels && (this.items2[scanIdx].flags & 0x800F) != 5) {
                newIdx = scanIdx;
                break;
            }
        }
        this.focusIndex = newIdx;
        for (int i2 = 0; i2 < this.itemCount; i2++) {
            // Exactly one item, the focused one, is marked selected; with focusIndex still -1 none
            // are.
            this.items2[i2].selected = i2 == newIdx;
        }
        // Soft keys and the editor depend on the newly focused kind, so both are refreshed before
        // repainting.
        updateSoftKeys();
        attachEditor();
        needsRepaint = true;
        refresh();
    }

    protected final void paintContent(Graphics g) {
        paintFrame(g);
        // Fonts are fetched before layout because measureItem and measureLabel read them.
        this.itemFont = GuiResources.getStyle(23);
        this.labelFont = GuiResources.getStyle(22);
        // A full repaint lays out every item; otherwise only the focused item is remeasured.
        layoutItems(needsRepaint ? -1 : this.focusIndex);
        for (int i = 0; i < this.itemCount; i++) {
            MenuItem2 item = this.items2[i];
            // On a caret-blink redraw only the selected item is drawn, unless a full repaint is
            // pending.
            if (!caretBlink || item.selected || needsRepaint) {
                switch (item.flags & 0x800F) {
                    case 5:
                        drawLabel(g, item);
                        break;
                    default:
                        drawItem(g, item);
                        break;
                }
            }
        }
        caretBlink = false;
    }

    private void dispatchKey(int keyCode, int action) {
        if (this.focusIndex >= 0) {
            // Items of kind 5 or of unknown kinds ignore keys, as do keys arriving while nothing
            // is focused.
            switch (this.items2[this.focusIndex].flags & 0x800F) {
                case 1:
                case 6:
                    toggleItem(this.items2[this.focusIndex], keyCode, action);
                    return;
                case 3:
                    stepText(this.items2[this.focusIndex], keyCode, action);
                    return;
                case 4:
                    advanceOption(this.items2[this.focusIndex], action);
                    return;
                case 7:
                    stepTime(this.items2[this.focusIndex], keyCode, action);
                    return;
                case 8:
                    stepNumber(this.items2[this.focusIndex], keyCode, action);
                    return;
            }
        }
    }

    public final void setChecked(int id, boolean on) {
        MenuItem2 item;
        if ((item = findItem(id)) == null) {
            return;
        }
        // true and false are stored as 1 and 0, the only values toggleItem flips correctly.
        item.value = on ? 1 : 0;
    }

    public final void setOptions(int id, String[] values, String displayText) {
        MenuItem2 item;
        if ((item = findItem(id)) == null) {
            return;
        }
        item.setOptions(values, displayText);
    }

    public final void setNumberRange(int id, int value, int min, int max, int step) {
        MenuItem2 item;
        if ((item = findItem(id)) == null) {
            return;
        }
        // 0x3000 sets the numeric flag 0x1000 plus 0x2000, which stays only when step > 0.
        // The range is set before clamping so the value fits it.
        item.flags |= 0x3000;
        if (step > 0) {
            item.flags |= 0x2000;
        } else {
            item.flags &= ~0x2000;
        }
        item.setRange(min, max, step);
        value = item.clamp(value);
        item.text = "" + value;
        item.caretPos = item.text.length();
        // number of decimal digits needed for max
        int limit = 10;
        int digits = 1;
        while (max >= limit) {
            digits++;
            limit *= 10;
        }
        item.setLimits(digits, digits);
    }

    public final void setText(int id, String text, int widthChars, int maxLength) {
        MenuItem2 item;
        if ((item = findItem(id)) == null) {
            return;
        }
        // Clearing 0x3000 turns a field previously set by setNumberRange back into plain text, so
        // commitEdit stops range-checking it.
        item.flags &= ~0x3000;
        if (text == null) {
            text = "";
        }
        item.text = text;
        item.caretPos = item.text.length();
        item.setLimits(widthChars, maxLength);
    }

    public final void setTime(int id, int value, int step) {
        MenuItem2 item;
        if ((item = findItem(id)) == null) {
            return;
        }
        // minutes of the day, 00:00 to 23:59
        item.setRange(0, 1439, step);
        // Out-of-range values are clamped into 0 to 1439, and the field is sized for 5 characters
        // (hh:mm).
        item.value = item.clamp(value);
        item.setLimits(5, 5);
    }

    public final void setNumber(int id, int value, int minVal, int maxVal, int inc) {
        MenuItem2 item;
        if ((item = findItem(id)) == null) {
            return;
        }
        item.setRange(minVal, maxVal, inc);
        // Only the range and value change, not the flags, so this suits number-kind (8) items.
        item.value = item.clamp(value);
    }

    public final void show() {
        // focusFirstField must run first, because updateSoftKeys and attachEditor both read
        // focusIndex.
        focusFirstField();
        updateSoftKeys();
        attachEditor();
        GameController.setScreen(this);
    }

    private void updateSoftKeys() {
        // Defaults: primary command 21 on the left, nothing in the center, and the back or exit
        // command on the right.
        leftAction = 21;

        centerAction = 0;
        if (this.backKeyEnabled) {
            rightAction = 15;
        } else {
            rightAction = 4;
        }

        if (this.focusIndex > 0) {
            switch (this.items2[this.focusIndex].flags & 0x800F) {
                case 3:
                    // A text field puts delete (5) on the left soft key only when the device has
                    // no clear key, no touch and no compact layout.
                    if (DeviceInfo.clearKey == -99999 && !DeviceInfo.hasTouch && !DeviceInfo.useCompactLayout) {
                        leftAction = 5;
                    }
                    break;
                case 4:
                    if (DeviceInfo.clearKey == -99999) {
                        leftAction = 13;
                    } else {
                        centerAction = 13;
                    }
                    break;
            }
        }

        // When the left key carries a field action, the primary command 21 moves to the center
        // key. When the center already holds 13, left stays 21 and the center is not replaced.
        if (leftAction != 21) {
            centerAction = 21;
        }
    }

    private void attachEditor() {
        MenuItem2 item2 = null;
        // Only a focused text-kind item gets the editor, loaded with its current text; numeric
        // fields also have lastValue reset.
        if (this.focusIndex > 0) {
            switch (this.items2[this.focusIndex].flags & 0x800F) {
                case 3:
                    MenuItem2 item3 = this.items2[this.focusIndex];
                    item3.applyText(item3.text, false);
                    if ((item3.flags & 0x1000) != 0) {
                        item3.lastValue = -2147483647;
                    }
                    item2 = item3;
                    break;
            }
        }
        // Passing null detaches the editor when focus is not on a text field.
        setEditor(item2);
    }

}
