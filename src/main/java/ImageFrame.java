/*
 * Holds an MIDP image with a placement offset and size, and draws it at a given anchor, optionally
 * mirrored through the Nokia DirectGraphics API. setFrame crops the held image into a new one, and
 * draw places it by the stored offset, reflecting that offset when mirrored.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFrame {
   private Image image;
   public short x;
   public short y;
   public short width;
   public short height;
   /**
    * Indexed by the two low transform bits: 0 unmirrored, 1 vertical flip, 2 horizontal flip, 3
    * both, matching the bit meaning in draw.
    */
   private static final int[] OFFSETS = {0, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL,
         DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL};

   public ImageFrame(Image image) {
      this.image = image;
      this.width = (short) image.getWidth();
      this.height = (short) image.getHeight();
   }

   /**
    * v holds x, y, crop offsetX, crop offsetY, width and height. Drawing the old image shifted by
    * the negative offset keeps only the region from (offsetX, offsetY); a second call crops the
    * already cropped image.
    */
   public final void setFrame(short[] v) {
      this.x = v[0];
      this.y = v[1];
      short offsetX = v[2];
      short offsetY = v[3];
      this.width = v[4];
      this.height = v[5];
      Image oldImage = this.image;
      this.image = DirectUtils.createImage(this.width, this.height, 0xFF00FF);
      Graphics g = this.image.getGraphics();
      g.drawImage(oldImage, -offsetX, -offsetY, 20);
   }

   public final void draw(Graphics g, int x, int y, int transform) {
      // Bit 1 mirrors horizontally, bit 0 mirrors vertically
      int dx = transform & 3;
      // Mirroring reflects the span x..x+width around the anchor: x = 3, width = 10 puts the left
      // edge at -13, covering -13..-3. Rows work the same way.
      int px = x + ((dx & 2) == 0 ? this.x : -(this.x + this.width));
      int py = y + ((dx & 1) == 0 ? this.y : -(this.y + this.height));
      if (dx == 0) {
         // Anchor 20 is Graphics.TOP | Graphics.LEFT.
         g.drawImage(this.image, px, py, 20);
         return;
      }
      DirectUtils.getDirectGraphics(g).drawImage(this.image, px, py, 20, OFFSETS[dx]);
   }
}
