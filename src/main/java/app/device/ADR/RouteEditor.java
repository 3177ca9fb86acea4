/*
 * Collects route waypoints as Address copies in a Vector and lists them in a menu. Menu item ids
 * 1000 + i stand for waypoint i, and any pick of one opens that address on the map. The extra item
 * sets the map's sharePending flag and switches to the map; the map then hands the cursor point
 * back through addPoint. addPoint clears the flag again, stores the point and shows the list.
 */
package app.device.ADR;

import app.device.GameController;
import app.device.KRT.MapView;
import app.device.SCR.NavigationScreen;
import app.device.Strings;
import app.device.UI.CommandListener2;
import app.device.UI.Menu;
import app.device.UI.MenuItem;
import math.GeoPoint;

import java.util.Vector;

/**
 * The waypoints of a route being put together on the map: addresses from the details dialog and
 * points picked with the map cursor. show() lists them; a pick shows that point on the map, and the
 * last entry arms the map so that fire hands over the cursor point (NavigationScreen.sharePending).
 */
public final class RouteEditor implements CommandListener2 {
	/**
	 * 999 stays below the waypoint ids, which start at 1000, so the two never collide.
	 */
	private static final int ADD_POINT = 999;
	private Vector points = new Vector();

	public boolean isAvailable() {
		return !points.isEmpty();
	}

	// From the map's details dialog, which then closes back to the map; item 269 opens the list
	public void addAddress(Address a) {
		points.addElement(new Address(a));
	}

	public void addPoint(GeoPoint p) {
		NavigationScreen map = MapView.getInstance().getListener();
		if (map != null) {
			// Clearing the flag stops the map from handing over another point until the add item
			// is chosen again.
			map.sharePending = false;
		}
		// The title is the coordinates divided by 100000.0; for example, latitude 5200000 shows as
		// 52.0.
		points.addElement(new Address(p, (p.getLatitude() / 100000.0) + ", " + (p.getLongitude() / 100000.0), null));
		show();
	}

	public void show() {
		Menu m = new Menu(Strings.get(269));
		m.setCommandListener(this);
		for (int i = 0; i < points.size(); i++) {
			m.append(new MenuItem(1000 + i, 1000 + i, (i + 1) + ". " + ((Address) points.elementAt(i)).getLabel(false), 0));
		}
		m.append(new MenuItem(ADD_POINT, ADD_POINT, "Punt van de kaart", 0));
		m.show();
	}

	public void onCommand(MenuItem item) {
		NavigationScreen map = MapView.getInstance().getListener();
		if (item.id == ADD_POINT) {
			if (map != null) {
				map.sharePending = true;
				GameController.setScreen(map);
			}
		} else if (item.id >= 1000 && item.id < 1000 + points.size()) {
			GameController.openAddressScreen((Address) points.elementAt(item.id - 1000), true, 1001);
		}
	}
}
