/*
 * Keeps the app's labels in a Hashtable keyed by Integer id, filled on first use from a text
 * resource read through HttpClient.readResource and decoded as UTF-8. Every lookup goes through
 * table(), so the first get or isReady triggers the load; the disclaimer and info page show fixed
 * ids in info dialogs. Language and direction are fixed, and localize returns its argument.
 */
package app.device;

import app.device.IO.HttpClient;
import app.device.UI.Dialog;

import java.util.Hashtable;

/** The label table (/lang/nl.txt, one id=text line per id, UTF-8). */
public final class Strings {
	/** GUI data version this build asks for; the JAD's AppGuiVersion wins when newer. */
	public static String defaultGuiVersion = "1.0.0";
	private static final String LANGUAGE = "nl";
	private static final int DISCLAIMER_ID = 630;
	private static final int INFO_ID = 631;
	private static Hashtable table;
	private static Strings infoPage;

	private Strings() {
	}

	/**
	 * A failed load leaves table null, so the next call reads the resource again instead of
	 * keeping the failure.
	 */
	private static synchronized Hashtable table() {
		if (table == null)
			table = load("/lang/" + LANGUAGE + ".txt");
		return table;
	}

	/** Reads the table to its end; null when the resource is missing or unreadable. */
	private static Hashtable load(String name) {
		try {
			byte[] data = HttpClient.readResource(name);
			if (data == null)
				return null;
			String text = Util.decodeUtf8(data, 0, data.length);
			Hashtable t = new Hashtable();
			int start = 0;
			// Splits on '\n' only; a trailing '\r' from CRLF files is removed by unescape, and the
			// key is trimmed.
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				String line = text.substring(start, end);
				start = end + 1;
				int eq = line.indexOf('=');
				// Skips lines with no '=' or starting with it, and '#' comments; a later line with
				// the same id replaces the earlier one.
				if (eq <= 0 || line.startsWith("#"))
					continue;
				// A non-numeric id drops just that line, e.g. 'abc=x' is ignored while the rest of
				// the file still loads.
				try {
					t.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), unescape(line.substring(eq + 1)));
				} catch (NumberFormatException e) {
				}
			}
			return t;
		} catch (Throwable e) {
			return null;
		}
	}

	private static String unescape(String s) {
		if (s.endsWith("\r"))
			s = s.substring(0, s.length() - 1);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash makes the next character literal, except that backslash-n becomes a
			// newline, so backslash-t yields t; a lone backslash at the end stays.
			if (c == '\\' && i + 1 < s.length()) {
				char d = s.charAt(++i);
				sb.append(d == 'n' ? '\n' : d);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static boolean isReady() {
		return table() != null;
	}

	/** Text for id, or null when the table has none. */
	public static String getStringOrNull(int id) {
		Hashtable t = table();
		return t == null ? null : (String) t.get(new Integer(id));
	}

	/** Text for id, never null ("#id" when missing). */
	public static String get(int id) {
		String s = getStringOrNull(id);
		return s == null ? "#" + id : s;
	}

	/** Translation of a key name; the key itself where none is known. */
	public static String localize(String key) {
		return key;
	}

	public static String getLanguage() {
		return LANGUAGE;
	}

	public static boolean isRightToLeft() {
		return false;
	}

	public static void showDisclaimer() {
		Dialog.createInfo(get(DISCLAIMER_ID));
	}

	public static synchronized Strings getInfoPage() {
		if (infoPage == null)
			infoPage = new Strings();
		return infoPage;
	}

	/** Shows the info page. */
	public void open() {
		Dialog.createInfo(get(INFO_ID));
	}
}
