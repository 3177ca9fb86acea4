package app.stubs;

/**
 * The stand-in server's small data table: real places in the Netherlands and the main roads between them,
 * with their real coordinates in degrees x 100000 (the MIDlet's unit). Maps are drawn and routes found from it.
 */
public final class Places {

	public static final class Place {
		public final String name;
		public final int lat, lon;

		Place(String name, double lat, double lon) {
			this.name = name;
			this.lat = (int) Math.round(lat * 100000);
			this.lon = (int) Math.round(lon * 100000);
		}
	}

	public static final class Road {
		public final int from, to, kmh;
		public final String name;

		Road(int from, int to, String name, int kmh) {
			this.from = from;
			this.to = to;
			this.name = name;
			this.kmh = kmh;
		}
	}

	public static final Place[] PLACES = {
		new Place("Amsterdam", 52.3731, 4.8922), // 0
		new Place("Haarlem", 52.3874, 4.6462), // 1
		new Place("Zaandam", 52.4389, 4.8261), // 2
		new Place("Schiphol", 52.3105, 4.7683), // 3
		new Place("Leiden", 52.1601, 4.4970), // 4
		new Place("Den Haag", 52.0799, 4.3113), // 5
		new Place("Delft", 52.0116, 4.3571), // 6
		new Place("Rotterdam", 51.9225, 4.4792), // 7
		new Place("Dordrecht", 51.8133, 4.6901), // 8
		new Place("Gouda", 52.0115, 4.7105), // 9
		new Place("Utrecht", 52.0907, 5.1214), // 10
		new Place("Amersfoort", 52.1561, 5.3878), // 11
		new Place("Hilversum", 52.2292, 5.1669), // 12
		new Place("Almere", 52.3508, 5.2647), // 13
		new Place("Lelystad", 52.5185, 5.4714), // 14
		new Place("Zwolle", 52.5168, 6.0830), // 15
		new Place("Apeldoorn", 52.2112, 5.9699), // 16
		new Place("Arnhem", 51.9851, 5.8987), // 17
		new Place("Nijmegen", 51.8126, 5.8372), // 18
		new Place("Ede", 52.0402, 5.6649), // 19
		new Place("'s-Hertogenbosch", 51.6978, 5.3037), // 20
		new Place("Eindhoven", 51.4416, 5.4697), // 21
		new Place("Tilburg", 51.5555, 5.0913), // 22
		new Place("Breda", 51.5719, 4.7683), // 23
		new Place("Venlo", 51.3704, 6.1724), // 24
		new Place("Maastricht", 50.8514, 5.6910), // 25
		new Place("Enschede", 52.2215, 6.8937), // 26
		new Place("Deventer", 52.2661, 6.1552), // 27
		new Place("Groningen", 53.2194, 6.5665), // 28
		new Place("Leeuwarden", 53.2012, 5.7999), // 29
		new Place("Alkmaar", 52.6324, 4.7534), // 30
		new Place("Hoorn", 52.6425, 5.0597), // 31
		new Place("Den Helder", 52.9563, 4.7601), // 32
		new Place("Assen", 52.9925, 6.5649), // 33
		new Place("Roosendaal", 51.5308, 4.4653), // 34
		new Place("Middelburg", 51.4988, 3.6136), // 35
	};

	public static final Road[] ROADS = {
		new Road(0, 3, "A4", 100), new Road(3, 4, "A4", 100), new Road(4, 5, "A44", 100),
		new Road(5, 6, "A13", 100), new Road(6, 7, "A13", 100), new Road(7, 8, "A16", 100),
		new Road(8, 23, "A16", 100), new Road(23, 34, "A58", 120), new Road(34, 35, "A58", 120),
		new Road(23, 22, "A58", 120), new Road(22, 21, "A58", 120), new Road(22, 20, "A65", 100),
		new Road(21, 20, "A2", 120), new Road(21, 24, "A67", 120), new Road(21, 25, "A2", 120),
		new Road(24, 18, "A73", 120), new Road(20, 10, "A2", 120), new Road(20, 18, "A50", 100),
		new Road(18, 17, "A325", 80), new Road(17, 19, "A12", 120), new Road(19, 10, "A12", 120),
		new Road(17, 16, "A50", 120), new Road(16, 27, "A1", 120), new Road(27, 26, "A1", 120),
		new Road(16, 15, "A50", 120), new Road(16, 11, "A1", 120), new Road(11, 10, "A28", 120),
		new Road(11, 12, "A1", 100), new Road(12, 0, "A1", 100), new Road(0, 10, "A2", 100),
		new Road(10, 9, "A12", 120), new Road(9, 5, "A12", 100), new Road(9, 7, "A20", 100),
		new Road(0, 13, "A6", 100), new Road(13, 14, "A6", 120), new Road(11, 15, "A28", 120),
		new Road(15, 33, "A28", 120), new Road(33, 28, "A28", 120), new Road(28, 29, "A7", 120),
		new Road(29, 15, "A32", 120), new Road(0, 2, "A8", 100), new Road(2, 30, "A8", 100),
		new Road(30, 32, "N9", 80), new Road(0, 31, "A7", 100), new Road(31, 30, "N242", 80),
		new Road(1, 0, "A200", 80), new Road(1, 3, "A9", 100), new Road(1, 30, "A9", 100),
		new Road(1, 4, "N206", 80), new Road(14, 15, "N307", 80),
	};

	/** The place nearest to a point, or -1 when none lies within maxMeters. */
	public static int nearest(int lat, int lon, int maxMeters) {
		int best = -1;
		double bestD = maxMeters;
		for (int i = 0; i < PLACES.length; i++) {
			double d = meters(lat, lon, PLACES[i].lat, PLACES[i].lon);
			if (d <= bestD) {
				bestD = d;
				best = i;
			}
		}
		return best;
	}

	/** Great-circle distance in metres between two points in degrees x 100000. */
	public static double meters(int lat1, int lon1, int lat2, int lon2) {
		double f1 = Math.toRadians(lat1 / 100000.0), f2 = Math.toRadians(lat2 / 100000.0);
		double df = f2 - f1, dl = Math.toRadians((lon2 - lon1) / 100000.0);
		double a = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
