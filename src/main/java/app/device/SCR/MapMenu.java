/*
 * Maps the settings-menu items for the map, the route and the device to actions. Most handlers
 * either open a screen through GameController, show an info Dialog, or flip a field in Settings
 * and save it at once. Two flows come back through onCommand, because this object is their command
 * listener: the map display checkboxes built by showMapSettings, and the user-id form built by
 * registerDevice. The form field is set only while that form is open, and onCommand uses it to
 * tell the form's commands apart from the checkbox toggles.
 */
package app.device.SCR;

import app.device.DateTime;
import app.device.DeviceInfo;
import app.device.GameController;
import app.device.Settings;
import app.device.Strings;
import app.device.Util;
import app.device.ADR.Profile;
import app.device.GPS.Gps;
import app.device.GPS.GpsData;
import app.device.NAV.Navigator;
import app.device.UI.CommandListener2;
import app.device.UI.Dialog;
import app.device.UI.Menu;
import app.device.UI.Menu2;
import app.device.UI.MenuItem;

/** The settings menu's map, route and device commands (GameController.getMap()). */
public final class MapMenu implements CommandListener2 {
	/**
	 * Set by registerDevice and cleared by onCommand when command 15 or 21 arrives; non-null means
	 * the registration form is showing.
	 */
	private Menu2 form;

	/** Item 248: the recent addresses (as home item 124). */
	public void openHistory() {
		GameController.openScreen(0, 4);
	}

	/** Item 249: fetches the favourites (the profile) again and lists them (as home item 236). */
	public void testFavorites() {
		Profile.getInstance().load();
		GameController.openScreen(0, 3);
	}

	/** Item 309: destination, distance and time of the current route. */
	public void showRouteInfo() {
		Navigator n = Navigator.getInstance();
		// With no destination, only message 392 is shown, so distance and time are never asked
		// for.
		if (n.destination == null) {
			Dialog.createInfo(Strings.get(392));
			return;
		}
		// Builds three lines: the destination title, the distance in short form, and the time as a
		// clock value followed by "h".
		Dialog.createInfo(Strings.get(170) + " " + n.destination.getTitle() + "\n" + Strings.get(389) + ": "
				+ Util.formatDistanceShort(n.distance()) + "\n" + Strings.get(374) + ": "
				+ DateTime.formatClock(n.time(), false) + "h");
	}

	public void showAddresses() {
		GameController.openLog();
	}

	/** Item 311: the map with the profile's places. */
	public void showPlaces() {
		GameController.openScreen(13, 5);
	}

	/** Item 337: forgets the other participant's received track. */
	public void cleanupTracks() {
		Gps g = Gps.getInstance();
		// Resets the received sequence to 0 and swaps in an empty GpsData, then raises the changed
		// flag so readers of Gps see that the data was replaced.
		g.otherSequence = 0;
		g.otherFix = new GpsData();
		g.changed = true;
	}

	/** Item 338: the map showing both tracked positions. */
	public void showTracks() {
		GameController.showTracking(2);
	}

	/** Item 418: ends the navigation and forgets its route. */
	public void resetNavData() {
		Navigator.getInstance().stop();
	}

	/** Item 426: the map's display settings (as in the map's own settings submenu). */
	public void showMapSettings() {
		Menu m = new Menu(426);
		m.add(new MenuItem(621, 0x8001));
		m.add(new MenuItem(622, 0x8001));
		m.add(new MenuItem(623, 0x8001));
		m.add(new MenuItem(624, 0x8001));
		// Each checkbox starts from the current Settings value, so the menu shows what is stored
		// rather than a fixed default.
		m.setChecked(621, Settings.longLabels);
		m.setChecked(622, Settings.smoothScroll);
		m.setChecked(623, Settings.showZoomHelp);
		m.setChecked(624, Settings.animateMarkers);
		// Toggling a box calls onCommand with that item id (621-624), which copies item.checked
		// back into Settings.
		m.setCommandListener(this);
		m.show();
	}

	public void onCommand(MenuItem item) {
		// Ids 15 and 21 count as form commands only while form is set; otherwise they fall through
		// to the switch and hit the default.
		if (form != null && (item.id == 15 || item.id == 21)) {
			// The registration form: 15 keeps the id, 21 cancels.
			if (item.id == 15)
				Settings.userId = form.getText(1).trim();
			// Both keep and cancel close the form and save the settings; only 15 changes userId
			// first.
			form = null;
			Settings.save();
			GameController.popScreen();
			return;
		}
		switch (item.id) {
		case 621:
			Settings.longLabels = item.checked;
			break;
		case 622:
			Settings.smoothScroll = item.checked;
			break;
		case 623:
			Settings.showZoomHelp = item.checked;
			break;
		case 624:
			Settings.animateMarkers = item.checked;
			break;
		default:
			// Any other id returns without saving, so unrelated commands leave the stored settings
			// alone.
			return;
		}
		Settings.save();
	}

