/*
 * Builds a tree of settings submenus and keeps their check marks and radio choices in step with
 * the static fields of Settings. The constructor builds every submenu once, registers itself as
 * the command listener and copies Settings into the marks. A chosen item reaches onCommand. Fixed
 * actions there call into GameController, Navigator, Audio, Gps, Bluetooth or Settings. Every
 * other id goes to applyCommand, which writes one Settings field, saves and re-syncs the GPS
 * group, and onCommand then refreshes all marks. The same item ids tie the builders, applyCommand
 * and the refresh methods together, so an id or value changed in one place must be changed in all
 * three.
 */
package app.device.SCR;

import app.device.Bluetooth;
import app.device.DeviceInfo;
import app.device.GameController;
import app.device.Settings;
import app.device.Strings;
import app.device.Threads;
import app.device.AUDIO.Audio;
import app.device.GPS.Gps;
import app.device.IO.HttpClient;
import app.device.NAV.Navigator;
import app.device.UI.AlertListener;
import app.device.UI.CharsetScreen;
import app.device.UI.CommandListener2;
import app.device.UI.Dialog;
import app.device.UI.Feedback;
import app.device.UI.Menu;
import app.device.UI.MenuItem;
import app.device.UI.MessageCanvas;
import app.device.UI.TextInputField;

/**
 * Root settings menu. onCommand runs one-off actions and hands every other id to applyCommand,
 * which writes Settings and saves it. The refresh methods copy Settings back into the check marks.
 */
public final class MainScreen extends Menu implements CommandListener2, AlertListener {

	// Pending action for confirmation dialog
	private int pendingAction;

	/**
	 * Static and shared with the server-check thread. Replaced on each check.
	 */
	private static TextInputField debugLog;

	/**
	 * String 300 is the title of this menu and also the title that askConfirmReset and
	 * askConfirmRestore pass to their dialogs.
	 */
	public MainScreen() {
		super(Strings.get(300));
		this.setFlag(4194304, true);
		this.setFlag(1, true);

		// The listener is set before the items exist. refreshAllChecks must come after
		// buildMainMenu because it looks items up by id.
		this.setCommandListener(this);
		buildMainMenu();
		this.refreshAllChecks();
	}

