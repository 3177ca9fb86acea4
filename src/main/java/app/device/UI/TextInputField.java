/*
 * Provides a base screen that lays out a content area with a title, soft-key labels and a
 * scrollbar, routes key and pointer input, and edits text in an attached MenuItem2 field. Plain
 * keys go through keyAction to list navigation, system keys and soft-key actions before reaching
 * onKeyPressed. Editing keys enter through handleKey, which picks dictionary candidate handling,
 * plain touch insertion or multi-tap. Pointer presses are mapped by hitTest to numbered zones,
 * held in pressedZone and hoverZone, and acted on at pointerReleased. paintAll refreshes the
 * shared colour scheme and then draws the subclass content, the overlays and the candidate bar,
 * while the caret, multi-tap and scroll-repeat timers are scheduled with this object as listener
 * and told apart in onTimer.
 */
package app.device.UI;

import app.device.DeviceInfo;
import app.device.Dictionary;
import app.device.GameController;
import app.device.GuiResources;
import app.device.Settings;
import app.device.Strings;
import app.device.ThrottledTimerTask;
import app.device.TimerListener;
import app.device.Util;
import app.device.SCR.MainMenuScreen;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses customise it by overriding the hook methods that are empty or minimal here, such as
 * paintContent, onKey, onClick, onScrollChanged, onCursorMoved, onChanged and prepareMenu, and by
 * setting the action ids, title, menu and editor fields that the drawing and hit-test code read.
 */
public class TextInputField implements CommandListener2, TimerListener {
   /**
    * These colour fields are shared by every instance, and updateColors reassigns all of them
    * whenever the scheme chosen from Feedback.isNight() changes; selectColorScheme copies a few of
    * them into per-instance fields.
    */
   public static int bgColorNormal;
   public static int bgColorHighlight;
   public static int textColorDim;
   public static int titleBgColor;
   public static int titleFgColor;
   public static int cursorColor;
   public static int borderColorAlt;
   public static int lineColorNormal;
   public static int lineColorHighlight;
   public static int suggestionBgColor;
   public static int softkeyBgColor;
   public static int keyBgColor;
   public static int selectionColor;
   public static int keyFgColor;
   public static int panelColor;
   public static int accentColor;
   public static int shadowColor;
   public static int gridColor;
   public static int highlightTextColor;
   public static int iconColor;
   public static int iconColorAlt;
   public static int arrowColor;
   public static int labelColor;
   public static int labelColorBright;
   public static int textColor;
   public static int textColorAlt;
   public static int disabledColor;
   public static int activeColor;
   public static int focusColor;
   public static int schemeTextColor;
   /**
    * Holds the scheme last applied by updateColors, 1 or 2. It starts at 0, so the first
    * updateColors call always assigns every colour.
    */
   public static int colorSchemeId;
   // '\b' is the clear key, '\uffff' opens the input mode menu
   private static final String[] keyLabels = new String[]{"1", "2abc", "3def", "\b", "4ghi", "5jkl", "6mno", null, "7pqrs", "8tuv", "9wxyz", null, "*", "0", "#", "\uffff"};
   /**
    * The field being edited. It is null when the screen has no editor, and then handleKey,
    * deleteChar and the caret and popup drawing do nothing.
    */
   public MenuItem2 editor;
   /**
    * Set by startScroll and passed to onCursorMoved on each repeat tick. startScrollRepeat sets it
    * to 0, so only scrollStep applies during that kind of repeat.
    */
   private int scrollDirection;
   /**
    * Amount added to scrollPos on each repeat tick: 1 or -1 for the arrow zones and 5 or -5 for
    * the track zones.
    */
   private int scrollStep;
   /**
    * Serves both scroll modes. It is created at most once while a press is held and is cancelled
    * by cancelRepeatTimer on release or on any key action.
    */
   private Timer repeatTimer;
   /**
    * Height reserved for the soft-key row. It is 0 when no left, right or centre action is set,
    * otherwise the style-20 font height plus one; hitSoftkey treats 0 as having no soft-key area.
    */
   protected int softkeyHeight;
   protected String leftLabel;
   protected String centerLabel;
   protected String rightLabel;
   /**
    * Pixel widths of the labels in font style 20, or 0 when a label is absent; hitSoftkey uses
    * them as the touch targets.
    */
   protected int leftLabelWidth;
   protected int centerLabelWidth;
   protected int rightLabelWidth;
   /**
    * When true, paintAll redraws the whole screen even while candidates are showing. It is reset
    * after every paint.
    */
   public boolean needsRepaint = true;
   /**
    * fillColor, backgroundColor and textFillColor are chosen by selectColorScheme from the shared
    * colours, according to disabled.
    */
   protected int fillColor;
   protected int backgroundColor;
   protected int textFillColor;
   /**
    * Current input mode id, shared by all instances. It indexes Dictionary.keyTable as inputMode -
    * 1. Mode 1 inserts characters without letter cycling, and mode 8 uses dictionary matching.
    */
   private static int inputMode;
   /**
    * Caret blink phase. Each caret timer tick advances it through 0, 1 and 2 and back to 0, and
    * drawCaret shows the caret only in phases 0 and 1.
    */
   private int idleCounter;
   /**
    * Repeats every 500 ms while an editor is set and the screen is shown.
    */
   private Timer caretTimer;
   public boolean caretBlink;
   /**
    * Action run through onKey when the fire key, a line feed or a carriage return is pressed; 0
    * means none.
    */
   protected int fireAction;
   public boolean readOnly;
   protected boolean disabled;
   /**
    * Input-mode menu, built on first use and kept for all instances.
    */
   public static Menu optionsMenu;
   /**
    * cellWidth, cellHeight, gridX and gridY are written by drawKeyGrid and read by hitGrid. While
    * cellWidth or cellHeight is still 0, the grid cannot be hit.
    */
   protected int cellWidth;
   protected int cellHeight;
   protected int gridX;
   protected int gridY;
   /**
    * Written by drawGridToggle. A width of 0 disables hitGridToggle.
    */
   protected int gridToggleWidth;
   protected int gridToggleX;
   protected int gridToggleY;
   /**
    * Index from 0 to 15 into keyLabels of the grid cell under the pointer. It becomes -1 after a
    * grid key is pressed or the grid is toggled.
    */
   protected int selectedKey;
   /**
    * Action ids for the soft keys. A value of 0 means no action, no label and no soft-key hit
    * zone.
    */
   protected int leftAction;
   protected int centerAction;
   /**
    * Zone from hitTest, recorded by the first pointerPressed of a gesture and cleared by
    * pointerReleased. The drawing code uses it to show which scrollbar part is held.
    */
   protected int pressedZone;
   /**
    * Zone currently under the pointer, or 0 once the pointer has left the pressed zone.
    * pointerReleased fires an action only when it still equals pressedZone.
    */
   protected int hoverZone;
   /**
    * Offset from the thumb top to the touch point, so that dragging keeps the thumb where it was
    * grabbed.
    */
   protected int dragStartY;
   /**
    * Thumb top set during a drag. While zone 3 is pressed, drawScrollbar draws the thumb here
    * instead of computing it from scrollPos.
    */
   protected int thumbPos;
   protected int rightAction;
   protected int thumbLength;
   protected int thumbY;
   protected int trackHeight;
   protected int trackX;
   protected int trackY;
   /**
    * scrollMax and scrollPos are copied from the last drawScrollbar call. A scrollMax of 0 or less
    * hides the scrollbar and disables its hit zones.
    */
   protected int scrollMax;
   protected int scrollPos;
   /**
    * Whether the 4 by 4 key grid is shown. The field is static, so toggling it affects every
    * screen.
    */
   protected static boolean showGrid;
   protected boolean focused = true;
   /**
    * Content rectangle set by the layout methods. hitTest treats a zero width or height as content
    * everywhere.
    */
   protected int contentHeight;
   protected int contentOffsetY;
   protected int contentWidth;
   protected int contentX;
   protected int contentY;
   /**
    * Lines added by addLine and drawn by drawItems. When the list is non-null, the UP and DOWN
    * keys scroll it through itemScroll.
    */
   protected Vector items;
   protected int itemScroll;
   protected int titleHeight;
   protected String title;
   /**
    * Title colour used instead of textColor when it is 0 or more; -1 means textColor is used.
    */
   protected int titleColorOverride = -1;
   /**
    * Digit 0 to 9 of the key currently cycling in multi-tap, or -1 when no character is pending.
    * While it is set, the popup is drawn and another press of the same key replaces the last
    * character.
    */
   private int pendingKeyIndex = -1;
   /**
    * Position, within the pending key's letters, of the character now shown.
    */
   private int multiTapIndex = 0;
   /**
    * The multi-tap timeout. onTimer compares timers by identity, so clearing or replacing this
    * field makes an earlier timer's firing do nothing.
    */
   private Timer multiTapTimer;
   public Menu menu;
   /**
    * visibleCount cells of the current page are shown, starting at bar column visibleStart.
    * visibleCursor is the selected cell, counted from visibleStart.
    */
   private int visibleCount;
   private int visibleStart;
   private int visibleCursor;
   /**
    * Width of one candidate cell in pixels, computed in addDictionaryKey.
    */
   private int cellSpacing;
   /**
    * Set once addDictionaryKey has allocated the static dictionary buffers below.
    */
   private static boolean initialized;
   /**
    * Number of words that the last Dictionary.match placed in suggestions.
    */
   private int suggestionCount;
   /**
    * Per-word flags from Dictionary.match. A nonzero flag draws an asterisk beside the word.
    */
   private static int[] suggestionFlags;
   private static String[] suggestions;
   /**
    * Index of the word whose characters fill the candidate bar.
    */
   private int suggestionIndex;
   private boolean suggestionsVisible;
   /**
    * There are pageCount pages of columns characters each, and pageIndex is the page shown.
    */
   private int pageCount;
   private int pageIndex;
   private int columns;
   /**
    * Keys typed since the candidate list opened, one char per key code. It is emptied when a new
    * sequence starts.
    */
   private static StringBuffer keySequence;
   /**
    * Number of characters loaded into chars for the current word. It grows as later pages are
    * requested.
    */
   private int charCount;
   /**
    * Candidate characters for the selected word: 1024 slots shared by all instances.
    */
   private static char[] chars;
   /**
    * Guards commitDigit. The next multi-tap or dictionary key clears it.
    */
   private boolean digitCommitted;

   /**
    * Creates the list on first use. On screens that never add a line, items stays null and the
    * navigation keys stay unhandled.
    */
   public final void addLine(String line) {
      if (this.items == null) {
         this.items = new Vector();
      }

      this.items.addElement(line);
      this.requestRepaint();
   }

   public boolean hasPendingAction() {
      return false;
   }

   protected final boolean isSoftKeyEvent(int keyCode) {
      // The two soft keys, and the LEFT or RIGHT game actions, close the screen.
      if (keyCode != DeviceInfo.leftSoftKey && keyCode != DeviceInfo.rightSoftKey && getKeyCategory(keyCode) != 2 && getKeyCategory(keyCode) != 5) {
         return false;
      } else {
         GameController.popScreen();
         return true;
      }
   }

   /**
    * Default action handler. Only action 27, the Escape fallback from handleSystemKey, pops the
    * screen; subclasses override it for their soft-key and menu action ids.
    */
   protected void onKey(int action) {
      if (action == 27) {
         GameController.popScreen();
      }

   }

