package app.device.SCR;

import app.device.DateTime;
import app.device.DeviceInfo;
import app.device.GameController;
import app.device.GuiResources;
import app.device.Settings;
import app.device.Strings;
import app.device.ThrottledTimerTask;
import app.device.TimerListener;
import app.device.Util;
import app.device.AUDIO.Audio;
import app.device.GPS.Gps;
import app.device.NAV.NavRoute;
import app.device.NAV.NavState;
import app.device.NAV.NavSymbolRenderer;
import app.device.NAV.Navigator;
import app.device.UI.Dialog;
import app.device.UI.Feedback;
import app.device.UI.Menu;
import app.device.UI.MenuItem;
import app.device.UI.MessageCanvas;
import app.device.UI.TextFont;
import app.device.UI.TextInputField;
import math.GeoPoint;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main navigation screen handling guidance display, route rendering, and user interactions.
 */
public final class NavScreen extends TextInputField implements TimerListener {
    private Navigator navigator;
    private NavSymbolRenderer renderer;
    private Gps gps;
    private boolean showCompass;
    private Timer toastTimer;

    private boolean compactMode = false;

    // route list layout
    private int[] pageBounds;
    private int visibleRows;

    private boolean darkMode;
    private int bgColor;
    private int fgColor;
    private int dimColor;
    private int statusColor;

    private int textColor;
    private int bgColorAlt;
    private int selectionColor;

    private int iconFill;
    private int iconHighlight;

    private int routeBg;

    private int routeField;

    private int infoY;
    private int bottomY;
    private int linePad;
    private int rowHeight;
    private int rowPad;
    private int overlayHeight;
    private int symbolIndex;

    private boolean countingDown;
    private int countdownEnd;
    private Timer countdownTimer;

    private int symbolAlign;
    private int dialWidth;
    private int dialHeight;
    private int dialX;
    private int dialY;
    private int panelWidth;

    private int nextStopX;
    private int nextStopY;
    private int nextStopW;
    private int nextStopH;
    private int nextStopPanelW;

    private String overlayText;
    private int overlayType;
    private String overlaySubText;
    private int overlayFlag;

    private int currentPage;
    private int refreshTimeout;
    private boolean alertActive;
    private Timer adjustTimer;
    private int brightness = 0x80;

    private int scrollPos;
    private int scrollLimit;
    private int cursorPos;
    private int routeBase;
    private int routeToken;

    private int detailPos;
    private int detailMax;
    private int scrollPos2;
    private int scrollMax2;
    private Menu softMenu;

    public Menu mainMenu;
    private Menu navMenu;
    public Menu pauseMenu;

    int demoMode;

    public NavScreen() {
        buildNavMenu();
        buildPauseMenu();
        buildMainMenu();
        buildSoftMenu();

        this.menu = this.navMenu;
        this.renderer = new NavSymbolRenderer();
        this.navigator = Navigator.getInstance();
        this.gps = Gps.getInstance();
        this.readOnly = true;
    }

    public final boolean isFullScreen() { return true; }

    private boolean drawCountdown(Graphics g) {
        if (!countingDown) return false;
        int w = this.contentWidth;
        int h = this.contentHeight;
        TextFont bigFont = GuiResources.getStyle(18);
        TextFont smallFont = GuiResources.getStyleForFlags(8, this.textColor);
        drawPanel(g, true, this.statusColor);
        g.setColor(this.textColor);
        TextFont.drawCentered(bigFont, g, 2, Strings.get(354), w / 2, 20);
        int delay = this.navigator.extraMinutes;
        int minutes = delay % 60;
        int hours = delay / 60;
        String timeStr = "+" + Util.formatZeroPadded(hours, 2, 0) + ":" + Util.formatZeroPadded(minutes, 2, 0) + " H";
        smallFont.drawString(g, timeStr, w / 2 - smallFont.stringWidth(timeStr) / 2, h / 2, 0);
        int remaining = (this.countdownEnd - Util.currentMillis() + 500) / 1000;
        if (remaining < 1) remaining = 1;
        bigFont.drawString(g, "" + remaining, 10, h - 10, 36);
        return true;
    }

    private void resetOverlay() {
        this.overlayText = null;
        this.overlaySubText = null;
        this.overlayType = 22;
        this.overlayFlag = 0;
        this.alertActive = false;
    }

    private void drawRouteTimes(Graphics g) {
        drawTitle(g, Strings.get(373));
        TextFont font = GuiResources.getStyle(20);
        int lineHeight = font.getHeight();
        int headerHeight = getRowHeight(20) + 2;
        int areaHeight = this.contentHeight - headerHeight;
        int pageSize = areaHeight / lineHeight;
        int offset = 9 - pageSize;
        if (offset < 0) offset = 0;
        if (this.scrollMax2 != offset) {
            this.scrollMax2 = offset;
            this.scrollPos2 = 0;
        }
        if (this.scrollPos2 >= this.scrollMax2) this.scrollPos2 = this.scrollMax2;
        if (this.scrollPos2 < 0) this.scrollPos2 = 0;
        int rowY = headerHeight;
        g.setColor(this.fgColor);
        for (int row = 0; row < pageSize; row++) {
            int idx = row + this.scrollPos2;
            if (idx >= 9) break;
            String timeStr;
            String distStr;
            if (idx < this.navigator.routeCount) {
                timeStr = DateTime.formatClock(this.navigator.kindTimes[idx], false);
                distStr = Util.formatDistanceShort(this.navigator.kindDists[idx]);
            } else {
                timeStr = "---";
                distStr = "---";
            }
            String line = "F" + (1 + idx) + ":  " + timeStr + " hrs    " + distStr;
            font.drawString(g, line, 4, rowY, 20);
            rowY += lineHeight;
        }
        drawScroller(g, this.scrollPos2, this.scrollMax2);
        drawScrollArrows(g, this.scrollPos2, this.scrollMax2);
    }

    private void drawOverview(Graphics g) {
        this.drawTitle(g, Strings.get(this.navigator.idle ? 371 : 355));
        TextFont font = GuiResources.getStyle(20);
        int fy = font.getHeight();
        int top = getRowHeight(20) + 2;
        int y = top;
        int width = this.contentWidth;
        int height = this.contentHeight;
        int margin = 4;
        int innerWidth = width - 8;
        int paramHeight = height - y;
        if (this.detailPos > this.detailMax) this.detailPos = this.detailMax;
        if (this.detailPos < 0) this.detailPos = 0;
        g.setColor(this.fgColor);
        boolean notGuiding = this.navigator.state != 1;
        if (notGuiding) this.updateOverlay();
        if (this.detailPos == 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("\u0002");
            if (this.navigator.origin != null) {
                sb.append(Strings.get(169) + " " + this.navigator.origin.getTitle() + "\n");
            }
            if (this.navigator.destination != null) sb.append(Strings.get(170) + " " + this.navigator.destination.getTitle());
            sb.append("\u0004");
            TextFont block = new TextFont(font, font, margin, y, innerWidth, paramHeight, sb.toString(), false);
            y = block.paint(g);
            if (y + (4 * fy) > top + height && !notGuiding) {
                this.detailMax = 1;
            } else {
                this.detailMax = 0;
                this.detailPos = 0;
            }
            if (this.detailMax == 0) {
                y += 2;
                g.drawLine(margin, y, margin + innerWidth, y);
                y += 2;
            }
        }
        if ((this.detailPos == 1 || this.detailMax == 0) && !notGuiding) {
            String dist = Util.formatDistanceShort(this.navigator.distance());
            String time = DateTime.formatClock(this.navigator.time(), false) + "h";
            String speed = Util.formatSpeed(this.navigator.speed());
            String timeLabel = Strings.get(374) + ":";
            String distLabel = Strings.get(389) + ":";
            String speedLabel = Strings.get(391) + ":";
            int timeW = font.stringWidth(timeLabel);
            int distW = font.stringWidth(distLabel);
            int speedW = font.stringWidth(speedLabel);
            int maxLabelW = timeW;
            if (maxLabelW < distW) maxLabelW = distW;
            if (maxLabelW < speedW) maxLabelW = speedW;
            int col = margin + maxLabelW + font.stringWidth(" ");
            font.drawString(g, timeLabel, margin, y, 20);
            font.drawString(g, time, col, y, 20);
            y += fy;
            font.drawString(g, distLabel, margin, y, 20);
            font.drawString(g, dist, col, y, 20);
            y += fy;
            font.drawString(g, speedLabel, margin, y, 20);
            font.drawString(g, speed, col, y, 20);
        }
        if (notGuiding) {
            if (this.overlayText != null) this.drawLabel(g, this.overlayText, null, this.alertActive ? 16711680 : this.statusColor, this.textColor, 20, 0, true);
            return;
        }
        this.drawScroller(g, this.detailPos, this.detailMax);
        this.drawScrollArrows(g, this.detailPos, this.detailMax);
    }

