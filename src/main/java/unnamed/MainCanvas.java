/*
 * Forwards painting, key presses and show events to a MenuController given through setDelegate,
 * ignoring them while no delegate is set. Pointer presses, commands and hide events are not passed
 * on.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** Канва, передающая отрисовку, нажатия клавиш и показ делегату */
public final class MainCanvas extends Canvas implements CommandListener, CanvasEvents
{
	/**
	 * Null until setDelegate is called, so every forwarding method checks it first.
	 */
	private MenuController delegate;
	
	public MainCanvas() {
		super();
		setCommandListener(this);
	}
	
	public final void setDelegate(MenuController delegate) {
		this.delegate = delegate;
	} 

	public final void paint(Graphics g) {
		if (delegate != null) {
			delegate.paint(g);
		}
	}

	public final void keyPressed(int keyCode) {
		if (delegate != null) {
			delegate.keyPressed(keyCode);
		}
	}
	
	public final void pointerPressed(int x, int y) { 
		
	}

	public final void commandAction(final Command c, final Displayable d) {
		
	}

	public final void hideNotify() {
	}

	/**
	 * The delegate's refresh runs each time the canvas becomes visible.
	 */
	public final void showNotify() {
		if (delegate != null) {
			delegate.refresh();
		}
	}
}
