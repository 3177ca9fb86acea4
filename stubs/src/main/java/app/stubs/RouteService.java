package app.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the route server: GET /j2me/Route.asp?flat=&flon=&head=&tlat=&tlon=&kind=0..5[&avoid=lat,lon;...]
 * (degrees x 100000). The route is the cheapest path (Dijkstra) over the roads of {@link Places}, joined to the
 * origin and the destination by a local road to the nearest places; its stops are the origin and each junction
 * passed, with the turn symbol, angles, leg distance, time, speed limit, road number and the place it heads for
 * (the table's roads have numbers, no street names). Reply (after the status
 * line "0"): "R len time nStops", one "A time dist" per route kind (F1..F6), the stops as
 * "S lat lon sym legDist legTime limit class turn exitNo cw lanesL lanesR lanesBelow flags warnRange|street|roadNo|direction|exitAngles",
 * then the shape as "P lat lon". No road: "R 0 0 0". A bad request: status line "400".
 */
public final class RouteService implements Server.Handler {

	// A local road joins a point to places within this range (m).
	private static final int REACH = 15000;
	private static final int LOCAL_KMH = 50;

	/** One leg of a path: from node a to node b over road r (-1 the local road). */
	private static final class Leg {
		final int a, b, road;

		Leg(int a, int b, int road) {
			this.a = a;
			this.b = b;
			this.road = road;
		}
	}

	public Server.Reply handle(Server.Request r) {
		int flat = r.intParam("flat", Integer.MIN_VALUE), flon = r.intParam("flon", Integer.MIN_VALUE);
		int tlat = r.intParam("tlat", Integer.MIN_VALUE), tlon = r.intParam("tlon", Integer.MIN_VALUE);
		int kind = r.intParam("kind", 0);
		if (!valid(flat, flon) || !valid(tlat, tlon) || kind < 0 || kind > 5)
			return Server.Reply.text("400\n");
		int n = Places.PLACES.length;
		// Nodes: the places, then the origin (n) and the destination (n + 1).
		int[] lat = new int[n + 2], lon = new int[n + 2];
		for (int i = 0; i < n; i++) {
			lat[i] = Places.PLACES[i].lat;
			lon[i] = Places.PLACES[i].lon;
		}
		lat[n] = flat;
		lon[n] = flon;
		lat[n + 1] = tlat;
		lon[n + 1] = tlon;
		boolean[] avoided = new boolean[n + 2];
		for (String p : r.param("avoid", "").split(";")) {
			String[] ll = p.split(",");
			if (ll.length == 2) {
				int k = Places.nearest(parse(ll[0]), parse(ll[1]), 200);
				if (k >= 0) avoided[k] = true;
			}
		}
		StringBuilder sb = new StringBuilder("0\n");
		List<Leg> path = path(lat, lon, avoided, kind);
		if (path == null) return Server.Reply.text(sb.append("R 0 0 0\n").toString());
		// An end point on a place: the local road of no length is left out.
		while (path.size() > 1 && isShort(path.get(0), lat, lon)) path.remove(0);
		while (path.size() > 1 && isShort(path.get(path.size() - 1), lat, lon)) path.remove(path.size() - 1);
		int[] len = new int[path.size()], time = new int[path.size()];
		int total = 0, totalTime = 0;
		for (int i = 0; i < len.length; i++) {
			Leg l = path.get(i);
			len[i] = (int) Math.round(Places.meters(lat[l.a], lon[l.a], lat[l.b], lon[l.b]));
			time[i] = len[i] * 36 / (10 * speed(l.road, kind));
			total += len[i];
			totalTime += time[i];
		}
		sb.append("R ").append(total).append(' ').append(totalTime).append(' ').append(path.size()).append('\n');
		for (int k = 0; k <= 5; k++) {
			List<Leg> p = k == kind ? path : path(lat, lon, avoided, k);
			int t = 0, d = 0;
			for (int i = 0; p != null && i < p.size(); i++) {
				Leg l = p.get(i);
				int m = (int) Math.round(Places.meters(lat[l.a], lon[l.a], lat[l.b], lon[l.b]));
				d += m;
				t += m * 36 / (10 * speed(l.road, k));
			}
			sb.append("A ").append(t).append(' ').append(d).append('\n');
		}
		for (int i = 0; i < path.size(); i++)
			stop(sb, path, i, lat, lon, len[i], time[i], kind);
		sb.append("P ").append(lat[path.get(0).a]).append(' ').append(lon[path.get(0).a]).append('\n');
		for (Leg l : path)
			sb.append("P ").append(lat[l.b]).append(' ').append(lon[l.b]).append('\n');
		return Server.Reply.text(sb.toString());
	}

