/*
 * Pays by SMS with the number, code and price taken from the JAD. The JAD lines count only when
 * this class is the first to start the phone in the JVM, since Phone.start runs just once. The
 * error test checks that a refused number leaves Connection.SENT unchanged.
 */
package avacs;

import static avacs.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import unnamed.MenuList;

public class SmsTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		start("Number: 5555\nCode: PAY1\nPrice: 1 USD\n");
		until("the main menu", () -> top() != null && top().actionId == -1);
	}

	@Test
	public void payBySmsSendsTheCodeToTheNumberAndLeavesStatusUnpaid() throws Exception {
		menus.onCommand(-1, "0");
		until("the main menu", () -> top() != null && top().actionId == -1);
		String[][] rows = ((MenuList) top()).rows;
		int row = 0;
		// Looks up the row whose id is "8", then moves DOWN that many times to select it.
		while (!rows[row][0].equals("8")) {
			row++;
		}
		for (int i = 0; i < row; i++) {
			game(DOWN);
		}
		game(FIRE);
		until("the payment info", () -> top().actionId == -54);
		String info = top().description;
		assertTrue(info, info.contains("5555") && info.contains("PAY1") && info.contains("1 USD"));
		int sent = Connection.SENT.size();
		game(FIRE);
		// Each message sent through the emulator's SMS connection is added to Connection.SENT as
		// {number, text}.
		until("the SMS", () -> Connection.SENT.size() > sent);
		assertArrayEquals(new String[] { "5555", "PAY1" }, (String[]) Connection.SENT.lastElement());
		assertEquals(sent + 1, Connection.SENT.size());
		assertEquals(-1, top().actionId);
		// Sending the SMS does not change the status; it stays 0.
		assertEquals(0, host.status);
	}

	@Test
	public void numberTheRadioRefusesShowsTheErrorWithItsReason() throws Exception {
		int sent = Connection.SENT.size();
		// Code -81 asks for an SMS to "abc". The send is refused, so error item -117 is shown with
		// the reason and nothing is added to SENT.
		menus.processResponse(false, "-81|19|1||0|1|-200||0|||abc=PAY1=");
		until("the error", () -> top() != null && top().actionId == -117);
		assertTrue(top().description, top().description.contains("bad number abc"));
		assertEquals(sent, Connection.SENT.size());
		// Pops the error item so it does not stay on top.
		menus.popOne();
	}
}
