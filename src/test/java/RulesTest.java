/*
 * Checks one rule at a time by calling GameEngine, ZorroMIDlet and ResourceLoader directly, going
 * outside the menus where it can. Creating a Game first runs its static block, so the headless
 * emulator is running before any MIDP call. The constructor also resets the static flags and
 * record ids that these rules depend on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the jobs rest on.
 */
public class RulesTest {
   @Test
   public void rectanglesThatTouchOverlap() {
      GameEngine e = new Game().engine;
      // Edges count as inside: 0..10 and 10..15 share the point 10, so a corner touch overlaps,
      // while a start at 11 leaves a one-pixel gap.
      assertTrue(e.rectsOverlap(0, 0, 10, 10, 10, 10, 5, 5));
      assertTrue(e.rectsOverlap(10, 10, 5, 5, 0, 0, 10, 10));
      assertFalse(e.rectsOverlap(0, 0, 10, 10, 11, 0, 5, 5));
      assertFalse(e.rectsOverlap(0, 0, 10, 10, 0, 11, 5, 5));
   }

   @Test
   public void formatsTextAndPlayTime() {
      Object[] args = {new Integer(7), "x"};
      assertEquals("7 and x", GameEngine.formatString("%0 and %1", args));
      // "%1" takes one digit, so "%12" is argument 1 followed by a literal 2, and a % with no
      // digit after it stays as it is.
      assertEquals("x2 100%", GameEngine.formatString("%12 100%", args));
      // 3725000 ms is 3725 s, that is 1 h, 2 min and 5 s; 59999 ms truncates to 59 s.
      assertEquals("1:02:05", GameEngine.formatTime(3725000));
      assertEquals("0:00:59", GameEngine.formatTime(59999));
   }

   @Test
   public void saveRecordRoundTrip() {
      Game game = new Game().toTitle();
      ZorroMIDlet m = game.midlet;
      byte[] buffer = new byte[4];
      // buffer[0] being 0x80 shows the high byte is written first; 0x80, 0xFF and 0x81 are
      // negative as Java bytes, so readInt must mask them to give the value back.
      m.writeInt(0x80FF7F81, buffer, 0);
      assertEquals((byte) 0x80, buffer[0]);
      assertEquals(0x80FF7F81, m.readInt(buffer, 0));
      // Each saved value holds a byte of 0x80 or 0xFF so that sign extension on loading would show
      // up.
      GameEngine.worldIndex = 5;
      GameEngine.score = 0x00FF80FF;
      GameEngine.shopProgress = 4;
      GameEngine.weaponLevels[1] = 7;
      GameEngine.messageTriggersHigh = 0x7FFF0080;
      m.saveSlot(2, 0x01020380);
      GameEngine.score = 0;
      GameEngine.weaponLevels[1] = 1;
      m.loadSlot(2);
      assertEquals(5, GameEngine.worldIndex);
      assertEquals(2, GameEngine.selectedSlot);
      assertEquals(0x00FF80FF, GameEngine.score);
      assertEquals(4, GameEngine.shopProgress);
      assertEquals(7, GameEngine.weaponLevels[1]);
      assertEquals(0x7FFF0080, GameEngine.messageTriggersHigh);
      assertEquals(0x01020380, GameEngine.elapsedTime);
   }

   @Test
   public void triggerThreeIsArmedAgainAfterItsGroup() {
      GameEngine e = new Game().engine;
      GameEngine.messageTriggersLow = -1;
      GameEngine.messageTriggersHigh = -1;
      // Trigger 3 stays cleared while only part of its group is cleared; clearing 10 as well is
      // expected to set 3 again.
      e.clearMessageTrigger(3);
      int[] group = {4, 5, 6, 7, 9};
      for (int i = 0; i < group.length; ++i) {
         e.clearMessageTrigger(group[i]);
      }
      assertFalse(e.isMessageTriggerSet(3));
      e.clearMessageTrigger(10);
      assertTrue(e.isMessageTriggerSet(3));
      // Trigger 25 is bit 25 - 20 = 5 of messageTriggersHigh; clearing it leaves 24 set, and
      // triggers 3 to 10 leave the rest of the high word at all ones.
      e.clearMessageTrigger(25);
      assertFalse(e.isMessageTriggerSet(25));
      assertTrue(e.isMessageTriggerSet(24));
      assertEquals(~(1 << 5), GameEngine.messageTriggersHigh);
   }