    private void drawGuidance(Graphics g) {
        int maneuver = 0;
        this.updateOverlay();
        this.computeLayout();
        this.drawBottomBar(g);
        boolean compass = false;
        boolean route = false;
        if (this.navigator.hasManeuver()) {
            switch (maneuver = this.navigator.getManeuver()) {
                case 2:
                case 208:
                case 308:
                    compass = true;
                    break;
                default:
                    route = true;
                    break;
            }
        } else if ((this.navigator.state == 22 || this.navigator.state == 23 || this.navigator.state == 9 || this.navigator.state == 10)
                && this.navigator.hasTargetDistance()) {
            compass = true;
        }
        if (!compass && !route) {
            if (this.navigator.isSearching()) {
                this.drawWaiting(g);
            }
        } else if (compass) {
            int heading = this.navigator.getHeadingAngle();
            int distance = (int) this.navigator.getTargetDistance();
            this.layoutPanels(false);
            this.drawDistance(g, distance, maneuver == 2);
            this.drawCompass(g, heading);
        } else {
            int distance = (int) this.navigator.getNextDistance();
            if (distance >= 10 && distance < 300) {
                distance -= 10;
            }
            NavState next = this.navigator.getNextStop();
            if (next == null) {
                return;
            }
            NavState following = this.navigator.getFollowingStop();
            this.layoutPanels(following != null);
            this.drawDistance(g, distance, maneuver == 2);
            this.drawManeuver(g, maneuver, next);
            if (following != null) {
                this.drawNextStop(g, following);
            }
            if (this.showCompass) {
                this.drawCompass(g, this.navigator.getHeadingAngle());
            }
        }
        if (!this.drawStopImage(g)) {
            this.drawSpeedLimit(g);
        }
        this.drawOverlay(g);
        this.drawGpsStatus(g);
        this.drawAlert(g, true);
    }

    private void drawRouteList(Graphics g) {
        TextFont styleLarge = null;
        TextFont styleSmall = null;
        TextFont styleStatus = null;
        String valueText = null;
        this.drawTitle(g, Strings.get(357));
        int ty = this.getRowHeight(20);
        NavRoute route = this.navigator.getRoute();
        if (route == null) {
            this.drawAlert(g, true);
            return;
        }
        String prefix = Strings.get(580) + " ";
        int width = this.contentWidth;
        int height = this.contentHeight - ty;
        int rowH;
        int margin;
        int subGap;
        TextFont sampleFont;
        String sample;
        if (this.compactMode) {
            rowH = 16;
            styleStatus = GuiResources.getStyle(3);
            margin = 0;
            subGap = 0;
            sampleFont = styleStatus;
            sample = "999999";
        } else {
            rowH = 19;
            styleLarge = GuiResources.getStyle(23);
            styleSmall = GuiResources.getStyle(22);
            margin = 2;
            subGap = styleSmall.getHeight() + 3;
            sampleFont = styleLarge;
            sample = "999";
        }
        int idxW = sampleFont.stringWidth(sample);
        int rowMin = rowH + 2 * margin;
        int rowCount = height / (rowMin + subGap);
        int rowStep = height / rowCount;
        int subH = rowStep - rowMin;
        if (this.compactMode) rowH = rowStep;
        this.visibleRows = rowCount;
        this.pageBounds = new int[rowCount + 1];
        this.updateWindow(false);
        int total = route.size + 1;
        int base = this.routeBase;
        int offset = this.scrollPos - base;
        int count = this.scrollLimit - base;
        int selected = this.cursorPos - base;
        int visibleTotal = total - base;
        int rowY = ty;
        int textX = idxW + rowH + 4 * margin;
        if (!route.hasTarget) {
            g.setColor(this.bgColor);
            g.fillRect(0, rowY, width, rowStep);
            g.setColor(this.fgColor);
            TextFont font = GuiResources.getStyle(22);
            font.drawString(g, Strings.get(392), 4, rowY + 8, 20);
            rowCount = 0;
        }
        for (int r = 0; r < rowCount && r + offset < visibleTotal; r++) {
            int iconY = rowY + 1;
            int baseY = iconY + rowMin + 1;
            if (this.compactMode) iconY--;
            this.pageBounds[r] = rowY;
            this.pageBounds[r + 1] = rowY + rowStep;
            int absIdx = r + offset + base;
            boolean highlighted = r + offset == selected;
            int symbolId;
            NavState stop;
            int segDist;
            int cumDist;
            int cumTime;
            int segTime;
            boolean alerted;
            String desc;
            String subLabel;
            if (absIdx >= route.size) {
                symbolId = 308;
                stop = null;
                segDist = 0;
                cumDist = 0;
                cumTime = 0;
                segTime = 0;
                alerted = false;
                desc = Strings.get(408);
                subLabel = null;
            } else {
                stop = route.stops[absIdx];
                symbolId = stop.symbolId;
                segDist = stop.segDist;
                cumDist = stop.cumDist;
                cumTime = stop.cumTime;
                segTime = stop.segTime;
                alerted = stop.alerted;
                if (this.compactMode) {
                    desc = stop.describe(prefix);
                    subLabel = stop.getSubLabel();
                } else {
                    desc = stop.describe(true, prefix);
                    subLabel = null;
                }
                if (desc == null && (stop.symbolId == 53 || stop.symbolId == 54) && absIdx > 0) {
                    NavState prev = route.stops[absIdx - 1];
                    if (this.compactMode) {
                        desc = prev.describe(prefix);
                        subLabel = prev.getSubLabel();
                    } else {
                        desc = prev.describe(true, prefix);
                    }
                }
                if (desc == null) {
                    desc = stop.label != null && stop.label.length() > 0 ? stop.label : "";
                }
            }
            switch (this.routeField) {
                case 0:
                    valueText = Util.formatDistanceShort(cumDist - segDist);
                    break;
                case 1:
                    valueText = DateTime.formatClock(segTime, false);
                    break;
                case 2:
                    valueText = Util.formatDistanceShort(route.totalLen - (cumDist - segDist));
                    break;
                case 3:
                    valueText = DateTime.formatClock(route.totalTime - (cumTime - segTime), false);
                    break;
                case 4:
                    valueText = Util.formatDistanceShort(segDist);
                    break;
                case 5:
                    valueText = DateTime.formatClock(cumTime - segTime, false);
                    break;
                case 6:
                    valueText = DateTime.formatClock(route.timeLeft - (route.totalTime - (cumTime - segTime)), true);
                    break;
                default:
                    break;
            }
            int bg = highlighted ? (alerted ? 16748688 : this.bgColorAlt) : (alerted ? 16736352 : this.bgColor);
            g.setColor(bg);
            g.fillRect(0, rowY, width, rowStep + 1);
            int fg;
            int accent;
            int iconBg;
            if (highlighted && this.selectionColor >= 0) {
                fg = this.selectionColor;
                accent = this.selectionColor;
                iconBg = bg;
            } else {
                fg = this.fgColor;
                accent = this.iconHighlight;
                iconBg = this.iconFill;
            }
            g.setColor(iconBg);
            g.fillRect(idxW, iconY, rowH + 2 * margin, rowH + 2 * margin);
            this.renderer.drawManeuver(g, symbolId, stop, idxW + margin, iconY + margin, rowH, rowH, 0, accent, iconBg, 0, 2);
            g.setColor(fg);
            if (this.compactMode) {
                int textH = styleStatus.getHeight();
                int badgeX = textX + 6;
                int lineY = iconY + (rowStep / 2);
                if (subLabel != null && subLabel.length() > 0) {
                    int accentColor;
                    switch (subLabel.charAt(0)) {
                        case 'A':
                            accentColor = 12582912;
                            break;
                        case 'E':
                            accentColor = 49152;
                            break;
                        default:
                            accentColor = 192;
                            break;
                    }
                    int badgeW = styleStatus.stringWidth(subLabel) + 8;
                    int badgeH = rowH - 4;
                    g.setColor(accentColor);
                    g.fillRoundRect(badgeX, lineY - badgeH / 2, badgeW, badgeH, 4, 4);
                    TextFont badgeStyle = GuiResources.getStyleForFlags(3, 16777215);
                    badgeStyle.drawString(g, subLabel, badgeX + 4, lineY - textH / 2 + 1, 0);
                    badgeX += badgeW + 4;
                }
                styleStatus = GuiResources.getStyleForFlags(3, fg);
                g.setColor(fg);
                styleStatus.drawString(g, desc, badgeX, lineY - textH / 2 + 1, 0);
                styleStatus.drawString(g, valueText, 2, lineY - textH / 2 + 1, 0);
            } else {
                styleSmall.drawString(g, desc, idxW, baseY + (subH - styleSmall.getHeight()) / 2 - 1, 20);
                styleLarge.drawString(g, valueText, width - GuiResources.padding - 8, iconY + rowMin - 1, 40);
                styleLarge.drawString(g, "" + (r + offset + 1), 2, iconY + 1, 20);
                if (r + 1 < rowCount) {
                    g.drawLine(0, rowY + rowStep - 1, width - 1, rowY + rowStep - 1);
                }
            }
            if (highlighted && this.selectionColor >= 0) {
                g.setColor(this.selectionColor);
                g.drawRect(0, rowY, width - 1, rowStep - 1);
            }
            rowY += rowStep;
        }
        this.drawScroller(g, offset, count);
        this.drawScrollArrows(g, selected, total - 1);
        this.drawAlert(g, false);
    }

