package app.stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map server. /j2me/map.asp draws a map for the requested box, zoom, type and size from
 * {@link Places} (t, z, x, y, w, h, or the box form t, x, y, x2, y2, p, w, h, where the most detailed zoom that
 * holds both corners is picked). Units: type 8 x = lon, y = lat in 1e-5 degree; the other types metres east
 * and north (lon * 0.68458, lat * 1.11195); 2^z units a pixel (type 8: of latitude, x stretched by 1/cos lat).
 * Reply "0", then the little-endian "GMAP" block with the box, caption, the places inside as objects and the
 * PNG; bad parameters "500". /j2me/profile.asp: the points kept for the user id. /j2me/near.asp: the place
 * nearest to lat/lon, or "30" when none lies within 10 km.
 */
public final class MapService implements Server.Handler {

	private static final int[] TYPES = {8, 5, 0, 4, 2, 6};
	private static final String[] NAMES = {"Overzicht", "Wegen", "Stad", "Luchtfoto", "Topo", "Fiets"};
	// Per type: background, grid, road, place, text
	private static final int[][] STYLE = {
		{0xcfe3f5, 0x9db8d0, 0x8a6d3b, 0x202020, 0x202020},
		{0xf4f1e8, 0xdcd6c4, 0xe07020, 0xc00000, 0x000000},
		{0xf8f8f8, 0xe0e0e0, 0x909090, 0x404040, 0x000000},
		{0x3e5a32, 0x56704a, 0xd8d0b0, 0xffffff, 0xffffff},
		{0xe8f0d8, 0xc0d0a8, 0x806040, 0x604020, 0x302010},
		{0xeef6ee, 0xc8dcc8, 0x2060d0, 0x008000, 0x003000},
	};

	// The profile points (indices into Places) kept per user id
	private final Map<String, List<Integer>> profiles = new ConcurrentHashMap<>();

	/** Registers the three paths with the server. */
	static void install() {
		MapService m = new MapService();
		Server.register("/j2me/map.asp", m);
		Server.register("/j2me/profile.asp", m);
		Server.register("/j2me/near.asp", m);
	}

	public Server.Reply handle(Server.Request r) throws IOException {
		if (r.path.startsWith("/j2me/profile.asp"))
			return profile(r.param("id", ""));
		if (r.path.startsWith("/j2me/near.asp"))
			return near(r);
		return map(r);
	}

	static int mapX(Places.Place p, boolean latLon) {
		return latLon ? p.lon : (int) ((long) p.lon * 68458 / 100000);
	}

	static int mapY(Places.Place p, boolean latLon) {
		return latLon ? p.lat : (int) ((long) p.lat * 111195 / 100000);
	}

