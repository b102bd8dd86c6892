package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui): draws mirrored images through MIDP
 * 2.0's Graphics.drawRegion.
 */
public final class DirectGraphics {
   public static final int FLIP_HORIZONTAL = 8192;
   public static final int FLIP_VERTICAL = 16384;

   private final Graphics g;

   DirectGraphics(Graphics g) {
      this.g = g;
   }

   /**
    * manipulation is FLIP_HORIZONTAL, FLIP_VERTICAL or both; mirroring both ways is a half turn.
    */
   public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
      int transform = Sprite.TRANS_NONE;
      switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
         case FLIP_HORIZONTAL:
            transform = Sprite.TRANS_MIRROR;
            break;
         case FLIP_VERTICAL:
            transform = Sprite.TRANS_MIRROR_ROT180;
            break;
         case FLIP_HORIZONTAL | FLIP_VERTICAL:
            transform = Sprite.TRANS_ROT180;
            break;
         default:
            break;
      }
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
   }
}
