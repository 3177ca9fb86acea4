package app.device.SCR;

import app.device.ADR.Address;
import app.device.ADR.Profile;
import app.device.DeviceInfo;
import app.device.GameController;
import app.device.Geometry;
import app.device.GPS.Gps;
import app.device.GPS.GpsData;
import app.device.GuiResources;
import app.device.IO.HttpClient;
import app.device.KRT.MapView;
import app.device.NAV.NavSymbolRenderer;
import app.device.NAV.Navigator;
import app.device.Settings;
import app.device.Strings;
import app.device.ThrottledTimerTask;
import app.device.TimerListener;
import app.device.UI.AlertListener;
import app.device.UI.Dialog;
import app.device.UI.Feedback;
import app.device.UI.Menu;
import app.device.UI.MenuItem;
import app.device.UI.MessageCanvas;
import app.device.UI.TextFont;
import app.device.UI.TextInputField;
import app.device.Util;
import math.Coordinate;
import math.GeoPoint;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NavigationScreen extends TextInputField implements AlertListener, TimerListener {
	// Zoomniveau per cijfertoets 1-6 als de kaart geen lat/lon-weergave gebruikt
	private int[] projectedZoomPresets = new int[] {-2, -1, 0, 1, 8, 9};
	// Zoomniveau per cijfertoets 1-6 bij lat/lon-weergave
	private int[] latLonZoomPresets = new int[] {0, 1, 3, 5, 7, 9};
	// Wordt de kaart geladen (logo tonen)?
	private boolean mapLoading;
	// Getoond adres
	private Address shownAddress;
	// Adres van het huidige bericht
	private Address messageRoute;
	// Tekst van het huidige bericht
	private String messageText;
	// Tijdstip waarop het bericht verdwijnt
	private int messageExpiry;
	// Lock voor de berichtgegevens
	private Object messageLock;
	// Positie van het getoonde adres
	private Coordinate currentTarget;
	// Dialoog met de details van een adres
	private Dialog routeDialog;
	// Adres waarvan de details getoond worden
	private Address pendingRoute;
	// Tijdstip van de laatste schermopbouw
	private int frameTime;
	// Tijdstip waarop een vertraagde redraw gepland staat
	private int redrawAt;
	// Staat er een vertraagde redraw gepland?
	private boolean redrawDelayed;
	// Submenu voor de kaartsoort
	private Menu mapTypeMenu;
	// Punten uit het profiel op de kaart tonen?
	public boolean showPoints = true;
	// Laag van de navigator tonen?
	private boolean showNavLayer = true;
	// Kan de cursor verplaatst worden?
	private boolean cursorEnabled = true;
	// Knipperen de markeringen?
	private boolean animating;
	// Fase van het knipperen
	private int animFrame;
	// Volgt de kaart een GPS-positie?
	private boolean trackingActive;
	// Volg de eigen positie
	private boolean trackingOwnPosition;
	// Volg de positie van de ander
	private boolean trackingOtherPosition;
	// Moet de kaart bij de volgende positie geforceerd verschuiven?
	private boolean trackingArmed;
	// Is er een nieuwe eigen positie te volgen?
	private boolean trackingPending;
	// Kan het cursorpunt aan de route-editor worden doorgegeven?
	public boolean sharePending;
	// Kaart herladen bij het verlaten van het scherm
	private boolean reloadOnHide;
	private Navigator navigator;
	// Tracking & Tracing actief?
	private boolean trackingMode = false;
	// Laatst verwerkte volgnummer van de positie van de ander
	private int lastOtherSeq;
	// Kompas voor de richting naar de ander
	private NavSymbolRenderer compassWidget;
	public MapView mapView;
	// Keuze tussen de twee acties van toets 7 en 9
	private boolean stepMapTypes = true;
	// Tijdstip waarop de kaart het laatst naar een GPS-positie verschoof
	private int lastTrackTime;
	// Adres uit het profielresultaat
	private Address searchResult;
	// Positie van dat adres
	private Coordinate searchResultPoint;
	// Statustekst tijdens het laden
	private String statusText;
	// Wordt er een bericht getoond?
	private boolean messageActive;
	// Is de cursorpositie bewaard?
	private boolean cursorSaved;
	// Bewaarde cursorpositie
	private int lastCursorX;
	private int lastCursorY;
	// Cursorpositie op het scherm
	private int cursorX;
	private int cursorY;
	// Volgen gepauzeerd totdat de kaart geladen is
	private boolean followPaused;
	// Aanraking op de zoombalk (1), naast de balk (-1) of geen (0)
	private int dragState;
	// Is de zoombalk open?
	private boolean zoomBarOpen;
	// Aantal zichtbare regels van de zoombalk
	private int visibleRows;
	// Hoogte van een regel in de zoombalk
	private int rowHeight;
	// Breedte van de zoombalk
	private int sliderWidth;
	// X-coördinaat van de linkerkant van de zoombalk
	private int sliderX;
	// X-coördinaat van de rechterkant van het zoompaneel
	private int sliderRight;
	// Y-coördinaat van de bovenkant van de zoombalk
	private int sliderTop;
	// Bovenste zichtbare zoomniveau
	private int sliderScroll;
	// Gekozen zoomniveau
	private int sliderSelected;

	public NavigationScreen() {
		mapLoading = false;

		menu = new Menu(50, this);
		menu.add(new MenuItem(53));
		menu.add(new MenuItem(51, 64));
		menu.add(new MenuItem(268, 64));
		menu.add(new MenuItem(269, 64));
		menu.add(new MenuItem(570));
		Menu sub = new Menu(571);
		sub.setFlag(1, true);
		sub.add(new MenuItem(621, 32769));
		sub.add(new MenuItem(622, 32769));
		sub.add(new MenuItem(623, 32769));
		sub.add(new MenuItem(624, 32769));
		menu.add(new MenuItem(sub));

		mapTypeMenu = new Menu(55, this);
		mapTypeMenu.add(new MenuItem(280, 2));
		mapTypeMenu.add(new MenuItem(281, 34));
		mapTypeMenu.add(new MenuItem(282, 2));
		mapTypeMenu.add(new MenuItem(283, 2));
		mapTypeMenu.add(new MenuItem(284, 2));
		mapTypeMenu.add(new MenuItem(285, 2));
		menu.add(new MenuItem(55, 64));

		if (DeviceInfo.initialized) {
			Menu trackingMenu = new Menu("Tracking & Tracing");
			trackingMenu.add(new MenuItem(910, -1, "Toon mijn positie", 0));
			trackingMenu.add(new MenuItem(911, -1, "Toon zijn positie", 0));
			trackingMenu.add(new MenuItem(912, -1, "Toon allebei", 0));
			menu.add(new MenuItem(trackingMenu));
		}

		menu.add(new MenuItem(572));
		menu.add(new MenuItem(1));

		navigator = Navigator.getInstance();
		// mapView must be set before centerCursor, which uses it through
		// moveCursorOffMarker.
		mapView = MapView.getInstance();
		mapView.setListener(this);
		centerCursor();
		updateSoftkeys();
		frameTime = Util.currentMillis();
		// This one-second timer drives blinking, following, message expiry and delayed redraws
		// through onTimer.
		ThrottledTimerTask.scheduleRepeating(this, 1000, 1000);
		readOnly = true;
	}

	// Sluit de zoombalk zonder het zoomniveau te wijzigen
	private boolean closeZoomBar() {
		if (!zoomBarOpen) {
			return false;
		}

		setZoomBarOpen(false);
		return true;
	}

	// Verschuif de cursor als deze op de markering van het getoonde adres valt
	private void moveCursorOffMarker() {
		if (currentTarget != null && mapView.isLoaded()) {
			boolean r = mapView.usesLatLon();
			int cx = mapView.toScreenX(currentTarget.getX(r));
			int cy = mapView.toScreenY(currentTarget.getY(r));
			if (Math.abs(cx - cursorX) < GuiResources.pickRadius && Math.abs(cy - cursorY) < GuiResources.pickRadius) {
				cursorY += 2 * GuiResources.pickRadius;
			}
		}
	}
	
	// Verschuif de kaart als het punt bij of buiten de schermrand ligt
	private boolean scrollToPoint(int x, int y, boolean force) {
		int cx = mapView.toScreenX(x);
		int cy = mapView.toScreenY(y);
		int screenMoveX = edgeDirectionX(cx);
		int screenMoveY = edgeDirectionY(cy);

		if ((screenMoveX != 0) || (screenMoveY != 0)) {
			// The map only jumps when forced and not already scrolling. Otherwise it scrolls
			// toward the point, unless the point is more than a screen away, in which case it is
			// centred.
			boolean forced = force && !mapView.isScrolling();

			if (!forced && !isOffScreen(cx, cy)) {
				mapView.scrollToward(x, y, screenMoveX, -screenMoveY);
			} else {
				mapView.centerOn(x, y, forced);
			}

			return true;
		}

		return false;
	}

	// Zet de cursor op het punt, of laad de kaart opnieuw als dat nodig is
	private void moveCursorOrLoad(int x, int y, int zoom, int type) {
		int cx = mapView.toScreenX(x);
		int cy = mapView.toScreenY(y);
		// The map is reloaded when the point lies in the edge zone or the zoom or map type
		// changes. The cursor is saved first, so onMapLoaded can put it back in the centre if the
		// user did not move it in between.
		if (isOutsideEdge(cx, cy) || mapView.getMapType() != type || mapView.getZoom() != zoom) {
			saveCursorPos();
			mapView.load(x, y, zoom, type, 2);
		} else {
			cursorX = cx;
			cursorY = cy;
			moveCursorOffMarker();
			requestRepaint();
		}
	}

	// Pauzeer het volgen tot de kaart geladen is
	private void pauseFollowing() {
		followPaused = true;
	}

	protected final void onKey(int action) {
		// 3 and 6 are the left and right softkeys while the zoom bar is open (see updateSoftkeys).
		// 21 is the right softkey while loading, and 11 is the left one otherwise.
		switch (action) {
			case 3:
				closeZoomBar();
				return;
			case 5:
			case 21:
				mapView.cancelLoading();
				break;
			case 6:
				applyZoomBar();
				return;
			case 11:
				showMenu();
				return;
			default:
				break;
		}
	}

	// Toon de details van het adres in het bericht
	private void showDetails() {
		if (!messageActive) {
			return;
		}

		pendingRoute = messageRoute;
		if (pendingRoute == null || pendingRoute.details == null || pendingRoute.details.length() == 0) {
			return;
		}

		routeDialog = Dialog.create(pendingRoute.details, pendingRoute.getTitle(), 2059, this);
	}
	
	// Zet de cursor in het midden van het scherm
	private void centerCursor() {
		cursorX = getScreenWidth() / 2;
		cursorY = getScreenHeight() / 2;
		moveCursorOffMarker();
	}

	public final void handleCommand(MenuItem i) {
		switch (i.id) {
			case 1:
				GameController.popScreen();
			break;
			case 51:
				GameController.openScreen(0, 1);
			break;
			case 53:
				if (navigator.hasDestination() && !navigator.running) {
					GameController.startNavigation();
				}
			break;
			case 54:
				setTrackingOwn(!trackingOwnPosition);
				break;
			case 55:
				mapTypeMenu.show();
				break;
			case 61:
				setTrackingOther(!trackingOtherPosition);
				break;
			case 268:
				GameController.resumeNavigation();
			break;
			case 269:
			    GameController.getRouteEditor().show();
			break;

			// Kaartsoort kiezen
			case 280:
				mapView.setMapType(8);
			break;
			case 281:
				mapView.setMapType(5);
			break;
			case 282:
				mapView.setMapType(0);
			break;
			case 283:
				mapView.setMapType(4);
			break;
			case 284:
				mapView.setMapType(2);
			break;
			case 285:
				mapView.setMapType(6);
			break;

			case 570:
				toggleZoomBar();
			break;
			case 572:
				GameController.showPage(211);
			break;

			// Instellingen
			case 621:
				Settings.longLabels = i.checked;
				Settings.save();
			break;
			case 622:
				Settings.smoothScroll = i.checked;
				Settings.save();
			break;
			case 623:
				Settings.showZoomHelp = i.checked;
				Settings.save();
			break;
			case 624:
				Settings.animateMarkers = i.checked;
				Settings.save();
				updateBlinking();
				break;

			// Tracking & Tracing
			case 910:
				setTrackingMode(true, 0);
				break;
			case 911:
				setTrackingMode(true, 1);
				break;
			case 912:
				setTrackingMode(true, 2);
				break;
		}
	}

	// Zoek adressen rond het cursorpunt
	private void searchNearCursor() {
		searchResultPoint = null;
		searchResult = null;
		statusText = Strings.get(625);
		requestRepaint();
		GeoPoint point = getCursorPoint();
		Profile.getInstance().findNear(point.getLatitude(), point.getLongitude(), 91);
	}

	// Geef het cursorpunt door aan de route-editor
	private boolean openEditor() {
		if (!sharePending) {
			return false;
		}

		GameController.getRouteEditor().addPoint(getCursorPoint());
		return true;
	}

	// Sluit de zoombalk en pas het gekozen zoomniveau toe
	private boolean applyZoomBar() {
		if (!zoomBarOpen) {
			return false;
		}

		setZoomBarOpen(false);
		if (sliderSelected != mapView.getZoom()) {
			// The cursor is saved before zooming so it can be put back in the centre after the
			// reload.
			saveCursorPos();
			mapView.setZoom(sliderSelected, getCursorX(), getCursorY());
		}

		return true;
	}

	// Kaart geladen: volgen weer toestaan
	private void resumeFollowing() {
		lastTrackTime = Util.currentMillis();
		followPaused = false;
	}

	// Teken een cirkel op een kaartpositie
	private void drawTarget(Graphics g, Coordinate p, int color) {
		if (!mapView.isLoaded() || p == null) {
			return;
		}

		boolean r = mapView.usesLatLon();
		int targetX = mapView.toScreenX(p.getX(r));
		int targetY = mapView.toScreenY(p.getY(r));
		drawCircle(g, targetX, targetY, color);
	}

	// Teken een GPS-positie met haar richting
	private void drawMarker(Graphics g, GpsData pos, int color) {
		// This turns the heading into the angle drawArrowMarker expects. Example: heading 0 gives
		// 9000, and heading 9000 gives 0.
		int trueAzimuth = -pos.heading + 9000;
		boolean r = mapView.usesLatLon();
		int cx = mapView.toScreenX(pos.position.getX(r));
		int cy = mapView.toScreenY(pos.position.getY(r));
		Geometry.drawArrowMarker(g, cx, cy, trueAzimuth, color);
	}

	// Teken de cursor
	private void drawCursor(Graphics g) {
		if (!cursorEnabled) {
			return;
		}

		Image image = GuiResources.getSplashImage();
		if (image == null) {
			return;
		}

		g.drawImage(image, cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER);
	}

	// Teken een cirkel om een middelpunt
	private void drawCircle(Graphics g, int x, int y, int color) {
		// Animatiefase bepaalt of de cirkel zichtbaar is
		if (animFrame < 2) {
			// Frames 0 and 1 draw the circle and frame 2 skips it. With animation off animFrame
			// stays 0, so circles are always drawn.
			g.setColor(color);
			g.fillArc(x - 5, y - 5, 9, 9, 0, 360);
			// Omtrek
			g.setColor(0);
			g.drawArc(x - 5, y - 5, 9, 9, 0, 360);
		}
	}

	// Eigen positie weergeven
	private void drawOwnPosition(Graphics g) {
		if (!Settings.gpsEnabled) {
			return;
		}

		GpsData pos = Gps.getInstance().getOwnPosition();
		if (pos != null) {
			drawMarker(g, pos, 0xff);
		}
	}

	// Positie van de ander weergeven
	private void drawOtherPosition(Graphics g) {
		if (!trackingMode && !trackingOtherPosition)
			return;

		GpsData pos = Gps.getInstance().getOtherPosition();
		if (pos != null) {
			drawMarker(g, pos, 0xff0000);
		}
	}

	// Tekst van de kaart linksboven weergeven
	private void drawCaption(Graphics g) {
		String cpText = mapView.getCaption();
		if (cpText == null) {
			return;
		}

		TextFont style = GuiResources.getStyle(23);
		int h = style.getHeight() + 2;
		int w = style.stringWidth(cpText) + 2;
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		g.setColor(0x000000);
		style.drawString(g, cpText, 1, 1, Graphics.LEFT | Graphics.TOP);
	}
	
	// Punten uit het profiel weergeven
	private void drawPoints(Graphics g) {
		if (!mapView.isLoaded() || !showPoints) {
			return;
		}

		Coordinate[] selection = Profile.getInstance().getPoints();
		if (selection == null) {
			return;
		}

		// Alleen punten binnen het scherm tekenen
		int width = getScreenWidth();
		int height = getScreenHeight();
		boolean r = mapView.usesLatLon();
		for (int i = 0; i < selection.length; i++) {
			int cx = mapView.toScreenX(selection[i].getX(r));
			int cy = mapView.toScreenY(selection[i].getY(r));
			if (cx >= 0 && cx <= width && cy >= 0 && cy <= height) {
				drawCircle(g, cx, cy, 0xff);
			}
		}
	}

	// Laag van de navigator weergeven
	private void drawNavLayer(Graphics g) {
		if (!navigator.hasRoute() || !showNavLayer) {
			return;
		}

		navigator.route.draw(g, mapView);
	}

	// Schaalbalk rechtsonder (of linksonder bij grote layout)
	private void drawScaleBar(Graphics g) {
		int[] mult = new int[] {1, 2, 3, 5};
		int[] diff = new int[] {5, 4, 3, 5};
		if (mapView.usesLatLon()) {
			return;
		}

		// rightAction is 0 only when the zoom bar is closed and no map is loading (see
		// updateSoftkeys), so the bar shows only then.
		if (rightAction != 0) {
			return;
		}

		// Afstand die 40 pixels beslaan, in tientallen
		int wave = mapView.pixelsToMeters(40) / 10;
		if (wave < 1) {
			return;
		}

		// Zoek de grootste ronde lengte 1, 2, 3 of 5 maal een macht van tien die past
		int mrec = 0;
		int arec = 1;
		while (true) {
			int next;
			int nextFactor;
			if (mrec + 1 >= mult.length) {
				next = 0;
				nextFactor = 10 * arec;
			} else {
				next = mrec + 1;
				nextFactor = arec;
			}

			if (mult[next] * nextFactor > wave) {
				break;
			}

			mrec = next;
			arec = nextFactor;
		}

		// Afmetingen van de balk en het aantal segmenten
		int wait = mult[mrec] * arec;
		// dl is the pixel length of the chosen round value, and deo is that length cut down to a
		// multiple of the segment count. Example: 50 * 40 / 73 = 27 px, and with 5 segments deo is
		// 25, so each segment (pos) is 5 px.
		int dl = wait * 40 / wave;
		int mod = diff[mrec];
		int deo = dl - (dl % mod);
		// With an even segment count the bar is one pixel longer. pos stays deo / mod because
		// integer division drops the extra pixel.
		if (mod % 2 == 0) {
			deo ++;
		}

		int pos = deo / mod;

		String rlx = Util.formatDistanceMedium(wait * 10);
		TextFont style = GuiResources.getStyle(3);
		int mitsh = style.getHeight();
		int hn = style.stringWidth(rlx);
		int yj = mitsh - style.getDescent();
		int width = deo + 2;
		int er = yj + 7;
		if (hn + 2 > width) {
			width = hn + 2;
		}

		int xPos = getScreenWidth() - width;
		int cz = getScreenHeight() - er;
		if (DeviceInfo.useLargeLayout) {
			xPos = 0;
		}

		g.setColor(0xffffff);
		g.fillRect(xPos, cz, width, er);
		g.setColor(0x000000);
		g.fillRect(xPos + (width - deo) / 2, cz + er - 5, deo, 4);
		g.setColor(0xffffff);
		// Wis elk tweede segment
		for (int j = 1; j < mod; j += 2) {
			g.fillRect(xPos + (width - deo) / 2 + j * pos, cz + er - 4, pos, 2);
		}

		style.drawString(g, rlx, xPos + (width - hn) / 2, cz + 1, Graphics.LEFT | Graphics.TOP);
	}

	// Toon het actieve bericht
	private boolean drawMessage(Graphics g) {
		if (!messageActive) {
			return false;
		}

		drawLabel(g, messageText, null, TextInputField.focusColor, TextInputField.schemeTextColor, 23, 2, false);
		return true;
	}

	// Teken een kompas met richting en afstand naar de ander
	private void drawCompass(Graphics g) {
		if (!trackingMode || messageActive) {
			return;
		}

		Gps device = Gps.getInstance();
		GpsData ref = device.getOwnPosition();
		GpsData an = device.getOtherPosition();
		boolean allMode = (ref != null) && (an != null);
		TextFont textStyle = GuiResources.getStyle(22);
		int mtsh = textStyle.getHeight();
		// The box is a square with the smaller of a quarter of the width or height as its side.
		// Example: 240 by 320 gives 60, and the arrow radius is 60 / 2 - 4 = 26.
		int diff = contentWidth / 4;
		int ze = contentHeight / 4;
		// Vierkant
		if (diff > ze) {
			diff = ze;
		} else {
			ze = diff;
		}

		// Ruimte voor de tekst
		ze += mtsh;
		int xPos = contentX + contentWidth - diff;
		int cz = contentY;
		g.setColor(0xffffff);
		g.fillRect(xPos, cz, diff, ze);
		g.setColor(0x000000);
		g.drawRect(xPos, cz, diff, ze);

		if (compassWidget == null) {
			compassWidget = new NavSymbolRenderer();
		}

		if (allMode) {
			int azimuth = Navigator.bearing(ref.position, an.position, ref.heading);
			int distance = (int)Navigator.distance(ref.position, an.position);
			int cx = xPos + diff / 2;
			int cy = cz + diff / 2;
			int rek = diff / 2 - 4;
			compassWidget.drawPointer(g, false, azimuth, cx, cy, rek, 0);

			String s = Util.formatDistanceLong(distance);
			g.setColor(0x000000);
			textStyle.drawString(g, s, xPos + diff / 2, cz + ze - 1, Graphics.HCENTER | Graphics.BOTTOM);
		} else {
				// Geen twee posities: rood kruis
				g.setColor(0xff0000);
				g.drawLine(xPos, cz, xPos + diff, cz + ze);
				g.drawLine(xPos + diff, cz, xPos, cz + ze);
			}
	}

	// Namen van beide deelnemers linksboven, rood zolang er geen positie is
	private void drawTrackingInfo(Graphics g) {
		if (!trackingMode || messageActive) {
			return;
		}

		Gps device = Gps.getInstance();
		String ownText = Settings.ownName;
		String otherText = Settings.otherName;
		TextFont textStyle = GuiResources.getStyle(23);
		int ownWidth = textStyle.stringWidth(ownText);
		int otherWidth = textStyle.stringWidth(otherText);
		int width;
		if (ownWidth < otherWidth) {
			width = otherWidth;
		} else {
			width = ownWidth;
		}

		// Ruimte voor het icoon
		width += 28;
		int mtsh = textStyle.getHeight();
		int er = 2 * mtsh + 1;
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, er);
		g.setColor(0x000000);
		g.drawRect(0, 0, width, er);

		Geometry.drawArrowMarker(g, 10, 6, 0, 0xff);
		Geometry.drawArrowMarker(g, 10, 6 + mtsh, 0, 0xff0000);
		boolean combined = (device.sessionActive) && (device.current.isUsable());
		boolean positioned = (device.sessionActive) && (device.present);
		g.setColor(!combined ? 0xff0000 : 0x000000);
		textStyle.drawString(g, ownText, 24, 2, Graphics.LEFT | Graphics.TOP);
		g.setColor(!positioned ? 0xff0000 : 0x000000);
		textStyle.drawString(g, otherText, 24, 2 + mtsh, Graphics.LEFT | Graphics.TOP);
	}

	// Logo rechtsboven tijdens het laden
	private void drawLogo(Graphics g) {
		if (mapLoading && GuiResources.getImage8() != null) {
			g.drawImage(GuiResources.getImage8(), getScreenWidth(), 0, Graphics.RIGHT | Graphics.TOP);
		}
	}

	// Zoombalk aan de linkerkant
	private void drawZoomSlider(Graphics g) {
		if (!zoomBarOpen)
			return;

		TextFont style = GuiResources.getStyle(22);
		int th = style.getHeight();
		// Aantal regels en regelhoogte
		int min = 10;
		int avail = contentHeight - softkeyHeight;
		int ha = avail - 2 * th - 8;
		int sl = ha / min;
		if (sl < 3) {
			sl = 3;
			min = ha / sl;
		}

		int cin = 2 * sl;
		int olv = ha - (min * sl);
		int cin2 = olv / 2;
		String docb = Strings.get(614) + " (*)";
		String ddc = Strings.get(615) + " (#)";
		int cin4 = style.stringWidth("+99");
		int tsd = 2 * cin + cin4 + 2;
		int idv = style.stringWidth(docb) + th;
		if (tsd < idv) {
			tsd = idv;
		}

		idv = style.stringWidth(ddc) + th;
		if (tsd < idv) {
			tsd = idv;
		}

		int hds = tsd - cin - cin / 2 - 1;
		// Achtergrond vullen
		g.setColor(TextInputField.lineColorNormal);
		int splW = tsd;
		int splH = contentHeight;
		g.fillRect(0, 0, splW, splH);
		g.setColor(0x333399);

		style.drawString(g, docb, splW / 2, contentY + 1, Graphics.HCENTER | Graphics.TOP);
		style.drawString(g, ddc, splW / 2, contentY + avail - 1, Graphics.HCENTER | Graphics.BOTTOM);
		// Rand rechts van het paneel
		g.drawLine(splW, 0, splW, splH);
		g.setColor(0x111166);
		g.drawLine(splW + 1, 0, splW + 1, splH);
		int left = 1 + cin / 2;
		int splY2 = contentY + th + 4 + cin2;
		// Beperk het gekozen niveau tot -7..14
		if (sliderSelected < -7) {
			sliderSelected = -7;
		}

		if (sliderSelected > 14) {
			sliderSelected = 14;
		}

		int currSliderShown = sliderSelected;
		int currSliderPos = sliderScroll;

		// Houd het gekozen niveau zichtbaar
		if (currSliderShown > currSliderPos + min - 1) {
			currSliderPos = currSliderShown - min + 1;
		}

		if (currSliderShown < currSliderPos) {
			currSliderPos = currSliderShown;
		}

		// The window never starts after 14 - min + 1, so with 10 rows the top row is at most 5 and
		// row 14 stays the last one.
		if (currSliderPos > 14 - min + 1) {
			currSliderPos = 14 - min + 1;
		}

		if (currSliderPos < -7) {
			currSliderPos = -7;
		}

		sliderScroll = currSliderPos;
		// Bewaar de maten voor de aanraakbediening
		sliderX = left;
		sliderRight = splW;
		sliderTop = splY2;
		sliderWidth = cin;
		rowHeight = sl;
		visibleRows = min;
		for (int i = currSliderPos; i < currSliderPos + min; i++) {
			if (i == currSliderShown) {
				g.setColor(0x333399);
			} else if (i == mapView.getZoom()) {
				// Huidig zoomniveau
				g.setColor(0xefefff);
			} else {
				g.setColor(0xccccff);
			}

			g.fillRect(left + 1, splY2 + 2, cin - 2 + 1, sl - 4 + 1);
			// Lichte rand links en boven
			g.setColor(0xffffff);
			g.drawLine(left, splY2 + sl - 1, left, splY2 + 1);
			g.drawLine(left + cin, splY2 + 1, left, splY2 + 1);

			// Donkere rand rechts en onder
			g.setColor(0x000000);
			g.drawLine(left + cin, splY2 + 2, left + cin, splY2 + sl - 1);
			g.drawLine(left + 1, splY2 + sl - 1, left + cin, splY2 + sl - 1);

			// Nummer van het gekozen niveau
			if (i == currSliderShown) {
				g.setColor(0x333399);
				style.drawString(g, "" + i, splW - hds / 2, splY2 + sl / 2 - th / 2, Graphics.HCENTER | Graphics.TOP);
			}

			splY2 += sl;
		}
	}

	// Resultaat van de adreszoekactie in het profiel
	public final void onProfileResult() {
		statusText = null;
		Profile p = Profile.getInstance();
		if (p.errorCode != 0) {
			searchResultPoint = null;
			searchResult = null;
			Dialog.createInfo(HttpClient.getFailureText(p.errorCode, p.errorDetail));
		} else {
			searchResult = (p.result == null) ? null : new Address(p.result);
			searchResultPoint = (searchResult == null) ? null : new Coordinate(searchResult.location);
			showLabel(searchResult);
		}

		updateBlinking();
	}

	// Kaartcoördinaten onder de cursor
	private GeoPoint getCursorPoint() {
		int rx = getCursorX();
		int ry = getCursorY();
		Coordinate mch = new Coordinate();
		if (mapView.usesLatLon()) {
			mch.setLatLon(rx, ry);
		} else {
			mch.setProjected(rx, ry);
		}

		return mch;
	}

	private int getCursorX() {
		return mapView.toMapX(cursorX);
	}

	private int getCursorY() {
		return mapView.toMapY(cursorY);
	}

	// Centreer de cursor als deze sinds het bewaren niet is verplaatst
	private void centerCursorIfUnmoved() {
		if (cursorSaved) {
			cursorSaved = false;
			// A cursor the user moved during the load stays where it is. One left untouched
			// returns to the screen centre.
			if (lastCursorX == cursorX && lastCursorY == cursorY) {
				centerCursor();
			}
		}
	}

	protected final void onShow() {
		if (Settings.gpsEnabled) {
			Gps.getInstance().resume();
		}
	}

	// Verwijder het actieve bericht
	private void clearMessage() {
		if (!messageActive) {
			return;
		}

		synchronized (messageLock) {
			messageActive = false;
			mapView.clearSelection();
			requestRepaint();
		}
	}

	// Ligt het schermpunt binnen bereik van de markering?
	private boolean isNearTarget(int x, int y, Coordinate point) {
		if (!mapView.isLoaded() || point == null) {
			return false;
		}

		boolean r = mapView.usesLatLon();
		int cx = mapView.toScreenX(point.getX(r));
		int cy = mapView.toScreenY(point.getY(r));
		if (x < cx - GuiResources.pickRadius || x > cx + GuiResources.pickRadius || y < cy - GuiResources.pickRadius || y > cy + GuiResources.pickRadius) {
			return false;
		}

		return true;
	}

	// Dichtstbijzijnde profielpunt binnen bereik
	private Address findNearestPoint(int x, int y) {
		if (!showPoints) {
			return null;
		}

		Coordinate[] selection = Profile.getInstance().getPoints();
		if (selection == null) {
			return null;
		}

		boolean r = mapView.usesLatLon();
		int rek = -1;
		int found = -1;
		for (int i = 0; i < selection.length; i++) {
			int cx = mapView.toScreenX(selection[i].getX(r));
			int cy = mapView.toScreenY(selection[i].getY(r));
			int difx = cx - x;
			int cdeo = cy - y;
			// Points far away on screen are left out before squaring. The ones that remain are
			// compared by squared distance, so no root is needed.
			if (Math.abs(difx) >= 100 || Math.abs(cdeo) >= 100) {
				continue;
			}

			int khd = difx * difx + cdeo * cdeo;
			if (rek < 0 || khd < rek) {
				rek = khd;
				found = i;
			}
		}

		// Only the nearest point within a pickRadius radius counts. Example: pickRadius 16 accepts
		// squared distances up to 256. addresses[i] must belong to getPoints()[i].
		if (rek >= 0 && rek <= GuiResources.pickRadius * GuiResources.pickRadius) {
			return Profile.getInstance().addresses[found];
		}

		return null;
	}

	// Ligt het punt meer dan een schermbreedte of -hoogte buiten beeld?
	private boolean isOffScreen(int cx, int cy) {
		// Example: width 240 counts x below -240 or above 480 as off screen.
		if (cx < -getScreenWidth() || cx > 2 * getScreenWidth() || cy < -getScreenHeight() || cy > 2 * getScreenHeight()) {
			return true;
		}

		return false;
	}

	// Ligt het punt in de randzone of erbuiten?
	private boolean isOutsideEdge(int cx, int cy) {
		if (edgeDirectionX(cx) == 0 && edgeDirectionY(cy) == 0) {
			return false;
		}

		return true;
	}

	// Horizontale richting naar de schermrand: -1, 0 of 1
	private int edgeDirectionX(int cx) {
		// The edge zone is GuiResources.scaledPadding wide. Example: width 240 and scaledPadding 20 give
		// -1 below 20, 1 above 220, and 0 for 20 to 220 inclusive.
		if (cx < GuiResources.scaledPadding) {
			return -1;
		} else if (cx > getScreenWidth() - GuiResources.scaledPadding) {
			return 1;
		}

		return 0;
	}

	// Verticale richting naar de schermrand: -1, 0 of 1
	private int edgeDirectionY(int cy) {
		if (cy < GuiResources.scaledPadding) {
			return -1;
		} else if (cy > getScreenHeight() - GuiResources.scaledPadding) {
			return 1;
		}

		return 0;
	}

	// Laden van de kaart afgerond
	public final void onMapLoaded() {
		mapLoading = false;
		statusText = null;
		if (messageText != null) {
			clearMessage();
		}

		centerCursorIfUnmoved();
		updateSoftkeys();
		requestRepaint();
		// On a failed load following stays paused. Without an earlier map the screen closes before
		// the error shows.
		if (!mapView.isLoaded()) {
			pauseFollowing();
			if (!mapView.hasPreviousMap()) {
				GameController.popScreen();
			}

			Dialog.createInfo(Strings.get(203) + ":\n\n" + mapView.getError());
		} else {
			// Stamping lastTrackTime makes the next following move wait a full interval after a
			// load.
			resumeFollowing();
		}
	}

	// Voortgang van het laden
	public final void onLoadProgress(int type, int loaded, int total) {
		if (type == 3) {
			statusText = Strings.get(58);
		} else {
			int percent = 0;
			// This guards against a zero total. Example: 3 of 12 gives 25%.
			if (total > 0) {
				percent = loaded * 100 / total;
			}

			statusText = Strings.get(59) + " (" + percent + "%)";
		}

		requestRepaint();
	}

	// Laden van de kaart begonnen
	public final void onLoadStarted(int type) {
		mapLoading = true;
		closeZoomBar();

		if (type == 3) {
			statusText = Strings.get(58);
		} else {
			statusText = Strings.get(59);
		}

		updateSoftkeys();
		requestRepaint();
		// Following pauses until onMapLoaded has run.
		pauseFollowing();
	}

	protected final void onKeyPressed(int keyCode, boolean repeat) {
		int keyIndex = 0;
		switch (getKeyCategory(keyCode)) {
			case 1:
				// While the zoom bar is open, up and right step to a lower level and left and down
				// to a higher one. Otherwise they move the cursor.
				if (!moveZoomDown()) {
					nudgeCursor(0, -1);
				}
			break;
			case 2:
				if (!moveZoomUp()) {
					nudgeCursor(-1, 0);
				}
			break;
			case 5:
				if (!moveZoomDown()) {
					nudgeCursor(1, 0);
				}
			break;
			case 6:
				if (!moveZoomUp()) {
					nudgeCursor(0, 1);
				}
			break;
			case 8:
				if (repeat) {
					return;
				}

				// The fire key first applies and closes the zoom bar. Failing that, it passes the
				// point to the route editor, and otherwise it searches around the cursor.
				if (!applyZoomBar()) {
					if (!openEditor()) {
						searchNearCursor();
					}
				}
				return;
		}

		// Movement keys act on repeats too. Everything below this line ignores repeats.
		if (repeat) {
			return;
		}

		if (keyCode == DeviceInfo.sendKey) {
			showDetails();
		}

		if (!isCharacterKey(keyCode)) {
			return;
		}

		switch (MessageCanvas.toNumericKey(keyCode)) {
			case '#':
				zoomAroundCursor(1);
				return;
			case '*':
				zoomAroundCursor(-1);
				return;
			case '0':
				invokeCommand(53);
				return;
			case '1':
				break;
			// Cijfers 2-6 tellen door naar hun index
			case '6':
				keyIndex++;
			case '5':
				keyIndex++;
			case '4':
				keyIndex++;
			case '3':
				keyIndex++;
			case '2':
				keyIndex++;
				break;
			case '7':
				if (stepMapTypes) {
					mapView.previousMapType();
					return;
				}
				mapView.previousMap();
				return;
			case '9':
				if (stepMapTypes) {
					mapView.nextMapType();
					return;
				}
				mapView.nextMap();
				return;
			default:
				return;
		}

		// keyIndex is 0 for '1' up to 5 for '6', which matches the six entries of both preset
		// arrays. Example: '4' gives index 3, so zoom 1, or zoom 5 with lat/lon.
		zoomToPreset(keyIndex);
	}

	public final void onDialogResult(Dialog dialog, int cmd) {
		if (dialog == routeDialog) {
			if (cmd == 19) {
				GameController.getRouteEditor().addAddress(pendingRoute);
			}

			return;
		}
	}

	// Verplaats de cursor een stap in de gegeven richting
	private void nudgeCursor(int dx, int dy) {
		int tx = cursorX + GuiResources.pickRadius * dx;
		int ty = cursorY + GuiResources.pickRadius * dy;
		dragCursor(tx, ty, true);
	}

	// Volgend zoomniveau in de zoombalk
	private boolean moveZoomUp() {
		if (!zoomBarOpen)
			return false;

		if (sliderSelected < 14) {
			sliderSelected++;
			requestRepaint();
		}

		return true;
	}

	// Nieuwe GPS-positie ontvangen
	public final void onPositionChanged(boolean move) {
		// OR-ing keeps a pending move when a later call passes false.
		trackingPending |= move;
		scheduleRepaint(1000);
	}

	protected final void paintContent(Graphics g) {
		// frameTime is set before and after painting. scheduleRepaint measures its delay from the
		// end of the last paint.
		frameTime = Util.currentMillis();
		updateLabels();
		layoutFullScreen();
		if (!zoomBarOpen || needsRepaint) {
			mapView.draw(g);
			drawNavLayer(g);
			drawPoints(g);
			drawTarget(g, currentTarget, 0xffffff);
			drawTarget(g, searchResultPoint, 0xff00ff);
			drawCaption(g);
			drawOwnPosition(g);
			drawOtherPosition(g);

			if (statusText != null) {
				drawText(g, statusText);
			} else {
				drawMessage(g);
			}

			drawLogo(g);
			drawTrackingInfo(g);
			drawCompass(g);
			drawScaleBar(g);
			drawCursor(g);
		}

		drawZoomSlider(g);
		drawSoftkeys(g);
		frameTime = Util.currentMillis();
		// A full paint has just happened, so any delayed redraw that is still planned is dropped.
		redrawDelayed = false;
	}

	// Bewaar de cursorpositie
	private void saveCursorPos() {
		lastCursorX = cursorX;
		lastCursorY = cursorY;
		cursorSaved = true;
	}

	// Vorig zoomniveau in de zoombalk
	private boolean moveZoomDown() {
		if (!zoomBarOpen)
			return false;

		if (sliderSelected > -7) {
			sliderSelected--;
			requestRepaint();
		}

		return true;
	}

	protected final void onCursorMoved(int rotation) {
		if (!zoomBarOpen)
			return;

		if (rotation > 0)
			moveZoomUp();
		else if (rotation < 0)
			moveZoomDown();
	}

	protected final void onContentPressed(int x, int y) {
		if (zoomBarOpen) {
			dragState = 0;
			if (x >= sliderX && x <= sliderX + sliderWidth) {
				if (y < sliderTop) {
					startScroll(-1);
					return;
				}

				if (y > sliderTop + visibleRows * rowHeight) {
					startScroll(1);
					return;
				}

				startScroll(0);
				// Welke regel is aangeraakt?
				int row = y - sliderTop;
				for (int i = 0; i < visibleRows; i++) {
					// The <= test lets a boundary pixel match the upper row, which is checked
					// first.
					if (row >= i * rowHeight && row <= (i + 1) * rowHeight) {
						sliderSelected = sliderScroll + i;
						dragState = 1;
						requestRepaint();
						break;
					}
				}
			} else if (x > sliderRight) {
				// A touch right of the panel makes the release close the bar without zooming. A
				// touch inside the panel but outside the slider column leaves dragState at 0, so
				// the release does nothing.
				dragState = -1;
			}

			return;
		}

		dragCursor(x, y, false);
	}

	protected final void onClick(int x, int y) {
		if (zoomBarOpen) {
			if (dragState > 0) {
				applyZoomBar();
			}

			if (dragState < 0) {
				setZoomBarOpen(false);
				return;
			}
		} else {
			dragCursor(x, y, true);
		}
	}

	public final void onDataChanged() {
		// The reload waits until onHide, when the screen is left.
		reloadOnHide = true;
		sharePending = false;
	}

	// Plan een redraw op zijn vroegst offset ms na de vorige schermopbouw
	private void scheduleRepaint(int offset) {
		// All time comparisons here subtract first, so they stay correct if the int clock wraps.
		// Example: frameTime 10000, offset 1000, now 10400 gives a redraw at 11000. At 11200 the
		// time has already passed, so the repaint happens at once.
		int cmu = Util.currentMillis();
		int mufv = frameTime + offset;
		if (mufv - cmu > 0) {
			// Only an earlier time replaces a redraw that is already planned, so repeated calls
			// never push a redraw later.
			if (!redrawDelayed || mufv - redrawAt < 0) {
				redrawAt = mufv;
				redrawDelayed = true;
			}
		} else {
			redrawDelayed = false;
		}

		if (!redrawDelayed) {
			requestRepaint();
		}
	}

	// Toon een adres, eventueel met de kaart erop gecentreerd
	public final void showAddress(Address point, boolean newDest, int q) {
		shownAddress = point;
		currentTarget = (point == null) ? null : new Coordinate(shownAddress.location);
		showLabel(shownAddress);
		updateBlinking();
		if (newDest) {
			moveToPointDefault(currentTarget, q);
		}
	}

	// Ga naar een punt met de gegeven schaal en kaartsoort
	public final void moveToPoint(GeoPoint point, int q, int type) {
		// point must not be null. An invalid point forces map type 8.
		if (!point.isValid()) {
			type = 8;
		}

		Coordinate ray = new Coordinate(point);
		boolean r = MapView.isLatLonType(type);
		int cx = ray.getX(r);
		int cy = ray.getY(r);
		int zoom = mapView.zoomForScale(q, type);
		// Nothing happens if the map already shows the point at this zoom and map type.
		if (mapView.isShowing(cx, cy, zoom, type)) {
			return;
		}

		moveCursorOrLoad(cx, cy, zoom, type);
	}

	// Ga naar een punt met de huidige kaartsoort
	private void moveToPointDefault(GeoPoint first, int q) {
		moveToPoint(first, q, mapView.getMapType());
	}

	// Toon het gebied tussen twee punten
	public final void zoomToBounds(GeoPoint first, GeoPoint last) {
		if (last == null) {
			// A single point is shown at scale 1001.
			moveToPointDefault(first, 1001);
			return;
		}

		Coordinate pt = new Coordinate(first);
		Coordinate ty = new Coordinate(last);
		int cx = pt.getX(true);
		int cy = pt.getY(true);
		int dx = ty.getX(true);
		int dy = ty.getY(true);
		if (mapView.isShowingBounds(cx, cy, dx, dy, 8)) {
			return;
		}

		mapView.loadBounds(cx, cy, dx, dy, 0, 8, 1);
	}

	// Zet de cursor op het schermpunt en selecteer wat daar ligt; bij de rand verschuift de kaart
	private void dragCursor(int tx, int ty, boolean scrollAtEdge) {
		if (!cursorEnabled) {
			return;
		}

		int screenMoveX = edgeDirectionX(tx);
		int screenMoveY = edgeDirectionY(ty);
		if (screenMoveX == 0) {
			cursorX = tx;
		}

		if (screenMoveY == 0) {
			cursorY = ty;
		}

		// Only the variant with scrollAtEdge true scrolls. A press (false) just selects, and the cursor
		// keeps its old value on any axis that lies in the edge zone.
		if (((screenMoveX != 0) || (screenMoveY != 0)) && scrollAtEdge) {
			// Manual scrolling turns off both kinds of following, so the next GPS update does not
			// pull the map back.
			setTrackingOwn(false);
			setTrackingOther(false);
			// mapView takes the vertical step with the opposite sign to the screen direction.
			// scrollToPoint does the same.
			mapView.scroll(screenMoveX, -screenMoveY, Settings.smoothScroll);
			return;
		}

		// Selection order: the shown address, then the search result, then the nearest profile
		// point, then whatever the map itself has at the point.
		if (isNearTarget(tx, ty, currentTarget)) {
			showLabel(shownAddress);
		} else if (isNearTarget(tx, ty, searchResultPoint)) {
			showLabel(searchResult);
		} else {
			Address p = findNearestPoint(tx, ty);
			if (p != null) {
				showLabel(p);
			} else if (mapView.selectAt(tx, ty)) {
				showLabel(mapView.getSelected());
			}
		}

		requestRepaint();
	}

	// Volg de eigen positie (alleen met GPS)
	public final void setTrackingOwn(boolean value) {
		// Without GPS own following stays off. Turning it on still ends following of the other,
		// since the two never run together.
		trackingOwnPosition = value & Settings.gpsEnabled;
		if (value) {
			trackingOtherPosition = false;
		}

		updateTrackingFlags();
	}

	// Volg de positie van de ander
	private void setTrackingOther(boolean value) {
		trackingOtherPosition = value;
		if (value) {
			trackingOwnPosition = false;
		}

		updateTrackingFlags();
		updateBlinking();
	}

	public final void setShowPoints(boolean value) {
		showPoints = value;
		updateBlinking();
	}

	// Tracking & Tracing: 0 eigen positie, 1 positie van de ander, 2 allebei
	public final void setTrackingMode(boolean active, int trackingOption) {
		// -1 is treated as option 0. Turning the mode off only clears trackingMode and leaves the
		// following flags as they are.
		if (trackingOption == -1) {
			trackingOption = 0;
		}

		trackingMode = active;
		if (active) {
			switch (trackingOption) {
				case 2:
					fitTrackToView();
				break;
				case 0:
					setTrackingOwn(true);
				break;
				case 1:
					setTrackingOther(true);
				break;
			}
		}
	}

	protected final void onHide() {
		if (Settings.gpsEnabled) {
			Gps.getInstance().pause();
		}

		Feedback.setMode(-1);

		if (reloadOnHide) {
			reloadOnHide = false;
			mapView.reload();
		}

		updateTrackingFlags();
	}

	// Toon het gebied met beide posities
	private void fitTrackToView() {
		trackingOwnPosition = false;
		trackingOtherPosition = false;
		Gps device = Gps.getInstance();
		GpsData y = device.getOwnPosition();
		GpsData x = device.getOtherPosition();
		// If either position is missing, following is still off but the map does not move.
		if ((y == null) || (x == null)) {
			return;
		}

		// Latitude and longitude are sorted separately so the two points become the low and high
		// corners. Example: own (520, 50) and other (510, 60) give (510, 50) and (520, 60).
		int minx = y.position.getLatitude();
		int miny = y.position.getLongitude();
		int maxx = x.position.getLatitude();
		int maxy = x.position.getLongitude();
		int temp = 0;
		if (minx > maxx) {
			temp = minx;
			minx = maxx;
			maxx = temp;
		}

		if (miny > maxy) {
			temp = miny;
			miny = maxy;
			maxy = temp;
		}

		zoomToBounds(new GeoPoint(minx, miny), new GeoPoint(maxx, maxy));
	}

	// Toon een bericht met een tekst of de naam van een adres
	private void showMessage(String text, Address point) {
		if (text == null && point == null) {
			return;
		}

		// The lock is created before messageActive is first set. clearMessage and
		// checkMessageTimeout return early while messageActive is false, so they never lock on
		// null.
		if (messageLock == null) {
			messageLock = new Object();
		}

		synchronized (messageLock) {
			messageText = text;
			messageRoute = point;
			int timeout = 5000;
			if (messageRoute != null) {	
				messageText = messageRoute.getLabel(Settings.longLabels);
				timeout = 20000;
			}

			// In tracking mode the 3000 timeout replaces both the 5000 for plain text and the
			// 20000 for an address.
			if (trackingMode) {
				timeout = 3000;
			}

			messageExpiry = Util.currentMillis() + timeout;
			messageActive = true;
			requestRepaint();
		}
	}

	private void showLabel(Address point) {
		showMessage(null, point);
	}

	// Open of sluit de zoombalk
	private void setZoomBarOpen(boolean open) {
		if (zoomBarOpen == open) {
			return;
		}

		zoomBarOpen = open;
		updateSoftkeys();
		if (zoomBarOpen) {
			sliderSelected = mapView.getZoom();
			// -2 is only a starting point; drawZoomSlider moves the window until the selected
			// level is in view.
			sliderScroll = -2;
			if (Settings.showZoomHelp) {
				Dialog.create(Strings.get(598), Strings.get(570), 2101, this);
			}
		}

		requestRepaint();
	}

	public final void onTimer(Timer t) {
		if (!isVisible()) {
			return;
		}

		advanceAnimation();
		// A new own fix (GpsData.updated is set on each one) is taken here, once.
		GpsData own = Gps.getInstance().current;
		if (own.updated) {
			own.updated = false;
			onPositionChanged(true);
		}
		followTrackedPosition();
		checkGpsActivity();
		checkMessageTimeout();
		// This runs after the steps that may plan a delayed redraw.
		repaintIfDue();
		super.onTimer(t);
	}

	private void advanceAnimation() {
		if (!animating) {
			return;
		}

		animFrame ++;
		if (animFrame > 2) {
			animFrame = 0;
		}

		// animFrame advances once per timer tick. The redraw is planned at least 500 after the
		// last paint.
		scheduleRepaint(500);
	}

	// Verschuif de kaart naar de gevolgde GPS-positie
	private void followTrackedPosition() {
		if (!trackingActive) {
			return;
		}

		if (!isVisible() || followPaused || mapLoading) {
			return;
		}

		Gps device = Gps.getInstance();

		boolean me = trackingOwnPosition && trackingPending;
		boolean other = trackingOtherPosition && lastOtherSeq != device.otherSequence;
		// With nothing new and the arm not set there is nothing to follow. The arm flag forces one
		// move even without a new position.
		if (!me && !other && !trackingArmed) {
			return;
		}

		int moveX = 0;
		int moveY = 0;
		boolean r = mapView.usesLatLon();
		boolean changed = false;
		int currentTime = Util.currentMillis();
		// Hooguit eens per vijf seconden verschuiven
		if (lastTrackTime == 0 || lastTrackTime + 5000 < currentTime) {
			if (trackingOwnPosition) {
				GpsData mp = device.current;
				// trackingPending is cleared only once a valid fix has been used, so a new
				// position that arrives without a valid fix is still followed later.
				if (mp.isUsable()) {
					moveX = mp.position.getX(r);
					moveY = mp.position.getY(r);
					changed = true;
					trackingPending = false;
				}
			} else if (trackingOtherPosition) {
				lastOtherSeq = device.otherSequence;
				// lastOtherSeq is updated even when no move happens. 0 means no position of the
				// other has been received yet.
				if (lastOtherSeq > 0) {
					moveX = device.otherFix.position.getX(r);
					moveY = device.otherFix.position.getY(r);
					changed = true;
				}
			}
		}

		if (changed) {
			if (scrollToPoint(moveX, moveY, trackingArmed)) {
				trackingArmed = false;
				lastTrackTime = currentTime;
			} else if (other) {
				scheduleRepaint(1000);
			}
		}
	}

	// Voer een geplande redraw uit zodra het tijd is
	private void repaintIfDue() {
		if (!redrawDelayed) {
			return;
		}

		if (Util.currentMillis() - redrawAt < 0) {
			return;
		}

		redrawDelayed = false;
		requestRepaint();
	}

	// Verwijder het bericht als de tijd om is
	private void checkMessageTimeout() {
		if (!messageActive) {
			return;
		}

		synchronized (messageLock) {
			if (Util.currentMillis() - messageExpiry >= 0) {
				// Java monitors are reentrant, so locking messageLock again inside clearMessage does
				// not block.
				clearMessage();
			}
		}
	}

	private void checkGpsActivity() {
		if (!trackingMode) {
			return;
		}

		Gps device = Gps.getInstance();
		if (device.changed) {
			// The flag is consumed, so each GPS update plans one delayed redraw.
			device.changed = false;
			scheduleRepaint(1000);
		}
	}

	private void toggleZoomBar() {
		setZoomBarOpen(!zoomBarOpen);
	}

	// Softkeys afhankelijk van de zoombalk en het laden
	private void updateSoftkeys() {
		if (zoomBarOpen) {
			leftAction = 3;
			rightAction = 6;
		} else {
			leftAction = 11;
			rightAction = 0;
			if (mapView.isLoading()) {
				rightAction = 21;
			}
		}
	}

	// Bepaal of de markeringen knipperen
	private void updateBlinking() {
		animating = (shownAddress != null || searchResult != null) || trackingOtherPosition;
		if (showPoints) {
			Profile p = Profile.getInstance();
			// With no profile points loaded, the setting decides on its own and replaces the
			// result above.
			if (p.loadedCount == 0) {
				animating = Settings.animateMarkers;
			}
		}

		// Every change restarts the blink phase in the visible state.
		animFrame = 0;
	}

	// Start of stop het volgen van een GPS-positie
	private void updateTrackingFlags() {
		if (!trackingOwnPosition && !trackingOtherPosition) {
			trackingActive = false;
			return;
		}

		// Switching between own and other following while following is already active does not
		// re-arm it. Only a change from inactive to active resets the throttle and the sequence
		// number.
		if (trackingActive) {
			return;
		}

		trackingArmed = true;
		lastTrackTime = 0;
		followPaused = false;
		trackingPending = true;
		// With 0 here, any received position of the other counts as new.
		lastOtherSeq = 0;
		trackingActive = true;
	}

	protected final void prepareMenu() {
		menu.setVisible(53, navigator.hasDestination() && !navigator.running);
		menu.setVisible(268, navigator.running);
		menu.setVisible(269, GameController.getRouteEditor().isAvailable());
		int activeSubMenu;
		switch (mapView.getMapType()) {
			case 0:
				activeSubMenu = 282;
			break;
			case 2:
				activeSubMenu = 284;
			break;
			case 4:
				activeSubMenu = 283;
			break;
			case 5:
				activeSubMenu = 281;
			break;
			case 6:
				activeSubMenu = 285;
			break;
			case 8:
				activeSubMenu = 280;
			break;
			default:
				activeSubMenu = 0;
			break;
		}

		mapTypeMenu.selectRadio(activeSubMenu, true);
		menu.setChecked(54, trackingOwnPosition);
		menu.setChecked(61, trackingOtherPosition);
		menu.setChecked(621, Settings.longLabels);
		menu.setChecked(622, Settings.smoothScroll);
		menu.setChecked(623, Settings.showZoomHelp);
		menu.setChecked(624, Settings.animateMarkers);
	}

	// Zoom een stap in of uit rond de cursor
	private void zoomAroundCursor(int step) {
		int x = getCursorX();
		int y = getCursorY();
		saveCursorPos();
		mapView.zoomBy(step, x, y);
	}

	// Kies het zoomniveau dat bij de cijfertoets hoort
	private void zoomToPreset(int index) {
		int[] mapping = mapView.usesLatLon() ? latLonZoomPresets : projectedZoomPresets;
		int newZoom = mapping[index];
		if (newZoom == mapView.getZoom()) {
			return;
		}

		saveCursorPos();
		mapView.setZoom(newZoom, getCursorX(), getCursorY());
	}
}
