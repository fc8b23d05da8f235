package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Type 14: plays the clip attached to the reply, of the content type the entry's text gives, in a
 * Form of its own with the entry's buttons as commands. Without a player it closes itself and shows
 * the "not supported" dialog.
 */
public final class VideoItem extends BaseScreen implements CommandListener {
	public Player player;
	public Form form;
	public Command okCommand;
	public Command cancelCommand;
	public Displayable previousScreen;

	public final void onLayout() {
		try {
			byte[] data = (byte[]) userData;
			int[] at = Utils.findPayload(data);
			// Without an attached file, at is null; the call throws, and the catch leaves player
			// null.
			player = Manager.createPlayer(new ByteArrayInputStream(data, at[0], at[1]), description);
			player.realize();
			VideoControl video = (VideoControl) player.getControl("VideoControl");
			form = new Form(title);
			// USE_GUI_PRIMITIVE gives an Item that can go into the Form.
			form.append((Item) video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
			okCommand = new Command(firstTitle, Command.OK, 1);
			cancelCommand = new Command(secondTitle, Command.EXIT, 1);
			// A button with id 0 gets no command.
			if (firstItemId != 0) {
				form.addCommand(okCommand);
			}
			if (secondItemId != 0) {
				form.addCommand(cancelCommand);
			}
			form.setCommandListener(this);
			player.start();
			// The screen shown before is kept so commandAction can return to it.
			previousScreen = display.getCurrent();
			display.setCurrent(form);
		} catch (Exception e) {
			player = null;
		}
	}

	/** Without a player, the first paint (the item is on the stack by then) closes it and shows -114. */
	public final void paintContent(Graphics g) {
		if (player == null) {
			// Sent on every paint for as long as player is null.
			listener.sendCommand(actionId, -113, null, null);
		}
	}

	public final void commandAction(Command c, Displayable s) {
		player.close();
		// OK sends the first button's id; any other command sends the second button's id.
		listener.sendCommand(actionId, c == okCommand ? firstItemId : secondItemId, "", null);
		display.setCurrent(previousScreen);
	}
}
