// Stand-in: the phone's video control, which MicroEmulator 2.0.4 lacks; only the members the client
// calls. The stand-in video player of javax.microedition.media.Manager (stubs/) gives one.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
	int USE_GUI_PRIMITIVE = 0;

	/** With USE_GUI_PRIMITIVE, the lcdui Item that shows the video. */
	Object initDisplayMode(int mode, Object arg);
}
