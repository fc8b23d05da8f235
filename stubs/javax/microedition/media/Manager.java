// Stand-in: MicroEmulator's Manager makes audio players only, and the host has no video. This one
// comes before the emulator's on the class path. Audio goes to the emulator's own players, as its
// Manager hands it on; a video type gets a stand-in player that decodes nothing: it goes through
// the player states, and its display item is a plain frame with the clip's content type and size.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.BasicPlayer;

public final class Manager {
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		// A null type throws NullPointerException here; MMAPI accepts null and works out the type
		// from the stream.
		if (type.startsWith("video/")) {
			return new VideoPlayer(stream, type);
		}
		Player player = null;
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer sampled = new SampledAudioPlayer();
			sampled.open(stream, type);
			player = sampled;
		} else if (type.equals("audio/midi")) {
			MidiAudioPlayer midi = new MidiAudioPlayer();
			midi.open(stream, type);
			player = midi;
		}
		if (player != null) {
			MIDletBridge.addMediaPlayer(player);
		}
		// An unsupported type gives null here, unlike MMAPI, which throws MediaException.
		return player;
	}

	static final class VideoPlayer extends BasicPlayer implements VideoControl {
		private final String type;
		private int size = 0;

		VideoPlayer(InputStream stream, String type) throws IOException {
			this.type = type;
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) > 0;) {
				size += n;
			}
		}

		public void realize() {
			if (getState() == UNREALIZED) {
				setState(REALIZED);
			}
		}

		public void prefetch() {
			realize();
			if (getState() == REALIZED) {
				setState(PREFETCHED);
			}
		}

		public void start() {
			prefetch();
			setState(STARTED);
		}

		public void close() {
			setState(CLOSED);
		}

		public String getContentType() {
			return type;
		}

		public Control getControl(String name) {
			return name.endsWith("VideoControl") ? this : null;
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public Object initDisplayMode(int mode, Object arg) {
			Image frame = Image.createImage(128, 96);
			Graphics g = frame.getGraphics();
			g.drawRect(0, 0, 127, 95);
			g.drawString(type, 64, 30, Graphics.TOP | Graphics.HCENTER);
			g.drawString(size + " bytes", 64, 50, Graphics.TOP | Graphics.HCENTER);
			return new ImageItem(null, frame, Item.LAYOUT_CENTER, type);
		}
	}
}
