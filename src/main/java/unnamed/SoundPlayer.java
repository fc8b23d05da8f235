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

                    InputStream resourceStream;
                    if (soundData == null) {
                      resourceStream = this.getClass().getResourceAsStream(soundKey);
                    } else {
                      int[] offsets = Utils.findPayload(soundData);
                      resourceStream = new ByteArrayInputStream(soundData, offsets[0], offsets[1]);
                    }

                    stream = resourceStream;
                    player = Manager.createPlayer(stream, soundType);
                    player.setLoopCount(loopCount);
                    player.start();
                  } catch (Exception e) {
                  }

                  try {
                    stream.close();
                  } catch (Exception e2) {
                  }
          }
}
