/*
 * Runs the phone against five servers, four of which fail on purpose. It checks that each failure
 * ends in its own alert once the progress bar has gone, and that a request with a working server
 * enabled is answered by that server. Each request picks its servers by rewriting the host's
 * enabled flags.
 */
package avacs;

import static avacs.Phone.*;
import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

/** Each failure of a request shows its own alert; a retry goes to the enabled server that answers fastest. */
public class ErrorsTest {
	static final int PORT = 18690;
	static GameServer server;

	@BeforeClass
	public static void startPhone() throws Exception {
		// PORT: nothing listens; +1 answers HTTP 500; +2 a reply with too few fields; +3 a bad signature.
		String[] replies = { null, "", "{(1:2)}", "{(1:5:123:text)}" };
		// The loop starts at 1 because PORT itself gets no listener, so replies[0] is never read.
		for (int i = 1; i < 4; i++) {
			final byte[] reply = replies[i].getBytes("UTF-8");
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT + i), 0);
			s.createContext("/game/2.php", exchange -> {
				exchange.getRequestBody().close();
				// An empty reply is sent as status 500 with length -1, which means no body.
				exchange.sendResponseHeaders(reply.length == 0 ? 500 : 200, reply.length == 0 ? -1 : reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			});
			s.start();
		}
		server = new GameServer(PORT + 4);
		StringBuilder servers = new StringBuilder("Servers: ");
		for (int i = 0; i < 5; i++) {
			// The list is '|'-joined in port order, so flag i of enabledFlags switches server PORT
			// + i.
			servers.append(i > 0 ? "|" : "").append("http://127.0.0.1:").append(PORT + i);
		}
		Phone.start(servers + "\n");
		pastSplash();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static String alertFor(String flags) throws Exception {
		Display display = Display.getDisplay(host);
		display.setCurrent(menus.canvas);
		// Rewrites the flags in place; the host reloads the sender's servers only when they differ
		// from those last loaded.
		host.enabledFlags.setLength(0);
		host.enabledFlags.append(flags);
		menus.sendCommand(1, 50, "x", null);
		until("the progress bar while the request runs", () -> Phone.top().type == 24);
		until("the alert", () -> display.getCurrent() instanceof Alert);
		assertEquals("the progress bar is gone", -1, Phone.top().actionId);
		return ((Alert) display.getCurrent()).getString();
	}

	@Test
	public void eachFailureShowsItsOwnTextAfterTheProgressBar() throws Exception {
		assertEquals("Network error", alertFor("1|0|0|0|0"));
		assertTrue(alertFor("0|1|0|0|0").startsWith("Server error 500-"));
		assertEquals("The reply is too short", alertFor("0|0|1|0|0"));
		assertEquals("The reply is damaged", alertFor("0|0|0|1|0"));
	}

	@Test
	public void aRetryGoesToTheServerThatAnswers() throws Exception {
		Display.getDisplay(host).setCurrent(menus.canvas);
		host.enabledFlags.setLength(0);
		// Only PORT, where nothing listens, and the game server at PORT + 4 are enabled.
		host.enabledFlags.append("1|0|0|0|1");
		menus.sendCommand(1, 50, "x", null);
		until("the answer", () -> Phone.top() != null && Phone.top().actionId == 0);
		assertEquals(1, server.served[0]);
	}
}
