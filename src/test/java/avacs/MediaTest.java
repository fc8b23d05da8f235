/*
 * Plays the MIDI and PNG attachments of replies through the client's sound player and payload
 * finder. Each test first clears the player that the host holds, so the player found afterwards is
 * the one its replies made. It uses a phone shared across the JVM, because Phone.start returns at
 * once if a MIDlet already runs.
 */
package avacs;

import static avacs.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.SoundPlayer;
import unnamed.Utils;

public class MediaTest {
	/**
	 * MIDI bytes used as the attached tune; reply() puts them after a 20-character reply text.
	 */
	static final byte[] MIDI = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0,
			(byte) 0xff, 0x2f, 0 };
	static SoundPlayer sound;

	@BeforeClass
	public static void startPhone() throws Exception {
		start("");
		// The host's private player field, read by reflection, holds the SoundPlayer whose player
		// field shows what was last played.
		sound = (SoundPlayer) field(host, "player");
	}

	static byte[] reply(byte[] file) throws Exception {
		// The text is 20 characters long, so findPayload should give {20, file.length} for any
		// file attached here.
		return attached("0|107|1||0|0|0||0|||", file);
	}

	@Test
	public void findPayloadFindsThePngOrMidiAfterTheReplyText() throws Exception {
		byte[] png = png(4, 4);
		assertArrayEquals(new int[] { 20, png.length }, Utils.findPayload(reply(png)));
		assertArrayEquals(new int[] { 20, MIDI.length }, Utils.findPayload(reply(MIDI)));
		// With no PNG or MIDI header anywhere in the bytes, findPayload gives null; "M Thd" with a
		// space does not count as a header.
		assertNull(Utils.findPayload("0|2|1|No file|0|0|1|OK|0|||M Thd".getBytes()));
	}

	// Headless, MicroEmulator makes the MIDI player but cannot open it (no audio line here),
	// so what was played shows only in the player made.
	@Test
	public void soundOnPlaysTheRingThenTheAttachedTune() throws Exception {
		host.soundOn = true;
		// Cleared so the ring's player can only come from the next line.
		sound.player = null;
		menus.processResponse(false, "0|102|1||0|0|0||0|||ring");
		Player ring = sound.player;
		assertEquals("audio/midi", ring.getContentType());
		// Code 107 takes its file from pendingData, so pendingData must be set before the response
		// is processed.
		menus.pendingData = reply(MIDI);
		menus.processResponse(false, "0|107|1||0|0|0||0|||audio/midi");
		assertNotSame(ring, sound.player);
		Player tune = sound.player;
		assertEquals("audio/midi", tune.getContentType());
		// This pendingData is text alone, so there is no payload to play.
		menus.pendingData = "0|107|1||0|0|0||0|||audio/midi".getBytes();
		menus.processResponse(false, "0|107|1||0|0|0||0|||audio/midi");
		assertSame("no tune attached, none played", tune, sound.player);
	}

	@Test
	public void soundOffPlaysNothing() throws Exception {
		host.soundOn = false;
		sound.player = null;
		menus.pendingData = reply(MIDI);
		// Both replies, joined by '&', go through in one call, and with soundOn false neither
		// makes a player.
		menus.processResponse(false, "0|102|1||0|0|0||0|||ring&0|107|1||0|0|0||0|||audio/midi");
		assertNull(sound.player);
	}
}
