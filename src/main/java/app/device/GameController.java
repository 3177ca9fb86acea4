/*
 * Keeps a stack of screens on one shared canvas and routes the app's menus to them. setScreen
 * pushes a screen or unwinds to it, popScreen drops the top and falls back to home, and every
 * visible change goes through show. show hands the screen to the canvas and makes the canvas
 * current. The map, navigation and home screens and the menu helpers are created lazily and
 * reused. Address picks come from the profile list, the recent history or a name search into
 * showAddresses. Its listener either opens the map on the address or sets it as the Navigator's
 * destination and starts navigation.
 */
package app.device;

import app.device.ADR.Address;
import app.device.ADR.Profile;
import app.device.ADR.RouteEditor;
import app.device.GPS.Gps;
import app.device.GPS.GpsData;
import app.device.GPS.Session;
import app.device.NAV.Navigator;
import app.device.SCR.MainMenuScreen;
import app.device.SCR.MainScreen;
import app.device.SCR.MapMenu;
import app.device.SCR.NavScreen;
import app.device.SCR.NavigationScreen;
import app.device.UI.CommandListener2;
import app.device.UI.Dialog;
import app.device.UI.Menu;
import app.device.UI.Menu2;
import app.device.UI.MenuItem;
import app.device.UI.MessageCanvas;
import app.device.UI.TextInputField;
import math.Coordinate;
import math.GeoPoint;

import java.util.Vector;

/** Owns the one canvas and the stack of screens shown on it, and opens the app's screens. */
public final class GameController {
	public static MessageCanvas canvas = new MessageCanvas();
	/**
	 * The top screen is the last element. Every change to the stack is made under its own lock.
	 */
	private static final Vector stack = new Vector();
	private static MainMenuScreen home;
	private static MainScreen options;
	private static NavigationScreen map;
	private static NavScreen nav;
	private static MapMenu mapMenu;
	private static Session session;
	private static RouteEditor routeEditor;
	// Addresses shown on the map, oldest first; the last is the "last address".
	private static final Vector history = new Vector();

	private GameController() {
	}

	/** Makes the canvas current and takes the screen size from it. */
	static void showCanvas() {
		if (!DeviceInfo.isSpecialPlatform)
			canvas.setFullScreenMode(true);
		// The sizes are read only after the canvas is current, so they are the shown canvas's
		// dimensions.
		CMidlet.display.setCurrent(canvas);
		DeviceInfo.rawWidth = DeviceInfo.screenWidth = canvas.getWidth();
		DeviceInfo.rawHeight = DeviceInfo.screenHeight = canvas.getHeight();
	}

	// ---- the stack

	/** Shows s; when s is already on the stack, the screens above it are dropped. */
	public static void setScreen(TextInputField s) {
		if (s == null)
			return;
		synchronized (stack) {
			// The first MainScreen ever shown is kept as options, and openOptions returns to it;
			// nothing else sets the field.
			if (options == null && s instanceof MainScreen)
				options = (MainScreen) s;
			// Example: with the stack [home, map, list], setScreen(map) cuts it to [home, map], so
			// a screen is never on the stack twice.
			int i = stack.indexOf(s);
			if (i >= 0)
				stack.setSize(i + 1);
			else
				stack.addElement(s);
		}
		// The screen is shown outside the lock, so stack changes never wait on painting.
		show(s);
	}

	private static void show(TextInputField s) {
		canvas.setCurrentScreen(s);
		s.needsRepaint = true;
		s.repaintScreen(false);
		// Needed when a system Displayable has replaced the canvas; otherwise the new screen would
		// stay hidden.
		if (CMidlet.display != null && CMidlet.display.getCurrent() != canvas)
			CMidlet.display.setCurrent(canvas);
	}

	public static TextInputField getCurrentScreen() {
		return canvas.getCurrentScreen();
	}