	private Server.Reply map(Server.Request r) throws IOException {
		int t = r.intParam("t", -1), w = r.intParam("w", 0), h = r.intParam("h", 0);
		int ti = 0;
		while (ti < TYPES.length && TYPES[ti] != t)
			ti++;
		int x = r.intParam("x", Integer.MIN_VALUE), y = r.intParam("y", Integer.MIN_VALUE);
		if (ti == TYPES.length || w < 1 || h < 1 || w > 2000 || h > 2000 || x == Integer.MIN_VALUE || y == Integer.MIN_VALUE)
			return Server.Reply.text("500\n");
		boolean latLon = t == 8;
		int z;
		if (r.query.containsKey("x2")) {
			long x2 = r.intParam("x2", x), y2 = r.intParam("y2", y), p = r.intParam("p", 0);
			long dx = Math.abs(x2 - x), dy = Math.abs(y2 - y);
			long cw = Math.max(1, w - 2 * p), ch = Math.max(1, h - 2 * p);
			x = (int) ((x + x2) / 2);
			y = (int) ((y + y2) / 2);
			double k = stretch(y, latLon);
			z = -7;
			while (z < 14 && (dx > scale(cw, z) * k || dy > scale(ch, z)))
				z++;
		} else {
			z = r.intParam("z", 99);
			if (z < -7 || z > 14)
				return Server.Reply.text("500\n");
		}
		long sw = Math.max(1, Math.round(scale(w, z) * stretch(y, latLon))), sh = Math.max(1, Math.round(scale(h, z)));
		int left = (int) (x - sw / 2), right = (int) (left + sw);
		int top = (int) (y + sh / 2), bottom = (int) (top - sh);

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int[] st = STYLE[ti];
		g.setColor(new Color(st[0]));
		g.fillRect(0, 0, w, h);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
		// Grid lines about every 60 px at a round step (1, 2 or 5 times a power of ten), labelled
		double step = 1;
		while (step * w / sw < 60)
			step *= (String.valueOf((long) step).charAt(0) == '2') ? 2.5 : 2;
		long s = (long) step;
		g.setColor(new Color(st[1]));
		for (long gx = Math.floorDiv(left, s) * s; gx <= right; gx += s) {
			int px = (int) ((gx - left) * w / sw);
			g.drawLine(px, 0, px, h);
			g.drawString(gridLabel(gx, latLon), px + 2, h - 3);
		}
		for (long gy = Math.floorDiv(bottom, s) * s; gy <= top; gy += s) {
			int py = (int) ((top - gy) * h / sh);
			g.drawLine(0, py, w, py);
			g.drawString(gridLabel(gy, latLon), 2, py - 2);
		}
		// Roads, thicker for higher speeds, named in the middle when long enough on screen
		for (Places.Road road : Places.ROADS) {
			Places.Place a = Places.PLACES[road.from], b = Places.PLACES[road.to];
			long ax = (mapX(a, latLon) - (long) left) * w / sw, ay = (top - (long) mapY(a, latLon)) * h / sh;
			long bx = (mapX(b, latLon) - (long) left) * w / sw, by = (top - (long) mapY(b, latLon)) * h / sh;
			if (Math.max(ax, bx) < 0 || Math.min(ax, bx) > w || Math.max(ay, by) < 0 || Math.min(ay, by) > h)
				continue;
			g.setColor(new Color(st[2]));
			g.setStroke(new BasicStroke(road.kmh >= 120 ? 3 : 2));
			int[] c = clip(ax, ay, bx, by);
			g.drawLine(c[0], c[1], c[2], c[3]);
			if (Math.hypot(c[2] - c[0], c[3] - c[1]) > 80) {
				g.setColor(new Color(st[4]));
				g.drawString(road.name, (c[0] + c[2]) / 2 + 3, (c[1] + c[3]) / 2 - 3);
			}
		}
		g.setStroke(new BasicStroke(1));
		List<Integer> inside = new ArrayList<>();
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
		for (int i = 0; i < Places.PLACES.length; i++) {
			Places.Place p = Places.PLACES[i];
			int mx = mapX(p, latLon), my = mapY(p, latLon);
			if (mx < left || mx > right || my < bottom || my > top)
				continue;
			inside.add(i);
			int px = (int) ((mx - (long) left) * w / sw), py = (int) ((top - (long) my) * h / sh);
			g.setColor(new Color(st[3]));
			g.fillRect(px - 3, py - 3, 7, 7);
			g.setColor(new Color(st[4]));
			g.drawString(p.name, px + 5, py - 4);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);

		// Caption: type, zoom and the centre in degrees
		int clat = latLon ? y : (int) ((long) y * 100000 / 111195), clon = latLon ? x : (int) ((long) x * 100000 / 68458);
		String caption = NAMES[ti] + " z" + z + " " + deg(clat) + " " + deg(clon);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("0\n".getBytes(StandardCharsets.US_ASCII));
		out.write("GMAP".getBytes(StandardCharsets.US_ASCII));
		out.write(1);
		out.write(t);
		le(out, z, 2);
		le(out, left, 4);
		le(out, top, 4);
		le(out, right, 4);
		le(out, bottom, 4);
		le(out, w, 2);
		le(out, h, 2);
		str(out, caption);
		le(out, inside.size(), 2);
		for (int i : inside) {
			Places.Place p = Places.PLACES[i];
			le(out, mapX(p, latLon), 4);
			le(out, mapY(p, latLon), 4);
			str(out, p.name);
			str(out, details(i));
		}
		le(out, png.size(), 4);
		png.writeTo(out);
		return new Server.Reply(200, "application/octet-stream", out.toByteArray());
	}