	/**
	 * Turns one item id into one Settings write. Check-box ids copy the item's current check
	 * state. Radio ids store a number taken from the id or from a fixed table. The matching
	 * refresh method must turn that number back into the same id, or the mark shown after the
	 * refresh will differ from the choice the user made.
	 */
	private void applyCommand(MenuItem item) {
		// Read before the switch. 322 and 323 overwrite this local copy, not the item's state.
		boolean checked = item.checked;
		// Starts false, so an id that no case matches returns without saving anything or touching
		// the GPS group.
		boolean changed = false;

		switch (item.id) {
			case 220: {
				Settings.showHints = checked;
				changed = true;
				break;
			}
			// Example: item 262 stores gpsMode 1, and refreshOptionsChecks later selects 1 + 261 =
			// 262 again.
			case 261:
			case 262:
			case 263: {
				// Gives gpsMode 0 to 2. refreshOptionsChecks adds 261 back, so item ids and
				// values must stay consecutive.
				Settings.gpsMode = item.id - 261;
				changed = true;
				break;
			}
			case 304: {
				Settings.testMode = checked;
				changed = true;
				break;
			}
			case 313: {
				// Each displayFlags value is a single bit. refreshDisplayChecks maps each one back
				// to its item and shows 314 for any value it does not know.
				Settings.displayFlags = 128;
				changed = true;
				break;
			}
			case 314: {
				// Value 1 has no case of its own in refreshDisplayChecks. It falls to that
				// switch's default, which is also 314, so this choice still comes back as the same
				// item.
				Settings.displayFlags = 1;
				changed = true;
				break;
			}
			case 315: {
				Settings.displayFlags = 8;
				changed = true;
				break;
			}
			case 316: {
				Settings.displayFlags = 16;
				changed = true;
				break;
			}
			case 317: {
				Settings.displayFlags = 32;
				changed = true;
				break;
			}
			case 318: {
				Settings.displayFlags = 64;
				changed = true;
				break;
			}
			case 319: {
				Settings.displayFlags = 2;
				changed = true;
				break;
			}
			case 320: {
				Settings.displayFlags = 4;
				changed = true;
				break;
			}
			case 322:
			case 323:
			case 324:
			case 325:
			case 326:
			case 327:
			case 328: {
				// 322/323 force bit 2 off/on, the others follow the item's check state
				int bit = 0;
				switch (item.id) {
					case 322: {
						checked = false;
						bit = 2;
						break;
					}
					case 323: {
						checked = true;
						bit = 2;
						break;
					}
					case 324: {
						bit = 0x800;
						break;
					}
					case 325: {
						bit = 0x200;
						break;
					}
					case 326: {
						bit = 0x400;
						break;
					}
					case 327: {
						bit = 0x100;
						break;
					}
					case 328: {
						bit = 0x1000;
						break;
					}
					default: {
						break;
					}
				}
				// Clear then set, so the bit ends up equal to checked whatever it was before.
				// Example: optionFlags 0x0802 with 324 unchecked gives 0x0002, and checking it
				// again gives 0x0802.
				Settings.optionFlags &= ~bit;
				Settings.optionFlags |= checked ? bit : 0;
				changed = true;
				break;
			}
			case 330:
			case 331: {
				// altMode is true only for 331. refreshOptionsChecks selects 331 or 330 from it,
				// so the pair stays a two-way radio run.
				Settings.altMode = item.id == 331;
				changed = true;
				break;
			}
			case 334: {
				Settings.autoSave = checked;
				changed = true;
				break;
			}
			// routeMode values pair with refreshDayNightChecks: 1 shows 453, 2 shows 451, 3 shows
			// 452, and anything else shows 960.
			case 451: {
				Settings.routeMode = 2;
				changed = true;
				// Each of the four route-mode cases (451, 452, 453 and 960) calls this after
				// routeMode is written. Settings therefore already holds the new mode when it
				// runs, although the save happens later, at the end of the method.
				Feedback.applyNightMode(0, 0);
				break;
			}
			case 452: {
				Settings.routeMode = 3;
				changed = true;
				Feedback.applyNightMode(0, 0);
				break;
			}
			case 453: {
				Settings.routeMode = 1;
				changed = true;
				Feedback.applyNightMode(0, 0);
				break;
			}
			case 454: {
				Settings.showRecalc = checked;
				changed = true;
				break;
			}
			case 456: {
				// recalcStyle is 1, 0 and 2 for 456, 457 and 458. refreshRecalcChecks maps them
				// back and treats unknown values as 457.
				Settings.recalcStyle = 1;
				changed = true;
				break;
			}
			case 457: {
				Settings.recalcStyle = 0;
				changed = true;
				break;
			}
			case 458: {
				Settings.recalcStyle = 2;
				changed = true;
				break;
			}
			case 459: {
				Settings.showRecalcInfo = checked;
				changed = true;
				break;
			}
			case 470: {
				// Stored inverted: a checked item means hideNav is false, matching
				// refreshSettingsChecks.
				Settings.hideNav = !checked;
				changed = true;
				break;
			}
			// The check boxes 472, 473, 474, 590 and 616 each copy the check state into one field.
			// refreshSettingsChecks reads the same fields back without any inversion.
			case 472: {
				Settings.keepAlive = checked;
				changed = true;
				break;
			}
			case 473: {
				Settings.sendStats = checked;
				changed = true;
				break;
			}
			case 474: {
				Settings.logErrors = checked;
				changed = true;
				break;
			}
			case 590: {
				Settings.warnOffline = checked;
				changed = true;
				break;
			}
			case 608: {
				Settings.showTrackInfo = checked;
				changed = true;
				break;
			}
			case 616: {
				Settings.fastRecalc = checked;
				changed = true;
				break;
			}
			case 617:
			case 618: {
				// sound is 0 for 617 and 1 for 618.
				Settings.sound = item.id - 617;
				changed = true;
				break;
			}
			case 700:
			case 701:
			case 702:
			case 703:
			case 704:
			case 705:
			case 706:
			case 707:
			case 708:
			case 709:
			case 710:
			case 711: {
				// fixedServer is the item's offset from 700, 0 to 11. refreshDebugChecks rebuilds
				// the id the same way.
				Settings.fixedServer = item.id - 700;
				changed = true;
				break;
			}
			case 720: {
				// Starts a background check only. No setting changes, so nothing is saved.
				startServerCheck();
				break;
			}
			case 800:
			case 801:
			case 802:
			case 803:
			case 804:
			case 805:
			case 806:
			case 807:
			case 808: {
				// audioFormat 0 to 8, kept consecutive with ids 800 to 808 for
				// refreshDebugChecks.
				Settings.audioFormat = item.id - 800;
				changed = true;
				break;
			}
			case 820:
			case 821:
			case 822:
			case 823:
			case 824:
			case 825:
			case 826:
			case 827:
			case 828:
			case 829:
			case 830:
			// 835 stores 15 rather than 11, so lightApi values 11 to 14 have no menu item.
			// refreshDebugChecks adds 820 back and lands on 835 again.
			case 835: {
				// Example: 826 stores lightApi 6. 835 stores 15.
				Settings.lightApi = item.id - 820;
				// Runs after lightApi is written, so Settings already holds the new value when
				// Feedback is reinitialised.
				Feedback.reinit();
				changed = true;
				break;
			}
			case 840:
			case 841:
			case 842:
			case 843: {
				// Example: 842 stores audioMode 2. refreshDebugChecks adds 840 back to select it.
				Settings.audioMode = item.id - 840;
				changed = true;
				break;
			}
			case 880:
			case 881:
			case 882:
			case 883: {
				// dayNightMode 0 to 3 comes from items 880 to 883. refreshDayNightChecks adds 880
				// back, but only while nightSupport is set.
				Settings.dayNightMode = item.id - 880;
				changed = true;
				break;
			}
			case 890: {
				Settings.nightEverywhere = checked;
				changed = true;
				break;
			}
			case 891: {
				// refreshSettingsChecks shows this flag on item 891. refreshDayNightChecks checks
				// it on every refresh to decide whether to touch the 880 group at all.
				Settings.nightSupport = checked;
				changed = true;
				break;
			}
			case 909: {
				Settings.showErrorCodes = checked;
				changed = true;
				break;
			}
			case 910: {
				Settings.autoRecalc = checked;
				changed = true;
				break;
			}
			case 950: {
				Settings.activeFlag = checked;
				changed = true;
				break;
			}
			case 960: {
				// routeMode 0 is what the default branch of refreshDayNightChecks maps to 960. Any
				// routeMode value outside 1 to 3 is shown on this item as well.
				Settings.routeMode = 0;
				changed = true;
				Feedback.applyNightMode(0, 0);
				break;
			}
			case 961: {
				// The debug check boxes from here to 985 each copy the check state straight into
				// one field. refreshDebugChecks copies those fields back into the same ids.
				Settings.flashPoi = checked;
				changed = true;
				break;
			}
			case 962: {
				Settings.addressInfoMap = checked;
				changed = true;
				break;
			}
			case 964: {
				Settings.alwaysHistory = checked;
				changed = true;
				break;
			}
			case 965: {
				Settings.askHistoryAddr = checked;
				changed = true;
				break;
			}
			case 966: {
				Settings.showFavMenu = checked;
				changed = true;
				break;
			}
			case 972: {
				Settings.closeSplash = checked;
				changed = true;
				break;
			}
			case 975: {
				Settings.versionControl = checked;
				changed = true;
				break;
			}
			case 977: {
				Settings.substringSearch = checked;
				changed = true;
				break;
			}
			case 978: {
				Settings.askNewMap = checked;
				changed = true;
				break;
			}
			case 985: {
				Settings.autosendGps = checked;
				changed = true;
				break;
			}
			case 1000: {
				// Distance-group ids are 1000, plus ten per group, plus the array index. E, D, C
				// and H use indexes 0 to 4; the other groups use 0 to 3.
				Settings.distGroupE[0] = checked;
				changed = true;
				break;
			}
			case 1001: {
				Settings.distGroupE[1] = checked;
				changed = true;
				break;
			}
			case 1002: {
				Settings.distGroupE[2] = checked;
				changed = true;
				break;
			}
			case 1003: {
				Settings.distGroupE[3] = checked;
				changed = true;
				break;
			}
			case 1004: {
				Settings.distGroupE[4] = checked;
				changed = true;
				break;
			}
			// Example: item 1013 lies in group D, which starts at 1010, so it writes
			// distGroupD[3]. refreshDistanceGroupChecks reads the same index back into 1013.
			case 1010: {
				Settings.distGroupD[0] = checked;
				changed = true;
				break;
			}
			case 1011: {
				Settings.distGroupD[1] = checked;
				changed = true;
				break;
			}
			case 1012: {
				Settings.distGroupD[2] = checked;
				changed = true;
				break;
			}
			case 1013: {
				Settings.distGroupD[3] = checked;
				changed = true;
				break;
			}
			case 1014: {
				Settings.distGroupD[4] = checked;
				changed = true;
				break;
			}
			case 1020: {
				Settings.distGroupC[0] = checked;
				changed = true;
				break;
			}
			case 1021: {
				Settings.distGroupC[1] = checked;
				changed = true;
				break;
			}
			case 1022: {
				Settings.distGroupC[2] = checked;
				changed = true;
				break;
			}
			case 1023: {
				Settings.distGroupC[3] = checked;
				changed = true;
				break;
			}
			case 1024: {
				Settings.distGroupC[4] = checked;
				changed = true;
				break;
			}
			case 1030: {
				Settings.distGroupB[0] = checked;
				changed = true;
				break;
			}
			case 1031: {
				Settings.distGroupB[1] = checked;
				changed = true;
				break;
			}
			case 1032: {
				Settings.distGroupB[2] = checked;
				changed = true;
				break;
			}
			case 1033: {
				Settings.distGroupB[3] = checked;
				changed = true;
				break;
			}
			case 1040: {
				Settings.distGroupA[0] = checked;
				changed = true;
				break;
			}
			case 1041: {
				Settings.distGroupA[1] = checked;
				changed = true;
				break;
			}
			case 1042: {
				Settings.distGroupA[2] = checked;
				changed = true;
				break;
			}
			case 1043: {
				Settings.distGroupA[3] = checked;
				changed = true;
				break;
			}
			case 1050: {
				Settings.distGroupF[0] = checked;
				changed = true;
				break;
			}
			case 1051: {
				Settings.distGroupF[1] = checked;
				changed = true;
				break;
			}
			case 1052: {
				Settings.distGroupF[2] = checked;
				changed = true;
				break;
			}
			case 1053: {
				Settings.distGroupF[3] = checked;
				changed = true;
				break;
			}
			// Group H starts at 1060 and group G at 1070, so the id order and the letter order
			// differ here. Match cases to arrays by their base id, not by letter.
			case 1060: {
				Settings.distGroupH[0] = checked;
				changed = true;
				break;
			}
			case 1061: {
				Settings.distGroupH[1] = checked;
				changed = true;
				break;
			}
			case 1062: {
				Settings.distGroupH[2] = checked;
				changed = true;
				break;
			}
			case 1063: {
				Settings.distGroupH[3] = checked;
				changed = true;
				break;
			}
			case 1064: {
				Settings.distGroupH[4] = checked;
				changed = true;
				break;
			}
			case 1070: {
				Settings.distGroupG[0] = checked;
				changed = true;
				break;
			}
			case 1071: {
				Settings.distGroupG[1] = checked;
				changed = true;
				break;
			}
			case 1072: {
				Settings.distGroupG[2] = checked;
				changed = true;
				break;
			}
			case 1073: {
				Settings.distGroupG[3] = checked;
				changed = true;
				break;
			}
			case 8100: {
				// refreshDistanceChecks shows 8100 for any distanceLimit other than 200, 2000 or
				// 5000.
				Settings.distanceLimit = 100;
				changed = true;
				break;
			}
			case 8101: {
				// Example: choosing 8102 stores 2000, and refreshDistanceChecks maps 2000 back to
				// 8102.
				Settings.distanceLimit = 200;
				changed = true;
				break;
			}
			case 8102: {
				Settings.distanceLimit = 2000;
				changed = true;
				break;
			}
			case 8103: {
				Settings.distanceLimit = 5000;
				changed = true;
				break;
			}
			default: {
				break;
			}
		}

		// Only the branches that set changed persist. 720 and ids no branch knows fall through
		// without saving. Every saved change also re-syncs the GPS source radio group.
		if (changed) {
			Settings.save();
			refreshGpsSourceCheck();
		}
	}