	private static boolean valid(int lat, int lon) {
		return Math.abs(lat) <= 9000000 && Math.abs(lon) <= 18000000 && (lat != 0 || lon != 0);
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	private static boolean isShort(Leg l, int[] lat, int[] lon) {
		return Places.meters(lat[l.a], lon[l.a], lat[l.b], lon[l.b]) < 50;
	}

	private static boolean motorway(int road) {
		return road >= 0 && Places.ROADS[road].name.startsWith("A");
	}

	/** km/h on a road for a route kind: 4 bicycle, 5 walking, 2 economical (at most 80). */
	private static int speed(int road, int kind) {
		if (kind == 4) return 18;
		if (kind == 5) return 5;
		int v = road < 0 ? LOCAL_KMH : Places.ROADS[road].kmh;
		return kind == 2 ? Math.min(v, 80) : v;
	}

	/** The cost of a leg: 1 shortest, 4/5 distance, else time; motorways cost five times more for 3, 4 and 5. */
	private static double cost(double m, int road, int kind) {
		double c = kind == 1 || kind >= 4 ? m : m / speed(road, kind);
		return motorway(road) && kind >= 3 ? 5 * c : c;
	}

	/** Dijkstra from the origin node to the destination node; null when none is reachable. */
	private static List<Leg> path(int[] lat, int[] lon, boolean[] avoided, int kind) {
		int n = Places.PLACES.length, o = n, t = n + 1;
		double[] dist = new double[n + 2];
		Leg[] via = new Leg[n + 2];
		boolean[] done = new boolean[n + 2];
		Arrays.fill(dist, Double.MAX_VALUE);
		dist[o] = 0;
		while (true) {
			int u = -1;
			for (int i = 0; i < n + 2; i++)
				if (!done[i] && dist[i] < Double.MAX_VALUE && (u < 0 || dist[i] < dist[u])) u = i;
			if (u < 0) return null;
			if (u == t) break;
			done[u] = true;
			for (Leg l : legs(u, lat, lon)) {
				if (avoided[l.b] || done[l.b]) continue;
				double m = Places.meters(lat[u], lon[u], lat[l.b], lon[l.b]);
				double d = dist[u] + cost(m, l.road, kind);
				if (d < dist[l.b]) {
					dist[l.b] = d;
					via[l.b] = l;
				}
			}
		}
		List<Leg> p = new ArrayList<>();
		for (int v = t; v != o; v = via[v].a)
			p.add(0, via[v]);
		return p;
	}

	/** The legs leaving node u: its roads, and the local road between the end points and places near them. */
	private static List<Leg> legs(int u, int[] lat, int[] lon) {
		int n = Places.PLACES.length;
		List<Leg> out = new ArrayList<>();
		if (u < n) {
			for (int i = 0; i < Places.ROADS.length; i++) {
				Places.Road rd = Places.ROADS[i];
				if (rd.from == u) out.add(new Leg(u, rd.to, i));
				if (rd.to == u) out.add(new Leg(u, rd.from, i));
			}
			if (Places.meters(lat[u], lon[u], lat[n + 1], lon[n + 1]) <= REACH) out.add(new Leg(u, n + 1, -1));
		} else if (u == n) {
			for (int i = 0; i < n; i++)
				if (Places.meters(lat[n], lon[n], lat[i], lon[i]) <= REACH) out.add(new Leg(u, i, -1));
			if (Places.meters(lat[n], lon[n], lat[n + 1], lon[n + 1]) <= REACH / 3) out.add(new Leg(u, n + 1, -1));
		}
		return out;
	}

	/** Compass bearing from node a to node b in degrees, clockwise from north. */
	private static double bearing(int[] lat, int[] lon, int a, int b) {
		double dy = lat[b] - lat[a], dx = (lon[b] - lon[a]) * Math.cos(Math.toRadians((lat[a] + lat[b]) / 200000.0));
		return (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360;
	}

	/** The turn at the start of leg i, clockwise in degrees -180..180. */
	private static int turn(int[] lat, int[] lon, int in, Leg out) {
		double t = bearing(lat, lon, out.a, out.b) - bearing(lat, lon, in, out.a);
		return (int) Math.round(((t % 360) + 540) % 360 - 180);
	}

	/** Stop i: the start of leg i (the origin, or the junction at the end of leg i - 1). */
	private static void stop(StringBuilder sb, List<Leg> path, int i, int[] lat, int[] lon, int len, int time, int kind) {
		Leg out = path.get(i);
		int n = Places.PLACES.length;
		int sym = 19, turnAngle = 180, exitNo = 0, laneL = 0, laneR = 0, laneB = 0, flags = 0, warn = 0;
		int limit = kind >= 4 ? 0 : speed(out.road, 0);
		int roadClass = out.road < 0 ? 0 : motorway(out.road) ? 1 : 3;
		StringBuilder exits = new StringBuilder();
		if (i > 0) {
			Leg in = path.get(i - 1);
			int t = turn(lat, lon, in.a, out);
			turnAngle = (180 - t + 360) % 360;
			int a = Math.abs(t);
			List<Leg> arms = legs(out.a, lat, lon);
			boolean mIn = motorway(in.road), mOut = motorway(out.road);
			if (!mIn && !mOut && arms.size() >= 3) {
				// A roundabout on a junction of ordinary roads: exits counted counter-clockwise from the entry.
				sym = 33;
				exitNo = 1;
				for (Leg arm : arms) {
					if (arm.b == in.a || arm.b == out.b || arm.b >= n) continue;
					int ang = (180 - turn(lat, lon, in.a, arm) + 360) % 360;
					if (ang < turnAngle) exitNo++;
					exits.append(exits.length() > 0 ? "," : "").append(ang);
				}
			} else if (mIn && mOut && a < 40) {
				sym = t >= 0 ? 17 : 20;
				laneL = laneR = 2;
			} else if (mIn && !mOut && a < 60) {
				sym = t >= 0 ? 25 : 28;
				laneB = 3;
				if (t >= 0) laneR = 1;
				else laneL = 1;
			} else {
				sym = a < 20 ? 10 : a >= 160 ? 18 : (t > 0 ? 11 : 14) + (a < 60 ? 0 : a < 120 ? 1 : 2);
			}
			// Warnings: a sharp turn is a dangerous point, a speed drop of 40 km/h a speed check.
			if (a >= 120) flags |= 2;
			else if (kind < 4 && speed(in.road, 0) - limit >= 40) flags |= 4;
			if (flags != 0) warn = 300;
		}
		String road = out.road >= 0 ? Places.ROADS[out.road].name : "";
		int to = out.b < n ? out.b : Places.nearest(lat[out.b], lon[out.b], REACH);
		String direction = to >= 0 ? Places.PLACES[to].name : "";
		sb.append("S ").append(lat[out.a]).append(' ').append(lon[out.a]).append(' ').append(sym).append(' ')
				.append(len).append(' ').append(time).append(' ').append(limit).append(' ').append(roadClass).append(' ')
				.append(turnAngle).append(' ').append(exitNo).append(" 0 ").append(laneL).append(' ').append(laneR)
				.append(' ').append(laneB).append(' ').append(flags).append(' ').append(warn).append('|')
				.append('|').append(road).append('|').append(direction).append('|').append(exits).append('\n');
	}
}
