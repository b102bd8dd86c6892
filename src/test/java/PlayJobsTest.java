/*
 * Plays world 1 through Game.play() and checks where the player and actors end up after a counted
 * number of 67 ms ticks, and what GameEngine's static state then holds. A map column is 30 px
 * wide, so Game.stand(c) puts the player's x at 30c + 15 (1005 for column 33), with the feet at y
 * 200 on the floor. Actor and item x values are fixed point with 8 fraction bits. Because + binds
 * before <<, playerX() + 20 << 8 means (playerX() + 20) << 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 7-13: playing world 1, whose first section holds crates at columns 5, 7 and 9, lever 0 at
 * 12, its gate at 14, a ladder at 18, a checkpoint at 22, a hook point over column 26, a trigger at
 * 31, enemies of types 0 and 1 at 35 and 40, and a gap at 44.
 */
public class PlayJobsTest {
   @Test
   public void walkJumpFallAndChangeSection() {
      Game game = new Game().play();
      GameEngine e = game.engine;
      assertEquals(76, e.playerX());
      assertEquals(200, e.playerY());
      int scroll = GameEngine.scrollX;
      game.hold(Game.RIGHT, 4);
      int x = e.playerX();
      assertTrue(x > 76);
      game.ticks(3);
      assertEquals("releasing stops the walk", x, e.playerX());
      assertTrue("the camera follows", GameEngine.scrollX < scroll);

      // The lowest y over 30 ticks is tracked; a top below 180 means a rise of more than 20 px
      // above the floor at 200.
      game.key(Game.UP);
      int top = 200;
      for (int i = 0; i < 30; ++i) {
         game.tick();
         top = Math.min(top, e.playerY());
      }
      assertTrue(top < 180);
      assertEquals("lands on the floor", 200, e.playerY());
      // Key '3' is expected to jump up and to the right, covering more than one 30 px column.
      game.key('3');
      game.ticks(30);
      assertTrue("diagonal jump goes right", e.playerX() > x + 30);
      assertEquals(200, e.playerY());

      // Column 46 puts x at 1395; walking on should enter section 1, and walking back left should
      // land past x 1300 at the right end of section 0.
      game.stand(46, true);
      game.hold(Game.RIGHT, 4);
      assertEquals(1, GameEngine.currentLevel);
      assertTrue("enters the next section at its left", e.playerX() < 60);
      game.hold(Game.LEFT, 8);
      assertEquals(0, GameEngine.currentLevel);
      assertTrue(e.playerX() > 1300);
   }