    private void drawInfo(Graphics g) {
        int[] extra = new int[6];
        this.drawTitle(g, Strings.get(372));
        TextFont font = GuiResources.getStyle(22);
        int lineHeight = font.getHeight();
        int y = this.getRowHeight(20) + 2;
        String destName = this.navigator.destination.getTitle();
        String destAddr = this.navigator.destination.getAddress();
        String type = Strings.get(439 + this.navigator.kindIndex);
        String eta = DateTime.formatClock(this.navigator.getEta(), false) + "h";
        String remaining = Util.formatDistanceShort(this.navigator.getRemainingDist());
        String speed1 = Util.formatSpeed(this.navigator.getCurrentSpeed());
        String speed2 = Util.formatSpeed(this.navigator.getAverageSpeed());
        String currentLabel = Strings.get(402) + ": ";
        String nextLabel = Strings.get(403) + ": ";
        String etaLabel = Strings.get(404) + ": ";
        String distLabel = Strings.get(405) + ": ";
        String speed1Label = Strings.get(406) + ": ";
        String speed2Label = Strings.get(407) + ": ";
        extra[0] = font.stringWidth(currentLabel);
        extra[1] = font.stringWidth(nextLabel);
        extra[2] = font.stringWidth(etaLabel);
        extra[3] = font.stringWidth(distLabel);
        extra[4] = font.stringWidth(speed1Label);
        extra[5] = font.stringWidth(speed2Label);
        for (int i = 1; i < 6; i++) {
            if (extra[0] < extra[i]) extra[0] = extra[i];
        }
        int valueX = 4 + extra[0] + font.stringWidth(" ");
        int lineY = y;
        g.setColor(this.fgColor);
        font.drawString(g, currentLabel, 4, y, 20);
        lineY += lineHeight;
        font.drawString(g, destName, 8, lineY, 20);
        lineY += lineHeight;
        font.drawString(g, destAddr, 8, lineY, 20);
        lineY += lineHeight;
        font.drawString(g, nextLabel, 4, lineY, 20);
        int typeX;
        if (4 + extra[1] + font.stringWidth(type) < this.contentX + this.contentWidth) {
            typeX = 4 + extra[1];
        } else {
            lineY += lineHeight;
            typeX = 8;
        }
        font.drawString(g, type, typeX, lineY, 20);
        lineY += lineHeight;
        font.drawString(g, etaLabel, 4, lineY, 20);
        font.drawString(g, eta, valueX, lineY, 20);
        lineY += lineHeight;
        font.drawString(g, distLabel, 4, lineY, 20);
        font.drawString(g, remaining, valueX, lineY, 20);
        lineY += lineHeight;
        font.drawString(g, speed1Label, 4, lineY, 20);
        font.drawString(g, speed1, valueX, lineY, 20);
        lineY += lineHeight;
        font.drawString(g, speed2Label, 4, lineY, 20);
        font.drawString(g, speed2, valueX, lineY, 20);
    }

    private void drawSymbolViewer(Graphics g) {
        this.resetOverlay();
        this.computeLayout();
        this.layoutPanels(false);
        this.renderer.reset();
        this.renderer.drawSymbol(g, this.symbolIndex, 0, null, this.dialX, this.dialY, this.dialWidth, this.dialHeight, this.symbolAlign, 0);
    }

    private void drawDistance(Graphics g, int distance, boolean offRoute) {
        if (distance >= 0) {
            String distStr;
            if (this.navigator.state != 9 && this.navigator.state != 10) {
                distStr = Util.formatDistanceCompact(distance);
            } else {
                distStr = Util.formatDistanceLong(distance);
            }
            int sp = distStr.indexOf(32);
            if (sp < 0) return;
            String unit = distStr.substring(sp + 1);
            String value = distStr.substring(0, sp);
            int color = offRoute ? 16711680 : this.textColor;
            g.setColor(color);
            TextFont largeFont = GuiResources.getStyleForFlags(8, color);
            int valueW = largeFont.stringWidth(value);
            int unitW = largeFont.stringWidth(unit);
            int lineH = largeFont.getHeight();
            int leftX = (this.contentWidth - (valueW + unitW)) / 2;
            int y = this.contentHeight - this.rowHeight + this.rowPad + lineH;
            largeFont.drawString(g, value, leftX, y, 36);
            largeFont.drawString(g, unit, leftX + valueW, y, 36);
        }
        if (this.navigator.kindIndex != 0) {
            String laneText = "F" + (this.navigator.kindIndex + 1);
            g.setColor(this.textColor);
            TextFont font = GuiResources.getStyle(18);
            int laneY = this.contentHeight - this.rowHeight / 2;
            font.drawString(g, laneText, this.contentWidth - 1, laneY, 10);
        }
    }