	// n pixels in map units at zoom z
	private static double scale(long n, int z) {
		return z < 0 ? n / (double) (1 << -z) : (double) n * (1 << z);
	}

	// Type 8 stretches x by 1/cos(lat), so a pixel covers the same ground both ways
	private static double stretch(int y, boolean latLon) {
		return latLon ? 1 / Math.cos(Math.toRadians(Math.max(-85, Math.min(85, y / 100000.0)))) : 1;
	}

	// The part of a screen line that lies inside a generous margin, so huge coordinates stay drawable
	private static int[] clip(long ax, long ay, long bx, long by) {
		double t0 = 0, t1 = 1, lim = 4000;
		double[] p = {-(bx - ax), bx - ax, -(by - ay), by - ay};
		double[] q = {ax + lim, lim - ax, ay + lim, lim - ay};
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0)
				continue;
			double u = q[i] / p[i];
			if (p[i] < 0)
				t0 = Math.max(t0, u);
			else
				t1 = Math.min(t1, u);
		}
		return new int[] {(int) (ax + t0 * (bx - ax)), (int) (ay + t0 * (by - ay)), (int) (ax + t1 * (bx - ax)), (int) (ay + t1 * (by - ay))};
	}

	private static String gridLabel(long v, boolean latLon) {
		return latLon ? deg(v) : (Math.abs(v) >= 1000 ? v / 1000.0 + " km" : v + " m");
	}

	private static String deg(long v) {
		return String.format("%.5f", v / 100000.0).replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	// A place's details: its position and the roads that leave it
	private static String details(int i) {
		Places.Place p = Places.PLACES[i];
		StringBuilder sb = new StringBuilder(deg(p.lat) + ", " + deg(p.lon));
		for (Places.Road r : Places.ROADS)
			if (r.from == i || r.to == i)
				sb.append('\n').append(r.name).append(" naar ").append(Places.PLACES[r.from == i ? r.to : r.from].name);
		return sb.toString();
	}

	private static String line(int i) {
		Places.Place p = Places.PLACES[i];
		return p.lat + ";" + p.lon + ";" + p.name + ";" + details(i).replace("\n", "\\n") + "\n";
	}

	// A new id starts with every fifth place from an offset its id picks
	private Server.Reply profile(String id) {
		List<Integer> list = profiles.computeIfAbsent(id, k -> {
			List<Integer> l = new ArrayList<>();
			for (int i = Math.floorMod(k.hashCode(), 5); i < Places.PLACES.length; i += 5)
				l.add(i);
			return l;
		});
		StringBuilder sb = new StringBuilder("0\n" + list.size() + "\n");
		for (int i : list)
			sb.append(line(i));
		return Server.Reply.text(sb.toString());
	}

	private Server.Reply near(Server.Request r) {
		int lat = r.intParam("lat", Integer.MIN_VALUE), lon = r.intParam("lon", Integer.MIN_VALUE);
		if (lat == Integer.MIN_VALUE || lon == Integer.MIN_VALUE)
			return Server.Reply.text("500\n");
		int i = Places.nearest(lat, lon, 10000);
		return Server.Reply.text(i < 0 ? "30\n" : "0\n" + line(i));
	}

	private static void le(ByteArrayOutputStream out, long v, int n) {
		for (int i = 0; i < n; i++)
			out.write((int) (v >> (8 * i)) & 0xff);
	}

	private static void str(ByteArrayOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		le(out, b.length, 2);
		out.write(b);
	}
}
