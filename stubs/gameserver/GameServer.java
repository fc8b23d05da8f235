// Stand-in: a plain stand-in for the game's server, for runs and tests on this machine only. It
// answers POST /game/2.php as the client expects (the D form field or the multipart form with an
// attached file), checks each request's signature with the client's own Utils.checksum, gives each
// reply a new key, registers users, keeps the chat log and answers every other request from what it
// holds. It never marks a user as paid: only a test's own call to setPaid does.
package gameserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.Utils;

public final class GameServer {
	private static final int CLIENT = 1;
	private static final String BOUNDARY = "--NNNNNAVACSNNNN";
	private final List<HttpServer> servers = new ArrayList<>();
	private final Map<String, String> users = new HashMap<>();
	private final Set<String> paid = new HashSet<>();
	private final Map<String, Integer> seen = new HashMap<>();
	/** Chat records: id=colour=icon=nick=text. */
	private final List<String> chat = new ArrayList<>();
	private final Random random = new Random();
	private int nextUser = 1001;
	/** Requests answered on each port, in the order the ports were given. */
	public final int[] served;
	public byte[] lastUpload;

	/** Usage: GameServer PORT... (8680 and 8681 when none is given). */
	public static void main(String[] args) throws IOException {
		int[] ports = args.length == 0 ? new int[] { 8680, 8681 } : new int[args.length];
		for (int i = 0; i < args.length; i++) {
			ports[i] = Integer.parseInt(args[i]);
		}
		new GameServer(ports);
		System.out.println("game server stand-in on 127.0.0.1, ports " + java.util.Arrays.toString(ports));
	}

