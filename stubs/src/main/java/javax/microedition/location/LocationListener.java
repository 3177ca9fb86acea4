// Stand-in for the JSR-179 Location API interface javax.microedition.location.LocationListener.
package javax.microedition.location;

public interface LocationListener {
	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