   @Test
   public void attacksKicksAndShots() {
      Game game = new Game().play();
      GameEngine e = game.engine;
      game.stand(33, true);
      Sprite enemy = game.actor(0);
      // The enemy is placed 20 px ahead of the player, at 1025 px for column 33.
      enemy.x = e.playerX() + 20 << 8;
      // press leaves FIRE down, so it is released by hand before the six ticks that precede the
      // second attack.
      game.press(Game.FIRE);
      assertEquals(Sprite.startHealth[0] - GameEngine.weaponLevels[0], enemy.health);
      assertEquals("a hit stuns", 6, enemy.action);
      e.keyReleased(Game.FIRE);
      game.ticks(6);
      game.key(Game.FIRE);
      assertEquals("a quick second attack is the second swing", 9, e.playerAction);
      game.ticks(20);

      enemy.x = e.playerX() + 20 << 8;
      enemy.health = 1;
      game.key(Game.FIRE);
      assertEquals(7, enemy.action);
      assertEquals(2, GameEngine.hitCount);
      GameEngine.hitCount = 12;
      Sprite other = game.actor(1);
      game.ticks(20);
      other.x = e.playerX() + 20 << 8;
      game.key(Game.FIRE);
      assertEquals("a full meter explodes", 7, other.action);
      assertEquals(0, GameEngine.hitCount);
      game.ticks(20);
      game.key(Game.DOWN);
      assertTrue(e.playerAction >= 11 && e.playerAction <= 13);

      // In the second Game, the player starts from column 3 at x 105, with the crates at columns
      // 5, 7 and 9 ahead.
      Game shots = new Game().play();
      e = shots.engine;
      shots.stand(3, true);
      shots.ticks(20);
      // With two shots and weapon mode 2 chosen by '#', the first shot should use one up and the
      // second should empty the count.
      GameEngine.shotCount = 2;
      shots.key('#');
      assertEquals(2, GameEngine.weaponMode);
      shots.key(Game.FIRE);
      assertTrue(e.projectileActive);
      assertEquals(1, GameEngine.shotCount);
      // The loop stops as soon as the projectile ends; the bound of 40 ticks makes a projectile
      // that never ends fail the assertions instead of hanging.
      for (int i = 0; i < 40 && e.projectileActive; ++i) {
         shots.tick();
      }
      assertEquals("the shot breaks the crate ahead", -1, e.crateKind[2]);
      shots.stand(33, true);
      enemy = shots.actor(0);
      // The camera catches up: only enemies on screen can be hit.
      shots.ticks(100);
      enemy.x = e.playerX() + 24 << 8;
      shots.key(Game.FIRE);
      for (int i = 0; i < 40 && e.projectileActive; ++i) {
         shots.tick();
      }
      assertEquals(0, GameEngine.shotCount);
      assertTrue("99 damage kills", enemy.health <= 0);
      assertEquals(7, enemy.action);
   }

   @Test
   public void cratesDropItemsThatFlyToThePlayer() {
      Game game = new Game().play();
      GameEngine e = game.engine;
      e.health = 5;
      // Columns 4, 6 and 8 put the player just left of the crates at 5, 7 and 9, facing right; 40
      // ticks let each drop reach the player.
      for (int column = 4; column <= 8; column += 2) {
         game.stand(column, true);
         game.key(Game.FIRE);
         game.ticks(40);
      }
      assertEquals(-1, e.crateKind[0]);
      assertEquals(-1, e.crateKind[1]);
      assertEquals(-1, e.crateKind[2]);
      assertTrue(GameEngine.score >= 20 && GameEngine.score <= 40);
      assertEquals(9, e.health);
      assertEquals(1, GameEngine.shotCount);
      e.loadSection(0, false);
      assertEquals("broken crates stay broken", -1, e.crateKind[2]);

      // A coin on the upper floor, 40 px aside but 80 px above, stays where it lies.
      game.stand(17, true);
      e.dropItem(19 * 30, 100, 16);
      game.ticks(20);
      // The item is expected in slot 11 with its x still 570 << 8, so it never moved toward the
      // player.
      assertEquals(11, e.itemKind[11]);
      assertEquals(19 * 30 << 8, e.itemX[11]);
   }

   @Test
   public void laddersAndHook() {
      Game game = new Game().play();
      GameEngine e = game.engine;
      game.stand(18, true);
      game.tick();
      game.key(Game.UP);
      assertTrue(GameEngine.onLadder);
      game.hold(Game.UP, 40);
      // y 120 is 80 px above the floor at 200.
      assertEquals("climbed to the upper floor", 120, e.playerY());
      assertFalse(GameEngine.onLadder);
      game.key(Game.DOWN);
      assertTrue(GameEngine.onLadder);
      game.hold(Game.DOWN, 10);
      assertTrue(e.playerY() > 120);

      game = new Game().play();
      e = game.engine;
      // From column 24, at x 735, the hook point over column 26 lies two columns ahead. A
      // motionState of 0 or more counts as hooked, and exactly 0 counts the ticks in flight.
      game.stand(24, true);
      game.ticks(2);
      game.key(Game.UP);
      int top = 200;
      boolean hooked = false;
      int flying = 0;
      for (int i = 0; i < 60; ++i) {
         game.tick();
         hooked |= e.motionState >= 0;
         flying += e.motionState == 0 ? 1 : 0;
         top = Math.min(top, e.playerY());
      }
      assertTrue(hooked);
      assertEquals("the hook flies to its point in six steps", 6, flying);
      assertTrue("the hook swings the player up", top < 180);
      // 26 * 30 + 30 is 810 px, the right edge of the hook point's column.
      assertTrue("and on past the hook point", e.playerX() > 26 * 30 + 30);
   }

