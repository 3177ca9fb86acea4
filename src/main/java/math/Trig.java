/*
 * Converts polar coordinates to rounded ints and builds atan2 from its own arctangent series.
 */
package math;

// Integer trigonometry; angles in hundredths of a degree, 0 = right/east, 9000 = up/north.
public final class Trig {

	private Trig() {
	}

	// r * cos(angle)
	public static int polarX(int angle, int r, boolean f) {
		// Adding 0.5 before floor rounds to the nearest int, with halves going upward.
		return (int) Math.floor(r * Math.cos(Math.toRadians(angle / 100.0)) + 0.5);
	}

	// r * sin(angle); f negates it for screen coordinates (y down).
	public static int polarY(int angle, int r, boolean f) {
		int y = (int) Math.floor(r * Math.sin(Math.toRadians(angle / 100.0)) + 0.5);
		return f ? -y : y;
	}

	// Angle of (x, y) in hundredths of a degree, 0..35999 (CLDC has no Math.atan2).
	public static int atan2(double y, double x) {
		if (x == 0 && y == 0) return 0;
		double ax = Math.abs(x), ay = Math.abs(y);
		// This step keeps atan's argument within 0..1. For (x 1, y 2) it takes pi/2 - atan(0.5),
		// about 63.43 degrees, which gives 6343.
		double a = ay <= ax ? atan(ay / ax) : Math.PI / 2 - atan(ax / ay);
		if (x < 0) a = Math.PI - a;
		if (y < 0) a = -a;
		int c = (int) Math.floor(Math.toDegrees(a) * 100 + 0.5);
		return (c + 36000) % 36000;
	}

	// atan for 0 <= t <= 1, by a series on the reduced argument
	private static double atan(double t) {
		boolean big = t > 0.2679491924; // tan(15 degrees)
		// Above tan 15 degrees, the argument is shifted down by 30 degrees through the tangent
		// subtraction formula so the short series stays accurate; the 30 degrees are added back at
		// the end.
		if (big) t = (t - 0.5773502692) / (1 + 0.5773502692 * t);
		double t2 = t * t, r = t * (1 - t2 * (1.0 / 3 - t2 * (1.0 / 5 - t2 * (1.0 / 7 - t2 / 9))));
		return big ? r + Math.PI / 6 : r;
	}
}
