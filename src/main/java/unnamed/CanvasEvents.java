package unnamed;

/** A canvas that hands its painting, keys and showing to a MenuController. */
public interface CanvasEvents {
	/**
	 * Sets the controller this canvas passes its events to.
	 */
	public void setDelegate(MenuController delegate);
}
