/*
 * Draws navigation graphics onto a MIDP Graphics context: the rotated position arrow,
 * roundabout-style dials with one hand per exit, and vector glyphs read from a binary symbol
 * table. drawManeuver is the entry point for manoeuvres; it loads the stroke and fill colours into
 * fields and picks a dial or a database glyph by symbol id. Dials with labels draw the glyph first
 * and then add count labels around it. All drawing methods share the xPoints/yPoints scratch
 * buffers, so one call's points are overwritten by the next. The symbol table is loaded lazily on
 * the first drawSymbol call and kept for later calls.
 */
package app.device.NAV;

import app.device.IO.HttpClient;
import app.device.Geometry;
import app.device.GuiResources;
import app.device.Settings;
import app.device.UI.TextFont;
import math.Trig;

import javax.microedition.lcdui.Graphics;

/**
 * Navigation symbol renderer.
 * Draws the direction arrow, dials and glyphs from the symbol database
 * onto a javax.microedition.lcdui.Graphics instance.
 */
public final class NavSymbolRenderer {

    /**
     * Colours that symbol segments can select by their flag bits. drawPointer and drawManeuver
     * overwrite them on every call; reset restores black stroke and white fill.
     */
    private int fillColor;
    private int strokeColor;

    /**
     * Record count, taken from header byte 8 of the symbol table on first load; a zero or negative
     * value makes drawSymbol return false.
     */
    public int symbolCount;
    /**
     * Whole symbol table: record entries of 6 bytes start at offset 16, and segment data follows
     * right after the last record.
     */
    private byte[] symbolData;

    /**
     * Scratch point buffers of 16 entries, shared by the pointer, dial hands and glyph segments;
     * every polygon drawn must fit in 16 points.
     */
    private int[] xPoints = new int[16];
    private int[] yPoints = new int[16];

    // Arrow outline points: angles in hundredths of a degree and relative radii
    private static final int[] pointerAngles = { 0, 4500, 2500, 16500, -16500, -2500, -4500, 0 };
    /**
     * Each angle pairs with the radius at the same index. The eight points start and end on the
     * same tip, which closes the outline.
     */
    private static final int[] pointerRadii = { 100, 60, 50, 80, 80, 50, 60, 100 };
    /**
     * Same eight-point layout as the narrow arrow, with wider shoulders and a flatter base at
     * radius 51.
     */
    private static final int[] widePointerAngles = { 0, 5000, 1100, 16900, -16900, -1100, -5000, 0 };
    private static final int[] widePointerRadii = { 100, 61, 51, 51, 51, 51, 61, 100 };

    /**
     * Starts with the same colours that reset restores.
     */
    public NavSymbolRenderer() {
        strokeColor = 0;
        fillColor = 0xFFFFFF;
    }

    /** Restore the default stroke and fill colours. */
    public final void reset() {
        strokeColor = 0;
        fillColor = 0xFFFFFF;
    }

    /**
     * Draw the arrow outline, rotated by the given direction.
     */
    public final boolean drawPointer(Graphics g, boolean isWide, int direction, int x, int y, int radius, int color) {
        strokeColor = color;
        fillColor = 0xFFFFFF;
        if (isWide) {
            Geometry.computePolarPoints(widePointerAngles, widePointerRadii, xPoints, yPoints, x, y, radius, direction);
        } else {
            Geometry.computePolarPoints(pointerAngles, pointerRadii, xPoints, yPoints, x, y, radius, direction);
        }
        // pointerAngles.length (8) serves both variants because the wide tables also hold eight
        // entries.
        Geometry.drawPolygon(g, xPoints, yPoints, pointerAngles.length, strokeColor, false);
        return true;
    }

