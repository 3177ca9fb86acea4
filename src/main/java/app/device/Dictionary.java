/*
 * Supplies the key tables for text input and a lazily loaded pinyin dictionary. load reads the
 * resource once into two parallel arrays, syllables[i] and hanzi[i]. match compares each syllable,
 * or its digit-key spelling, with the typed sequence. loadWordChars copies the characters of one
 * syllable into a caller's buffer.
 */
package app.device;

import app.device.IO.HttpClient;

import java.util.Vector;

/**
 * Key tables of the input modes, and the dictionary of mode 8: a key sequence gives pinyin
 * syllables, each of which gives the characters it spells (table /dict/pinyin.txt, UTF-8, one
 * "syllable characters" line each).
 */
public final class Dictionary {
	private Dictionary() {
	}

	/** Modes offered in the input-mode menu: 1 digits, 2 lower case, 3 upper case, 8 pinyin. */
	public static final int[] ids = {1, 2, 3, 8};
	public static final String[] modeNames = {"123", "abc", "ABC", "Pinyin"};
	public static final String[] keyChars = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
	private static final String[] lower = {" 0", ".,?!'-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
	private static final String[] upper = {" 0", ".,?!'-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
	/** The letters of each digit key, by mode - 1. */
	public static final String[][] keyTable = {keyChars, lower, upper, null, null, null, null, lower};
	private static String[] syllables;
	private static String[] hanzi;

	/**
	 * Runs once. Because syllables is set even after a failed read, later calls return early with
	 * empty tables, and match then finds nothing.
	 */
	private static synchronized void load() {
		if (syllables != null) {
			return;
		}
		Vector s = new Vector();
		Vector h = new Vector();
		try {
			byte[] data = HttpClient.readResource("/dict/pinyin.txt");
			String text = Util.decodeUtf8(data, 0, data.length);
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				String line = text.substring(start, end).trim();
				int sp = line.indexOf(' ');
				// Lines with no space, or one only at the start, are skipped. Example: "ma abc"
				// adds syllable "ma" with the characters "abc".
				if (sp > 0) {
					s.addElement(line.substring(0, sp));
					h.addElement(line.substring(sp + 1).trim());
				}
				start = end + 1;
			}
		} catch (Throwable e) {
		}
		syllables = new String[s.size()];
		s.copyInto(syllables);
		hanzi = new String[h.size()];
		h.copyInto(hanzi);
	}

	// The digit keys that spell a syllable
	private static String toKeys(String word) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < word.length(); i++) {
			for (int d = 2; d <= 9; d++) {
				// Only keys 2-9 are searched, so characters found on none of them add no digit.
				// Example: "ma" becomes "62".
				if (lower[d].indexOf(word.charAt(i)) >= 0) {
					b.append((char) ('0' + d));
				}
			}
		}
		return b.toString();
	}

	/**
	 * Fills words with the syllables keySeq spells (digit keys when keypad, else letters): exact
	 * ones first, then longer ones it begins, flagged 1. Returns how many.
	 */
	public static int match(String keySeq, boolean keypad, String[] words, int[] flags) {
		load();
		int count = 0;
		for (int pass = 0; pass < 2; pass++) {
			// Matching stops once words is full, so exact matches found in pass 0 are never pushed
			// out by prefix matches.
			for (int i = 0; i < syllables.length && count < words.length; i++) {
				String spelled = keypad ? toKeys(syllables[i]) : syllables[i];
				// Example with the keypad: "62" matches "ma" exactly in pass 0, while "6" finds it
				// only in pass 1, flagged 1. Requiring a longer spelling keeps pass 1 from
				// repeating pass 0's hits.
				if (pass == 0 ? spelled.equals(keySeq) : spelled.length() > keySeq.length() && spelled.startsWith(keySeq)) {
					words[count] = syllables[i];
					flags[count++] = pass;
				}
			}
		}
		return count;
	}

	/** Copies up to max characters of word, from index off, to out[off...]; returns how many. */
	public static int loadWordChars(String word, boolean unused, int off, int max, char[] out) {
		load();
		for (int i = 0; i < syllables.length; i++) {
			if (syllables[i].equals(word)) {
				int n = 0;
				// The copy stops at whichever ends first: max, the syllable's characters, or the
				// end of out. An unknown word returns 0.
				while (n < max && off + n < hanzi[i].length() && off + n < out.length) {
					out[off + n] = hanzi[i].charAt(off + n);
					n++;
				}
				return n;
			}
		}
		return 0;
	}
}