    private void drawBottomBar(Graphics g) {
        g.setColor(this.statusColor);
        g.fillRect(0, this.contentHeight - this.rowHeight, this.contentWidth, this.rowHeight);
    }

    private void drawAlert(Graphics g, boolean withGps) {
        String text = null;
        switch (this.navigator.state) {
            case 13:
                text = Strings.get(76);
                break;
            case 14:
                text = Strings.get(76) + " 1";
                break;
            case 15:
                text = Strings.get(76) + " 2";
                break;
            case 16:
                text = Strings.get(76) + " 3";
                break;
            case 17:
                text = Strings.get(276);
                break;
            case 18:
                text = Strings.get(209);
                break;
            case 19:
                text = Strings.get(77);
                break;
            case 20:
                text = Strings.get(274) + "*";
                break;
            case 21:
                text = Strings.get(585);
                break;
            case 24:
                text = Strings.get(276) + "*";
                break;
            case 25:
                text = Strings.get(275);
                break;
            case 26:
                text = Strings.get(274);
                break;
            default:
                break;
        }
        if (text == null) {
            if (this.navigator.silentMode != 0 || this.navigator.idle || !withGps) {
                return;
            }
            if (this.navigator.gpsStatus == 3 || this.navigator.gpsStatus == 4) {
                text = this.gps.current.getStatusText();
            }
        }
        if (text == null) {
            return;
        }
        int w = this.contentWidth;
        int h = this.contentHeight;
        int boxW = 75 * w / 100;
        int boxH = 75 * h / 100;
        if (DeviceInfo.isLargeScreen) {
            boxW = 25 * w / 100;
        }
        if (boxH > boxW / 2) {
            boxH = boxW / 2;
        }
        int x = (w - boxW) / 2;
        int y = (h - boxH) / 2;
        int arc = boxW / 6;
        g.setColor(16711680);
        g.fillRoundRect(x, y, boxW, boxH, arc, arc);
        g.setColor(0);
        g.drawRoundRect(x, y, boxW, boxH, arc, arc);
        TextFont font = GuiResources.getStyle(18);
        int lineH = font.getHeight();
        int lines = TextFont.countLines(text, font, boxW);
        g.setColor(16777215);
        TextFont.drawWrapped(text, g, font, x + boxW / 2, y + boxH / 2 - lines * lineH / 2, boxW, 0, 0, null, 17, false);
    }

    private boolean drawStopImage(Graphics g) {
        NavState next = this.navigator.getNextStop();
        if (next == null) {
            return false;
        }
        if (!next.hasImage && this.demoMode != 1) {
            return false;
        }
        Image image = GuiResources.getImage6();
        if (image == null) {
            return false;
        }
        int margin = GuiResources.scaleToPixels(5);
        g.drawImage(image, this.contentX + this.contentWidth - margin, this.contentY + this.contentHeight - margin - this.rowHeight, 40);
        return true;
    }

    private void drawGpsStatus(Graphics g) {
        if (this.navigator.silentMode != 0) {
            return;
        }
        if (this.navigator.idle) {
            return;
        }
        int color;
        boolean twoDots;
        switch (this.navigator.gpsStatus) {
            case 1:
                color = 255;
                twoDots = false;
                break;
            case 2:
                color = 16711680;
                twoDots = false;
                break;
            case 5:
                color = 16711680;
                twoDots = true;
                if (this.navigator.getManeuver() == 210) {
                    return;
                }
                break;
            default:
                return;
        }
        int size = GuiResources.scaleToPixels(30);
        int gap = size / 4;
        int y = this.contentHeight - this.rowHeight - size - gap;
        g.setColor(color);
        g.fillArc(gap, y, size, size, 0, 360);
        if (twoDots) {
            g.fillArc(gap + size + gap, y, size, size, 0, 360);
        }
    }

    private void drawCompass(Graphics g, int heading) {
        this.renderer.drawPointer(g, false, heading, this.dialX + this.dialWidth / 2, this.dialY + this.dialHeight / 2, this.dialWidth / 2, this.dimColor);
    }

    private void drawManeuver(Graphics g, int maneuver, NavState stop) {
        int color = this.navigator.isOffRoute() ? 16711680 : this.fgColor;
        this.renderer.drawManeuver(g, maneuver, stop, this.dialX, this.dialY, this.dialWidth, this.dialHeight, this.panelWidth, color, this.bgColor, this.symbolAlign, 0);
    }

    private void drawOverlay(Graphics g) {
        if (this.overlayText != null) {
            this.drawLabel(g, this.overlayText, this.overlaySubText, this.alertActive ? 16711680 : this.statusColor, this.textColor, this.overlayType, this.overlayFlag, false);
        }
    }

    private void drawNextStop(Graphics g, NavState stop) {
        int symbol = this.navigator.getSymbol(stop);
        TextFont font = GuiResources.getStyleForFlags(8, this.textColor);
        int lineH = font.getHeight();
        g.setColor(this.routeBg);
        g.fillRect(this.nextStopX - 1, this.nextStopY - 1, this.nextStopW + 2, this.nextStopH + 2);
        g.setColor(this.statusColor);
        g.drawRect(this.nextStopX - 1, this.nextStopY - 1, this.nextStopW + 1, this.nextStopH + 1);
        g.fillRect(this.nextStopX - 1, this.nextStopY + this.nextStopH + 1, this.nextStopW + 2, lineH + 3);
        String dist = Util.formatDistanceCompact(stop.getDistance());
        g.setColor(this.textColor);
        font.drawString(g, dist, this.nextStopX + this.nextStopW / 2 - font.stringWidth(dist) / 2, this.nextStopY + this.nextStopH + 2, 20);
        this.renderer.drawManeuver(g, symbol, stop, this.nextStopX, this.nextStopY, this.nextStopW, this.nextStopH, this.nextStopPanelW, this.fgColor, this.routeBg, 0, 1);
    }

    // Places the scroll bar below the title before drawing it.
    private void drawScroller(Graphics g, int pos, int max) {
        this.trackY = this.getRowHeight(20);
        this.trackHeight = this.contentHeight - this.trackY;
        this.drawScrollbar(g, pos, max);
    }

    private boolean drawSpeedLimit(Graphics g) {
        int limit = this.navigator.getSpeedLimit();
        boolean over = this.navigator.isOverSpeedLimit();
        if (this.demoMode == 2) {
            limit = 120;
            over = true;
        }
        if (limit <= 0) {
            return false;
        }
        if (Settings.speedSignMode != 1 && (Settings.speedSignMode != 0 || over)) {
            TextFont font = GuiResources.getStyle(18);
            String text = "" + limit;
            int textW = font.stringWidth(text);
            int textH = font.getHeight();
            int border = GuiResources.scaleToPixels(10);
            int inner = textW / 2 + border;
            int outer = inner + border + inner / 5;
            int margin = GuiResources.scaleToPixels(5);
            int cx = this.contentX + this.contentWidth - outer - margin;
            int cy = this.contentY + this.contentHeight - outer - margin - this.rowHeight;
            g.setColor(16711680);
            g.fillArc(cx - outer, cy - outer, 2 * outer, 2 * outer, 0, 360);
            g.setColor(16777215);
            g.fillArc(cx - inner, cy - inner, 2 * inner, 2 * inner, 0, 360);
            g.setColor(0);
            font.drawString(g, text, cx - textW / 2, cy - textH / 2, 20);
            return true;
        }
        return false;
    }

