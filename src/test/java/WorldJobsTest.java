/*
 * Plays scripted sessions on a Game harness with new Game().play(), key presses and ticks, then
 * checks GameEngine's fields. The checks cover story conversations, world exits with saving and
 * the shop, the pause menu, the final boss fight and cheat keys. State, worldIndex, score and
 * similar values are static and so are shared across tests. Tests also write them directly to jump
 * past long play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 14-18: story messages, world end with shop and save, pause, the final world, cheats.
 */
public class WorldJobsTest {
   /**
    * Calls stand(31, true) and then a tick, which opens conversation 108. Two FIRE presses turn to
    * page 109 and close it without a state change.
    */
   @Test
   public void triggerTileShowsItsConversationOnce() {
      Game game = new Game().play();
      GameEngine e = game.engine;
      game.stand(31, true);
      game.tick();
      assertTrue(e.messageActive);
      assertEquals(108, e.messageId);
      game.key(Game.FIRE);
      assertEquals("next page of the conversation", 109, e.messageId);
      game.key(Game.FIRE);
      assertFalse(e.messageActive);
      assertEquals("does not end the world", 0, GameEngine.state);
      // Stepping onto tile 30 and back onto 31 gives a fresh entry, so the final check shows the
      // conversation stays spent rather than just not re-firing while standing still.
      game.stand(30, true);
      game.tick();
      game.stand(31, true);
      game.tick();
      assertFalse("shown once per game", e.messageActive);

      // In world 2, section 5, tile 44 starts conversation 90. After its two pages, one tick moves
      // worldIndex to 3 and state to 11.
      e.startWorld(2);
      e.changeSection(5);
      game.stand(44, true);
      game.tick();
      assertEquals(90, e.messageId);
      game.key(Game.FIRE);
      game.key(Game.FIRE);
      game.tick();
      assertEquals("the conversation ends world 2", 3, GameEngine.worldIndex);
      assertEquals(11, GameEngine.state);
   }

   @Test
   public void exitTileSavesAndOpensTheShop() {
      Game game = new Game().play();
      GameEngine e = game.engine;
      e.changeSection(5);
      game.stand(44, true);
      game.tick();
      game.tick();
      assertEquals(11, GameEngine.state);
      assertEquals(2, GameEngine.worldIndex);
      // Reaching state 11 has also written slot 0, whose type becomes 1.
      assertEquals("saved to its slot", 1, game.midlet.slotTypes[0]);

      // Buying with score 500 leaves 300, so that item costs 200. It raises weaponLevels[0] and
      // shopProgress to 2 and returns to state 11.
      GameEngine.score = 500;
      game.key(Game.FIRE);
      assertEquals(12, GameEngine.state);
      game.key(Game.DOWN);
      game.key(Game.FIRE);
      assertEquals(300, GameEngine.score);
      assertEquals(2, GameEngine.weaponLevels[0]);
      assertEquals(2, GameEngine.shopProgress);
      assertEquals(11, GameEngine.state);
      // The next pick fails at 300 points and shows state 13 with the score unchanged.
      game.key(Game.FIRE);
      game.key(Game.DOWN);
      game.key(Game.FIRE);
      assertEquals("not enough money", 13, GameEngine.state);
      assertEquals(300, GameEngine.score);
      // SOFT_RIGHT steps back one screen at a time: 13 to 11, then 11 to 3. FIRE and a tick then
      // resume play in the same world.
      game.key(Game.SOFT_RIGHT);
      assertEquals(11, GameEngine.state);
      game.key(Game.SOFT_RIGHT);
      assertEquals("back leaves to the world intro", 3, GameEngine.state);
      game.key(Game.FIRE);
      game.tick();
      assertEquals(0, GameEngine.state);
      assertEquals(2, GameEngine.worldIndex);
   }

   @Test
   public void pauseMenu() {
      Game game = new Game().play();
      GameEngine e = game.engine;
      game.key(Game.SOFT_LEFT);
      assertEquals(4, GameEngine.state);
      game.key(Game.FIRE);
      assertEquals("continue", 0, GameEngine.state);
      e.hideNotify();
      assertEquals("losing the screen pauses", 4, GameEngine.state);
      // Reading the setting first lets the toggle check pass whatever sound state the test starts
      // in.
      boolean sound = game.midlet.isSoundOn();
      game.key(Game.DOWN);
      game.key(Game.FIRE);
      assertEquals(5, GameEngine.state);
      game.key(Game.FIRE);
      assertEquals(!sound, game.midlet.isSoundOn());
      game.key(Game.SOFT_RIGHT);
      assertEquals(4, GameEngine.state);
      game.key(Game.DOWN);
      game.key(Game.DOWN);
      game.key(Game.FIRE);
      assertEquals(8, GameEngine.state);
      game.key(Game.FIRE);
      assertEquals("no goes back", 4, GameEngine.state);
      // The DOWN presses count from wherever the cursor was left, not from the top.
      game.key(Game.DOWN);
      game.key(Game.DOWN);
      game.key(Game.DOWN);
      game.key(Game.FIRE);
      assertEquals(7, GameEngine.state);
      game.key(Game.FIRE);
      assertEquals(4, GameEngine.state);
      game.key(Game.DOWN);
      game.key(Game.DOWN);
      game.key(Game.FIRE);
      game.key(Game.DOWN);
      game.key(Game.FIRE);
      assertEquals("quit to title", 105, GameEngine.state);
   }

