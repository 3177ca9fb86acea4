/*
 * Holds a calculated route and draws it as a line on the map. The Navigator fills stops, size and
 * shape from the server reply and must call finish before the route is followed, simulated or
 * drawn, because finish derives the running totals, the shape distances and the stop-to-shape
 * mapping the Navigator reads.
 */
package app.device.NAV;

import javax.microedition.lcdui.Graphics;

import app.device.KRT.MapView;
import math.Coordinate;
import math.GeoPoint;

// A calculated route: its stops (the last is the arrival) and its shape.
public class NavRoute {

	// Bumped for every new route taken.
	public static int routeToken;

	public NavState[] stops;
	/**
	 * Number of filled entries in stops; never more than stops.length.
	 */
	public int size;

	public boolean hasTarget;

	// Next stop ahead, -1 unknown.
	public int startIndex = -1;

	// Total length (m).
	public int totalLen;

	// Total time (s).
	public int totalTime;

	// Remaining time (s from now to the destination, negative hides the summary) and distance (m).
	public int timeLeft = -1;
	public long distanceLeft;

	// Shape polyline; the stops when the server sent none.
	Coordinate[] shape;
	// Metres along the shape to each shape point; the shape point of each stop.
	int[] shapeCum, stopShape;

	NavRoute(int n) {
		stops = new NavState[n];
	}

	// Fills cumDist/cumTime, and a shape through the stops to end when none came.
	void finish(GeoPoint end) {
		int d = 0, t = 0;
		for (int i = 0; i < size; i++) {
			d += stops[i].segDist;
			t += stops[i].segTime;
			stops[i].cumDist = d;
			stops[i].cumTime = t;
		}
		if (shape == null || shape.length < 2) {
			// Fallback shape: one point per stop, then the end point.
			shape = new Coordinate[size + 1];
			for (int i = 0; i < size; i++) {
				shape[i] = new Coordinate(new GeoPoint(stops[i].lat, stops[i].lon));
			}
			shape[size] = new Coordinate(end);
		}
		shapeCum = new int[shape.length];
		for (int i = 1; i < shape.length; i++) {
			// shapeCum[0] is 0; each later entry adds the metres of one shape segment.
			shapeCum[i] = shapeCum[i - 1] + (int) Navigator.distance(shape[i - 1], shape[i]);
		}
		// Each stop lies on the nearest shape point, in order along the shape.
		stopShape = new int[size];
		int j = 0;
		for (int i = 0; i < size; i++) {
			GeoPoint c = new GeoPoint(stops[i].lat, stops[i].lon);
			long best = Long.MAX_VALUE;
			// The search starts at the previous stop's shape point so the matches never move
			// backward; an exact hit ends it early.
			for (int k = j; k < shape.length; k++) {
				long dd = Navigator.distance(c, shape[k]);
				if (dd < best) {
					best = dd;
					j = k;
				}
				if (dd == 0) break;
			}
			stopShape[i] = j;
		}
		// Totals sent by the server are kept; only missing ones are taken from the summed legs.
		if (totalLen == 0) totalLen = d;
		if (totalTime == 0) totalTime = t;
		distanceLeft = totalLen;
		timeLeft = totalTime;
	}

	// The route layer of the map.
	public void draw(Graphics g, MapView v) {
		Coordinate[] s = shape;
		if (s == null || s.length < 2) return;
		boolean r = v.usesLatLon();
		g.setColor(0xC000C0);
		int px = v.toScreenX(s[0].getX(r)), py = v.toScreenY(s[0].getY(r));
		for (int i = 1; i < s.length; i++) {
			int x = v.toScreenX(s[i].getX(r)), y = v.toScreenY(s[i].getY(r));
			g.drawLine(px, py, x, y);
			// Three offset lines make the route about two pixels thick.
			g.drawLine(px + 1, py, x + 1, y);
			g.drawLine(px, py + 1, x, y + 1);
			px = x;
			py = y;
		}
	}
}