    /**
     * Draw a manoeuvre symbol (dispatches to dial or symbol database).
     */
    public final boolean drawManeuver(Graphics g, int symbolId, Maneuver profile,
                                     int x, int y, int width, int height, int rightEdge,
                                     int color1, int color2, int flags, int colorMode) {
        strokeColor = color1;
        fillColor = color2;
        // Keeps only bits 4 and 8, which are the align values drawSymbol accepts (left edge or
        // right edge alignment).
        int innerFlags = flags & 0xC;

        switch (symbolId) {
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                // Ids 33 to 37 are drawn as computed dials; drawDial picks the reference angle
                // from the id.
                return drawDial(g, symbolId, profile, x, y, width, height, rightEdge, colorMode);
            case 17:
            case 20:
            case 25:
            case 28:
            case 48:
            case 49:
            case 55:
            case 56:
                // These ids draw a database glyph and then the left, right and below counts from
                // the profile.
                return drawDialWithLabels(g, symbolId, profile, x, y, width, height, rightEdge, innerFlags, colorMode);
            default:
                // Any other id is looked up in the symbol table by id and road class, since index
                // -1 requests a search.
                return drawSymbol(g, -1, symbolId, profile, x, y, width, height, innerFlags, colorMode);
        }
    }

    // -------------------------------------------------------------------------
    // Dial
    // -------------------------------------------------------------------------

    private boolean drawDial(Graphics g, int dialType, Maneuver profile,
                             int x, int y, int width, int height, int rightEdge, int colorMode) {
        boolean fullCircle = false;
        int refAngle = 0;
        int offsetX = 0;
        int offsetY = 0;

        // A dial needs the profile's exits and exit number, so nothing is drawn without one.
        if (profile == null) return false;

        switch (dialType) {
            case 34: refAngle = 270; break;
            case 35: refAngle = 90;  break;
            case 36: refAngle = 180; break;
            case 37: fullCircle = true; break;
            // Id 33 takes its reference angle from the profile; id 37 keeps refAngle 0 and draws a
            // full ring.
            default: refAngle = profile.turnAngle; break;
        }

        int innerR, outerR, bearingR, hubR;

        // Mode 2 uses a larger dial and shifts it away from the turn side. For width 100 this
        // gives outerR 22, bearingR 50 and hubR 8, so innerR 14 and dialFillR 30; a refAngle of 90
        // moves the centre 22 pixels left.
        if (colorMode == 2) {
            outerR   = 22 * width / 100;
            bearingR = 50 * width / 100;
            hubR     =  8 * width / 100;
            if (refAngle < 180)      offsetX = -outerR;
            else if (refAngle > 180) offsetX =  outerR;
            else                     offsetY =  outerR / 2;
            innerR = outerR - hubR;
        } else {
            // Other modes keep the dial centred. For width 100: outerR 18, bearingR 40, hubR 6,
            // innerR 12, dialFillR 24.
            outerR   = 18 * width / 100;
            bearingR = 40 * width / 100;
            hubR     =  6 * width / 100;
            innerR = outerR - hubR;
        }
        int dialFillR   = outerR + hubR;

        int cx = x + width / 2 + offsetX;
        int cy = y + height / 2 + offsetY;

        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) continue;

            // Index -2 draws the entry hand at bearing 0 and -1 the reference hand, both filled;
            // each exit angle then gets an outlined hand.
            for (int p = -2; p < profile.exitAngles.length; p++) {
                int bearing;
                switch (p) {
                    case -2:  bearing = 0;                       break;
                    case -1:  bearing = refAngle;                break;
                    default:  bearing = profile.exitAngles[p];  break;
                }

                // Bearing in degrees becomes hundredths of a degree mirrored about 90 degrees, the
                // unit Trig.polarX and polarY take; bearing 0 gives 9000.
                int angle1 = 9000 - bearing * 100;
                int px = cx + Trig.polarX(angle1, bearingR, false);
                int py = cy + Trig.polarY(angle1, bearingR, false);
                // (dx, dy) is the hand vector turned a quarter turn and shortened to hubR, so
                // adding and subtracting it gives the two long sides of a bar 2*hubR wide.
                int dx = -Trig.polarY(angle1, hubR, false);
                int dy =  Trig.polarX(angle1, hubR, false);

                xPoints[0] = cx - dx; yPoints[0] = cy - dy;
                xPoints[1] = px  - dx; yPoints[1] = py - dy;
                xPoints[2] = px  + dx; yPoints[2] = py + dy;
                xPoints[3] = cx + dx; yPoints[3] = cy + dy;
                // The fifth point repeats the first so the bar is closed.
                xPoints[4] = cx - dx; yPoints[4] = cy - dy;

                if (p < 0) {
                    Geometry.drawPolygon(g, xPoints, yPoints, 5, strokeColor, false);
                } else {
                    Geometry.drawOutline(g, xPoints, yPoints, 5, strokeColor, 2);
                }

                if (p == -1) {
                    // Arrow head at the tip of the reference hand
                    int ax = 3 * dx;
                    int ay = 3 * dy;
                    xPoints[0] = px - ax; yPoints[0] = py - ay;
                    // The triangle's corners are the tip pushed out sideways, the tip turned a
                    // quarter turn and pushed out three hub widths, and the tip pushed sideways
                    // the other way; the fourth point closes it.
                    xPoints[1] = px + ay; yPoints[1] = py - ax;
                    xPoints[2] = px + ax; yPoints[2] = py + ay;
                    xPoints[3] = px - ax; yPoints[3] = py - ay;
                    Geometry.drawPolygon(g, xPoints, yPoints, 4, strokeColor, false);
                }
            }

