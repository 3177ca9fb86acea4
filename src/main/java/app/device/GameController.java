package app.device;

import app.device.ADR.Address;
import app.device.ADR.Profile;
import app.device.ADR.RouteEditor;
import app.device.GPS.Session;
import app.device.NAV.Navigator;
import app.device.SCR.MainMenuScreen;
import app.device.SCR.MainScreen;
import app.device.SCR.MapMenu;
import app.device.SCR.NavScreen;
import app.device.SCR.NavigationScreen;
import app.device.UI.Dialog;
import app.device.UI.Menu;
import app.device.UI.Menu2;
import app.device.UI.MenuItem;
import app.device.UI.MessageCanvas;
import app.device.UI.TextInputField;
import math.GeoPoint;

import java.util.Vector;

/** Owns the one canvas and the stack of screens shown on it, and opens the app's screens. */
public final class GameController {
	public static MessageCanvas canvas = new MessageCanvas();
	private static final Vector stack = new Vector();
	private static MainMenuScreen home;
	private static MainScreen options;
	private static NavigationScreen map;
	private static NavScreen nav;
	private static MapMenu mapMenu;
	private static Session session;
	private static RouteEditor routeEditor;

	private GameController() {
	}

	/** Makes the canvas current and takes the screen size from it. */
	static void showCanvas() {
		if (!DeviceInfo.isSpecialPlatform)
			canvas.setFullScreenMode(true);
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
			if (options == null && s instanceof MainScreen)
				options = (MainScreen) s;
			int i = stack.indexOf(s);
			if (i >= 0)
				stack.setSize(i + 1);
			else
				stack.addElement(s);
		}
		show(s);
	}

	private static void show(TextInputField s) {
		canvas.setCurrentScreen(s);
		s.needsRepaint = true;
		s.repaintScreen(false);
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

	public static void back() {
		popScreen();
	}

	public static void close() {
		popScreen();
	}

	public static void register(Menu2 f) {
		setScreen(f);
	}

	public static void setDebugLog(TextInputField log) {
		setScreen(log);
	}

	/** Clears the stack and shows home. */
	public static void reset() {
		showHome();
	}

	private static void showHome() {
		synchronized (stack) {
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

	public static void quit() {
		showHome();
	}

	public static void openMenu() {
		showHome();
	}

	public static void exit() {
		CMidlet.destroyGame();
	}

	public static void init() {
		TextInputField.updateColors();
	}

	public static void release() {
	}

	/** True while a background job runs; nothing reports one yet. */
	public static boolean isBusy() {
		return false;
	}

	/** True when any navigation statistic is stored. */
	public static boolean hasData() {
		return Settings.normalX != 0 || Settings.normalY != 0 || Settings.recalcX != 0 || Settings.recalcY != 0
				|| Settings.noRouteX != 0 || Settings.noRouteY != 0 || Settings.part2Failed != 0;
	}

	// ---- open and show

	public static void openScreen(int kind, int mode) {
		Dialog.createInfo(Strings.get(633));
	}

	public static void open(int kind, int mode) {
		openScreen(kind, mode);
	}

	public static void showScreen(int kind, int mode) {
		openScreen(kind, mode);
	}

	public static void startRoute(int kind, int mode) {
		openScreen(kind, mode);
	}

	public static void openAddressScreen(Address a, boolean newDest, int q) {
		NavigationScreen m = getMapScreen();
		setScreen(m);
		if (newDest)
			Navigator.getInstance().setDestination(a);
		m.setCurrentRoute(a, newDest, q);
	}

	public static void showPlace(Address a, boolean newDest, int q) {
		openAddressScreen(a, newDest, q);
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
		n.resetView();
		setScreen(n);
		Navigator.getInstance().begin();
	}

	public static void resumeNavigation() {
		setScreen(getNavScreen());
	}

	public static void openOptions() {
		if (options != null)
			setScreen(options);
	}

	/** Opens the settings (label 300 is their title). */
	public static void refreshData() {
		openOptions();
	}

	public static void openAbout() {
		Dialog.createInfo(DeviceInfo.appName + " " + DeviceInfo.appVersion);
	}

	public static void showAbout() {
		openAbout();
	}

	/** Shows home; page 211 is its submenu. */
	public static void showPage(int id) {
		showHome();
	}

	public static void openFollowMode() {
		Menu m = new Menu(224);
		m.append(new MenuItem(991, "Follow me enable"));
		m.append(new MenuItem(992, "Follow me config"));
		m.append(new MenuItem(228));
		m.append(new MenuItem(416));
		m.append(new MenuItem(229));
		m.append(new MenuItem(230));
		m.setCommandListener(getHome());
		m.show();
	}

	public static void openSearch() {
	}

	public static void showList() {
	}

	/** The user's address list (item 591 is enabled once the profile has loaded). */
	public static void openLog() {
		TextInputField log = new TextInputField();
		Address[] list = Profile.getCurrent().addresses;
		for (int i = 0; list != null && i < list.length; i++)
			log.addItem(list[i].getLabel(true));
		setScreen(log);
	}

	public static void openStats() {
		MainScreen.showCalculationInfo();
	}

	/** The map following both positions. */
	public static void setFilter(int f) {
		NavigationScreen m = getMapScreen();
		setScreen(m);
		m.setTrackingMode(true, 2);
	}

	// ---- chains

	public static synchronized MapMenu getMap() {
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
