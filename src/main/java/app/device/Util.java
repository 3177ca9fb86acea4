/*
 * Stateless helpers for image creation and clipped drawing, byte and string conversion, number and
 * unit formatting, and parsing of decimal and version strings. The distance formatters choose
 * yards and miles or metres and kilometres from Settings.imperial and switch to the larger unit
 * past the limits that each public wrapper passes in. Failed conversions return null, an empty
 * string or a default instead of throwing.
 */
package app.device;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class Util {

	public static void beep() {
		// Bit 0 of audioCapability gates the tone, and failures to play it are ignored.
		if ((DeviceInfo.audioCapability & 1) != 0) {
			try {
			Manager.playTone(92, 10, 80);
				}catch (Throwable e) {
				}
		}
	}

	public static Image createImageFromBytes(byte[] data,
			int offset, int len) {
		// A zero length gives null without decoding, and a decoding error also gives null.
		if(len == 0) return null;
		try {
		return Image.createImage(data, offset, len);
		} catch (Throwable e) {
			return null;
		}
		
	}
	
	public static Image createImageFromAllBytes(byte[] data) {
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Throwable e) {
			return null;
		}
	}

	// Decodes up to len bytes, stopping at the first zero byte.
	public static String decodeString(byte[] data, int offset, int len,boolean useUtf8) {
		String encoding = "ISO-8859-1";
		try {
			// An unsupported encoding or an out-of-range offset is caught and yields an empty
			// string.
			if(useUtf8) encoding = "UTF-8";
				for (int i = 0; i < len; i++) {
					if (data[offset + i] == 0) {
						len=i;break;
					}
				}
				return new String(data, offset, len, encoding);
			} catch (Throwable e) {
				return "";
			}
	}

	public static String decodeLatin1(byte[] data, int offset, int len) {
		return decodeString(data,offset,len,false);
	}

	public static String decodeUtf8(byte[] data, int offset, int len) {
		return decodeString(data,offset,len,true);
	}

	public static void fillAndFrameRect(Graphics g, int fillColor, int borderColor,
			int x, int y, int width, int height) {
		g.setColor(fillColor);
		g.fillRect(x, y, width, height);
		if (borderColor >= 0) {
			g.setColor(borderColor);
			g.drawRect(x, y, width, height);
		}
	}

	public static void drawImageAligned(Graphics g, Image image, int x, int y, int w,
			int h, int imgX, int imgY, int anchor) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The anchor bits move the box like the Graphics anchors, 0x8 right, 0x20 bottom, 0x1
		// horizontal centre and 0x2 vertical centre; for example, RIGHT moves x from 100 to 60 for
		// a width of 40.
		if ((anchor & 0x8) != 0)
			x -= w;
		if ((anchor & 0x20) != 0)
			y -= h;
		if ((anchor & 0x1) != 0)
			x -= w / 2;
		if ((anchor & 0x2) != 0)
			y -= h / 2;
		// The clip limits drawing to the w by h box and the image is shifted by imgX and imgY, so
		// only that sub-region shows; 20 is TOP | LEFT, and the old clip is restored afterwards.
		g.setClip(x, y, w, h);
		g.drawImage(image, x - imgX, y - imgY, 20);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static String formatFraction(int i, int divisor, int intDigits,
			int fracDigits) {
		// For example, 1234 with divisor 100 and two digits for each part gives 12.34.
		return (new StringBuffer()).append(
				formatZeroPadded(i / divisor, intDigits, 0)).append(".")
				.append(formatZeroPadded(i % divisor, fracDigits, 0))
				.toString();
	}

	public static String formatZeroPadded(int value, int width,
			int decimalWidth) {
		String result = "";
		// Each pass adds one zero for each missing digit, so value 5 with width 3 gives 005 and 42
		// gives 042; decimalWidth appends zeros after the value in the same way.
		for (int i = value; width > 1; i /= 10) {
			if (i < 10)
				result = (new StringBuffer()).append(result).append("0")
						.toString();
			width--;
		}

		result = (new StringBuffer()).append(result).append(value).toString();
		for (int i = value; decimalWidth > 1; i /= 10) {
			if (i < 10)
				result = (new StringBuffer()).append(result).append("0")
						.toString();
			decimalWidth--;
		}

		return result;
	}

	private static String formatDistanceByUnit(int meters,
			int metricMeterLimit, int imperialMeterLimit) {
		// The two limits are compared against metres for metric output and against yards for
		// imperial output.
		return Settings.imperial ? formatImperialDistance(meters, metricMeterLimit, imperialMeterLimit)
				: formatMetricDistance(meters, metricMeterLimit, imperialMeterLimit);
	}

	public static String formatDistanceShort(int meters) {
		return formatDistanceByUnit(meters, 1000, 2000);
	}

	public static String formatDistanceLargeUnit(int meters) {
		return formatDistanceByUnit(meters, -1, 1000);
	}

	public static String formatDistanceRounded(int meters) {
		int rounded;
		if (Settings.imperial) {
			// Hundredths of a mile are rounded to whole miles, so 2414 m gives 150 and then 2.
			int i = (int) ((long) meters * 1000L / 16093L);
			rounded = (i + 50) / 100;
			if (rounded < 1)
				return "< 1 mi";
		} else {
			// Metres are rounded to whole kilometres, so 1499 m gives 1 and 1500 m gives 2.
			rounded = (meters + 500) / 1000;
			if (rounded < 1)
				return "< 1 km";
		}
		return (new StringBuffer()).append("").append(rounded).toString();
	}

	public static String formatDistanceLong(int meters) {
		return formatDistanceByUnit(meters, 2000, 4000);
	}

	public static String formatDistanceCompact(int meters) {
		// The inner test is always true in this branch, so imperial output uses 800 yards as its
		// first limit.
		return Settings.imperial ? formatImperialCompact(meters, Settings.imperial ? 800 : 1000, 4000)
				: formatMetricDistance(meters, 1000, 4000);
	}

	public static String formatDistanceYards(int meters) {
		if (Settings.imperial)
			meters = (int) ((long) meters * 10936L / 10000L);
		// Adding 5 and then truncating to a multiple of 5 turns 12 into 15 and 10 into 15.
		int rounded = ((meters + 5) / 5) * 5;
		return (new StringBuffer()).append("").append(rounded).toString();
	}

	public static String formatDistanceMedium(int meters) {
		return formatDistanceByUnit(meters, 1000, 1000);
	}

	private static String formatImperialDistance(int meters, int metricMeterLimit, int imperialMeterLimit) {
		// For example, 1500 m with limits 1000 and 2000 gives 1640 yd and 93 hundredths of a mile,
		// printed as 0.9 mi.
		int yards = (int) ((long) meters * 10936L / 10000L);
		int mi100 = (int) ((long) meters * 1000L / 16093L);
		if (yards < metricMeterLimit)
			return (new StringBuffer()).append(yards).append(" yd")
					.toString();
		if (yards < imperialMeterLimit)
			return (new StringBuffer()).append((mi100 + 5) / 100)
					.append(".").append((mi100 + 5) % 100 / 10).append(" mi")
					.toString();
		else
			return (new StringBuffer()).append((mi100 + 50) / 100).append(" mi")
					.toString();
	}

	private static String formatImperialCompact(int meters, int metricMeterLimit, int imperialMeterLimit) {
		// Yards are approximated as 1.1 times the metres and rounded to tens, so 2000 m gives 2200
		// yd and 1242 thousandths of a mile, printed as 1.24 mi.
		int yards = (110 * meters + 50) / 100;
		int mi1000 = (int) ((long) meters * 10000L / 16093L);
		int rounded = ((yards + 5) / 10) * 10;
		if (rounded < metricMeterLimit)
			return (new StringBuffer()).append(rounded).append(" yd")
					.toString();
		if (rounded < imperialMeterLimit)
			return (new StringBuffer()).append((mi1000 + 5) / 1000)
					.append(".").append(formatZeroPadded((mi1000 + 5) % 1000 / 10, 2, 0)).append(" mi")
					.toString();
		else
			return (new StringBuffer()).append((mi1000 + 500) / 1000).append(
					" mi").toString();
	}

	private static String formatMetricDistance(int meters, int metricMeterLimit,
			int transitionMeters) {
		// For example, 1234 m with limits 1000 and 2000 prints 1.2 km; formatDistanceLargeUnit
		// passes -1, so it never prints metres.
		if (meters < metricMeterLimit)
			return (new StringBuffer()).append(meters).append(" m")
					.toString();
		if (meters < transitionMeters)
			return (new StringBuffer())
					.append((meters + 50) / 1000).append(".")
					.append((meters + 50) % 1000 / 100).append(" km")
					.toString();
		else
			return (new StringBuffer()).append((meters + 500) / 1000).append(
					" km").toString();
	}

	public static String formatFixedDecimal(int value, int divisor, int fracDigits) {
		int whole = value / divisor;
		int frac = value % divisor;
		// For example, 1234 with divisor 1000 and 3 digits gives 1.234, and zero digits drop the
		// fraction.
		if (fracDigits > 0)
			return (new StringBuffer()).append("").append(whole).append(".")
					.append(
							formatZeroPadded(frac, fracDigits,
									0)).toString();
		else
			return (new StringBuffer()).append("").append(whole)
					.toString();
	}

	public static String formatMacAddress(String mac) {
		StringBuffer sb = new StringBuffer();
		if (mac == null || mac.length() == 0)
			return "---";
		// Only 12-character strings are split into colon-separated pairs, so AABBCCDDEEFF becomes
		// AA:BB:CC:DD:EE:FF.
		if (mac.length() != 12)
			return mac;
		for (int i = 0; i < 12; i += 2) {
			if (i > 0)
				sb.append(":");
			sb.append(mac.substring(i, i + 2));
		}

		return sb.toString();
	}

	public static String formatSpeed(int metresPerHour) {
		if (metresPerHour < 0)
			return "---";
		if (Settings.imperial) {
			// For example, 50000 m/h gives 50 kmh, or 3106 hundredths of a mile and so 31 mph.
			int mph100 = (int) (metresPerHour * 1000 / 16093L);
			return (new StringBuffer()).append("").append(
					(mph100 + 50) / 100).append(" mph").toString();
		} else {
			return (new StringBuffer()).append("").append(
					(metresPerHour + 500) / 1000).append(" kmh").toString();
		}
	}

	public static int[] getImagePixels(Image image) {
		if (image == null)
			return null;
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	public static byte[] stringToBytes(String str,boolean useUtf8) {
		String encoding = "ISO-8859-1";
		if(useUtf8) encoding = "UTF-8";
		try {
			return str.getBytes(encoding);
		} catch (Throwable e) {
			return null;
		}
	}

	public static byte[] stringToUtf8Bytes(String format) {
		return stringToBytes(format, true);
	}

	public static int currentMillis() {
		// The clock is truncated to 32 bits, and callers use the difference between two readings.
		return (int) currentTimeMillis();
	}

	public static String toHexString(int value, int minDigits) {
		char buffer[] = new char[64];
		int i;
		// Digits fill the buffer from its end, so 255 with minDigits 4 gives FF and is then padded
		// to 00FF, while 0 gives a single 0.
		for (i = 0; i < 64 && value != 0; value /= 16)
			buffer[63 - (i++)] = hexDigitChar(value & 0xf);

		for (; i == 0 || i < minDigits; i++)
			buffer[63 - i] = '0';

		return new String(buffer, 63 - i + 1, i);
	}

	public static int hexDigitValue(char ch) {
		// Expects 0 to 9 or A to F, and A maps to 10.
		if (ch >= 'A') {
			return (ch - 65) + 10;
		} else {
			return ch - 48;
		}
	}

	private static char hexDigitChar(int i) {
		if (i >= 10)
			return (char) (65 + (i - 10));
		else
			return (char) (48 + i);
	}

	public static boolean isNotEmpty(String s) {
		if (s != null && s.length() > 0)
			return true;
		return  false;
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static boolean regionEquals(byte[] aData1, byte[] aData2,int offset, int length)
	   {
	       int i=length;
	       int k=offset;

	       // Both arrays are compared over the same offset range.
	       while(i>0)
	       {
	           if(aData1[k]!=aData2[k])
	               return false;
	           --i;
	           ++k;
	       }
	       return true;
	   }

	public static boolean arraysEqual(int array1[], int array2[]) {
		if (array1 == null || array2 == null)
			return false;
		if (array1.length != array2.length)
			return false;
		for (int i = 0; i < array1.length; i++)
			if (array1[i] != array2[i])
				return false;
		return true;
	}

	public static byte[] copyBytes(byte[] src, int arraySourceOffset, int length) {
		byte[] dst = new byte[length];
		System.arraycopy(src, arraySourceOffset, dst, 0, length);
		return dst;
	}

	// Parses "whole.fraction" as whole * unit plus the leading fraction digits scaled by unit / 10, unit / 100, ...
	public static int parseScaledDecimal(String text, int unit) {
	    int fraction = 0;
	    int dot = text.indexOf('.');
	    if(dot>=0)
	    {
		String s = text.substring(dot + 1);
		text = text.substring(0,dot);
		// For example, "2.35" with unit 100 gives 235, and "1.5" with unit 1000 gives 1500.
		for (int i = 0, scale = unit / 10; i < s.length() && scale >= 1; i++, scale /= 10) {
			char ch = s.charAt(i);
			if (ch < '0' || ch > '9')
				break;
			fraction += scale * (ch - 48);
		}
	    }    
	    return fraction + unit * parseIntSafe(text);
	}

	public static int parseIntOrDefault(String s, int defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	public static int parseIntSafe(String s) {
		return parseIntOrDefault(s, 0);
	}

	public static int parseVersionTriple(String version) {
		if (version == null)
			return 0;
		int i = version.indexOf('.');
		if (i < 0)
			return 0;
		int j = version.indexOf('.', i + 1);
		if (j < 0)
			return 0;
		// For example, 1.2.3 packs to 66051, so later versions compare larger, and a string
		// without two dots gives 0.
		return (parseIntSafe(version.substring(0, i)) << 16)
				| (parseIntSafe(version.substring(i + 1, j)) << 8)
				| parseIntSafe(version.substring(j + 1));
	}

	public static int randomInRange(int lo, int hi) {
		// The value comes from the clock in tenths of a second, so calls within 100 ms get the
		// same value; for lo 1 and hi 6 the result is 1 plus that count modulo 6.
		int base = currentMillis() / 100;
		int offset = base % (hi - lo + 1);
		if (offset < 0)
			offset = -offset;
		return lo + offset;
	}

	public static String filterUpperAlnum(String text) {
		char[] chars = text.toCharArray();
		int outPos = 0;
		// Kept characters are compacted in place in the copied array.
		for (int i = 0; i < chars.length; i++)
			if (chars[i] >= 'A' && chars[i] <= 'Z' || chars[i] >= '0'
					&& chars[i] <= '9')
				chars[outPos++] = chars[i];
		return new String(chars, 0, outPos);
	}

	public static boolean sleepMillis(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException interruptedexception) {
			return false;
		}
		return true;
	}

	public static String safeSubstring(String s, int len) {
		try {
			// len is capped at the string length, and a null string is caught and gives null.
			if (len > s.length())
				len = s.length();
			s = s.substring(0, len);
		} catch (Throwable e) {
			return null;
		}
		return s;
	}

}
