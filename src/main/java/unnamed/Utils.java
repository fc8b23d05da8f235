package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Helpers shared by the screens, the request sender and the host. */
public final class Utils {
	/** Characters that the protocol uses as separators; escape hides them in a field. */
	private static final String SEPARATORS = "|&:^=~";

	/** Splits on separator; an empty string gives no fields, trailing empty fields are kept. */
	public static String[] split(String text, char separator) {
		// An empty text gives no fields, but "a|" gives "a" and "".
		if (text.length() == 0) {
			return new String[0];
		}
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == separator) {
				count++;
			}
		}
		String[] fields = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++) {
			int end = text.indexOf(separator, start);
			if (end < 0) {
				end = text.length();
			}
			fields[i] = text.substring(start, end);
			start = end + 1;
		}
		return fields;
	}

	/** Writes each separator, carriage return and non-ASCII character as escapeChar and four hex digits. */
	public static String escape(String text, char escapeChar) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == escapeChar || c == '\r' || c > 127 || SEPARATORS.indexOf(c) >= 0) {
				String hex = Integer.toHexString(c);
				// Pads to four hex digits: '=' (0x3d) becomes "~003d" when the escape character is
				// '~'.
				out.append(escapeChar).append("0000".substring(hex.length())).append(hex);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/** The inverse of escape. */
	public static String unescape(String text, char escapeChar) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// An escape character needs four more characters after it. Near the end, or with bad
			// hex after it, it stays as a plain character.
			if (c == escapeChar && i + 4 < text.length()) {
				try {
					c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
					i += 4;
				} catch (NumberFormatException e) {
				}
			}
			out.append(c);
		}
		return out.toString();
	}

	/** The image /name.png, or null when the name is empty or no such image ships. */
	public static Image loadImage(String name) {
		try {
			// An empty name returns null without looking for "/.png".
			return name.length() == 0 ? null : Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** A property of the JAD or manifest, or def when it is not set. */
	public static String getProperty(MIDlet midlet, String key, String def) {
		String value = midlet.getAppProperty(key);
		// The value is trimmed, so spaces around it in the JAD are dropped.
		return value == null ? def : value.trim();
	}

	/** The Nokia full-screen canvas where the phone has it, else the MIDP canvas. */
	public static Object createCanvas() {
		try {
			// Looked up by name, so a phone without the Nokia class never loads HandlerCanvas.
			Class.forName("com.nokia.mid.ui.FullCanvas");
			return Class.forName("unnamed.HandlerCanvas").newInstance();
		} catch (Throwable e) {
			return new MainCanvas();
		}
	}

	/** The JSR-75 files where the phone has them, else the Siemens ones. */
	public static FileHandleBase createFileHandle() {
		try {
			// Same as the canvas: FileHandle is loaded only where FileConnection exists.
			Class.forName("javax.microedition.io.file.FileConnection");
			return (FileHandleBase) Class.forName("unnamed.FileHandle").newInstance();
		} catch (Throwable e) {
		}
		try {
			return (FileHandleBase) Class.forName("unnamed.SiemensFileHandle").newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	/** Optional APIs (sound, SMS, video) are looked for only on a MIDP 2 phone. */
	public static boolean extensionsEnabled() {
		String profiles = System.getProperty("microedition.profiles");
		// Matches "MIDP-2.0", alone or among other profiles in the list.
		return profiles != null && profiles.indexOf("MIDP-2") >= 0;
	}

	/** The signature of a request or reply: an FNV-1a hash seeded with the client id and the key. */
	public static int checksum(String text, int clientId, int key) {
		// 0x811c9dc5 and 16777619 are the 32-bit FNV offset basis and prime; the multiply wraps at
		// 32 bits.
		int hash = 0x811c9dc5 ^ clientId ^ key * 31;
		for (int i = 0; i < text.length(); i++) {
			hash = (hash ^ text.charAt(i)) * 16777619;
		}
		// The mask keeps the result non-negative.
		return hash & 0x7fffffff;
	}

	/** The reply body between the server's frame; it is sent as it is, with no cipher. */
	public static byte[] decode(byte[] body) {
		return body;
	}

	/** {offset, length} of a PNG, MIDI or MPEG-1 video file appended after the reply text, or null. */
	public static int[] findPayload(byte[] data) {
		// The first signature found wins, and the file is taken to run to the end of the array.
		for (int i = 0; i + 3 < data.length; i++) {
			if ((data[i] == (byte) 0x89 && data[i + 1] == 'P' && data[i + 2] == 'N' && data[i + 3] == 'G')
					|| (data[i] == 'M' && data[i + 1] == 'T' && data[i + 2] == 'h' && data[i + 3] == 'd')
					|| (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1 && data[i + 3] == (byte) 0xb3)) {
				return new int[] { i, data.length - i };
			}
		}
		return null;
	}
}
