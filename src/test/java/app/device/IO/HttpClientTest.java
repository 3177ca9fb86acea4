/*
 * Tests HttpClient and ProxyConnection over loopback. Requests go either to the server at
 * StartupTest.standIn or to Proxy, a small HTTP server in this file that records every request it
 * gets. keep turns the proxy on and altServers off before each test, and restore puts back the
 * five server settings afterwards. Requests either run on the calling thread with execute or on
 * their own thread with start. Rec captures the final code from onFinished and the body read in
 * onResponse, and await blocks until that code arrives.
 */
package app.device.IO;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.device.Settings;
import app.device.StartupTest;
import app.device.Strings;

/** HttpClient and ProxyConnection against the stand-in server (and, for the rules, a recording proxy). */
public class HttpClientTest {
	/**
	 * Host of the local server, set once after the midlet starts.
	 */
	static String standIn;
	private boolean useProxy, altServers;
	private String proxyHost;
	private int currentServer, fixedServer;

	@BeforeClass
	public static void start() throws Exception {
		StartupTest.startMidlet();
		standIn = StartupTest.standIn();
	}

	@Before
	public void keep() {
		useProxy = Settings.useProxy;
		proxyHost = Settings.proxyHost;
		currentServer = Settings.currentServer;
		fixedServer = Settings.fixedServer;
		altServers = Settings.altServers;
		Settings.useProxy = true;
		Settings.proxyHost = standIn;
		Settings.altServers = false;
	}

	@After
	public void restore() {
		Settings.useProxy = useProxy;
		Settings.proxyHost = proxyHost;
		Settings.currentServer = currentServer;
		Settings.fixedServer = fixedServer;
		Settings.altServers = altServers;
		Settings.save();
	}

	/** Records the final callback and reads the body after the status line. */
	static final class Rec implements HttpListener {
		/**
		 * The code is -1 until onFinished runs. It is volatile because tests also read it
		 * directly, outside the lock, after the client thread wrote it.
		 */
		volatile int code = -1;
		String body;

		public synchronized void onFinished(HttpClient c, int code) {
			this.code = code;
			// Wakes any thread blocked in await.
			notifyAll();
		}

		public boolean onResponse(HttpClient c) {
			byte[] d = c.readAll();
			body = d == null ? null : new String(d);
			// Returns whether a body could be read at all.
			return d != null;
		}

		public boolean onProgress(HttpClient c, int done, int total) {
			return true;
		}

		/**
		 * Waits in 100 ms slices until a code arrives or ms have passed, and returns -1 on
		 * timeout. The loop tests code before waiting, so a notifyAll that came earlier is not
		 * missed.
		 */
		synchronized int await(long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			while (code < 0 && System.currentTimeMillis() < end)
				wait(100);
			return code;
		}
	}

	/**
	 * A proxy on loopback that records each request: the server list and probe get 200, other paths the next
	 * answer body (first line a code), or nothing at all when silent.
	 */
	static final class Proxy implements Runnable {
		final ServerSocket ss;
		/**
		 * requests keeps each raw request including its body; answers are queued bodies taken in
		 * order; open holds a silent proxy's unanswered sockets so close can drop them.
		 */
		final Vector<String> requests = new Vector<String>();
		final Vector<String> answers = new Vector<String>();
		final Vector<Socket> open = new Vector<Socket>();
		final boolean silent;
		/**
		 * Extra header lines added to every answer, each ending in CRLF.
		 */
		String head = "";

		Proxy(boolean silent) throws Exception {
			this.silent = silent;
			// Port 0 takes a free port, and a backlog of 50 lets parallel clients queue; the
			// accept loop runs on a daemon thread so it never keeps the JVM alive.
			ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread t = new Thread(this);
			t.setDaemon(true);
			t.start();
		}

		String host() {
			return "127.0.0.1:" + ss.getLocalPort();
		}

		int count(String part) {
			int n = 0;
			for (String r : requests)
				n += r.contains(part) ? 1 : 0;
			return n;
		}

		void close() throws Exception {
			ss.close();
			for (Socket s : open)
				s.close();
		}

