import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: runs the game loop on its own thread, turns key codes into key bits, and
 * reads resources from the pack folders RP1 to RP4 in the jar, resource n being the file named n.
 */
public abstract class ResourceLoader extends Canvas implements Runnable {
   private static int width;
   private static int height;
   private static String pack;
   private static String[] strings;

   private Thread thread;
   /**
    * Cleared when the MIDlet is destroyed, which ends the loop.
    */
   boolean running;
   private long lastTick;
   /**
    * The longest frameTime that one tick is given, in milliseconds.
    */
   public int frameInterval;
   public int frameTime;
   public boolean paintReady;

   public int keysHeld;
   public int keysReleased;
   private int keysDown;
   private int keysPressedSince;
   private int keysReleasedSince;

   public ResourceLoader(MIDlet midlet) {
      // The game draws its own soft-key labels.
      this.setFullScreenMode(true);
      this.setScreenSize(this.getWidth(), this.getHeight());
   }

   public abstract void tick();

   public abstract void paintScreen(Graphics g);

   public abstract void setScreenSize(int w, int h);

   public abstract void onResume();

   public final void start() {
      if (this.thread != null) {
         this.onResume();
         return;
      }
      this.running = true;
      this.resetClock();
      this.thread = new Thread(this);
      this.thread.start();
   }

   public final void run() {
      while (this.running) {
         long now = System.currentTimeMillis();
         this.frameTime = (int) Math.min(now - this.lastTick, this.frameInterval);
         this.lastTick = now;
         this.paintReady = false;
         this.tick();
         this.paintReady = true;
         this.repaint();
         this.serviceRepaints();
         // Short enough that the 66 ms steps of tick() are not held back.
         try {
            Thread.sleep(10);
         } catch (InterruptedException ignored) {}
      }
   }

   public final void paint(Graphics g) {
      this.paintScreen(g);
   }

   public final void resetClock() {
      this.lastTick = System.currentTimeMillis();
   }

   protected void sizeChanged(int w, int h) {
      this.setScreenSize(w, h);
   }

   public final void updateSize(int w, int h) {
      width = w;
      height = h;
   }

   public static final void resetClip(Graphics g) {
      g.setClip(0, 0, width, height);
   }

   public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
   }

   /**
    * Digit d gives bit 16 + d, '*' bit 13, '#' bit 3, the soft keys bits 31 and 30, and any other
    * key the bit of its game action.
    */
   private int keyBit(int code) {
      if (code >= '0' && code <= '9') {
         return 1 << (16 + code - '0');
      }
      if (code == '*') {
         return 1 << 13;
      }
      if (code == '#') {
         return 1 << 3;
      }
      if (code == -6) {
         return 1 << 31;
      }
      if (code == -7) {
         return 1 << 30;
      }
      try {
         return 1 << this.getGameAction(code);
      } catch (IllegalArgumentException unknownKey) {
         return 0;
      }
   }

   protected synchronized void keyPressed(int code) {
      int bit = this.keyBit(code);
      this.keysDown |= bit;
      this.keysPressedSince |= bit;
   }

   protected synchronized void keyReleased(int code) {
      int bit = this.keyBit(code);
      this.keysDown &= ~bit;
      this.keysReleasedSince |= bit;
   }

   public final synchronized void updateKeys() {
      this.keysHeld = this.keysPressedSince | this.keysDown;
      this.keysPressedSince = 0;
      this.keysReleased = this.keysReleasedSince;
      this.keysReleasedSince = 0;
   }

   /**
    * Forgets the held keys, so a held key acts once. A press since the last updateKeys still
    * counts, and keysReleased stays: it is read later in the same step.
    */
   public final synchronized void resetKeys() {
      this.keysHeld = 0;
      this.keysDown = 0;
   }

   public final boolean anyKeyPressed() {
      return this.keysHeld != 0;
   }

   /**
    * null closes the open pack.
    */
   public static final void openPack(String name) {
      pack = name;
   }

   public static final DataInputStream openStream(int id) throws IOException {
      InputStream in = pack == null ? null : ResourceLoader.class.getResourceAsStream(pack + "/" + id);
      if (in == null) {
         throw new IOException("no resource " + id + " in " + pack);
      }
      return new DataInputStream(in);
   }

   public static final byte[] loadData(int id) {
      try {
         DataInputStream in = openStream(id);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
         }
         in.close();
         return out.toByteArray();
      } catch (IOException e) {
         return null;
      }
   }

   public static final Image loadImage(int id) {
      byte[] data = loadData(id);
      return Image.createImage(data, 0, data.length);
   }

   /**
    * UTF-8 text, one string a line: line n is string n.
    */
   public static final void loadStrings(int id) {
      try {
         String text = new String(loadData(id), "UTF-8");
         int count = 1;
         for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            ++count;
         }
         strings = new String[count];
         for (int n = 0, start = 0; n < count; ++n) {
            int end = text.indexOf('\n', start);
            strings[n] = text.substring(start, end < 0 ? text.length() : end);
            start = end + 1;
         }
      } catch (IOException e) {
         strings = new String[0];
      }
   }

   public static final String getString(int id) {
      return strings[id];
   }

   /**
    * A big-endian short count, count records of six shorts (draw x, draw y, source x, source y,
    * width, height), then the PNG that every frame is cut from.
    */
   public static final ImageFrame[] loadFrames(int id) {
      try {
         DataInputStream in = openStream(id);
         ImageFrame[] frames = new ImageFrame[in.readShort()];
         short[][] records = new short[frames.length][6];
         for (int i = 0; i < frames.length; ++i) {
            for (int v = 0; v < 6; ++v) {
               records[i][v] = in.readShort();
            }
         }
         Image image = Image.createImage(in);
         for (int i = 0; i < frames.length; ++i) {
            frames[i] = new ImageFrame(image);
            frames[i].setFrame(records[i]);
         }
         in.close();
         return frames;
      } catch (IOException e) {
         return null;
      }
   }
}
