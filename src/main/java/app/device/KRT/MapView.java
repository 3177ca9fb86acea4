/*
 * Single map model behind the map screen: it requests server-rendered map images, decodes the
 * binary reply, keeps a short browsing history and converts between screen pixels and map
 * coordinates. request starts an HttpClient whose callbacks arrive here; onResponse parses the
 * reply into a pending Frame and onFinished either commits it to history and shows it or records
 * the error, then notifies the NavigationScreen listener. Every callback checks that it comes from
 * the current client, so replies of cancelled requests are dropped. The listener must be set
 * before any load, because request calls it at once.
 */
package app.device.KRT;

import app.device.ADR.Address;
import app.device.GuiResources;
import app.device.IO.HttpClient;
import app.device.IO.HttpListener;
import app.device.SCR.NavigationScreen;
import app.device.Settings;
import app.device.UI.TextInputField;
import app.device.Util;
import math.Coordinate;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map under the map screen: one server-computed image per request (centre or box, zoom, type,
 * screen size) with its bounding box, caption and selectable objects. Type 8 is in lat/lon
 * (x = lon, y = lat, 1e-5 degree), the others in projected metres (math.Coordinate).
 * Zoom -7..14: a higher zoom shows more ground (2^z m or 2^z * 1e-5 degree per pixel).
 */
public final class MapView implements HttpListener, Runnable {
	/**
	 * Created lazily by getInstance; all map screens share this one view.
	 */
	private static MapView instance;
	// Map types in the order of the type menu (items 280-285)
	private static final int[] TYPES = {8, 5, 0, 4, 2, 6};
	/**
	 * At most this many maps are kept for previousMap and nextMap.
	 */
	private static final int HISTORY = 5;

	private NavigationScreen listener;
	// Loaded maps, oldest first; map is the one shown
	private Vector history = new Vector();
	/**
	 * Position of the shown map in history; -1 before the first map arrives.
	 */
	private int index = -1;
	private Frame map;
	/**
	 * False after a failed or cancelled load with no map, while map may still hold the last good
	 * frame for drawing.
	 */
	private boolean loaded;
	private String error;
	// Type and zoom before the first map
	private int startType = 5;
	private int startZoom = 3;
	// Offset of the shown image while it slides
	private int offX;
	private int offY;
	/**
	 * Target offset of a slide: the offset at which the requested point would sit at the screen
	 * centre.
	 */
	private int slideX;
	private int slideY;
	private boolean scrolling;
	private Address selected;
	private int selX;
	private int selY;

	// The running request and its reply
	private HttpClient client;
	/**
	 * Sent to the server as m and handed back to the listener with each progress report.
	 */
	private int reqMode;
	/**
	 * Query without the screen size and mode, so reload rebuilds them for the current screen.
	 */
	private String lastQuery;
	/**
	 * Frame parsed by onResponse, held until onFinished commits it.
	 */
	private Frame incoming;

	private static final class Frame {
		/**
		 * l, t, r, b is the bounding box in map units, t being the larger y (north); w and h are
		 * the image size in pixels.
		 */
		int type, zoom, l, t, r, b, w, h;
		Image image;
		String caption;
		int[] ox, oy;
		Address[] objects;
	}

	private MapView() {
	}

	public static MapView getInstance() {
		if (instance == null) {
			instance = new MapView();
		}
		return instance;
	}

	public static boolean isLatLonType(int t) {
		return t == 8;
	}

	public void setListener(NavigationScreen l) {
		listener = l;
	}

	public NavigationScreen getListener() {
		return listener;
	}

	public boolean usesLatLon() {
		return isLatLonType(getMapType());
	}

	public int getMapType() {
		return map != null ? map.type : startType;
	}

	public int getZoom() {
		return map != null ? map.zoom : startZoom;
	}

