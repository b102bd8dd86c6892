import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Test helper: starts MicroEmulator headless once per JVM (record store in memory), creates the
 * MIDlet as the emulator would, and drives the game canvas with key events and loop ticks.
 */
final class Game {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   static {
      System.setProperty("java.awt.headless", "true");
      // The emulator answers getAppProperty from this descriptor for every MIDlet of the JVM.
      Headless.main(new String[] {"--propertiesjad", "src/main/jad/game.jad", "Game$Host"});
   }

   /**
    * The MIDlet the emulator starts; the tests create the game's own MIDlets themselves.
    */
   public static final class Host extends MIDlet {
      protected void startApp() {
      }

      protected void pauseApp() {
      }

      protected void destroyApp(boolean unconditional) {
      }
   }

   final ZorroMIDlet midlet;
   final GameEngine engine;
   private final Image screen = Image.createImage(176, 220);

   /**
    * A new start of the MIDlet: its classes would load anew, so the record cache is read again and
    * the record ids start from their first values.
    */
   Game() {
      ZorroMIDlet.loaded = false;
      ZorroMIDlet.recordIds = new int[] {1, 2, 3};
      GameEngine.cheatsEnabled = false;
      GameEngine.invulnerable = false;
      GameEngine.timeFrozen = true;
      this.midlet = new ZorroMIDlet();
      this.engine = this.midlet.game;
   }

   /**
    * One pass of ResourceLoader's loop: frameTime of 67 ms gives one 66 ms step.
    */
   void tick() {
      this.engine.frameTime = 67;
      this.engine.paintReady = false;
      this.engine.tick();
      this.engine.paintReady = true;
      this.engine.paint(this.screen.getGraphics());
   }

   void ticks(int n) {
      for (int i = 0; i < n; ++i) {
         this.tick();
      }
   }

   /**
    * Press, one tick, release, one tick.
    */
   void key(int code) {
      this.hold(code, 1);
   }

   /**
    * Press and one tick; the key stays down until released.
    */
   void press(int code) {
      this.engine.keyPressed(code);
      this.tick();
   }

   void hold(int code, int ticks) {
      this.engine.keyPressed(code);
      this.ticks(ticks);
      this.engine.keyReleased(code);
      this.tick();
   }

   /**
    * Through the splash screens, shortened by key presses, to the title menu.
    */
   Game toTitle() {
      for (int i = 0; i < 40 && GameEngine.state < 103; ++i) {
         this.key(FIRE);
      }
      this.ticks(2);
      return this;
   }

   /**
    * Title menu item, then down to the entry and select it.
    */
   void menu(int item, int entry) {
      for (int i = 0; i < item; ++i) {
         this.key(DOWN);
      }
      this.key(FIRE);
      for (int i = 0; i < entry; ++i) {
         this.key(DOWN);
      }
   }

   void clearSlots() {
      for (int slot = 0; slot < 3; ++slot) {
         this.midlet.clearSlot(slot);
      }
   }

   /**
    * From the title menu, a new game in an empty slot 0: world 1 at the player's start.
    */
   Game play() {
      this.toTitle().clearSlots();
      this.menu(0, 0);
      this.key(FIRE);
      this.tick();
      return this;
   }

   /**
    * The first live actor of that type in the section.
    */
   Sprite actor(int type) {
      for (int i = 0; i < GameEngine.maxActors; ++i) {
         if (GameEngine.actors[i].type == type) {
            return GameEngine.actors[i];
         }
      }
      return null;
   }

   /**
    * Puts the player's feet on the floor (row 10) at the centre of that column.
    */
   void stand(int column, boolean facingRight) {
      this.engine.playerXFixed = column * 30 + 15 << 8;
      this.engine.playerRow = 10;
      this.engine.subRowY = 0;
      this.engine.facingRight = facingRight;
   }
}
