package app.device.SCR;

import app.device.DateTime;
import app.device.DeviceInfo;
import app.device.GameController;
import app.device.Settings;
import app.device.Strings;
import app.device.Util;
import app.device.GPS.Gps;
import app.device.NAV.Navigator;
import app.device.UI.CommandListener2;
import app.device.UI.Dialog;
import app.device.UI.Menu;
import app.device.UI.MenuItem;

/** The settings menu's map, route and device commands (GameController.getMap()). */
public final class MapMenu implements CommandListener2 {
	public void openHistory() {
	}

	public void testFavorites() {
	}

	/** Item 309: destination, distance and time of the current route. */
	public void showRouteInfo() {
		Navigator n = Navigator.getInstance();
		if (n.destination == null) {
			Dialog.createInfo(Strings.get(392));
			return;
		}
		Dialog.createInfo(Strings.get(170) + " " + n.destination.getTitle() + "\n" + Strings.get(389) + ": "
				+ Util.formatDistanceShort(n.distance()) + "\n" + Strings.get(374) + ": "
				+ DateTime.formatClock(n.time(), false) + "h");
	}

	public void showAddresses() {
		GameController.openLog();
	}

	public void showPlaces() {
	}

	public void cleanupTracks() {
	}

	public void showTracks() {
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
		m.setChecked(621, Settings.longLabels);
		m.setChecked(622, Settings.smoothScroll);
		m.setChecked(623, Settings.showZoomHelp);
		m.setChecked(624, Settings.animateMarkers);
		m.setCommandListener(this);
		m.show();
	}

	public void onCommand(MenuItem i) {
		switch (i.id) {
		case 621:
			Settings.longLabels = i.checked;
			break;
		case 622:
			Settings.smoothScroll = i.checked;
			break;
		case 623:
			Settings.showZoomHelp = i.checked;
			break;
		case 624:
			Settings.animateMarkers = i.checked;
			break;
		default:
			return;
		}
		Settings.save();
	}

	public void showInfoMenu() {
		Strings.getInfoPage().open();
	}

	public void newRoute(int kind, boolean keep) {
	}

	public void editNightMode() {
	}

	/** Item 475: GPS on or off. */
	public void toggleGps() {
		Settings.gpsEnabled = !Settings.gpsEnabled;
		Settings.save();
		if (Settings.gpsEnabled)
			Gps.getInstance().resume();
		else
			Gps.getInstance().pause();
	}

	/** Item 476: spoken guidance on or off. */
	public void toggleVoice() {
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

	public void showEarlyWarning() {
	}

	/** The version of the app and of its GUI data. */
	public void showVersion() {
		Dialog.createInfo(DeviceInfo.appName + " " + DeviceInfo.appVersion + "\nGUI " + Strings.defaultGuiVersion);
	}

	public void registerDevice() {
	}

	public void applyGpsCorrection() {
	}
}