	/** Drops the top screen; an empty stack shows home. */
	public static void popScreen() {
		TextInputField top = null;
		synchronized (stack) {
			// Example: popping the last screen leaves the stack empty, and showHome then makes
			// home the only entry again.
			if (!stack.isEmpty())
				stack.removeElementAt(stack.size() - 1);
			if (!stack.isEmpty())
				top = (TextInputField) stack.lastElement();
		}
		if (top == null)
			showHome();
		else
			show(top);
	}

	/** Clears the stack and shows home. */
	public static void showHome() {
		synchronized (stack) {
			// After clearing, setScreen pushes home as the only entry.
			stack.removeAllElements();
		}
		setScreen(getHome());
	}

	private static synchronized MainMenuScreen getHome() {
		if (home == null)
			home = new MainMenuScreen();
		return home;
	}

	private static synchronized NavigationScreen getMapScreen() {
		if (map == null)
			map = new NavigationScreen();
		return map;
	}

	private static synchronized NavScreen getNavScreen() {
		if (nav == null)
			nav = new NavScreen();
		return nav;
	}

	public static void exit() {
		CMidlet.destroyGame();
	}

	public static void init() {
		TextInputField.updateColors();
	}

	public static void release() {
	}

	/** True while a route request runs (Navigator state 2 until its answer). */
	public static boolean isBusy() {
		return Navigator.getInstance().state == 2;
	}

	/** True when any navigation statistic is stored. */
	public static boolean hasNavStats() {
		return Settings.normalCount != 0 || Settings.normalTotalMs != 0 || Settings.recalcCount != 0 || Settings.recalcTotalMs != 0
				|| Settings.unusedCount != 0 || Settings.unusedTotalMs != 0 || Settings.part2Failed != 0;
	}

	// ---- open and show

	/**
	 * Kind 0 is address entry: mode 3 the favourites (the profile's addresses), 4 the recent
	 * addresses, 1 the address form; 11 and 5 are the same two as route starts. Kind 14 is the last
	 * address. The other kinds (9, 13, 18) are places: the map with the profile's points.
	 */
	public static void openScreen(int kind, int mode) {
		// Mode 11 lists the same favourites, but a pick starts navigation instead of opening the
		// map.
		if (kind == 0 && (mode == 3 || mode == 11)) {
			showAddresses(236, Profile.getInstance().addresses, mode == 11);
		} else if (kind == 0 && mode == 4) {
			// history is oldest first, so it is copied in reverse to list the newest address
			// first.
			Address[] list = new Address[history.size()];
			for (int i = 0; i < list.length; i++)
				list[i] = (Address) history.elementAt(list.length - 1 - i);
			showAddresses(124, list, false);
		} else if (kind == 0) {
			// Mode 5 opens the form as a route start; any other remaining mode opens it as a plain
			// search.
			openAddressForm(mode == 5 ? 393 : 51, mode == 5);
		} else if (kind == 14) {
			if (history.isEmpty())
				Dialog.createInfo(Strings.get(377));
			else
				openAddressScreen((Address) history.lastElement(), true, 1001);
		} else {
			NavigationScreen m = getMapScreen();
			setScreen(m);
			m.setShowPoints(true);
			// Points are framed only when the map has nothing loaded or loading, so reopening
			// keeps the current view.
			if (!m.mapView.isLoaded() && !m.mapView.isLoading())
				showPoints(m);
		}
	}

	/** A first map: the own position when there is a fix, else the box that holds the profile's points. */
	private static void showPoints(NavigationScreen m) {
		GpsData own = Gps.getInstance().getOwnPosition();
		Coordinate[] p = Profile.getInstance().getPoints();
		// The own fix wins over the profile. With neither, the map is left as it is.
		if (own != null) {
			m.zoomToBounds(own.position, null);
		} else if (p != null) {
			// Example: points (5200000, 480000) and (5210000, 470000) give the box (5200000,
			// 470000) to (5210000, 480000). A single point gives equal corners.
			int minLat = Integer.MAX_VALUE, minLon = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, maxLon = Integer.MIN_VALUE;
			for (int i = 0; i < p.length; i++) {
				minLat = Math.min(minLat, p[i].getLatitude());
				minLon = Math.min(minLon, p[i].getLongitude());
				maxLat = Math.max(maxLat, p[i].getLatitude());
				maxLon = Math.max(maxLon, p[i].getLongitude());
			}
			m.zoomToBounds(new GeoPoint(minLat, minLon), new GeoPoint(maxLat, maxLon));
		}
	}

