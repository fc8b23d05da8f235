/*
 * Holds the state of one menu screen and turns key codes into commands for a MenuController. Rows
 * 0, 1 and 2 map to firstOption, firstItemId and secondItemId. init fills the fields, picks a
 * colour set from the low two bits of flags and then calls the onLayout hook. render sets clip and
 * font, calls the paintContent hook and advances the counters. handleKey moves selected or
 * selection, or sends a command carrying actionId, an item id and getHint(). Keys do nothing until
 * a render has seen focused set.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Configurable menu screen renderer with colour sets and key handling.
public class BaseScreen {
   public MenuController listener;
   public Display display;
   public boolean fitToContent = true;
   public int actionId;
   public String title;
   public int type;
   public int flags;
   public Image icon = null;
   public boolean closeButton;
   public boolean active = false;
   public boolean focused = false;
   public boolean persistent = false;
   public Object userData;
   /**
    * Index 0..3 into the colour arrays, taken from flags & 3; entry 0 holds the dimmed look used
    * while inactive.
    */
   public int colorSet;
   /**
    * Colour index for painting, set by render just before paintContent: colorSet while active, 0
    * otherwise.
    */
   public int highlight;
   public int firstOption = 0;
   public String firstTitle;
   public int firstItemId;
   public String secondTitle;
   public int secondItemId;
   public String description;
   public Font font = null;
   public int fontHeight;
   /**
    * Number of rows counted by selected, row 0 included; the default 3 gives rows 0, 1 and 2.
    */
   public int itemCount = 3;
   public int selected = 1;
   /**
    * Upper bound for selection, the position changed by codes 103 and 104; it stays 0 unless
    * something else sets it.
    */
   public int rowCount = 0;
   public int selection = 0;
   /**
    * Each colour array is indexed by colour set; init overwrites entry 0 of seven of them with a
    * dimmed copy of the chosen set's entry.
    */
   public int[] frameColors = new int[]{0, 13684944, 12047601, 16499544};
   public int[] frameShadows = new int[]{0, 0, 0, 0};
   public int[] labelColors = new int[]{11184810, 16777215, 16777215, 16777215};
   public int[] textColors = new int[]{7697781, 10526880, 10526880, 10526880};
   public int[] textShadows = new int[]{0, 0, 0, 0};
   public int[] focusColors = new int[]{0, 11579647, 9474303, 13864715};
   public int[] focusLabels = new int[]{11184810, 16777215, 16777215, 16777215};
   public int[] focusShadows = new int[]{0, 0, 0, 0};
   public int[] hoverColors = new int[]{0, 14737632, 14677247, 16766339};
   public int[] hoverBorders = new int[]{0, 8421631, 4752895, 4752895};
   public int[] labelColorsAlt = new int[]{11184810, 16777215, 16777215, 16777215};
   public int[] labelShadows = new int[]{0, 0, 0, 0};
   public int[] bgShadows = new int[]{0, 0, 0, 0};
   public int[] borderColors = new int[]{0, 13684944, 10666722, 15977539};
   public int[] gradientColors = new int[]{0, 11579568, 7312311, 13872427};
   public int[] edgeColors = new int[]{0, 13684944, 10666722, 15977539};
   /**
    * These advance only on active renders; handleKey resets blinkTimer and scrollTimer, so they
    * count renders since the last matching key.
    */
   public int tickCounter = 0;
   public int blinkTimer = 0;
   public int scrollTimer = 0;
   public int animFrame = 0;
   public static char separatorChar = '=';
   public static char itemSeparator = '^';
   public static char escapeChar = '~';
   public int clipWidth;
   public int clipHeight;
   public int clipX;
   public int clipY;

   /**
    * Text, ids, geometry and font are copied in; font must be non-null because its height is read
    * here. onLayout runs last, after the colours are set.
    */
   public final void init(Display display, MenuController listener, int actionId, String title, int type, int flags, int value, String icon, String firstTitle, int firstItem, String secondTitle, int secondItem, String description, int screenWidth, int screenHeight, int clipW, int clipH, int clipX, int clipY, Font font, boolean fitToContent, int selection, Object userData, boolean closeButton) {
      this.display = display;
      this.listener = listener;
      this.fitToContent = fitToContent;
      this.actionId = actionId;
      // Only title, firstTitle and secondTitle are decoded; description is stored as given.
      this.title = Utils.unescape(title, escapeChar);
      this.type = type;
      this.flags = flags;
      this.firstTitle = Utils.unescape(firstTitle, escapeChar);
      this.firstItemId = firstItem;
      this.secondTitle = Utils.unescape(secondTitle, escapeChar);
      this.secondItemId = secondItem;
      this.description = description;
      this.font = font;
      this.closeButton = closeButton;
      this.userData = userData;
      this.clipWidth = clipW;
      this.clipHeight = clipH;
      this.clipX = clipX;
      this.clipY = clipY;
      this.fontHeight = font.getHeight();
      font.stringWidth(title);
      this.icon = Utils.loadImage(icon);
      this.selection = selection;
      // flags 6 gives 6 & 3 = 2, so frameColors[0] becomes the dimmed frameColors[2]. With colour
      // set 0, each entry 0 is dimmed from itself.
      this.colorSet = flags & 3;
      this.frameColors[0] = PaintUtil.dimColor(this.frameColors[this.colorSet]);
      this.focusColors[0] = PaintUtil.dimColor(this.focusColors[this.colorSet]);
      this.hoverColors[0] = PaintUtil.dimColor(this.hoverColors[this.colorSet]);
      this.hoverBorders[0] = PaintUtil.dimColor(this.hoverBorders[this.colorSet]);
      this.borderColors[0] = PaintUtil.dimColor(this.borderColors[this.colorSet]);
      this.gradientColors[0] = PaintUtil.dimColor(this.gradientColors[this.colorSet]);
      this.edgeColors[0] = PaintUtil.dimColor(this.edgeColors[this.colorSet]);
      this.onLayout();
   }

   /**
    * Hook run at the end of init; empty here.
    */
   public void onLayout() {
   }

   /**
    * Hook called by render once clip and font are set on g; empty here.
    */
   public void paintContent(Graphics g) {
   }

   public final void render(Graphics g) {
      // Clip and font stay set on g after render returns.
      g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
      g.setFont(this.font);
      // highlight is fixed before focused is checked, so the render that activates the screen
      // still paints with index 0.
      this.highlight = !this.active ? 0 : this.colorSet;
      this.paintContent(g);
      // Once focused is set, the next render makes the screen active, so it starts counting and
      // taking keys.
      if (this.focused) {
         this.active = true;
      }

      if (this.active) {
         ++this.tickCounter;
         ++this.blinkTimer;
         ++this.scrollTimer;
         ++this.animFrame;
         // animFrame cycles through 0..9, one step per active render.
         if (this.animFrame > 9) {
            this.animFrame = 0;
         }
      }

   }

   public void handleKey(int keyCode, int modifiers) {
      // An inactive screen ignores every key.
      if (this.active) {
         MenuController listener;
         int actionId;
         int itemId;
         switch(keyCode) {
            case 101:
               --this.selected;
               this.animFrame = 0;
               // Without a close button, row 0 is skipped and selected runs 1..itemCount-1; with
               // one, row 0 (firstOption) is included. Moving up from the lowest row jumps to
               // itemCount-1.
               if (this.selected < (this.closeButton ? 0 : 1)) {
                  this.selected = this.itemCount - 1;
               }

               this.scrollTimer = 0;
               return;
            case 102:
               ++this.selected;
               this.animFrame = 0;
               // Moving past the last row returns to 0 with a close button, otherwise to 1.
               if (this.selected >= this.itemCount) {
                  this.selected = this.closeButton ? 0 : 1;
               }

               this.scrollTimer = 0;
               return;
            case 103:
               --this.selection;
               // selection wraps over 0..rowCount-1; with rowCount 0 it becomes -1 going left and 0
               // going right.
               if (this.selection < 0) {
                  this.selection = this.rowCount - 1;
               }

               this.blinkTimer = 0;
               return;
            case 104:
               ++this.selection;
               if (this.selection >= this.rowCount) {
                  this.selection = 0;
               }

               this.blinkTimer = 0;
               return;
            case 105:
               // Row 1 sends firstItemId, row 2 sends secondItemId, and any other row, 0 included,
               // sends firstOption.
               itemId = this.firstOption;
               switch(this.selected) {
                  case 1:
                     itemId = this.firstItemId;
                     break;
                  case 2:
                     itemId = this.secondItemId;
               }

               listener = this.listener;
               actionId = this.actionId;
               break;
            // Codes 110 and 111 choose row 1 or 2 directly and send its id at once, but only when
            // itemCount covers that row.
            case 110:
               if (this.itemCount > 1) {
                  this.selected = 1;
                  this.blinkTimer = 0;
                  listener = this.listener;
                  actionId = this.actionId;
                  itemId = this.firstItemId;
                  break;
               }

               return;
            case 111:
               if (this.itemCount > 2) {
                  this.selected = 2;
                  this.blinkTimer = 0;
                  listener = this.listener;
                  actionId = this.actionId;
                  itemId = this.secondItemId;
                  break;
               }

               return;
            case 114:
               // Row 0, the close button, can only be chosen directly when there is one.
               if (this.closeButton) {
                  this.selected = 0;
                  this.blinkTimer = 0;
                  listener = this.listener;
                  actionId = this.actionId;
                  itemId = this.firstOption;
                  break;
               }

               return;
            // Code 115 sends item id -1 whatever row is selected.
            case 115:
               listener = this.listener;
               actionId = this.actionId;
               itemId = -1;
               break;
            default:
               return;
         }

         // Every sending path ends here, and getHint() is called at send time.
         listener.sendCommand(actionId, itemId, this.getHint(), null);
      }
   }

   /**
    * Empty by default; it becomes the third argument of each command sent by handleKey.
    */
   public String getHint() {
      return "";
   }
}