	public boolean isLoading() {
		return client != null;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean hasPreviousMap() {
		return map != null;
	}

	public String getError() {
		return error;
	}

	public String getCaption() {
		return (map == null || map.caption.length() == 0) ? null : map.caption;
	}

	public boolean isScrolling() {
		return scrolling;
	}

	// ---- conversions

	public int toScreenX(int x) {
		if (map == null) {
			return -16384;
		}
		// With l = 1000, r = 3000 and w = 200, x = 2000 lands at pixel 100 plus the slide offset;
		// the product is taken in long so wide boxes cannot overflow.
		return clip((long) (x - map.l) * map.w / (map.r - map.l) + offX);
	}

	public int toScreenY(int y) {
		if (map == null) {
			return -16384;
		}
		// Map y grows north and screen y grows down, so the distance is measured from the top edge
		// t.
		return clip((long) (map.t - y) * map.h / (map.t - map.b) + offY);
	}

	// Far off-screen results are held at +-16384 so they cannot wrap around into view
	private static int clip(long v) {
		return (int) (v < -16384 ? -16384 : (v > 16384 ? 16384 : v));
	}

	public int toMapX(int sx) {
		if (map == null) {
			return 0;
		}
		// Inverse of toScreenX; the division truncates toward zero, so a round trip can be one
		// unit off.
		return map.l + (int) ((long) (sx - offX) * (map.r - map.l) / map.w);
	}

	public int toMapY(int sy) {
		if (map == null) {
			return 0;
		}
		return map.t - (int) ((long) (sy - offY) * (map.t - map.b) / map.h);
	}

	// Projected maps only: the scale bar shows on no other
	public int pixelsToMeters(int px) {
		if (map == null) {
			return 0;
		}
		// Map units per pixel times px: a 2000 m wide box on 200 pixels gives 10 m per pixel, so
		// 30 px is 300 m.
		return (int) ((long) px * (map.r - map.l) / map.w);
	}

	// The most detailed zoom whose screen width covers at least q metres; q <= 0 keeps the zoom
	public int zoomForScale(int q, int type) {
		if (q <= 0) {
			return getZoom();
		}
		// Width in ground units at zoom 0; for lat/lon maps the pixel count is turned into metres
		// using metres per 1e-5 degree of latitude.
		long w = TextInputField.getScreenWidth();
		if (isLatLonType(type)) {
			w = w * Coordinate.METRES_LAT / 100000;
		}
		int z = -7;
		// Smallest zoom whose covered width w * 2^z reaches q: with w = 240 and q = 1000, z = 2
		// covers 960 and z = 3 covers 1920, so 3 is returned; capped at 14.
		while (z < 14 && (z < 0 ? w >> -z : w << z) < q) {
			z++;
		}
		return z;
	}

	private boolean onScreen(int x, int y) {
		int sx = toScreenX(x);
		int sy = toScreenY(y);
		return sx >= 0 && sx < TextInputField.getScreenWidth() && sy >= 0 && sy < TextInputField.getScreenHeight();
	}

	public boolean isShowing(int x, int y, int zoom, int type) {
		// loaded is only true while map is non-null, so the map fields are safe to read here.
		return loaded && map.zoom == zoom && map.type == type && onScreen(x, y);
	}

	public boolean isShowingBounds(int x1, int y1, int x2, int y2, int type) {
		return loaded && map.type == type && onScreen(x1, y1) && onScreen(x2, y2);
	}

	// ---- loading

	private static int clampZoom(int z) {
		return z < -7 ? -7 : (z > 14 ? 14 : z);
	}

	public void load(int x, int y, int zoom, int type, int mode) {
		// Zoom is clamped to -7..14 here; loadBounds lets the server choose the zoom.
		request("t=" + type + "&z=" + clampZoom(zoom) + "&x=" + x + "&y=" + y, mode);
	}

	// The most detailed map that holds both corners with a margin of p pixels, centred between them
	public void loadBounds(int x1, int y1, int x2, int y2, int p, int type, int mode) {
		request("t=" + type + "&x=" + x1 + "&y=" + y1 + "&x2=" + x2 + "&y2=" + y2 + "&p=" + p, mode);
	}

	public void reload() {
		if (lastQuery != null) {
			request(lastQuery, reqMode);
		}
	}

	private void request(String query, int mode) {
		// A replaced request's later callbacks fail the c != client checks and are ignored.
		if (client != null) {
			client.cancel();
		}
		lastQuery = query;
		reqMode = mode;
		incoming = null;
		// Screen size and mode are appended on every request, not stored in lastQuery.
		client = new HttpClient("/j2me/map.asp", query + "&w=" + TextInputField.getScreenWidth() + "&h="
				+ TextInputField.getScreenHeight() + "&m=" + mode, true, this);
		// 3: waiting for the server, until the first byte of the map arrives
		listener.onLoadStarted(3);
		client.start();
	}

	public void setZoom(int z, int mapX, int mapY) {
		load(mapX, mapY, z, getMapType(), 0);
	}

	public void zoomBy(int step, int x, int y) {
		setZoom(clampZoom(getZoom() + step), x, y);
	}

	// The same centre in another type at the same zoom (the same ground scale within 12%)
	public void setMapType(int t) {
		if (map == null) {
			startType = t;
			return;
		}
		Coordinate c = new Coordinate();
		// Centre of the shown box, used as the centre of the new map.
		int cx = map.l + (map.r - map.l) / 2;
		int cy = map.b + (map.t - map.b) / 2;
		// Same coordinate kind: the centre is reused as is; otherwise it goes through Coordinate
		// to the other kind.
		if (usesLatLon() == isLatLonType(t)) {
			load(cx, cy, map.zoom, t, 0);
			return;
		}
		if (usesLatLon()) {
			c.setLatLon(cx, cy);
		} else {
			c.setProjected(cx, cy);
		}
		load(c.getX(isLatLonType(t)), c.getY(isLatLonType(t)), map.zoom, t, 0);
	}

	private void stepType(int d) {
		int i = 0;
		// A type not in the list stops the search at the last index. From type 0 (index 2) next
		// gives 4; from 8 (index 0) previous wraps to index 5, type 6.
		while (i < TYPES.length - 1 && TYPES[i] != getMapType()) {
			i++;
		}
		setMapType(TYPES[(i + d + TYPES.length) % TYPES.length]);
	}

	public void previousMapType() {
		stepType(-1);
	}

	public void nextMapType() {
		stepType(1);
	}

	public void cancelLoading() {
		if (client == null) {
			return;
		}
		// The old map stays shown and counts as loaded, with the message for code 10002 as the
		// error.
		client.cancel();
		client = null;
		scrolling = false;
		offX = 0;
		offY = 0;
		loaded = map != null;
		error = HttpClient.getErrorMessage(10002);
		listener.onMapLoaded();
	}

	public boolean onProgress(HttpClient c, int done, int total) {
		if (c != client) {
			// A progress call from a stale client returns false, which aborts that request.
			return false;
		}
		listener.onLoadProgress(reqMode, done, total);
		return true;
	}

	// Reply after the status line: "GMAP", version 1, type, zoom, bbox, size, caption, objects, PNG
	public boolean onResponse(HttpClient c) {
		// readAll returning null makes this return false, failing the request with 10003.
		byte[] d = c.readAll();
		if (d == null) {
			return false;
		}
		// 32 bytes is the fixed header up to the caption length plus the object count with an
		// empty caption (28 + 2 + 0 + 2). A bad header marks code 96 and leaves incoming null, so
		// onFinished takes the failure branch.
		if (d.length < 32 || d[0] != 'G' || d[1] != 'M' || d[2] != 'A' || d[3] != 'P' || d[4] != 1) {
			c.setErrorCode(96);
			return true;
		}
		Frame f = new Frame();
		f.type = d[5];
		f.zoom = HttpClient.readInt16LE(d, 6);
		f.l = HttpClient.readInt32LE(d, 8);
		f.t = HttpClient.readInt32LE(d, 12);
		f.r = HttpClient.readInt32LE(d, 16);
		f.b = HttpClient.readInt32LE(d, 20);
		f.w = HttpClient.readUInt16LE(d, 24);
		f.h = HttpClient.readUInt16LE(d, 26);
		int p = 28;
		int n = HttpClient.readUInt16LE(d, p);
		f.caption = HttpClient.readString(d, p + 2, n);
		p += 2 + n;
		int count = HttpClient.readUInt16LE(d, p);
		p += 2;
		f.ox = new int[count];
		f.oy = new int[count];
		f.objects = new Address[count];
		// Each object is x and y as 32-bit little-endian values followed by two length-prefixed
		// strings, title and details.
		for (int i = 0; i < count; i++) {
			f.ox[i] = HttpClient.readInt32LE(d, p);
			f.oy[i] = HttpClient.readInt32LE(d, p + 4);
			p += 8;
			n = HttpClient.readUInt16LE(d, p);
			String title = HttpClient.readString(d, p + 2, n);
			p += 2 + n;
			n = HttpClient.readUInt16LE(d, p);
			String details = HttpClient.readString(d, p + 2, n);
			p += 2 + n;
			Coordinate pos = new Coordinate();
			if (isLatLonType(f.type)) {
				pos.setLatLon(f.ox[i], f.oy[i]);
			} else {
				pos.setProjected(f.ox[i], f.oy[i]);
			}
			f.objects[i] = new Address(pos, title, details);
		}
		// The rest is a 32-bit image length followed by the image bytes.
		n = HttpClient.readInt32LE(d, p);
		f.image = Util.createImageFromBytes(d, p + 4, n);
		if (f.image == null) {
			c.setErrorCode(97);
			return true;
		}
		// A reply parsed for a replaced client is discarded here.
		if (c == client) {
			incoming = f;
		}
		return true;
	}

	// The one final callback of a request: code 0 means the reply was parsed
	public void onFinished(HttpClient c, int code) {
		if (c != client) {
			return;
		}
		client = null;
		scrolling = false;
		offX = 0;
		offY = 0;
		// Like browser history: maps after the shown one are dropped, then the oldest when full.
		// With five maps and index 2, entries 3 and 4 go, the new map becomes the fourth and index
		// 3.
		if (code == 0 && incoming != null) {
			while (history.size() > index + 1) {
				history.removeElementAt(index + 1);
			}
			if (history.size() == HISTORY) {
				history.removeElementAt(0);
			}
			history.addElement(incoming);
			index = history.size() - 1;
			show(incoming);
		} else {
			// The last good frame stays in map for drawing, but isLoaded reports false.
			loaded = false;
			error = c.getFullMessage();
		}
		incoming = null;
		listener.onMapLoaded();
	}

	private void show(Frame f) {
		map = f;
		loaded = true;
		// The selection refers to the old frame's objects, so it is cleared.
		selected = null;
	}

	// ---- history

	public void previousMap() {
		// History moves are refused while a load runs, since onFinished would then cut history
		// relative to a moved index.
		if (client == null && index > 0) {
			show((Frame) history.elementAt(--index));
			listener.requestRepaint();
		}
	}

	public void nextMap() {
		if (client == null && index < history.size() - 1) {
			show((Frame) history.elementAt(++index));
			listener.requestRepaint();
		}
	}

	// ---- scrolling

	// One step of half a screen; dy > 0 is north
	public void scroll(int dx, int dy, boolean smooth) {
		if (map == null) {
			return;
		}
		// dx = 1 centres on the right edge, half a screen over; dy = 1 on the top edge, since
		// screen y is subtracted.
		int sw = TextInputField.getScreenWidth() / 2;
		int sh = TextInputField.getScreenHeight() / 2;
		centerOn(toMapX(sw + dx * sw), toMapY(sh - dy * sh), !smooth);
	}

	public void scrollToward(int x, int y, int dx, int dy) {
		scroll(dx, dy, Settings.smoothScroll);
	}

	// A map centred on the point; without jump the old image first slides toward it
	public void centerOn(int x, int y, boolean jump) {
		if (map == null) {
			load(x, y, getZoom(), getMapType(), 0);
			return;
		}
		scrolling = true;
		// Offset that brings (x, y) to mid-screen: on a 240-wide screen a point at pixel 200 with
		// no offset gives 120 - 200 = -80.
		slideX = TextInputField.getScreenWidth() / 2 - toScreenX(x) + offX;
		slideY = TextInputField.getScreenHeight() / 2 - toScreenY(y) + offY;
		load(x, y, map.zoom, map.type, 0);
		if (!jump) {
			// With jump the old image stays put until the new map replaces it.
			new Thread(this).start();
		}
	}

	// Slides the old image in four frames while the new map loads
	public void run() {
		// The loop ends once client changes: onFinished sets it to null and a new request replaces
		// it.
		HttpClient c = client;
		int sx = offX;
		int sy = offY;
		for (int i = 1; i <= 4 && c == client && c != null; i++) {
			// Four equal steps from the start offset: from 0 toward -80 the offsets are -20, -40,
			// -60, -80.
			offX = sx + (slideX - sx) * i / 4;
			offY = sy + (slideY - sy) * i / 4;
			listener.requestRepaint();
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// ---- drawing and selection

	public void draw(Graphics g) {
		g.setColor(0xe0e0e0);
		g.fillRect(0, 0, TextInputField.getScreenWidth(), TextInputField.getScreenHeight());
		if (map == null) {
			return;
		}
		// The image is drawn at the slide offset, the same offset the coordinate conversions add.
		g.drawImage(map.image, offX, offY, Graphics.LEFT | Graphics.TOP);
		if (selected != null) {
			int r = GuiResources.pickRadius;
			g.setColor(0xff0000);
			// Square of side 2 * pickRadius around the selected object.
			g.drawRect(toScreenX(selX) - r, toScreenY(selY) - r, 2 * r, 2 * r);
		}
	}

	// The nearest of the map's objects within pickRadius pixels of the screen point
	public boolean selectAt(int sx, int sy) {
		if (map == null) {
			return false;
		}
		int r = GuiResources.pickRadius;
		// -1 means nothing found; candidates must lie in the square of pickRadius, and the
		// smallest squared distance wins.
		long best = -1;
		for (int i = 0; i < map.objects.length; i++) {
			long dx = toScreenX(map.ox[i]) - sx;
			long dy = toScreenY(map.oy[i]) - sy;
			// When no object is in range the previous selection is left as it was and false is
			// returned.
			if (dx >= -r && dx <= r && dy >= -r && dy <= r && (best < 0 || dx * dx + dy * dy < best)) {
				best = dx * dx + dy * dy;
				selected = map.objects[i];
				selX = map.ox[i];
				selY = map.oy[i];
			}
		}
		return best >= 0;
	}

	public Address getSelected() {
		return selected;
	}

	public void clearSelection() {
		selected = null;
	}
}
