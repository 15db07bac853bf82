/*
 * Scrolls a map made of two tiled layers that always move by the same amount, and moves a cursor
 * in map coordinates on a 24-pixel grid whose cell centres are 12 + 24k. update runs once per tick
 * and branches on mode: mode 2 scrolls toward a focus set by startMove, mode 3 steps the cursor
 * toward target, and any other mode scrolls the map when the cursor passes a margin. Layer
 * positions stay between screen size minus map size and 0. handleKey moves the cursor with
 * key-repeat throttling, and paintCursor draws it at drawPos. addLayer must be called twice before
 * update or paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

public final class MapScroller {
   // 1 = idle, 2 = scrolling to a focus point, 3 = cursor moving to target
   public int mode;
   public int[] cursor;
   /**
    * The cell the cursor walks toward in mode 3.
    */
   private int[] target = new int[]{0, 0};
   /**
    * Where paintCursor draws, in map coordinates. After a key move it can sit 6 pixels behind
    * cursor for one frame.
    */
   private int[] drawPos = new int[]{12, 12};
   public boolean cursorMoved;
   private TiledLayer background;
   private TiledLayer foreground;
   private int[] focus = new int[]{0, 0};
   /**
    * Pixels the map moves per tick in mode 2.
    */
   public int scrollStep = 24;
   private int screenWidth;
   private int screenHeight;
   public boolean inputEnabled;
   public boolean cursorVisible;
   // left, right, top and bottom scroll margins in screen coordinates
   private int[] margins = new int[4];
   private Sprite cursorSprite;
   private int repeatCount;
   public boolean scrollDone;
   private boolean xDone;
   private boolean yDone;
   // horizontal direction (0 or 1) and vertical direction (2 or 3) of the current scroll
   private byte[] scrollDir = new byte[2];
   /**
    * repeatCount counts calls while a key is held, and heldTicks caps the throttled phase at 10 of
    * those calls.
    */
   private int heldTicks;
   public int repeatDelay;

   public MapScroller(int width, int height, Sprite cursorSprite, Sprite sprite2, Sprite sprite3) {
      this.cursor = new int[]{12, 12};
      this.screenWidth = width;
      this.screenHeight = height;
      this.cursorSprite = cursorSprite;
      this.margins[0] = 24;
      this.margins[1] = this.screenWidth - 24;
      this.margins[2] = 24;
      this.margins[3] = this.screenHeight - 24;
   }

   /**
    * The first layer given becomes background, which sets the positions and size used everywhere;
    * the second becomes foreground. Any later layer is ignored.
    */
   public final void addLayer(TiledLayer layer) {
      if (this.background == null) {
         this.background = layer;
      } else if (this.foreground == null) {
         this.foreground = layer;
      }

   }

   public final int getMapX() {
      return this.background.getX();
   }

   public final int getMapY() {
      return this.background.getY();
   }

   /**
    * Each axis direction compares the focus with the current scroll offset. For example, with a
    * map x of -100 and focus x 480, the direction is 1, so the map scrolls toward more negative x.
    * The cursor goes to the focus cell's centre.
    */
   public final void startMove(int x, int y) {
      this.scrollDone = false;
      this.focus[0] = x;
      this.focus[1] = y;
      this.mode = 2;
      if(this.focus[0] <= Math.abs(this.background.getX())) {
         this.scrollDir[0] = 0;
      } else {
         this.scrollDir[0] = 1;
      }

      if(this.focus[1] <= Math.abs(this.background.getY())) {
         this.scrollDir[1] = 2;
      } else {
         this.scrollDir[1] = 3;
      }

      this.cursor[0] = x + 12;
      this.cursor[1] = y + 12;
   }

   /**
    * Ignored while the cursor is hidden. drawPos is set as well so no in-between frame appears.
    */
   public final void setCursor(int x, int y) {
      if(this.cursorVisible) {
         this.cursor[0] = x;
         this.cursor[1] = y;
         this.drawPos[0] = x;
         this.drawPos[1] = y;
      }

   }

   public final void update() {
      int dx;
      int dy;
      if(this.mode == 3) {
         // Each axis steps 24 pixels without passing the target, and mode returns to 1 once both
         // axes match it.
         if(this.target[0] > this.cursor[0]) {
            this.cursor[0] = this.cursor[0] + 24 > this.target[0]?this.target[0]:this.cursor[0] + 24;
         } else if(this.target[0] < this.cursor[0]) {
            this.cursor[0] = this.cursor[0] - 24 < 0?12:this.cursor[0] - 24;
         }

         if(this.target[1] > this.cursor[1]) {
            this.cursor[1] = this.cursor[1] + 24 > this.target[1]?this.target[1]:this.cursor[1] + 24;
         } else if(this.target[1] < this.cursor[1]) {
            this.cursor[1] = this.cursor[1] - 24 < 0?12:this.cursor[1] - 24;
         }

         if(this.cursor[0] == this.target[0] && this.cursor[1] == this.target[1]) {
            this.mode = 1;
         }

      } else if(this.mode == 2) {
          dx = 0;
          dy = 0;
          this.xDone = false;
          this.yDone = false;
          if(this.scrollDir[0] == 0) {
            // The goal x is (screenWidth - 24) / 2 - focus, which centres the focus cell. On a
            // 240-wide screen with focus 480 that is 108 - 480 = -372. The map moves one step per
            // tick while short of the goal, and the last step is cut so x never goes past 0.
            dx = this.background.getX() < (this.screenWidth - 24) / 2 - this.focus[0] && this.background.getX() < 0?this.scrollStep:0;
            if(dx == 0) {
               this.xDone = true;
            } else if(this.background.getX() + dx > 0) {
               dx = 0 - this.background.getX();
            }
         } else if(this.scrollDir[0] == 1) {
            // The map stops at x = screenWidth - width, so the right edge of the map never moves
            // inside the screen.
            dx = this.background.getX() > (this.screenWidth - 24) / 2 - this.focus[0] && this.background.getX() > this.screenWidth - this.background.getWidth()?-this.scrollStep:0;
            if(dx == 0) {
               this.xDone = true;
            } else if(this.background.getX() + dx < this.screenWidth - this.background.getWidth()) {
               dx = this.screenWidth - this.background.getWidth() - this.background.getX();
            }
         }

         if(this.scrollDir[1] == 2) {
            dy = this.background.getY() < this.screenHeight / 2 - this.focus[1] && this.background.getY() < 0?this.scrollStep:0;
            if(dy == 0) {
               this.yDone = true;
            } else if(this.background.getY() + dy > 0) {
               dy = 0 - this.background.getY();
            }
         } else if(this.scrollDir[1] == 3) {
            dy = this.background.getY() > this.screenHeight / 2 - this.focus[1] && this.background.getY() > this.screenHeight - this.background.getHeight()?-this.scrollStep:0;
            // Within one step of the bottom edge, dy becomes the exact remaining distance. That
            // distance can be 0, which then marks the y axis done.
            if(this.background.getY() - this.screenHeight + this.background.getHeight() < this.scrollStep) {
               dy = this.screenHeight - this.background.getHeight() - this.background.getY();
            }

            if(dy == 0) {
               this.yDone = true;
            } else if(this.background.getY() + dy < this.screenHeight - this.background.getHeight()) {
               dy = this.screenHeight - this.background.getHeight() - this.background.getY();
            }
         }

         // scrollDone is true only on a tick where neither axis moved.
         if(this.xDone && this.yDone) {
            this.scrollDone = true;
         } else {
            this.scrollDone = false;
         }

         this.background.move(dx, dy);
         this.foreground.move(dx, dy);
      } else {
         if(this.cursorVisible) {
            dx = 0;
            dy = 0;
            // When the cursor's screen x is left of the margin and the map is not at its left
            // edge, the map moves right 24 pixels, or less if fewer remain. For example, at x =
            // -10 it moves 10.
            if(this.cursor[0] + this.background.getX() < this.margins[0] && this.background.getX() != 0) {
               dx = this.background.getX() + 24 > 0?-this.background.getX():24;
            } else if(this.cursor[0] + this.background.getX() > this.margins[1]) {
               // Mirrors the left case, with the step limited so the map's right edge stops at the
               // screen's right edge.
               dx = this.background.getWidth() + this.background.getX() - 24 < this.screenWidth?-(this.background.getWidth() + this.background.getX() - this.screenWidth):-24;
            }

            if(this.cursor[1] + this.background.getY() < this.margins[2] && this.background.getY() != 0) {
               dy = this.background.getY() + 24 > 0?-this.background.getY():24;
            } else if(this.cursor[1] + this.background.getY() > this.margins[3] && -this.background.getY() + this.screenHeight < this.background.getHeight()) {
               dy = this.background.getY() - this.screenHeight + this.background.getHeight() < 24?this.screenHeight - this.background.getHeight() - this.background.getY():-24;
            }

            this.background.move(dx, dy);
            this.foreground.move(dx, dy);
         }

      }
   }

   public final void paint(Graphics g) {
      this.background.paint(g);
      this.foreground.paint(g);
   }

   /**
    * offset adds a pixel shift to the drawn position. The first paint after a key move uses the
    * lagging drawPos and then catches up to cursor.
    */
   public final void paintCursor(Graphics g, int frame, int[] offset) {
      if(this.cursorVisible) {
         this.cursorSprite.setFrame(frame);
         this.cursorSprite.setPosition(this.drawPos[0] + this.background.getX() + offset[0], this.drawPos[1] + this.background.getY() + offset[1]);
         this.cursorSprite.paint(g);
         if(this.cursorMoved) {
            this.drawPos[0] = this.cursor[0];
            this.drawPos[1] = this.cursor[1];
            this.cursorMoved = false;
         }
      }

   }

   public final void resetHeld() {
      this.heldTicks = 0;
   }

   public final void handleKey(int key, boolean held) {
      if(this.inputEnabled && this.cursorVisible) {
         // A fresh press resets repeatCount to 0 and moves at once. While held, only every
         // repeatDelay-th call moves. After 10 held calls repeatCount stays 0, so every call moves
         // until resetHeld. With repeatDelay 3, held calls 1 and 2 are skipped and call 3 moves.
         // repeatDelay must not be 0.
         if(held && this.heldTicks <= 10) {
            ++this.repeatCount;
            ++this.heldTicks;
         } else {
            this.repeatCount = 0;
         }

         if(this.repeatCount % this.repeatDelay != 0) {
            return;
         }

         this.cursorMoved = true;
         // digit keys 1, 3, 7 and 9 move the cursor diagonally
         switch(key) {
         case 49:
            this.moveCursor(-1);
            this.moveCursor(-2);
            break;
         case 51:
            this.moveCursor(-1);
            this.moveCursor(-5);
            break;
         case 55:
            this.moveCursor(-6);
            this.moveCursor(-2);
            break;
         case 57:
            this.moveCursor(-5);
            this.moveCursor(-6);
            break;
         default:
            break;
         case -6:
            this.moveCursor(-6);
            break;
         case -5:
            this.moveCursor(-5);
            break;
         case -2:
            this.moveCursor(-2);
            break;
         case -1:
            this.moveCursor(-1);
         }
      }

   }

   /**
    * -2 and -5 move one cell toward smaller or larger x, and -1 and -6 do the same on y. Each
    * stays within the map's outer half-cell.
    */
   private void moveCursor(int direction) {
      if(direction == -2) {
         this.cursor[0] = Math.max(12, this.cursor[0] - 24);
         // Unless the cursor is past the margin, drawPos lags 6 pixels on the side it came from.
         // Moving left from 60 gives cursor 36 and drawPos 42.
         this.drawPos[0] = this.cursor[0] + (this.cursor[0] + this.background.getX() < this.margins[0]?0:6);
      } else if(direction == -5) {
         this.cursor[0] = Math.min(this.cursor[0] + 24, this.background.getWidth() - 12);
         this.drawPos[0] = this.cursor[0] - (this.cursor[0] + this.background.getX() > this.margins[1]?0:6);
      } else if(direction == -1) {
         this.cursor[1] = Math.max(12, this.cursor[1] - 24);
         this.drawPos[1] = this.cursor[1] + (this.cursor[1] + this.background.getY() < this.margins[2]?0:6);
      } else if(direction == -6) {
         this.cursor[1] = this.cursor[1] + 24 < this.background.getHeight()?this.cursor[1] + 24:this.background.getHeight() - 12;
         this.drawPos[1] = this.cursor[1] - (this.cursor[1] + this.background.getY() > this.margins[3]?0:6);
      }

   }

   /**
    * True when the map is already at its edge in that direction, or when the cursor is beyond the
    * margin that makes update scroll the map that way.
    */
   public final boolean isEdgeMove(int direction) {
      return direction == -1 && this.background.getY() == 0 || direction == -5 && Math.abs(this.background.getX()) >= this.background.getWidth() - this.screenWidth || direction == -2 && this.background.getX() == 0 || direction == -6 && Math.abs(this.background.getY()) >= this.background.getHeight() - this.screenHeight || (this.cursor[0] + this.background.getX() < this.margins[0] && this.background.getX() != 0 && direction == -2 || this.cursor[0] + this.background.getX() > this.margins[1] && direction == -5 || this.cursor[1] + this.background.getY() < this.margins[2] && this.background.getY() != 0 && direction == -1 || this.cursor[1] + this.background.getY() > this.margins[3] && this.cursor[1] + 24 < this.background.getHeight() && direction == -6);
   }

   public final void centerCursor() {
      // Snaps to the cell centre nearest the middle of the screen. With x = -100 and width 240, (4
      // + 5) * 24 + 12 = 228. The change only takes effect while the cursor is visible.
      int x = (Math.abs(this.background.getX()) / 24 + this.screenWidth / 24 / 2) * 24 + 12;
      int y = (Math.abs(this.background.getY()) / 24 + this.screenHeight / 24 / 2) * 24 + 12;
      this.setCursor(x, y);
   }

   public final void release() {
      this.cursor = null;
      this.target = null;
      this.drawPos = null;
      this.focus = null;
      this.margins = null;
      this.cursorSprite = null;
      this.scrollDir = null;
      this.background = null;
      this.foreground = null;
   }
}