    private void drawTitle(Graphics g, String title) {
        this.drawLabel(g, title, null, this.statusColor, this.textColor, 20, 0, false);
    }

    private void drawWaiting(Graphics g) {
        Dialog.drawIcon(g, 80, this.contentWidth / 2, this.contentHeight / 2, 3);
    }

    private boolean stopCountdown(boolean confirmed) {
        if (!this.countingDown) {
            return false;
        }
        this.countingDown = false;
        this.countdownTimer.cancel();
        this.requestRepaint();
        if (confirmed) {
            this.navigator.confirmCountdown();
        } else {
            this.navigator.expireCountdown();
        }
        return true;
    }

    public final int getRefreshTimeout() {
        if (!this.navigator.idle && this.currentPage == 0 && this.navigator.state == 1) {
            this.updateRefresh(false, false);
            return this.refreshTimeout;
        }
        return 0;
    }

    private void updateOverlay() {
        this.resetOverlay();
        if (!this.showVolumeInfo() && !this.showScaleInfo()) {
            if (this.navigator.state != 1) {
                this.showStateMessage();
                return;
            }
            if (!this.showDestinationInfo() && !this.showWarning() && !this.showPendingStop()) {
                this.showRouteSummary();
            }
        }
    }

    private NavState getSelectedStop() {
        if (this.cursorPos < 0) {
            return null;
        }
        NavRoute route = this.navigator.getRoute();
        if (route == null) {
            return null;
        }
        if (this.routeToken != NavRoute.routeToken) {
            return null;
        }
        if (this.cursorPos >= route.size) {
            return null;
        }
        return route.stops[this.cursorPos];
    }

    private void showRouteSummary() {
        if (Settings.routeSummary == 1 && !this.navigator.idle) {
            NavRoute route = this.navigator.getRoute();
            if (route != null && route.hasTarget) {
                int dist = (int) route.distanceLeft;
                int time = route.timeLeft;
                if (time < 0) {
                    return;
                }
                String timeText = DateTime.formatClock(time, true);
                String distText = dist >= 100 ? Util.formatDistanceLargeUnit(dist) : "";
                int sp = distText.indexOf(32);
                if (sp >= 0) {
                    distText = distText.substring(0, sp);
                }
                this.overlayText = timeText;
                this.overlaySubText = distText;
                this.overlayType = 13;
            }
        }
    }

    private boolean showDestinationInfo() {
        if (!this.navigator.hasArrived() && this.navigator.state != 9 && this.navigator.state != 10) {
            return false;
        }
        this.overlayText = this.navigator.destination.getDescription();
        this.overlayType = 18;
        this.overlayFlag = 1;
        return true;
    }

    private void showStateMessage() {
        switch (this.navigator.state) {
            case 2:
            case 3:
            case 4:
            case 6:
            case 8:
                this.overlayText = Strings.get(350);
                return;
            case 5:
            case 7:
                this.overlayText = Strings.get(351);
                return;
            case 9:
            case 10:
                this.showDestinationInfo();
                break;
            case 11:
                this.overlayText = Strings.get(578);
                return;
            case 22:
                this.overlayText = Strings.get(78);
                this.alertActive = true;
                return;
            case 23:
                this.overlayText = Strings.get(307);
                this.alertActive = true;
                return;
            default:
                break;
        }
    }

    private boolean showPendingStop() {
        NavState pending = this.navigator.getPendingStop();
        if (pending == null) {
            return false;
        }
        String text = pending.describe(this.navigator.useLongForm(pending), "");
        if (text == null) {
            return false;
        }
        this.overlayText = text;
        this.overlayType = 18;
        return true;
    }

    private boolean showScaleInfo() {
        if (this.adjustTimer == null) {
            return false;
        }
        this.overlayText = Strings.get(336) + "  " + this.navigator.scalePercent + " %";
        this.overlayType = 18;
        return true;
    }

    private boolean showWarning() {
        String text = null;
        if (this.navigator.isOffRoute()) {
            return false;
        }
        NavState next = this.navigator.getNextStop();
        if (next != null && next.warningRange > 0) {
            if (next.hasPrimaryWarning) {
                text = Strings.get(74);
            } else if (next.hasSecondaryWarning) {
                text = Strings.get(75);
            }
            if (text == null) {
                return false;
            }
            this.overlayText = text;
            this.alertActive = true;
            this.overlayType = 18;
            return true;
        }
        return false;
    }

    private boolean showVolumeInfo() {
        if (this.toastTimer == null) {
            return false;
        }
        this.overlayText = Strings.get(352) + " " + Settings.volume + " %";
        this.overlayType = 18;
        return true;
    }

    private void stepSimulationSpeed(int delta) {
        int level = this.navigator.scalePercent;
        if (delta < 0) {
            if (level < 200) {
                level += 10;
            } else if (level < 500) {
                level += 50;
            } else {
                level += 100;
            }
        } else if (level > 500) {
            level -= 100;
        } else if (level > 200) {
            level -= 50;
        } else {
            level -= 10;
        }
        if (level < 10) level = 10;
        if (level > 10000) level = 10000;
        this.navigator.scalePercent = level;
        this.adjustTimer = ThrottledTimerTask.scheduleDelayed(this, 5000);
        this.requestRepaint();
    }

    private void adjustVolume(int delta) {
        int level = Settings.volume + delta * 10;
        if (level < 0) level = 0;
        if (level > 100) level = 100;
        Settings.volume = level;
        Settings.save();
        this.startToast();
    }

    private void moveCursor(int delta) {
        if (this.cursorPos < 0) return;
        this.cursorPos += delta;
        if (this.cursorPos < 0) this.cursorPos = 0;
        this.updateWindow(true);
        this.requestRepaint();
    }

    private void reroute() {
        if (!this.navigator.recalculate()) {
            Dialog.createInfo(Strings.get(279));
        }
    }

    private void applyLight() {
        if (this.navigator.idle) return;
        this.navigator.setLevel(Settings.brightness);
    }

    protected final void onKey(int action) {
        switch (action) {
            case 3:
                this.openScreen(0);
                break;
            case 11:
                this.showSoftMenu();
                break;
            case 18:
                this.openScreen(5);
                break;
            case 25:
                this.showMenu();
                break;
            default:
                break;
        }
    }

    private void computeLayout() {
        if (this.getScreenWidth() >= 176 && this.getScreenHeight() >= 220) {
            this.rowPad = 3;
            this.linePad = 5;
        } else {
            this.rowPad = 2;
            this.linePad = 2;
        }
        this.rowHeight = GuiResources.getStyle(8).getHeight() + this.rowPad + this.linePad;
        if (this.overlayText == null) {
            if (DeviceInfo.rightInset > 0) {
                this.overlayHeight = this.getRowHeight(18);
            } else {
                this.overlayHeight = 0;
            }
        } else {
            this.overlayHeight = this.getRowHeight(this.overlayType);
        }
        this.infoY = this.contentHeight - (this.rowHeight + this.overlayHeight);
        this.bottomY = this.contentHeight - (this.rowHeight * 2);
        if (this.overlayFlag != 0) {
            this.infoY -= this.overlayHeight;
            this.bottomY -= this.overlayHeight;
        }
    }