		public void run() {
			try {
				while (true) {
					Socket s = ss.accept();
					InputStream in = s.getInputStream();
					ByteArrayOutputStream req = new ByteArrayOutputStream();
					// Reads one byte at a time up to the blank line that ends the headers, so no
					// body byte is consumed here.
					while (!req.toString("ISO-8859-1").endsWith("\r\n\r\n"))
						req.write(in.read());
					String r = req.toString("ISO-8859-1");
					// When Content-Length is present, exactly that many body bytes follow. The
					// offset 18 is the length of the searched text, so for "\r\nContent-Length:
					// 3\r\n" the value parsed is 3.
					int p = r.indexOf("\r\nContent-Length: ");
					if (p >= 0)
						for (int n = Integer.parseInt(r.substring(p + 18, r.indexOf('\r', p + 2))); n > 0; n--)
							req.write(in.read());
					requests.add(req.toString("ISO-8859-1"));
					// A silent proxy keeps the socket open and never answers, so the client waits
					// until it is cancelled or its wait runs out.
					if (silent) {
						open.add(s);
						continue;
					}
					boolean check = r.contains("serverlist.txt") || r.contains("J2MECheck");
					// Server-list and probe requests get an empty body; all others take the next
					// queued answer, or "0\n" when none is queued.
					String body = check ? "" : answers.isEmpty() ? "0\n" : answers.remove(0);
					OutputStream out = s.getOutputStream();
					// Each answer is HTTP/1.0 with Content-Length, and the socket is closed
					// afterwards, so every request arrives on a new connection.
					out.write(("HTTP/1.0 200 OK\r\n" + head + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes("ISO-8859-1"));
					s.close();
				}
			} catch (Exception e) {
			}
		}
	}

	@Test
	public void firstRequestPicksAServerChecksItAndKeepsIt() throws Exception {
		// With both values 0 no server is chosen, so the first request has to pick one and the
		// second has to keep it.
		Settings.fixedServer = 0;
		Settings.currentServer = 0;
		HttpClient c = new HttpClient("/j2me/J2MECheck.asp", "t=1", false, null);
		assertTrue(c.execute());
		assertEquals("0\n", new String(c.data));
		int picked = Settings.currentServer;
		assertTrue("server " + picked, picked >= 1 && picked <= 3);
		assertTrue(new HttpClient("/j2me/J2MECheck.asp", "t=2", false, null).execute());
		assertEquals(picked, Settings.currentServer);
		// The settings menu's server check (720): the list and servers 1-4
		assertTrue(HttpClient.checkServerList());
		for (int i = 1; i <= 4; i++)
			assertTrue("server " + i, HttpClient.checkServer(i));
		// With nothing listening at the proxy, both checks fail.
		Settings.proxyHost = closedPort();
		assertFalse(HttpClient.checkServerList());
		assertFalse(HttpClient.checkServer(1));
	}

	@Test
	public void failuresGiveTheirCodeAndText() throws Exception {
		Settings.fixedServer = 1;
		Rec notFound = new Rec();
		assertFalse(new HttpClient("/n4adata/none.dat", null, false, notFound).execute());
		assertEquals(10009, notFound.code);
		Rec status = new Rec(); // the probe without the common query: 400
		assertFalse(new HttpClient("/j2me/J2MECheck.asp", null, false, status).execute());
		assertEquals(10008, status.code);
		// The codes 10008 and 10009 share one message text.
		assertEquals(Strings.get(274), HttpClient.getErrorMessage(10008));
		assertEquals(Strings.get(274), HttpClient.getErrorMessage(10009));
		Settings.proxyHost = closedPort();
		Rec refused = new Rec();
		new HttpClient("/j2me/J2MECheck.asp", "t=1", false, refused).execute();
		assertEquals(10001, refused.code);
		assertEquals(Strings.get(76), HttpClient.getErrorMessage(10001));
		// A server that never answers: one request is aborted, the other runs into the 30 s response wait.
		Proxy silent = new Proxy(true);
		Settings.proxyHost = silent.host();
		Rec aborted = new Rec(), late = new Rec();
		// start runs each request on its own thread, so both hang on the silent proxy at the same
		// time.
		HttpClient a = new HttpClient("/j2me/x.asp", "t=1", true, aborted);
		HttpClient t = new HttpClient("/j2me/x.asp", "t=2", true, late);
		a.start();
		t.start();
		// The pause lets both requests reach the proxy before one is cancelled.
		Thread.sleep(500);
		a.cancel();
		// The cancelled request ends with 10002 within 3 s. The other has to sit out the 30 s
		// response wait, hence 40 s, and ends with 10006.
		assertEquals(10002, aborted.await(3000));
		assertEquals(Strings.get(275), a.getResultMessage());
		assertEquals(10006, late.await(40000));
		assertEquals(Strings.get(76) + " 2", t.getResultMessage());
		// The codes 10005 to 10007 give one base text plus a number: 10005 gives " 1", 10006 " 2"
		// and 10007 " 3".
		assertEquals(Strings.get(76) + " 1", HttpClient.getErrorMessage(10005));
		assertEquals(Strings.get(76) + " 3", HttpClient.getErrorMessage(10007));
		// A server status such as 500 maps to a different text with "*" appended.
		assertEquals(Strings.get(276) + "*", HttpClient.getErrorMessage(500));
		silent.close();
		Thread.sleep(300); // both clients end before the settings are restored
	}

