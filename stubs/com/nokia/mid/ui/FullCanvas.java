// Stand-in: compile-only copy of the Nokia UI API's full-screen canvas, for HandlerCanvas to build
// against. No class is made from it, so on this host the MIDP canvas (MainCanvas) is used.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
}
