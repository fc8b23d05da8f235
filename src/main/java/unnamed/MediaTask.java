package unnamed;

/** A sound player: plays a resource (by key) or the bytes of an attached file. */
public abstract class MediaTask {
	/**
	 * False when the phone cannot play; sound then stays off.
	 */
	public abstract boolean isReady();

	public abstract void play(String soundKey, String soundType, int loopCount, byte[] soundData);
}
