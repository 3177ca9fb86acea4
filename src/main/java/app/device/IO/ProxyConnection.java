/*
 * Sends HTTP/1.0 requests through a proxy over a raw socket while presenting the HttpConnection
 * interface. Request headers and an optional body are only buffered; the first call that needs the
 * response runs connect, which writes everything, parses the status line and headers, and leaves
 * the stream at the start of the body. The socket field guards connect so it runs once, so the
 * method, headers and body must all be set before any response getter, openInputStream or getType
 * is used.
 */
package app.device.IO;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * HTTP/1.0 through a proxy: opens socket://host:port of the proxy, sends the absolute URL in the
 * request line, then reads the status line, the headers and the body. The request goes out when
 * the response is first asked for; a body written to openOutputStream is sent with it.
 */
public final class ProxyConnection implements HttpConnection {
	private final String url;
	private final String proxy;
	/**
	 * Sent as written in the request line; only read by connect, so later changes do not reach the
	 * server.
	 */
	private String method = GET;
	/**
	 * Request header names and values kept in parallel vectors at the same index.
	 */
	private final Vector requestKeys = new Vector();
	private final Vector requestValues = new Vector();
	/**
	 * In-memory body, created by openOutputStream; it is measured for Content-Length when connect
	 * runs, so bytes written afterwards are not sent.
	 */
	private ByteArrayOutputStream body;
	private StreamConnection socket;
	private InputStream in;
	/**
	 * -1 until connect has parsed the status line.
	 */
	private int responseCode = -1;
	private String responseMessage;
	/**
	 * Response header names and values in arrival order, parallel at each index; repeated names
	 * are all kept and a lookup by name returns the first.
	 */
	private final Vector keys = new Vector();
	private final Vector values = new Vector();

	public ProxyConnection(String url, String proxyHostPort) {
		this.url = url;
		this.proxy = proxyHostPort;
	}

	private void connect() throws IOException {
		if (socket != null)
			return;
		// A non-positive port from HttpClient.getPort means none was given, so the proxy is
		// reached on 80.
		int port = HttpClient.getPort(proxy);
		socket = (StreamConnection) Connector.open("socket://" + HttpClient.getHost(proxy) + ":" + (port > 0 ? port : 80), Connector.READ_WRITE);
		// The full URL goes in the request line because the proxy, not the target host, receives
		// the socket connection.
		StringBuffer req = new StringBuffer(method).append(' ').append(url).append(" HTTP/1.0\r\n");
		for (int i = 0; i < requestKeys.size(); i++)
			req.append(requestKeys.elementAt(i)).append(": ").append(requestValues.elementAt(i)).append("\r\n");
		// Content-Length is sent only when openOutputStream was called; an opened but empty body
		// sends Content-Length: 0.
		byte[] data = body != null ? body.toByteArray() : null;
		if (data != null)
			req.append("Content-Length: ").append(data.length).append("\r\n");
		req.append("\r\n");
		OutputStream out = socket.openOutputStream();
		// Header text is encoded as ISO-8859-1, one byte per char, matching how readLine decodes
		// it.
		out.write(req.toString().getBytes("ISO-8859-1"));
		if (data != null)
			out.write(data);
		out.flush();
		in = socket.openInputStream();
		String status = readLine();
		if (status == null)
			throw new IOException("No response");
		// For "HTTP/1.0 200 OK" p is 8 and p2 is 12, giving code 200 and message "OK"; "HTTP/1.0
		// 204" has no second space, so the rest is trimmed into the code and the message is empty.
		int p = status.indexOf(' ');
		int p2 = status.indexOf(' ', p + 1);
		responseCode = Integer.parseInt(p2 < 0 ? status.substring(p + 1).trim() : status.substring(p + 1, p2));
		responseMessage = p2 < 0 ? "" : status.substring(p2 + 1);
		String line;
		// Headers end at the blank line or at end of stream; lines without a colon, or starting
		// with one, are skipped.
		while ((line = readLine()) != null && line.length() > 0) {
			int c = line.indexOf(':');
			if (c > 0) {
				keys.addElement(line.substring(0, c).trim());
				values.addElement(line.substring(c + 1).trim());
			}
		}
	}

