/*
 * Starts the client without a working connection and walks the main menu, settings, help, about,
 * name entry and exit by pressing its keys. The tests run in name order on one MIDlet, so each
 * starts where the last one left the screens. The last test exits, launches again and reads the
 * font settings back from the record stores kept under HOME.
 */
package avacs;

import static avacs.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.InputScreen;
import unnamed.MenuList;

/** Start, the main menu, settings, help, about, exit, and the settings kept over a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start("Servers: http://127.0.0.1:9\n");
	}

	@Test
	public void a_splashThenAnyKeyOpensMainMenuOverTheBaseLists() throws Exception {
		// Type 25 is the splash, the only item at start.
		assertEquals(25, top().type);
		pastSplash();
		assertNotNull(base(30));
		assertNotNull(base(32));
		// The lists of type 30 and 32 sit in baseItems, so the main menu is the only active item.
		assertEquals(1, menus.activeItems.size());
	}

	/** Picks the main menu's row and returns the dialog it opened. */
	private static MenuList pick(int row) throws Exception {
		// Moves the selection one step at a time toward row, presses FIRE, and returns the opened
		// item if it is a MenuList, else null.
		while (top().selection != row) {
			game(top().selection < row ? DOWN : UP);
		}
		game(FIRE);
		return top() instanceof MenuList ? (MenuList) top() : null;
	}

	@Test
	public void b_mainMenuEntriesReachTheirDialogs() throws Exception {
		String[][] rows = ((MenuList) top()).rows;
		// The main menu shows six rows whose ids are 1, 3, 4, 5, 6 and 7, in that order.
		assertEquals("1 3 4 5 6 7", rows[0][0] + " " + rows[1][0] + " " + rows[2][0] + " " + rows[3][0] + " " + rows[4][0] + " " + rows[5][0]);
		assertEquals(6, pick(1).rowCount);
		key(-7);
		assertEquals(-1, top().actionId);
		pick(2);
		assertEquals(-51, top().actionId);
		game(FIRE);
		pick(3);
		assertEquals(-52, top().actionId);
		// About shows the JAD version, and it ends with User 0 because no one has registered in
		// this run.
		assertTrue(top().description.contains("v1.0.0") && top().description.endsWith("User 0"));
		game(FIRE);
		pick(4);
		InputScreen name = (InputScreen) top();
		assertTrue(Display.getDisplay(host).getCurrent() instanceof TextBox);
		name.commandAction(name.cancelCommand, null);
		assertEquals(-1, top().actionId);
		star();
		assertEquals("without a connection '*' keeps the menu", -1, top().actionId);
	}

	@Test
	public void c_settingsRowsChangeAndAreShownAgain() throws Exception {
		MenuList settings = pick(1);
		boolean sound = host.soundOn;
		game(FIRE);
		// The first settings row turns sound on only when the host supports sound, so the expected
		// value depends on both.
		assertEquals(!sound && host.soundSupported, host.soundOn);
		int height = menus.font.getHeight();
		pick(1);
		assertEquals(2, host.fontSize);
		assertTrue(menus.font.getHeight() > height);
		// A new font size lays the screens out again: the main menu and the reopened settings make
		// two items, and the selection stays on row 1.
		assertEquals("laid out again on the main menu", 2, menus.activeItems.size());
		assertEquals(1, top().selection);
		pick(2);
		assertEquals(1, host.fontFace);
		pick(4);
		// Double buffering on makes an offscreen image, and turning it off drops the image.
		assertTrue(host.doubleBuffered);
		assertNotNull(menus.offscreenImage);
		settings = (MenuList) top();
		assertEquals(host.statistics.toString(), settings.rows[3][2]);
		assertEquals("On", settings.rows[4][2]);
		pick(4);
		assertNull(menus.offscreenImage);
	}

	@Test
	public void d_exitEndsTheMidletAndSettingsComeBackAfterARestart() throws Exception {
		AppHost first = host;
		// Loading settings leaves no record listener on the store.
		assertEquals("no lookup leaves a listener on the store", 0, ((Vector) field(field(host.settings, "store"), "recordListeners")).size());
		key(-7);
		star();
		menus.onCommand(-500, "0");
		assertFalse(menus.running);
		// After exit the store is closed, so load returns the default it is given.
		assertEquals("a closed store gives the default", "x", first.settings.load("_size", "x"));
		assertNotSame(first, MIDletBridge.getCurrentMIDlet());
		// Phone.launch uses file-based record stores, so the font size and face set in c come back
		// in the new MIDlet.
		launch();
		assertNotSame(first, host);
		assertEquals(2, host.fontSize);
		assertEquals(1, host.fontFace);
	}
}