	/** A pickable list of addresses; a pick shows it on the map, or routes to it. */
	private static void showAddresses(int title, Address[] list, final boolean route) {
		if (list == null || list.length == 0) {
			Dialog.createInfo(Strings.get(377));
			return;
		}
		// Menu item ids are the array indices, so item.id picks straight from shown.
		final Address[] shown = list;
		Menu m = new Menu(title);
		for (int i = 0; i < list.length; i++)
			m.append(new MenuItem(i, i, list[i].getLabel(true), 0));
		m.setCommandListener(new CommandListener2() {
			public void onCommand(MenuItem item) {
				if (route) {
					// The pick becomes the newest recent address before the route starts.
					remember(shown[item.id]);
					Navigator.getInstance().setDestination(shown[item.id]);
					startNavigation();
				} else {
					openAddressScreen(shown[item.id], true, 1001);
				}
			}
		});
		m.show();
	}

	/** A form for a name; "Verder" lists the known addresses that match it. */
	private static void openAddressForm(int title, final boolean route) {
		// The one-element array lets the listener reach the form that is being created in the same
		// statement.
		final Menu2[] form = new Menu2[1];
		form[0] = new Menu2(title, false, new CommandListener2() {
			public void onCommand(MenuItem item) {
				// The text is read before popScreen removes the form. Command 21 cancels.
				String text = form[0].getText(1).trim().toLowerCase();
				popScreen();
				if (item.id != 21)
					showAddresses(410, find(text), route);
			}
		});
		form[0].addInlineTextField(1, Strings.get(410));
		form[0].endRow();
		form[0].setText(1, "", 16, 64);
		form[0].show();
	}

	/** Known addresses whose label starts with text (contains it, with substringSearch). */
	private static Address[] find(String text) {
		Vector found = new Vector();
		Address[] profile = Profile.getInstance().addresses;
		Vector all = new Vector();
		// Profile entries come first, then the history from newest to oldest, which sets the order
		// of the results.
		for (int i = 0; profile != null && i < profile.length; i++)
			all.addElement(profile[i]);
		for (int i = history.size() - 1; i >= 0; i--)
			all.addElement(history.elementAt(i));
		for (int i = 0; i < all.size(); i++) {
			Address a = (Address) all.elementAt(i);
			String t = a.getLabel(true).toLowerCase();
			// The same object found in both the profile and the history is listed once. Empty text
			// matches every address.
			if ((Settings.substringSearch ? t.indexOf(text) >= 0 : t.startsWith(text)) && !found.contains(a))
				found.addElement(a);
		}
		Address[] list = new Address[found.size()];
		found.copyInto(list);
		return list;
	}

	/** Keeps a as the newest recent (and so the last) address. */
	private static void remember(Address a) {
		if (a == null)
			return;
		// A known address moves to the end instead of being added twice. The eleventh entry evicts
		// the oldest, keeping at most 10.
		history.removeElement(a);
		history.addElement(a);
		if (history.size() > 10)
			history.removeElementAt(0);
		Settings.hasLastAddress = true;
	}

	public static void openAddressScreen(Address a, boolean newDest, int q) {
		// The address is remembered even when it does not become the destination.
		remember(a);
		NavigationScreen m = getMapScreen();
		setScreen(m);
		// The destination is set before the map is told to show the address.
		if (newDest)
			Navigator.getInstance().setDestination(a);
		m.showAddress(a, newDest, q);
	}