	@Override
	public final void onCommand(MenuItem item) {
		switch (item.id) {
			case 10: {
				GameController.showHome();
				break;
			}
			case 125: {
				// Item 125 switches the GPS source off. It does not change Settings.gpsSource
				// here, so refreshGpsSourceCheck leaves the source radio group as it was.
				Gps.getInstance().setSourceEnabled(false);
				break;
			}
			case 248: {
				GameController.getMap().openHistory();
				break;
			}
			case 249: {
				GameController.getMap().testFavorites();
				break;
			}
			case 301: {
				Strings.getInfoPage().open();
				break;
			}
			case 302: {
				Audio.getInstance().togglePlayback();
				break;
			}
			case 308: {
				GameController.showMap();
				break;
			}
			case 309: {
				GameController.getMap().showRouteInfo();
				break;
			}
			case 310: {
				GameController.getMap().showAddresses();
				break;
			}
			case 311: {
				GameController.getMap().showPlaces();
				break;
			}
			case 337: {
				GameController.getMap().cleanupTracks();
				break;
			}
			case 338: {
				GameController.getMap().showTracks();
				break;
			}
			case 341:
			case 342: {
				// pendingAction is not set on this path. Only askConfirmReset and
				// askConfirmRestore set it for onDialogResult.
				Dialog.createConfirm(item.id);
				break;
			}
			case 393: {
				GameController.openScreen(0, 5);
				break;
			}
			case 394: {
				GameController.openScreen(0, 11);
				break;
			}
			case 418: {
				GameController.getMap().resetNavData();
				break;
			}
			case 419: {
				// The cast picks the String overload of setDestination.
				Navigator.getInstance().setDestination((String) null);
				break;
			}
			case 420: {
				Navigator.getInstance().setActive(false);
				break;
			}
			case 421: {
				Navigator.getInstance().setActive(true);
				break;
			}
			case 422: {
				Navigator.getInstance().clear();
				break;
			}
			case 426: {
				GameController.getMap().showMapSettings();
				break;
			}
			case 431: {
				GameController.getMap().showInfoPage();
				break;
			}
			case 434: {
				// Only opens a dialog. The reset itself happens in onDialogResult, and only after
				// a result of 22.
				askConfirmReset();
				break;
			}
			case 435: {
				// Items 435 to 438 pass route numbers 1 to 4, each with false as the second
				// argument.
				GameController.getMap().newRoute(1, false);
				break;
			}
			case 436: {
				GameController.getMap().newRoute(2, false);
				break;
			}
			case 437: {
				GameController.getMap().newRoute(3, false);
				break;
			}
			case 438: {
				GameController.getMap().newRoute(4, false);
				break;
			}
			case 450: {
				Audio.getInstance().playTest();
				break;
			}
			case 455: {
				GameController.getMap().toggleNightMode();
				break;
			}
			case 468: {
				// Like 434, this only asks first. The restore and its save run later, in
				// onDialogResult under pendingAction 101.
				askConfirmRestore();
				break;
			}
			case 475: {
				GameController.getMap().toggleGps();
				break;
			}
			case 476: {
				GameController.getMap().toggleVoice();
				break;
			}
			case 477: {
				GameController.getMap().toggleSpeed();
				break;
			}
			case 600:
			case 601:
			case 602:
			case 603: {
				// Items 600 to 603 select GPS sources 1 to 4. refreshGpsSourceCheck maps gpsSource back the
				// other way, with 5 meaning item 991.
				Gps.getInstance().selectSource(item.id - 600 + 1, false);
				break;
			}
			case 609: {
				GameController.getMap().showConfiguration();
				break;
			}
			case 900: {
				Settings.cleanupStorage(true);
				break;
			}
			case 901: {
				Settings.deleteStorage();
				Settings.deleteSplash();
				Settings.deleteGui();
				break;
			}
			case 902: {
				Strings.showDisclaimer();
				break;
			}
			case 908: {
				GameController.getMap().showEarlyWarning();
				break;
			}
			case 968: {
				showCalculationInfo();
				break;
			}
			case 969: {
				Settings.resetNavStats();
				break;
			}
			case 970: {
				MessageCanvas.enableDebugKeys();
				break;
			}
			case 971: {
				Feedback.testLight();
				break;
			}
			case 973: {
				CharsetScreen.show();
				break;
			}
			case 976: {
				GameController.getMap().showVersion();
				break;
			}
			case 980: {
				GameController.getMap().registerDevice();
				break;
			}
			case 981: {
				// The audio test items are not consecutive: 981 passes mode 2, 982 passes 0 and
				// 983 passes 1, so no offset formula covers them.
				Audio.getInstance().setMode(2);
				break;
			}
			case 982: {
				Audio.getInstance().setMode(0);
				break;
			}
			case 983: {
				Audio.getInstance().setMode(1);
				break;
			}
			case 984: {
				// 984 and 989 switch Bluetooth on and off. Neither touches Settings.
				Bluetooth.setEnabled(true);
				break;
			}
			case 989: {
				Bluetooth.setEnabled(false);
				break;
			}
			case 990: {
				Bluetooth.scanDevices();
				break;
			}
			case 991: {
				// Source 5 is the one value that refreshGpsSourceCheck maps to 991 instead of 600
				// + gpsSource - 1.
				Gps.getInstance().selectSource(5, false);
				break;
			}
			case 992: {
				Gps.getInstance().resetReceiver();
				break;
			}
			case 995: {
				GameController.getMap().applyGpsCorrection();
				break;
			}
			default: {
				// Ids not handled above are treated as settings changes. An id matched by a case
				// above never reaches applyCommand.
				applyCommand(item);
				break;
			}
		}
		// Toggles above (476, 455) change Settings behind the marks.
		refreshAllChecks();
	}