	@Test
	public void proxyRequestFormHeadersCookieAndPost() throws Exception {
		Settings.fixedServer = 1;
		Proxy p = new Proxy(false);
		// The cookie set on the first answer has to come back on the next request, without its
		// path attribute.
		p.head = "set-cookie: ASPSESSIONIDQA=k1; path=/\r\n";
		Settings.proxyHost = p.host();
		Rec r = new Rec();
		assertTrue(new HttpClient("/j2me/x.asp", "a=1", true, r).execute());
		assertEquals(0, r.code);
		String first = p.requests.get(0);
		// Through a proxy, the request line carries the full server URL, and id, ver, lan and imei
		// follow the caller's query.
		assertTrue(first, first.startsWith("GET " + HttpClient.serverUrls[1] + "/j2me/x.asp?a=1&id=" + HttpClient.encodeUrl(Settings.userId) + "&ver="));
		assertTrue(first, first.contains("&lan=" + Strings.getLanguage() + "&imei=") && first.contains(" HTTP/1.0\r\n"));
		assertTrue(first, first.contains("\r\nX-User-Agent1: MapClientMobile ("));
		assertTrue(first, first.contains("\r\nAccept: application/octet-stream,application/geoversum,*/*\r\n"));
		HttpClient post = new HttpClient("/j2me/y.asp", null, true, new Rec());
		// Only the first 3 of the 4 bytes are sent, so the body must be "abc" and XContent-Length
		// 3.
		post.setPostData(new byte[] { 'a', 'b', 'c', 'd' }, 3);
		assertTrue(post.execute());
		String second = p.requests.get(1);
		assertTrue(second, second.startsWith("POST " + HttpClient.serverUrls[1] + "/j2me/y.asp HTTP/1.0\r\n"));
		assertTrue(second, second.contains("\r\nCookie: ASPSESSIONIDQA=k1\r\n"));
		assertTrue(second, second.contains("\r\nXContent-Length: 3\r\n") && second.contains("\r\nContent-Type: application/octet-stream\r\n"));
		assertTrue(second, second.endsWith("\r\n\r\nabc"));
		p.close();
	}

	@Test
	public void urlEncodingKeepsTheSafeCharsAndEscapesUtf8() {
		// Letters, digits and $-_.!*'(), are kept and a space becomes "+". Other characters, "~"
		// and "+" among them, are escaped byte by byte from UTF-8, so "ä" becomes %C3%A4.
		assertEquals("a+b%26%C3%A4%7E$-_.%2B!*'(),Z9", HttpClient.encodeUrl("a b&\u00e4~$-_.+!*'(),Z9"));
	}

	@Test
	public void serverCodes1000And501RetryAfterASearch1001SearchesOnly() throws Exception {
		Settings.fixedServer = 0;
		// A server is already chosen, and each code decides whether the client fetches the server
		// list and retries.
		Settings.currentServer = 2;
		Proxy p = new Proxy(false);
		Settings.proxyHost = p.host();
		int[] codes = { 1000, 501, 1001, 500 };
		// For 1000 and 501 the path is requested twice and the list fetched twice; 1001 gives one
		// request and one list fetch; 500 gives one request and no list fetch.
		int[] tries = { 2, 2, 1, 1 }, searches = { 2, 2, 1, 0 };
		for (int i = 0; i < codes.length; i++) {
			p.requests.clear();
			// Two answers are queued so a retry meets the same code; leftovers are cleared before
			// the next case.
			p.answers.add(codes[i] + "\n");
			p.answers.add(codes[i] + "\n");
			Rec r = new Rec();
			new HttpClient("/j2me/x.asp", "t=" + i, true, r).execute();
			p.answers.clear();
			// The code reported at the end is the server's own.
			assertEquals(codes[i], r.code);
			assertEquals("requests after " + codes[i], tries[i], p.count("/j2me/x.asp"));
			assertEquals("searches after " + codes[i], searches[i], p.count("serverlist.txt"));
		}
		p.close();
	}

	@Test
	public void readResourceReadsTheWholeResource() throws Exception {
		// Counts the bytes one at a time, apart from readResource, so the two lengths can be
		// compared.
		InputStream in = HttpClientTest.class.getResourceAsStream("/lang/nl.txt");
		int n = 0;
		while (in.read() >= 0)
			n++;
		assertEquals(n, HttpClient.readResource("/lang/nl.txt").length);
	}

	/** host:port where nothing listens. */
	static String closedPort() throws Exception {
		// Binding port 0 and closing it gives a loopback port where connections are refused.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		s.close();
		return "127.0.0.1:" + s.getLocalPort();
	}
}
