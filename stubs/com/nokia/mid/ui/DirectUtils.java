package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * members ImageFrame calls, done with plain MIDP 2.0.
 */
public final class DirectUtils {
   private DirectUtils() {
   }

   /**
    * A mutable image of that size filled with argb. Its alpha is dropped: a mutable MIDP image is
    * opaque.
    */
   public static Image createImage(int width, int height, int argb) {
      Image image = Image.createImage(width, height);
      Graphics g = image.getGraphics();
      g.setColor(argb);
      g.fillRect(0, 0, width, height);
      return image;
   }

   public static DirectGraphics getDirectGraphics(Graphics g) {
      return new DirectGraphics(g);
   }
}