    private void layoutPanels(boolean withNextStop) {
        int contentW = this.contentWidth;
        int bottomH = this.bottomY;
        int dimension;
        int size0;

        if (Settings.dialPercent > 0) {
            dimension = (Settings.dialPercent * contentW) / 100;
            size0 = (Settings.dialPercent * bottomH) / 100;
        } else {
            dimension = size0 = GuiResources.scaleToPixels(GuiResources.defaultDialSize);
        }

        int min = dimension;
        int dim1 = size0;
        if (min > dim1) {
            min = dim1;
        } else {
            dim1 = min;
        }

        int s0 = this.contentHeight - this.rowHeight - this.bottomY + (this.bottomY - dim1) / 2;
        int size1;
        if (withNextStop && !DeviceInfo.isLargeScreen) {
            this.symbolAlign = 4;
            size1 = GuiResources.scaleToPixels(this.contentWidth <= 128 ? 20 : 40);
        } else {
            this.symbolAlign = 1;
            size1 = (contentW - min) / 2;
        }

        this.dialX = size1;
        this.dialY = s0;
        this.dialWidth = min;
        this.dialHeight = dim1;
        this.panelWidth = contentW;

        if (withNextStop) {
            int pH = this.infoY;
            int s2;

            if (Settings.labelPercent > 0) {
                s2 = (Settings.labelPercent * contentW) / 100;
                size0 = (pH - this.rowHeight) - (pH / 10);
            } else {
                s2 = GuiResources.scaleToPixels(GuiResources.defaultLabelSize);
            }

            int s4 = s2;
            int s3 = size0;
            if (s4 > s3) {
                s4 = s3;
            } else {
                s3 = s4;
            }

            int x = contentW - s4 - 2;
            int y = this.overlayHeight + 2;

            if (DeviceInfo.isLargeScreen && this.navigator.idle) {
                x -= s4;
            }

            this.nextStopX = x;
            this.nextStopY = y;
            this.nextStopW = s4;
            this.nextStopH = s3;
            this.nextStopPanelW = x + s4;
        }
    }

    private void changePage(int direction) {
        if (this.toastTimer != null) {
            this.adjustVolume(direction);
            return;
        }
        if (direction > 0) {
            switch (++this.currentPage) {
                case 3:
                    if (Settings.extraPages) break;
                    this.currentPage++;
                case 4:
                    if (this.navigator.idle || Settings.extraPages) break;
                    this.currentPage++;
                case 5:
                    if (!this.navigator.idle) {
                        break;
                    }
                    this.currentPage++;
                    this.currentPage = 0;
                    break;
                case 6:
                    this.currentPage = 0;
                    break;
                default:
                    break;
            }
        } else {
            switch (--this.currentPage) {
                case -1:
                    this.currentPage = 5;
                case 5:
                    if (!this.navigator.idle) {
                        this.updateSoftKeys();
                        this.requestRepaint();
                        return;
                    }
                    this.currentPage--;
                case 4:
                    if (this.navigator.idle || Settings.extraPages) {
                        this.updateSoftKeys();
                        this.requestRepaint();
                        return;
                    }
                    this.currentPage--;
                    break;
                case 3:
                    break;
                default:
                    this.updateSoftKeys();
                    this.requestRepaint();
                    return;
            }
            if (!Settings.extraPages) {
                this.currentPage--;
            }
        }
        this.updateSoftKeys();
        this.requestRepaint();
    }

    private void stepSymbol(int delta) {
        this.symbolIndex += delta;
        if (this.symbolIndex < 0) {
            this.symbolIndex = this.renderer.symbolCount - 1;
        }
        if (this.symbolIndex >= this.renderer.symbolCount) {
            this.symbolIndex = 0;
        }
    }

    public final void requestRepaintIf(boolean condition) {
        if (!this.isVisible()) return;
        if (!condition) return;
        this.requestRepaint();
    }

    // Handles a set of action flags.
    public final void handleActions(int cmd) {
        if (this.isVisible()) {
            this.updateRefresh(true, (cmd & 4096) != 0);
            if ((cmd & 8192) != 0) {
                Feedback.cancel(-1);
                return;
            }
        }
        if ((cmd & 1024) != 0) {
            this.openScreen(5);
        }
        if ((cmd & 2048) != 0) {
            GameController.openAbout();
        }
        if ((cmd & 256) != 0) {
            this.startCountdown();
        }
        if (cmd != 0) {
            this.requestRepaint();
        }
    }

    private void startCountdown() {
        this.countingDown = true;
        this.countdownEnd = Util.currentMillis() + 8000;
        this.countdownTimer = ThrottledTimerTask.scheduleRepeating(this, 500, 500);
        this.requestRepaint();
    }

    protected final void paintContent(Graphics g) {
        this.darkMode = !this.navigator.idle && this.currentPage == 0 ? Feedback.isNight() : Feedback.isNightEverywhere();
        if (this.darkMode) {
            int green = this.brightness << 8;
            this.bgColor = 0;
            this.fgColor = green;
            this.dimColor = 8421631;
            this.routeBg = 2109472;
            this.iconFill = 0;
            this.iconHighlight = green;
            this.bgColorAlt = 2109472;
            this.selectionColor = 65280;
            this.textColor = green;
            this.statusColor = 2109472;
        } else {
            this.bgColor = 16777215;
            this.fgColor = 0;
            this.dimColor = 8421631;
            this.routeBg = 13684991;
            this.iconFill = 128;
            this.iconHighlight = 16777215;
            this.bgColorAlt = 8421616;
            this.selectionColor = -1;
            this.textColor = 16777215;
            this.statusColor = 160;
        }
        g.setColor(this.bgColor);
        g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
        this.updateLayout();
        if (this.softkeyHeight > 0) {
            this.softkeyHeight += 3;
        }
        if (this.currentPage == 0) {
            this.layoutFullScreen();
        } else {
            this.layoutContent();
        }
        if (!this.drawCountdown(g)) {
            switch (this.currentPage) {
                case 0:
                    this.drawGuidance(g);
                    break;
                case 1:
                    this.drawRouteList(g);
                    break;
                case 2:
                    this.drawOverview(g);
                    break;
                case 3:
                    this.drawSymbolViewer(g);
                    break;
                case 4:
                    this.drawRouteTimes(g);
                    break;
                case 5:
                    this.drawInfo(g);
                    break;
                default:
                    break;
            }
        }
        if (DeviceInfo.isLargeScreen && this.currentPage != 0) {
            g.setColor(this.fgColor);
            g.drawLine(this.contentX + this.contentWidth, this.contentY, this.contentX + this.contentWidth, this.contentY + this.contentHeight);
        }
        if (this.leftAction != 0 || this.rightAction != 0) {
            if (this.currentPage != 0 || this.navigator.idle || this.rightAction != 0) {
                this.drawSoftkeys(g);
                if (this.currentPage != 0 && !DeviceInfo.useLargeLayout) {
                    g.setColor(this.fgColor);
                    g.drawLine(0, this.contentHeight, this.contentWidth, this.contentHeight);
                }
            }
        }
    }

    protected final void onCursorMoved(int dt) {
        if (this.currentPage == 1) {
            this.moveCursor(dt);
        }
    }

