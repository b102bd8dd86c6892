import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Screen, sound and exit services that the game asks of its MIDlet. startApp stays the subclass's.
 */
public abstract class GameMIDlet extends MIDlet {
   /**
    * Sound data and its content type, each kept under the key registerSound was given.
    */
   private final Hashtable sounds = new Hashtable();
   private final Hashtable soundTypes = new Hashtable();
   private Player player;
   private boolean soundOn = true;
   private Displayable screen;

   public final void showScreen(Displayable screen) {
      this.screen = screen;
      Display.getDisplay(this).setCurrent(screen);
   }

   public final void registerSound(Integer key, byte[] data, String type, int unusedA, int unusedB) {
      this.sounds.put(key, data);
      this.soundTypes.put(key, type);
   }

   /**
    * Stops what played before. A type the host has no player for leaves the game silent.
    */
   public final void playSound(int unused, Integer key) {
      this.stopSound();
      byte[] data = (byte[]) this.sounds.get(key);
      if (!this.soundOn || data == null) {
         return;
      }
      try {
         this.player = Manager.createPlayer(new ByteArrayInputStream(data), (String) this.soundTypes.get(key));
         this.player.start();
      } catch (Exception unsupported) {
         this.player = null;
      }
   }

   public final void stopSound() {
      if (this.player != null) {
         this.player.close();
         this.player = null;
      }
   }

   public final boolean isSoundOn() {
      return this.soundOn;
   }

   public final void setSoundOn(boolean on) {
      this.soundOn = on;
      if (!on) {
         this.stopSound();
      }
   }

   public final void exit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }

   public void pauseApp() {
      this.stopSound();
   }

   /**
    * Also ends the game loop of the screen that showScreen made current.
    */
   public void destroyApp(boolean unconditional) {
      this.stopSound();
      if (this.screen instanceof ResourceLoader) {
         ((ResourceLoader) this.screen).running = false;
      }
   }
}
