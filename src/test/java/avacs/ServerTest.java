/*
 * Drives the client over HTTP against a local GameServer that listens on two ports. It covers
 * registering, connecting, cached replies, video, the servers and options dialogs, settings
 * traffic and the idle poll. The tests run in name order because each builds on what the ones
 * before it leave. Test a registers Ann as user 1001, and b connects as that user. Test e turns
 * the first server off, so every later request goes to the second port. Test h depends on the chat
 * that b loaded.
 */
package avacs;

import static avacs.Phone.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gameserver.GameServer;
import unnamed.InputScreen;
import unnamed.ModeWidget;
import unnamed.Utils;
import unnamed.VideoItem;

/** Register, connect, commands, the poll, the reply cache, the servers and options dialogs, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {
	/**
	 * PORT and PORT + 1 are index 0 and 1 of server.served.
	 */
	static final int PORT = 18680;
	static GameServer server;

	@BeforeClass
	public static void startPhone() throws Exception {
		// The server starts before the phone, so both URLs in the Servers JAD line already answer.
		server = new GameServer(PORT, PORT + 1);
		Phone.start("Servers: http://127.0.0.1:" + PORT + "|http://127.0.0.1:" + (PORT + 1) + "\n");
		pastSplash();
		// No poll until the poll's own test: every answer from the server pushes the next one 600 s away.
		menus.processResponse(false, "0|110|600||0|0|0||0|||1");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Opens the name box with command -3 "6", submits the name and waits for the outcome item
	 * (-55). It returns that item's text unescaped with '~'.
	 */
	private static String register(String name) throws Exception {
		menus.onCommand(-3, "6");
		InputScreen box = (InputScreen) top();
		box.textBox.setString(name);
		box.commandAction(box.okCommand, null);
		until("the outcome", () -> top() != null && top().actionId == -55);
		return Utils.unescape(top().description, '~');
	}

	@Test
	public void a_registerStoresTheUserAndShowsTheOutcome() throws Exception {
		// The server numbers users from 1001, so the first registration gets 1001 and the client
		// stores it as _user.
		assertEquals("User 1001", register("Ann"));
		assertEquals("1001", host.settings.load("_user", "0"));
		assertEquals("Type a name to register.", register(""));
		assertEquals("The name Ann is taken.", register("Ann"));
		// Neither refusal replaces the stored user.
		assertEquals("1001", host.settings.load("_user", "0"));
	}

	@Test
	public void b_connectBuildsTheServersScreensAndStarThenClosesTheMenu() throws Exception {
		menus.onCommand(-3, "1");
		until("the lobby", () -> top().actionId == 20);
		// The base list of type 32 shows the registered name that the server sent with " online".
		assertEquals("Ann", ((ModeWidget) base(32)).labels[0]);
		assertTrue(((ModeWidget) base(30)).entries.size() > 0);
		// The quests (type 31) and players (action 85) come in the same connect reply, but they
		// only go into the base items and are never pushed on screen.
		for (Object item : menus.activeItems) {
			assertTrue("stored, not shown", ((unnamed.BaseScreen) item).type != 31 && ((unnamed.BaseScreen) item).actionId != 85);
		}
		star();
		assertTrue(menus.activeItems.isEmpty());
		assertTrue(menus.idle);
	}

	private static int served() {
		return server.served[0] + server.served[1];
	}

	@Test
	public void c_timedRepliesAreAnsweredFromTheCacheUntilTheyExpire() throws Exception {
		// served() adds up both ports, so one request adds exactly 1 wherever it went.
		int before = served();
		menus.sendCommand(20, 40, "news", null);
		until("the news", () -> top() != null && top().actionId == 22);
		assertEquals(before + 1, served());
		game(FIRE);
		// News came with a one-minute lifetime, so this second send is answered at once from the
		// cache and the count stays the same.
		menus.sendCommand(20, 40, "news", null);
		assertEquals(22, top().actionId);
		assertEquals("from the cache", before + 1, served());
		game(FIRE);
		Hashtable cache = (Hashtable) field(host, "cache");
		String kept = (String) cache.get("20|40|news");
		// A cache value ends in ':' and an expiry time in milliseconds. Rewriting the tail to now
		// - 1 turns "...:T" into "...:now-1", which makes the entry count as expired.
		cache.put("20|40|news", kept.substring(0, kept.lastIndexOf(':') + 1) + (System.currentTimeMillis() - 1));
		menus.sendCommand(20, 40, "news", null);
		until("the news again", () -> top() != null && top().actionId == 22);
		assertEquals("expired: from the server", before + 2, served());
		game(FIRE);
	}

	@Test
	public void d_videoPlaysTheClipInItsFormAndOkGoesBackToTheCanvas() throws Exception {
		Display display = Display.getDisplay(host);
		menus.sendCommand(20, 40, "video", null);
		until("the video's form", () -> display.getCurrent() instanceof Form);
		VideoItem video = (VideoItem) top();
		assertSame(video.form, display.getCurrent());
		assertEquals(Player.STARTED, video.player.getState());
		assertEquals("video/mpeg", video.player.getContentType());
		// OK closes the player before the canvas comes back, so CLOSED can be checked right away.
		video.commandAction(video.okCommand, null);
		assertEquals(Player.CLOSED, video.player.getState());
		until("the canvas back", () -> display.getCurrent() == menus.canvas);
		assertFalse(menus.activeItems.contains(video));
	}

	@Test
	public void e_serversDialogTurnsOneOffAndRequestsGoToTheOther() throws Exception {
		// Command -321 opens the servers dialog (-17); FIRE on its first row turns the first
		// server Off and saves the choice in the option store.
		menus.onCommand(-321, "0");
		assertEquals(-17, top().actionId);
		game(FIRE);
		assertEquals("Off", ((unnamed.MenuList) top()).rows[0][2]);
		assertEquals("0|1", host.optionStore.load(host.optionNames.toString(), ""));
		int first = server.served[0], second = server.served[1];
		menus.sendCommand(24, 46, "red", null);
		until("the answer", () -> top().actionId == 0);
		// After the change, only the second port's count grows.
		assertEquals(first, server.served[0]);
		assertEquals(second + 1, server.served[1]);
		game(FIRE);
		key(-7);
	}

	@Test
	public void f_optionsListStoresTheChoiceAndHandsAction6On() throws Exception {
		// The argument "blue=Blue room" becomes the option list's row. Picking it stores the key
		// and the label, then sends action 6 with "blue".
		menus.onCommand(-33, "blue=Blue room");
		assertEquals(-56, top().actionId);
		game(FIRE);
		until("the answer", () -> top() != null && top().actionId == 0);
		assertEquals("blue", host.selectedOption);
		assertEquals("Blue room", host.selectedValue);
		assertEquals("The server got action 6 with blue.", Utils.unescape(top().description, '~'));
		game(FIRE);
	}

	@Test
	public void g_settingsLastRowTrafficAndHelpsSecondButtonGoToTheServerAndCountBytes() throws Exception {
		long bytes = host.statistics.longValue();
		// The settings' last row asks the server, which answers with menu 23 whose row opens the
		// servers dialog. The two -7 presses then back out of the dialog and out of that menu.
		menus.onCommand(-5, "6");
		until("the servers' own menu", () -> top() != null && top().actionId == 23);
		game(FIRE);
		assertEquals("it opens the servers dialog", -17, top().actionId);
		key(-7);
		key(-7);
		int[] actions = { 5, 7 };
		String[] commands = { "-5:4", "-41:" };
		for (int i = 0; i < 2; i++) {
			// Each entry is split at its first ':' into the command id and its argument. For
			// example, "-5:4" becomes onCommand(-5, "4"), and "-41:" becomes -41 with an empty
			// argument.
			menus.onCommand(Integer.parseInt(commands[i].split(":")[0]), commands[i].split(":", 2)[1]);
			until("the answer", () -> top() != null && top().actionId == 0);
			assertTrue(Utils.unescape(top().description, '~').startsWith("The server got action " + actions[i]));
			game(FIRE);
		}
		// Every exchange above adds its bytes to statistics, so the total must have grown by more
		// than 100.
		assertTrue(host.statistics.longValue() > bytes + 100);
	}

	/** Another user writes a chat line straight to the server. */
	private static void postAs(String user, String text) throws Exception {
		// The fields are version 3, game 1, client 1, user, type 4 and key 0, then the sign, then
		// the text. The sign is checksum(version+game+client+user+type+key+text, 1, 0), which is
		// the check GameServer.answer makes.
		String request = "3:1:1:" + user + ":4:0:" + Utils.checksum("311" + user + "40" + text, 1, 0) + ":" + text;
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/game/2.php").openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(("D=<{(" + request + ")}>").getBytes("UTF-8"));
		InputStream in = http.getInputStream();
		// The reply is read to its end so that the request completes before the test goes on.
		while (in.read() >= 0) {
		}
	}

	@Test
	public void h_theIdlePollBringsAnotherUsersLine() throws Exception {
		// Code 110 with 1 takes back the 600 set in startPhone, and nextTick 0 makes the next poll
		// due at once.
		menus.processResponse(false, "0|110|1||0|0|0||0|||1");
		java.lang.reflect.Field tick = menus.getClass().getDeclaredField("nextTick");
		tick.setAccessible(true);
		tick.setLong(menus, 0);
		// Item 11 sends command 31. The server takes the line up to the first '=', so the escaped
		// text needs that '=' after it.
		postAs("2002", "11|31|" + Utils.escape("hi from Bob", '~') + "=");
		until("the new line", () -> {
			for (Object line : ((ModeWidget) base(30)).entries) {
				// A chat record has five fields, id=colour=icon=nick=text. User 2002 never
				// registered, so its nick is Guest2002.
				if (((Vector) line).size() == 5 && ((Vector) line).elementAt(3).equals("Guest2002")) {
					return true;
				}
			}
			return false;
		});
	}
}