	/**
	 * Items appear in the order they are added here, not in id order. Every id in this menu is a
	 * fixed action handled in onCommand, so none of them reaches applyCommand.
	 */
	private static Menu buildRouteMenu() {
		Menu routeMenu = new Menu(423);
		routeMenu.addItem(new MenuItem(394));
		routeMenu.addItem(new MenuItem(393));
		routeMenu.addItem(new MenuItem(435));
		routeMenu.addItem(new MenuItem(436));
		routeMenu.addItem(new MenuItem(437));
		routeMenu.addItem(new MenuItem(438));
		routeMenu.addItem(new MenuItem(310));
		routeMenu.addItem(new MenuItem(311));
		routeMenu.addItem(new MenuItem(309));
		return routeMenu;
	}

	/**
	 * Uses the four-argument MenuItem form with a literal label. Only the last item has 0x8012,
	 * following the same radio-run pattern as buildOptionsMenu. applyCommand relies on ids 800 to
	 * 808 being consecutive.
	 */
	private static Menu buildAudioFormatMenu() {
		Menu m = new Menu("Audio formaat");
		m.addItem(new MenuItem(800, 800, "Automatisch", 0x8002));
		m.addItem(new MenuItem(801, 801, "MP3-Lo", 0x8002));
		m.addItem(new MenuItem(802, 802, "MP3-Me", 0x8002));
		m.addItem(new MenuItem(803, 803, "AMR", 0x8002));
		m.addItem(new MenuItem(804, 804, "WAVE-PCM", 0x8002));
		m.addItem(new MenuItem(805, 805, "WAVE-GSM", 0x8002));
		m.addItem(new MenuItem(806, 806, "AMR+Silence", 0x8002));
		m.addItem(new MenuItem(807, 807, "GSM+Silence", 0x8002));
		m.addItem(new MenuItem(808, 808, "GSM 8kHz", 0x8012));
		return m;
	}

	/**
	 * Items 840 to 843 form one radio run ending on 0x8012. applyCommand stores the offset from
	 * 840, and refreshDebugChecks adds it back.
	 */
	private static Menu buildAudioModeMenu() {
		Menu m = new Menu("Audio mode");
		m.addItem(new MenuItem(840, 840, "Automatisch", 0x8002));
		m.addItem(new MenuItem(841, 841, "Prefetch", 0x8002));
		m.addItem(new MenuItem(842, 842, "Streaming", 0x8002));
		m.addItem(new MenuItem(843, 843, "Nothing special", 0x8012));
		return m;
	}

	private static Menu buildOptionsMenu() {
		Menu optionsMenu = new Menu(329);
		// Each radio run here (330-331, 261-263, 617-618) ends on an item with 0x8012 instead of
		// 0x8002. applyCommand derives values from these consecutive ids.
		optionsMenu.addItem(new MenuItem(330, 0x8002));
		optionsMenu.addItem(new MenuItem(331, 0x8012));
		optionsMenu.addItem(new MenuItem(261, 0x8002));
		optionsMenu.addItem(new MenuItem(262, 0x8002));
		optionsMenu.addItem(new MenuItem(263, 0x8012));
		optionsMenu.addItem(new MenuItem(617, 0x8002));
		optionsMenu.addItem(new MenuItem(618, 0x8012));
		optionsMenu.addItem(new MenuItem(334, 0x8001));
		return optionsMenu;
	}

	/**
	 * The source items 600 to 603 and 991 form the group that refreshGpsSourceCheck finds through
	 * 600. They are enabled according to DeviceInfo when the menu is built, and onShow repeats the
	 * checks for 601 to 603.
	 */
	private static Menu buildGpsMenu() {
		Menu gpsMenu = new Menu(303);
		gpsMenu.addItem(new MenuItem(125));
		gpsMenu.addItem(new MenuItem(308, 0x10));
		gpsMenu.addItem(new MenuItem(608, 0x8011));
		gpsMenu.addItem(new MenuItem(600, 0x8002));
		gpsMenu.addItem(new MenuItem(601, 0x8002));
		gpsMenu.addItem(new MenuItem(602, 0x8002));
		gpsMenu.addItem(new MenuItem(603, 0x8002));
		gpsMenu.addItem(new MenuItem(991, 991, "Test", 0x8002));
		gpsMenu.setEnabled(601, DeviceInfo.hasGps);
		// 608 is disabled only when hasGps and needsScaling are both true. Example: hasGps false
		// with needsScaling true keeps it enabled.
		gpsMenu.setEnabled(608, !DeviceInfo.hasGps || !DeviceInfo.needsScaling);
		gpsMenu.setEnabled(602, DeviceInfo.hasSerialPort);
		gpsMenu.setEnabled(603, DeviceInfo.hasLocationApi);
		// Matches the setEnabled for 991 in refreshDebugChecks, which re-applies it after testMode
		// changes through item 304.
		gpsMenu.setEnabled(991, Settings.testMode);
		return gpsMenu;
	}

	/**
	 * Ids 820 to 830 run consecutively, and the last item jumps to 835. applyCommand and
	 * refreshDebugChecks both use the offset from 820, so this gap has to stay in step with both
	 * of them.
	 */
	private static Menu buildLightApiMenu() {
		Menu m = new Menu("Light API");
		m.addItem(new MenuItem(820, 820, "Automatisch", 0x8002));
		m.addItem(new MenuItem(821, 821, "Symbian", 0x8002));
		m.addItem(new MenuItem(822, 822, "Nokia", 0x8002));
		m.addItem(new MenuItem(823, 823, "Motorola", 0x8002));
		m.addItem(new MenuItem(824, 824, "Samsung", 0x8002));
		m.addItem(new MenuItem(825, 825, "Siemens", 0x8002));
		m.addItem(new MenuItem(826, 826, "Motorola Fun", 0x8002));
		m.addItem(new MenuItem(827, 827, "LG", 0x8002));
		m.addItem(new MenuItem(828, 828, "Flash on/off", 0x8002));
		m.addItem(new MenuItem(829, 829, "Flash pulse", 0x8002));
		m.addItem(new MenuItem(830, 830, "iMelody", 0x8002));
		m.addItem(new MenuItem(835, 835, "No API", 0x8012));
		return m;
	}

	/**
	 * 960 comes first even though routeMode 0 is its value. The three items that follow map to
	 * routeMode 1, 2 and 3, while their ids run 453, 451, 452.
	 */
	private static Menu buildDayNightMenu() {
		Menu m = new Menu(428);
		m.addItem(new MenuItem(960, 960, "Default", 0x8002));
		m.addItem(new MenuItem(453, 0x8002));
		m.addItem(new MenuItem(451, 0x8002));
		m.addItem(new MenuItem(452, 0x8012));
		m.addItem(new MenuItem(454, 0x8011));
		// The night items exist only if nightSupport was set when this menu was built. The menu is
		// built once, in the constructor, so toggling 891 later does not add or remove them here.
		if (Settings.nightSupport) {
			m.addItem(new MenuItem(880, -1, "Dag stand", 0x8002));
			m.addItem(new MenuItem(881, -1, "Nacht stand", 0x8002));
			m.addItem(new MenuItem(882, -1, "Automatisch nacht", 0x8002));
			m.addItem(new MenuItem(883, -1, "Opgegeven nacht", 0x8012));
			m.addItem(new MenuItem(455));
			m.addItem(new MenuItem(890, -1, "Overal nacht", 0x8001));
		}
		return m;
	}

