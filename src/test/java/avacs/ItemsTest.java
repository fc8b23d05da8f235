/*
 * Shows one entry of each item type through the menu controller, as a server reply would, and
 * checks how each is parsed, laid out, painted and keyed. It then tests the helpers for column
 * widths, remembered rows, smileys and wrapping. An entry is '|'-separated fields ending in
 * '^'-separated rows, and each row's fields are split by '='.
 */
package avacs;

import static avacs.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.*;

/** Every item type of MenuController.addItem, shown as a reply shows it, then the rules under them. */
public class ItemsTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start("Servers: http://127.0.0.1:9\n");
	}

	@Before
	public void clearOverlays() {
		// Each test starts with no active item, whatever the one before left open.
		menus.activeItems.removeAllElements();
		menus.needsRedraw = true;
	}

	static Image paints(BaseScreen item) {
		Image screen = Image.createImage(176, 208);
		item.render(screen.getGraphics());
		return screen;
	}

	/** An 'x' string at least px pixels wide in the menus' font. */
	static String wide(int px) {
		String s = "x";
		while (menus.font.stringWidth(s) < px) {
			s += "x";
		}
		return s;
	}

	@Test
	public void menuListShowsColumnsMarkerAndClosesOnFire() throws Exception {
		MenuList m = (MenuList) show("60|1|2|Pick|0|0|1|OK|1|Back|sicon|a=Ann=male^b=_Bob=nosuch^c=C~003dy=");
		assertEquals(3, m.rowCount);
		// A leading '_' on a label marks its row and is stripped, so _Bob gives Bob with
		// highlighted[1] set. C~003dy unescapes to C=y, and the icon named nosuch is left null.
		assertArrayEquals(new boolean[] { false, true, false }, m.highlighted);
		assertEquals("Bob", m.rows[1][1]);
		assertEquals("C=y", m.rows[2][1]);
		assertNotNull(m.icons[0]);
		assertNull(m.icons[1]);
		paints(m);
		game(DOWN);
		assertEquals("b", m.getHint());
		game(FIRE);
		assertTrue(menus.activeItems.isEmpty());
	}

	@Test
	public void serverReplyStores33And31And85UntilAsked() throws Exception {
		menus.processResponse(true, "82|33|1|Reply|0|0|1|Send|1|Back|sicon|1=Hello=^2=Hi="
				+ "&21|31|1||0|0|0||1|||q1=Find=quest&85|1|1|Players|0|0|1|Pick|1|Back|sicon|7=Ann=online=male"
				+ "&20|1|1|Lobby|0|0|1|Open|-30|Quests|sicon|chat=Chat=");
		assertEquals(1, menus.activeItems.size());
		assertEquals(20, top().actionId);
		// -20 opens entry 82 as a type 1 list and keeps 9 as the extra parameter. -30 and -40 then
		// open the icon bar and list 85 in turn, which leaves four items stacked.
		menus.onCommand(-20, "9");
		assertEquals(82, top().actionId);
		assertEquals(1, top().type);
		assertEquals("9", menus.extraParam);
		menus.onCommand(-30, "");
		assertEquals(31, top().type);
		menus.onCommand(-40, "");
		assertEquals(85, top().actionId);
		assertEquals("online", ((MenuList) top()).rows[0][2]);
		assertEquals(4, menus.activeItems.size());
	}

	@Test
	public void textDialogWrapsSmileysAndScrolls() throws Exception {
		String text = "Today the tournament starts at eight :) bring friends and good luck\r";
		for (int i = 1; i <= 12; i++) {
			text += "line " + i + "\r";
		}
		// Escaping with '~' keeps the '=' of a=b and the returns from splitting the entry, so they
		// reach the dialog as text.
		ChoiceWidget d = (ChoiceWidget) show("40|2|1|News|0|0|1|OK|0||info|" + Utils.escape(text + "a=b", '~'));
		assertTrue(d.wrappedLines.length > 14);
		for (int i = 0; i < d.wrappedLines.length; i++) {
			assertTrue(d.wrappedLines[i], menus.font.stringWidth(d.wrappedLines[i]) <= d.clipWidth - 10);
		}
		assertTrue(d.rows.toString().contains("[Ljavax.microedition.lcdui.Image;"));
		assertEquals("a=b", d.wrappedLines[d.wrappedLines.length - 1]);
		assertTrue("more rows than fit", d.rowCount > 1);
		paints(d);
		game(DOWN);
		assertEquals(1, d.selection);
		game(UP);
		game(UP);
		assertEquals(d.rowCount - 1, d.selection);
		game(FIRE);
		assertTrue(menus.activeItems.isEmpty());
		d.onLayout();
		assertEquals("a second layout keeps a row a line", d.wrappedLines.length, d.rows.size());
	}

	@Test
	public void chatLogMovesByRecordAndIsReusedBySecondLog() throws Exception {
		String log = "31|5|1|Room log|0|0|1|OK|1|Back|sicon|blue=Blue room^";
		// The row bad=row has too few fields and is dropped, so two records remain and the last is
		// selected. The header before the first '^' is the hint.
		ChoiceWidget c = (ChoiceWidget) show(log + "1=1060C0=icon=Bob=: hi^bad=row^2=2EBB03=nosuch=Ann=: :) yo");
		assertEquals("blue=Blue room", c.getHint());
		assertEquals(2, c.rowCount);
		assertEquals(1, c.selection);
		paints(c);
		game(UP);
		assertEquals(0, c.selection);
		game(DOWN);
		assertEquals(1, c.selection);
		// The same entry again appends its record to the shown log (3 rows). With 9 in place of 1
		// in the third field, the log is replaced by the new records.
		menus.processResponse(false, log + "3=1060C0=icon=Cy=: new");
		assertSame(c, top());
		assertEquals(1, menus.activeItems.size());
		assertEquals(3, c.rowCount);
		menus.processResponse(false, log.replace("|5|1|", "|5|9|") + "4=1060C0=icon=Di=: only");
		assertEquals(1, c.rowCount);
		menus.processResponse(false, log.replace("|5|1|", "|5|9|") + "5=1060C0=icon=" + wide(menus.width) + "=: long");
		assertTrue("a nick wider than the log is kept", c.rowCount > 1);
		String text = "";
		for (Object row : c.rows) {
			text += ((Vector) row).elementAt(2);
		}
		assertTrue(text, text.contains("long") && !text.contains("x"));
		menus.popOne();
		Thread.sleep(300); // out of the painter's hands
		c.onLayout();
		assertEquals("the list runs from below the title to the clip's bottom", c.clipHeight - c.fontHeight - 8, c.listHeight);
	}

	@Test
	public void colourPickerSlidersChangeTheHexHint() throws Exception {
		ChoiceWidget p = (ChoiceWidget) show("25|6|1|Colour|0|0|1|Take|1|Back|sicon|336699");
		assertEquals("336699", p.getHint());
		paints(p);
		game(LEFT);
		game(LEFT);
		// Two LEFT presses reach slider -1, whose UP adds 8 to the last byte: 0x99 + 8 = 0xa1. Two
		// more reach slider -3, whose DOWN takes 8 from the first byte: 0x33 - 8 = 0x2b.
		assertEquals(-1, p.selected);
		game(UP);
		assertEquals("3366a1", p.getHint());
		game(LEFT);
		game(LEFT);
		game(DOWN);
		assertEquals("2b66a1", p.getHint());
		game(LEFT);
		assertEquals(2, p.selected);
		game(RIGHT);
		assertEquals(-3, p.selected);
		paints(p);
		game(FIRE);
		assertTrue(menus.activeItems.isEmpty());
	}

	@Test
	public void labeledListShowsSwatchesAndRemembersRow() throws Exception {
		String rooms = "24|11|1|Rooms|0|0|1|Enter|1|Back|sicon|red=*Red room=CC2020^green=*Green=20A020^hall=Hall=12 players";
		ChoiceWidget l = (ChoiceWidget) show(rooms);
		// A '*' label is shown without the star and takes its third field as a swatch colour,
		// 0xCC2020. A plain row has colour -1 and keeps its third field as text.
		assertEquals("Red room", l.itemLabels[0][1]);
		assertEquals(0xCC2020, l.itemColors[0][1]);
		assertEquals(-1, l.itemColors[2][1]);
		assertEquals("12 players", l.itemLabels[2][2]);
		paints(l);
		game(DOWN);
		assertEquals("green", l.getHint());
		game(FIRE);
		assertTrue(menus.activeItems.isEmpty());
		// A new item from the same entry starts on the row last picked, green.
		assertEquals("green", ((ChoiceWidget) show(rooms)).getHint());
		String many = "";
		for (int i = 0; i < 12; i++) {
			many += "^r" + i + "=Room " + i + "=" + i + " players";
		}
		ChoiceWidget m = (ChoiceWidget) show("25|11|1|Rooms|0|0|1|Enter|1|Back|sicon|" + many.substring(1));
		for (int i = 0; i < 8; i++) {
			game(DOWN);
		}
		int[] pixels = new int[176 * 208];
		paints(m).getRGB(pixels, 0, 176, 0, 0, 176, 208);
		int selectedRow = 0;
		for (int p : pixels) {
			// Counts pixels of the selected border colour; any at all means eight DOWN presses
			// scrolled row 8 into view.
			selectedRow += (p & 0xffffff) == m.hoverBorders[1] ? 1 : 0;
		}
		assertTrue("row 8 is shown", selectedRow > 0);
	}

	@Test
	public void pictureShowsAttachedPngAndBrokenOneGivesDialog() throws Exception {
		String entry = "27|15|1|Picture|0|0|1|OK|0|||picture";
		menus.pendingData = attached("picture", png(20, 10));
		ChoiceWidget p = (ChoiceWidget) show(entry);
		assertEquals(20, p.previewImage.getWidth());
		assertEquals(10, p.previewImage.getHeight());
		// A 20-pixel-wide image gives a clip 8 wider, 28, centred at (width - 28) / 2.
		assertEquals(28, p.clipWidth);
		assertEquals((menus.width - 28) / 2, p.clipX);
		assertEquals("picture", p.getHint());
		paints(p);
		game(FIRE);
		assertTrue(menus.activeItems.isEmpty());
		// A truncated PNG, an empty file and no data at all each end in the -115 dialog in place
		// of the picture.
		byte[][] broken = { { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 }, {}, null };
		for (byte[] file : broken) {
			menus.pendingData = file == null ? null : attached("picture", file);
			menus.processResponse(false, entry);
			until("the -115 dialog for " + java.util.Arrays.toString(file), () -> top() != null && top().actionId == -115);
			assertEquals(1, menus.activeItems.size());
			menus.popOne();
		}
	}

	@Test
	public void splashIgnoresKeysUntilItsImageEnds() throws Exception {
		ChoiceWidget s = (ChoiceWidget) show("-26|25|1||0|0|1||0|||first0=0=first=ff6600=Hi=0=Foot=ffffff");
		assertNotNull(s.splashImage);
		assertEquals("Foot", s.footer);
		assertEquals(0xff6600, s.frameColors[1]);
		paints(s);
		// FIRE is ignored while the splash image is up. The image ends no sooner than 3000 ms
		// after startTime, and then a key closes the splash.
		game(FIRE);
		assertSame(s, top());
		until("the splash image to end", () -> s.splashImage == null);
		assertTrue(System.currentTimeMillis() - s.startTime >= 3000);
		paints(s);
		key('5');
		assertTrue(menus.activeItems.isEmpty());
	}

	@Test
	public void textBoxAndDateFieldSendTheirValueWithSuffix() throws Exception {
		menus.processResponse(true, "82|33|1|Reply|0|0|1|Send|1|Back|sicon|1=Hello=");
		menus.processResponse(false, "30|12|1|Say|0|0|-20|Send|1|Back||a~007cb=100=7");
		InputScreen t = (InputScreen) top();
		assertEquals("a|b", t.textBox.getString());
		paints(t);
		t.textBox.setString("x=y&z");
		t.commandAction(t.okCommand, null);
		// On OK the text is escaped, '=' to ~003d and '&' to ~0026, and the suffix 7 is added
		// after '='. The command -20 then opens stored entry 82.
		assertEquals("x~003dy~0026z=7", menus.extraParam);
		assertEquals(82, top().actionId);
		until("the canvas back", () -> menus.display.getCurrent() == menus.canvas);
		menus.processResponse(false, "26|13|1|Date|0|0|-20|OK|1|Back||1234567860000=3=d");
		InputScreen d = (InputScreen) top();
		assertEquals(1234567860000L, d.dateField.getDate().getTime());
		d.commandAction(d.okCommand, null);
		assertEquals("1234567860000=d", menus.extraParam);
	}

	@Test
	public void progressBarFillsItsWidthInTheGivenTime() throws Exception {
		menus.showValue(1500, "Wait");
		ModeWidget b = (ModeWidget) top();
		assertEquals(24, b.type);
		assertEquals("Wait", b.title);
		assertEquals(menus.height - menus.font.getHeight(), b.clipY);
		assertEquals(12, b.stepRate);
		assertEquals(b.clipWidth, b.stepRate * b.pixelsPerTick / 1000, 1);
		paints(b);
	}

	@Test
	public void chatListRightKeyOpensStoredReplyForTheRecord() throws Exception {
		menus.processResponse(true, "82|33|1|Reply|0|0|1|Send|1|Back|sicon|1=Hello=");
		menus.processResponse(false, "11|30|9||0|0|-20||-40|||0^5=1060C0=icon=Bob=: hi^7=2EBB03=icon=Ann=: yo");
		ModeWidget c = (ModeWidget) base(30);
		// A persistent type 30 item joins the base items, not the active ones, and selects its
		// last record, 7.
		assertTrue(c.persistent);
		assertTrue(menus.activeItems.isEmpty());
		assertEquals("7", c.getHint());
		paints(c);
		c.active = true;
		game(UP);
		game(RIGHT);
		// UP then RIGHT opens stored entry 82 with the selected record's id, 5, as the extra
		// parameter.
		assertEquals("5", menus.extraParam);
		assertEquals(82, top().actionId);
		ModeWidget low = new ModeWidget();
		low.init(menus.display, menus, 11, "", 30, 9, 0, "", "", -20, "", -40, "0^5=1060C0=icon=Bob=: hi", 0, 0, 176, 100, 0, 20, menus.font, true, 0, null, true);
		assertEquals("the view runs from the clip's top to its bottom", low.clipHeight - 2, low.viewHeight);
		menus.popOne();
		menus.processResponse(false, "11|30|9||0|0|-20||-40|||0");
		// An entry with no records leaves 0 rows, and RIGHT then opens 82 with an empty extra
		// parameter.
		assertEquals(0, c.rowCount);
		game(RIGHT);
		assertEquals("", menus.extraParam);
		assertEquals(82, top().actionId);
	}

	@Test
	public void iconBarCaptionsAndSelectionCarryOver() throws Exception {
		String bar = "21|31|1||0|0|41||1|||q1=Find~0020key=quest^q2=Open=nosuch";
		ModeWidget q = (ModeWidget) show(bar);
		// ~0020 in the caption unescapes to a space, and the missing icon nosuch still gives an
		// icon.
		assertEquals("Find key", q.questTexts[0][1]);
		assertNotNull("missing icon falls back", q.questIcons[1]);
		paints(q);
		game(RIGHT);
		assertEquals("q2", q.getHint());
		menus.paint(Image.createImage(176, 208).getGraphics()); // a painted bar keeps its entry for the next
		// With 1 in the sixth field, the new bar replaces the painted one and keeps its selection,
		// 1; UP then closes it.
		ModeWidget next = (ModeWidget) show(bar.replace("|0|0|41|", "|0|1|41|"));
		assertEquals(1, menus.activeItems.size());
		assertEquals(1, next.selection);
		game(UP);
		assertTrue(menus.activeItems.isEmpty());
	}

	@Test
	public void twoPartLabelIsRightAlignedAndReplaced() throws Exception {
		menus.processResponse(false, "501|32|1||0|0|0||0|||Ann^ online");
		ModeWidget l = (ModeWidget) base(32);
		// '^' splits Ann from " online". The two widths end 2 pixels short of clipWidth, so the
		// label is right-aligned.
		assertEquals(" online", l.labels[1]);
		assertEquals(l.clipWidth - 2, l.clipX + l.labelWidths[0] + l.labelWidths[1]);
		paints(l);
		menus.processResponse(false, "501|32|1||0|0|0||0|||Bo^ away");
		int labels = 0;
		for (Object item : menus.baseItems) {
			labels += ((BaseScreen) item).type == 32 ? 1 : 0;
		}
		assertEquals(1, labels);
		assertEquals("Bo", ((ModeWidget) base(32)).labels[0]);
	}

	@Test
	public void controlEntriesCloseSetStatusPollAndReplaceTop() throws Exception {
		menus.processResponse(false, "0|111|1||0|0|0||0|||1&0|110|1||0|0|0||0|||30");
		// Type 111 sets status from its text and stores it as _Status. Type 110 takes seconds, so
		// 30 becomes refreshMillis 30000.
		assertEquals(1, host.status);
		assertEquals("1", host.settings.load("_Status", ""));
		assertEquals(30000, field(menus, "refreshMillis"));
		String dialog = "|2|1|T|0|0|1|OK|0||info|text";
		menus.processResponse(false, "1" + dialog + "&2" + dialog + "&3" + dialog.replace("|0|0|1|", "|0|1|1|"));
		// Dialog 3 has 1 in its sixth field and replaces 2 on top, so two items remain with 3 on
		// top.
		assertEquals(2, menus.activeItems.size());
		assertEquals(3, top().actionId);
		menus.processResponse(false, "4" + dialog + "&5" + dialog + "&0|101|1||0|0|0||0|||2");
		// Type 101 with 2 closes two items, so 4 and 5 go and 3 is on top again.
		assertEquals(3, top().actionId);
		menus.processResponse(false, "33|104|1|Status|0|0|1|OK|0||info|" + Utils.escape("Back to 0.", '~'));
		// Type 104 sets status back to 0, stores it and shows its text as a dialog.
		assertEquals(0, host.status);
		assertEquals("0", host.settings.load("_Status", ""));
		assertEquals("Back to 0.", ((ChoiceWidget) top()).wrappedLines[0]);
		paints(top());
	}

	@Test
	public void mistakesAndUnsupportedItemsGiveDialogsNotErrors() throws Exception {
		MenuList empty = (MenuList) show("61|1|1|Empty|0|0|1|OK|1|Back|nosuch|");
		// An empty row list and an unknown icon give 0 rows, no icon and an empty hint rather than
		// an exception.
		assertEquals(0, empty.rowCount);
		assertNull(empty.icon);
		assertEquals("", empty.getHint());
		paints(empty);
		game(FIRE);
		assertTrue(menus.activeItems.isEmpty());
		menus.pendingData = null;
		menus.processResponse(false, "32|14|1|Video|0|0|1|OK|0|||video/mpeg");
		until("-114 in place of the video item", () -> top() != null && top().actionId == -114);
		assertEquals(1, menus.activeItems.size());
		// The video item with no data is replaced by the -114 dialog showing strings[73].
		assertEquals(menus.strings[73], String.join(" ", ((ChoiceWidget) top()).wrappedLines));
	}

	@Test
	public void selectionWrapsOverButtonsWithRowZeroOnlyWithCloseButton() throws Exception {
		BaseScreen d = show("40|2|1|T|0|0|1|OK|1|No||text");
		// From selected 1 with the close button, key 101 steps 0, 2, 1 and key 102 then steps 2,
		// 0. Without the close button, both keys just alternate between buttons 1 and 2.
		int[] moves = { 101, 101, 101, 102, 102 }, withClose = { 0, 2, 1, 2, 0 }, plain = { 2, 1, 2, 1, 2 };
		for (int i = 0; i < moves.length; i++) {
			d.handleKey(moves[i], 0);
			assertEquals("close button move " + i, withClose[i], d.selected);
		}
		d.closeButton = false;
		d.selected = 1;
		for (int i = 0; i < moves.length; i++) {
			d.handleKey(moves[i], 0);
			assertEquals("plain move " + i, plain[i], d.selected);
		}
		BaseScreen two = show("41|2|1|T|0|0|1|OK|0|||text");
		two.handleKey(102, 0);
		two.handleKey(102, 0);
		assertEquals(1, two.selected);
	}

	static MenuList menu(String row) {
		menus.processResponse(false, "62|1|1|T|0|0|1|OK|1|No||" + row);
		return (MenuList) top();
	}

	static void widths(int[] expected, MenuList m) {
		assertArrayEquals(expected, new int[] { m.textColumnWidth, m.secondColumnWidth, m.thirdColumnWidth });
	}

	@Test
	public void menuColumnWidthsSplitTheInnerWidth() throws Exception {
		// The inner width the columns share is four fifths of the screen less 8 pixels.
		int in = menus.width * 4 / 5 - 8;
		String shortText = wide(in / 4), midText = wide(in * 11 / 20), longText = wide(in);
		int s = menus.font.stringWidth(shortText), m = menus.font.stringWidth(midText);
		// two text columns: label s + 3, second column s + 2
		widths(new int[] { s + 3, s + 2, 0 }, menu("k=" + shortText + "=" + shortText + "="));
		// A column that fits takes its text width plus padding and the other gets what is left: m
		// + 3 and in - m - 3.
		widths(new int[] { m + 3, in - m - 3, 0 }, menu("k=" + midText + "=" + longText + "="));
		// When neither column fits, the width is split in half between them.
		widths(new int[] { in / 2, in / 2, 0 }, menu("k=" + longText + "=" + longText + "="));
		widths(new int[] { in - s - 2, s + 2, 0 }, menu("k=" + longText + "=" + shortText + "="));
		// three text columns
		int t = menus.font.stringWidth("ab");
		widths(new int[] { t + 3, t + 2, t + 2 }, menu("k=ab=ab=ab="));
		// With three columns, an overlong label is capped at half and the short columns keep their
		// widths.
		widths(new int[] { in / 2, t + 2, t + 2 }, menu("k=" + longText + "=ab=ab="));
		// rest is what the short label leaves. An overlong second or third column gets rest less
		// the short other column, and two overlong ones split rest in half.
		int rest = in - s - 3;
		widths(new int[] { s + 3, rest - s - 2, s + 2 }, menu("k=" + shortText + "=" + longText + "=" + shortText + "="));
		widths(new int[] { s + 3, s + 2, rest - s - 2 }, menu("k=" + shortText + "=" + shortText + "=" + longText + "="));
		widths(new int[] { s + 3, rest / 2, rest / 2 }, menu("k=" + shortText + "=" + longText + "=" + longText + "="));
		MenuList relaid = menu("k=ab=ab=ab=");
		menus.popOne();
		Thread.sleep(300); // out of the painter's hands
		relaid.description = "k=ab=ab=";
		relaid.onLayout();
		widths(new int[] { t + 3, t + 2, 0 }, relaid);
	}

	@Test
	public void reopenedMenuStartsOnRememberedRowForFourMenus() throws Exception {
		String rows = "|1|1|Pick|0|0|1|OK|1|Back||a=A=^b=B=^c=C=";
		show("77" + rows);
		game(DOWN);
		game(DOWN);
		game(FIRE);
		// Picking row 2 of menu 77 records {77, 2} first in recentCodes.
		assertArrayEquals(new int[] { 77, 2 }, menus.recentCodes[0]);
		assertEquals("c", show("77" + rows).getHint());
		assertEquals("a", show("78" + rows).getHint());
		for (int id = 71; id <= 74; id++) {
			menus.processResponse(false, id + rows);
			// Four more menus picked push 77 out, so it opens on row a again.
			menus.sendCommand(id, 1, "", null);
		}
		assertEquals("a", show("77" + rows).getHint());
	}

	@Test
	public void smileysAreCutOutOfText() throws Exception {
		Image[][] sm = PaintUtil.loadSmileyImages();
		Vector parts = new Vector();
		PaintUtil.parseSmileyText("a:)b:-(c;)<3x:'(y8o:'z", parts, sm);
		// Text and smileys alternate, with an empty string between adjacent smileys: :) is sm[0],
		// :-( sm[1], ;) sm[2], <3 sm[10], :'( sm[12] and 8o sm[13]. :'z stays text.
		assertArrayEquals(new Object[] { "a", sm[0], "b", sm[1], "c", sm[2], "", sm[10], "x", sm[12], "y", sm[13], ":'z" },
				parts.toArray());
		parts.removeAllElements();
		PaintUtil.parseSmileyText(":P", parts, sm);
		assertArrayEquals(new Object[] { "", sm[5], "" }, parts.toArray());
	}

	@Test
	public void wrapTextBreaksOnReturnsSpacesAndWidth() throws Exception {
		// Each '\r' ends a line, so two in a row give an empty line.
		assertArrayEquals(new String[] { "one two", "", "three" }, PaintUtil.wrapText("one two\r\rthree", menus.font, 1000));
		int w = menus.font.stringWidth("xxxxxxxx");
		assertArrayEquals(new String[] { "xxxxxxxx", "yy" }, PaintUtil.wrapText("xxxxxxxx yy", menus.font, w));
		String xs = wide(3 * w);
		// A word wider than the line is cut by width and fills the first line after ab. Joining
		// the lines gives the input back, so no character or space is lost.
		String[] lines = PaintUtil.wrapText("ab " + xs, menus.font, w);
		assertTrue(lines.length > 3);
		assertTrue(lines[0].startsWith("ab x"));
		String joined = "";
		for (String line : lines) {
			assertTrue(line, menus.font.stringWidth(line) <= w);
			joined += line;
		}
		assertEquals("ab " + xs, joined);
	}
}
