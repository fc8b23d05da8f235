package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

// Full-screen canvas that delegates paint/input/visibility to a MenuController.
public final class HandlerCanvas extends FullCanvas implements CanvasEvents {
   private MenuController handler;

   public final void setDelegate(MenuController controller) {
      this.handler = controller;
   }

   public final void paint(Graphics g) {
      // Nothing is drawn until setDelegate has been called; a null handler makes paint and key
      // events no-ops.
      if (this.handler != null) {
         this.handler.paint(g);
      }
   }

   public final void keyPressed(int keyCode) {
      if (this.handler != null) {
         this.handler.keyPressed(keyCode);
      }
   }

   public final void hideNotify() {
   }

   /**
    * Each time the canvas becomes visible again, the controller is asked to refresh before further
    * painting.
    */
   public final void showNotify() {
      if (this.handler != null) {
         this.handler.refresh();
      }
   }

   public final void pointerPressed(int x, int y) {
   }
}