	/**
	 * Each submenu is wrapped in a MenuItem, and the order of the addItem calls is the order shown
	 * on screen. 609, 434 and 10 are plain action items handled in onCommand.
	 */
	private void buildMainMenu() {
		addItem(new MenuItem(buildRouteMenu()));
		addItem(new MenuItem(buildStartMenu()));
		addItem(new MenuItem(buildDisplayMenu()));
		addItem(new MenuItem(buildDistanceMenu()));
		addItem(new MenuItem(buildSoundMenu()));
		addItem(new MenuItem(buildDayNightMenu()));
		addItem(new MenuItem(buildRecalcMenu()));
		addItem(new MenuItem(431, 0x40));
		addItem(new MenuItem(buildGpsMenu()));
		addItem(new MenuItem(buildOptionsMenu()));
		addItem(new MenuItem(buildDistanceGroupsMenu()));
		addItem(new MenuItem(buildSettingsMenu()));
		addItem(new MenuItem(buildDebugMenu()));
		addItem(new MenuItem(609));
		addItem(new MenuItem(434));
		addItem(new MenuItem(10));

		// These run after all submenus are added: 247 and 433 are the settings and debug submenus,
		// and 302 sits in the start menu.
		this.setEnabled(247, !Settings.restricted);
		this.setEnabled(433, !Settings.restricted);
		this.setVisible(302, DeviceInfo.hasAudioFeature);
	}

	private static Menu buildSoundMenu() {
		Menu soundMenu = new Menu(427);
		soundMenu.addItem(new MenuItem(448, 0x8001));
		soundMenu.addItem(new MenuItem(449, 0x8011));
		soundMenu.addItem(new MenuItem(450));
		soundMenu.addItem(new MenuItem(248));
		return soundMenu;
	}

	private static Menu buildDisplayMenu() {
		Menu displayMenu = new Menu(425);
		displayMenu.addItem(new MenuItem(426, 0x40));

		// Check boxes 324 to 328 each stand for one optionFlags bit. applyCommand and
		// refreshDisplayChecks must use the same bit for each id, for example 0x800 for 324.
		Menu flagsMenu = new Menu(321);
		flagsMenu.addItem(new MenuItem(324, 0x8001));
		flagsMenu.addItem(new MenuItem(325, 0x8001));
		flagsMenu.addItem(new MenuItem(326, 0x8001));
		flagsMenu.addItem(new MenuItem(327, 0x8001));
		flagsMenu.addItem(new MenuItem(328, 0x8001));
		displayMenu.addItem(new MenuItem(flagsMenu));

		// refreshDisplayChecks finds this radio run through 314 and then selects the id it derived
		// from displayFlags.
		Menu displayModeMenu = new Menu(312);
		displayModeMenu.addItem(new MenuItem(314, 0x8002));
		displayModeMenu.addItem(new MenuItem(315, 0x8002));
		displayModeMenu.addItem(new MenuItem(316, 0x8002));
		displayModeMenu.addItem(new MenuItem(317, 0x8002));
		displayModeMenu.addItem(new MenuItem(318, 0x8002));
		displayModeMenu.addItem(new MenuItem(319, 0x8002));
		displayModeMenu.addItem(new MenuItem(320, 0x8002));
		displayMenu.addItem(new MenuItem(displayModeMenu));
		return displayMenu;
	}

	private static Menu buildDistanceMenu() {
		// The stored distances (100, 200, 2000, 5000) match the labels. refreshDistanceChecks maps
		// only 200, 2000 and 5000 back by value.
		Menu distanceMenu = new Menu(232);
		distanceMenu.addItem(new MenuItem(8100, 8100, "100 m", 0x8002));
		distanceMenu.addItem(new MenuItem(8101, 8101, "200 m", 0x8002));
		distanceMenu.addItem(new MenuItem(8102, 8102, "2000 m", 0x8002));
		distanceMenu.addItem(new MenuItem(8103, 8103, "5000 m", 0x8002));
		return distanceMenu;
	}

	private static Menu buildServerMenu() {
		// Items 700 to 711 are one radio run ending on 0x8012. 720 follows with flags 0 as a plain
		// action, which applyCommand handles without saving.
		Menu m = new Menu("Server");
		m.addItem(new MenuItem(700, 700, "Automatisch", 0x8002));
		m.addItem(new MenuItem(701, 701, "Server 1", 0x8002));
		m.addItem(new MenuItem(702, 702, "Server 2", 0x8002));
		m.addItem(new MenuItem(703, 703, "Server 3", 0x8002));
		m.addItem(new MenuItem(704, 704, "Backup server", 0x8002));
		m.addItem(new MenuItem(705, 705, "Server 11", 0x8002));
		m.addItem(new MenuItem(706, 706, "Server 12", 0x8002));
		m.addItem(new MenuItem(707, 707, "Server 13", 0x8002));
		m.addItem(new MenuItem(708, 708, "Test server (ext)", 0x8002));
		m.addItem(new MenuItem(709, 709, "Test server (int)", 0x8002));
		m.addItem(new MenuItem(710, 710, "Local server", 0x8002));
		m.addItem(new MenuItem(711, 711, "CN Hotel server (int)", 0x8012));
		m.addItem(new MenuItem(720, 720, "Controleer de servers", 0));
		return m;
	}

	private static Menu buildRecalcMenu() {
		// 456 to 458 form a radio run whose ids do not follow their stored values, as listed in
		// applyCommand. 459 is an independent check box.
		Menu recalcMenu = new Menu(430);
		recalcMenu.addItem(new MenuItem(456, 0x8002));
		recalcMenu.addItem(new MenuItem(457, 0x8002));
		recalcMenu.addItem(new MenuItem(458, 0x8002));
		recalcMenu.addItem(new MenuItem(459, 0x8001));
		return recalcMenu;
	}

	private static Menu buildStartMenu() {
		Menu startMenu = new Menu(424);
		startMenu.addItem(new MenuItem(301, 0x40));
		startMenu.addItem(new MenuItem(302, 0x40));
		return startMenu;
	}

	private Menu buildSettingsMenu() {
		// The whole submenu is disabled through id 247 in buildMainMenu when Settings.restricted
		// is set. 470 here shows the inverse of hideNav.
		Menu settingsMenu = new Menu(247);
		settingsMenu.addItem(new MenuItem(891, -1, "Activate nacht support", 0x8001));
		settingsMenu.addItem(new MenuItem(909, -1, "Toon errorcodes", 0x8001));
		settingsMenu.addItem(new MenuItem(470, 0x8001));
		settingsMenu.addItem(new MenuItem(472, 0x8001));
		settingsMenu.addItem(new MenuItem(473, 0x8001));
		settingsMenu.addItem(new MenuItem(474, 0x8001));
		settingsMenu.addItem(new MenuItem(590, 0x8001));
		settingsMenu.addItem(new MenuItem(616, 0x8001));
		settingsMenu.addItem(new MenuItem(475));
		settingsMenu.addItem(new MenuItem(476));
		settingsMenu.addItem(new MenuItem(477));
		settingsMenu.addItem(new MenuItem(908, 908, "Nav Early Warning", 0));
		settingsMenu.addItem(new MenuItem(910, -1, "auto recalculaton", 0x8001));
		settingsMenu.addItem(new MenuItem(buildTrackMenu()));
		settingsMenu.addItem(new MenuItem(579));
		settingsMenu.addItem(new MenuItem(976, 976, "Versiecontrole", 0));

		// In the nav submenu, 950 is a check box saved through applyCommand. 418 to 422 are
		// Navigator and map actions handled in onCommand.
		Menu navMenu = new Menu(417);
		navMenu.addItem(new MenuItem(950, 950, "Active", 0x8001));
		navMenu.addItem(new MenuItem(418));
		navMenu.addItem(new MenuItem(419));
		navMenu.addItem(new MenuItem(420));
		navMenu.addItem(new MenuItem(421));
		navMenu.addItem(new MenuItem(422));
		settingsMenu.addItem(new MenuItem(navMenu));

		return settingsMenu;
	}

