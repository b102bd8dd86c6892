/*
 * Drives the title menu the way a player would, through Game's key and tick helpers, then checks
 * GameEngine's static state and ZorroMIDlet's slot arrays. Each new Game resets the record cache
 * and record ids, as a fresh start would. The record store that the headless emulator keeps in
 * memory lives on, so a later Game in the same test reads what an earlier one saved or deleted.
 * Game.menu(item, entry) counts DOWN presses from the top, so every test depends on the order of
 * the menu entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 1-6 and 19: start, title menu, slots and saves.
 */
public class MenuJobsTest {
   @Test
   public void startLoadsThroughSplashesToTitleMenu() {
      Game game = new Game();
      game.ticks(40);
      // Without keys the first splash waits its 2000 ms.
      assertEquals(101, GameEngine.state);
      // toTitle presses FIRE until state reaches 103, at most 40 times, then ticks twice more; the
      // test expects this to settle on state 105 with menuMode 1.
      game.toTitle();
      assertEquals(105, GameEngine.state);
      assertEquals(1, game.engine.menuMode);
      assertTrue(GameEngine.ready);
   }

   @Test
   public void newGameStartsAtOnceInEmptySlotAndAsksBeforeOverwriting() {
      Game game = new Game().toTitle();
      game.clearSlots();
      // World 4 goes into slot 1 so that the slot is occupied, and so the later check that the new
      // game starts in world 1 shows the saved world was not carried over.
      GameEngine.worldIndex = 4;
      game.midlet.saveSlot(1, 1000);
      game.menu(0, 1);
      assertEquals(11, game.engine.menuMode);
      game.key(Game.FIRE);
      assertEquals("occupied slot asks", 7, game.engine.menuMode);
      game.key(Game.FIRE);
      assertEquals("no goes back to the slots", 11, game.engine.menuMode);
      assertEquals(105, GameEngine.state);
      // With the assertions that follow, this sequence picks slot 1 again, answers the question
      // with its second entry and starts a new game there.
      game.key(Game.DOWN);
      game.key(Game.FIRE);
      game.key(Game.DOWN);
      game.key(Game.FIRE);
      game.tick();
      assertEquals(0, GameEngine.state);
      assertEquals(1, GameEngine.worldIndex);
      assertEquals(1, GameEngine.selectedSlot);

      // The new Game rereads the store: slot 1 still holds its save, slot 2 is still empty from
      // clearSlots above, and two DOWNs reach it.
      game = new Game().toTitle();
      game.menu(0, 2);
      game.key(Game.FIRE);
      game.tick();
      assertEquals("empty slot starts at once", 0, GameEngine.state);
      assertEquals(2, GameEngine.selectedSlot);
   }

   @Test
   public void loadGameRestoresTheSavedWorld() {
      Game game = new Game().toTitle();
      game.clearSlots();
      GameEngine.worldIndex = 3;
      GameEngine.score = 777;
      GameEngine.shopProgress = 3;
      GameEngine.weaponLevels[2] = 5;
      GameEngine.messageTriggersLow = 0x1234;
      game.midlet.saveSlot(1, 5000);
      // The saved values are overwritten, -1 setting every bit, so the checks below pass only if
      // loading restores them.
      GameEngine.score = 0;
      GameEngine.shopProgress = 1;
      GameEngine.weaponLevels[2] = 2;
      GameEngine.messageTriggersLow = -1;
      game.menu(1, 0);
      assertEquals(4, game.engine.menuMode);
      assertEquals(5000, game.midlet.slotTimes[1]);
      game.key(Game.FIRE);
      assertEquals("an empty slot does nothing", 105, GameEngine.state);
      game.key(Game.DOWN);
      game.key(Game.FIRE);
      game.tick();
      assertEquals(0, GameEngine.state);
      assertEquals(3, GameEngine.worldIndex);
      assertEquals(777, GameEngine.score);
      assertEquals(3, GameEngine.shopProgress);
      assertEquals(5, GameEngine.weaponLevels[2]);
      assertEquals(0x1234, GameEngine.messageTriggersLow);
      assertTrue(GameEngine.elapsedTime >= 5000);
   }

