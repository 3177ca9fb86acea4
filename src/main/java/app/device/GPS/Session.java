/*
 * Handles the follow-me menu commands. Switching tracking on or off, or saving new account fields,
 * ends the current TrackingClient session, so the tracker reconnects only with the stored
 * settings. Other items open the map in tracking mode or clear or reload the Profile.
 */
package app.device.GPS;

import app.device.GameController;
import app.device.Settings;
import app.device.ADR.Address;
import app.device.ADR.Profile;
import app.device.SCR.NavigationScreen;
import app.device.UI.CommandListener2;
import app.device.UI.Menu2;
import app.device.UI.MenuItem;

// The follow-me session (main menu 224): switches the tracking link of Gps on and off.
public final class Session implements CommandListener2 {

	private Menu2 form;

	// 991: follow me on; connect now.
	public void enableFollow() {
		Settings.trackingEnabled = true;
		Settings.save();
		// The old session is ended first, so the tracker connects anew with the settings just
		// saved.
		Gps.getInstance().tracker.endSession();
		Gps.getInstance().startTracker();
	}

	// 229: end the session and hold the client.
	public void disconnect() {
		Settings.trackingEnabled = false;
		TrackingClient t = Gps.getInstance().tracker;
		t.endSession();
		// Pausing keeps the tracker thread alive, so enableFollow can resume it without starting a
		// second thread.
		t.pause();
	}

	// 230
	public void save() {
		Settings.save();
	}

	// 426
	public void toggleMode() {
		GameController.getMap().showMapSettings();
	}

	// 992: a form for the account, the name sent, the server and the two names shown.
	public void openFollowConfig() {
		form = new Menu2("Follow me config", true, this);
		addField(1, "Account", Settings.accountId);
		addField(2, "Naam", Settings.displayName);
		addField(3, "Server", Settings.serverHost);
		addField(4, "Eigen naam", Settings.ownName);
		addField(5, "Andere naam", Settings.otherName);
		form.show();
	}

	private void addField(int id, String label, String value) {
		form.addInlineTextField(id, label);
		form.endRow();
		form.setText(id, value, 16, 64);
	}

	// The form's commands: 21 cancels, 15 stores the fields and reconnects with them.
	public void onCommand(MenuItem item) {
		// Every command other than 21 stores the fields, not only 15.
		if (item.id != 21) {
			Settings.accountId = form.getText(1);
			Settings.displayName = form.getText(2);
			Settings.serverHost = form.getText(3);
			Settings.ownName = form.getText(4);
			Settings.otherName = form.getText(5);
			Settings.save();
			// Ending the session makes the next connection use the new account and server.
			Gps.getInstance().tracker.endSession();
		}
		GameController.popScreen();
	}

	// 228 "Mijn adres" / 416 "Adres van de ander": the map following the own (kind 0) or the other's
	// (kind 1) position, as the map's tracking items 910/911 do; no address is passed (null).
	public void openAddress(Address a, int kind) {
		GameController.showMap();
		((NavigationScreen) GameController.getCurrentScreen()).setTrackingMode(true, kind);
	}

	// 359: empty the profile.
	public void clear() {
		Profile.getInstance().clear();
	}

	// 379: fetch the profile again.
	public void reload() {
		Profile.getInstance().load();
	}
}
