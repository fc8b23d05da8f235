/*
 * Drives the file menu on the emulator's file system, using a fresh root that holds pics, with two
 * PNGs of different sizes, and an empty folder, plus a game server on a free port. The tests walk
 * the menu with DOWN and FIRE. They pick and upload a file, leave an empty folder, save an
 * attached picture, and fail to save when nothing is attached.
 */
package avacs;

import static avacs.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.BeforeClass;
import org.junit.Test;

import gameserver.GameServer;
import unnamed.ChoiceWidget;
import unnamed.ImageItem;

public class FilesTest {
	static final File ROOT = new File(HOME, ".microemulator/filesystem/root1");
	static GameServer server;

	@BeforeClass
	public static void startPhone() throws Exception {
		if (ROOT.exists()) {
			// Deepest paths come first, so each folder is already empty when it is deleted.
			Files.walk(ROOT.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		new File(ROOT, "pics").mkdirs();
		new File(ROOT, "empty").mkdirs();
		Files.write(new File(ROOT, "pics/a.png").toPath(), png(4, 4));
		Files.write(new File(ROOT, "pics/b.png").toPath(), png(9, 9));
		int port;
		// Binding port 0 and closing the socket yields a port that is free at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new GameServer(port);
		start("Servers: http://127.0.0.1:" + port + "\n");
		until("the main menu", () -> top() != null && top().actionId == -1);
	}

	/** Moves to the row of that name and presses FIRE. */
	static void open(ImageItem files, String name) throws Exception {
		int row = Arrays.asList(files.names).indexOf(name);
		assertTrue(name + " in " + Arrays.toString(files.names), row >= 0);
		// Each listing resets the selection to row 0, so row presses of DOWN reach the row.
		for (int i = 0; i < row; i++) {
			game(DOWN);
		}
		assertEquals(row, files.selection);
		game(FIRE);
	}

	@Test
	public void pickedFileIsUploadedAndTheReplyShowsIt() throws Exception {
		ImageItem files = (ImageItem) show("50|17|1|Upload a file|0|0|43|Send|1|Back|sicon|");
		open(files, "root1/");
		open(files, "pics/");
		open(files, "b.png");
		until("the reply", () -> top() != null && top().actionId == 52);
		assertArrayEquals(png(9, 9), server.lastUpload);
		assertNotNull(((ChoiceWidget) top()).previewImage);
		menus.popOne();
	}

	@Test
	public void emptyFolderListsOnlyUpAndUpGoesBack() throws Exception {
		ImageItem files = (ImageItem) show("50|17|1|Upload a file|0|0|43|Send|1|Back|sicon|");
		open(files, "root1/");
		open(files, "empty/");
		assertArrayEquals(new String[] { ".." }, files.names);
		open(files, "..");
		assertEquals("file:///root1/", files.folder);
		menus.popOne();
	}

	static final String SAVE = "51|18|1|Save to|0|0|44|Save|1|Back|sicon|picture.png";

	@Test
	public void saveWritesTheAttachedPictureIntoTheFolderPicked() throws Exception {
		byte[] picture = png(6, 6);
		menus.pendingData = attached(SAVE, picture);
		ImageItem files = (ImageItem) show(SAVE);
		open(files, "root1/");
		open(files, "pics/");
		// A save list keeps only folders, and pics holds only files, so just save-here and up are
		// left.
		assertArrayEquals(new String[] { ".", ".." }, files.names);
		open(files, ".");
		assertArrayEquals(picture, Files.readAllBytes(new File(ROOT, "pics/picture.png").toPath()));
		until("the server's answer in place of the folders", () -> "Answer".equals(top().title));
		assertFalse(menus.activeItems.contains(files));
		menus.popOne();
	}

	@Test
	public void saveWithNoFileAttachedShowsTheErrorAndKeepsTheOldFile() throws Exception {
		String entry = SAVE.replace("picture.png", "a.png");
		// The entry's text alone carries no PNG, MIDI or MPEG signature, so nothing is found to
		// save and the -117 dialog opens instead.
		menus.pendingData = entry.getBytes();
		ImageItem files = (ImageItem) show(entry);
		open(files, "root1/");
		open(files, "pics/");
		open(files, ".");
		assertEquals(-117, top().actionId);
		assertArrayEquals(png(4, 4), Files.readAllBytes(new File(ROOT, "pics/a.png").toPath()));
		menus.popOne();
		menus.popOne();
	}
}
