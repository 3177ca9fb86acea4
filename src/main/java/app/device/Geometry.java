/*
 * Draws filled and outlined polygons on a MIDP Graphics and builds the points of the GPS arrow
 * marker. drawArrowMarker feeds its fixed angle and radius tables through computePolarPoints into
 * two shared scratch arrays, then fills that shape with the even-odd scan-line fill and traces it
 * with a closed outline. The box scaling helpers map 0..100 percentages onto a pixel span.
 */
package app.device;

import javax.microedition.lcdui.Graphics;

import math.Trig;

// Drawing helpers for the guidance symbols and map markers.
public final class Geometry {

	// Arrow marker outline: tip, back corners and notch (angles relative to the heading)
	private static final int[] MARKER_ANGLES = { 0, 14000, 18000, -14000 };
	/**
	 * Radii are percentages of the radius passed in, so the notch sits at 40% of the tip distance;
	 * angles above use the same units as dir (9000 is up).
	 */
	private static final int[] MARKER_RADII = { 100, 100, 40, 100 };
	/**
	 * Scratch point buffers shared by every drawArrowMarker call; each call overwrites them before
	 * drawing.
	 */
	private static final int[] mx = new int[4];
	private static final int[] my = new int[4];

	private Geometry() {
	}

	// Points at angle dir+ang[i] and radius radius*radPct[i]/100 around (cx, cy); dir 9000 points up.
	public static void computePolarPoints(int[] ang, int[] radPct, int[] xs, int[] ys, int cx, int cy, int radius, int dir) {
		for (int i = 0; i < ang.length; i++) {
			int a = dir + ang[i];
			// Integer division truncates: with radius 7 the 40% notch gets 7 * 40 / 100 = 2 pixels
			// and the other points 7.
			int r = radius * radPct[i] / 100;
			xs[i] = cx + Trig.polarX(a, r, false);
			// Screen y grows downward, so the polar y is subtracted to make positive angles point
			// up.
			ys[i] = cy - Trig.polarY(a, r, false);
		}
	}

	// Filled polygon, even-odd scan-line fill (the shapes may be concave).
	public static void drawPolygon(Graphics g, int[] xs, int[] ys, int n, int color, boolean f) {
		if (n < 3) return;
		g.setColor(color);
		int minY = ys[0], maxY = ys[0];
		for (int i = 1; i < n; i++) {
			if (ys[i] < minY) minY = ys[i];
			if (ys[i] > maxY) maxY = ys[i];
		}
		int[] cross = new int[n];
		for (int y = minY; y <= maxY; y++) {
			int c = 0;
			for (int i = 0, j = n - 1; i < n; j = i++) {
				int y1 = ys[j], y2 = ys[i];
				// Half-open test: a vertex shared by two edges is counted once, and horizontal
				// edges never match, so the division below never sees y2 == y1.
				if ((y1 <= y && y2 > y) || (y2 <= y && y1 > y)) {
					// x where the edge crosses scan line y, by linear interpolation between the
					// edge's two end points.
					cross[c++] = xs[j] + (y - y1) * (xs[i] - xs[j]) / (y2 - y1);
				}
			}
			// Insertion sort of the crossings, which are few per line, so that they pair up from
			// left to right.
			for (int i = 1; i < c; i++) {
				int v = cross[i], k = i - 1;
				while (k >= 0 && cross[k] > v) { cross[k + 1] = cross[k]; k--; }
				cross[k + 1] = v;
			}
			// Even-odd rule: spans between the 1st and 2nd, 3rd and 4th crossings are inside; an
			// odd leftover is ignored.
			for (int i = 0; i + 1 < c; i += 2) {
				g.drawLine(cross[i], y, cross[i + 1], y);
			}
		}
	}

	// Polyline; bit 0 of closed joins the last point to the first.
	public static void drawOutline(Graphics g, int[] xs, int[] ys, int n, int color, int closed) {
		g.setColor(color);
		for (int i = 1; i < n; i++) {
			g.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i]);
		}
		// Two points already form one line, so the closing segment is only drawn for three or
		// more.
		if ((closed & 1) != 0 && n > 2) {
			g.drawLine(xs[n - 1], ys[n - 1], xs[0], ys[0]);
		}
	}

	// dst[i] = scaleValue(src[i], ...); src and dst may be the same array.
	public static void scaleCoords(int n, int[] src, int[] dst, int origin, int size, boolean mirror) {
		for (int i = 0; i < n; i++) {
			dst[i] = scaleValue(src[i], origin, size, mirror);
		}
	}

	// v is a percentage of the box (0..100).
	public static int scaleValue(int v, int origin, int size, boolean mirror) {
		// With origin 10 and size 200, v = 25 gives 10 + 25 * 200 / 100 = 60; mirrored it gives 10
		// + 75 * 2 = 160.
		return origin + (mirror ? 100 - v : v) * size / 100;
	}

	// GPS marker: filled arrow of radius 7 pointing at angle, black outline.
	public static void drawArrowMarker(Graphics g, int x, int y, int angle, int color) {
		computePolarPoints(MARKER_ANGLES, MARKER_RADII, mx, my, x, y, 7, angle);
		drawPolygon(g, mx, my, 4, color, false);
		drawOutline(g, mx, my, 4, 0, 1);
	}
}