   /**
    * Recomputes the title and soft-key row heights, and the label texts and widths, from the
    * action ids. Call it before a layout method, since those read softkeyHeight and titleHeight.
    */
   public final void updateLabels() {
      TextFont font = GuiResources.getStyle(20);
      int softkeys = this.leftAction == 0 && this.rightAction == 0 && this.centerAction == 0 ? 0 : font.getHeight() + 1;
      int titleHeight = this.title == null ? 0 : font.getHeight();
      // Large layouts on screens that are not large reserve a title row even without a title; that
      // row is where drawSoftkeysCorners draws the right label.
      if (DeviceInfo.useLargeLayout && !DeviceInfo.isLargeScreen && titleHeight == 0) {
         titleHeight = font.getHeight();
      }

      this.softkeyHeight = softkeys;
      this.titleHeight = titleHeight;
      // The widths below feed hitSoftkey.
      this.leftLabel = this.leftAction == 0 ? null : MenuItem.getLabel(this.leftAction);
      this.rightLabel = this.rightAction == 0 ? null : MenuItem.getLabel(this.rightAction);
      this.centerLabel = this.centerAction == 0 ? null : MenuItem.getLabel(this.centerAction);
      this.leftLabelWidth = this.leftLabel == null ? 0 : font.stringWidth(this.leftLabel);
      this.rightLabelWidth = this.rightLabel == null ? 0 : font.stringWidth(this.rightLabel);
      this.centerLabelWidth = this.centerLabel == null ? 0 : font.stringWidth(this.centerLabel);
   }

   /**
    * Uses the whole screen as content and places the scrollbar track at its right edge, one track
    * width plus one pixel in from the edge.
    */
   public final void layoutFullScreen() {
      this.contentWidth = getScreenWidth();
      this.contentHeight = getScreenHeight();
      this.contentX = 0;
      this.contentY = 0;
      this.contentOffsetY = this.contentHeight;
      this.trackX = this.contentX + this.contentWidth - GuiResources.tileHeightB - 1;
      this.trackY = this.contentY;
      this.trackHeight = this.contentHeight;
   }

   /**
    * On large screens the content takes the left half at full height, and drawSoftkeysPlain uses
    * the right half. Otherwise the title and soft-key rows are cut off, except that emulated
    * devices get the soft-key height back because their labels are not drawn. Example: a 240x320
    * screen with 18-pixel rows gives contentY 18 and contentHeight 284.
    */
   public final void layoutContent() {
      int width = getScreenWidth();
      int height = getScreenHeight();
      this.contentWidth = width;
      this.contentHeight = height;
      this.contentX = 0;
      this.contentY = 0;
      this.contentOffsetY = this.contentHeight;
      if (DeviceInfo.isLargeScreen) {
         this.contentWidth = width / 2;
      } else {
         this.contentHeight -= this.softkeyHeight + this.titleHeight;
         this.contentY += this.titleHeight;
         if (DeviceInfo.isEmulated) {
            this.contentHeight += this.softkeyHeight;
         }
      }

      this.trackX = this.contentX + this.contentWidth - GuiResources.tileHeightB - 1;
      this.trackY = this.contentY;
      this.trackHeight = this.contentHeight;
   }

   /**
    * Works like layoutContent, but first insets the content by tileSpan on every side for the
    * rounded panel that drawRoundPanel draws tileWidth outside this rectangle. The scrollbar track
    * then lies inside the panel's right edge and spans the panel's full height. Example: a
    * 240-wide screen with tileSpan 8 gives contentX 8 and contentWidth 224.
    */
   public final void layoutBordered() {
      int width = getScreenWidth();
      int height = getScreenHeight();
      this.contentWidth = width - 2 * GuiResources.tileSpan;
      this.contentHeight = height - 2 * GuiResources.tileSpan;
      this.contentX = GuiResources.tileSpan;
      this.contentY = GuiResources.tileSpan;
      this.contentOffsetY = this.contentHeight;
      if (DeviceInfo.isLargeScreen) {
         this.contentWidth = width / 2;
      } else {
         this.contentHeight -= this.softkeyHeight + this.titleHeight;
         this.contentY += this.titleHeight;
         if (DeviceInfo.isEmulated) {
            this.contentHeight += this.softkeyHeight;
         }
      }

      this.trackX = this.contentX + this.contentWidth + GuiResources.tileWidth - GuiResources.tileHeightB;
      this.trackY = this.contentY - GuiResources.tileWidth;
      this.trackHeight = this.contentHeight + GuiResources.tileWidth * 2;
   }

   /**
    * Nulling the field lets startScroll and startScrollRepeat create a fresh timer on the next
    * press.
    */
   private void cancelRepeatTimer() {
      if (this.repeatTimer != null) {
         this.repeatTimer.cancel();
         this.repeatTimer = null;
      }

   }

   /**
    * Hook called through resetAndNotify after every edit of the buffer; it is empty here.
    */
   public void onChanged() {
   }

   /**
    * Restarting the blink phase at 0 keeps the caret visible right after an edit.
    */
   private void resetAndNotify() {
      this.idleCounter = 0;
      this.onChanged();
   }

   public final void commitEditor() {
      if (this.editor != null) {
         this.editor.commit();
      }

   }

   /**
    * Entry point for commands from menus and from invokeCommand. Only input-mode commands are
    * handled here; anything else is ignored unless a subclass overrides this method.
    */
   public void handleCommand(MenuItem item) {
      this.handleCommandInternal(item);
   }

   public final void invokeCommand(int commandId) {
      this.handleCommand(new MenuItem(commandId));
   }