   @Test
   public void leverStateBitsPerWorldAndSection() {
      GameEngine e = new Game().engine;
      GameEngine.leverMaskA = -1;
      GameEngine.leverMaskB = -1;
      e.clearSwitchBit(3, 1);
      e.clearSwitchBit(7, 2);
      assertEquals(~(1 << 13), GameEngine.leverMaskA);
      assertEquals(~(1 << 14), GameEngine.leverMaskB);
      // enabledMask is set to 255 only once, and 254 is 255 with bit 0 cleared: updateSwitchMask
      // copies the lever bit for the given world and section into bit 0, clearing it for the two
      // pairs cleared above and setting it again for the other pairs tried.
      GameEngine.enabledMask = 255;
      e.updateSwitchMask(3, 1);
      assertEquals(254, GameEngine.enabledMask);
      e.updateSwitchMask(3, 2);
      assertEquals(255, GameEngine.enabledMask);
      e.updateSwitchMask(7, 2);
      assertEquals(254, GameEngine.enabledMask);
      e.updateSwitchMask(11, 0);
      assertEquals(255, GameEngine.enabledMask);
   }

   @Test
   public void threeSectionWorldsStoreTheLastSectionSecond() {
      Game game = new Game().toTitle();
      GameEngine e = game.engine;
      e.startWorld(3);
      assertEquals(48, e.tileAt(2, 9));
      e.loadSection(2, false);
      assertEquals(50, e.tileAt(44, 9));
      e.loadSection(1, false);
      assertEquals(-124, e.tileAt(26, 9));
      assertEquals(1, e.tileAt(44, 9));
      assertEquals(-1, e.tileAt(48, 0));
   }

   @Test
   public void keyBitsAndResetKeys() {
      GameEngine e = new Game().engine;
      // Traced through keyBit: '5' gives 1 << (16 + 5), bit 21; the soft keys -6 and -7 give bits
      // 31 and 30; -3 and -5 go through getGameAction, which the test expects to return LEFT (2)
      // and FIRE (8).
      int[] codes = {'5', '0', '*', '#', Game.SOFT_LEFT, Game.SOFT_RIGHT, Game.LEFT, Game.FIRE};
      int[] bits = {21, 16, 13, 3, 31, 30, 2, 8};
      for (int i = 0; i < codes.length; ++i) {
         e.keyPressed(codes[i]);
         e.updateKeys();
         assertEquals(1 << bits[i], e.keysHeld);
         e.keyReleased(codes[i]);
         e.updateKeys();
         assertEquals(0, e.keysHeld);
         assertEquals(1 << bits[i], e.keysReleased);
      }
      // '4' held through updateKeys sets keysDown, and resetKeys clears it, so the next updateKeys
      // finds nothing held; '6' is pressed after the last updateKeys, so keysPressedSince still
      // carries bit 22 past resetKeys.
      e.keyPressed('4');
      e.updateKeys();
      e.resetKeys();
      e.updateKeys();
      assertEquals("a held key acts once", 0, e.keysHeld);
      e.keyPressed('6');
      e.resetKeys();
      e.updateKeys();
      assertEquals("a new press still counts", 1 << 22, e.keysHeld);
      e.keyReleased('6');
      e.updateKeys();
      e.resetKeys();
      assertEquals("releases are kept", 1 << 22, e.keysReleased);
   }

   @Test
   public void frameSetsCutTheirFramesFromOneImage() {
      new Game();
      // The pack name is static and shared by every loader call, so it is closed again at the end.
      ResourceLoader.openPack("/RP1");
      ImageFrame[] frames = ResourceLoader.loadFrames(3);
      assertEquals(19, frames.length);
      assertEquals(14, frames[6].width);
      assertEquals(20, frames[6].height);
      // readShort is signed, so the record's negative values, such as -5 and -20, come through.
      assertEquals(-5, frames[9].x);
      assertEquals(-20, frames[9].y);
      assertEquals(40, frames[9].height);
      ResourceLoader.openPack(null);
   }

   @Test
   public void everyWorldMapStartsOnItsFloorAndEnds() {
      Game game = new Game().play();
      GameEngine e = game.engine;
      for (int world = 1; world <= 10; ++world) {
         e.startWorld(world);
         game.tick();
         assertEquals(0, GameEngine.state);
         assertEquals(200, e.playerY());
         // levelSectionCount - 1 calls of changeSection(5) are expected to reach the world's last
         // section; FIRE then dismisses any message before the test checks state 11 and the next
         // world index.
         for (int section = 1; section < GameEngine.levelSectionCount; ++section) {
            e.changeSection(5);
         }
         game.stand(44, true);
         game.tick();
         while (e.messageActive) {
            game.key(Game.FIRE);
         }
         game.tick();
         assertEquals(11, GameEngine.state);
         assertEquals(world + 1, GameEngine.worldIndex);
      }
      e.startWorld(11);
      // 3 << 10 is bits 10 and 11 set.
      assertEquals("world 11's floor top is row 10", 3 << 10, GameEngine.rowSolidBits[9]);
   }
}
