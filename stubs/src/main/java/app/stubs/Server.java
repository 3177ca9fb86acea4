package app.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the MIDlet's servers (none can be had): one program on loopback. Its HTTP side is a proxy: it
 * takes the absolute URL of the request line and answers by the URL's path, so every server URL the MIDlet
 * names reaches it through the MIDlet's proxy setting. Answers are computed from the request and the small
 * table in {@link Places}. Usage: {@code java -cp navmidlet-stubs.jar app.stubs.Server <httpPort>}.
 */
public final class Server {

	/** One request as the proxy received it. */
	public static final class Request {
		public String method, url, path;
		public final Map<String, String> query = new LinkedHashMap<>();
		public final Map<String, String> headers = new LinkedHashMap<>();
		public byte[] body = new byte[0];

		public String param(String name, String fallback) {
			String v = query.get(name);
			return v == null ? fallback : v;
		}

		public int intParam(String name, int fallback) {
			try {
				return Integer.parseInt(query.get(name).trim());
			} catch (RuntimeException e) {
				return fallback;
			}
		}
	}

	/** An answer: status, content type and body. */
	public static final class Reply {
		public final int status;
		public final String type;
		public final byte[] body;

		public Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Reply text(String s) {
			return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Answers the requests under one path prefix; null means 404. */
	public interface Handler {
		Reply handle(Request r) throws IOException;
	}

	private static final Map<String, Handler> handlers = new LinkedHashMap<>();

	static {
		// Each service registers its paths here.
		register(ServerCheck.LIST, new ServerCheck());
		register(ServerCheck.PROBE, new ServerCheck());
		register("/n4adata/", new GuiData());
		register("/install/update", new Update());
		MapService.install(); // /j2me/map.asp, /j2me/profile.asp, /j2me/near.asp
		register("/j2me/Route.asp", new RouteService());
	}

	/** Registers a handler for every path that starts with the prefix (the longest prefix wins). */
	public static void register(String prefix, Handler h) {
		handlers.put(prefix, h);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
		serveHttp(port);
		System.out.println("stand-in server: http proxy on 127.0.0.1:" + port);
		Relay.start(8500);
	}

	/** Starts the HTTP side on loopback in its own (non-daemon) thread; returns the bound port. */
	public static int serveHttp(int port) throws IOException {
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					final Socket s = ss.accept();
					Thread c = new Thread(() -> serve(s));
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.start();
		return ss.getLocalPort();
	}

	private static void serve(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(30000);
			InputStream in = sock.getInputStream();
			Request r = new Request();
			String[] line = readLine(in).split(" ");
			r.method = line[0];
			r.url = line.length > 1 ? line[1] : "/";
			for (String h; !(h = readLine(in)).isEmpty();) {
				int c = h.indexOf(':');
				if (c > 0)
					r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
			}
			String len = r.headers.get("content-length");
			if (len != null) {
				r.body = new byte[Integer.parseInt(len)];
				for (int n = 0; n < r.body.length;) {
					int k = in.read(r.body, n, r.body.length - n);
					if (k < 0)
						break;
					n += k;
				}
			}
			String u = r.url;
			int scheme = u.indexOf("://");
			if (scheme >= 0) {
				int slash = u.indexOf('/', scheme + 3);
				u = slash < 0 ? "/" : u.substring(slash);
			}
			int q = u.indexOf('?');
			r.path = q < 0 ? u : u.substring(0, q);
			if (q >= 0)
				for (String kv : u.substring(q + 1).split("&")) {
					int e = kv.indexOf('=');
					if (e > 0)
						r.query.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
				}
			Reply reply = Update.required(r) ? Reply.text("100\n") : null;
			String best = null;
			for (String prefix : handlers.keySet())
				if (r.path.startsWith(prefix) && (best == null || prefix.length() > best.length()))
					best = prefix;
			if (reply == null && best != null)
				reply = handlers.get(best).handle(r);
			if (reply == null)
				reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
			System.out.println(r.method + " " + r.url + " -> " + reply.status);
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			StringBuilder sb = new StringBuilder("HTTP/1.0 " + reply.status + (reply.status == 200 ? " OK" : " Error") + "\r\n");
			sb.append("Content-Type: ").append(reply.type).append("\r\n");
			sb.append("Content-Length: ").append(reply.body.length).append("\r\n");
			sb.append("\r\n");
			head.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			head.write(reply.body);
			OutputStream out = sock.getOutputStream();
			out.write(head.toByteArray());
			out.flush();
		} catch (IOException | RuntimeException e) {
			System.out.println("stand-in server: " + e);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n';)
			if (c != '\r')
				sb.append((char) c);
		return sb.toString();
	}
}
