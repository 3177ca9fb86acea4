package app.stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the servers' GUI data files, /n4adata/gui_V/gui_WxH[x140|x180|x200].dat, built for the requested
 * version and screen size (the suffix is the screen's scale, else it follows from the size). A 216-byte header
 * ("GGUI", format 7.1, the version, layout values, the chunk count and sizes), then the chunks back to back:
 * 4 the dialog icons (info, hint, question, warning, wait), 5 the map cursor (the client's "splash" chunk),
 * 6 the stop image, 8 the logo (the roads of {@link Places}), 9 the keypad-grid button, 10 the editor button,
 * 15-35 the bitmap fonts of styles 0-17 in the client's style map. Everything is drawn with java.awt.
 */
final class GuiData implements Server.Handler {
	private static final Pattern PATH = Pattern.compile("/n4adata/gui_([^/]{1,8})/gui_(\\d{2,4})x(\\d{2,4})(?:x(140|180|200))?\\.dat");
	private static final int CHUNKS = 36;
	/** Per style 0-17: first chunk, second chunk (-1 none), point size, bold, colour variant. */
	private static final int[][] STYLES = {
		{ 20, 22, 10, 0, 0 }, { 21, -1, 10, 1, 0 }, { 23, 24, 8, 0, 0 },
		{ 25, 30, 11, 1, 0 }, { 26, -1, 11, 1, 1 }, { 27, -1, 11, 1, 2 }, { 28, -1, 11, 1, 3 }, { 29, -1, 11, 1, 4 },
		{ 15, -1, 16, 1, 0 }, { 16, -1, 16, 1, 1 }, { 17, -1, 16, 1, 2 }, { 18, -1, 16, 1, 3 }, { 19, -1, 16, 1, 4 },
		{ 31, -1, 8, 0, 0 }, { 32, -1, 8, 0, 1 }, { 33, -1, 8, 0, 2 }, { 34, -1, 8, 0, 3 }, { 35, -1, 8, 0, 4 } };
	/** The colours the client picks a variant by: as drawn, white, red, bright green, dark green. */
	private static final Color[] VARIANTS = { Color.BLACK, Color.WHITE, new Color(0xE00000), new Color(0x00C800), new Color(0x007800) };

	public Server.Reply handle(Server.Request r) throws IOException {
		Matcher m = PATH.matcher(r.path);
		if (!m.matches())
			return null;
		int w = Integer.parseInt(m.group(2)), h = Integer.parseInt(m.group(3));
		if (w < 96 || h < 64 || w > 800 || h > 800)
			return null;
		int scale = m.group(4) != null ? Integer.parseInt(m.group(4)) : Math.min(w, h) * 130 / 176;
		return new Server.Reply(200, "application/octet-stream", build(m.group(1), scale));
	}

	private static byte[] build(String version, int scale) throws IOException {
		byte[][] chunks = new byte[CHUNKS][];
		chunks[4] = icons(px(16, scale));
		chunks[5] = png(cursor(px(13, scale)));
		chunks[6] = png(stop(px(20, scale)));
		chunks[8] = png(logo(px(28, scale)));
		chunks[9] = png(grid(px(14, scale)));
		chunks[10] = png(pencil(px(11, scale)));
		for (int[] s : STYLES) {
			Font f = new Font(Font.SANS_SERIF, s[3] == 1 ? Font.BOLD : Font.PLAIN, px(s[2], scale));
			chunks[s[0]] = font(f, 32, 95, VARIANTS[s[4]]);
			if (s[1] >= 0)
				chunks[s[1]] = font(f, 160, 96, VARIANTS[s[4]]);
		}
		byte[] head = new byte[216];
		System.arraycopy("GGUI".getBytes(StandardCharsets.ISO_8859_1), 0, head, 0, 4);
		head[4] = 7;
		head[5] = 1;
		byte[] v = version.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(v, 0, head, 6, Math.min(8, v.length));
		u16(head, 14, scale);
		int d = scale * 10 / 13; // the client's defaults hold for scale 130
		head[16] = (byte) (2 * px(2, d)); // tile gap x 2
		head[17] = (byte) (px(8, d) / 2); // tile height A / 2
		head[18] = (byte) px(12, d); // progress bar height
		head[19] = (byte) px(4, d); // padding
		head[20] = (byte) px(2, d); // tile width
		head[21] = (byte) 160; // width and height hints, in the client's scale units
		head[22] = (byte) 130;
		u16(head, 118, CHUNKS);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(head);
		for (int i = 0; i < CHUNKS; i++) {
			byte[] c = chunks[i] == null ? new byte[0] : chunks[i];
			if (c.length > 0xffff)
				throw new IOException("chunk " + i + " too large");
			u16(head, 120 + 2 * i, c.length);
			out.write(c);
		}
		byte[] all = out.toByteArray();
		System.arraycopy(head, 0, all, 0, head.length);
		return all;
	}

	/** Size in pixels of a size given for scale 100. */
	private static int px(int size, int scale) {
		return Math.max(1, (size * scale + 50) / 100);
	}

	private static void u16(byte[] b, int i, int v) {
		b[i] = (byte) v;
		b[i + 1] = (byte) (v >> 8);
	}

	/** Font chunk: u16 first char, u16 count, u8 height, u8 descent, the advance widths, a PNG strip of the glyphs. */
	private static byte[] font(Font f, int first, int count, Color c) throws IOException {
		FontMetrics fm = canvas(1, 1).getFontMetrics(f);
		int height = fm.getAscent() + fm.getDescent();
		int[] widths = new int[count];
		int total = 0;
		for (int i = 0; i < count; i++)
			total += widths[i] = Math.min(255, fm.charWidth((char) (first + i)));
		BufferedImage img = new BufferedImage(Math.max(1, total), height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = pen(img);
		g.setFont(f);
		g.setColor(c);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) first, (byte) (first >> 8), (byte) count, (byte) (count >> 8), (byte) height, (byte) fm.getDescent() });
		for (int i = 0, x = 0; i < count; x += widths[i++]) {
			g.drawString(String.valueOf((char) (first + i)), x, fm.getAscent());
			out.write(widths[i]);
		}
		out.write(png(img));
		return out.toByteArray();
	}

	/** Icon chunk: u16 width, u16 height, a PNG strip of the five dialog icons. */
	private static byte[] icons(int s) throws IOException {
		BufferedImage img = new BufferedImage(5 * s, s, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = pen(img);
		g.setFont(new Font(Font.SERIF, Font.BOLD, s * 3 / 4));
		round(g, 0, s, new Color(0x2060C0), "i");
		round(g, s, s, new Color(0xE0A000), "!");
		round(g, 2 * s, s, new Color(0x209040), "?");
		g.setColor(new Color(0xD02020));
		g.fillPolygon(new Polygon(new int[] { 3 * s + s / 2, 4 * s - 1, 3 * s }, new int[] { 0, s - 1, s - 1 }, 3));
		letter(g, 3 * s, s, Color.WHITE, "!", s / 8);
		// Hourglass
		int x = 4 * s;
		g.setColor(new Color(0x604020));
		g.fillRect(x + s / 8, 0, s * 3 / 4, s / 8);
		g.fillRect(x + s / 8, s - s / 8, s * 3 / 4, s / 8);
		g.setColor(new Color(0xD0B060));
		g.fillPolygon(new Polygon(new int[] { x + s / 4, x + s * 3 / 4, x + s / 2 }, new int[] { s / 8, s / 8, s / 2 }, 3));
		g.fillPolygon(new Polygon(new int[] { x + s / 2, x + s * 3 / 4, x + s / 4 }, new int[] { s / 2, s - s / 8, s - s / 8 }, 3));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) s, (byte) (s >> 8), (byte) s, (byte) (s >> 8) });
		out.write(png(img));
		return out.toByteArray();
	}

	private static void round(Graphics2D g, int x, int s, Color c, String text) {
		g.setColor(c);
		g.fillOval(x, 0, s - 1, s - 1);
		letter(g, x, s, Color.WHITE, text, 0);
	}

	private static void letter(Graphics2D g, int x, int s, Color c, String text, int dy) {
		FontMetrics fm = g.getFontMetrics();
		g.setColor(c);
		g.drawString(text, x + (s - fm.stringWidth(text)) / 2, (s + fm.getAscent() - fm.getDescent()) / 2 + dy);
	}

	/** The map cursor: a red ring with a cross. */
	private static BufferedImage cursor(int s) {
		s |= 1;
		BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = pen(img);
		g.setColor(new Color(0xD00000));
		g.setStroke(new BasicStroke(Math.max(1, s / 9f)));
		g.drawOval(s / 6, s / 6, s - 1 - s / 3, s - 1 - s / 3);
		g.drawLine(s / 2, 0, s / 2, s - 1);
		g.drawLine(0, s / 2, s - 1, s / 2);
		return img;
	}

	/** The next stop: a red pin with a white dot. */
	private static BufferedImage stop(int s) {
		BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = pen(img);
		g.setColor(new Color(0xC01010));
		g.fillOval(s / 6, 0, s * 2 / 3, s * 2 / 3);
		g.fillPolygon(new Polygon(new int[] { s / 4, s * 3 / 4, s / 2 }, new int[] { s / 2, s / 2, s - 1 }, 3));
		g.setColor(Color.WHITE);
		g.fillOval(s / 2 - s / 8, s / 3 - s / 8, s / 4, s / 4);
		return img;
	}

	/** The logo: the roads of the places table on a pale disc. */
	private static BufferedImage logo(int s) {
		BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = pen(img);
		g.setColor(new Color(0xE8F0FF));
		g.fillOval(0, 0, s - 1, s - 1);
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
		for (Places.Place p : Places.PLACES) {
			minLat = Math.min(minLat, p.lat);
			maxLat = Math.max(maxLat, p.lat);
			minLon = Math.min(minLon, p.lon);
			maxLon = Math.max(maxLon, p.lon);
		}
		double k = (s * 0.7) / Math.max(maxLat - minLat, (maxLon - minLon) * 0.61);
		g.setColor(new Color(0x3050A0));
		for (Places.Road r : Places.ROADS) {
			Places.Place a = Places.PLACES[r.from], b = Places.PLACES[r.to];
			g.drawLine((int) (s * 0.15 + (a.lon - minLon) * 0.61 * k), (int) (s * 0.85 - (a.lat - minLat) * k),
					(int) (s * 0.15 + (b.lon - minLon) * 0.61 * k), (int) (s * 0.85 - (b.lat - minLat) * k));
		}
		return img;
	}

	/** The keypad-grid button: 3 x 3 small keys. */
	private static BufferedImage grid(int s) {
		BufferedImage img = new BufferedImage(s, s * 3 / 4, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = pen(img);
		g.setColor(new Color(0x404040));
		int kw = s / 3, kh = s / 4;
		for (int i = 0; i < 9; i++)
			g.fillRect(i % 3 * kw, i / 3 * kh, kw - 1, kh - 1);
		return img;
	}

	/** The editor button: a pencil. */
	private static BufferedImage pencil(int s) {
		BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = pen(img);
		g.setColor(new Color(0x303030));
		g.setStroke(new BasicStroke(Math.max(2, s / 4f)));
		g.drawLine(s / 4, s - 1 - s / 4, s - 2, 1);
		g.fillPolygon(new Polygon(new int[] { 0, s / 3, 0 }, new int[] { s - 1, s - 1, s - 1 - s / 3 }, 3));
		return img;
	}

	private static Graphics2D canvas(int w, int h) {
		return pen(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
	}

	private static Graphics2D pen(BufferedImage img) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		return g;
	}

	private static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
