package avacs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.BaseScreen;
import unnamed.MenuController;

/** The client started in MicroEmulator, headless and in this JVM, and driven by its keys. */
final class Phone {
	static final File HOME = new File("target/test-phone");
	static AppHost host;
	static MenuController menus;

	/** Starts the MIDlet once per JVM with the JAD properties given ("Key: value" lines). */
	static synchronized void start(String jadLines) throws Exception {
		// Later calls return here and ignore their JAD lines, so all test classes in one JVM share
		// the first class's properties and MIDlet.
		if (host != null) {
			return;
		}
		new File(HOME, ".microemulator/filesystem/root1").mkdirs();
		// A new folder is empty. Otherwise the record stores of an earlier run are deleted, so
		// each JVM starts with none.
		for (File store : new File(HOME, ".microemulator/suite-null").mkdirs() ? new File[0] : new File(HOME, ".microemulator/suite-null").listFiles()) {
			store.delete();
		}
		// This puts MicroEmulator's .microemulator folder under HOME.
		System.setProperty("user.home", HOME.getAbsolutePath());
		// MicroEmulator hands its MIDlets this property; the system class loader used here does not.
		System.setProperty("microedition.profiles", "MIDP-2.0");
		File jad = new File("target/test.jad");
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-Name: Game Chat\nMIDlet-Vendor: avacs\nMIDlet-Version: 1.0.0\n"
				+ "MIDlet-1: Game Chat,/icon.png,avacs.AppHost\n" + jadLines);
		out.close();
		launch();
		until("the splash", () -> top() != null && top().actionId == -25);
	}

	/** Starts the MIDlet (again); its record stores are kept in files under HOME. */
	static void launch() throws Exception {
		// With the system class loader the MIDlet's classes are the test's own, so the cast to
		// AppHost and direct field access work.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
				"--propertiesjad", "target/test.jad", "avacs.AppHost" });
		host = (AppHost) MIDletBridge.getCurrentMIDlet();
		menus = host.controller;
	}

	/** Waits out the splash and opens the main menu with a key. */
	static void pastSplash() throws Exception {
		until("the splash to end", () -> ((unnamed.ChoiceWidget) top()).splashImage == null);
		key('5');
		until("the main menu", () -> top() != null && top().actionId == -1);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void until(String what, Check check) throws Exception {
		// Fails after 20 s, checking every 20 ms. Once the check holds, 300 ms more let the client
		// finish handling it.
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
		Thread.sleep(300);
	}

	static BaseScreen top() {
		Vector items = menus.activeItems;
		return items.isEmpty() ? null : (BaseScreen) items.lastElement();
	}

	static BaseScreen base(int type) {
		for (Object item : menus.baseItems) {
			if (((BaseScreen) item).type == type) {
				return (BaseScreen) item;
			}
		}
		return null;
	}

	/** Shows a local reply and waits until its top item takes keys. */
	static BaseScreen show(String reply) throws Exception {
		menus.processResponse(false, reply);
		BaseScreen item = top();
		until("item " + item.actionId + " to take keys", () -> item.active);
		return item;
	}

	/** Presses a game key (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) the way the canvas hands it on. */
	static void game(int action) throws Exception {
		key(menus.canvas.getKeyCode(action));
	}

	/** Presses a key once the top item takes keys (it does from its first paint on). */
	static void key(int keyCode) throws Exception {
		// Waits at most 200 x 10 ms = 2 s, then presses anyway. With nothing on top it presses at
		// once.
		for (int wait = 0; top() != null && !top().active && wait < 200; wait++) {
			Thread.sleep(10);
		}
		menus.keyPressed(keyCode);
		Thread.sleep(300);
	}

	static void star() throws Exception {
		key('*');
	}

	static Object field(Object owner, String name) throws Exception {
		// Only fields declared by the owner's own class are found, not inherited ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** A PNG picture of that size, black. */
	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** A reply's text with a file attached after it, as the server sends it. */
	static byte[] attached(String text, byte[] file) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(text.getBytes("UTF-8"));
		out.write(file);
		return out.toByteArray();
	}

	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
