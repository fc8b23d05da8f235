package avacs;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MediaTask;
import unnamed.MenuController;
import unnamed.RequestSender;
import unnamed.Settings;
import unnamed.Utils;

/**
 * The MIDlet. It loads the string table and the settings, builds the request sender, the sound
 * player and the menus, and carries the menus' requests to the server off the paint thread.
 */
public final class AppHost extends MIDlet {
	public boolean doubleBuffered;
	public int fontFace;
	public int fontSize;
	public int status;
	public Settings settings;
	public boolean soundOn;
	public boolean soundSupported = false;
	/** Bytes exchanged with the server. */
	public Long statistics = new Long(0);
	public String version;
	public String selectedOption = "";
	public String selectedValue = "";
	/** The server list and its on/off flags, '|'-joined; the flags are kept in optionStore under the list. */
	public StringBuffer optionNames;
	public StringBuffer enabledFlags;
	public Settings optionStore;
	public MenuController controller;
	public RequestSender sender;
	private MediaTask player;
	private String[] strings;
	/** Timed reply entries by request; each entry ends with ':' and its expiry. */
	private Hashtable cache = new Hashtable();
	/** The flags the sender's servers were last loaded with. */
	private String loadedFlags = null;

	/**
	 * startApp runs again after a pause; once the controller exists everything is already loaded,
	 * so the second call does nothing.
	 */
	protected void startApp() {
		if (controller != null) {
			return;
		}
		strings = loadStrings("/strings.txt");
		settings = new Settings("settings");
		settings.open();
		// Each setting falls back to its default when nothing was stored: sound on, size 1, face
		// 0, no double buffer, status 0.
		soundOn = settings.load("_sound", "1").equals("1");
		fontSize = Integer.parseInt(settings.load("_size", "1"));
		fontFace = Integer.parseInt(settings.load("_face", "0"));
		doubleBuffered = settings.load("_buffer", "0").equals("1");
		status = Integer.parseInt(settings.load("_Status", "0"));
		version = Utils.getProperty(this, "MIDlet-Version", "");
		// A Servers property in the JAD or manifest wins over the list stored under _http.
		optionNames = new StringBuffer(Utils.getProperty(this, "Servers", settings.load("_http", "")));
		optionStore = new Settings("servers");
		optionStore.open();
		// The flags are keyed by the whole server list, so a changed list starts with no flags
		// stored.
		enabledFlags = new StringBuffer(optionStore.load(optionNames.toString(), ""));
		sender = new RequestSender(settings, this, strings, 1, 1);
		try {
			// The player is made only where the phone has the media API.
			Class.forName("javax.microedition.media.Player");
			player = (MediaTask) Class.forName("unnamed.SoundPlayer").newInstance();
			soundSupported = player.isReady();
		} catch (Throwable e) {
		}
		// A stored "sound on" counts for nothing on a phone without a working player.
		soundOn = soundOn && soundSupported;
		controller = new MenuController(Display.getDisplay(this), strings, this);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// The settings are saved only once; a second call finds the controller null and only
		// notifies.
		if (controller != null) {
			controller.running = false;
			settings.save("_sound", soundOn ? "1" : "0");
			settings.save("_size", "" + fontSize);
			settings.save("_face", "" + fontFace);
			settings.save("_buffer", doubleBuffered ? "1" : "0");
			settings.close();
			optionStore.close();
			controller = null;
		}
		notifyDestroyed();
	}

	public void playMedia(String key, String type, int loops, byte[] data) {
		if (soundOn && player != null) {
			player.play(key, type, loops, data);
		}
	}

	/** A menu's command to the server; a String data is the reply's timed entries to keep for it. */
	public void sendRequest(int itemId, int command, String args, final Object data) {
		// The key is itemId|command|args; for example, item 5, command 50, args "x" gives
		// "5|50|x".
		final String request = "" + itemId + '|' + command + '|' + args;
		// A String data stores the timed entries under that key and sends nothing.
		if (data instanceof String) {
			cache.put(request, data);
			return;
		}
		String cached = fromCache(request);
		// Kept entries answer at once, with no thread and no request.
		if (cached != null) {
			controller.processResponse(false, cached);
			return;
		}
		// The network call runs on its own thread so that it never blocks the caller, which may be
		// the paint thread.
		new Thread() {
			public void run() {
				request(4, request, (byte[]) data);
			}
		}.start();
	}