   @Test
   public void optionsToggleSoundAndDeleteASavedGame() {
      Game game = new Game().toTitle();
      game.clearSlots();
      game.midlet.saveSlot(2, 1000);
      // The current setting is read rather than assumed, and two toggles must bring it back.
      boolean sound = game.midlet.isSoundOn();
      game.menu(2, 0);
      assertEquals(2, game.engine.menuMode);
      game.key(Game.FIRE);
      assertEquals(!sound, game.midlet.isSoundOn());
      game.key(Game.FIRE);
      assertEquals(sound, game.midlet.isSoundOn());
      game.key(Game.DOWN);
      game.key(Game.FIRE);
      assertEquals(6, game.engine.menuMode);
      game.key(Game.FIRE);
      assertEquals("an empty slot is not offered", 6, game.engine.menuMode);
      // Two DOWNs reach slot 2, the slot saved above, and FIRE asks before deleting.
      game.key(Game.DOWN);
      game.key(Game.DOWN);
      game.key(Game.FIRE);
      assertEquals(7, game.engine.menuMode);
      game.key(Game.DOWN);
      game.key(Game.FIRE);
      assertEquals(6, game.engine.menuMode);
      assertEquals(0, game.midlet.slotTypes[2]);
      // A fresh Game reads the store again, so this shows the deletion was written to the store
      // and not only cleared from slotTypes.
      assertEquals(0, new Game().toTitle().midlet.slotTypes[2]);
   }

   @Test
   public void helpAndAboutScrollAndReturn() {
      Game game = new Game().toTitle();
      game.menu(3, 0);
      assertEquals(5, game.engine.menuMode);
      game.key(Game.DOWN);
      game.key(Game.DOWN);
      assertNotEquals(0, GameEngine.textScroll);
      game.key(Game.FIRE);
      assertEquals(1, game.engine.menuMode);
      assertNull(GameEngine.textLines);

      game.menu(4, 0);
      assertEquals(8, game.engine.menuMode);
      boolean version = false;
      for (int i = 0; i < GameEngine.lineCount; ++i) {
         // The line comes from MIDlet-Version, which the emulator answers from the descriptor that
         // Game passes to Headless.
         version |= GameEngine.textLines[i].equals("Version 1.0.0");
      }
      assertTrue("About shows MIDlet-Version", version);
      game.key(Game.SOFT_RIGHT);
      assertEquals(1, game.engine.menuMode);
   }

   @Test
   public void exitAsksAndEndsTheMidlet() {
      Game game = new Game().toTitle();
      // showScreen stores the engine as the MIDlet's screen, which destroyApp needs in order to
      // find it and clear running; running is set by hand because no loop thread is started here.
      game.midlet.showScreen(game.engine);
      game.engine.running = true;
      game.menu(5, 0);
      assertEquals(9, game.engine.menuMode);
      game.key(Game.FIRE);
      assertEquals("no returns to the menu", 1, game.engine.menuMode);
      assertTrue(game.engine.running);
      game.menu(5, 1);
      game.key(Game.FIRE);
      assertFalse("the game loop ends with the MIDlet", game.engine.running);
   }

   @Test
   public void savesSurviveARestart() throws Exception {
      // A record of another size makes the next start rebuild the slots under new record ids.
      Game game = new Game();
      // With createIfNecessary false, openRecordStore fails unless the store already exists; the
      // one-byte record at the first record id is the record of another size that the comment
      // above means.
      RecordStore store = RecordStore.openRecordStore("Zorro", false);
      store.setRecord(ZorroMIDlet.recordIds[0], new byte[1], 0, 1);
      store.closeRecordStore();
      game = new Game().toTitle();
      game.clearSlots();
      GameEngine.worldIndex = 6;
      // Slot 0 is saved in world 6 at time 65000, then read back by yet another Game.
      game.midlet.saveSlot(0, 65000);
      game = new Game().toTitle();
      game.menu(1, 0);
      assertEquals(1, game.midlet.slotTypes[0]);
      assertEquals(65000, game.midlet.slotTimes[0]);
      assertEquals(0, game.midlet.slotTypes[1]);
   }
}