    protected final void onContentPressed(int x, int y) {
        switch (this.currentPage) {
            case 1: {
                if (this.visibleRows >= 1) {
                    if (y < this.pageBounds[0]) {
                        this.startScroll(-1);
                        break;
                    }
                    if (y > this.pageBounds[this.visibleRows]) {
                        this.startScroll(1);
                        break;
                    }
                    this.startScroll(0);
                    for (int i = 0; i < this.visibleRows; ++i) {
                        if (y < this.pageBounds[i] || y > this.pageBounds[i + 1]) continue;
                        this.cursorPos = this.scrollPos + i;
                        this.updateWindow(true);
                        this.requestRepaint();
                        return;
                    }
                    break;
                }
                return;
            }
        }
    }

    protected final void onClick(int x, int y) {
        if (this.currentPage == 0) {
            this.showMenu();
        }
    }

    protected final void onScrollChanged(int value) {
        switch (this.currentPage) {
            case 1: {
                this.scrollPos = value;
                this.updateWindow(false);
                break;
            }
            case 2: {
                this.detailPos = value;
                break;
            }
            case 4: {
                this.scrollPos2 = value;
            }
        }
        this.requestRepaint();
    }

    protected final void onShow() {
        this.gps.resume();
        this.navigator.setActive(true);
        this.navigator.clear();
        this.updateRefresh(true, false);
    }

    public final void resetView() {
        if (this.navigator.idle) {
            this.currentPage = 2;
            this.routeField = 0;
            this.menu = this.pauseMenu;
        } else {
            this.currentPage = 0;
            this.routeField = 0;
            this.menu = this.navMenu;
        }
        this.navigator.clear();
        this.updateSoftKeys();
        this.detailPos = 0;
        this.detailMax = 0;
        this.scrollPos2 = 0;
        this.scrollMax2 = 0;
    }

    private void selectRouteKind(int kind) {
        if (this.navigator.idle) return;
        this.navigator.setRouteKind(kind);
        this.requestRepaint();
    }

    // -2 resumes guidance on the main page, -1 leaves the screen.
    private void openScreen(int page) {
        boolean resume = false;
        if (page == -2) {
            resume = true;
            page = 0;
        }
        if (page >= 0) {
            this.currentPage = page;
            this.updateSoftKeys();
            GameController.setScreen(this);
        }
        if (resume) {
            if (Settings.stopAudioOnStart) {
                Audio.getInstance().stopAll();
            }
            this.navigator.begin();
            this.requestRepaint();
        } else {
            this.navigator.clear();
            this.requestRepaint();
        }
        this.detailPos = 0;
        this.detailMax = 0;
        this.scrollPos2 = 0;
        this.scrollMax2 = 0;
        if (page == -1) {
            if (this.currentPage == 1) {
                NavState stop = this.getSelectedStop();
                if (stop == null) return;
                GameController.openDestination(new GeoPoint(stop.lat, stop.lon), -1);
                return;
            }
            GameController.popScreen();
        }
    }

    protected final void onDeactivate() {
        this.gps.pause();
        this.navigator.setActive(false);
        this.navigator.clear();
        this.updateRefresh(true, false);
    }

    public final void handleCommand(MenuItem item) {
        switch (item.id) {
            case 1:
                GameController.showHome();
                return;
            case 49:
                GameController.openAddressScreen(this.navigator.destination, true, 1001);
                return;
            case 52:
                if (!GameController.isBusy()) {
                    this.reroute();
                }
                return;
            case 60:
                this.showMainMenu();
                return;
            case 64:
                this.openScreen(this.navigator.idle ? 2 : 5);
                return;
            case 66:
                this.navigator.advanceRoute();
                return;
            case 67:
                GameController.openScreen(14, 1);
                return;
            case 68:
                this.openScreen(1);
                return;
            case 79:
                if (!GameController.isBusy()) {
                    this.applyLight();
                }
                return;
            case 243:
                this.openScreen(-2);
                return;
            case 250:
                this.openScreen(-1);
                return;
            case 251:
                this.openScreen(4);
                return;
            case 253:
                this.openScreen(-1);
                return;
            case 277:
            case 278:
                this.compactMode = item.id == 277;
                this.requestRepaint();
                return;
            case 395:
            case 396:
            case 397:
            case 398:
            case 399:
            case 400:
            case 401:
                this.routeField = item.id - 395;
                this.requestRepaint();
                return;
            case 612:
                this.openScreen(0);
                return;
            default:
                return;
        }
    }

    private void stepOnPage(int direction) {
        if (this.toastTimer != null) {
            this.adjustVolume(-direction);
            return;
        }
        switch (this.currentPage) {
            case 0: {
                if (!this.navigator.idle) {
                    Settings.routeSummary += direction;
                    if (Settings.routeSummary > 1) {
                        Settings.routeSummary = 0;
                    }
                    if (Settings.routeSummary < 0) {
                        Settings.routeSummary = 1;
                    }
                    Settings.save();
                    break;
                }
                if (this.navigator.isPlaying()) {
                    this.stepSimulationSpeed(direction);
                }
                break;
            }
            case 1: {
                this.moveCursor(direction);
                break;
            }
            case 2: {
                this.detailPos += direction;
                if (this.detailPos < 0) {
                    this.detailPos = this.detailMax;
                }
                if (this.detailPos > this.detailMax) {
                    this.detailPos = 0;
                }
                break;
            }
            case 3: {
                this.stepSymbol(direction);
                break;
            }
            case 4: {
                this.scrollPos2 += direction;
                if (this.scrollPos2 < 0) {
                    this.scrollPos2 = this.scrollMax2;
                }
                if (this.scrollPos2 > this.scrollMax2) {
                    this.scrollPos2 = 0;
                }
                break;
            }
            default:
                break;
        }
        this.requestRepaint();
    }