	private Menu buildDebugMenu() {
		// Disabled through id 433 in buildMainMenu when Settings.restricted is set. Its radio
		// submenus and check boxes are kept in step by refreshDebugChecks, and its plain entries
		// with flags 0 run fixed actions in onCommand.
		Menu debugMenu = new Menu(433);
		debugMenu.addItem(new MenuItem(buildServerMenu()));
		debugMenu.addItem(new MenuItem(buildAudioFormatMenu()));
		debugMenu.addItem(new MenuItem(buildAudioModeMenu()));
		debugMenu.addItem(new MenuItem(buildLightApiMenu()));
		debugMenu.addItem(new MenuItem(995, -1, "GPS Correction", 0));
		debugMenu.addItem(new MenuItem(980, 980, "Registreren", 0));
		debugMenu.addItem(new MenuItem(984, 984, "BT on", 0));
		debugMenu.addItem(new MenuItem(989, 989, "BT off", 0));
		debugMenu.addItem(new MenuItem(990, 990, "All BT devices", 0));
		debugMenu.addItem(new MenuItem(982, 982, "Test audio guides", 0));
		debugMenu.addItem(new MenuItem(983, 983, "Test audio samples", 0));
		debugMenu.addItem(new MenuItem(981, 981, "Test audio rijbaan", 0));
		debugMenu.addItem(new MenuItem(971, 971, "Test light", 0));
		debugMenu.addItem(new MenuItem(970, 970, "Test keys", 0));
		debugMenu.addItem(new MenuItem(973, 973, "Test fonts", 0));
		debugMenu.addItem(new MenuItem(992, 992, "Test coord", 0));
		debugMenu.addItem(new MenuItem(304, 0x8001));
		debugMenu.addItem(new MenuItem(220, 0x8001));
		debugMenu.addItem(new MenuItem(978, 978, "Vraag nieuwe kaart", 0x8001));
		debugMenu.addItem(new MenuItem(972, 972, "Opstartscherm sluiten", 0x8001));
		debugMenu.addItem(new MenuItem(975, 975, "Altijd state-keuze", 0x8001));
		debugMenu.addItem(new MenuItem(977, 977, "Substringsearch in lijsten", 0x8001));
		debugMenu.addItem(new MenuItem(966, 966, "Toon fav/his optiemenu", 0x8001));
		debugMenu.addItem(new MenuItem(965, 965, "Adresinvoer historyadres vragen", 0x8001));
		debugMenu.addItem(new MenuItem(964, 964, "Altijd aan history toevoegen", 0x8001));
		debugMenu.addItem(new MenuItem(985, 985, "Autosend GPS SRF-init", 0x8001));
		debugMenu.addItem(new MenuItem(961, 961, "Flash POI in map", 0x8001));
		debugMenu.addItem(new MenuItem(962, 962, "Alle adres info kaart", 0x8001));
		debugMenu.addItem(new MenuItem(249));
		debugMenu.addItem(new MenuItem(968, 968, "Nav-SendStat", 0));
		debugMenu.addItem(new MenuItem(969, 969, "Reset Nav-SendStat", 0));
		debugMenu.addItem(new MenuItem(900, 900, "Cleanup storage", 0));
		debugMenu.addItem(new MenuItem(901, 901, "Delete splash+GUI", 0));
		debugMenu.addItem(new MenuItem(902, 902, "Toon disclaimer", 0));
		return debugMenu;
	}

	private static Menu buildDistanceGroupsMenu() {
		// The groups are added in the order A to H, but their base ids run 1040, 1030, 1020, 1010,
		// 1000, 1050, 1070, 1060.
		Menu distanceGroupsMenu = new Menu(429);
		// One shared label for the final entry of groups A, C, D, E, G and H.
		String lastOptionLabel = Strings.get(469);

		Menu groupA = new Menu(460);
		groupA.addItem(new MenuItem(1040, 1040, "200 m", 0x8001));
		groupA.addItem(new MenuItem(1041, 1041, "400 m", 0x8001));
		groupA.addItem(new MenuItem(1042, 1042, "600 m", 0x8001));
		groupA.addItem(new MenuItem(1043, 1043, lastOptionLabel, 0x8001));
		distanceGroupsMenu.addItem(new MenuItem(groupA));

		Menu groupB = new Menu(461);
		groupB.addItem(new MenuItem(1030, 1030, "300 m", 0x8001));
		groupB.addItem(new MenuItem(1031, 1031, "700 m", 0x8001));
		groupB.addItem(new MenuItem(1032, 1032, "1500 m", 0x8001));
		groupB.addItem(new MenuItem(1033, 1033, "3000 m", 0x8001));
		distanceGroupsMenu.addItem(new MenuItem(groupB));

		Menu groupC = new Menu(462);
		groupC.addItem(new MenuItem(1020, 1020, "<50 m", 0x8001));
		groupC.addItem(new MenuItem(1021, 1021, "100 m", 0x8001));
		groupC.addItem(new MenuItem(1022, 1022, "300 m", 0x8001));
		groupC.addItem(new MenuItem(1023, 1023, "400/500/600 m", 0x8001));
		groupC.addItem(new MenuItem(1024, 1024, lastOptionLabel, 0x8001));
		distanceGroupsMenu.addItem(new MenuItem(groupC));

		Menu groupD = new Menu(463);
		groupD.addItem(new MenuItem(1010, 1010, "100 m", 0x8001));
		groupD.addItem(new MenuItem(1011, 1011, "200 m", 0x8001));
		groupD.addItem(new MenuItem(1012, 1012, "400 m", 0x8001));
		groupD.addItem(new MenuItem(1013, 1013, "600 m", 0x8001));
		groupD.addItem(new MenuItem(1014, 1014, lastOptionLabel, 0x8001));
		distanceGroupsMenu.addItem(new MenuItem(groupD));

		Menu groupE = new Menu(464);
		groupE.addItem(new MenuItem(1000, 1000, "<50 m", 0x8001));
		groupE.addItem(new MenuItem(1001, 1001, "200 m", 0x8001));
		groupE.addItem(new MenuItem(1002, 1002, "400 m", 0x8001));
		groupE.addItem(new MenuItem(1003, 1003, "600 m", 0x8001));
		groupE.addItem(new MenuItem(1004, 1004, lastOptionLabel, 0x8001));
		distanceGroupsMenu.addItem(new MenuItem(groupE));

		Menu groupF = new Menu(465);
		groupF.addItem(new MenuItem(1050, 1050, "300 m (> 500 m)", 0x8001));
		groupF.addItem(new MenuItem(1051, 1051, "700 m", 0x8001));
		groupF.addItem(new MenuItem(1052, 1052, "1500 m", 0x8001));
		groupF.addItem(new MenuItem(1053, 1053, "3000 m", 0x8001));
		distanceGroupsMenu.addItem(new MenuItem(groupF));

		Menu groupG = new Menu(466);
		groupG.addItem(new MenuItem(1070, 1070, "100 m", 0x8001));
		groupG.addItem(new MenuItem(1071, 1071, "300 m", 0x8001));
		groupG.addItem(new MenuItem(1072, 1072, "400/500/600 m", 0x8001));
		groupG.addItem(new MenuItem(1073, 1073, lastOptionLabel, 0x8001));
		distanceGroupsMenu.addItem(new MenuItem(groupG));

		Menu groupH = new Menu(467);
		groupH.addItem(new MenuItem(1060, 1060, "100 m", 0x8001));
		groupH.addItem(new MenuItem(1061, 1061, "200 m", 0x8001));
		groupH.addItem(new MenuItem(1062, 1062, "400 m", 0x8001));
		groupH.addItem(new MenuItem(1063, 1063, "600 m", 0x8001));
		groupH.addItem(new MenuItem(1064, 1064, lastOptionLabel, 0x8001));
		distanceGroupsMenu.addItem(new MenuItem(groupH));

		// Item 468 is handled in onCommand, which asks for confirmation before restoring the
		// groups.
		distanceGroupsMenu.addItem(new MenuItem(468));
		return distanceGroupsMenu;
	}

