package app.stubs;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the servers' update rule and page. Started with -DminVersion=x.y.z, the server answers every
 * request under /j2me/ (but the probe) from a client whose ver is older with status line 100, "update required";
 * the client then opens /install/update?id=..&ver=.. (this page) and ends.
 */
final class Update implements Server.Handler {

	/** True when the request is a /j2me/ service call from a client older than -DminVersion. */
	static boolean required(Server.Request r) {
		String min = System.getProperty("minVersion");
		return min != null && r.path.startsWith("/j2me/") && !r.path.equals(ServerCheck.PROBE)
				&& version(r.param("ver", "")) < version(min);
	}

	/** "1.2.3" as 0x010203; missing parts count 0. */
	private static int version(String v) {
		String[] p = v.split("\\.");
		int n = 0;
		for (int i = 0; i < 3; i++)
			n = n << 8 | (i < p.length && p[i].matches("\\d{1,3}") ? Math.min(255, Integer.parseInt(p[i])) : 0);
		return n;
	}

	public Server.Reply handle(Server.Request r) {
		String min = System.getProperty("minVersion", r.param("ver", "?"));
		String html = "<html><body><h1>Update</h1><p>Client " + r.param("id", "") + " (" + r.param("lan", "") + "), version "
				+ r.param("ver", "?") + ": version " + min + " or newer is needed.</p></body></html>";
		return new Server.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}
}