   /**
    * Turns every page of the conversation that shows.
    */
   private static void read(Game game) {
      // The 20-press cap ends the loop even if a conversation never closes.
      for (int i = 0; i < 20 && game.engine.messageActive; ++i) {
         game.key(Game.FIRE);
      }
   }

   @Test
   public void finalWorldBossFightAndEnding() {
      Game game = new Game().play();
      GameEngine e = game.engine;
      // Setting worldIndex to 11 and leaving the shop with SOFT_RIGHT enters state 16.
      GameEngine.worldIndex = 11;
      e.openShop(false);
      game.key(Game.SOFT_RIGHT);
      assertEquals("the opening scene", 16, GameEngine.state);
      // The tick loops are capped, so a missing event fails an assertion instead of hanging.
      for (int i = 0; i < 60 && !e.messageActive; ++i) {
         game.tick();
      }
      assertTrue(e.playerX() > 210);
      assertEquals(134, e.messageId);
      read(game);
      game.tick();
      assertEquals(0, GameEngine.state);
      Sprite boss = game.actor(3);
      int health = e.health;
      for (int i = 0; i < 100 && !boss.flying; ++i) {
         game.tick();
      }
      assertTrue("the boss throws", boss.flying);
      game.ticks(10);
      assertTrue(e.health < health);
      // Once damage has been shown, invulnerable keeps the long loops below from depending on the
      // player's health.
      GameEngine.invulnerable = true;
      for (int i = 0; i < 100 && boss.row != -11; ++i) {
         game.tick();
      }
      assertEquals("vanishes", -11, boss.row);
      for (int i = 0; i < 100 && boss.row == -11; ++i) {
         game.tick();
      }
      // getX() / 30 gives the column, and the row above the boss is checked against the range
      // -120..-117.
      int portal = e.tileAt(boss.getX() / 30, boss.row - 1);
      assertTrue("reappears at a portal tile", portal >= -120 && portal <= -117);
      // Dropping health to 186 brings bossStage 1 and conversation 139. Setting 114 later brings
      // stage 2.
      boss.health = 186;
      for (int i = 0; i < 200 && !e.messageActive; ++i) {
         game.tick();
      }
      assertEquals(1, e.bossStage);
      assertEquals(139, e.messageId);
      read(game);
      assertEquals(142, e.messageId);
      boss.health = 114;
      for (int i = 0; i < 300 && !e.messageActive; ++i) {
         game.tick();
      }
      assertEquals(2, e.bossStage);
      read(game);
      assertEquals(149, e.messageId);

      GameEngine.hitCount = 12;
      game.ticks(20);
      boss.row = 10;
      // Addition binds tighter than the shift, so with playerX 220 this is (220 + 20) << 8 =
      // 61440, 20 pixels right of the player in x's shifted form.
      boss.x = e.playerX() + 20 << 8;
      e.facingRight = true;
      game.key(Game.FIRE);
      assertEquals(7, boss.action);
      for (int i = 0; i < 40 && !e.messageActive; ++i) {
         game.tick();
      }
      assertEquals(150, e.messageId);
      read(game);
      assertEquals("the closing scene", 24, GameEngine.state);
      for (int i = 0; i < 200 && !e.messageActive; ++i) {
         game.tick();
      }
      assertEquals(153, e.messageId);
      read(game);
      game.tick();
      assertEquals("the final score", 2, GameEngine.state);
      game.key(Game.FIRE);
      assertEquals(105, GameEngine.state);
   }

   /**
    * Without cheatsEnabled, '*' leaves state 0.
    */
   @Test
   public void cheatKeys() {
      Game game = new Game().play();
      GameEngine e = game.engine;
      game.key('*');
      assertEquals("without Cheat-Mode nothing happens", 0, GameEngine.state);
      GameEngine.cheatsEnabled = true;
      GameEngine.score = 0;
      e.health = 3;
      // With cheats on, '9' sets invulnerable, health 12 and shotCount 9.
      game.key('9');
      assertTrue(GameEngine.invulnerable);
      assertEquals(12, e.health);
      assertEquals(9, GameEngine.shotCount);
      game.key('7');
      assertFalse(GameEngine.timeFrozen);
      // '0' sets score to 1000 and weaponLevels[0] to 2.
      game.key('0');
      assertEquals(1000, GameEngine.score);
      assertEquals(2, GameEngine.weaponLevels[0]);
      game.key('*');
      game.tick();
      assertEquals(11, GameEngine.state);
      assertEquals(2, GameEngine.worldIndex);
      game.key(Game.SOFT_RIGHT);
      assertEquals(3, GameEngine.state);
      // Starting from world 2, six DOWN presses select world 8.
      for (int i = 0; i < 6; ++i) {
         game.key(Game.DOWN);
      }
      game.key(Game.FIRE);
      game.tick();
      assertEquals(0, GameEngine.state);
      assertEquals("up/down pick the world", 8, GameEngine.worldIndex);
   }
}