	/** One header line, Latin-1, without CR/LF; null at end of stream. */
	private String readLine() throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		// Reads one byte at a time so that no body byte is taken past the blank line. Every CR is
		// dropped, not only the one before LF.
		while ((c = in.read()) != '\n') {
			if (c < 0)
				return sb.length() > 0 ? sb.toString() : null;
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	public void setRequestMethod(String m) throws IOException {
		method = m;
	}

	public void setRequestProperty(String key, String value) throws IOException {
		// Names compare ignoring case, so setting "accept" after "Accept" replaces the value while
		// keeping the first spelling.
		int i = indexOf(requestKeys, key);
		if (i >= 0) {
			requestValues.setElementAt(value, i);
		} else {
			requestKeys.addElement(key);
			requestValues.addElement(value);
		}
	}

	private static int indexOf(Vector v, String key) {
		for (int i = 0; i < v.size(); i++)
			if (key.equalsIgnoreCase((String) v.elementAt(i)))
				return i;
		return -1;
	}

	public String getRequestMethod() {
		return method;
	}

	public String getRequestProperty(String key) {
		int i = indexOf(requestKeys, key);
		return i < 0 ? null : (String) requestValues.elementAt(i);
	}

	public int getResponseCode() throws IOException {
		connect();
		return responseCode;
	}

	public String getResponseMessage() throws IOException {
		connect();
		return responseMessage;
	}

	public String getHeaderField(String name) throws IOException {
		connect();
		int i = indexOf(keys, name);
		return i < 0 ? null : (String) values.elementAt(i);
	}

	public String getHeaderField(int n) throws IOException {
		connect();
		// Index n refers to the same header as getHeaderFieldKey(n); out of range gives null.
		return n >= 0 && n < values.size() ? (String) values.elementAt(n) : null;
	}

	public String getHeaderFieldKey(int n) throws IOException {
		connect();
		return n >= 0 && n < keys.size() ? (String) keys.elementAt(n) : null;
	}

	public int getHeaderFieldInt(String name, int def) throws IOException {
		String v = getHeaderField(name);
		try {
			// A missing header or one that is not a number after trimming yields def.
			return v == null ? def : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public long getHeaderFieldDate(String name, long def) throws IOException {
		return def;
	}

	public long getExpiration() throws IOException {
		return getHeaderFieldDate("expires", 0);
	}

	public long getDate() throws IOException {
		return getHeaderFieldDate("date", 0);
	}

	public long getLastModified() throws IOException {
		return getHeaderFieldDate("last-modified", 0);
	}

	public String getType() {
		try {
			return getHeaderField("content-type");
		} catch (IOException e) {
			return null;
		}
	}

	public String getEncoding() {
		try {
			return getHeaderField("content-encoding");
		} catch (IOException e) {
			return null;
		}
	}

	public long getLength() {
		try {
			// -1 when the response has no usable Content-Length.
			return getHeaderFieldInt("content-length", -1);
		} catch (IOException e) {
			return -1;
		}
	}

	public InputStream openInputStream() throws IOException {
		// Forces the request out; the stream returned is positioned at the first body byte.
		connect();
		return in;
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		// Every call returns the same buffer, so separate writes accumulate into one body.
		if (body == null)
			body = new ByteArrayOutputStream();
		return body;
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	/**
	 * Before connect both are null and closing does nothing.
	 */
	public void close() throws IOException {
		if (in != null)
			in.close();
		if (socket != null)
			socket.close();
	}

	public String getURL() {
		return url;
	}

	public String getProtocol() {
		return "http";
	}

	/** host[:port] of the URL. */
	private String authority() {
		int s = url.indexOf("://") + 3;
		int e = url.indexOf('/', s);
		return url.substring(s, e < 0 ? url.length() : e);
	}

	public String getHost() {
		return HttpClient.getHost(authority());
	}

	public int getPort() {
		int port = HttpClient.getPort(authority());
		return port > 0 ? port : 80;
	}

	/** Path and query and ref of the URL. */
	private String tail() {
		// Everything after the host and port, e.g. "/a?b#c"; empty when the URL ends at the
		// authority.
		return url.substring(url.indexOf("://") + 3 + authority().length());
	}

	public String getFile() {
		String t = tail();
		int q = t.indexOf('?');
		int r = t.indexOf('#');
		// For "/a?b#c" the file is "/a"; an empty path returns null.
		int e = q >= 0 ? q : r >= 0 ? r : t.length();
		return e > 0 ? t.substring(0, e) : null;
	}

	public String getQuery() {
		String t = tail();
		int q = t.indexOf('?');
		int r = t.indexOf('#');
		// The query stops at a '#' that comes after the '?', so "/a?b#c" gives "b".
		return q < 0 ? null : t.substring(q + 1, r > q ? r : t.length());
	}

	public String getRef() {
		String t = tail();
		int r = t.indexOf('#');
		return r < 0 ? null : t.substring(r + 1);
	}
}