	public static void openDestination(GeoPoint p, int q) {
		NavigationScreen m = getMapScreen();
		setScreen(m);
		// q -1 keeps the zoom; the map keeps its type.
		m.moveToPoint(p, q, m.mapView.getMapType());
	}

	public static void showMap() {
		setScreen(getMapScreen());
	}

	public static void startNavigation() {
		NavScreen n = getNavScreen();
		// The view is reset before the screen is shown, and the Navigator starts only after that.
		n.resetView();
		setScreen(n);
		Navigator.getInstance().begin();
	}

	public static void resumeNavigation() {
		setScreen(getNavScreen());
	}

	/** Opens the settings (label 300 is their title). */
	public static void openOptions() {
		// Does nothing until a MainScreen has been shown once through setScreen.
		if (options != null)
			setScreen(options);
	}

	public static void openAbout() {
		Dialog.createInfo(DeviceInfo.appName + " " + DeviceInfo.appVersion);
	}

	/** Shows home with its submenu 211 (the one holding item 410) open. */
	public static void showPage(int id) {
		showHome();
		getHome().findGroup(410).show();
	}

	public static void openFollowMode() {
		Menu m = new Menu(224);
		m.append(new MenuItem(991, "Follow me enable"));
		m.append(new MenuItem(992, "Follow me config"));
		m.append(new MenuItem(228));
		m.append(new MenuItem(416));
		m.append(new MenuItem(229));
		m.append(new MenuItem(230));
		// Home receives the commands of this menu.
		m.setCommandListener(getHome());
		m.show();
	}

	/** Item 410: the address form; a pick sets the destination on the map. */
	public static void openSearch() {
		openAddressForm(410, false);
	}

	/** Item 308: the own GPS position, line by line. */
	public static void showPosition() {
		GpsData d = Gps.getInstance().current;
		TextInputField t = new TextInputField();
		String status = d.getStatusText();
		// A status text from the fix wins. Without one, a usable fix shows label 20, and anything
		// else shows "---".
		t.addLine(Strings.get(303) + ": " + (status != null ? status : d.isUsable() ? Strings.get(20) : "---"));
		// Coordinates are shown only for a valid position, in degrees: for example, 5200000 shows
		// as 52.0.
		if (d.position != null && d.position.isValid())
			t.addLine(Strings.get(308) + ": " + d.position.getLatitude() / 100000.0 + ", "
					+ d.position.getLongitude() / 100000.0);
		t.addLine(Strings.get(406) + ": " + d.getSpeedText());
		t.addLine("Satellieten: " + d.satellites);
		t.addLine(d.getTimeText());
		setScreen(t);
	}

	/** The user's address list (item 591 is enabled once the profile has loaded). */
	public static void openLog() {
		TextInputField log = new TextInputField();
		Address[] list = Profile.getInstance().addresses;
		for (int i = 0; list != null && i < list.length; i++)
			log.addLine(list[i].getDescription());
		// The profile keeps an empty list as null, so this message covers both an empty profile
		// and one that has not loaded.
		if (list == null)
			log.addLine(Strings.get(377));
		setScreen(log);
	}

	public static void openStats() {
		MainScreen.showCalculationInfo();
	}

	/** The map in a tracking mode (0 own, 1 other, 2 both; -1 is 0). */
	public static void showTracking(int mode) {
		NavigationScreen m = getMapScreen();
		setScreen(m);
		m.setTrackingMode(true, mode);
	}

	// ---- shared objects behind the menus

	public static synchronized MapMenu getMap() {
		// These helpers are created on first use and shared afterwards; synchronized keeps two
		// threads from creating a second instance.
		if (mapMenu == null)
			mapMenu = new MapMenu();
		return mapMenu;
	}

	public static synchronized Session getSession() {
		if (session == null)
			session = new Session();
		return session;
	}

	public static synchronized RouteEditor getRouteEditor() {
		if (routeEditor == null)
			routeEditor = new RouteEditor();
		return routeEditor;
	}
}
