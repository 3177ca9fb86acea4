package app.device.NAV;

// Junction picture data for NavSymbolRenderer.
public class Maneuver {

	// Exit arm in degrees, counter-clockwise on screen from the entry arm: right 90, straight 180, left 270.
	public int turnAngle = 180;

	// The other arms, same convention.
	public int[] exitAngles = new int[0];

	// Roundabout driven clockwise.
	public boolean clockwise;

	// Roundabout exit number.
	public int exitNumber;

	// Lane counts.
	public int countLeft, countRight, countBelow;

	// Chooses the symbol variant in symbols.dat; 0..7 also the announcement group A..H of the leg after it.
	public int roadClass;
}