	public void showInfoPage() {
		Strings.getInfoPage().open();
	}

	/** Items 435-438: a new route of kind F1..F4 (kindIndex 0-3) to the destination. */
	public void newRoute(int kind, boolean keep) {
		Navigator n = Navigator.getInstance();
		// The route kind is passed on one lower than the kind argument, for example 3 becomes 2;
		// the keep argument is not read.
		n.setRouteKind(kind - 1);
		// Without a destination, a screen opens instead of navigation starting, and the route kind
		// set just above stays.
		if (!n.hasDestination()) {
			GameController.openScreen(0, 5);
			return;
		}
		if (!n.running)
			n.stop();
		GameController.startNavigation();
	}

	/** Item 455: switches between day (0) and night (1) display. */
	public void toggleNightMode() {
		// Any value other than 1 becomes 1, and 1 becomes 0; saved at once.
		Settings.dayNightMode = Settings.dayNightMode == 1 ? 0 : 1;
		Settings.save();
	}

	/** Item 475: GPS on or off. */
	public void toggleGps() {
		Settings.gpsEnabled = !Settings.gpsEnabled;
		Settings.save();
		// The new state is saved before the GPS is resumed or paused. Turning it off also disables
		// the position source, which applyGpsCorrection turns back on.
		if (Settings.gpsEnabled)
			Gps.getInstance().resume();
		else {
			Gps.getInstance().pause();
			Gps.getInstance().setSourceEnabled(false);
		}
	}

	/** Item 476: spoken guidance on or off. */
	public void toggleVoice() {
		// Flips 0 to 1 and 1 to 0.
		Settings.sound = 1 - Settings.sound;
		Settings.save();
	}

	/** Item 477: speed sign only over the limit, or never. */
	public void toggleSpeed() {
		Settings.speedSignMode = Settings.speedSignMode == 1 ? 0 : 1;
		Settings.save();
	}

	/** Item 609: what the app runs on and talks to. */
	public void showConfiguration() {
		Dialog.createInfo(DeviceInfo.platformName + "\n" + DeviceInfo.screenWidth + "x" + DeviceInfo.screenHeight
				+ "\nModel " + DeviceInfo.deviceModel + "\nServer " + Settings.currentServer
				+ (Settings.useProxy ? "\nProxy " + Settings.proxyHost : ""));
	}

	/** Item 908: the warning distance and how many distances of each group (460-467) warn. */
	public void showEarlyWarning() {
		StringBuffer sb = new StringBuffer(Strings.get(232) + ": " + Settings.distanceLimit + " m");
		// Row i is labelled with string 460 + i, so the array order A to H must match strings
		// 460-467.
		boolean[][] g = {Settings.distGroupA, Settings.distGroupB, Settings.distGroupC, Settings.distGroupD,
			Settings.distGroupE, Settings.distGroupF, Settings.distGroupG, Settings.distGroupH};
		for (int i = 0; i < g.length; i++) {
			int on = 0;
			// Counts the true entries. For example, group C with 3 of its 5 entries on appends
			// "...: 3/5".
			for (int k = 0; k < g[i].length; k++)
				on += g[i][k] ? 1 : 0;
			sb.append("\n").append(Strings.get(460 + i)).append(": ").append(on).append("/").append(g[i].length);
		}
		Dialog.createInfo(sb.toString());
	}

	/** The version of the app and of its GUI data. */
	public void showVersion() {
		Dialog.createInfo(DeviceInfo.appName + " " + DeviceInfo.appVersion + "\nGUI " + Strings.defaultGuiVersion);
	}

	/** Item 980: a form for the user id that every request sends (id=). */
	public void registerDevice() {
		// Setting form first is what makes onCommand treat the later 15 and 21 commands as this
		// form's keep and cancel.
		form = new Menu2("Registreren", true, this);
		form.addInlineTextField(1, "Id");
		form.endRow();
		form.setText(1, Settings.userId, 16, 64);
		form.show();
	}

	/** Item 995: restarts the position source and shows its status. */
	public void applyGpsCorrection() {
		Gps.getInstance().setSourceEnabled(true);
		String s = Gps.getInstance().current.getStatusText();
		// The position source is enabled before its status is read. A null status text is shown as
		// "---".
		Dialog.createInfo(Strings.get(303) + ": " + (s == null ? "---" : s));
	}
}