	/** 1 connect, 2 register with the name given, 3, 5, 6 and 7 asked of the server with their data. */
	public void performAction(final String data, final int action) {
		new Thread() {
			public void run() {
				if (action == 1) {
					// Takes the stored user and key; only a new user goes to the server here.
					sender.login("", "", new StringBuffer(), "", false);
				}
				request(action, data, null);
			}
		}.start();
	}

	private void request(int type, String text, byte[] file) {
		// Registering starts from an empty buffer. Otherwise the same buffer carries the text out
		// and the reply back.
		StringBuffer reply = new StringBuffer(type == 2 ? "" : text);
		// One request at a time, from its progress bar to its answer, so that a poll running
		// beside a command neither takes the command's bar away nor its answer.
		synchronized (sender) {
			// The progress bar's run time is the last measured latency.
			controller.showValue(sender.lastLatency, "");
			// Servers are reloaded inside the lock, so flags changed since the last request take
			// effect now.
			loadServers();
			sender.payload = file;
			// Registering goes through login, which stores the new user's id (reply 102).
			int result = type == 2 ? sender.login(text, "", reply, "", true) : sender.sendRequest(type, reply);
			// The attached bytes are handed over before the reply is processed, so the items it
			// builds can find them.
			controller.pendingData = sender.payload;
			// Takes the progress bar off before the reply or the error alert is shown.
			controller.popOne();
			count(text, reply, file);
			// Any result of zero or less fails. A register succeeds on any positive result, and
			// any other request succeeds only on 1.
			if (result <= 0 || type != 2 && result != 1) {
				sender.showError(result, reply);
			} else if (type == 2) {
				// Result 102 shows string 102 followed by the id from the reply. Other results
				// show the unescaped reply.
				controller.onCommand(-61, result == 102 ? strings[102] + reply : Utils.unescape(reply.toString(), '~'));
			} else {
				controller.processResponse(true, reply.toString());
			}
		}
	}

	/** The servers in use follow the on/off flags of the servers dialog. */
	private void loadServers() {
		// loadedFlags starts as null, so the first request always loads the servers.
		if (!enabledFlags.toString().equals(loadedFlags)) {
			loadedFlags = enabledFlags.toString();
			sender.loadServers(optionNames.toString(), loadedFlags);
		}
	}

	private void count(String text, StringBuffer reply, byte[] file) {
		// The text lengths are counted in characters, not encoded bytes.
		long bytes = text.length() + reply.length() + (file == null ? 0 : file.length);
		if (sender.payload instanceof byte[]) {
			bytes += ((byte[]) sender.payload).length;
		}
		// A Long cannot change, so the running total is replaced each time.
		statistics = new Long(statistics.longValue() + bytes);
	}

	/** The entries kept for a request that have not expired, or null when none is left. */
	private String fromCache(String request) {
		String kept = (String) cache.get(request);
		if (kept == null) {
			return null;
		}
		StringBuffer fresh = new StringBuffer();
		String[] entries = Utils.split(kept, '&');
		for (int i = 0; i < entries.length; i++) {
			// The expiry follows the last ':'. For example, "a=b:5000" gives "a=b" while the clock
			// reads below 5000 ms.
			int cut = entries[i].lastIndexOf(':');
			if (Long.parseLong(entries[i].substring(cut + 1)) > System.currentTimeMillis()) {
				fresh.append(fresh.length() > 0 ? "&" : "").append(entries[i].substring(0, cut));
			}
		}
		// Null when every entry has expired, so the request goes to the server.
		return fresh.length() > 0 ? fresh.toString() : null;
	}

	/** One string a line, UTF-8. */
	private String[] loadStrings(String name) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			// A missing resource or a read error keeps only the lines read so far.
			InputStream in = getClass().getResourceAsStream(name);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			int c;
			while ((c = reader.read()) >= 0) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			reader.close();
		} catch (Exception e) {
		}
		// The last line is kept even without a final newline; a file ending in '\n' gives a
		// trailing empty string.
		lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