	private static Menu buildTrackMenu() {
		Menu trackMenu = new Menu(432);
		trackMenu.addItem(new MenuItem(337));
		trackMenu.addItem(new MenuItem(338));
		return trackMenu;
	}

	/**
	 * Acts on pendingAction as set by the latest ask method. Reset calls refreshAllChecks and no
	 * save of its own. Restore saves explicitly and refreshes only the distance groups.
	 */
	public final void onDialogResult(Dialog dialog, int result) {
		// Only result 22 acts on the pending choice. Any other result leaves settings unchanged.
		if (result == 22) {
			switch (pendingAction) {
				case 100: {
					Settings.resetSettings();
					refreshAllChecks();
					return;
				}
				case 101: {
					// Restore, persist, then re-sync the distance-group check marks, which are
					// what refreshDistanceGroupChecks covers.
					Settings.restoreDistanceGroups();
					Settings.save();
					refreshDistanceGroupChecks();
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	private void askConfirmReset() {
		// Set before the dialog opens, because onDialogResult reads it to decide what to do.
		pendingAction = 100;
		// String 478 is the message and 300 the title. Passing this makes onDialogResult receive
		// the answer.
		Dialog.create(Strings.get(478), Strings.get(300), 0x41, this);
	}

	private void askConfirmRestore() {
		// Same dialog as askConfirmReset except for message 479. The value 101 is what sends
		// onDialogResult to the restore branch.
		pendingAction = 101;
		Dialog.create(Strings.get(479), Strings.get(300), 0x41, this);
	}

	/**
	 * Re-applies the GPS source gating and the visibility of 302 that buildGpsMenu and
	 * buildMainMenu set at build time.
	 */
	protected final void onShow() {
		// Re-syncs the GPS source radio group with Settings.gpsSource each time this menu is shown.
		refreshGpsSourceCheck();
		// The device probes (initDevice) run after buildGpsMenu; gate the sources by their result.
		setEnabled(601, DeviceInfo.hasGps);
		setEnabled(602, DeviceInfo.hasSerialPort);
		setEnabled(603, DeviceInfo.hasLocationApi);
		setVisible(302, DeviceInfo.hasAudioFeature);
	}

	/**
	 * Builds one text with three sections, each a count, a total and five (ms,bytes) pairs, then
	 * the part-2 failure value, and shows it in a simple dialog. Example: normalCount 3 and
	 * normalTotalMs 450 start the first section with "3 450 (", followed by normalMs[0], a comma
	 * and normalBytes[0].
	 */
	public static void showCalculationInfo() {
		StringBuffer sb = new StringBuffer();

		sb.append("Normale berekening:\n");
		sb.append(Settings.normalCount).append(" ").append(Settings.normalTotalMs);
		int i = 0;
		// Exactly five samples per section, so each of these arrays needs at least five entries.
		while (i < 5) {
			sb.append(" (").append(Settings.normalMs[i]).append(",").append(Settings.normalBytes[i]).append(")");
			i++;
		}

		sb.append("\nGebruikte herberekening:\n");
		sb.append(Settings.recalcCount).append(" ").append(Settings.recalcTotalMs);
		i = 0;
		while (i < 5) {
			sb.append(" (").append(Settings.recalcMs[i]).append(",").append(Settings.recalcBytes[i]).append(")");
			i++;
		}

		sb.append("\nNiet-gebruikte berekening:\n");
		sb.append(Settings.unusedCount).append(" ").append(Settings.unusedTotalMs);
		i = 0;
		while (i < 5) {
			sb.append(" (").append(Settings.unusedMs[i]).append(",").append(Settings.unusedBytes[i]).append(")");
			i++;
		}

		// This section has only the single value, with no count or pairs.
		sb.append("\nDeel 2 mislukt:\n").append(Settings.part2Failed);
		Dialog.createSimple(sb.toString());
	}

	private void startServerCheck() {
		// A fresh log is made for each check. It is stored in the static field before the thread
		// starts, because checkServers reads it from there.
		debugLog = new TextInputField();
		GameController.setScreen(debugLog);

		Runnable r = new Runnable() {
			public final void run() {
				checkServers();
			}
		};

		// The checks run on their own thread, so this menu callback returns at once. Progress
		// reaches the user only through the log handed to GameController above.
		Threads.create(r).start();
	}

	/**
	 * Needs debugLog already set by startServerCheck, otherwise the first addLine fails. The log
	 * gets "MainServer:" and then "  OK" or "  FAILED", the same pair for Server1 to Server4, and
	 * finally "DONE!".
	 */
	public static void checkServers() {
		debugLog.addLine("MainServer:");
		// The main server is checked through checkServerList. The numbered servers below go
		// through checkServer(i) instead.
		boolean mainOk = HttpClient.checkServerList();
		if (mainOk) {
			debugLog.addLine("  OK");
		} else {
			debugLog.addLine("  FAILED");
		}

		// Servers 1 to 4 are checked one after another, each regardless of how the previous one
		// went.
		for (int i = 1; i <= 4; i++) {
			// Example: when i is 3 the log gets "Server3:" and then the result line for
			// checkServer(3).
			debugLog.addLine("Server" + i + ":");
			boolean serverOk = HttpClient.checkServer(i);
			if (serverOk) {
				debugLog.addLine("  OK");
			} else {
				debugLog.addLine("  FAILED");
			}
		}
		debugLog.addLine("DONE!");
	}

	/**
	 * findGroup is given one id from the run, and the same radio run is returned whichever member
	 * is used.
	 */
	private void refreshOptionsChecks() {
		// Each value is turned back into its item id the way applyCommand derived it: 261 plus
		// gpsMode, 617 plus sound.
		findGroup(331).selectRadio(Settings.altMode ? 331 : 330, false);
		findGroup(261).selectRadio(Settings.gpsMode + 261, false);
		findGroup(617).selectRadio(Settings.sound + 617, false);
		setChecked(334, Settings.autoSave);
	}

	private void refreshTrackInfoCheck() {
		setChecked(608, Settings.showTrackInfo);
	}

	/**
	 * Maps routeMode back to its item, with any value other than 1 to 3 going to 960, and uses
	 * that same id to find the group.
	 */
	private void refreshDayNightChecks() {
		int modeId;
		switch (Settings.routeMode) {
			case 1: {
				modeId = 453;
				break;
			}
			case 2: {
				modeId = 451;
				break;
			}
			case 3: {
				modeId = 452;
				break;
			}
			default: {
				modeId = 960;
				break;
			}
		}

		findGroup(modeId).selectRadio(modeId, false);
		setChecked(454, Settings.showRecalc);

		// Guarded like buildDayNightMenu, since without nightSupport there is no 880 group to
		// find.
		if (Settings.nightSupport) {
			findGroup(880).selectRadio(880 + Settings.dayNightMode, false);
			setChecked(890, Settings.nightEverywhere);
		}
	}

	/**
	 * Public and called from applyCommand after every save and from onShow. gpsSource 1 to 4
	 * selects 600 to 603.
	 */
	public final void refreshGpsSourceCheck() {
		// gpsSource 0 leaves the group as it is. Example: gpsSource 3 selects 602, and gpsSource 5
		// selects 991.
		if (Settings.gpsSource != 0) {
			findGroup(600).selectRadio(Settings.gpsSource == 5 ? 991 : 600 + Settings.gpsSource - 1, false);
		}
	}

	/**
	 * Called from the constructor, after every onCommand and after a confirmed reset. Each call
	 * below rewrites its own set of ids from Settings.
	 */
	private void refreshAllChecks() {
		refreshDisplayChecks();
		refreshOptionsChecks();
		refreshDistanceGroupChecks();
		refreshSettingsChecks();
		refreshDebugChecks();
		refreshTrackInfoCheck();
		refreshDistanceChecks();
		refreshDayNightChecks();
		refreshRecalcChecks();
	}

	private void refreshDisplayChecks() {
		// 322 and 323 show whether bit 2 of optionFlags is set.
		selectRadio((Settings.optionFlags & 2) != 0 ? 323 : 322, false);

		setChecked(324, (Settings.optionFlags & 0x800) != 0);
		setChecked(325, (Settings.optionFlags & 0x200) != 0);
		setChecked(326, (Settings.optionFlags & 0x400) != 0);
		setChecked(327, (Settings.optionFlags & 0x100) != 0);
		setChecked(328, (Settings.optionFlags & 0x1000) != 0);
		// 910 sits in the settings submenu, but its mark is refreshed here rather than in
		// refreshSettingsChecks.
		setChecked(910, Settings.autoRecalc);

		int modeId;
		// Example: displayFlags 16 selects 316. Values such as 0, 1 or 3 fall to the default and
		// select 314.
		switch (Settings.displayFlags) {
			case 2: {
				modeId = 319;
				break;
			}
			case 4: {
				modeId = 320;
				break;
			}
			case 8: {
				modeId = 315;
				break;
			}
			case 16: {
				modeId = 316;
				break;
			}
			case 32: {
				modeId = 317;
				break;
			}
			case 64: {
				modeId = 318;
				break;
			}
			case 128: {
				modeId = 313;
				break;
			}
			default: {
				modeId = 314;
				break;
			}
		}

		// The group is found through 314 from the display mode run. The second argument here is
		// true, unlike most selectRadio calls in this menu.
		findGroup(314).selectRadio(modeId, true);
	}

	private void refreshDistanceChecks() {
		int distanceId;
		switch (Settings.distanceLimit) {
			case 200: {
				distanceId = 8101;
				break;
			}
			case 2000: {
				distanceId = 8102;
				break;
			}
			case 5000: {
				distanceId = 8103;
				break;
			}
			default: {
				distanceId = 8100;
				break;
			}
		}

		// Example: distanceLimit 2000 selects 8102, while 100 or 300 both select 8100.
		findGroup(distanceId).selectRadio(distanceId, true);
	}

	private void refreshRecalcChecks() {
		int styleId;
		switch (Settings.recalcStyle) {
			case 1: {
				styleId = 456;
				break;
			}
			case 2: {
				styleId = 458;
				break;
			}
			default: {
				styleId = 457;
				break;
			}
		}

		// Calls selectRadio on this menu directly, without findGroup, like the 322/323 call in
		// refreshDisplayChecks.
		selectRadio(styleId, false);
		setChecked(459, Settings.showRecalcInfo);
	}

	/**
	 * Mirrors the settings check boxes in applyCommand, including the inversion on 470.
	 */
	private void refreshSettingsChecks() {
		setChecked(909, Settings.showErrorCodes);
		setChecked(470, !Settings.hideNav);
		setChecked(472, Settings.keepAlive);
		setChecked(473, Settings.sendStats);
		setChecked(474, Settings.logErrors);
		setChecked(590, Settings.warnOffline);
		setChecked(616, Settings.fastRecalc);
		setChecked(891, Settings.nightSupport);
	}

	private void refreshDebugChecks() {
		// Each radio group is rebuilt as base plus stored value. Example: lightApi 15 gives 835,
		// and fixedServer 0 gives 700.
		findGroup(700).selectRadio(700 + Settings.fixedServer, false);
		findGroup(800).selectRadio(800 + Settings.audioFormat, false);
		findGroup(840).selectRadio(840 + Settings.audioMode, false);
		findGroup(820).selectRadio(820 + Settings.lightApi, false);
		setChecked(304, Settings.testMode);
		// GPS source "Test" only in test mode.
		setEnabled(991, Settings.testMode);
		setChecked(220, Settings.showHints);
		setChecked(975, Settings.versionControl);
		setChecked(985, Settings.autosendGps);
		setChecked(972, Settings.closeSplash);
		setChecked(978, Settings.askNewMap);
		setChecked(977, Settings.substringSearch);
		setChecked(966, Settings.showFavMenu);
		setChecked(965, Settings.askHistoryAddr);
		setChecked(964, Settings.alwaysHistory);
		setChecked(961, Settings.flashPoi);
		setChecked(962, Settings.addressInfoMap);
		setChecked(950, Settings.activeFlag);
	}

	/**
	 * Covers only the distance-group check marks. Also called after the factory distance groups are restored.
	 */
	private void refreshDistanceGroupChecks() {
		// Indexes run 0 to 4 for E, D, C and H and 0 to 3 for the others, matching the ids built
		// in buildDistanceGroupsMenu.
		setChecked(1000, Settings.distGroupE[0]);
		setChecked(1001, Settings.distGroupE[1]);
		setChecked(1002, Settings.distGroupE[2]);
		setChecked(1003, Settings.distGroupE[3]);
		setChecked(1004, Settings.distGroupE[4]);

		setChecked(1010, Settings.distGroupD[0]);
		setChecked(1011, Settings.distGroupD[1]);
		setChecked(1012, Settings.distGroupD[2]);
		setChecked(1013, Settings.distGroupD[3]);
		setChecked(1014, Settings.distGroupD[4]);

		setChecked(1020, Settings.distGroupC[0]);
		setChecked(1021, Settings.distGroupC[1]);
		setChecked(1022, Settings.distGroupC[2]);
		setChecked(1023, Settings.distGroupC[3]);
		setChecked(1024, Settings.distGroupC[4]);

		setChecked(1030, Settings.distGroupB[0]);
		setChecked(1031, Settings.distGroupB[1]);
		setChecked(1032, Settings.distGroupB[2]);
		setChecked(1033, Settings.distGroupB[3]);

		setChecked(1040, Settings.distGroupA[0]);
		setChecked(1041, Settings.distGroupA[1]);
		setChecked(1042, Settings.distGroupA[2]);
		setChecked(1043, Settings.distGroupA[3]);

		setChecked(1050, Settings.distGroupF[0]);
		setChecked(1051, Settings.distGroupF[1]);
		setChecked(1052, Settings.distGroupF[2]);
		setChecked(1053, Settings.distGroupF[3]);

		setChecked(1070, Settings.distGroupG[0]);
		setChecked(1071, Settings.distGroupG[1]);
		setChecked(1072, Settings.distGroupG[2]);
		setChecked(1073, Settings.distGroupG[3]);

		setChecked(1060, Settings.distGroupH[0]);
		setChecked(1061, Settings.distGroupH[1]);
		setChecked(1062, Settings.distGroupH[2]);
		setChecked(1063, Settings.distGroupH[3]);
		setChecked(1064, Settings.distGroupH[4]);
	}

}