	public GameServer(int... ports) throws IOException {
		served = new int[ports.length];
		for (int i = 0; i < ports.length; i++) {
			final int index = i;
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ports[i]), 0);
			server.createContext("/game/2.php", exchange -> handle(exchange, index));
			server.start();
			servers.add(server);
		}
		chat.add(record("-1", "Server", "Welcome. Write with Chat in the lobby."));
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	/** Only a test calls this: the stand-in never takes a payment. */
	public synchronized void setPaid(String user) {
		paid.add(user);
	}

	private void handle(HttpExchange exchange, int port) throws IOException {
		byte[] body = readAll(exchange);
		byte[] reply;
		synchronized (this) {
			served[port]++;
			reply = answer(body);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** <{(version:game:client:user:type:key:sign:text)}>, then the attached file of a multipart form. */
	private byte[] answer(byte[] body) {
		String raw = new String(body, StandardCharsets.ISO_8859_1);
		int start = raw.indexOf("<{(");
		int end = raw.indexOf(")}>", start);
		if (start < 0 || end < 0) {
			return frame(7, "Bad request", null);
		}
		String[] f = raw.substring(start + 3, end).split(":", 8);
		if (f.length < 8) {
			return frame(7, "Bad request", null);
		}
		String signed = f[0] + f[1] + f[2] + f[3] + f[4] + f[5] + f[7];
		if (!f[6].equals("" + Utils.checksum(signed, CLIENT, Integer.parseInt(f[5])))) {
			return frame(5, "The request's signature is wrong", null);
		}
		int fileAt = raw.indexOf("binary\r\n\r\n", end);
		if (fileAt >= 0) {
			fileAt += 10;
			int fileEnd = raw.lastIndexOf("\r\n" + BOUNDARY + "--");
			lastUpload = java.util.Arrays.copyOfRange(body, fileAt, fileEnd);
		}
		String user = f[3];
		String text = f[7];
		switch (Integer.parseInt(f[4])) {
		case 1:
			return connect(user);
		case 2:
			return register(Utils.unescape(text.split("\\|", -1)[0], '~'));
		case 3:
			// The settings' last row: the servers dialog is the client's own (-321).
			return frame(1, "23|1|1|More settings|0|0|-321|Open|1|Back|sicon|0=Servers=", null);
		case 4:
			String[] c = text.split("\\|", 3);
			return command(user, c[0], Integer.parseInt(c[1]), c.length > 2 ? c[2] : "");
		default:
			return frame(1, text(0, "Action " + f[4], "The server got action " + f[4] + " with " + Utils.unescape(text, '~') + "."), null);
		}
	}

	private byte[] register(String name) {
		if (name.trim().length() == 0) {
			return frame(3, Utils.escape("Type a name to register.", '~'), null);
		}
		if (users.containsValue(name)) {
			return frame(4, Utils.escape("The name " + name + " is taken.", '~'), null);
		}
		String id = "" + nextUser++;
		users.put(id, name);
		return frame(102, id, null);
	}

	private String name(String user) {
		String name = users.get(user);
		return name != null ? name : "Guest" + user;
	}

	private byte[] connect(String user) {
		seen.put(user, chat.size());
		return frame(1, "0|111|1||0|0|0||0|||" + (paid.contains(user) ? 1 : 0)
				+ "&0|110|1||0|0|0||0|||30"
				+ "&501|32|1||0|0|0||0|||" + Utils.escape(name(user), '~') + "^ online"
				+ "&" + chatList()
				+ "&82|33|1|Reply|0|0|83|Send|1|Back|sicon|1=Hello=^2=I agree=^3=%)="
				+ "&21|31|1||0|0|41||1|||q1=Find the key=quest^q2=Open the door=icon^q3=Meet Bob=male"
				+ "&85|1|1|Players|0|0|47|Pick|1|Back|sicon|" + players(4)
				+ "&20|1|1|Lobby|0|0|40|Open|-30|Quests|sicon|chat=Chat=^news=News=^rooms=Rooms=^colour=Colour=^date=Date="
				+ "^picture=Picture=^music=Music=^ring=Ring=^upload=Upload=^save=Save picture=^players=Players="
				+ "^log=Room log=^video=Video=^reset=Reset status=", null);
	}

	private String chatList() {
		StringBuilder list = new StringBuilder("11|30|9||0|0|-20||-40|||0");
		for (int i = Math.max(0, chat.size() - 20); i < chat.size(); i++) {
			list.append('^').append(chat.get(i));
		}
		return list.toString();
	}

	private String record(String id, String nick, String text) {
		return id + "=" + (id.startsWith("-") ? "2EBB03" : "1060C0") + "=icon=" + Utils.escape(nick, '~') + "=" + Utils.escape(": " + text, '~');
	}

	private String players(int fields) {
		StringBuilder rows = new StringBuilder();
		for (Map.Entry<String, String> u : users.entrySet()) {
			rows.append(rows.length() > 0 ? "^" : "").append(u.getKey()).append('=').append(Utils.escape(u.getValue(), '~'))
					.append(fields == 5 ? "=" + u.getKey() + "=online=male" : "=online=male");
		}
		return rows.length() > 0 ? rows.toString() : "0=Nobody yet=" + (fields == 5 ? "==" : "=") + "quest";
	}

	private static String text(int id, String title, String text) {
		return text(id, title, 0, 0, text);
	}

	/** A text screen; minutes above 0 keep it in the client's cache, replace 1 puts it in place of the top screen. */
	private static String text(int id, String title, int minutes, int replace, String text) {
		return id + "|2|1|" + Utils.escape(title, '~') + "|" + minutes + "|" + replace + "|1|OK|0||info|" + Utils.escape(text, '~');
	}

	private byte[] command(String user, String item, int command, String args) {
		switch (command) {
		case 15:
			if (seen.getOrDefault(user, 0) >= chat.size()) {
				return frame(1, "", null);
			}
			seen.put(user, chat.size());
			return frame(1, chatList(), null);
		case 31:
			return post(user, Utils.unescape(args.substring(0, args.indexOf('=')), '~'));
		case 83:
			String[] quick = { "", "Hello", "I agree", "%)" };
			String[] reply = args.split("\\|", 2);
			return post(user, quick[Integer.parseInt(reply[0])] + " (to " + (reply.length > 1 ? reply[1] : "") + ")");
		case 40:
			return lobby(args);
		case 42:
		case 44:
		case 45:
			// The colour picker, the folders and the date field are answered in their place.
			return frame(1, text(0, "Answer", 0, 1, command == 42 ? "Your colour is #" + args : command == 44 ? "Saved as " + args
					: "Your date is " + new java.util.Date(Long.parseLong(args.substring(0, args.indexOf('='))))), null);
		case 43:
			return frame(1, "0|101|1||0|0|0||0|||1&52|15|1|Your upload|0|0|1|OK|0|||upload", lastUpload);
		default:
			return frame(1, text(0, "Answer", "Item " + item + " sent command " + command + " with "
					+ Utils.unescape(args, '~') + "."), null);
		}
	}

	/** Adds the user's line to the chat; the reply closes the screen it was written in and shows the chat. */
	private byte[] post(String user, String line) {
		chat.add(record("" + (chat.size() + 1), name(user), line));
		seen.put(user, chat.size());
		return frame(1, "0|101|1||0|0|0||0|||1&" + chatList(), null);
	}

	private byte[] lobby(String row) {
		switch (row) {
		case "chat":
			return frame(1, "30|12|1|Say|0|0|31|Send|1|Back||=100=", null);
		case "news":
			return frame(1, text(22, "News", 1, 0, "Today " + new java.util.Date() + " :) The tournament starts at eight ;) "
					+ "Bring friends <3 and good luck.\rThis news is kept for a minute."), null);
		case "rooms":
			return frame(1, "24|11|1|Rooms|0|0|46|Enter|1|Back|sicon|red=*Red room=CC2020^green=*Green room=20A020^hall=Hall=12 players", null);
		case "colour":
			return frame(1, "25|6|1|Colour|0|0|42|Take|1|Back|sicon|336699", null);
		case "date":
			return frame(1, "26|13|1|Date|0|0|45|OK|1|Back||" + System.currentTimeMillis() + "=1=", null);
		case "picture":
			return frame(1, "27|15|1|Picture|0|0|1|OK|0|||picture", picture());
		case "music":
			return frame(1, "0|107|1||0|0|0||0|||audio/midi&" + text(28, "Music", "Playing a tune."), midi());
		case "ring":
			return frame(1, "0|102|1||0|0|0||0|||ring&" + text(28, "Ring", "Playing the ring."), null);
		case "upload":
			return frame(1, "50|17|1|Upload a file|0|0|43|Send|1|Back|sicon|", null);
		case "save":
			return frame(1, "51|18|1|Save to|0|0|44|Save|1|Back|sicon|picture.png", picture());
		case "players":
			return frame(1, "29|1|1|Players|0|0|47|Pick|1|Back|sicon|" + players(5), null);
		case "log":
			return frame(1, "31|5|1|Room log|0|0|-33|Options|1|Back|sicon|blue=Blue room^" + String.join("^", chat), null);
		case "video":
			return frame(1, "32|14|1|Video|0|0|1|OK|0|||video/mpeg", clip());
		case "reset":
			return frame(1, "33|104|1|Status|0|0|1|OK|0||info|" + Utils.escape("Your status is back to 0.", '~'), null);
		default:
			return frame(1, text(0, "Lobby", "Nothing under " + row + "."), null);
		}
	}

	/** {(code:key:sign:text[attached file])} with a new key. */
	private byte[] frame(int code, String text, byte[] file) {
		int key = random.nextInt(1000000000);
		String head = "{(" + code + ":" + key + ":" + Utils.checksum("" + code + key + text, CLIENT, key) + ":" + text;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(head.getBytes(StandardCharsets.ISO_8859_1), 0, head.length());
		if (file != null) {
			out.write(file, 0, file.length);
		}
		out.write(')');
		out.write('}');
		return out.toByteArray();
	}

	/** A picture it makes: stripes of colour with the time on them. */
	static byte[] picture() {
		BufferedImage image = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < 8; i++) {
			g.setColor(Color.getHSBColor(i / 8f, 0.7f, 0.9f));
			g.fillRect(i * 12, 0, 12, 64);
		}
		g.setColor(Color.BLACK);
		g.drawString(new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()), 20, 36);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** A clip: an MPEG-1 video stream of a sequence header (160x120, 25 frames/s), a group of pictures header and the end code. */
	static byte[] clip() {
		return new byte[] { 0, 0, 1, (byte) 0xb3, 0x0a, 0x00, 0x78, 0x13, (byte) 0xff, (byte) 0xff, (byte) 0xe0, (byte) 0xa0,
				0, 0, 1, (byte) 0xb8, 0x00, 0x08, 0x00, 0x40, 0, 0, 1, (byte) 0xb7 };
	}

	/** A tune it makes: a MIDI file of one track, a rising scale. */
	static byte[] midi() {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		int[] notes = { 60, 62, 64, 65, 67, 69, 71, 72 };
		for (int note : notes) {
			track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0 }, 0, 8);
		}
		track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 }, 0, 4);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.size() }, 0, 22);
		out.write(track.toByteArray(), 0, track.size());
		return out.toByteArray();
	}
}