   @Test
   public void leverOpensItsGateAndStaysPulled() {
      Game game = new Game().play();
      GameEngine e = game.engine;
      // Column 13 puts x at 405; the gate column starts at 14 * 30 = 420, so staying below 420
      // means the gate stopped the walk.
      game.stand(13, true);
      game.hold(Game.RIGHT, 10);
      assertTrue("the closed gate blocks", e.playerX() < 14 * 30);
      game.stand(12, true);
      game.tick();
      assertEquals(0, GameEngine.enabledMask & 1);
      e.loadSection(0, false);
      assertEquals("lever 0 is kept per section", 0, GameEngine.enabledMask & 1);
      game.stand(13, true);
      game.hold(Game.RIGHT, 10);
      // After the lever is pulled, x must pass 450, the right edge of the gate's column.
      assertTrue(e.playerX() > 15 * 30);
   }

   @Test
   public void enemiesPatrolChaseStrikeAndThrow() {
      Game game = new Game().play();
      GameEngine e = game.engine;
      game.stand(34, true);
      Sprite enemy = game.actor(0);
      int start = enemy.x;
      boolean turned = false;
      for (int i = 0; i < 80; ++i) {
         game.tick();
         turned |= !enemy.facingRight;
      }
      assertTrue("patrols", enemy.x != start);
      assertTrue("turns", turned);
      e.health = 12;
      for (int i = 0; i < 100 && e.health == 12; ++i) {
         game.tick();
      }
      assertEquals("strikes a level player", 12 - Sprite.damage[0], e.health);
      GameEngine.invulnerable = true;
      game.ticks(100);
      assertEquals(12 - Sprite.damage[0], e.health);
      GameEngine.invulnerable = false;

      e.changeSection(5);
      Sprite thrower = game.actor(2);
      assertNotNull(thrower);
      // getX() / 30 is the thrower's column; the player stands two columns to its right, facing
      // left toward it.
      game.stand(thrower.getX() / 30 + 2, false);
      boolean thrown = false;
      for (int i = 0; i < 60; ++i) {
         game.tick();
         thrown |= thrower.flying;
      }
      assertTrue("the throwing type throws a knife", thrown);
   }

   @Test
   public void killedEnemiesStayDeadUntilRespawn() {
      Game game = new Game().play();
      GameEngine e = game.engine;
      game.stand(33, true);
      Sprite enemy = game.actor(0);
      enemy.x = e.playerX() + 20 << 8;
      enemy.health = 1;
      game.key(Game.FIRE);
      assertEquals(7, enemy.action);
      game.ticks(10);
      e.loadSection(0, false);
      assertEquals(null, game.actor(0));
      e.respawnPlayer();
      assertNotNull(game.actor(0));
   }

   @Test
   public void deathRespawnsAtTheLastCheckpoint() {
      Game game = new Game().play();
      GameEngine e = game.engine;
      // At zero health the player dies; after 40 ticks the player is expected back at the start, x
      // 76, with 12 health.
      e.health = 0;
      game.ticks(40);
      assertEquals(76, e.playerX());
      assertEquals(12, e.health);
      game.stand(22, true);
      game.tick();
      game.stand(44, true);
      e.subRowY = 256;
      game.ticks(60);
      // 22 * 30 + 16 is 676, one pixel right of the 675 that stand(22) gives.
      assertEquals("falling below the map kills; back at the checkpoint", 22 * 30 + 16, e.playerX());
      assertEquals(200, e.playerY());
      assertEquals(12, e.health);
   }
}
