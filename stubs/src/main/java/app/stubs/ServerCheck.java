package app.stubs;

/**
 * Stand-in for the servers' reachability answers: the server list (/serverlist/serverlist.txt) and the probe
 * (/j2me/J2MECheck.asp). The client sends its common query (id, ver, lan, imei) and looks only at the status:
 * 200 when the query is complete, 400 when a part is missing. The list names the servers of the asked host's
 * domain; the probe answers with status line 0.
 */
final class ServerCheck implements Server.Handler {
	static final String LIST = "/serverlist/serverlist.txt", PROBE = "/j2me/J2MECheck.asp";

	public Server.Reply handle(Server.Request r) {
		for (String key : new String[] { "id", "ver", "lan", "imei" })
			if (!r.query.containsKey(key))
				return new Server.Reply(400, "text/plain", ("missing " + key).getBytes());
		if (r.path.equals(PROBE))
			return Server.Reply.text("0\n");
		if (!r.path.equals(LIST))
			return null;
		String host = r.url.replaceFirst("^[a-z]+://([^/:]+).*$", "$1");
		String domain = host.indexOf('.') > 0 ? host.substring(host.indexOf('.') + 1) : host;
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 3; i++)
			sb.append("http://server").append(i).append('.').append(domain).append(":80\n");
		return Server.Reply.text(sb.toString());
	}
}
