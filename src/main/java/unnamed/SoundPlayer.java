/*
 * Plays a sound from a class resource or from a region of a byte array, closing any earlier player
 * first so only one sound plays at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer extends MediaTask {
          public Player player;

          public final boolean isReady() {
                  return true;
          }

          public final void play(String soundKey, String soundType, int loopCount, byte[] soundData) {
                  InputStream stream = null;

                  try {
                    if (player != null) {
                      player.close();
                    }

                    if (soundData == null) {
                      stream = this.getClass().getResourceAsStream(soundKey);
                    } else {
                      // Utils.findPayload gives the offset and length of the sound data inside the
                      // array.
                      int[] offsets = Utils.findPayload(soundData);
                      stream = new ByteArrayInputStream(soundData, offsets[0], offsets[1]);
                    }

                    player = Manager.createPlayer(stream, soundType);
                    player.setLoopCount(loopCount);
                    player.start();
                  } catch (Exception e) {
                  }

                  try {
                    // A null stream throws here, and the exception is swallowed.
                    stream.close();
                  } catch (Exception e2) {
                  }
          }
}
