/*
 * Shows the top-level menu, routes a chosen item to the controller, navigator or session action
 * with the same numeric id, and enables or disables items from current state. The constructor
 * registers the screen as its own command listener and then builds the item tree once, including a
 * tools submenu and, depending on settings, a follow-me submenu. refreshCommands runs on every
 * onShow so that enabled states follow navigation, route, address and tracking changes. The exit
 * item opens a confirmation dialog whose result comes back through onDialogResult.
 */
package app.device.SCR;

import app.device.ADR.Profile;
import app.device.CMidlet;
import app.device.DeviceInfo;
import app.device.GameController;
import app.device.Settings;
import app.device.Strings;
import app.device.NAV.Navigator;
import app.device.UI.AlertListener;
import app.device.UI.CommandListener2;
import app.device.UI.Dialog;
import app.device.UI.Menu;
import app.device.UI.MenuItem;

/**
 * Main menu screen.
 */
public final class MainMenuScreen extends Menu implements CommandListener2, AlertListener {
    public MainMenuScreen() {
        super(Strings.get(1));
        setFlag(0x400000, true);
        setFlag(3, true);
        setFlag(4, false);
        setCommandListener(this);
        buildMenu();
    }

    /**
     * Selections are matched on the item id set in buildMenu; ids with no case, such as 990, do
     * nothing. Ids 300 and 10 both open options.
     */
    public final void onCommand(MenuItem item) {
        switch (item.id) {
        case 51:
            GameController.openScreen(0, 1);
            break;
        case 1:
            GameController.openAbout();
            break;
        case 124:
            GameController.openScreen(0, 4);
            break;
        case 216:
            Navigator.getInstance().stop();
            break;
        case 224:
            GameController.openFollowMode();
            break;
        case 236:
            GameController.openScreen(0, 3);
            break;
        case 60:
            Navigator.getInstance().showNavScreen();
            break;
        case 228:
            // Ids 228 and 416 call the same session method, passing mode 0 and 1 respectively.
            GameController.getSession().openAddress(null, 0);
            break;
        case 229:
            GameController.getSession().disconnect();
            break;
        case 230:
            GameController.getSession().save();
            break;
        case 300:
            GameController.openOptions();
            break;
        case 308:
            GameController.showPosition();
            break;
        case 359:
            GameController.getSession().clear();
            break;
        case 379:
            GameController.getSession().reload();
            break;
        case 410:
            GameController.openSearch();
            break;
        case 411:
            // Opens the pending address that refreshCommands requires to be non-null before
            // enabling this item.
            GameController.openAddressScreen(Settings.pendingAddress, true, 1001);
            break;
        case 416:
            GameController.getSession().openAddress(null, 1);
            break;
        case 426:
            GameController.getSession().toggleMode();
            break;
        case 591:
            GameController.openLog();
            break;
        case 131:
            GameController.openScreen(13, 5);
            break;
        case 225:
            GameController.openScreen(13, 8);
            break;
        case 231:
            GameController.openScreen(14, 1);
            break;
        case 2:
            showExitDialog();
            break;
        case 620:
            GameController.openStats();
            break;
        case 239:
            GameController.openScreen(9, 21);
            break;
        case 991:
            GameController.getSession().enableFollow();
            break;
        case 992:
            GameController.getSession().openFollowConfig();
            break;
        case 995:
            GameController.showTracking(-1);
            break;
        case 10:
            GameController.openOptions();
            break;
        case 245:
            GameController.openScreen(18, 1);
            break;
        case 990:
            break; // no-op
        }
    }

    public final void onDialogResult(Dialog dialog, int result) {
        // Only result 0x16 from the exit dialog ends the MIDlet; any other result leaves the menu
        // open.
        if (result == 0x16) {
            CMidlet.destroyGame();
        }
    }

    private void buildMenu() {
        this.append(new MenuItem(216));
        this.append(new MenuItem(236));
        this.append(new MenuItem(60, 0x40));

        // Tools submenu. Its item 995 has its own id, id again and literal label, unlike the plain
        // id-only items.
        Menu sub = new Menu(211);
        sub.append(new MenuItem(410));
        sub.append(new MenuItem(591));
        sub.append(new MenuItem(231));
        sub.append(new MenuItem(411));
        sub.append(new MenuItem(620));
        sub.append(new MenuItem(51));
        sub.append(new MenuItem(995, 995, "Toon Tracking", 0));
        sub.append(new MenuItem(1));
        this.append(new MenuItem(sub));

        this.append(new MenuItem(359));
        this.append(new MenuItem(239));
        this.append(new MenuItem(300, 0x40));
        this.append(new MenuItem(379));
        this.append(new MenuItem(124));

        this.append(new MenuItem(308));
        this.append(new MenuItem(131));
        this.append(new MenuItem(225));

        // The follow-me actions get their own submenu unless the compact menu is set, device info
        // is uninitialised and expansion is off; in that case item 224 is added directly and
        // onCommand opens follow mode.
        if (!Settings.compactMenu || DeviceInfo.initialized || Settings.expandFollowMenu) {
            Menu followSub = new Menu(224);
            followSub.append(new MenuItem(991, "Follow me enable"));
            followSub.append(new MenuItem(992, "Follow me config"));
            followSub.append(new MenuItem(228));
            followSub.append(new MenuItem(416));
            followSub.append(new MenuItem(229));
            followSub.append(new MenuItem(230));
            this.append(new MenuItem(followSub));
        } else {
            this.append(new MenuItem(224, 0x40));
        }

        this.append(new MenuItem(426, 0x40));
        this.append(new MenuItem(245));
        this.append(new MenuItem(2));
    }

    private void showExitDialog() {
        // The dialog reports back to this screen, which is why onDialogResult checks the result
        // code.
        Dialog.create(
            Strings.get(481),
            Strings.get(480),
            0x41, this);
    }

    protected final void onShow() {
        refreshCommands();
    }

    public final void refreshCommands() {
        // Navigation counts as running only when it is active and not paused.
        boolean navActive = Navigator.getInstance().isActive()
            && !Navigator.getInstance().paused;
        // Stop and the navigation screen stay available with a stored route even when navigation
        // is paused or inactive.
        setItemEnabled(216, navActive || Settings.currentRoute != null);
        setItemEnabled(60, navActive || Settings.currentRoute != null);
        // Search, unlike stop, needs only isActive, so it stays enabled while navigation is
        // paused.
        setItemEnabled(410, Navigator.getInstance().isActive());
        setItemEnabled(591, Profile.getInstance().state == 0);
        setItemEnabled(231, Settings.hasLastAddress);
        setItemEnabled(411, Settings.pendingAddress != null);
        setItemEnabled(620, GameController.hasNavStats());
        setItemEnabled(995, Settings.trackingEnabled);
    }
}