   // Commands 9800 + n select input mode n
   private boolean handleCommandInternal(MenuItem item) {
      // Example: command 9808 sets inputMode 8. When the top bit of editor.mode is clear, the
      // choice is also stored. An editor with mode 0 follows the saved default, so the default is
      // changed and saved; any other editor keeps the new mode itself. With the top bit set, only
      // the shared inputMode changes.
      if (item.id >= 9800 && item.id <= 9820) {
         if (this.editor == null) {
            return false;
         } else {
            inputMode = item.id - 9800;
            if ((this.editor.mode & -2147483648) == 0) {
               if (this.editor.mode == 0) {
                  Settings.defaultInputMode = inputMode;
                  Settings.save();
               } else {
                  this.editor.mode = inputMode;
               }
            }

            // Dropping any pending multi-tap character and any open candidate list stops them from
            // being read under the new mode.
            this.resetInput();
            this.requestRepaint();
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Inserts chars[index] at the caret and closes the candidate list. Indexes outside the loaded
    * characters are ignored, which covers empty cells.
    */
   private void insertCandidate(int index) {
      if (index < 0 || index >= this.charCount) {
         return;
      }

      this.editor.buffer.insert(this.editor.caretPos, chars[index]);
      ++this.editor.caretPos;
      this.hideSuggestions();
      this.resetAndNotify();
   }

   /**
    * The selected cell's character index is pageIndex * columns + visibleCursor, the same index
    * drawSuggestions highlights. Example: 7 columns, page 1 and cursor 3 give chars[10].
    */
   private boolean insertSelectedCandidate() {
      this.insertCandidate(this.pageIndex * this.columns + this.visibleCursor);
      return true;
   }

   /**
    * Removes the last typed key and rematches the shorter sequence. An empty sequence closes the
    * list, and a sequence with no matches closes it with a beep.
    */
   private void backspaceSuggestion() {
      int length = keySequence.length();
      if (length > 0) {
         keySequence.setLength(--length);
      }

      if (length <= 0) {
         this.hideSuggestions();
      } else {
         if (!this.fillSuggestions()) {
            this.hideSuggestions();
            Util.beep();
         }

      }
   }

   /**
    * While candidates show, backspace edits the key sequence instead of the text. Otherwise the
    * character before the caret is removed and the caret moves back; with the caret at 0, the
    * first character is removed. Any pending multi-tap state is dropped.
    */
   public final void deleteChar() {
      if (this.editor != null) {
         if (this.suggestionsVisible) {
            this.backspaceSuggestion();
         } else {
            if (this.editor.buffer.length() > 0) {
               if (this.editor.caretPos > 0) {
                  --this.editor.caretPos;
                  this.editor.buffer.deleteCharAt(this.editor.caretPos);
               } else {
                  this.editor.buffer.deleteCharAt(0);
               }

               this.pendingKeyIndex = -1;
               // Dropping the timer reference makes its later firing skip the multi-tap branch of
               // onTimer.
               this.multiTapTimer = null;
               this.resetAndNotify();
            }

         }
      }
   }

   /**
    * Draws the field box with its text and caret. On high-res devices, a square button as tall as
    * the field sits at the right end; it matches zone 12 in hitEditor, which opens EditorPicker.
    * The multi-tap popup is drawn just above the field's right end.
    */
   public final void drawEditor(Graphics g, TextFont font, MenuItem2 field) {
      Util.fillAndFrameRect(g, titleBgColor, cursorColor, field.itemX, field.itemY, field.itemWidth, field.itemHeight);
      g.setColor(cursorColor);
      font.drawString(g, this.editor.buffer.toString(), field.itemX + 3, field.itemY + 2, 20);
      if (DeviceInfo.isHighRes) {
         int size = field.itemHeight;
         int buttonX = field.itemX + field.itemWidth - size;
         int buttonY = field.itemY;
         int buttonColor = this.hoverZone == 12 ? activeColor : this.fillColor;
         Util.fillAndFrameRect(g, buttonColor, textColor, buttonX, buttonY, size, size);
         Image icon;
         if ((icon = GuiResources.getImage10()) != null) {
            g.drawImage(icon, buttonX + size / 2, buttonY + size / 2, 3);
         }
      }

      this.drawCaret(g, font, field.itemX, field.itemY, field.itemHeight);
      this.drawPopupChar(g, field.itemX + field.itemWidth - 2, field.itemY - GuiResources.tileWidth - 4);
   }

   /**
    * Draws a triangle in the top-right corner on Series310 devices. hitMenuCorner tests the same
    * corner, and a tap there goes to GameController.showHome.
    */
   public final void drawMenuCorner(Graphics g) {
      if (!DeviceInfo.isSeries310) {
         return;
      } else {
         int width = getScreenWidth();
         g.setColor(this.hoverZone == 13 ? activeColor : this.fillColor);
         g.fillTriangle(width - GuiResources.tileHeightB, 0, width, 0, width, GuiResources.tileHeightB);
         g.setColor(textColor);
         g.drawLine(width - GuiResources.tileHeightB, 0, width, GuiResources.tileHeightB);
      }
   }

   /**
    * Draws the word list, centred in the area above a bar of candidate characters at the bottom of
    * the content. Each bar column shows its selecting digit on top and, when the column is within
    * the visible range, a character below. Arrows at the right show whether earlier or later pages
    * exist. Nothing is drawn while the list is hidden.
    */
   private void drawSuggestions(Graphics g) {
      if (!this.suggestionsVisible) {
         return;
      } else {
         TextFont font = GuiResources.getStyle(23);
         TextFont digitFont = GuiResources.getStyle(3);
         int lineHeight = font.getHeight();
         int digitHeight = digitFont.getHeight();
         int barWidth = this.contentWidth + GuiResources.tileWidth * 2;
         int barX = this.contentX - GuiResources.tileWidth;
         int barHeight = lineHeight + digitHeight + 8;
         int barY = this.contentY + this.contentHeight - barHeight;

         int maxWidth = 0;
         for(int i = 0; i < this.suggestionCount; ++i) {
            int width = font.stringWidth(suggestions[i]);
            if (maxWidth < width) {
               maxWidth = width;
            }
         }

         // The width leaves room for the widest word, an asterisk marker, and padding of tileWidth
         // on each side.
         int listWidth = maxWidth + (font.stringWidth(" * ") + GuiResources.tileWidth * 2);
         int listX = this.contentX + (this.contentWidth - listWidth) / 2;
         int listHeight = this.suggestionCount * lineHeight;
         // Centres the list vertically between the top of the content and the bar.
         int listY = this.contentY + (barY - this.contentY - listHeight) / 2;
         Util.fillAndFrameRect(g, keyBgColor, keyFgColor, listX, listY, listWidth, listHeight);

         for(int i = 0; i < this.suggestionCount; ++i) {
            int color;
            if (i == this.suggestionIndex) {
               Util.fillAndFrameRect(g, keyFgColor, -1, listX, listY, listWidth, lineHeight);
               color = selectionColor;
            } else {
               color = keyFgColor;
            }

            g.setColor(color);
            font.drawString(g, suggestions[i], listX + GuiResources.tileWidth, listY, 20);
            // Words with a nonzero flag get an asterisk at the right edge.
            if (suggestionFlags[i] != 0) {
               g.setColor(16711680);
               font.drawString(g, "*", listX + listWidth - GuiResources.tileWidth, listY, 24);
            }

            listY += lineHeight;
         }

         Util.fillAndFrameRect(g, keyBgColor, textColor, barX, barY, barWidth, barHeight);
         int arrowHeight;
         // Arrow size is two thirds of the digit font height.
         int arrowWidth = arrowHeight = 2 * digitHeight / 3;
         // Centres the columns in the bar and leaves room at the right for the page arrows.
         int cellX = barX + (barWidth - this.columns * this.cellSpacing - arrowWidth - 2) / 2;

         for(int column = 0; column < this.columns; ++column) {
            int color;
            // Column c shows chars[pageIndex * columns + c - visibleStart], so a short last page
            // is centred. Example: 7 columns with 3 characters left gives visibleStart 2, which
            // fills columns 2 to 4.
            if (column == this.visibleStart + this.visibleCursor && this.charCount > 0) {
               Util.fillAndFrameRect(g, keyFgColor, -1, cellX, barY, this.cellSpacing, barHeight);
               color = selectionColor;
            } else {
               color = keyFgColor;
            }

            g.setColor(color);
            // (char)(column + 49) is the digit key that picks this column: '1' for column 0,
            // matching insertCandidateByKey.
            GuiResources.getStyleForFlags(3, color).drawChar(g, (char)(column + 49), cellX + this.cellSpacing / 2 - 2, barY + 4, 17);
            if (column >= this.visibleStart && column < this.visibleStart + this.visibleCount) {
               font.drawChar(g, chars[this.pageIndex * this.columns + column - this.visibleStart], cellX + this.cellSpacing / 2, barY + barHeight - 4, 33);
            }

            cellX += this.cellSpacing;
         }

         g.setColor(textColor);
         int arrowX = barX + barWidth - 4;
         if (this.pageIndex > 0) {
            int tip = barY + 4;
            g.fillTriangle(arrowX, tip, arrowX - arrowWidth / 2, tip + arrowHeight, arrowX + arrowWidth / 2, tip + arrowHeight);
         }

         if (this.pageIndex + 1 < this.pageCount) {
            int tip = barY + barHeight - 4;
            g.fillTriangle(arrowX, tip, arrowX - arrowWidth / 2, tip - arrowHeight, arrowX + arrowWidth / 2, tip - arrowHeight);
         }

      }
   }

   /**
    * Records position and max for hitScrollbar and scrollTo, then draws the track; on high-res
    * devices it also draws the end arrows and a press highlight, and finally the thumb. Nothing is
    * drawn or hit-tested when max is 0 or less.
    */
   public final void drawScrollbar(Graphics g, int position, int max) {
      this.scrollPos = position;
      this.scrollMax = max;
      if (this.scrollMax <= 0) {
         return;
      }

      fillRoundBorder(g, this.fillColor, this.textFillColor, this.trackX, this.trackY, GuiResources.tileHeightB, this.trackHeight, GuiResources.tileHeightA);
      int thumbColor;
      if (DeviceInfo.isHighRes) {
         int half = GuiResources.tileHeightB / 2;
         int quarter = GuiResources.tileHeightB / 4;
         int top = this.trackY + GuiResources.tileHeightB;
         int range = this.trackHeight - GuiResources.tileHeightB * 2;
         // High-res example: trackHeight 120, tileHeightB 10 and max 4 give range 100 and
         // thumbLength 20. At position 2, thumbY = top + 2 * 80 / 4 = top + 40. Short tracks still
         // get a thumb at least one tile long.
         this.thumbLength = range / (this.scrollMax + 1);
         if (this.thumbLength < GuiResources.tileHeightB) {
            this.thumbLength = GuiResources.tileHeightB;
         }

         // While the thumb is being dragged, it follows the pointer through thumbPos rather than
         // the scroll position.
         if (this.pressedZone == 3) {
            this.thumbY = this.thumbPos;
         } else {
            this.thumbY = top + this.scrollPos * (range - this.thumbLength) / this.scrollMax;
         }

         // Pressing the track above or below the thumb centre highlights the part between it and that end.
         int thumbCenter = this.thumbY + this.thumbLength / 2;
         if (this.pressedZone == 6) {
            Util.fillAndFrameRect(g, activeColor, -1, this.trackX, this.trackY, GuiResources.tileHeightB, thumbCenter - this.trackY);
         }

         if (this.pressedZone == 7) {
            Util.fillAndFrameRect(g, activeColor, -1, this.trackX, thumbCenter, GuiResources.tileHeightB, this.trackY + this.trackHeight - thumbCenter);
         }

         fillRoundBorder(g, this.pressedZone == 4 ? activeColor : this.fillColor, this.textFillColor, this.trackX, this.trackY, GuiResources.tileHeightB, GuiResources.tileHeightB, GuiResources.tileHeightA);
         g.setColor(this.pressedZone == 4 ? arrowColor : this.textFillColor);
         fillArrow(g, this.trackX + half, this.trackY + quarter, quarter, half);
         fillRoundBorder(g, this.pressedZone == 5 ? activeColor : this.fillColor, this.textFillColor, this.trackX, this.trackY + this.trackHeight - GuiResources.tileHeightB, GuiResources.tileHeightB, GuiResources.tileHeightB, GuiResources.tileHeightA);
         g.setColor(this.pressedZone == 5 ? arrowColor : this.textFillColor);
         fillArrow(g, this.trackX + half, this.trackY + this.trackHeight - quarter, quarter, -half);
         thumbColor = this.pressedZone == 3 ? activeColor : this.fillColor;
      } else {
         // Low-res thumb, with no arrows: trackHeight 100 and max 4 give a thumb 20 pixels long,
         // placed at trackY + 40 for position 2.
         this.thumbY = this.trackY + this.scrollPos * this.trackHeight / (this.scrollMax + 1);
         this.thumbLength = this.trackHeight / (this.scrollMax + 1);
         thumbColor = highlightTextColor;
      }

      fillRoundBorder(g, thumbColor, this.textFillColor, this.trackX, this.thumbY, GuiResources.tileHeightB, this.thumbLength, GuiResources.tileHeightA);
   }

   /**
    * Draws up and down arrows in the middle of the soft-key row on small, non-emulated screens;
    * each arrow is dark only when scrolling that way is possible. The arrows are left out when a
    * centre action would use that spot, and on compact layouts while focused, where drawGridToggle
    * draws instead.
    */
   public final void drawScrollArrows(Graphics g, int position, int max) {
      if (!DeviceInfo.isLargeScreen && !DeviceInfo.isEmulated) {
         if (this.centerAction != 0) {
            return;
         }

         if (DeviceInfo.useCompactLayout && this.focused) {
            return;
         }

         int centerX = getScreenWidth() / 2;
         int top = getScreenHeight() - this.softkeyHeight + 1;
         int halfWidth = this.softkeyHeight / 3;
         int arrowHeight = this.softkeyHeight / 2 - 2;
         int downColor;
         int upColor = downColor = gridColor;
         if (max > 0) {
            if (position > 0) {
               upColor = shadowColor;
            }

            if (position < max) {
               downColor = shadowColor;
            }
         }

         g.setColor(upColor);
         g.fillTriangle(centerX, top, centerX + halfWidth, top + arrowHeight, centerX - halfWidth, top + arrowHeight);
         int bottom = top + (this.softkeyHeight - 2);
         g.setColor(downColor);
         g.fillTriangle(centerX, bottom, centerX + halfWidth, bottom - arrowHeight, centerX - halfWidth, bottom - arrowHeight);
         // E61 devices also show "abc", "ABC" or "123" in a box beside the arrows, for
         // MessageCanvas.keyMapShift 0, 1 or any other value.
         if (DeviceInfo.isE61) {
            String mode;
            switch(MessageCanvas.keyMapShift) {
            case 0:
               mode = "abc";
               break;
            case 1:
               mode = "ABC";
               break;
            default:
               mode = "123";
            }

            TextFont font = GuiResources.getStyle(22);
            int boxX = centerX + 2 * halfWidth;
            int boxWidth = font.stringWidth(mode) + 4;
            int boxHeight = font.getAscent() + 4;
            int boxY = getScreenHeight() - (this.softkeyHeight + boxHeight) / 2;
            Util.fillAndFrameRect(g, this.fillColor, this.textFillColor, boxX, boxY, boxWidth, boxHeight);
            g.setColor(this.textFillColor);
            font.drawString(g, mode, boxX + 2, boxY + 2, 20);
         }

      }
   }

   public final void drawKeyGrid(Graphics g) {
      if (showGrid && this.focused) {
         TextFont keyFont = GuiResources.getStyle(22);
         TextFont letterFont = GuiResources.getStyle(3);
         int x = this.contentX + GuiResources.tileWidth;
         int y = this.contentY + this.contentHeight - GuiResources.tileWidth - 96;
         // When no content area has been laid out, the grid is placed against the bottom of the
         // screen instead.
         if (this.contentHeight == 0) {
            y = getScreenHeight() - GuiResources.tileWidth - 96;
         }

         Util.fillAndFrameRect(g, this.fillColor, -1, x, y, 96, 96);
         // The cell under the pointer is highlighted only while the pointer is on the grid.
         if (this.selectedKey >= 0 && this.hoverZone == 15) {
            int column = this.selectedKey % 4;
            int row = this.selectedKey / 4;
            Util.fillAndFrameRect(g, activeColor, -1, x + column * 24, y + row * 24, 24, 24);
         }

         g.setColor(textColor);

         for(int i = 0; i <= 4; ++i) {
            g.drawLine(x + i * 24, y, x + i * 24, y + 96);
         }

         for(int i = 0; i <= 4; ++i) {
            g.drawLine(x, y + i * 24, x + 96, y + i * 24);
         }

         for(int column = 0; column < 4; ++column) {
            for(int row = 0; row < 4; ++row) {
               int cellX = x + column * 24;
               int cellY = y + row * 24;
               String label;
               if ((label = keyLabels[column + row * 4]) != null) {
                  char key = label.charAt(0);
                  String letters = label.substring(1);
                  switch(key) {
                  case '\b':
                     keyFont.drawChar(g, 'C', cellX + 12, cellY + 12, 3);
                     break;
                  case '\uffff':
                     if (this.editor != null) {
                        keyFont.drawChar(g, 'I', cellX + 12, cellY + 12, 3);
                     }
                     break;
                  default:
                     keyFont.drawChar(g, key, cellX + 4, cellY + 24 - 2, 36);
                     letterFont.drawString(g, letters, cellX + 24 - 2, cellY + 2, 24);
                  }
               }
            }
         }

         this.gridX = x;
         this.gridY = y;
         this.cellHeight = 24;
         this.cellWidth = 24;
      }
   }

   /**
    * Draws the grid toggle icon at the bottom centre on compact layouts while focused. It is
    * highlighted when hovered and shaded while the grid is shown, and its rectangle is recorded
    * for hitGridToggle. Without an icon, nothing is drawn or recorded.
    */
   public final void drawGridToggle(Graphics g) {
      if (DeviceInfo.useCompactLayout && this.focused) {
         Image icon;
         if ((icon = GuiResources.getImage9()) == null) {
            return;
         }

         int width = icon.getWidth() + 4;
         int height = icon.getHeight() + 2;
         int x = getScreenWidth() / 2 - width / 2;
         int y = getScreenHeight() - height;
         int background = this.hoverZone == 14 ? activeColor : (showGrid ? 12632256 : -1);
         // A value of -1 means the toggle is neither hovered nor shown, so no background box is
         // drawn.
         if (background >= 0) {
            Util.fillAndFrameRect(g, background, -1, x, y, width, height);
         }

         g.drawImage(icon, x + 2, y + 1, 20);
         this.gridToggleX = x;
         this.gridToggleY = y;
         this.gridToggleWidth = width;
      }
   }

   /**
    * Fills a band across the content, at its top or, with alignBottom, at its bottom, and draws
    * text in it. lineMode 1 gives two lines, 2 wraps the text to as many lines as needed, and any
    * other value gives one truncated line, centred unless rightText is drawn at the right edge.
    * Styles up to 17 get extra margin and 2 more pixels of height.
    */
   public final void drawLabel(Graphics g, String text, String rightText, int bgColor, int fgColor, int style, int lineMode, boolean alignBottom) {
      TextFont font = GuiResources.getStyleForFlags(style, fgColor);
      int lineHeight = font.getHeight() + 1;
      int leftMargin = DeviceInfo.leftInset + 1;
      int rightMargin = DeviceInfo.rightInset + 1;
      if (style <= 17) {
         leftMargin += 2;
         if (GuiResources.screenScale >= 180) {
            leftMargin += GuiResources.scaleToPixels(5);
         }
      }

      // Full-width content on a large screen uses the right margin on both sides.
      if (DeviceInfo.isLargeScreen && this.contentWidth == getScreenWidth()) {
         leftMargin = rightMargin;
      }

      int secondX;
      int firstX = secondX = this.contentX + leftMargin;
      int available = this.contentWidth - leftMargin - rightMargin;
      if (style <= 17) {
         available += 2;
      }

      int height;
      switch(lineMode) {
      case 1:
         height = lineHeight * 2;
         break;
      case 2:
         height = lineHeight * TextFont.countLines(text, font, available - 1);
         break;
      default:
         height = lineHeight;
      }

      if (style <= 17) {
         height += 2;
      }

      // Example: contentY 20, contentHeight 200 and a single 15-pixel line aligned to the bottom
      // give y = 205.
      int y = alignBottom ? this.contentY + (this.contentHeight - height) : this.contentY;
      g.setColor(bgColor);
      g.fillRect(this.contentX, y, this.contentWidth + 1, height + 1);
      g.setColor(fgColor);
      // A band in focusColor gets a line along its bottom edge.
      if (bgColor == focusColor) {
         g.drawLine(this.contentX, y + height, this.contentX + this.contentWidth, y + height);
      }

      switch(lineMode) {
      case 1: {
         int newline = text.indexOf('\n');
         String first;
         String second;
         if (newline >= 0) {
            first = text.substring(0, newline);
            second = text.substring(newline + 1);
         } else {
            first = text;
            second = "";
         }

         int firstWidth = font.stringWidth(first);
         int secondWidth = font.stringWidth(second);
         // When either line is too wide, both are rejoined with a space and split again: the first
         // line takes as much as fits, and the remainder is truncated onto the second.
         if (firstWidth > available || secondWidth > available) {
            String joined = first + " " + second;
            first = font.truncate(joined, available, true);
            second = font.truncate(joined.substring(first.length()), available, false);
            firstWidth = font.stringWidth(first);
            secondWidth = font.stringWidth(second);
         }

         if (firstWidth < available) {
            firstX += (available - firstWidth) / 2;
         }

         if (secondWidth < available) {
            secondX += (available - secondWidth) / 2;
         }

         // both lines start at the leftmost of the two centred positions
         if (firstX > secondX) {
            firstX = secondX;
         } else {
            secondX = firstX;
         }

         font.drawString(g, first, firstX, y + 1, 20);
         font.drawString(g, second, secondX, y + 1 + lineHeight, 20);
         break;
      }
      case 2:
         TextFont.drawWrapped(text, g, font, firstX + 1, y + 1, available - 1, height, 0, null, 20, false);
         return;
      default: {
         String line = font.truncate(text, available, false);
         if (rightText != null) {
            font.drawString(g, line, firstX, y + 1, 20);
            font.drawString(g, rightText, firstX + available - 1, y + 1, 24);
         } else {
            int lineWidth;
            if ((lineWidth = font.stringWidth(line)) < available) {
               firstX += (available - lineWidth) / 2;
            }

            font.drawString(g, line, firstX, y + 1, 20);
         }
      }
      }
   }

   /**
    * Draws a single centred line in style 22, using the label colours, at the top of the content.
    */
   public final void drawText(Graphics g, String text) {
      this.drawLabel(g, text, null, labelColor, labelColorBright, 22, 0, false);
   }

   /**
    * The caret x is the width of the text from selectionStart to caretPos, added to the 3-pixel
    * text inset that drawEditor uses. The caret is hidden in blink phase 2, while candidates show,
    * when Settings.cursorHidden is set, or when bit 8192 of editor.flags is set.
    */
   public final void drawCaret(Graphics g, TextFont font, int x, int y, int height) {
      if (this.editor != null && this.idleCounter < 2) {
         if (Settings.cursorHidden || this.suggestionsVisible) {
            return;
         }

         if ((this.editor.flags & 8192) != 0) {
            return;
         }

         int caretX = x + 3 + font.stringWidth(this.editor.buffer.toString(), this.editor.selectionStart, this.editor.caretPos - this.editor.selectionStart);
         g.setColor(cursorColor);
         g.drawLine(caretX, y + 1, caretX, y + height - 1);
      }

   }

   /**
    * Shows a box with the pending key's letters for the current mode, right-aligned at right, with
    * letter multiTapIndex highlighted so the current cycling position is visible.
    */
   public final void drawPopupChar(Graphics g, int right, int y) {
      if (this.editor != null && this.pendingKeyIndex >= 0) {
         TextFont font = GuiResources.getStyle(22);
         String letters = Dictionary.keyTable[inputMode - 1][this.pendingKeyIndex];
         int boxWidth = font.stringWidth(letters) + 8;
         int boxHeight = font.getHeight() + 3;
         int x = right - boxWidth;
         Util.fillAndFrameRect(g, keyBgColor, keyFgColor, x, y, boxWidth - 1, boxHeight - 1);
         x += 4;
         y += 2;

         for(int i = 0; i < letters.length(); ++i) {
            char letter = letters.charAt(i);
            if (i == this.multiTapIndex) {
               Util.fillAndFrameRect(g, keyFgColor, -1, x, y - 2, font.charWidth(letter) + 1, boxHeight - 1);
               g.setColor(selectionColor);
            } else {
               g.setColor(keyFgColor);
            }

            font.drawChar(g, letter, x, y, 20);
            x += font.charWidth(letter);
         }

      }
   }

   /**
    * Clears the screen and draws the lines from itemScroll onward, each wrapped to the screen
    * width. Drawing stops once a line ends below the screen.
    */
   public final void drawItems(Graphics g) {
      if (this.items != null) {
         int width = getScreenWidth();
         int height = getScreenHeight();
         Util.fillAndFrameRect(g, bgColorNormal, -1, 0, 0, width, height);
         TextFont font = GuiResources.getStyle(23);
         int lineHeight = font.getHeight();
         g.setColor(textColor);
         int y = 0;

         for(int i = this.itemScroll; i < this.items.size(); ++i) {
            int lines = TextFont.drawWrapped((String)this.items.elementAt(i), g, font, 0, y, width, 0, 0, null, 20, false);
            y += lineHeight * lines;
            if (y > height) {
               return;
            }
         }

      }
   }

   /**
    * Picks the soft-key drawing for the device: a label column at the right on large screens,
    * corner labels on large layouts, and otherwise labels along the bottom row.
    */
   public final void drawSoftkeys(Graphics g) {
      if (DeviceInfo.isLargeScreen) {
         this.drawSoftkeysPlain(g);
      } else if (DeviceInfo.useLargeLayout) {
         this.drawSoftkeysCorners(g);
      } else {
         this.drawSoftkeysLegacy(g);
      }

   }

   private void drawSoftkeysPlain(Graphics g) {
      TextFont font = GuiResources.getStyle(20);
      int width = getScreenWidth();
      int height = getScreenHeight();
      if (this.title != null) {
         g.setColor(this.titleColorOverride >= 0 ? this.titleColorOverride : textColor);
         String shown = font.truncate(this.title, width - GuiResources.tileGap - DeviceInfo.leftInset, false);
         font.drawString(g, shown, this.contentX + this.contentWidth + GuiResources.tileSpan + GuiResources.tileWidth, GuiResources.tileGap + 1, 20);
      }

      // Large screens stack the right, left and centre labels in quarter-height rows at the right
      // edge, each vertically centred in its row.
      int rowHeight = height / 4;
      int y = (rowHeight - font.getHeight()) / 2;
      if (DeviceInfo.deviceModel != 171) {
         y += rowHeight;
      }

      if (this.rightLabel != null) {
         g.setColor(this.disabled ? disabledColor : (this.hoverZone == 10 ? activeColor : textColor));
         font.drawString(g, this.rightLabel, width - 4, y, 24);
      }

      if (this.leftLabel != null) {
         g.setColor(this.disabled ? disabledColor : (this.hoverZone == 8 ? activeColor : textColor));
         font.drawString(g, this.leftLabel, width - 4, y + rowHeight, 24);
      }

      if (this.centerLabel != null) {
         g.setColor(this.disabled ? disabledColor : (this.hoverZone == 9 ? activeColor : textColor));
         font.drawString(g, this.centerLabel, width - 4, y + 2 * rowHeight, 24);
      } else if (MessageCanvas.exitEnabled && !(this instanceof MainMenuScreen)) {
         g.setColor(this.disabled ? disabledColor : textColor);
         font.drawString(g, MenuItem.getLabel(1), width - 4, y + 2 * rowHeight, 24);
      }
   }

   private void drawSoftkeysLegacy(Graphics g) {
      TextFont font = GuiResources.getStyle(20);
      int width = getScreenWidth();
      int height = getScreenHeight();
      if (this.title != null) {
         g.setColor(this.titleColorOverride >= 0 ? this.titleColorOverride : textColor);
         String shown = font.truncate(this.title, width - GuiResources.tileGap - DeviceInfo.leftInset, false);
         // With a nonzero leftInset the title is right-aligned. Anchor 40 is bottom-right, 36
         // bottom-left and 33 bottom-centre.
         if (DeviceInfo.leftInset > 0) {
            font.drawString(g, shown, width - GuiResources.tileGap, 1, 24);
         } else {
            font.drawString(g, shown, GuiResources.tileGap, 1, 20);
         }
      }

      // On hasNoSplitLayout devices, the action ids are passed to the canvas on every draw.
      if (DeviceInfo.hasNoSplitLayout) {
         GameController.canvas.setSoftKeyLabels(this.leftAction, this.rightAction);
      }

      // Emulated devices draw no labels here, and hitSoftkey ignores touches there as well.
      if (!DeviceInfo.isEmulated) {
         if (this.rightLabel != null) {
            g.setColor(this.disabled ? disabledColor : (this.hoverZone == 10 ? activeColor : textColor));
            font.drawString(g, this.rightLabel, width - GuiResources.tileGap, height - 1, 40);
         }

         if (this.leftLabel != null) {
            g.setColor(this.disabled ? disabledColor : (this.hoverZone == 8 ? activeColor : textColor));
            font.drawString(g, this.leftLabel, GuiResources.tileGap, height - 1, 36);
         }

         if (this.centerLabel != null) {
            TextFont centerFont = GuiResources.getStyle(21);
            g.setColor(this.disabled ? disabledColor : (this.hoverZone == 9 ? activeColor : textColor));
            centerFont.drawString(g, this.centerLabel, width / 2, height - 1, 33);
         }
      }

   }

   /**
    * Corner layout: the title goes on the top row, shortened to leave room for the right label at
    * the top-right, and the left label goes at the bottom-right.
    */
   private void drawSoftkeysCorners(Graphics g) {
      TextFont font = GuiResources.getStyle(20);
      int width = getScreenWidth();
      int height = getScreenHeight();
      if (this.title != null) {
         g.setColor(this.titleColorOverride >= 0 ? this.titleColorOverride : textColor);
         int maxWidth = width - GuiResources.tileGap - DeviceInfo.leftInset;
         int titleWidth = maxWidth - (this.rightLabelWidth + GuiResources.tileGap);
         font.drawString(g, font.truncate(this.title, titleWidth, false), GuiResources.tileGap + DeviceInfo.leftInset, 1, 20);
      }

      if (this.rightLabel != null) {
         g.setColor(this.disabled ? disabledColor : (this.hoverZone == 10 ? activeColor : textColor));
         font.drawString(g, this.rightLabel, width - 1, 1, 24);
      }

      if (this.leftLabel != null) {
         g.setColor(this.disabled ? disabledColor : (this.hoverZone == 8 ? activeColor : textColor));
         font.drawString(g, this.leftLabel, width - 1, height - 1, 40);
      }

   }

   public final void paintFrame(Graphics g) {
      // Labels come first because layoutBordered uses softkeyHeight and titleHeight.
      this.updateLabels();
      this.layoutBordered();
      this.drawRoundPanel(g, this.needsRepaint, this.contentX, this.contentY, this.contentWidth, this.contentHeight, -1);
      this.drawSoftkeys(g);
   }

   /**
    * The panel outline lies tileWidth outside the given rectangle, with corners of arc
    * tileHeightA. With fill set, the whole screen is first cleared to fillColor and the panel is
    * filled with color, or with backgroundColor when color is negative. The outline is always
    * drawn.
    */
   public final void drawRoundPanel(Graphics g, boolean fill, int x, int y, int width, int height, int color) {
      int left = x - GuiResources.tileWidth;
      int top = y - GuiResources.tileWidth;
      int outerWidth = width + GuiResources.tileWidth * 2;
      int outerHeight = height + GuiResources.tileWidth * 2;
      if (fill) {
         if (color < 0) {
            color = this.backgroundColor;
         }

         Util.fillAndFrameRect(g, this.fillColor, -1, 0, 0, getScreenWidth(), getScreenHeight());
         g.setColor(color);
         g.fillRoundRect(left, top, outerWidth, outerHeight, GuiResources.tileHeightA, GuiResources.tileHeightA);
      }

      g.setColor(this.textFillColor);
      g.drawRoundRect(left, top, outerWidth, outerHeight, GuiResources.tileHeightA, GuiResources.tileHeightA);
   }

   public final void drawPanel(Graphics g, boolean fill, int color) {
      this.drawRoundPanel(g, fill, GuiResources.tileSpan, GuiResources.tileSpan, getScreenWidth() - 2 * GuiResources.tileSpan, getScreenHeight() - 2 * GuiResources.tileSpan, color);
   }

   /**
    * Setting needsRepaint makes the next paintAll redraw the content under the closed list.
    */
   private void hideSuggestions() {
      this.suggestionsVisible = false;
      this.needsRepaint = true;
      this.requestRepaint();
   }

   /**
    * The fill is one pixel larger in each direction than the outline rectangle, because Graphics
    * outlines cover width + 1 by height + 1 pixels; this way the fill reaches the outline's right
    * and bottom edges.
    */
   public static void fillRoundBorder(Graphics g, int fill, int border, int x, int y, int width, int height, int arc) {
      g.setColor(fill);
      g.fillRoundRect(x, y, width + 1, height + 1, arc, arc);
      g.setColor(border);
      g.drawRoundRect(x, y, width, height, arc, arc);
   }

   /**
    * Draws a triangle with its tip at (x, y) and its base height pixels away. A negative height
    * points the tip downward, which drawScrollbar uses for the bottom arrow.
    */
   public static void fillArrow(Graphics g, int x, int y, int halfWidth, int height) {
      g.fillTriangle(x, y, x + halfWidth, y + height, x - halfWidth, y + height);
   }

   /**
    * Text at or over maxLength is cut to maxLength characters, and a maxLength of 0 or less means
    * no limit. An editor must be attached.
    */
   public final void replaceText(String text) {
      if (this.editor.maxLength > 0 && text.length() >= this.editor.maxLength) {
         text = text.substring(0, this.editor.maxLength);
      }

      this.editor.applyText(text, true);
      this.resetAndNotify();
   }

   private void commitDigit() {
      // This runs once per multi-tap: digitCommitted is set here and cleared by the next
      // multi-tap press. A pending key means a character sits before the caret, so caretPos - 1 is
      // valid.
      if (this.pendingKeyIndex >= 0 && !this.digitCommitted) {
         this.digitCommitted = true;
         // The pending character is replaced by the first character of Dictionary.keyChars for the
         // same key.
         this.editor.buffer.setCharAt(this.editor.caretPos - 1, Dictionary.keyChars[this.pendingKeyIndex].charAt(0));
         this.pendingKeyIndex = -1;
         this.resetAndNotify();
      }

   }

   /**
    * A long press of digit d picks bar column d - 1, counted from visibleStart. Keys outside the
    * visible cells do nothing but are still reported as handled. Example: with visibleStart 2, key
    * '4' (52) gives 52 - 49 - 2 = 1, the second visible character.
    */
   private boolean insertCandidateByKey(int keyCode) {
      int column;
      if ((column = keyCode - 49 - this.visibleStart) >= 0 && column < this.visibleCount) {
         this.insertCandidate(this.pageIndex * this.columns + column);
         return true;
      } else {
         return true;
      }
   }

   public static int getScreenHeight() {
      return GameController.canvas.getHeight();
   }

   public int getPreferredHeight() {
      return 0;
   }

   // Zones: 1 outside, 2 content, 3 thumb, 4/5 arrows, 6/7 track, 8-10 softkeys,
   // 11/12 editor, 13 corner, 14 grid toggle, 15 key grid
   protected final int hitTest(int x, int y) {
      int zone;
      if ((zone = this.hitMenuCorner(x, y)) != 0) {
         return zone;
      } else if ((zone = this.hitGridToggle(x, y)) != 0) {
         return zone;
      } else if ((zone = this.hitGrid(x, y)) != 0) {
         return zone;
      } else if (this.suggestionsVisible) {
         return 0;
      } else if ((zone = this.hitSoftkey(x, y)) != 0) {
         return zone;
      } else if ((zone = this.hitScrollbar(x, y)) != 0) {
         return zone;
      } else if ((zone = this.hitEditor(x, y)) != 0) {
         return zone;
      } else if (this.contentWidth != 0 && this.contentHeight != 0) {
         return x > this.contentX && x < this.contentX + this.contentWidth && y > this.contentY && y < this.contentY + this.contentHeight ? 2 : 1;
      } else {
         return 2;
      }
   }

   /**
    * Touches in the bottom soft-key row hit the left label across its width from the content's
    * left edge, the right label likewise from the content's right edge, and the centre label
    * within its centred span. Example: contentX 0 and leftLabelWidth 40 make x from 0 to 40 the
    * left key.
    */
   protected final int hitSoftkey(int x, int y) {
      if (DeviceInfo.isEmulated) {
         return 0;
      } else if (this.softkeyHeight != 0 && y > getScreenHeight() - this.softkeyHeight) {
         if (this.leftAction != 0 && x <= this.contentX + this.leftLabelWidth) {
            return 8;
         } else if (this.rightAction != 0 && x >= this.contentX + this.contentWidth - this.rightLabelWidth) {
            return 10;
         } else {
            if (this.centerAction != 0) {
               int labelX = this.contentX + (this.contentWidth - this.centerLabelWidth) / 2;
               if (x >= labelX && x < labelX + this.centerLabelWidth) {
                  return 9;
               }
            }

            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Inside the field box, the rightmost square, one field-height wide, is zone 12, the button
    * drawEditor draws on high-res screens; the rest of the box is zone 11.
    */
   protected final int hitEditor(int x, int y) {
      if (this.editor == null) {
         return 0;
      } else if (x >= this.editor.itemX && x <= this.editor.itemX + this.editor.itemWidth && y >= this.editor.itemY && y <= this.editor.itemY + this.editor.itemHeight) {
         return x > this.editor.itemX + this.editor.itemWidth - this.editor.itemHeight ? 12 : 11;
      } else {
         return 0;
      }
   }

   protected final int hitMenuCorner(int x, int y) {
      if (!DeviceInfo.isSeries310) {
         return 0;
      } else {
         // The hit area follows the triangle's diagonal with 4 pixels of slack. With tileHeightB
         // 20 and a width of 240, a touch at y = 5 hits when x >= 240 - 15 - 4 = 221.
         int left = getScreenWidth() - (GuiResources.tileHeightB - y);
         return y <= GuiResources.tileHeightB + 4 && x >= left - 4 ? 13 : 0;
      }
   }

   /**
    * Besides returning 15, it sets selectedKey to the cell under the pointer, using the same
    * column + 4 * row index as drawKeyGrid, and repaints when the cell changes.
    */
   protected final int hitGrid(int x, int y) {
      if (showGrid && this.focused && this.cellHeight != 0 && this.cellWidth != 0) {
         if (x >= this.gridX && x < this.gridX + 4 * this.cellWidth && y >= this.gridY && y < this.gridY + 4 * this.cellHeight) {
            int key = (x - this.gridX) / this.cellWidth + 4 * ((y - this.gridY) / this.cellHeight);
            if (this.selectedKey != key) {
               this.selectedKey = key;
               this.requestRepaint();
            }

            return 15;
         } else {
            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Only the left, right and top edges are tested, since the toggle sits at the bottom of the
    * screen.
    */
   protected final int hitGridToggle(int x, int y) {
      if (this.gridToggleWidth != 0 && this.focused) {
         if (y >= this.gridToggleY && x >= this.gridToggleX && x <= this.gridToggleX + this.gridToggleWidth) {
            return 14;
         } else {
            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Within the track, the thumb takes priority over the end arrows; touches above or below the
    * thumb then become the page zones 6 and 7.
    */
   protected final int hitScrollbar(int x, int y) {
      if (this.scrollMax <= 0) {
         return 0;
      } else if (x >= this.trackX && x <= this.trackX + GuiResources.tileHeightB && y >= this.trackY && y <= this.trackY + this.trackHeight) {
         if (y >= this.thumbY && y <= this.thumbY + this.thumbLength) {
            return 3;
         } else if (y < this.trackY + GuiResources.tileHeightB) {
            return 4;
         } else if (y > this.trackY + this.trackHeight - GuiResources.tileHeightB) {
            return 5;
         } else if (y < this.thumbY) {
            return 6;
         } else {
            return y > this.thumbY + this.thumbLength ? 7 : 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Positive key codes are characters: line feed (10) and carriage return (13) become 8, the FIRE
    * game action, and all others become 0. Other codes are mapped by the canvas to MIDP game
    * actions, such as 1 UP, 2 LEFT, 5 RIGHT and 6 DOWN.
    */
   public static int getKeyCategory(int keyCode) {
      if (keyCode > 0) {
         return keyCode != 10 && keyCode != 13 ? 0 : 8;
      } else {
         return GameController.canvas.getGameAction(keyCode);
      }
   }

   public static int getRowHeight(int style) {
      int height = GuiResources.getStyle(style).getHeight() + 1;
      if (style <= 17) {
         height += 3;
      }

      return height;
   }

   public final String getText() {
      return this.editor != null ? this.editor.buffer.toString() : "";
   }

   public static int getScreenWidth() {
      return GameController.canvas.getWidth();
   }

   protected void onRefresh() {
   }

   protected final void refreshDirty() {
      this.needsRepaint = true;
      this.onRefresh();
   }

   public final boolean isActiveScreen() {
      return GameController.canvas.isCurrentScreen(this);
   }

   /**
    * A character key has a positive code other than line feed or carriage return.
    */
   public final boolean isCharacterKey(int keyCode) {
      return keyCode > 0 && getKeyCategory(keyCode) == 0;
   }

   /**
    * ASCII '0' to '9'.
    */
   public static boolean isDigitKey(int keyCode) {
      return keyCode >= 48 && keyCode <= 57;
   }

   public final boolean isVisible() {
      return GameController.canvas.isShowingScreen(this);
   }

   protected void onHide() {
      // The caret timer runs while the screen is shown; onShow starts it again.
      if (this.caretTimer != null) {
         this.caretTimer.cancel();
         this.caretTimer = null;
      }
   }

   /**
    * With a menu, a short press of the left soft key opens it; without one, any short press pops the screen.
    */
   protected void onKeyPressed(int keyCode, boolean longPress) {
      if (!longPress) {
         if (this.menu != null) {
            this.handleMenuKey(keyCode);
         } else {
            GameController.popScreen();
         }
      }

   }

   /**
    * Routes an editing key. Open candidates take priority; after that, touch devices insert raw
    * characters and other devices use multi-tap. Without an editor it returns false, so the caller
    * can handle the key.
    */
   public final boolean handleKey(int keyCode, boolean longPress) {
      if (this.editor == null) {
         return false;
      } else {
         return this.suggestionsVisible ? this.handleT9Key(keyCode, longPress) : (DeviceInfo.hasTouch ? this.handlePlainKey(keyCode) : this.handleTextKey(keyCode, longPress));
      }
   }

   /**
    * Multi-tap handling: LEFT and RIGHT move the caret, and a long digit press commits the pending
    * character except in modes 1 and 8. '#' opens the input-mode menu on a long press, or on a
    * short press when isClearable() is false; otherwise a short '#' is consumed. '*' is left to
    * the caller, and other character keys go to insertKeyChar.
    */
   public final boolean handleTextKey(int keyCode, boolean longPress) {
      switch(getKeyCategory(keyCode)) {
      case 2:
         return this.moveCursor(-1);
      case 5:
         return this.moveCursor(1);
      default:
         if (this.isCharacterKey(keyCode)) {
            if (longPress && isDigitKey(keyCode) && inputMode != 1 && inputMode != 8) {
               this.commitDigit();
               return true;
            } else {
               switch(keyCode) {
               case 35:
                  if (!longPress && this.isClearable()) {
                     return true;
                  }

                  this.showOptionsMenu();
                  return true;
               case 42:
                  return false;
               default:
                  this.insertKeyChar(keyCode);
                  return true;
               }
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Touch devices: LEFT and RIGHT move the caret, and any other character code goes to
    * insertKeyChar, which inserts it unchanged unless dictionary mode is on.
    */
   public final boolean handlePlainKey(int keyCode) {
      switch(getKeyCategory(keyCode)) {
      case 2:
         return this.moveCursor(-1);
      case 5:
         return this.moveCursor(1);
      default:
         if (this.isCharacterKey(keyCode)) {
            this.insertKeyChar(keyCode);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * With candidates open, UP and DOWN change page, LEFT and RIGHT move along the bar, and FIRE
    * inserts the selected character. A long press of 1 to 9 inserts that column's character. '#'
    * cycles words or, when held, opens the mode menu, and '*', '0' and '1' cycle to the next word.
    * Other keys go to insertKeyChar, which in mode 8 adds them to the key sequence.
    */
   public final boolean handleT9Key(int keyCode, boolean longPress) {
      switch(getKeyCategory(keyCode)) {
      case 1:
         return this.changeSuggestionPage(-1);
      case 2:
         return this.moveCandidateCursor(-1);
      case 5:
         return this.moveCandidateCursor(1);
      case 6:
         return this.changeSuggestionPage(1);
      case 8:
         return this.insertSelectedCandidate();
      default:
         if (this.isCharacterKey(keyCode)) {
            if (longPress && keyCode >= 49 && keyCode <= 57) {
               return this.insertCandidateByKey(keyCode);
            } else {
               switch(keyCode) {
               case 35:
                  if (longPress) {
                     this.showOptionsMenu();
                  } else {
                     this.nextSuggestion();
                  }

                  return true;
               case 42:
               case 48:
               case 49:
                  this.nextSuggestion();
                  return true;
               default:
                  this.insertKeyChar(keyCode);
                  return true;
               }
            }
         } else {
            return false;
         }
      }
   }

   /**
    * On keypad devices, '*' and '#' always count. Otherwise only digits 1 to 9 count, and only
    * while candidates are open, when they select columns or cycle words.
    */
   public final boolean isSymbolKey(int keyCode) {
      if (keyCode != 42 && keyCode != 35 || DeviceInfo.hasTouch) {
         return this.suggestionsVisible && keyCode >= 49 && keyCode <= 57;
      } else {
         return true;
      }
   }

   /**
    * Moves the caret by delta, reversed for right-to-left text, and clamps it to the range 0 to
    * length. Even without movement, a pending multi-tap character is ended, so the next press of
    * the same key starts a new character. It returns false, leaving the key to the caller, when
    * there is no editor or bit 8192 of editor.flags is set.
    */
   private boolean moveCursor(int delta) {
      if (this.editor != null && (this.editor.flags & 8192) == 0) {
         if (Strings.isRightToLeft()) {
            delta = -delta;
         }

         int position = this.editor.caretPos + delta;
         int length = this.editor.buffer.length();
         if (position > length) {
            position = length;
         }

         if (position < 0) {
            position = 0;
         }

         if (position != this.editor.caretPos || this.pendingKeyIndex >= 0) {
            this.editor.caretPos = position;
            this.resetInput();
            this.needsRepaint = true;
            this.requestRepaint();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Stepping off either end of the visible cells turns the page when another page exists, and the
    * cursor then lands on the centre cell that updateVisibleCells sets. On the first or last page,
    * the cursor stays on the end cell.
    */
   private boolean moveCandidateCursor(int delta) {
      this.visibleCursor += delta;
      if (this.visibleCursor >= this.visibleCount) {
         if (this.pageIndex + 1 < this.pageCount) {
            this.changeSuggestionPage(1);
         } else {
            this.visibleCursor = this.visibleCount - 1;
         }
      }

      if (this.visibleCursor < 0) {
         if (this.pageIndex > 0) {
            this.changeSuggestionPage(-1);
         } else {
            this.visibleCursor = 0;
         }
      }

      this.requestRepaint();
      return true;
   }

   /**
    * Characters are loaded on demand, 2 * columns at a time. When the requested page reaches the
    * end of what is loaded, the next batch is appended at offset charCount and pageCount is
    * recomputed. Example: with 5 columns and 10 characters loaded, moving to page 1 gives 5 + 5 >=
    * 10, so up to 10 more are loaded; if 4 arrive, pageCount becomes (14 + 4) / 5 = 3.
    */
   private boolean changeSuggestionPage(int delta) {
      this.pageIndex += delta;
      if (this.pageIndex * this.columns + this.columns >= this.charCount) {
         this.charCount += Dictionary.loadWordChars(suggestions[this.suggestionIndex], false, this.charCount, 2 * this.columns, chars);
         this.pageCount = (this.charCount + this.columns - 1) / this.columns;
      }

      // Clamping comes after loading, so paging past the end only works when loadWordChars actually
      // added characters.
      if (this.pageIndex >= this.pageCount) {
         this.pageIndex = this.pageCount - 1;
      }

      if (this.pageIndex < 0) {
         this.pageIndex = 0;
      }

      this.updateVisibleCells();
      this.requestRepaint();
      return true;
   }

   /**
    * Cycles through the matched words and wraps to the first after the last, since loadSuggestion
    * maps out-of-range indexes to 0.
    */
   private void nextSuggestion() {
      this.loadSuggestion(this.suggestionIndex + 1);
   }

   /**
    * Colours are refreshed on every paint, so a change of Feedback.isNight() takes effect at once.
    * While candidates are open and no full repaint is requested, the content and overlays are
    * skipped, and only the candidate display is drawn over the previous frame.
    */
   protected final void paintAll(Graphics g) {
      if (DeviceInfo.forceRepaint) {
         this.needsRepaint = true;
      }

      updateColors();
      this.selectColorScheme();
      if (!this.suggestionsVisible || this.needsRepaint) {
         this.paintContent(g);
         this.drawMenuCorner(g);
         this.drawGridToggle(g);
         this.drawKeyGrid(g);
      }

      this.drawSuggestions(g);
      this.needsRepaint = false;
   }

   /**
    * The default content is the addLine list; subclasses override this to draw their own content.
    */
   protected void paintContent(Graphics g) {
      this.drawItems(g);
   }

   /**
    * The first call of a gesture, when pressedZone is 0, records the zone; later calls while the
    * pointer is down act as drag updates, and moving off the pressed zone clears hoverZone so the
    * release does nothing. Content presses go to onContentPressed, thumb presses drag the scroll
    * position, and arrow and track presses start repeat scrolling by 1 or 5.
    */
   protected final void pointerPressed(int x, int y) {
      int zone = this.hitTest(x, y);
      boolean first = this.pressedZone == 0;
      if (first) {
         this.pressedZone = zone;
      } else if (zone != this.pressedZone) {
         zone = 0;
      }

      if (this.hoverZone != zone) {
         this.hoverZone = zone;
         this.requestRepaint();
      }

      switch(this.pressedZone) {
      case 2:
         this.onContentPressed(x, y);
         return;
      case 3: {
         if (first) {
            this.dragStartY = y - this.thumbY;
         }

         // Maps the thumb's offset along the free part of the track linearly onto the range 0 to
         // scrollMax. Example: range 80, offset 40 and scrollMax 4 scroll to 2.
         int top = this.trackY + GuiResources.tileHeightB;
         int range = this.trackHeight - GuiResources.tileHeightB * 2 - this.thumbLength;
         int offset;
         if ((offset = y - this.dragStartY - top) < 0) {
            offset = 0;
         }

         if (offset > range) {
            offset = range;
         }

         // Repeated calls with the thumb in the same place skip scrolling and repainting.
         if (!first && this.thumbPos == top + offset) {
            return;
         }

         this.thumbPos = top + offset;
         this.scrollTo(this.scrollMax * offset / range);
         this.requestRepaint();
         break;
      }
      case 4:
         this.startScrollRepeat(-1);
         return;
      case 5:
         this.startScrollRepeat(1);
         return;
      case 6:
         this.startScrollRepeat(-5);
         return;
      case 7:
         this.startScrollRepeat(5);
         return;
      default:
         break;
      }

   }

   /**
    * Acts only when the pointer is still over the zone it went down in. It then always stops
    * repeat scrolling and clears both zones for the next gesture.
    */
   protected final void pointerReleased(int x, int y) {
      if (this.pressedZone == this.hoverZone) {
         switch(this.pressedZone) {
         case 2:
            this.onClick(x, y);
            break;
         case 8:
            this.onKey(this.leftAction);
            break;
         case 9:
            this.onKey(this.centerAction);
            break;
         case 10:
            this.onKey(this.rightAction);
            break;
         case 12:
            this.openEditor();
            break;
         case 13:
            GameController.showHome();
            break;
         case 14:
            this.toggleGrid();
            break;
         case 15:
            this.pressGridKey();
            break;
         default:
            break;
         }
      }

      this.requestRepaint();
      this.cancelRepeatTimer();
      this.hoverZone = 0;
      this.pressedZone = 0;
   }

   /**
    * Feeds the selected grid cell's key into keyAction as if it were pressed, so the clear cell
    * sends '\b' (8), which handleSystemKey treats as clear. The mode key opens the input-mode menu
    * only when there is an editor.
    */
   public final void pressGridKey() {
      if (this.selectedKey >= 0 && keyLabels[this.selectedKey] != null) {
         char key;
         switch(key = keyLabels[this.selectedKey].charAt(0)) {
         case '\uffff':
            if (this.editor != null) {
               this.showOptionsMenu();
            }
            break;
         default:
            this.keyAction(key, false);
         }
      }

      this.selectedKey = -1;
   }

   /**
    * Dispatch order: stop repeat scrolling, let the addLine list take UP and DOWN, and send long
    * presses to onKeyPressed. Then come the clear key, the control and Escape keys, and, only
    * while no candidates are open, the soft keys and the fire key with their actions. Any key
    * still unhandled reaches onKeyPressed.
    */
   protected final void keyAction(int keyCode, boolean longPress) {
      this.cancelRepeatTimer();
      if (this.handleNavKey(keyCode)) {
         return;
      }

      // A long press goes to onKeyPressed, whose default ignores it.
      if (longPress) {
         this.onKeyPressed(keyCode, true);
      } else {
         if (keyCode == DeviceInfo.clearKey) {
            this.onKey(5);
            return;
         }

         if (this.handleSystemKey(keyCode)) {
            return;
         }

         if (!this.suggestionsVisible) {
            if (keyCode == DeviceInfo.leftSoftKey && this.leftAction != 0) {
               this.onKey(this.leftAction);
               return;
            }

            if (keyCode == DeviceInfo.rightSoftKey && this.rightAction != 0) {
               this.onKey(this.rightAction);
               return;
            }

            if (keyCode == DeviceInfo.centerSoftKey && this.centerAction != 0) {
               this.onKey(this.centerAction);
               return;
            }

            if (keyCode == DeviceInfo.fireKey && this.fireAction != 0) {
               this.onKey(this.fireAction);
               return;
            }
         }

         this.onKeyPressed(keyCode, false);
      }
   }

   public final boolean handleMenuKey(int keyCode) {
      // Only the left soft key opens the menu.
      return keyCode != DeviceInfo.leftSoftKey ? false : this.showMenu();
   }

   protected final boolean handleSystemKey(int keyCode) {
      if (!this.isCharacterKey(keyCode)) {
         return false;
      } else {
         // Backspace and delete clear, Tab maps to action 26, and Enter triggers the fire action
         // if one is set. Escape runs the left action, or opens the menu, or falls back to 27,
         // which onKey pops.
         switch(keyCode) {
         case 8:
         case 127:
            this.onKey(5);
            return true;
         case 9:
            this.onKey(26);
            return true;
         case 10:
         case 13:
            if (this.fireAction == 0) {
               return false;
            } else {
               this.onKey(this.fireAction);
               return true;
            }
         case 27:
            int action;
            if (this.leftAction != 0) {
               action = this.leftAction;
            } else {
               if (this.menu != null) {
                  this.showMenu();
                  return true;
               }

               action = 27;
            }

            this.onKey(action);
            return true;
         // These two codes are consumed without any action.
         case 59432:
         case 59440:
            return true;
         default:
            // Other control characters below 32 are consumed, and printable characters return
            // false.
            return keyCode < 32;
         }
      }
   }

   /**
    * Mode 8 builds a dictionary key sequence, touch devices insert the code as a character, and
    * keypad devices use multi-tap.
    */
   private void insertKeyChar(int keyCode) {
      if (inputMode == 8) {
         this.addDictionaryKey(keyCode);
      } else if (DeviceInfo.hasTouch) {
         this.insertPlainChar(keyCode);
      } else {
         this.multiTapKey(keyCode);
      }

   }

   /**
    * Multi-tap entry for digit keys: a new key inserts its first letter at the caret, and pressing
    * the same key again before the timeout replaces that letter with the next one, wrapping to the
    * first. Example: with letters "abc", three presses give a, b and c, and a fourth gives a
    * again. Mode 1 never cycles, and at maxLength only cycling is allowed.
    */
   private void multiTapKey(int keyCode) {
      this.digitCommitted = false;
      if (this.editor.maxLength <= 0 || this.editor.buffer.length() < this.editor.maxLength || this.pendingKeyIndex == keyCode - 48 && inputMode != 1) {
         int digit = keyCode - 48;
         // Row inputMode - 1 of Dictionary.keyTable holds the letters for each digit in the
         // current mode.
         String letters = Dictionary.keyTable[inputMode - 1][digit];
         if (this.pendingKeyIndex == digit && inputMode != 1) {
            ++this.multiTapIndex;
            if (this.multiTapIndex >= letters.length()) {
               this.multiTapIndex = 0;
            }

            this.editor.buffer.setCharAt(this.editor.caretPos - 1, letters.charAt(this.multiTapIndex));
         } else {
            this.multiTapIndex = 0;
            this.editor.buffer.insert(this.editor.caretPos, letters.charAt(0));
            ++this.editor.caretPos;
         }

         if (inputMode != 1) {
            this.pendingKeyIndex = digit;
            // Each press starts a new 1250 ms timeout. Older timers no longer match multiTapTimer,
            // so only the newest one clears pendingKeyIndex, after which the next press starts a
            // new character.
            this.multiTapTimer = ThrottledTimerTask.scheduleDelayed(this, 1250);
         }

         this.resetAndNotify();
      }
   }

   /**
    * Touch input inserts the key code unchanged while the buffer is below maxLength.
    */
   private void insertPlainChar(int keyCode) {
      if (this.editor.maxLength <= 0 || this.editor.buffer.length() < this.editor.maxLength) {
         this.editor.buffer.insert(this.editor.caretPos, (char)keyCode);
         ++this.editor.caretPos;
         this.resetInput();
         this.resetAndNotify();
      }
   }

   /**
    * Dictionary mode: appends the key to the sequence and rematches. A hidden list means a new
    * word is starting, so the sequence is emptied first. The bar geometry is recomputed on every
    * key from the current content width.
    */
   private void addDictionaryKey(int keyCode) {
      this.digitCommitted = false;
      if (!initialized) {
         suggestions = new String[16];
         suggestionFlags = new int[16];
         chars = new char[1024];
         keySequence = new StringBuffer();
         initialized = true;
      }

      if (!this.suggestionsVisible) {
         keySequence.setLength(0);
      }

      int length;
      // Once the sequence holds more than 16 keys, further keys are ignored, so it holds at most
      // 17.
      if ((length = keySequence.length()) > 16) {
         return;
      }

      keySequence.append((char)keyCode);
      // cell width is based on a wide reference glyph
      this.cellSpacing = GuiResources.getStyle(23).charWidth('\u59ae') + 2;
      // Example: contentWidth 200, digit font height 12 and tileWidth 4 give rowWidth 196. A
      // 14-pixel glyph gives cellSpacing 16 and 12 columns, cut to 9; spacing 21 is below 32, so
      // cells become 21 pixels wide. When there are few wide columns, the cell width is doubled
      // instead.
      int rowWidth = this.contentWidth - GuiResources.getStyle(3).getHeight() + 2 * GuiResources.tileWidth;
      this.columns = rowWidth / this.cellSpacing;
      if (this.columns < 1) {
         this.columns = 1;
      }

      // At most 9 columns, because columns are chosen with the digit keys '1' to '9' (see
      // insertCandidateByKey and the numbers drawn above each cell).
      if (this.columns > 9) {
         this.columns = 9;
      }

      int spacing = rowWidth / this.columns;
      if (spacing < 2 * this.cellSpacing) {
         this.cellSpacing = spacing;
      } else {
         this.cellSpacing = this.cellSpacing * 2;
      }

      // When the longer sequence matches nothing, the key is dropped: the previous sequence is
      // restored and rematched, the list is hidden only if that also fails, and the device beeps.
      if (!this.fillSuggestions()) {
         keySequence.setLength(length);
         this.suggestionCount = Dictionary.match(keySequence.toString(), !DeviceInfo.hasTouch, suggestions, suggestionFlags);
         if (this.suggestionCount <= 0) {
            this.hideSuggestions();
         }

         Util.beep();
      }

   }

   /**
    * Only when addLine items exist: UP scrolls the list back one line, stopping at 0, and DOWN
    * scrolls forward one line; other keys are not consumed.
    */
   private boolean handleNavKey(int keyCode) {
      switch(this.items != null ? getKeyCategory(keyCode) : 0) {
      case 1:
         if (this.itemScroll > 0) {
            --this.itemScroll;
         }

         return true;
      case 6:
         ++this.itemScroll;
         return true;
      default:
         return false;
      }
   }

   protected void onCursorMoved(int delta) {
   }

   protected void onContentPressed(int x, int y) {
   }

   /**
    * A tap on the content opens the menu by default or, when there is no menu, closes the screen.
    */
   protected void onClick(int x, int y) {
      if (this.menu != null) {
         this.showMenu();
      } else {
         GameController.popScreen();
      }

   }

   protected void onScrollChanged(int position) {
   }

   /**
    * Repaints only while the canvas is showing this screen. refreshScreen passes true and
    * requestRepaint passes false.
    */
   public final void repaintScreen(boolean immediate) {
      if (this.isVisible()) {
         if (DeviceInfo.hasNoSplitLayout) {
            GameController.canvas.setSoftKeyLabels(this.leftAction, this.rightAction);
         }

         GameController.canvas.repaintScreen(immediate);
      }

   }

   public final void requestRepaint() {
      this.repaintScreen(false);
   }

   public final void refreshScreen() {
      this.repaintScreen(true);
   }

   /**
    * Ends any pending multi-tap character, closes the candidate list without repainting, and
    * restarts the caret blink phase.
    */
   public final void resetInput() {
      this.pendingKeyIndex = -1;
      this.suggestionsVisible = false;
      this.idleCounter = 0;
   }

   /**
    * Centres the current page's characters in the bar and puts the cursor on the middle column.
    * Example: 7 columns with 10 characters, on page 1, give count 3, visibleStart (7 - 3 + 1) / 2
    * = 2 and visibleCursor 7 / 2 - 2 = 1, the middle of the three. A full page gives start 0 and
    * cursor 3.
    */
   private void updateVisibleCells() {
      int count;
      if ((count = this.charCount - this.pageIndex * this.columns) > this.columns) {
         count = this.columns;
      }

      this.visibleCount = count;
      this.visibleStart = (this.columns - this.visibleCount + 1) / 2;
      this.visibleCursor = this.columns / 2 - this.visibleStart;
   }

   /**
    * Selects a word, wrapping out-of-range indexes to 0, and loads its first 2 * columns
    * characters into chars from offset 0; changeSuggestionPage loads more on demand.
    */
   private void loadSuggestion(int index) {
      if (index < 0 || index >= this.suggestionCount) {
         index = 0;
      }

      this.suggestionIndex = index;
      this.charCount = Dictionary.loadWordChars(suggestions[this.suggestionIndex], false, 0, 2 * this.columns, chars);
      this.pageCount = (this.charCount + this.columns - 1) / this.columns;
      this.pageIndex = 0;
      this.updateVisibleCells();
      this.requestRepaint();
   }

   /**
    * Attaches a field and picks the input mode. An editor with mode 0 gets the saved default,
    * which itself becomes 2 when unset; any other editor gets the low 16 bits of its mode. Passing
    * null detaches the field, but any caret timer keeps running until onHide.
    */
   public final void setEditor(MenuItem2 field) {
      this.editor = field;
      if (this.editor != null) {
         if (Settings.defaultInputMode == 0) {
            Settings.defaultInputMode = 2;
         }

         inputMode = this.editor.mode == 0 ? Settings.defaultInputMode : this.editor.mode & 0xffff;
         // The caret timer is kept for later editors until onHide cancels it.
         if (this.caretTimer == null) {
            this.caretTimer = ThrottledTimerTask.scheduleRepeating(this, 500, 500);
         }
      }

      this.resetInput();
   }

   /**
    * Repeat calls onCursorMoved(direction) 50 ms after the call and then every 250 ms until
    * cancelRepeatTimer runs. A timer that is already running is reused.
    */
   public final void startScroll(int direction) {
      this.scrollDirection = direction;
      this.scrollStep = 0;
      if (this.repeatTimer == null) {
         this.repeatTimer = ThrottledTimerTask.scheduleRepeating(this, 50, 250);
      }

   }

   /**
    * Uses the same timer, but each tick scrolls by step through scrollTo instead of moving the
    * cursor.
    */
   private void startScrollRepeat(int step) {
      this.scrollDirection = 0;
      this.scrollStep = step;
      if (this.repeatTimer == null) {
         this.repeatTimer = ThrottledTimerTask.scheduleRepeating(this, 50, 250);
      }

   }

   public final void setDisabled(boolean disabled) {
      if (this.disabled != disabled) {
         this.disabled = disabled;
         this.needsRepaint = true;
         this.refreshScreen();
      }

   }

   /**
    * Clamps the position to the range 0 to scrollMax and reports a change through onScrollChanged.
    * scrollPos itself is updated only by the next drawScrollbar call, so repeat ticks keep
    * stepping from the last drawn position.
    */
   private void scrollTo(int position) {
      if (position < 0) {
         position = 0;
      }

      if (position >= this.scrollMax) {
         position = this.scrollMax;
      }

      if (position != this.scrollPos) {
         this.onScrollChanged(position);
      }
   }

   /**
    * Unlike replaceText, this applies no length limit and does not call onChanged.
    */
   public final void setText(String text) {
      if (this.editor != null) {
         this.editor.applyText(text, true);
      }

   }

   protected void onReset() {
   }

   public boolean isClearable() {
      return true;
   }

   /**
    * Each mode item is set through setChecked according to whether the field allows it: every mode
    * when the top bit of editor.mode is clear, otherwise only the mode in its low 16 bits. The
    * current mode is selected as the radio choice.
    */
   private void showOptionsMenu() {
      if (optionsMenu == null) {
         // The menu is built once and kept in a static field; the listener is reset to the screen
         // that opens it, below.
         optionsMenu = new Menu(626, this);

         for(int i = 0; i < Dictionary.ids.length; ++i) {
            optionsMenu.add(new MenuItem(9800 + Dictionary.ids[i], -1, Strings.localize(Dictionary.modeNames[i]), 2));
         }
      }

      int allowedMode = (this.editor.mode & -2147483648) == 0 ? 0 : this.editor.mode & 0xffff;

      for(int i = 0; i < Dictionary.ids.length; ++i) {
         boolean allowed = allowedMode == 0 || allowedMode == Dictionary.ids[i];
         optionsMenu.setChecked(9800 + Dictionary.ids[i], allowed);
      }

      optionsMenu.setCommandListener(this);
      optionsMenu.selectRadio(9800 + inputMode, true);
      // 9808 is the command for input mode 8, the dictionary mode handled by addDictionaryKey.
      optionsMenu.setEnabled(9808, !DeviceInfo.isSpecialPlatform && !Settings.hideAdvanced);
      optionsMenu.show();
   }

   /**
    * Clears pointer state and pending input, calls onReset, and resends the soft-key actions on
    * hasNoSplitLayout devices.
    */
   protected final void resetInteraction() {
      this.hoverZone = 0;
      this.pressedZone = 0;
      this.resetInput();
      this.onReset();
      if (DeviceInfo.hasNoSplitLayout) {
         GameController.canvas.setSoftKeyLabels(this.leftAction, this.rightAction);
      }

   }

   /**
    * Calls prepareMenu so that subclasses can update items before the menu shows. Returns false
    * when there is no menu.
    */
   public final boolean showMenu() {
      if (this.menu == null) {
         return false;
      } else {
         this.prepareMenu();
         this.menu.show();
         return true;
      }
   }

   private void openEditor() {
      EditorPicker.open(this.editor, this);
   }

   /**
    * Timers are told apart by identity. A timer no longer held in its field, such as a multi-tap
    * timer replaced by a later press, matches none of the branches.
    */
   public void onTimer(Timer timer) {
      if (timer == this.multiTapTimer) {
         this.pendingKeyIndex = -1;
         this.needsRepaint = true;
         this.requestRepaint();
      }

      // Caret ticks are skipped while candidates show or while bit 8192 of editor.flags is set,
      // which leaves the phase unchanged.
      if (timer == this.caretTimer && !this.suggestionsVisible && this.editor != null && (this.editor.flags & 8192) == 0) {
         ++this.idleCounter;
         // The phase runs 0, 1, 2, 0. At 500 ms per tick, the caret shows for one second and hides
         // for half a second.
         if (this.idleCounter > 2) {
            this.idleCounter = 0;
         }

         this.caretBlink = true;
         this.requestRepaint();
      }

      if (timer == this.repeatTimer) {
         if (this.scrollDirection != 0) {
            this.onCursorMoved(this.scrollDirection);
         }

         if (this.scrollStep != 0) {
            this.scrollTo(this.scrollPos + this.scrollStep);
         }
      }

   }

   /**
    * The change applies to all screens through the static showGrid, and the highlighted cell is
    * cleared.
    */
   public final void toggleGrid() {
      showGrid = !showGrid;
      this.selectedKey = -1;
      this.requestRepaint();
   }

   /**
    * Disabled screens draw with the highlight variants of the background and line colours and with
    * textColorAlt.
    */
   public final void selectColorScheme() {
      if (this.disabled) {
         this.fillColor = bgColorHighlight;
         this.backgroundColor = lineColorHighlight;
         this.textFillColor = textColorAlt;
      } else {
         this.fillColor = bgColorNormal;
         this.backgroundColor = lineColorNormal;
         this.textFillColor = textColor;
      }
   }

   protected void onSizeChanged() {
   }

   protected void prepareMenu() {
   }

   protected void onShow() {
      if (this.editor != null && this.caretTimer == null) {
         this.caretTimer = ThrottledTimerTask.scheduleRepeating(this, 500, 500);
      }
   }

   protected void onDeactivate() {
   }

   public void onCommand(MenuItem item) {
      this.handleCommand(item);
   }

   public final void refresh() {
      this.requestRepaint();
   }

   /**
    * Labels come first, because layoutContent reads the heights they set.
    */
   public final void updateLayout() {
      this.updateLabels();
      this.layoutContent();
   }

   /**
    * Matches the key sequence against the dictionary into the shared suggestion arrays. On a match
    * it opens the list at the first word and forces a full repaint. Otherwise it returns false and
    * changes nothing but suggestionCount.
    */
   private boolean fillSuggestions() {
      this.suggestionCount = Dictionary.match(keySequence.toString(), !DeviceInfo.hasTouch, suggestions, suggestionFlags);
      if (this.suggestionCount <= 0) {
         return false;
      } else {
         this.needsRepaint = true;
         this.suggestionsVisible = true;
         this.loadSuggestion(0);
         this.requestRepaint();
         return true;
      }
   }

   /**
    * Called on every paintAll. It reassigns the shared colours only when the scheme from
    * Feedback.isNight() differs from colorSchemeId: scheme 2 when isNight() returns true, 1
    * otherwise.
    */
   public static void updateColors() {
      int scheme = Feedback.isNight() ? 2 : 1;
      if (scheme != colorSchemeId) {
         colorSchemeId = scheme;
         if (scheme == 2) {
            bgColorNormal = 0;
            bgColorHighlight = 0;
            lineColorNormal = 0;
            lineColorHighlight = 0;
            textColor = 32768;
            textColorAlt = 32768;
            disabledColor = 4214848;
            activeColor = 255;
            iconColor = 2109472;
            arrowColor = 65280;
            iconColorAlt = 65280;
            textColorDim = 3162160;
            panelColor = 2109472;
            accentColor = 65280;
            softkeyBgColor = 12288;
            suggestionBgColor = 32768;
            keyBgColor = 3162144;
            keyFgColor = 65280;
            selectionColor = 0;
            highlightTextColor = 65280;
            shadowColor = 32768;
            gridColor = 3162160;
            borderColorAlt = 32768;
            titleBgColor = 0;
            cursorColor = 65280;
            titleFgColor = 65280;
            labelColor = 2109472;
            labelColorBright = 32768;
            focusColor = 2109472;
            schemeTextColor = 32768;
         } else {
            bgColorNormal = 16777215;
            bgColorHighlight = 15790320;
            lineColorNormal = 16316671;
            lineColorHighlight = 15790320;
            textColor = 0;
            textColorAlt = 0;
            disabledColor = 12632256;
            activeColor = 255;
            iconColor = 6316287;
            arrowColor = 16777215;
            iconColorAlt = 0;
            textColorDim = 12632256;
            panelColor = 12632256;
            accentColor = 255;
            softkeyBgColor = 12632192;
            suggestionBgColor = 12632192;
            keyBgColor = 14737663;
            keyFgColor = 0;
            selectionColor = 16777215;
            highlightTextColor = 8421504;
            shadowColor = 0;
            gridColor = 12632256;
            borderColorAlt = 12632256;
            titleBgColor = 16777215;
            cursorColor = 0;
            titleFgColor = 255;
            labelColor = 160;
            labelColorBright = 16777215;
            focusColor = 16777088;
            schemeTextColor = 0;
         }
      }
   }
}