            if (pass == 0) {
                g.setColor(fillColor);
                g.fillArc(cx - dialFillR, cy - dialFillR, 2 * dialFillR, 2 * dialFillR, 0, 360);
            }
        }

        // Only the turned part of the ring is filled in stroke colour. For example, refAngle 90
        // counter-clockwise fills 90 degrees from the bottom, while clockwise fills -270 degrees;
        // a refAngle of 0 or a full-circle dial fills the whole ring.
        int sweep = (refAngle != 0 && !fullCircle) ? refAngle : 360;
        g.setColor(strokeColor);
        g.fillArc(cx - dialFillR - 1, cy - dialFillR - 1, 2 * dialFillR + 2, 2 * dialFillR + 2,
                  -90, profile.clockwise ? -(360 - sweep) : sweep);

        // Filling the inner disc with the fill colour cuts the filled sector down to a ring
        // between innerR and dialFillR.
        g.setColor(fillColor);
        g.fillArc(cx - innerR + 1, cy - innerR + 1, 2 * innerR - 1, 2 * innerR - 1, 0, 360);

        g.setColor(strokeColor);
        g.drawArc(cx - dialFillR, cy - dialFillR, 2 * dialFillR, 2 * dialFillR, 0, 360);
        g.setColor(strokeColor);
        g.drawArc(cx - innerR, cy - innerR, 2 * innerR, 2 * innerR, 0, 360);

        String label = "" + profile.exitNumber;
        // Only mode 0 shows the exit number. Anchor 20 is TOP|LEFT in MIDP Graphics.
        if (colorMode == 0) {
            TextFont font = GuiResources.getStyleForFlags(8, strokeColor);
            // The label is right-aligned against rightEdge, less a seventh of the width.
            // It is then held at most at the tip radius right of the centre.
            int labelX = rightEdge - font.stringWidth(label) - 1 - width / 7;
            // For example, rightEdge 200, label width 10 and width 70 give 200 - 10 - 1 - 10 =
            // 179, which is then capped at cx + bearingR.
            int maxX = cx + bearingR;
            if (labelX > maxX) labelX = maxX;
            font.drawString(g, label, labelX, y + 1, 20);
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // Symbol with numeric labels
    // -------------------------------------------------------------------------

    private boolean drawDialWithLabels(Graphics g, int symbolId, Maneuver profile,
                                       int x, int y, int width, int height, int rightEdge,
                                       int flags, int colorMode) {
        // The glyph is always drawn; the labels below are added only when there is a profile,
        // labels are turned on and the mode is 0.
        drawSymbol(g, -1, symbolId, profile, x, y, width, height, flags, colorMode);

        if (profile == null) return true;
        if (!Settings.showSymbolLabels || colorMode != 0) return true;

        TextFont font = GuiResources.getStyleForFlags(13, strokeColor);
        int labelH = font.getHeight();

        int countBelow = profile.countBelow;
        int countLeft = profile.countLeft;
        int countRight = profile.countRight;

        // Counts of 0 or 1 everywhere draw no labels; once any count is above 1, every non-zero
        // count is drawn, including ones equal to 1.
        if (countBelow <= 1 && countLeft <= 1 && countRight <= 1) return true;

        if (countLeft != 0) {
            String text = "" + countLeft;
            // The left count ends at the symbol's left edge, 5 percent of the height above it, and
            // is clamped to screen x 0.
            int labelX = x + 0 * width / 100 - font.stringWidth(text);
            int labelY = y + -5 * height / 100;
            if (labelX < 0) labelX = 0;
            font.drawString(g, text, labelX, labelY, 20);
        }

        if (countRight != 0) {
            String text = "" + countRight;
            int labelX = x + 100 * width / 100;
            int labelY = y + -5 * height / 100;
            // The right count starts at the symbol's right edge and is held at rightEdge.
            if (labelX > rightEdge) labelX = rightEdge;
            font.drawString(g, text, labelX, labelY, 20);
        }

        if (countBelow != 0) {
            // The trailing space widens the text, so its right-aligned position sits a little
            // further left of 38 percent of the width; its bottom is at 95 percent of the height.
            String text = "" + countBelow + " ";
            int labelX = x + 38 * width / 100 - font.stringWidth(text);
            int labelY = y + 95 * height / 100 - labelH;
            font.drawString(g, text, labelX, labelY, 20);
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // Symbol database
    // -------------------------------------------------------------------------

    /**
     * Draw a symbol from the binary database by record index or symbol ID.
     * @param symbolIndex  explicit record index, or a negative value to search by symbolId
     * @param symbolId     symbol identifier to search for (when symbolIndex is negative)
     * @param align        0=none, 4=shift so the glyph's left edge is at x, 8=shift so its right edge is at x + w
     * @param mode         2=road classes below 10 use the generic variant
     */
    public final boolean drawSymbol(Graphics g, int symbolIndex, int symbolId, Maneuver profile,
                                    int x, int y, int w, int h, int align, int mode) {
        // The table is read once and kept; if the read fails, each call tries again and returns
        // false.
        if (symbolData == null) {
            symbolData = HttpClient.readResource("/res/symbols.dat");
            if (symbolData == null) return false;
            symbolCount = symbolData[8];
        }
        if (symbolCount <= 0) return false;

        byte[] dat = symbolData;
        int base;
        int recordOffset;

        if (symbolIndex < 0) {
            // Search by symbolId + road class
            int roadClass = profile != null ? profile.roadClass : 0;
            // In mode 2, road classes below 10 all search the class 0 variant.
            if (mode == 2 && roadClass < 10) roadClass = 0;

            int searchPtr = 16;
            int idx = 0;
            for (; idx < symbolCount; idx++, searchPtr += 6) {
                int recId = HttpClient.readUInt16LE(dat, searchPtr + 0);
                int recClass = dat[searchPtr + 2];
                if (recId == symbolId && recClass == roadClass) break;
            }
            // If the exact class has no match, a second pass looks for the class 0 variant of the
            // same id.
            if (idx >= symbolCount && roadClass != 0) {
                searchPtr = 16;
                idx = 0;
                for (; idx < symbolCount; idx++, searchPtr += 6) {
                    int recId = HttpClient.readUInt16LE(dat, searchPtr + 0);
                    int recClass = dat[searchPtr + 2];
                    if (recId == symbolId && recClass == 0) break;
                }
            }
            // When neither pass finds the id, the first record is drawn instead.
            if (idx >= symbolCount) {
                base = 16;
                recordOffset = base;
            } else {
                base = searchPtr;
                recordOffset = base;
            }
        } else {
            // An explicit index past the table returns false without drawing.
            if (symbolIndex >= symbolCount) return false;
            base = 16 + symbolIndex * 6;
            recordOffset = base;
        }

        boolean mirrorX = dat[recordOffset + 3] != 0;
        // The record's 16-bit offset counts from the end of the record table, which is 16 + 6 *
        // symbolCount bytes into the data.
        int segPtr = 16 + 6 * symbolCount + HttpClient.readUInt16LE(dat, recordOffset + 4);

        int numSegments = dat[segPtr++];

        // The first two stored points are the glyph's horizontal bounds, used only for alignment.
        xPoints[0] = dat[segPtr++];
        yPoints[0] = dat[segPtr++];
        xPoints[1] = dat[segPtr++];
        yPoints[1] = dat[segPtr++];

        if (align != 0) {
            // The bounds are scaled to 0..w; mirroring can reverse them, hence the swap. For
            // example, bounds of 10..40 with w 50 give x -= 10 for align 4 and x += 10 for align
            // 8.
            Geometry.scaleCoords(2, xPoints, xPoints, 0, w, mirrorX);
            if (xPoints[1] < xPoints[0]) {
                int tmp = xPoints[0]; xPoints[0] = xPoints[1]; xPoints[1] = tmp;
            }
            if (align == 4) x = x - xPoints[0];
            if (align == 8) x = x + w - xPoints[1];
        }

        for (int seg = 0; seg < numSegments; seg++) {
            int flags1 = dat[segPtr++];

            int color;
            // With neither bit 0x10 nor 0x40 set, the segment carries its own colour and the
            // pointer skips 6 bytes; bit 0x10 alone selects the stroke colour, and bit 0x40
            // selects the fill colour.
            if ((flags1 & 0x50) == 0) {
                color = HttpClient.readInt24BE(dat, segPtr);
                segPtr += 6;
            } else if ((flags1 & 0x40) == 0) {
                color = strokeColor;
            } else {
                color = fillColor;
            }

            // Bit 0x20 keeps a segment unmirrored inside a mirrored glyph.
            boolean segMirror = mirrorX && (flags1 & 0x20) == 0;

            int closed = dat[segPtr++];

            // Low bits equal to 1 mean an 8-byte ellipse record; any other value is a polygon.
            if ((flags1 & 3) == 1) {
                // Ellipse arc
                int cx = Geometry.scaleValue(dat[segPtr + 0], x, w, segMirror);
                int cy = Geometry.scaleValue(dat[segPtr + 1], y, h, false);
                int rx = Geometry.scaleValue(dat[segPtr + 2], 0, w, false);
                int ry = Geometry.scaleValue(dat[segPtr + 3], 0, h, false);
                int irx= Geometry.scaleValue(dat[segPtr + 4], 0, w, false);
                int iry= Geometry.scaleValue(dat[segPtr + 5], 0, h, false);
                // Stored angles are in units of 2 degrees. Mirroring reflects them about 90
                // degrees: a raw 0 becomes 180, and a raw 45 (90 degrees) stays at 90.
                int rawStart = 2 * (dat[segPtr + 6] & 0xFF);
                int rawEnd   = 2 * (dat[segPtr + 7] & 0xFF);
                int start = segMirror ? 180 - rawStart : rawStart;
                int end   = segMirror ? 180 - rawEnd   : rawEnd;
                segPtr += 8;

                g.setColor(color);
                g.fillArc(cx - rx, cy - ry, 2 * rx, 2 * ry, -start, end - start);
                // A non-zero inner radius paints the middle in fill colour, leaving an elliptic
                // band.
                if (irx > 0) {
                    g.setColor(fillColor);
                    g.fillArc(cx - irx, cy - iry, 2 * irx, 2 * iry, -start, end - start);
                }
            } else {
                // Polygon
                int len = dat[segPtr++];
                for (int i = 0; i < len; i++) {
                    xPoints[i] = dat[segPtr++];
                    yPoints[i] = dat[segPtr++];
                }
                Geometry.scaleCoords(len, xPoints, xPoints, x, w, segMirror);
                Geometry.scaleCoords(len, yPoints, yPoints, y, h, false);

                // Bit 4 selects a filled polygon; otherwise an outline is drawn, using the
                // segment's closed byte.
                if ((flags1 & 4) != 0) {
                    Geometry.drawPolygon(g, xPoints, yPoints, len, color, false);
                } else {
                    Geometry.drawOutline(g, xPoints, yPoints, len, color, closed);
                }
            }
        }

        return true;
    }
}