    protected final void onKeyPressed(int key, boolean repeat) {
        this.navigator.clear();
        if (this.stopCountdown(true)) return;
        switch (this.getKeyCategory(key)) {
            case 1: {
                this.stepOnPage(-1);
                break;
            }
            case 2: {
                this.changePage(-1);
                break;
            }
            case 5: {
                this.changePage(1);
                break;
            }
            case 6: {
                this.stepOnPage(1);
                break;
            }
            default:
                break;
        }
        if (repeat) return;
        if (this.handleMenuKey(key)) return;
        switch (MessageCanvas.toNumericKey(key)) {
            case 35: {
                switch (this.currentPage) {
                    case 1: {
                        if (++this.routeField > 6) {
                            this.routeField = 0;
                        }
                        this.requestRepaint();
                        return;
                    }
                    default: {
                        this.startToast();
                        this.navigator.setHidden(false);
                        return;
                    }
                }
            }
            case 42: {
                if (this.currentPage == 1) {
                    this.compactMode = !this.compactMode;
                    this.requestRepaint();
                    return;
                }
                this.showCompass = !this.showCompass;
                this.requestRepaint();
                return;
            }
            case 48: {
                this.invokeCommand(67);
                return;
            }
            case 49: {
                this.selectRouteKind(0);
                return;
            }
            case 50: {
                this.selectRouteKind(1);
                return;
            }
            case 51: {
                this.selectRouteKind(2);
                return;
            }
            case 52: {
                this.selectRouteKind(3);
                return;
            }
            case 53: {
                this.selectRouteKind(4);
                return;
            }
            case 54: {
                this.selectRouteKind(5);
                return;
            }
            case 55: {
                this.invokeCommand(49);
                return;
            }
            case 56: {
                if (GameController.isBusy()) return;
                switch (this.currentPage) {
                    case 0: {
                        this.invokeCommand(79);
                        return;
                    }
                    case 1: {
                        this.invokeCommand(52);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 57: {
                this.navigator.toggle();
                return;
            }
            default: {
                if (key == DeviceInfo.selectKey && this.currentPage == 1) {
                    this.toggleStopFlag();
                }
                break;
            }
        }
    }

    protected final void onHide() {
        if (!this.navigator.idle) {
            this.navigator.setHidden(true);
        }
    }

    private void buildMainMenu() {
        this.mainMenu = new Menu(60, this);
        this.mainMenu.addItem(new MenuItem(612));
        this.mainMenu.addItem(new MenuItem(64));
        this.mainMenu.addItem(new MenuItem(68));
        this.mainMenu.addItem(new MenuItem(243));
        this.mainMenu.addItem(new MenuItem(250));
        this.mainMenu.addItem(new MenuItem(251, 1024));
    }

    private void buildNavMenu() {
        this.navMenu = new Menu(65, this);
        this.navMenu.addItem(new MenuItem(66));
        this.navMenu.addItem(new MenuItem(60, 64));
        this.navMenu.addItem(new MenuItem(67));
        this.navMenu.addItem(new MenuItem(49));
        this.navMenu.addItem(new MenuItem(79));
        this.navMenu.addItem(new MenuItem(52));
        this.navMenu.addItem(new MenuItem(1));
    }

    private void buildPauseMenu() {
        this.pauseMenu = new Menu(60, this);
        this.pauseMenu.addItem(new MenuItem(64));
        this.pauseMenu.addItem(new MenuItem(68));
        this.pauseMenu.addItem(new MenuItem(243));
        this.pauseMenu.addItem(new MenuItem(250));
        this.pauseMenu.addItem(new MenuItem(251, 1024));
        this.pauseMenu.addItem(new MenuItem(1));
    }

    private void buildSoftMenu() {
        this.softMenu = new Menu(252, this);
        this.softMenu.addItem(new MenuItem(253));
        Menu columns = new Menu(254);
        columns.addItem(new MenuItem(395, 32770));
        columns.addItem(new MenuItem(396, 32802));
        columns.addItem(new MenuItem(397, 32770));
        columns.addItem(new MenuItem(398, 32802));
        columns.addItem(new MenuItem(399, 32770));
        columns.addItem(new MenuItem(400, 32802));
        columns.addItem(new MenuItem(401, 32818));
        columns.addItem(new MenuItem(277, 32770));
        columns.addItem(new MenuItem(278, 32770));
        this.softMenu.addItem(new MenuItem(columns));
    }

    public final void showMainMenu() {
        this.setMenuState(this.mainMenu, false);
        this.mainMenu.show();
    }

    public final void showPauseMenu() {
        this.setMenuState(this.pauseMenu, true);
        this.pauseMenu.show();
    }

    private void showSoftMenu() {
        this.softMenu.setChecked(395 + this.routeField, true);
        this.softMenu.setChecked(this.compactMode ? 277 : 278, true);
        this.softMenu.show();
    }

    private void startToast() {
        this.toastTimer = ThrottledTimerTask.scheduleDelayed(this, 5000);
        this.requestRepaint();
    }

    public final void onTimer(Timer task) {
        if (task == this.toastTimer) {
            this.toastTimer = null;
            this.requestRepaint();
        }
        if (task == this.adjustTimer) {
            this.adjustTimer = null;
            this.requestRepaint();
        }
        if (task == this.countdownTimer) {
            if (this.countdownEnd - Util.currentMillis() < 0) {
                this.stopCountdown(false);
            } else {
                this.requestRepaint();
            }
        }
        super.onTimer(task);
    }

    private void toggleStopFlag() {
        NavState stop = this.getSelectedStop();
        if (stop == null) return;
        stop.alerted = !stop.alerted;
        this.requestRepaint();
    }

    private void updateSoftKeys() {
        if (this.navigator.idle) {
            this.leftAction = 25;
            this.rightAction = 0;
        } else {
            this.leftAction = 0;
            this.rightAction = 0;
            if (this.currentPage != 0) {
                this.leftAction = 25;
            }
            if (this.currentPage == 0 && this.navigator.isPausable()) {
                this.rightAction = 18;
            }
        }
        if (this.currentPage == 1) {
            this.rightAction = 11;
        }
        this.focused = this.currentPage != 0 || this.navigator.idle;
    }

    private void updateRefresh(boolean active, boolean forceLight) {
        int lightMode;
        int interval = 0;
        if (!this.isVisible() && active || this.currentPage != 0) {
            lightMode = 4;
            this.refreshTimeout = 4000;
        } else if (!this.countingDown && this.navigator.getManeuver() != 2 && !this.navigator.hasArrived() && !this.navigator.idle) {
            boolean gpsOn = this.navigator.hasFix();
            boolean needsLight = this.navigator.getHeading() != 500;
            int period;
            if (Settings.refreshMode == 1) {
                period = 10000;
            } else {
                period = 120000;
                needsLight |= this.navigator.getManeuver() != 210;
            }
            if (DeviceInfo.isN90 && this.navigator.getNextDistance() < 4500L) {
                needsLight = true;
            }
            if (needsLight) {
                lightMode = !gpsOn && !forceLight ? 4 : 1;
                interval = period;
                this.refreshTimeout = period;
            } else {
                lightMode = 4;
                interval = 5000;
                this.refreshTimeout = 4000;
            }
        } else {
            lightMode = 3;
            this.refreshTimeout = 4000;
        }
        if (lightMode != 0 && active) {
            Feedback.request(lightMode, interval);
        }
    }

    protected final void prepareMenu() {
        this.setMenuState(this.menu, this.navigator.idle);
    }

    private void setMenuState(Menu menu, boolean idle) {
        boolean locked = this.navigator.isLocked();
        menu.setEnabled(612, locked);
        menu.setEnabled(64, locked);
        menu.setEnabled(68, locked);
        menu.setEnabled(243, locked);
        menu.setEnabled(250, locked);
        menu.setEnabled(251, locked);
        if (idle) {
            menu.setEnabled(612, false);
        } else {
            menu.setEnabled(243, false);
            menu.setEnabled(251, false);
        }
    }

    private void updateWindow(boolean scroll) {
        if (this.visibleRows <= 0) return;
        NavRoute route = this.navigator.getRoute();
        if (route == null) return;
        int pos = this.scrollPos;
        int cursor = this.cursorPos;
        if (this.routeToken != NavRoute.routeToken) {
            pos = 0;
            cursor = 0;
            this.routeBase = 0;
            this.routeToken = NavRoute.routeToken;
        }
        if (route.startIndex >= 0) {
            this.routeBase = route.startIndex;
        }
        if (this.navigator.idle) {
            this.routeBase = 0;
        }
        int base = this.routeBase;
        int total = route.size + 1;
        int visible = this.visibleRows;
        int limit = total - visible;
        if (limit < 0) limit = 0;
        if (cursor >= 0) {
            if (cursor > total - 1) cursor = total - 1;
            if (cursor < base) cursor = base;
            if (scroll) {
                if (cursor < pos) pos = cursor;
                if (cursor > pos + visible - 1) pos = cursor - visible + 1;
            }
        }
        if (pos >= limit) pos = limit;
        if (pos < base) pos = base;
        this.scrollPos = pos;
        this.scrollLimit = limit;
        this.cursorPos = cursor;
    }
}
