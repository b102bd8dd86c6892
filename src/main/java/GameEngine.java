/*
 * Runs a tile-based side-scrolling game on a MIDP canvas. tick drives a state machine: states
 * 99..105 load resources step by step and show the title menu, and all other states use frame time
 * in fixed 66 ms steps. In those steps held key bits become a pendingKey code, which handleKey
 * routes to a per-state handler. paintScreen switches on the same state value to draw menus,
 * confirm screens and the shop, or draws the world in layers: tiles, gates and levers, crates,
 * actors and player, items, HUD and message box. loadWorld reads the tile bytes of every section
 * of a world, and loadSection turns one section into tileGrid, crates, actors, gates and levers,
 * then rebuilds rowSolidBits for collision. Most state is shared through static fields and fields
 * inherited from ResourceLoader, so the load steps must finish before any world starts.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends ResourceLoader {

   /**
    * Set by setScreenSize; centerX is half the width and is where every horizontally centred
    * string is anchored, whatever x its caller passes.
    */
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   /**
    * Becomes true in state 104; onResume uses it to decide between resuming the game and
    * restarting the whole load sequence at state 99.
    */
   public static boolean ready;
   /**
    * Splash image for states 100..102; the first title-menu step in state 105 drops the reference
    * so the image can be collected.
    */
   public static Image loadingImage;
   /**
    * Copied from frameTime at the start of each tick; accumulator collects these milliseconds
    * until a 66 ms step is due.
    */
   public static int frameDelta;
   public static int accumulator;
   /**
    * Single game key code built by readHeldKeys from the held key bits, 0 when nothing is held.
    * The menu handlers treat 1 and 6 as cursor up and down, 8 and 31 as confirm and 30 as back.
    */
   public static int pendingKey;
   /**
    * The first two codes released during the current step, filled by readReleasedKeys and used to
    * cancel held actions.
    */
   public static int releasedKeyA;
   public static int releasedKeyB;
   /**
    * Milliseconds left before the current splash may move on; a key press sets it to 0.
    */
   public static int loadTimer;
   /**
    * Index of the next resource step (0..8); values above 8 mean loading is complete, and the
    * value also sets the loading bar width.
    */
   public static int loadStep;

   public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public static final Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   /**
    * Height of the small font, used as the line height for message boxes and as the spacing under
    * menu titles.
    */
   public static final int smallFontHeight = smallFont.getHeight();

   /**
    * Cheat flags toggled by keys 57 and 55. invulnerable skips shot damage; when it and timeFrozen
    * are both set, tick runs a world step on every call instead of waiting for 66 ms.
    */
   public static boolean invulnerable = false;
   public static boolean timeFrozen = true;
   public static boolean cheatsEnabled = false;
   /**
    * While positive the title menu ignores keys, and each 66 ms step takes 66 from it.
    */
   public static int menuKeyDelay = 0;

   /**
    * Counts 0..11, one per world step; drawTiles draws the flash outline on trigger tiles while it
    * is 6 or more.
    */
   public static int animFrame;
   /**
    * Milliseconds of play, counted only in whole 66 ms steps; reset by startNewGame and stored
    * with saveSlot.
    */
   public static int elapsedTime;
   /**
    * Set during title-menu steps so paintScreen skips world layers, and cleared by each world
    * step.
    */
   public static boolean skipWorldDraw;

   public ZorroMIDlet midlet;

   /**
    * Screen state that drives both tick and paintScreen: 0 play, 2 game over, 3 world intro, 4..9
    * pause and confirm dialogs, 11..13 shop, 16 and 24 scripted scenes, 99..105 loading and title
    * menu, 111 a loading screen that hands over to nextState.
    */
   public static int state;
   /**
    * Read by processPendingState while state is 111: 112 starts a new game, 113 loads the save
    * slot at menuIndex, 114 starts worldIndex, and any other value simply becomes the state.
    */
   public static int nextState;
   /**
    * The HUD is repainted only while this is set; paintScreen clears it after drawHud, so anything
    * that changes health, score or shots must set it.
    */
   public static boolean needsRedraw;
   /**
    * Runs from 1 to 6; shopProgress - 1 is the entry the shop offers next, and at 6 no purchase
    * prompt or labels are shown.
    */
   public static int shopProgress;
   /**
    * True while climbing; movement then comes from subRowY steps and gravity is skipped.
    */
   public static boolean onLadder;
   /**
    * Set when a climb ends so the key still held does not at once jump (jumpLatch) or kick
    * (kickLatch); each latch clears on a step whose input is not that key.
    */
   public static boolean jumpLatch;
   public static boolean kickLatch;
   /**
    * Charge raised by 2 per melee kill and capped at 12; at 12 the next melee hit sets exploded,
    * which kills every actor hit in that swing and empties the charge.
    */
   public static int hitCount;
   /**
    * Set by a charged melee hit and cleared by onAnimationEnd, so the whole swing kills instantly.
    */
   public static boolean exploded;
   /**
    * Counts world steps spent in state 24; the closing scene waits for 10 before the walk starts.
    */
   public static int ticksInState;
   public static boolean shielded;
   /**
    * Progress through updateOpeningScene and updateClosingScene; each method advances it itself.
    */
   public int openingStep;
   public int closingStep;
   /**
    * Most negative scrollX: -(1440 - screenWidth), the camera at the right edge of the 48-tile
    * map.
    */
   public static int minScrollX;
   /**
    * Camera offsets added to world pixel coordinates when drawing; updateCamera keeps them between
    * -(1440 - screenWidth) and 0 horizontally and -(240 - screenHeight) and 0 vertically.
    */
   public static int scrollX = 0;
   public static int scrollY = 0;
   /**
    * Set by checkPlayerTile while motionTimer runs; it draws sprite 1 under the HUD and lowers the
    * camera's vertical target.
    */
   public static boolean showBanner = false;
   /**
    * Height in pixels of the HUD strip; world drawing is clipped below it.
    */
   public static int hudHeight = 20;
   public int iconHeight;
   public Random random;
   /**
    * Section being played within the current world; nextLevel is the section changeSection moves
    * to, or -1 when there is none in that direction.
    */
   public static int currentLevel = -1;
   public static int nextLevel = -1;
   /**
    * World number, 1 to 11; worlds use levelCounts[worldIndex - 1] sections, and world 11 gets its
    * own opening scene and actor rules.
    */
   public static int worldIndex;
   /**
    * Save slot that saveSlot writes to, chosen when a new game starts.
    */
   public static int selectedSlot;
   /**
    * Respawn point: section, tile and camera. On a fresh world load it comes from tiles 48/49;
    * checkpoint tiles 83/84 move it in checkPlayerTile.
    */
   public int startTileX;
   public int startTileY;
   public int startScrollX;
   public int startScrollY;
   public int startIndex = 0;

   /**
    * Fixed pool of maxActors actor objects, made in load step 8; type -1 marks a free slot.
    */
   public static Sprite[] actors;
   public static Image hudImage;
   public static ImageFrame[] portraitSprites;
   public static ImageFrame[] effectSprites;
   public static ImageFrame[] tileSprites;
   /**
    * Taken from sprite 6 in load step 5 and used for crate collision boxes and item drop
    * positions.
    */
   public static int crateWidth;
   public static int crateHeight;
   public static int crateOffsetX;
   public static ImageFrame[][] enemySprites;
   public static ImageFrame[] sprites;
   public static Image titleImage;
   public static int itemWidth;
   public int tileSet;
   /**
    * Frame set loaded for tile set 0 and 1, indexed by tileSetId.
    */
   public static final int[] tileSetSpriteIds = {7, 4};
   public int cursorIndex;
   public static int score;
   /**
    * Size of the actor pool; every actor loop runs from maxActors - 1 down to 0.
    */
   public static int maxActors = 10;
   /**
    * Up to 50 crates per section, in pixels; crateKind -1 marks a free or broken slot and other
    * kinds choose the overlay sprite and the drop.
    */
   public short[] crateX;
   public short[] crateY;
   public byte[] crateKind;
   /**
    * One flag per section, set by respawnPlayer; while set, spawnActor re-enables an actor's bit
    * so killed actors come back in that section.
    */
   public boolean[] reviveActors;
   /**
    * Per-world record of unbroken crates: bit index + section * 50, spread over 10 ints. All bits
    * start set in startWorld; breakCrate clears one and placeCrate then skips that crate on later
    * loads.
    */
   public int[] crateBits;
   /**
    * Same record for actors: bit slot + section * 10 in two ints, cleared by killActor and read by
    * spawnActor.
    */
   public int[] actorBits;
   /**
    * Bit n stays set while the gate of tile 75 + n blocks movement and the lever of tile 52 + n
    * has not been used; standing under a lever clears its bit.
    */
   public static int enabledMask;
   /**
    * Per-section memory of lever 0, one 6-bit group per world, kept across section loads; see
    * updateSwitchMask and clearSwitchBit.
    */
   public static int leverMaskA;
   public static int leverMaskB;
   /**
    * Up to three gates per section: gateBits holds the enabledMask bit of the gate and gateTileY
    * is one row above the gate tile.
    */
   public byte[] gateBits;
   public byte[] gateTileX;
   public byte[] gateTileY;
   public byte[] leverTileX;
   public byte[] leverTileY;
   /**
    * Set to 0 whenever a type 3 actor is spawned.
    */
   public int bossStage = 0;
   /**
    * Filled by loadSection from tiles -120..-117; the arrays are final but their contents change
    * per section.
    */
   public static final byte[] portalTileX = {0, 0, 0, 0};
   public static final byte[] portalTileY = {0, 0, 0, 0};
   /**
    * specialTileX is -1 when the section has none; kind 0..2 comes from tiles -116..-114 and picks
    * the sprite in drawSpecialTile.
    */
   public int specialTileX;
   public int specialTileY;
   public int specialTileKind;
   /**
    * Counts down from 50 to 1 and starts again, one tick per world step.
    */
   public int blinkTimer;
   /**
    * Twelve dropped items in 8.8 fixed point pixels; itemKind -1 marks a free slot, and itemVelX
    * holds the current homing step toward the player.
    */
   public int[] itemX;
   public int[] itemY;
   public short[] itemVelX;
   public short[] itemVelY;
   public byte[] itemKind;
   /**
    * Cursor of whichever menu is showing; many handlers also use it to pass a world, shop entry or
    * save slot to the next screen.
    */
   public static int menuIndex;
   /**
    * Shared between screens: the shop entry being bought, or the save slot awaiting an overwrite
    * or delete confirm (-1 after use).
    */
   public static int selectedItem;
   /**
    * Entry side for enterSection: 2 places the player at the left edge, 5 at the right edge.
    */
   public int scrollDir = 0;
   /**
    * Held action code from handleGameKey, cleared when its key is released. inputActionB keeps a
    * left or right code (2 or 5) so walking continues while other codes come and go.
    */
   public int inputAction;
   public int inputActionB = 0;
   /**
    * Indexed by trigger 0..39: how many consecutive string ids a message spans; advanceMessage
    * counts messageTimer down through them.
    */
   public static final byte[] messageDurations = {1, 2, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 10, 1, 2,
         4, 1, 6, 1, 9, 1, 1, 1, 5, 4, 7, 3, 4, 1, 1, 1, 1};
   /**
    * First string id shown for each trigger 0..39.
    */
   public static final short[] messageIds = {89, 90, 92, 93, 94, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         -1, 96, 97, -1, 108, 110, -1, 115, 121, 122, 131, 132, 133, 134, 139, 143, 150, 153, 157, 158, 159, 160};
   // per-message portrait index, -1 for messages without a portrait
   public static final byte[] messageIconIndex = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
         2, 0, 0, 2, 0, 0, 1, 0, 0, -1, -1, -1, -1};
   /**
    * While set with a portrait entry, the message box grows to fit the portrait and the text moves
    * right of it.
    */
   public boolean messageVisible = false;
   public boolean messageActive = false;
   public String messageText;
   /**
    * Start character of the page on screen, or -1 once all text has been shown; messageCursorSaved
    * is the next page start returned by drawMessageText.
    */
   public int messageCursor = -1;
   public int messageCursorSaved = -1;
   public int messageId;
   public int messageTimer = 0;
   /**
    * One bit per trigger still to be shown: triggers 0..19 in Low, 20..39 in High; newGame sets
    * all bits.
    */
   public static int messageTriggersLow;
   public static int messageTriggersHigh;
   /**
    * Set when the player drops below row 13, which starts the death action; updatePlayer clears it
    * on respawn.
    */
   public boolean fellBelowMap = false;
   public boolean worldLoaded = false;
   /**
    * Only updateStateTicks reads it, and newGame sets it to 1.
    */
   public static int bonusFlags;

   /**
    * Converts tile coordinates to screen pixels with 30x20 tiles plus the camera, drawn 12 px
    * higher. Tile (3,4) with scrollX -30 and scrollY 0 gives (60, 68).
    */
   public final void drawSpecialTile(Graphics graphics)
   {
      if(specialTileX == -1) {
         return;
      }
      final int x = specialTileX * 30 + scrollX;
      final int y = specialTileY * 20 + scrollY - 12;
      sprites[specialTileKind == 0 ? 17 : 5].draw(graphics, x, y, 0);
   }

   /**
    * Runs 50, 49, ..., 1 and reloads 50 when it reaches 0; newGame starts it at 18.
    */
   public final void tickBlink()
   {
      blinkTimer --;
      if(blinkTimer == 0)  {
         blinkTimer = 50;
      }
   }

   /**
    * One image id per splash state 100..102, indexed by state - 100.
    */
   public static final int[] splashImageIds = {8, 7, 9};

   /**
    * tileSet -1 makes the first loadTileSet load frames whatever tileSetId is.
    */
   public GameEngine(ZorroMIDlet midlet) {
      super(midlet);
      this.midlet = midlet;
      tileSet = -1;
      super.frameInterval = 200;
   }

   /**
    * States 0, 16, 17 and 24 send the key to handleGameKey; dialog states send it to their own
    * handlers, and any other state ignores it.
    */
   public final void handleKey()
   {
      int code = pendingKey;
      if(state != 0 && state != 16 && state != 17 && state != 24) {
         if(state == 4) {
            handlePauseMenuKey(code);
            return;
         }
         if(state == 5) {
            handleSoundMenuKey(code);
            return;
         }
         if(state == 6) {
            handleSaveSlotKey(code);
            return;
         }
         if(state == 7) {
            handleExitAppKey(code);
            return;
         }
         if(state == 8) {
            handleQuitToTitleKey(code);
            return;
         }
         if(state == 9) {
            handleOverwriteKey(code);
            return;
         }
         if(state == 11) {
            handleShopKey(code);
            return;
         }
         if(state == 3) {
            handleWorldIntroKey(code);
            return;
         }
         if(state == 12) {
            handleBuyConfirmKey(code);
            return;
         }
         if(state == 13) {
            handleNotEnoughMoneyKey(code);
            return;
         }
         if(state == 2) {
            handleGameOverKey(code);
         }
         return;
      }
      handleGameKey(code);
   }

   /**
    * Item order must match handlePauseMenuKey: index 0 returns to play, 1 opens state 5, 2 opens
    * the quit confirm (8) and 3 the exit confirm (7).
    */
   public final void drawPauseMenu(Graphics graphics)
   {
      drawFrame(graphics);
      int y = drawTitle(graphics, 26);
      graphics.setFont(smallFont);
      // Starts the first item one small-font line plus 2 px below the bottom returned by
      // drawTitle.
      y = 2 + (y + graphics.getFont().getHeight());
      y = 2 + drawMenuItem(graphics, getString(27), 45, y, menuIndex == 0, 16777141);
      y = 2 + drawMenuItem(graphics, getString(3), 45, y, menuIndex == 1, 16777141);
      y = 2 + drawMenuItem(graphics, getString(29), 45, y, menuIndex == 2, 16777141);
      drawMenuItem(graphics, getString(30), 45, y, menuIndex == 3, 16777141);
      drawSoftKeys(graphics, 7, 8);
   }

   /**
    * Only one item, whose text shows the current sound setting; handleSoundMenuKey toggles it on
    * confirm.
    */
   public final void drawSoundMenu(Graphics graphics)
   {
      int y = drawMenuFrame(graphics, 15);
      final int resId = midlet.isSoundOn() ? 16 : 17;
      drawMenuItem(graphics, getString(resId), 45, y, menuIndex == 0, 16777141);
      drawSoftKey(graphics, 7, true);
      drawSoftKey(graphics, 8, false);
   }

   /**
    * The calls nest so slot 0 is drawn first at y 104, and each returned bottom plus 4 px becomes
    * the y of the next slot.
    */
   public final void drawSaveSlots(Graphics graphics)
   {
      drawMenuFrame(graphics, 161);
      drawSaveSlotItem(graphics, 2, 4 + drawSaveSlotItem(graphics, 1, 4 + drawSaveSlotItem(graphics, 0, 104, menuIndex == 0), menuIndex == 1), menuIndex == 2);
      drawSoftKeys(graphics, 7, 8);
   }

   /**
    * Lists the current score and the chosen item's price, then two choices; handleBuyConfirmKey
    * buys only when index 1 is confirmed.
    */
   public final void drawBuyConfirm(Graphics graphics)
   {
      int y = drawMenuFrame(graphics, 35);
      // Moves up one line so the formatted lines start level with the title spacing returned by
      // drawMenuFrame.
      y -= graphics.getFont().getHeight();
      graphics.setClip(0, 0, getWidth(), getHeight());
      y = drawFormattedItem(graphics, 43, score, 45, y, false);
      y = drawFormattedItem(graphics, 44, itemPrices[selectedItem], 45, y, false);
      y += graphics.getFont().getHeight();
      y = drawMenuItem(graphics, getString(11), 45, y, menuIndex == 0, 1175023);
      drawMenuItem(graphics, getString(10), 45, y, menuIndex == 1, 1175023);
      graphics.setFont(smallBoldFont);
      drawSoftKeys(graphics, 7, 8);
   }

   /**
    * Drawn while state 111 waits for processPendingState to run the queued load on the next world
    * step.
    */
   public final void drawLoadingScreen(Graphics graphics)
   {
      drawFrame(graphics);
      graphics.setFont(mediumFont);
      graphics.setColor(16560658);
      drawWrappedText(graphics, getString(164), centerX, (screenHeight - smallFontHeight) / 2, 17);
   }

   /**
    * Lays the text box from one line under the title to 13 px above the bottom; the left soft key
    * shows only while shopProgress is 5 or less, when a purchase is still possible.
    */
   public final void drawShop(Graphics graphics)
   {
      if(super.paintReady) {
         textBoxY = drawMenuFrame(graphics, 14) - smallFontHeight;
         textBoxHeight = screenHeight - textBoxY - 13;
         drawTextBox(graphics);
         int resId = -1;
         if(shopProgress <= 5) {
            resId = 12;
         }
         drawSoftKeys(graphics, resId, 9);
      }
   }

   /**
    * Shows a fixed string followed by the world number, centred vertically, under the title image.
    */
   public final void drawWorldIntro(Graphics graphics)
   {
      drawFrame(graphics);
      int y = screenHeight - smallFontHeight >> 1;
      drawMenuItem(graphics, (new StringBuffer()).append(getString(42)).append(worldIndex).toString(), centerX, y, true, 16777141);
      graphics.drawImage(titleImage, centerX, 0, 17);
      drawSoftKey(graphics, 27, true);
   }

   public final void drawGameOver(Graphics graphics)
   {
      fillBlack(graphics);
      drawFrame(graphics);
      drawTitle(graphics, 47);
      resetClip(graphics);
      graphics.setColor(16777141);
      graphics.setFont(smallFont);
      // Score line follows a fixed label and a space, centred at mid-screen.
      drawMenuItem(graphics, (new StringBuffer()).append(getString(162)).append(" ").append(score).toString(), centerX, screenHeight / 2, true, 16777141);
      drawSoftKey(graphics, 9, true);
   }

   /**
    * Any key on this screen returns to the shop, through handleNotEnoughMoneyKey.
    */
   public final void drawNotEnoughMoney(Graphics graphics)
   {
      drawMenuFrame(graphics, 46);
      drawSoftKey(graphics, 8, false);
   }

   /**
    * As in the other two-choice dialogs, index 0 declines and index 1 confirms in the matching key
    * handler.
    */
   public final void drawOverwriteConfirm(Graphics graphics)
   {
      int y = drawMenuFrame(graphics, 32);
      y -= graphics.getFont().getHeight();
      y = drawMenuItem(graphics, getString(11), centerX, y, menuIndex == 0, 16777141);
      drawMenuItem(graphics, getString(10), centerX, y, menuIndex == 1, 16777141);
      drawSoftKeys(graphics, 7, 8);
   }

   public final void drawQuitToTitleConfirm(Graphics graphics)
   {
      int y = drawMenuFrame(graphics, 33);
      y -= graphics.getFont().getHeight();
      y = drawMenuItem(graphics, getString(11), centerX, y, menuIndex == 0, 16777141);
      drawMenuItem(graphics, getString(10), centerX, y, menuIndex == 1, 16777141);
      drawSoftKeys(graphics, 7, 8);
   }

   public final void drawExitAppConfirm(Graphics graphics)
   {
      int y = drawMenuFrame(graphics, 34);
      y -= graphics.getFont().getHeight();
      y = drawMenuItem(graphics, getString(11), centerX, y, menuIndex == 0, 16777141);
      drawMenuItem(graphics, getString(10), centerX, y, menuIndex == 1, 16777141);
      drawSoftKeys(graphics, 7, 8);
   }

   /**
    * Step 0 walks the player right 6 px per step (1536 is 6 << 8) until x passes 210; step 1
    * starts the message for trigger 31 and stands still; step 2 waits for the message to close,
    * then switches to play.
    */
   public final void updateOpeningScene(int step)
   {
      switch(step) {
      case 0:
         advanceAnimation();
         playerXFixed += 1536;
         if((playerXFixed >> 8) > 210) {
            openingStep ++;
            return;
         }
         break;

      case 1:
         messageVisible = true;
         messageTimer = messageDurations[31];
         startMessage(messageIds[31]);
         setPlayerAction(0);
         openingStep ++;
         return;

      case 2:
         if(!messageActive) {
            state = 0;
            openingStep ++;
            needsRedraw = true;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Step 0 waits 10 steps in state 24; step 1 walks right 6 px per step until x passes 540; step
    * 2 shows the message for trigger 35; step 3 waits for it to close, then moves to the game-over
    * screen.
    */
   public final void updateClosingScene(int step)
   {
      switch(step) {
      case 0:
         if(ticksInState >= 10) {
            setPlayerAction(1);
            animMode = 0;
            closingStep ++;
            return;
         }
         break;

      case 1:
         advanceAnimation();
         playerXFixed += 1536;
         if((playerXFixed >> 8) > 540) {
            closingStep ++;
            setPlayerAction(0);
            animMode = 0;
            return;
         }
         break;

      case 2:
         messageVisible = true;
         messageTimer = messageDurations[35];
         startMessage(messageIds[35]);
         setPlayerAction(0);
         closingStep ++;
         return;

      case 3:
         if(!messageActive) {
            state = 2;
            closingStep ++;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Resumes title music when coming back to the menu and clears keys so a press made while hidden
    * is not acted on.
    */
   public final void showNotify()
   {
      super.showNotify();
      resetKeys();
      if(state == 105) {
         midlet.playSound(0, new Integer(0));
      }
   }

   /**
    * Play and scene states switch to the pause menu, and jump and held inputs are cleared so no
    * key stays stuck while the canvas is hidden.
    */
   public final void hideNotify()
   {
      super.hideNotify();
      midlet.stopSound();
      if(state == 0 || state == 17 || state == 16 || state == 24) {
         state = 4;
      }
      verticalVelocity = 0;
      jumping = false;
      inputAction = 0;
      inputActionB = 0;
   }

   /**
    * Also sets centerX, which the wrapping and menu code use to centre text.
    */
   public final void setScreenSize(int w, int h)
   {
      screenWidth = w;
      screenHeight = h;
      centerX = w / 2;
      updateSize(w, h);
   }

   /**
    * Before loading finished, state 99 restarts the load sequence from the first pack; after it,
    * play states open the pause menu and other screens keep their state with the cursor reset.
    */
   public final void onResume()
   {
      if(ready)  {
         if(state != 0 && state != 4 && state != 17 && state != 16 && state != 24) {
            if(state == 105) {
               midlet.playSound(0, new Integer(0));
            }
            menuIndex = 0;
         } else {
            state = 4;
         }
         resetKeys();
         midlet.playSound(0, new Integer(0));
         return;
      }
      state = 99;
   }

   /**
    * Clears the clip first so the fill covers the whole screen.
    */
   public static final void fillBlack(Graphics graphics)
   {
      resetClip(graphics);
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   public static final void fillBackground(Graphics graphics)
   {
      resetClip(graphics);
      graphics.setColor(10377501);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   // States 99-105 load resources and show the title menu; other states run at a fixed 66 ms step.
   public final void tick()
   {
      // Read by the title menu and world steps below; splash states use it through updateLoading.
      frameDelta = super.frameTime;
      switch(state) {
      // state++ must come before loadSplashImage, which picks splashImageIds[state - 100].
      case 99:
         openPack("/RP1");
         loadTimer = 2000;
         state++;
         loadSplashImage();
         loadStep = 0;
         loadStrings(15);
         System.gc();
         return;

      case 100:
      case 101:
      case 102:
         // One resource step runs per tick so the splash and bar keep repainting; after step 8
         // only the timer in updateLoading moves the state on.
         updateLoading();
         if(loadStep <= 8) {
            loadStepResources();
            return;
         }
         break;

      case 103:
         // Clears keys that skipped the splash so they do not also act on the title menu.
         resetKeys();
         state++;
         return;

      case 104:
         // Marks loading done, which changes what onResume does, and opens the main menu with
         // music.
         ready = true;
         state++;
         resetClock();
         openMainMenu();
         midlet.playSound(0, new Integer(0));
         return;

      case 105:
         // Frees the splash image; the title menu then handles at most one key per 66 ms step.
         loadingImage = null;
         accumulator += frameDelta;
         if(accumulator > 66) {
            accumulator -= 66;
            updateKeys();
            // While menuKeyDelay is positive, keys are ignored and the value drops by 66 per
            // step.
            if(menuKeyDelay <= 0) {
               readHeldKeys();
               handleMenuKey();
            } else {
               menuKeyDelay -= 66;
            }
            processReleasedKeys();
            skipWorldDraw = true;
            return;
         }
         break;

      default:
         // World states build up time; with both cheat flags set the step runs on every call.
         accumulator += frameDelta;
         if(accumulator <= 66 && (!invulnerable || !timeFrozen)) {
            break;
         }
         // elapsedTime collects the whole steps taken from accumulator; it is passed to saveSlot
         // and shown through formatTime.
         elapsedTime += accumulator - accumulator % 66;
         skipWorldDraw = false;
         // All whole steps are dropped at once, so one update runs per tick however many steps
         // built up. With accumulator 150, elapsedTime gains 132 and 18 ms remain.
         while(accumulator >= 66) {
            accumulator -= 66;
         }
         updateKeys();
         readHeldKeys();
         // Runs any load queued behind the loading screen before keys are handled; it also resets
         // keys, after readHeldKeys has already stored pendingKey.
         processPendingState();
         if(pendingKey != 0) {
            handleKey();
         }
         updateStateTicks();
         // Scripted scenes move the player and camera without reading game input.
         if(state == 24) {
            updateClosingScene(closingStep);
            updateCamera();
            updateEffects();
         }
         if(state == 16) {
            updateOpeningScene(openingStep);
            updateCamera();
         }
         // Play updates stop while a message box is open, so the world stays frozen until the text
         // is dismissed.
         if(state == 0 && !messageActive) {
            updateItemFall();
            tickBlink();
            updatePlayer();
            advanceAnimation();
            checkEnemyShots();
            updateCamera();
            updateEffects();
            if(projectileActive) {
               hitCrates(2);
            }
            for(int i = maxActors - 1; i >= 0; i--) {
               if(actors[i].type != -1) {
                  // In world 11 a type 1 actor counts its own steps: action 8 on the first, action
                  // 9 on step 137, and after 140 the slot is freed.
                  if(worldIndex == 11 && actors[i].type == 1) {
                     if(actors[i].fallCount > 140) {
                        actors[i].type = -1;
                        continue;
                     }
                     actors[i].fallCount ++;
                     if(actors[i].fallCount == 1) {
                        actors[i].setAction(8);
                        actors[i].state = 1;
                     } else if(actors[i].fallCount == 137) {
                        actors[i].setAction(9);
                        actors[i].state = 1;
                     }
                  }
                  // Projectile hits are skipped for dying actors (action 7) and while the player
                  // is dying (action 17).
                  if(projectileActive && actors[i].action != 7 && playerAction != 17) {
                     checkProjectileHit(i);
                  }
                  actors[i].update();
                  actors[i].advanceFrame();
               }
            }
         }
         // animFrame cycles 0..11 in every world state, scenes included.
         animFrame ++;
         if(animFrame >= 12) {
            animFrame = 0;
         }
         // Releases are read after the update, so a key pressed and released between steps still
         // acts once before its action is cleared.
         processReleasedKeys();
         break;
      }
   }

   /**
    * State 111 is set by the code that queues a load; by the next step the loading screen has been
    * painted, and only then is the slow work run.
    */
   public final void processPendingState()
   {
      resetKeys();
      if(state == 111) {
         switch(nextState) {
         case 112:
            newGame(1);
            return;
         case 113:
            midlet.stopSound();
            midlet.loadSlot(menuIndex);
            needsRedraw = true;
            return;
         case 114:
            startWorld(worldIndex);
            return;
         default:
            state = nextState;
            break;
         }
      }
   }

   /**
    * Drops the old image and collects garbage before and after loading, so two splash images are
    * never held at once.
    */
   public final void loadSplashImage()
   {
      loadingImage = null;
      System.gc();
      loadingImage = loadImage(splashImageIds[state - 100]);
      System.gc();
   }

   /**
    * Each matching bit group overwrites pendingKey, so with several keys held the last matching
    * test wins; bits for both 8 and 30 give 30.
    */
   public final void readHeldKeys()
   {
      int buttonState;
      if((buttonState = super.keysHeld) != 0) {
         if((buttonState & 0x24200100) != 0) {
            pendingKey = 8;
         }
         if((buttonState & 0x400020) != 0) {
            pendingKey = 5;
         }
         if((buttonState & 0x100004) != 0) {
            pendingKey = 2;
         }
         if((buttonState & 0x40002) != 0) {
            pendingKey = 1;
         }
         if((buttonState & 0x1000040) != 0) {
            pendingKey = 6;
         }
         if((buttonState & 0x20000) != 0) {
            pendingKey = 49;
         }
         if((buttonState & 0x80000) != 0) {
            pendingKey = 51;
         }
         if((buttonState & 0x800000) != 0) {
            pendingKey = 55;
         }
         if((buttonState & 0x2000000) != 0) {
            pendingKey = 57;
         }
         if((buttonState & 0x10000) != 0) {
            pendingKey = 48;
         }
         if((buttonState & 0x2000) != 0) {
            pendingKey = 42;
         }
         if((buttonState & 8) != 0) {
            pendingKey = 35;
         }
         if((buttonState & 0x80000000) != 0) {
            pendingKey = 31;
         }
         if((buttonState & 0x58000000) != 0) {
            pendingKey = 30;
         }
      } else {
         pendingKey = 0;
      }
   }

   /**
    * Keeps the first two released codes; further ones overwrite releasedKeyB.
    */
   public final void readReleasedKeys()
   {
      // Both codes are cleared first, so a step with no release reports 0. Codes 49 and 51 are
      // never reported, and the masks for 5 and 2 cover more bits than in readHeldKeys.
      releasedKeyA = 0;
      releasedKeyB = 0;
      int buttonState;
      if((buttonState = super.keysReleased) != 0) {
         if((buttonState & 0x24200100) != 0) {
            addReleasedKey(8);
         }
         if((buttonState & 0x480020) != 0) {
            addReleasedKey(5);
         }
         if((buttonState & 0x120004) != 0) {
            addReleasedKey(2);
         }
         if((buttonState & 0x40002) != 0) {
            addReleasedKey(1);
         }
         if((buttonState & 0x1000040) != 0) {
            addReleasedKey(6);
         }
         if((buttonState & 0x800000) != 0) {
            addReleasedKey(55);
         }
         if((buttonState & 0x2000000) != 0) {
            addReleasedKey(57);
         }
         if((buttonState & 0x10000) != 0) {
            addReleasedKey(48);
         }
         if((buttonState & 0x2000) != 0) {
            addReleasedKey(42);
         }
         if((buttonState & 8) != 0) {
            addReleasedKey(35);
         }
         if((buttonState & 0x80000000) != 0) {
            addReleasedKey(31);
         }
         if((buttonState & 0x40000000) != 0) {
            addReleasedKey(30);
         }
      }
   }

   /**
    * Fills releasedKeyA first; any later code goes to releasedKeyB and replaces the one before.
    */
   public final void addReleasedKey(int code)
   {
      if(releasedKeyA == 0) {
         releasedKeyA = code;
         return;
      }
      releasedKeyB = code;
   }

   /**
    * A key press ends the 2000 ms wait, but the state moves on only once all resource steps have
    * run. Only states 101 and 102 load an image here, since splashImageIds has one entry per
    * splash state 100..102.
    */
   public final void updateLoading()
   {
      resetKeys();
      loadTimer -= frameDelta;
      updateKeys();
      if(anyKeyPressed()) {
         loadTimer = 0;
      }
      // Both the timer and the resource steps must be done; the splash state then advances and,
      // while still a splash state, loads its image.
      if(loadTimer <= 0 && loadStep > 8) {
         loadTimer = 2000;
         state++;
         if(state < 103) {
            loadSplashImage();
         }
      }
   }

   /**
    * Splash states draw the loading bar alone until paintReady is set; menus and the shop also
    * wait for it.
    */
   public final void paintScreen(Graphics graphics)
   {
      resetClip(graphics);
      switch(state) {
      case 100:
      case 101:
      case 102:
      case 103:
      case 104:
         if(super.paintReady) {
            drawSplash(graphics);
            return;
         }
         drawLoadingBar(graphics);
         return;

      case 105:
         if(super.paintReady) {
            paintMenu(graphics);
            return;
         }
         break;

      default:
         if(state == 4) {
            drawPauseMenu(graphics);
            return;
         }
         if(state == 5) {
            drawSoundMenu(graphics);
            return;
         }
         if(state == 6) {
            drawSaveSlots(graphics);
            return;
         }
         if(state == 7) {
            drawExitAppConfirm(graphics);
            return;
         }
         if(state == 8) {
            drawQuitToTitleConfirm(graphics);
            return;
         }
         if(state == 9) {
            drawOverwriteConfirm(graphics);
            return;
         }
         if(state == 111) {
            drawLoadingScreen(graphics);
            return;
         }
         if(state == 11) {
            drawShop(graphics);
            return;
         }
         if(state == 3) {
            drawWorldIntro(graphics);
            return;
         }
         if(state == 12) {
            drawBuyConfirm(graphics);
            return;
         }
         if(state == 13) {
            drawNotEnoughMoney(graphics);
            return;
         }
         if(state == 2) {
            drawGameOver(graphics);
            return;
         }
         // World layers are drawn back to front: tiles, then gates and levers, crates, the special
         // tile, actors and player, items, and last the HUD and message box on top.
         if(!skipWorldDraw)  {
            drawTiles(graphics);
            // Everything after the tiles is clipped to the area below the HUD strip.
            graphics.setClip(0, hudHeight, screenWidth, screenHeight - hudHeight);
            drawGatesAndLevers(graphics);
            drawCrates(graphics);
            if(specialTileX != -1) {
               drawSpecialTile(graphics);
            }
            drawActors(graphics);
            drawItems(graphics);
            // Scenes draw black bars over the top and bottom strips; at closing step 0 the whole
            // screen is black behind them.
            if(state == 16 || state == 17 || state == 24) {
               if(state == 24 && closingStep == 0) {
                  fillBlack(graphics);
               }
               resetClip(graphics);
               graphics.setColor(0);
               graphics.fillRect(0, 0, screenWidth, hudHeight);
               graphics.fillRect(0, screenHeight - hudHeight, screenWidth, hudHeight);
            }
            // The HUD is painted only when flagged, and the flag is cleared after painting.
            if(needsRedraw)  {
               drawHud(graphics);
               needsRedraw = false;
            }
            if(showBanner)  {
               sprites[1].draw(graphics, screenWidth - sprites[1].width >> 1, hudHeight, 0);
            }
            // drawMessageText returns where the next page starts, or -1; handleGameKey copies that
            // value into messageCursor when key 8 is pressed.
            if(messageActive)  {
               drawMessageBox(graphics);
               messageCursorSaved = drawMessageText(graphics, messageCursor);
            }
         }
         break;
      }
   }

   /**
    * Draws nothing until a splash image exists; state 101 uses a different background fill from
    * the others, and the image is centred.
    */
   public static final void drawSplash(Graphics graphics)
   {
      final Image splash;
      if((splash = loadingImage) != null) {
         if(state == 101) {
            graphics.setColor(-1);
         } else {
            graphics.setColor(-16777216);
         }
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.drawImage(splash, screenWidth - splash.getWidth() >> 1, screenHeight - splash.getHeight() >> 1, 20);
         if(loadStep <= 8) {
            drawLoadingBar(graphics);
         }
      }
   }

   /**
    * Fill width is (87 * loadStep >> 3) - 1 inside an 87 px outline. loadStep 4 gives 43 - 1 = 42
    * px, and step 8 gives 86 px, filling the frame.
    */
   public static final void drawLoadingBar(Graphics graphics)
   {
      graphics.setColor(13369344);
      graphics.fillRect(21, screenHeight - 4 + 1, (87 * loadStep >> 3) - 1, 2);
      graphics.setColor(-1);
      graphics.drawRect(20, screenHeight - 4, 87, 3);
   }

   /**
    * Aims to put the player 30 px from the screen edge behind them, so more of the map shows
    * ahead. Vertically it keeps the feet 30 px above the bottom while the banner shows, else 70
    * px. The camera moves half the vertical gap per step and 10 px horizontally, then is clamped
    * to the 1440x240 map. Facing right at x 200 the target is -170, so scrollX 0 becomes -10.
    */
   public final void updateCamera()
   {
      int px = playerX();
      int py = playerY();
      int fx;
      if(facingRight) {
         fx = -(px - 30);
      } else {
         fx = -(px + 30 - screenWidth);
      }
      int fy;
      if(showBanner) {
         fy = -(py + 30 - screenHeight);
      } else {
         fy = -(py + 30 + 40 - screenHeight);
      }
      final int dy = fy - scrollY;
      scrollY += dy >> 1;
      if(scrollX > fx) {
         scrollX -= 10;
         if(scrollX < fx) {
            scrollX = fx;
         }
      } else if(scrollX < fx) {
         scrollX += 10;
         if(scrollX > fx) {
            scrollX = fx;
         }
      }
      if(scrollX > 0) {
         scrollX = 0;
      }
      if(scrollX < -(1440 - screenWidth)) {
         scrollX = -(1440 - screenWidth);
      }
      if(scrollY > 0) {
         scrollY = 0;
      }
      if(scrollY < -(240 - screenHeight)) {
         scrollY = -(240 - screenHeight);
      }
   }

   /**
    * Step 0 only collects garbage. The order matters: step 2 creates enemySprites and the sprites
    * that step 5 measures, and step 8 needs the arrays of steps 5 and 6 before actors[0].init.
    */
   public final void loadStepResources()
   {
      System.gc();
      switch(loadStep) {
      case 1:
         playerSprites = loadFrames(5);
         break;

      case 2:
         enemySprites = new ImageFrame[4][];
         sprites = loadFrames(3);
         break;

      case 3:
         hudImage = loadImage(6);
         break;

      case 4:
         midlet.loadRecords();
         break;

      case 5:
         titleImage = loadImage(16);
         portraitSprites = loadFrames(4);
         itemWidth = sprites[14].width;
         iconHeight = sprites[14].height;
         crateWidth = sprites[6].width;
         crateHeight = sprites[6].height;
         crateOffsetX = sprites[6].x;
         leverTileX = new byte[3];
         leverTileY = new byte[3];
         gateBits = new byte[3];
         gateTileX = new byte[3];
         gateTileY = new byte[3];
         // 50 crate slots per section; crateBits has 10 ints, 320 bits, for index + section * 50.
         crateX = new short[50];
         crateY = new short[50];
         crateBits = new int[10];
         crateKind = new byte[50];
         itemX = new int[12];
         itemY = new int[12];
         itemKind = new byte[12];
         itemVelX = new short[12];
         itemVelY = new short[12];
         reviveActors = new boolean[3];
         // Two ints hold 64 actor bits, for slot + section * 10.
         actorBits = new int[2];
         break;

      case 6:
         random = new Random();
         effectSprites = loadFrames(2);
         minScrollX = -1440 + screenWidth;
         // levelTiles holds three 48x12 sections (1728 bytes). tileGrid and rowSolidBits describe
         // only the current section: tileGrid is column-major (x * 12 + y), and rowSolidBits has
         // one int per column with one bit per row.
         levelTiles = new byte[1728];
         rowSolidBits = new int[48];
         tileGrid = new byte[576];
         break;

      case 7:
         // Registers sound ids 0..3 that playSound uses later: 0 for music, 1 for the key-1
         // action, 2 for melee and 3 for impacts.
         midlet.registerSound(new Integer(0), loadData(14), "application/vnd.nokia.ringing-tone", 0, 0);
         midlet.registerSound(new Integer(1), loadData(21), "application/vnd.nokia.ringing-tone", 1, 0);
         midlet.registerSound(new Integer(2), loadData(19), "application/vnd.nokia.ringing-tone", 1, 0);
         midlet.registerSound(new Integer(3), loadData(18), "application/vnd.nokia.ringing-tone", 1, 0);
         break;

      case 8:
         initPlayer();
         // Every slot gets an object up front; later code only changes type and fields, never
         // allocates.
         actors = new Sprite[maxActors];
         for(int i = maxActors - 1; i >= 0; i--) {
            actors[i] = new Sprite(this);
         }
         System.gc();
         actors[0].init();
         break;
      default:
         break;
      }
      loadStep ++;
   }

   /**
    * Resets the masks that last across sections, then startWorld; score, shop progress and weapon
    * levels are set after, and the fixed camera start overrides the one startWorld took from the
    * level.
    */
   public final void newGame(int world)
   {
      enabledMask = 255;
      leverMaskA = -1;
      leverMaskB = -1;
      messageTriggersLow = -1;
      messageTriggersHigh = -1;
      weaponMode = 0;
      startWorld(world);
      shopProgress = 1;
      weaponLevels[0] = 1;
      weaponLevels[1] = 1;
      weaponLevels[2] = 2;
      bonusFlags = 1;
      score = 0;
      blinkTimer = 18;
      scrollX = -22;
      scrollY = -32;
   }

   /**
    * Clears per-world state before loadWorld, which must run before loadSection because
    * loadSection reads levelTiles through tileAt. All crate and actor bits start set, so
    * everything spawns. The player stands at pixel startTileX * 30 + 16, in 8.8 fixed point: tile
    * 2 gives 76 px, 19456.
    */
   public final void startWorld(int world)
   {
      projectileActive = false;
      motionState = -2;
      shotCount = 0;
      hitCount = 0;
      weaponMode = 0;
      onLadder = false;
      fellBelowMap = false;
      messageActive = false;
      showBanner = false;
      for(int j = 0; j < 10; j++) {
         crateBits[j] = -1;
      }
      for(int k = 0; k < 2; k++) {
         reviveActors[k] = false;
      }
      for(int l = 0; l < 2; l++) {
         actorBits[l] = -1;
      }
      accumulator = 0;
      resetClock();
      state = 0;
      worldIndex = world;
      loadWorld(world);
      facingRight = true;
      currentLevel = startLevel;
      nextLevel = currentLevel;
      loadSection(currentLevel, true);
      playerXFixed = startTileX * 30 + 16 << 8;
      playerRow = targetRow = startTileY;
      animStep = 1;
      animCounter = 0;
      playerAction = 0;
      animMode = 0;
      subRowY = 0;
      cursorIndex = 1;
      health = 12;
      needsRedraw = true;
      menuIndex = 0;
      scrollX = startScrollX;
      scrollY = startScrollY;
      inputActionB = 0;
      inputAction = 0;
   }

   /**
    * Triggers 0..19 live in messageTriggersLow and 20..39 in messageTriggersHigh. A set bit means
    * the message has not been shown yet; other indices are ignored.
    */
   public final void clearMessageTrigger(int i)
   {
      if(i >= 0 && i <= 19) {
         messageTriggersLow &= ~(1 << i);
         // When the last of triggers 4, 5, 6, 7, 9 and 10 is cleared, bit 8 (trigger 3) is set
         // again so that message can show once more.
         if((i == 4 || i == 5 || i == 6 || i == 7 || i == 9 || i == 10) && !isMessageTriggerSet(4) && !isMessageTriggerSet(5)
               && !isMessageTriggerSet(6) && !isMessageTriggerSet(7) && !isMessageTriggerSet(9) && !isMessageTriggerSet(10)) {
            messageTriggersLow |= 8;
            return;
         }
      } else if(i >= 20 && i <= 39) {
         messageTriggersHigh &= ~(1 << i - 20);
      }
   }

   /**
    * Indices outside 0..39 always report false, so checkPlayerTile never starts a message for
    * them.
    */
   public final boolean isMessageTriggerSet(int i)
   {
      if(i >= 0 && i <= 19) {
         if((messageTriggersLow & 1 << i) != 0) {
            return true;
         }
         return false;
      }
      if(i >= 20 && i <= 39) {
         if((messageTriggersHigh & 1 << i - 20) != 0) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Stores the lever-0 state per section. Worlds 1..5 use bit (world - 1) * 6 + section of
    * leverMaskA, and worlds 6..10 use bit (world - 5) * 6 + section of leverMaskB. World
    * 3, section 1 is bit 13 of A; world 7, section 2 is bit 14 of B. Any other world keeps bit 0
    * of enabledMask set.
    */
   public final void updateSwitchMask(int world, int section)
   {
      int bit;
      int mask;
      if(world > 0 && world <= 5) {
         bit = (world - 1) * 6 + section;
         mask = leverMaskA;
      } else {
         if(world < 6 || world > 10) {
            enabledMask |= 1;
            return;
         }
         bit = (world - 5) * 6 + section;
         mask = leverMaskB;
      }
      if((mask & 1 << bit) == 0) {
         enabledMask &= 0xfe;
         return;
      }
      enabledMask |= 1;
   }

   /**
    * Called when lever 0 is used; it clears the same bit updateSwitchMask reads, so the section
    * remembers the lever after reloads.
    */
   public final void clearSwitchBit(int world, int section)
   {
      if(world > 0 && world <= 5) {
         leverMaskA &= ~(1 << (world - 1) * 6 + section);
         return;
      }
      if(world >= 6 && world <= 10) {
         leverMaskB &= ~(1 << (world - 5) * 6 + section);
      }
   }

   /**
    * Sets the revive flag for sections 0 and 1, reloads the checkpoint section and resets health
    * and motion. The checkpoint section's flag is cleared only after loadSection has used it, so
    * other flagged sections still revive their actors when entered later. World 11 also restores
    * its slot 0 actor, facing left.
    */
   public final void respawnPlayer()
   {
      for(int i = 0; i < 2; i++) {
         reviveActors[i] = true;
      }
      motionState = -2;
      onLadder = false;
      currentLevel = startIndex;
      loadSection(startIndex, false);
      playerXFixed = startTileX * 30 + 16 << 8;
      playerRow = startTileY;
      scrollX = startScrollX;
      scrollY = startScrollY;
      subRowY = 0;
      health = 12;
      verticalVelocity = 0;
      horizontalVelocity = 0;
      setPlayerAction(0);
      animMode = 0;
      needsRedraw = true;
      if(worldIndex == 11) {
         spawnActor(9, 10, 15, 0);
         actors[0].facingRight = false;
      }
      reviveActors[startIndex] = false;
   }

   /**
    * Loads frames only when the world's tile set differs from the one held; loadWorld resets
    * tileSet to -1 first, so a new world always reloads.
    */
   public final void loadTileSet()
   {
      if(tileSet != tileSetId) {
         tileSet = tileSetId;
         System.gc();
         tileSprites = loadFrames(tileSetSpriteIds[tileSet]);
      }
   }

   /**
    * Direction 2 goes to the previous section and enters it from its right edge; direction 5 goes
    * to the next one and enters from the left. At either end of the world nextLevel is -1 and
    * nothing changes.
    */
   public final void changeSection(int direction)
   {
      switch(direction) {
      case 2:
         scrollDir = 5;
         if(currentLevel > 0) {
            nextLevel = currentLevel - 1;
            break;
         }
         nextLevel = -1;
         break;
      case 5:
         scrollDir = 2;
         if(currentLevel < levelCounts[worldIndex - 1] - 1) {
            nextLevel = currentLevel + 1;
            break;
         }
         nextLevel = -1;
         break;
      default:
         break;
      }
      if(nextLevel == -1) {
         return;
      }
      currentLevel = nextLevel;
      enterSection();
   }

   /**
    * Entering from the left puts the player at x 46 px (11776 is 46 << 8) with scrollX 0; from the
    * right at 1396 px (357376 is 1396 << 8) with the camera at minScrollX.
    */
   public final void enterSection()
   {
      loadSection(currentLevel, false);
      switch(scrollDir) {
      case 2:
         playerXFixed = 11776;
         scrollX = 0;
         return;
      case 5:
         playerXFixed = 357376;
         scrollX = minScrollX;
         break;
      default:
         break;
      }
   }

   /**
    * Aims at the hook tile's centre, moved 5 px back toward the player and 2 px above the row
    * centre. The hook starts at the player's hand and covers the gap in six equal velocity steps.
    * Tile (5,3) facing right gives a target of (160, 68) px. Only a target above the hand's start
    * sets motionState 0; otherwise it is left unchanged.
    */
   public final void startHook(int tileX, int tileY, int tile)
   {
      targetFixedX = tileX * 30 + 15 + (facingRight ? -5 : 5) << 8;
      targetFixedY = tileY * 20 + 10 - 2 << 8;
      final int dx = facingRight ? 8 : -10;
      final int px = playerX() + dx;
      final int py = playerY() - 18;
      hookX = px << 8;
      hookY = py << 8;
      hookVelX = (targetFixedX - hookX) / 6;
      hookVelY = (targetFixedY - hookY) / 6;
      if(targetFixedY < hookY) {
         motionState = 0;
      }
   }

   /**
    * Looks only at the row under the given point in column x / 30: if that row is solid the result
    * is its top, else 240, the bottom of the map. Point (95, 50) reads column 3, row 2, and a
    * solid row 3 returns 60.
    */
   public final int groundYAt(int x, int y, int height)
   {
      int groundY = 240;
      int row = y / 20;
      if((rowSolidBits[x / 30] & 1 << row + 1) > 0) {
         groundY = (row + 1) * 20;
      }
      return groundY;
   }

   /**
    * Finds the highest crate top at or below the feet whose span reaches within 4 px of the
    * player's x; 260 means none, which is below the 240 px map.
    */
   public final int crateTopY()
   {
      short topY = 260;
      final int py = playerY();
      final int px = playerXFixed >> 8;
      final int w = crateWidth;
      for(int i = 49; i >= 0; i--) {
         if(crateKind[i] != -1 && crateY[i] >= py && crateX[i] <= px + 4 && crateX[i] + w >= px - 4 && crateY[i] < topY) {
            topY = crateY[i];
         }
      }
      return topY;
   }

   /**
    * The player box is 8x17 px, centred on x and ending 2 px above the feet; crates more than one
    * tile away are skipped before the exact overlap test.
    */
   public final boolean collidesWithCrate()
   {
      final int w = crateWidth;
      final int h = crateHeight;
      final int px = playerXFixed >> 8;
      final int py = playerY();
      for(int i = 49; i >= 0; i--) {
         if(crateKind[i] >= 0 && Math.abs(crateX[i] - px) <= 30 && Math.abs(crateY[i] - py) <= 20
               && rectsOverlap(crateX[i] + crateOffsetX, crateY[i], w, h, px - 4, py - 19, 8, 17)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Up (1) at the first index wraps to the last, and down (6) at the last wraps to the first;
    * other keys leave the cursor alone.
    */
   public final void moveMenuCursor(int key, int first, int last)
   {
      if(key == 1) {
         menuIndex = decrementWrap(menuIndex, first, last);
         return;
      }
      if(key == 6) {
         menuIndex = incrementWrap(menuIndex, last, first);
      }
   }

   /**
    * Key 30 resumes play at once; confirm acts on menuIndex, which is then reset for the next
    * screen.
    */
   public final void handlePauseMenuKey(int i)
   {
      moveMenuCursor(i, 0, 3);
      if(i != 8 && i != 31) {
         if(i == 30) {
            state = 0;
            needsRedraw = true;
         }
         return;
      }
      if(menuIndex == 0) {
         state = 0;
         needsRedraw = true;
      } else if(menuIndex == 1) {
         state = 5;
      } else if(menuIndex == 2) {
         state = 8;
      } else if(menuIndex == 3) {
         state = 7;
      }
      menuIndex = 0;
   }

   /**
    * Has a single item, so the cursor never moves; confirm toggles sound and key 30 returns to the
    * pause menu.
    */
   public final void handleSoundMenuKey(int i)
   {
      if(i != 8 && i != 31) {
         if(i == 30) {
            menuIndex = 0;
            state = 4;
         }
      } else if(menuIndex == 0) {
         midlet.setSoundOn(!midlet.isSoundOn());
      }
   }

   /**
    * An occupied slot goes to the overwrite confirm (state 9) with the slot kept in selectedItem;
    * an empty one starts the game straight away.
    */
   public final void handleSaveSlotKey(int i)
   {
      moveMenuCursor(i, 0, 2);
      if(i != 8 && i != 31) {
         if(i == 30) {
            openMainMenu();
            showTitleMenu(false);
         }
         return;
      }
      selectedItem = menuIndex;
      midlet.playSound(0, new Integer(0));
      if(midlet.slotTypes[menuIndex] != 0) {
         state = 9;
      } else {
         selectedSlot = menuIndex;
         startNewGame();
      }
      menuIndex = 0;
   }

   /**
    * Key 30 leaves the shop. Before world 11 its opening scene runs (state 16); otherwise the game
    * is saved and the world intro is shown.
    */
   public final void handleShopKey(int i)
   {
      if(i == 30) {
         if(worldIndex == 11) {
            startWorld(11);
            state = 16;
            setPlayerAction(1);
            animMode = 0;
            openingStep = 0;
            closingStep = 0;
            spawnActor(9, 10, 15, 0);
            actors[0].facingRight = false;
         } else {
            menuIndex = worldIndex;
            midlet.saveSlot(selectedSlot, elapsedTime);
            state = 3;
         }
      } else if(i == 8 || i == 31) {
         // Only entries 0..4 can be bought; shopProgress 6 sets menuIndex 5, so confirm does
         // nothing.
         if(menuIndex > 4) {
            return;
         }
         clearText();
         state = 12;
         selectedItem = menuIndex;
         menuIndex = 0;
      }
      // Keys 1 and 6 scroll the shop text in every case, even after another branch has acted.
      if(i == 1) {
         scrollText(true);
      }
      if(i == 6) {
         scrollText(false);
      }
   }

   /**
    * Index 1 buys. Every item raises all three weapon levels by one. shopProgress stops at 6, so
    * shopProgress - 1 is the item to offer next.
    */
   public final void handleBuyConfirmKey(int i)
   {
      moveMenuCursor(i, 0, 1);
      if(i != 8 && i != 31) {
         if(i == 30) {
            menuIndex = shopProgress - 1;
            openShop(false);
         }
         return;
      }
      if(menuIndex == 1) {
         // Too little score goes to state 13 and nothing is spent.
         if(score < itemPrices[selectedItem]) {
            menuIndex = 0;
            state = 13;
            return;
         }
         score -= itemPrices[selectedItem];
         switch(selectedItem) {
         case 0:
            weaponLevels[0] ++;
            weaponLevels[1] ++;
            weaponLevels[2] ++;
            break;
         case 1:
            weaponLevels[0] ++;
            weaponLevels[1] ++;
            weaponLevels[2] ++;
            break;
         case 2:
            weaponLevels[0] ++;
            weaponLevels[1] ++;
            weaponLevels[2] ++;
            break;
         case 3:
            weaponLevels[0] ++;
            weaponLevels[1] ++;
            weaponLevels[2] ++;
            break;
         case 4:
            weaponLevels[0] ++;
            weaponLevels[1] ++;
            weaponLevels[2] ++;
            break;
         default:
            break;
         }
         if(shopProgress < 6) {
            shopProgress ++;
         }
      }
      // Rebuilds the shop text so it shows the next entry and the new score.
      menuIndex = shopProgress - 1;
      openShop(false);
   }

   /**
    * With flag true the shop opens behind the loading screen (state 111, then 11). The text lists
    * entries 0..menuIndex with the last one highlighted, then a blank line and the score and price
    * labels. With menuIndex 2 the ids are 36, 37, 38, -1, -3, -3 and n is 6. At shopProgress 6 all
    * eight ids show, with id 41 highlighted.
    */
   public final void openShop(boolean flag)
   {
      if(flag) {
         state = 111;
         nextState = 11;
      } else {
         state = 11;
      }
      final int flags[] = new int[8];
      System.arraycopy(shopMenuIds, 0, flags, 0, 8);
      final byte formats[] = new byte[8];
      int i = 0;
      while(i < 8) {
         formats[i++] = 4;
      }
      int n = 7;
      if(shopProgress <= 5) {
         int j = menuIndex;
         // 0xffffffc1 adds the bold, highlight and shadow bits to the left-aligned format 4 (see
         // fontForFormat and drawTextBox).
         formats[j++] |= 0xffffffc1;
         int k = j++;
         while(k < 8) {
            flags[k++] = -1;
         }
         flags[j++] = -3;
         flags[j++] = -3;
         menuLabels = new String[2];
         final Object args[] = {new Integer(score)};
         menuLabels[0] = formatString(getString(43), args);
         args[0] = new Integer(itemPrices[menuIndex]);
         menuLabels[1] = formatString(getString(44), args);
         n = j;
      } else {
         formats[6] |= 0xffffffc1;
      }
      final int flagsCopy[] = new int[n];
      System.arraycopy(flags, 0, flagsCopy, 0, n);
      // Text box height: the screen less 18 px top margin and 13 px for the soft keys.
      final int h = screenHeight - 18 - 13;
      layoutText(flagsCopy, formats, 9, 18, screenWidth - 18 - 4, h, 20, 16560658, 16777141);
   }

   /**
    * With cheats on, the cursor picks world 1..12 and worldIndex is capped at 11; otherwise the
    * cursor stays 0. Confirm starts worldIndex behind the loading screen.
    */
   public final void handleWorldIntroKey(int i)
   {
      if(cheatsEnabled) {
         if(menuIndex == 0) {
            menuIndex = 1;
         }
         moveMenuCursor(i, 1, 12);
         worldIndex = Math.min(menuIndex, 11);
      } else {
         moveMenuCursor(i, 0, 0);
      }
      if(i == 8 || i == 31) {
         nextState = 114;
         state = 111;
      }
   }

   /**
    * Any key returns to the shop on its next entry.
    */
   public final void handleNotEnoughMoneyKey(int i)
   {
      menuIndex = shopProgress - 1;
      openShop(false);
   }

   public final void handleGameOverKey(int i)
   {
      if(i == 8 || i == 31) {
         openMainMenu();
         showTitleMenu(true);
      }
   }

   /**
    * Index 1 starts a new game in the slot kept in selectedItem; index 0 or key 30 goes back to
    * slot selection.
    */
   public final void handleOverwriteKey(int i)
   {
      moveMenuCursor(i, 0, 1);
      if(i != 8 && i != 31) {
         if(i == 30) {
            menuIndex = 0;
            state = 6;
         }
         return;
      }
      if(menuIndex == 0) {
         state = 6;
      } else if(menuIndex == 1) {
         selectedSlot = selectedItem;
         startNewGame();
      }
      menuIndex = 0;
   }

   /**
    * Index 1 leaves for the title menu with music; index 0 and key 30 return to the pause menu.
    */
   public final void handleQuitToTitleKey(int i)
   {
      moveMenuCursor(i, 0, 1);
      if(i != 8 && i != 31) {
         if(i == 30) {
            menuIndex = 0;
            state = 4;
         }
      } else {
         if(menuIndex == 0) {
            state = 4;
            menuIndex = 0;
            return;
         }
         if(menuIndex == 1) {
            openMainMenu();
            showTitleMenu(true);
         }
      }
   }

   public final void handleExitAppKey(int i)
   {
      moveMenuCursor(i, 0, 1);
      if(i != 8 && i != 31) {
         if(i == 30) {
            menuIndex = 0;
            state = 4;
         }
      } else {
         if(menuIndex == 0) {
            state = 4;
            menuIndex = 0;
            return;
         }
         if(menuIndex == 1) {
            midlet.stopSound();
            midlet.exit();
         }
      }
   }

   /**
    * While a message shows, key 8 turns pages: messageCursor takes the next-page start from the
    * last draw, and once that is negative the message advances. Scenes ignore game keys.
    */
   public final void handleGameKey(int i)
   {
      if(messageActive) {
         if(i == 8) {
            if(messageCursor >= 0) {
               messageCursor = messageCursorSaved;
            }
            if(messageCursor < 0) {
               advanceMessage();
               messageCursorSaved = 0;
            }
         }
         return;
      }
      if(state == 16 || state == 17 || state == 24) {
         return;
      }
      // Soft keys and codes 27 and 28 open the pause menu with its cursor at the top.
      if(i == 31 || i == 30 || i == 27 || i == 28) {
         menuIndex = 0;
         state = 4;
         return;
      }
      // While the death action (17) plays, all input is dropped.
      if(playerAction == 17) {
         inputActionB = 0;
         inputAction = 0;
         return;
      }
      // Key 1 where motionState is -1 (set on the tiles checkPlayerTile marks) starts action 14 on
      // the ground, whose end tries the hook, or tries the hook at once in the air. Elsewhere it
      // becomes the held up action.
      if(i == 1) {
         if(motionState == -1 && !jumping) {
            if(playerAction != 14) {
               midlet.playSound(0, new Integer(1));
               animMode = 1;
               setPlayerAction(14);
            }
            return;
         }
         if(motionState == -1 && jumping && !tryHook()) {
            animMode = 0;
            setPlayerAction(0);
         }
         inputAction = i;
         return;
      }
      if(i == 6) {
         inputAction = i;
         return;
      }
      if(i == 2) {
         // Stepping off a ladder is allowed only within 1..10 px of a stopping surface for key 2
         // and 1..15 px for key 5; otherwise the key is ignored while climbing.
         if(onLadder) {
            final int dh = findNextStopY(false);
            if(Math.abs(dh - playerY()) <= 10 && Math.abs(dh - playerY()) >= 1) {
               inputAction = i;
               inputActionB = i;
               verticalVelocity = 0;
               onLadder = false;
            }
            return;
         }
         inputAction = i;
         inputActionB = i;
         return;
      }
      if(i == 5) {
         if(onLadder) {
            final int dh = findNextStopY(false);
            if(Math.abs(dh - playerY()) <= 15 && Math.abs(dh - playerY()) >= 1) {
               inputAction = i;
               inputActionB = i;
               verticalVelocity = 0;
               onLadder = false;
            }
            return;
         }
         inputAction = i;
         inputActionB = i;
         return;
      }
      if(i == 8) {
         if(onLadder) {
            return;
         }
         // With weaponMode 2, the attack key also fires while shots last.
         if(shotCount > 0 && weaponMode == 2) {
            fireProjectile();
         }
         inputActionB = 0;
         if(!jumping) {
            attack();
         }
      } else if(i == 42) {
         // Cheat key: jumps to the shop for the next world behind the loading screen.
         if(cheatsEnabled) {
            menuIndex = shopProgress - 1;
            openShop(true);
            worldIndex ++;
         }
      } else if(i == 57) {
         if(cheatsEnabled) {
            invulnerable = !invulnerable;
            health = 12;
            shotCount = 9;
         }
      } else if(i == 55) {
         if(cheatsEnabled) {
            timeFrozen = !timeFrozen;
         }
      } else if(i == 48) {
         // Cheat key: raises all three weapon levels and adds 1000 score.
         if(cheatsEnabled) {
            weaponLevels[0] ++;
            weaponLevels[1] ++;
            weaponLevels[2] ++;
            score += 1000;
            needsRedraw = true;
         }
      } else if(i == 35) {
         // Key 35 switches to weaponMode 2 only when shots are left; otherwise it switches back to
         // 0.
         if(weaponMode == 0 && shotCount != 0) {
            weaponMode = 2;
         } else {
            weaponMode = 0;
         }
         needsRedraw = true;
      } else if(i == 49) {
         // Keys 49 and 51 jump diagonally left or right from standing: upward speed 3000 and 6 px
         // per step sideways.
         if(!jumping && !onLadder && motionState < 0) {
            facingRight = false;
            verticalVelocity = 3000;
            horizontalVelocity = -1536;
            jumping = true;
            inputAction = 1;
         }
      } else if(i == 51) {
         if(!jumping && !onLadder && motionState < 0) {
            facingRight = true;
            verticalVelocity = 3000;
            horizontalVelocity = 1536;
            jumping = true;
            inputAction = 1;
         }
      } else {
         inputAction = i;
      }
   }

   /**
    * After landing, left and right stay held but any other code is dropped, so an up press does
    * not jump again.
    */
   public final void clearNonMoveInput()
   {
      if(inputAction != 2 && inputAction != 5) {
         inputAction = 0;
      }
      if(inputActionB != 2 && inputActionB != 5) {
         inputActionB = 0;
      }
   }

   /**
    * A release clears whichever held action matches either released code.
    */
   public final void processReleasedKeys()
   {
      readReleasedKeys();
      if(releasedKeyA != 0) {
         if(releasedKeyA == inputAction || releasedKeyB == inputAction) {
            inputAction = 0;
         }
         if(releasedKeyA == inputActionB || releasedKeyB == inputActionB) {
            inputActionB = 0;
         }
      }
   }

   /**
    * Mode -1 tests a 23x20 px box in front of the player, within 45 px and 40 px first; mode 2
    * tests a 6x6 box around the projectile. Every crate hit breaks and shows an impact, with sound
    * only for the projectile.
    */
   public final void hitCrates(int mode)
   {
      int w = crateWidth;
      int h = crateHeight;
      if(mode == -1) {
         for(int j = 49; j >= 0; j--) {
            if(crateKind[j] != -1 && Math.abs(crateX[j] - (playerXFixed >> 8)) <= 45 && Math.abs(crateY[j] - playerY()) <= 40
                  && rectsOverlap(crateX[j] + crateOffsetX, crateY[j], w, h, (playerXFixed >> 8) + (facingRight ? 0 : -23), playerY() - 22, 23, 20)) {
               breakCrate(j);
               spawnEffect(crateX[j] + (w >> 1), crateY[j] + (crateHeight >> 1), false);
            }
         }
         return;
      }
      if(mode == 2) {
         for(int j = 49; j >= 0; j--) {
            if(crateKind[j] != -1 && rectsOverlap(crateX[j] + crateOffsetX, crateY[j], w, h, (projectileX >> 8) - 3, (projectileY >> 8) - 3, 6, 6)) {
               breakCrate(j);
               spawnEffect(projectileX >> 8, projectileY >> 8, true);
            }
         }
      }
   }

   /**
    * Kind 0 drops two random coins, kind 1 a health item and other kinds a shot item, all at the
    * crate centre. The persistent bit uses word (i + section * 50) >> 5 and bit i % 32, the same
    * pair placeCrate reads: crate 5 of section 1 is word 1, bit 5. Breaking a crate also ends any
    * projectile.
    */
   public final void breakCrate(int i)
   {
      int j = crateY[i] + (crateHeight >> 1);
      if(crateKind[i] == 0) {
         dropItem(crateX[i] + (crateWidth >> 1), j, 0);
         dropItem(crateX[i] + (crateWidth >> 1), j, 0);
      } else {
         dropItem(crateX[i] + (crateWidth >> 1), j, crateKind[i]);
      }
      projectileActive = false;
      crateKind[i] = -1;
      crateBits[i + currentLevel * 50 >> 5] &= ~(1 << i - (i >> 5 << 5));
   }

   /**
    * Items fall 2 px per step (512 in 8.8) until their bottom reaches the ground row under their
    * centre, where they stop.
    */
   public final void updateItemFall()
   {
      int h = iconHeight;
      int w = itemWidth >> 1;
      for(int i = 11; i >= 0; i--) {
         if(itemKind[i] != -1) {
            itemY[i] += 512;
            int ground = groundYAt((itemX[i] >> 8) + w, itemY[i] >> 8, 20 - h);
            if((itemY[i] >> 8) + h >= ground) {
               itemY[i] = ground - h << 8;
            }
         }
      }
   }

   /**
    * The score is right-aligned (anchor 24) and moves 3 px right once above 999. The health bar
    * covers the lost part: (12 - health) * 4 px from x 34, so health 9 covers 12 px. Then 12 -
    * hitCount lines of shrinking length cover the charge icon; hitCount 4 leaves 8 lines.
    */
   public final void drawHud(Graphics graphics)
   {
      graphics.setFont(smallFont);
      resetClip(graphics);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, hudHeight);
      int scoreX = screenWidth - 21 + (score > 999 ? 3 : 0);
      short inkW = sprites[1].width;
      // Health below 0 is stored as 0 so the bar width never grows past 48 px.
      if(health < 0) {
         health = 0;
      }
      int missingHealth = 12 - health;
      graphics.drawImage(hudImage, 0, 0, 0);
      graphics.setColor(16777141);
      if(weaponMode != 0) {
         graphics.drawString(String.valueOf(shotCount), 13 + inkW + 2, 4, 0);
      }
      graphics.drawString(String.valueOf(score), scoreX, 4, 24);
      graphics.setColor(3147014);
      graphics.fillRect(34, 0, missingHealth << 2, 16);
      // With a full hitCount and weaponMode 0, sprite 4 replaces the mode icon.
      if(weaponMode == 0 && hitCount >= 12) {
         sprites[4].draw(graphics, 13, 3, 0);
      } else {
         sprites[weaponMode].draw(graphics, 13, 3, 0);
      }
      for(int i = 0; i < 12 - hitCount; i++) {
         graphics.drawLine(1, 1 + i, 1 + (11 - i), 1 + i);
      }
   }

   /**
    * Every crate uses sprite 6, and non-zero kinds add sprite 6 + kind on top.
    */
   public final void drawCrates(Graphics graphics)
   {
      int cameraX = scrollX;
      int cameraY = scrollY;
      for(int i = 0; i < 50; i++) {
         if(crateKind[i] >= 0) {
            final int x = crateX[i] + cameraX;
            final int y = crateY[i] + cameraY;
            sprites[6].draw(graphics, x, y, 0);
            if(crateKind[i] != 0) {
               sprites[6 + crateKind[i]].draw(graphics, x, y, 0);
            }
         }
      }
   }

   public final void drawItems(Graphics graphics)
   {
      int cameraX = scrollX;
      int cameraY = scrollY;
      for(int i = 11; i >= 0; i--) {
         byte kind;
         if((kind = itemKind[i]) >= 0) {
            int x = (itemX[i] >> 8) + cameraX;
            int y = (itemY[i] >> 8) + cameraY;
            // kind 19 is a double coin: drawn twice
            if(kind == 19) {
               kind = 11;
               sprites[11].draw(graphics, x, y, 0);
            }
            sprites[kind].draw(graphics, x, y, 0);
         }
      }
   }

   /**
    * Actors are drawn from the last slot to the first, then the player and effects on top.
    */
   public final void drawActors(Graphics graphics)
   {
      graphics.setClip(0, hudHeight, screenWidth, screenHeight - hudHeight);
      for(int i = maxActors - 1; i >= 0; i--) {
         if(actors[i].type != -1) {
            actors[i].draw(graphics, i, actors[i].jumpState, scrollX, scrollY);
         }
      }
      drawPlayer(graphics, cursorIndex, scrollX, scrollY);
      drawEffects(graphics);
   }

   public final void openMainMenu()
   {
      setMenuMode(1);
   }

   /**
    * Both ends count: value is in range when start <= value <= start + length.
    */
   public final boolean inRange(int value, int start, int length)
   {
      if(value >= start && value <= start + length) {
         return true;
      }
      return false;
   }

   /**
    * Edges that touch count as overlap because inRange includes both ends: (0,0,10,10) and
    * (10,0,5,5) overlap.
    */
   public final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
   {
      if(!inRange(x2, x1, w1) && !inRange(x1, x2, w2) || !inRange(y2, y1, h1) && !inRange(y1, y2, h2)) {
         return false;
      }
      return true;
   }

   /**
    * A crate whose bit was cleared by breakCrate is not placed again. Align 0 puts it at the
    * tile's left edge, 1 one crate width right and 2 half a crate width right, at the tile's top.
    */
   public final void placeCrate(int tileX, int tileY, int kind, int align, int index)
   {
      if((crateBits[index + currentLevel * 50 >> 5] & 1 << index - (index >> 5 << 5)) == 0) {
         return;
      }
      crateKind[index] = (byte)kind;
      if(align == 2) {
         crateX[index] = (short)(tileX * 30 + (crateWidth >> 1));
      } else {
         crateX[index] = (short)(tileX * 30 + align * crateWidth);
      }
      crateY[index] = (short)(tileY * 20);
   }

   /**
    * Uses the highest free of the 12 slots; when all are taken the drop is lost. Kind 0 picks coin
    * 19 or 11 at random, 16 gives 11, 17 gives 19, 1 gives health item 12, and anything else shot
    * item 13.
    */
   public final void dropItem(int x, int y, int kind)
   {
      for(int i = 11; i >= 0; i--) {
         if(itemKind[i] != -1) {
            continue;
         }
         if(kind == 0) {
            itemKind[i] = (byte)((Math.abs(random.nextInt()) & 1) == 0 ? 19 : 11);
         } else if(kind == 16) {
            itemKind[i] = 11;
         } else if(kind == 17) {
            itemKind[i] = 19;
         } else if(kind == 1) {
            itemKind[i] = 12;
         } else {
            itemKind[i] = 13;
         }
         itemX[i] = x << 8;
         itemY[i] = y << 8;
         itemVelX[i] = 0;
         itemVelY[i] = 0;
         return;
      }
   }

   /**
    * Uses the first of five free effect slots; when none is free only the sound plays.
    */
   public final void spawnEffect(int x, int y, boolean withSound)
   {
      for(int k = 0; k < 5; k++) {
         if(effectTimers[k] == -1) {
            effectTimers[k] = 0;
            effectX[k] = x;
            effectY[k] = y;
            break;
         }
      }
      if(withSound) {
         midlet.playSound(0, new Integer(3));
      }
   }

   /**
    * Each effect lives for three steps: its timer goes 0, 1, 2 and is freed when it passes 2.
    */
   public final void updateEffects()
   {
      int j = 0;
      while(j < 5) {
         if(effectTimers[j] == -1) {
            j++;
            continue;
         }
         effectTimers[j] ++;
         if(effectTimers[j] > 2) {
            effectTimers[j] = -1;
         }
         j++;
      }
   }

   public final void drawEffects(Graphics graphics)
   {
      for(int i = 0; i < 5; i++) {
         if(effectTimers[i] != -1) {
            final int x = effectX[i] + scrollX;
            final int y = effectY[i] + scrollY;
            sprites[16].draw(graphics, x, y, 0);
         }
      }
   }

   /**
    * Slot -1 takes any free slot and no persistent bit. A fixed slot is the spawn tile's
    * scan-order index in its section: its bit in actorBits decides whether it spawns, and
    * reviveActors sets the bit first. Kind 0 gives type 1, 3 gives type 0, 6 gives type 2 and any
    * other kind type 3. Slot 2 in section 1 uses word 0, bit 12.
    */
   public final void spawnActor(int tileX, int row, int kind, int slot) {
      if(slot == -1) {
         for(slot = maxActors - 1; slot >= 0 && actors[slot].type != -1; slot--) {
         }
         if(slot == -1) {
            return;
         }
      } else {
         final int bitGroup = slot + currentLevel * 10 >> 5;
         if(reviveActors[currentLevel]) {
            actorBits[bitGroup] |= 1 << slot + currentLevel * 10 - (bitGroup << 5);
         }
         if((actorBits[bitGroup] & 1 << slot + currentLevel * 10 - (bitGroup << 5)) == 0) {
            return;
         }
      }

      if(kind == 0) {
         actors[slot].type = 1;
      } else if(kind == 3) {
         actors[slot].type = 0;
      } else if(kind == 6) {
         actors[slot].type = 2;
      } else {
         actors[slot].type = 3;
         bossStage = 0;
      }

      actors[slot].x = tileX * 30 + 15 << 8;
      actors[slot].row = row;
      actors[slot].subPos = 0;
      actors[slot].speed = 0;
      actors[slot].health = Sprite.startHealth[actors[slot].type];
      actors[slot].facingRight = true;
      // In world 11, actors to the right of the player face left, towards it.
      if(worldIndex == 11 && playerXFixed < actors[slot].x) {
         actors[slot].facingRight = false;
      }
      actors[slot].done = false;
      actors[slot].throwCount = 0;
      actors[slot].fallCount = 0;
      actors[slot].timer = 0;
      actors[slot].phase = 0;
      actors[slot].fallCount = 0;
      // Non-type-3 actors keep their spawn x here; type 3 starts at 0.
      actors[slot].routeIndex = actors[slot].x;
      if(actors[slot].type == 3) {
         actors[slot].routeIndex = 0;
      }
      actors[slot].setAction(0);
      actors[slot].state = 1;
      actors[slot].jumpState = 1;
   }

   /**
    * Only three levers per section are kept; leverTileX -1 marks a free entry.
    */
   public final void addLever(byte tileX, byte tileY)
   {
      for(int i = 0; i < 3; i++) {
         if(leverTileX[i] == -1) {
            leverTileX[i] = tileX;
            leverTileY[i] = tileY;
            return;
         }
      }
   }

   /**
    * Gate tiles 75..81 become bits 1..64 in enabledMask order, and the gate is placed one row
    * above its tile, where drawGatesAndLevers draws it.
    */
   public final void addGate(byte tileX, byte tileY, int tile)
   {
      for(int j = 0; j < 3; j++) {
         if(gateBits[j] != 0) {
            continue;
         }
         switch(tile) {
         case 75:
            gateBits[j] = 1;
            break;
         case 76:
            gateBits[j] = 2;
            break;
         case 77:
            gateBits[j] = 4;
            break;
         case 78:
            gateBits[j] = 8;
            break;
         case 79:
            gateBits[j] = 16;
            break;
         case 80:
            gateBits[j] = 32;
            break;
         case 81:
            gateBits[j] = 64;
            break;
         default:
            break;
         }
         gateTileX[j] = tileX;
         gateTileY[j] = (byte)(tileY - 1);
         return;
      }
   }

   /**
    * A gate is drawn while its bit in enabledMask is set. A lever marker reads its bit from its
    * tile (52 + n) and is drawn flipped (2) once used; markers off screen are skipped.
    */
   public final void drawGatesAndLevers(Graphics graphics)
   {
      final ImageFrame icon = sprites[9];
      for(int j = 0; j < 3; j++) {
         if(gateBits[j] == -128 || gateBits[j] != 0 && (enabledMask & gateBits[j]) != 0) {
            icon.draw(graphics, gateTileX[j] * 30 + scrollX + 15, gateTileY[j] * 20 + scrollY, 0);
         }
      }
      final int markerH = effectSprites[0].height + 1;
      final int markerHalfW = effectSprites[0].width >> 1;
      for(int j = 0; j < 3; j++) {
         if(leverTileX[j] != -1) {
            int visualTile = tileAt(leverTileX[j], leverTileY[j]);
            visualTile -= 52;
            final int mask = 1 << visualTile;
            int x = leverTileX[j] * 30 + scrollX + 15;
            int y = leverTileY[j] * 20 + scrollY + 20 - (markerH >> 1);
            if(x + markerHalfW >= 0 && x - markerHalfW <= screenWidth && y + markerH >= 0 && y <= screenHeight) {
               effectSprites[0].draw(graphics, x, y, (enabledMask & mask) == 0 ? 2 : 0);
            }
         }
      }
   }

   /**
    * Only actors fully on screen can be hit. A hit takes 99 health, uses up the projectile and
    * kills or staggers the actor (action 6), unless action 2 is playing.
    */
   public final void checkProjectileHit(int i)
   {
      if(actors[i].type == -1 || actors[i].action == 7) {
         return;
      }
      final int x = actors[i].getX();
      final int y = actors[i].getPixelY();
      final byte boxW = Sprite.boxWidth;
      final byte boxH = Sprite.boxHeight;
      if(x - (boxW >> 1) + scrollX >= 0 && x + (boxW >> 1) + scrollX <= screenWidth && y - boxH + scrollY >= 0 && y + scrollY <= screenHeight) {
         if(rectsOverlap(x - (boxW >> 1), y - boxH, boxW, boxH, (projectileX >> 8) - 3, (projectileY >> 8) - 3, 6, 6)) {
            actors[i].health -= 99;
            spawnEffect(x, y - (boxH >> 1), true);
            projectileActive = false;
            if(actors[i].health <= 0 && actors[i].action != 7) {
               killActor(actors[i], i);
               return;
            }
            if(actors[i].action != 2)  {
               actors[i].setAction(6);
               actors[i].counter = 0;
            }
         }
      }
   }

   /**
    * Each flying shot is tested against a 10x22 box beside the player. A hit takes the type's
    * damage unless invulnerable, staggers the player off ladders and ends the shot. hitX is 8.8
    * fixed point and hitY is in pixels.
    */
   public final void checkEnemyShots() {
      final int x = playerX();
      final int y = playerY() - 12;
      if(playerAction == 17) {
         return;
      }
      for(int i = maxActors - 1; i >= 0; i --) {
         final Sprite actor = actors[i];
         if(actor.type != -1 && actor.flying) {
            int shotX = (actor.hitX >> 8) - 3;
            int shotH = actor.flyingShot ? 1 : 6;
            int shotY = actor.hitY - (shotH >> 1);
            if(rectsOverlap(x + 5, y - 22, 10, 22, shotX, shotY, 6, shotH)) {
               if(!invulnerable) {
                  health -= Sprite.damage[actor.type];
               }
               needsRedraw = true;
               if(!onLadder)  {
                  setPlayerAction(16);
               }
               hitCooldown = 0;
               spawnEffect(shotX, shotY, actor.flyingShot);
               actor.flying = false;
            }
         }
      }
   }

   public final int min(int x, int y) {
      if(x < y) {
         return x;
      }
      return y;
   }

   /**
    * Three lines of text plus 6 px, grown to fit a portrait when there is one; the portrait index
    * reads messageIconIndex[messageId - 89], so message ids start at 89.
    */
   public final void drawMessageBox(Graphics graphics)
   {
      short iconH = portraitSprites[0].height;
      graphics.setFont(smallFont);
      int boxHeight = smallFontHeight * 3 + 6;
      if(messageVisible && messageIconIndex[messageId - 89] != -1 && boxHeight < iconH + 6) {
         boxHeight = iconH + 6;
      }
      final int sy = screenHeight - boxHeight;
      resetClip(graphics);
      graphics.setColor(0);
      graphics.fillRect(0, sy, screenWidth, boxHeight);
      graphics.setColor(135, 128, 101);
      graphics.drawLine(0, sy, getWidth(), sy);
      graphics.setColor(90, 86, 68);
      graphics.drawLine(0, sy + 1, getWidth(), sy + 1);
      if(messageVisible && messageIconIndex[messageId - 89] != -1) {
         portraitSprites[messageIconIndex[messageId - 89]].draw(graphics, 3, sy + (boxHeight - iconH >> 1), 0);
      }
   }

   // Draws one line of a message starting at 'start'; '\u00a6' forces a line break. Returns the next start.
   public final int drawMessageLine(Graphics graphics, int start, String s, int x, int y, int anchor, int maxWidth)
   {
      int end = start;
      Font currentFont = graphics.getFont();
      final char content[] = new char[s.length()];
      s.getChars(0, s.length(), content, 0);
      int lineWidth = 0;
      int wordWidth;
      int wordStart;
      while(true) {
         wordWidth = 0;
         wordStart = end;
         char ch = '\0';
         while(ch != ' ' && ch != '\u00a6' && end < s.length()) {
            ch = s.charAt(end++);
            wordWidth += currentFont.charWidth(ch);
         }
         // The loop adds whole words, each with its trailing space or break mark, until the next
         // would pass maxWidth, the text ends or a break mark is read.
         if(lineWidth + wordWidth > maxWidth || end >= s.length() || ch == '\u00a6') {
            break;
         }
         lineWidth += wordWidth;
         if(end >= s.length()) {
            return end;
         }
      }
      if(s.charAt(start) == ' ' || s.charAt(start) == '\u00a6') {
         start ++;
      }
      // A word that does not fit moves to the next line; a single word wider than the line is cut
      // one character short instead.
      if(lineWidth + wordWidth > maxWidth) {
         if(wordStart > start) {
            end = wordStart;
         } else {
            end --;
         }
      }
      // With anchor bit 1 set the line is centred at centerX and x is not used.
      if((anchor & 1) > 0) {
         if(end - start > 0) {
            graphics.drawChars(content, start, end - start, centerX, y, anchor);
         }
         return end;
      }
      if(end - start > 0) {
         graphics.drawChars(content, start, end - start, x, y, anchor);
      }
      return end;
   }

   /**
    * Draws at most three lines; the third is 7 px narrower. Returns -1 when the rest of the text
    * fits, else where the next page starts.
    */
   public final int drawMessageText(Graphics graphics, int start)
   {
      int anchor = 17;
      int x = 3;
      // With a portrait, text starts 3 px past the portrait width and is left-anchored (20 is
      // TOP|LEFT) instead of centred.
      if(messageVisible && messageIconIndex[messageId - 89] != -1) {
         x = portraitSprites[0].width + 6;
         anchor = 20;
      }
      graphics.setColor(16777141);
      resetClip(graphics);
      graphics.setFont(smallFont);
      int lineHeight = smallFontHeight;
      int y = screenHeight - (lineHeight * 3 + 3);
      int length = messageText.length();
      int next;
      if((next = drawMessageLine(graphics, start, messageText, x, y, anchor, screenWidth - x - 3)) >= length) {
         return -1;
      }
      if((next = drawMessageLine(graphics, next, messageText, x, y + lineHeight, anchor, screenWidth - x - 3)) >= length) {
         return -1;
      }
      if((next = drawMessageLine(graphics, next, messageText, x, y + lineHeight * 2, anchor, screenWidth - x - 3 - 7)) >= length) {
         return -1;
      }
      return next;
   }

   /**
    * The message starts at character 0 and is shown while messageActive stays set.
    */
   public final void startMessage(int id)
   {
      messageCursor = 0;
      messageId = id;
      messageText = getString(id);
      if(messageText == "") {
         messageCursor = -1;
      }
      messageActive = true;
   }

   /**
    * A message of several parts shows ids messageId + 1, + 2, and so on while messageTimer lasts.
    * When the last part ends inside 89..97 (96 + messageDurations[19]) outside world 0, the next
    * world's shop opens, saving unless it is world 11. When the part before id 153 (150 + 3 for
    * trigger 34) ends, the closing scene starts with the player at 480 px, row 10.
    */
   public final void advanceMessage()
   {
      messageActive = false;
      messageVisible = false;
      if(--messageTimer > 0) {
         messageVisible = true;
         startMessage(messageId + 1);
         return;
      }
      messageTimer = 0;
      if(messageId >= 89 && messageId <= 96 + messageDurations[19] && worldIndex != 0) {
         worldIndex ++;
         menuIndex = shopProgress - 1;
         openShop(true);
         if(worldIndex != 11) {
            midlet.saveSlot(selectedSlot, elapsedTime);
         }
      }
      if(messageId + 1 == messageIds[34] + messageDurations[34]) {
         state = 24;
         ticksInState = 0;
         facingRight = true;
         playerXFixed = 122880;
         playerRow = 10;
         subRowY = 0;
         scrollX = -(playerXFixed >> 8);
      }
   }

   /**
    * In the shop, a set 0x80000 bit replaces bonusFlags with 4; in the closing scene it counts the
    * steps used by updateClosingScene.
    */
   public final void updateStateTicks()
   {
      if(state == 11) {
         if((bonusFlags & 0x80000) > 0) {
            bonusFlags = 4;
         }
      } else if(state == 24) {
         ticksInState ++;
      }
   }

   /**
    * -1 leaves a side empty.
    */
   public final void drawSoftKeys(Graphics graphics, int left, int right)
   {
      if(left != -1) {
         drawSoftKey(graphics, left, true);
      }
      if(right != -1) {
         drawSoftKey(graphics, right, false);
      }
   }

   /**
    * The left key sits at x 2 and the right one is right-aligned 1 px from the edge; each is drawn
    * twice, 1 px apart, for a shadow.
    */
   public final void drawSoftKey(Graphics graphics, int i, boolean flag)
   {
      int x = 2;
      graphics.setFont(smallBoldFont);
      int height = graphics.getFont().getHeight();
      height -= 2;
      String s = getString(i);
      if(!flag) {
         x = screenWidth - graphics.getFont().stringWidth(s) - 1;
      }
      graphics.setColor(-16777216);
      graphics.drawString(s, x - 1, screenHeight - height - 1, 20);
      graphics.setColor(16777141);
      graphics.drawString(s, x, screenHeight - height - 2, 20);
   }

   /**
    * The selected item is bold with a shadow 1 px left and down. It returns the y below the text
    * as drawWrappedText gives it, so callers can stack items.
    */
   public final int drawMenuItem(Graphics graphics, String s, int x, int y, boolean selected, int baseColor)
   {
      graphics.setFont(selected ? smallBoldFont : smallFont);
      graphics.setColor(selected ? baseColor : 16560658);
      if(selected) {
         graphics.setColor(-16777216);
         drawWrappedText(graphics, s, x - 1, y + 1, 17);
      }
      graphics.setColor(selected ? 16777141 : 16560658);
      return drawWrappedText(graphics, s, x, y, 17);
   }

   public final int drawMenuItemAligned(Graphics graphics, String s, int x, int y, int align, boolean selected, int baseColor)
   {
      graphics.setFont(selected ? smallBoldFont : smallFont);
      graphics.setColor(selected ? baseColor : 16560658);
      if(selected) {
         graphics.setColor(-16777216);
         drawWrappedText(graphics, s, x - 1, y + 1, align);
      }
      graphics.setColor(selected ? 16777141 : 16560658);
      return drawWrappedText(graphics, s, x, y, align);
   }

   /**
    * An empty slot shows its number and a fixed label; a used slot fills string 20 with the number
    * and play time through formatString.
    */
   public final int drawSaveSlotItem(Graphics graphics, int i, int y, boolean selected)
   {
      int pixelY;
      if(midlet.slotTypes[i] == 0) {
         pixelY = drawMenuItemAligned(graphics, (new StringBuffer()).append(String.valueOf(i + 1)).append(getString(19)).toString(), centerX, y, 17, selected, 16777141);
      } else {
         Object args[] = {new Integer(i + 1), formatTime(midlet.slotTimes[i])};
         pixelY = drawMenuItem(graphics, formatString(getString(20), args), centerX, y, selected, 16777141);
      }
      return pixelY;
   }

   public final int drawFormattedItem(Graphics graphics, int i, int value, int x, int y, boolean flag)
   {
      Object args[] = {new Integer(value)};
      return drawMenuItem(graphics, formatString(getString(i), args), x, y, flag, 16777141);
   }

   /**
    * The title is drawn twice, 1 px apart, as a shadow and wrapped within 15..screenWidth-15 px;
    * it returns the y below it.
    */
   public final int drawTitle(Graphics graphics, int i)
   {
      graphics.setFont(mediumBoldFont);
      graphics.setColor(-16777216);
      drawWrappedTextWidth(graphics, getString(i), 15, 3, 17, screenWidth - 15);
      graphics.setColor(16777141);
      int y = drawWrappedTextWidth(graphics, getString(i), 15, 2, 17, screenWidth - 15);
      graphics.setColor(16560658);
      return y;
   }

   /**
    * Gives h:mm:ss with no leading zero on hours. 3725000 ms is 3725 s, 62 min, so the result is
    * "1:02:05".
    */
   public static final String formatTime(int i)
   {
      int seconds = i / 1000;
      int minutes = seconds / 60;
      int hours = minutes / 60;
      int r_seconds = seconds % 60;
      int r_minutes = minutes % 60;
      return (new StringBuffer()).append(String.valueOf(hours)).append(r_minutes < 10 ? ":0" : ":").append(String.valueOf(r_minutes)).append(r_seconds < 10 ? ":0" : ":").append(String.valueOf(r_seconds)).toString();
   }

   /**
    * Steps down while above j, else jumps to k; (0, 0, 3) returns 3.
    */
   public final int decrementWrap(int i, int j, int k)
   {
      if(i > j) {
         i --;
         return i;
      }
      return k;
   }

   /**
    * Steps up while below j, else jumps to k; (2, 2, 0) returns 0.
    */
   public final int incrementWrap(int i, int j, int k)
   {
      if(i < j) {
         i ++;
         return i;
      }
      return k;
   }

   // Replaces "%n" (single digit n) with args[n].
   public static final String formatString(String s, Object args[])
   {
      boolean flag = false;
      int j = 0;
      StringBuffer sb = new StringBuffer(s.length());
      final char content[] = new char[s.length()];
      s.getChars(0, s.length(), content, 0);
      for(int i = 0; i < content.length; i ++) {
         char c = content[i];
         // Only one digit is read, so "%12" gives args[1] followed by '2'. A '%' without a digit
         // after it is copied as is, and a digit past the end of args throws
         // ArrayIndexOutOfBoundsException.
         if(c == '%' && i + 1 < content.length && (flag = Character.isDigit(content[i + 1]))) {
            j = Character.digit(content[i + 1], 10);
         }
         if(flag) {
            flag = false;
            sb.append(args[j]);
            i ++;
         } else {
            sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * Wraps at spaces and returns the y below the last line. With anchor bit 1 each line is centred
    * at centerX within screenWidth - 34 px, else it runs from x to screenWidth - 17. A word that
    * crosses the limit goes to the next line; when it is too long and contains '.' or '/', the
    * break falls at the last such character. The first word of each line is always placed, even
    * when too wide.
    */
   public final int drawWrappedText(Graphics graphics, String s, int x, int y, int align)
   {
      Font font = graphics.getFont();
      int height = font.getHeight();
      final char content[] = new char[s.length()];
      s.getChars(0, s.length(), content, 0);
      int x0;
      int x1;
      if((align & 1) > 0) {
         x = 0;
         x0 = 0;
         x1 = screenWidth - 34;
      } else {
         x0 = x;
         x1 = screenWidth - 17;
      }

      int startPos = 0;
      int i = 0;
      boolean handledNewline = false;
      do {
         int sum = 0;
         boolean finalSegment = false;
         boolean exceeded = false;
         int lastDelim = -1;
         int scanEnd = i;
         while(true) {
            if(i >= content.length) {
               finalSegment = true;
               break;
            }
            char nextChar;
            if((nextChar = content[i]) == '.' || nextChar == '/') {
               lastDelim = i;
            }
            if(nextChar == ' ') {
               sum += font.charWidth(nextChar);
               i++;
               if(x0 + sum > x1 && !handledNewline) {
                  exceeded = true;
               } else {
                  handledNewline = true;
               }
               break;
            }
            final int charW = font.charWidth(nextChar);
            if(x0 + sum + charW > x1 && !handledNewline) {
               exceeded = true;
               break;
            }
            sum += charW;
            i++;
         }

         if(x0 + sum <= x1 && !finalSegment && !exceeded) {
            x0 += sum;
         } else {
            if(x0 + sum > x1) {
               if(!exceeded) {
                  i = scanEnd;
               } else if(lastDelim > 0) {
                  i = lastDelim;
               }
            } else if(exceeded && lastDelim > 0) {
               i = lastDelim;
            }

            if(i - startPos > 0) {
               if((align & 1) > 0) {
                  if(i - startPos > 0) {
                     graphics.drawChars(content, startPos, i - startPos, centerX, y, align);
                  }
               } else if(i - startPos > 0) {
                  graphics.drawChars(content, startPos, i - startPos, x, y, align);
               }
            }
            y += height;
            x0 = x;
            handledNewline = false;
            startPos = i;
         }
      } while(i < content.length);

      return y;
   }

   /**
    * Wraps at spaces within maxWidth; a word that does not fit starts the next line unless it is
    * the first word. Centred lines are anchored at (maxWidth + x) / 2.
    */
   public final int drawWrappedTextWidth(Graphics graphics, String s, int x, int y, int align, int maxWidth)
   {
      Font font = graphics.getFont();
      int height = font.getHeight();
      final char content[] = new char[s.length()];
      s.getChars(0, s.length(), content, 0);
      int x0 = x;
      int startPos = 0;
      int i = 0;
      do {
         int sum = 0;
         int nextPos = i;
         for(; i < content.length; i++) {
            char nextChar;
            if((nextChar = content[i]) == ' ') {
               sum += font.charWidth(nextChar);
               i ++;
               break;
            }
            sum += font.charWidth(nextChar);
         }
         if(x0 + sum <= maxWidth && i != content.length) {
            x0 += sum;
         } else {
            if(x0 + sum > maxWidth && nextPos != startPos) {
               i = nextPos;
            }
            if((align & 1) > 0) {
               graphics.drawChars(content, startPos, i - startPos, maxWidth + x >> 1, y, align);
            } else {
               graphics.drawChars(content, startPos, i - startPos, x, y, align);
            }
            y += height;
            x0 = x;
            startPos = i;
         }
      } while(i < content.length);
      return y;
   }

   /**
    * Modes 4, 6 and 11 list save slots, so the records are loaded again before those screens draw.
    */
   public final void setMenuMode(int i)
   {
      resetKeys();
      this.menuMode = i;
      menuIndex = 0;
      if(i == 4 || i == 6 || i == 11) {
         midlet.loadRecords();
      }
   }

   /**
    * Three nested outlines 1 px apart over the background fill.
    */
   public final void drawFrame(Graphics graphics)
   {
      fillBackground(graphics);
      final int w = screenWidth - 10;
      final int h = screenHeight - 18;
      graphics.setColor(6498059);
      graphics.drawRect(5, 9, w, h);
      graphics.setColor(8860940);
      graphics.drawRect(6, 10, w - 2, h - 2);
      graphics.setColor(6498059);
      graphics.drawRect(7, 11, w - 4, h - 4);
      resetClip(graphics);
   }

   /**
    * Keys are cleared once read, so a held key acts once until pressed again.
    */
   public final void handleMenuKey()
   {
      int key;
      if((key = pendingKey) != 0) {
         resetKeys();
         switch(menuMode) {
         case 1:
            handleMainMenuKey(key);
            return;
         case 2:
            handleOptionsKey(key);
            return;
         case 4:
            handleLoadMenuKey(key);
            return;
         case 5:
         case 8:
            handleTextScrollKey(key);
            return;
         case 6:
            handleDeleteSlotKey(key);
            return;
         case 7:
            handleDeleteConfirmKey(key);
            return;
         case 9:
            handleMenuExitKey(key);
            return;
         case 11:
            handleNewGameSlotKey(key);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Returns true only for confirm (8 or 31); key 30 switches to menu mode l and moves no cursor.
    */
   public final boolean handleMenuNavigation(int i, int j, int k, int l)
   {
      boolean flag = false;
      if(i == 1) {
         menuIndex = decrementWrap(menuIndex, j, k);
      } else if(i == 6) {
         menuIndex = incrementWrap(menuIndex, k, j);
      } else if(i == 30) {
         setMenuMode(l);
      } else if(i == 8 || i == 31) {
         flag = true;
      }
      return flag;
   }

   public final void handleMainMenuKey(int i)
   {
      if(handleMenuNavigation(i, 0, 5, 9)) {
         if(menuIndex == 0) {
            setMenuMode(11);
            return;
         }
         if(menuIndex == 1) {
            setMenuMode(4);
            return;
         }
         if(menuIndex == 2) {
            setMenuMode(2);
            return;
         }
         if(menuIndex == 3) {
            setMenuMode(5);
            byte fc[] = new byte[13];
            int k = 0;
            while(k < 13) {
               fc[k ++] = -126;
            }
            fc[0] |= 0x41;
            fc[11] |= 0x41;
            int h = screenHeight - 18 - 13;
            layoutText(helpTextIds, fc, 9, 18, screenWidth - 18 - 4, h, 60, 16560658, 16777141);
            return;
         }
         if(menuIndex == 4) {
            setMenuMode(8);
            // About lines use format -124: centred, small plain font with shadow, up to three
            // lines per entry.
            byte fc[] = new byte[aboutTextIds.length];
            int k = 0;
            while(k < aboutTextIds.length) {
               fc[k ++] = -124;
            }
            int h = screenHeight - 18 - 13;
            layoutText(aboutTextIds, fc, 9, 18, screenWidth - 18 - 4, h, aboutTextIds.length * 3, 16560658, 16777141);
            return;
         }
         if(menuIndex == 5) {
            setMenuMode(9);
         }
      }
   }

   /**
    * Empty slots do nothing; a used slot is loaded behind the loading screen by
    * processPendingState.
    */
   public final void handleLoadMenuKey(int i)
   {
      if(handleMenuNavigation(i, 0, 2, 1)) {
         if(midlet.slotTypes[menuIndex] == 0) {
            return;
         }
         nextState = 113;
         state = 111;
      }
   }

   /**
    * Index 0 toggles sound and plays the music when switched on; index 1 opens the delete-slot
    * menu.
    */
   public final void handleOptionsKey(int i)
   {
      if(handleMenuNavigation(i, 0, 1, 1)) {
         switch(menuIndex) {
         case 0:
            midlet.setSoundOn(!midlet.isSoundOn());
            if(midlet.isSoundOn()) {
               midlet.playSound(0, new Integer(0));
               return;
            }
            break;
         case 1:
            setMenuMode(6);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Keys 8 and 30 both close the text and return to the main menu, freeing its lines.
    */
   public final void handleTextScrollKey(int i)
   {
      if(i == 1) {
         scrollText(true);
      }
      if(i == 6) {
         scrollText(false);
      }
      if(i == 8 || i == 30) {
         clearText();
         setMenuMode(1);
      }
   }

   /**
    * Index 1 stops sound and exits the app; index 0 returns to the main menu.
    */
   public final void handleMenuExitKey(int i)
   {
      if(handleMenuNavigation(i, 0, 1, 1)) {
         if(menuIndex == 0) {
            setMenuMode(1);
            return;
         }
         if(menuIndex == 1) {
            midlet.stopSound();
            midlet.exit();
         }
      }
   }

   /**
    * Mode 7 confirms both deleting a slot and overwriting one for a new game; confirmingOverwrite
    * tells them apart. Index 1 confirms.
    */
   public final void handleDeleteConfirmKey(int i)
   {
      if(handleMenuNavigation(i, 0, 1, 6)) {
         if(menuIndex == 0) {
            if(confirmingOverwrite) {
               setMenuMode(11);
               return;
            }
            setMenuMode(6);
            return;
         }
         if(menuIndex == 1) {
            if(confirmingOverwrite) {
               selectedSlot = selectedItem;
               selectedItem = -1;
               startNewGame();
               return;
            }
            midlet.clearSlot(selectedItem);
            selectedItem = -1;
            setMenuMode(6);
         }
      } else if(i == 30) {
         if(confirmingOverwrite) {
            setMenuMode(11);
            return;
         }
         setMenuMode(6);
      }
   }

   /**
    * Empty slots cannot be picked; a used slot goes to mode 7 as a delete, not an overwrite.
    */
   public final void handleDeleteSlotKey(int i)
   {
      if(handleMenuNavigation(i, 0, 2, 2)) {
         if(midlet.slotTypes[menuIndex] == 0) {
            return;
         }
         selectedItem = menuIndex;
         confirmingOverwrite = false;
         setMenuMode(7);
      }
   }

   /**
    * An empty slot starts at once; an occupied one asks first (mode 7 with confirmingOverwrite).
    */
   public final void handleNewGameSlotKey(int i)
   {
      if(handleMenuNavigation(i, 0, 2, 1)) {
         if(midlet.slotTypes[menuIndex] == 0) {
            selectedSlot = menuIndex;
            startNewGame();
            return;
         }
         selectedItem = menuIndex;
         confirmingOverwrite = true;
         setMenuMode(7);
      }
   }

   /**
    * Mode 10 only clears the screen; any mode not listed draws nothing.
    */
   public final void paintMenu(Graphics graphics)
   {
      switch(menuMode) {
      case 1:
         drawMainMenu(graphics);
         return;
      case 2:
         drawOptionsMenu(graphics);
         return;
      case 4:
         drawLoadMenu(graphics);
         return;
      case 5:
         drawHelp(graphics);
         return;
      case 6:
         drawDeleteSlotMenu(graphics);
         return;
      case 7:
         drawDeleteConfirm(graphics);
         return;
      case 8:
         drawAbout(graphics);
         return;
      case 9:
         drawMenuExitConfirm(graphics);
         return;
      case 10:
         fillBlack(graphics);
         return;
      case 11:
         drawNewGameSlotMenu(graphics);
         break;
      default:
         break;
      }
   }

   /**
    * Items use anchor 17, so drawWrappedText centres them at centerX whatever x is.
    */
   public final void drawMainMenu(Graphics g)
   {
      drawFrame(g);
      g.drawImage(titleImage, centerX, 0, 17);
      g.setFont(smallFont);
      final int x = scrollX + 30 + 15;
      int y = 2 + drawMenuItem(g, getString(1), x, 27, menuIndex == 0, 1175023);
      y = 2 + drawMenuItem(g, getString(2), x, y, menuIndex == 1, 1175023);
      y = 2 + drawMenuItem(g, getString(3), x, y, menuIndex == 2, 1175023);
      y = 2 + drawMenuItem(g, getString(4), x, y, menuIndex == 3, 1175023);
      y = 2 + drawMenuItem(g, getString(5), x, y, menuIndex == 4, 1175023);
      drawMenuItem(g, getString(6), x, y, menuIndex == 5, 1175023);
      drawSoftKey(g, 7, true);
   }

   public final void drawLoadMenu(Graphics g)
   {
      drawSaveSlotItem(g, 2, 2 + drawSaveSlotItem(g, 1, 2 + drawSaveSlotItem(g, 0, drawMenuFrame(g, 2), menuIndex == 0), menuIndex == 1), menuIndex == 2);
      drawSoftKeys(g, 7, 8);
   }

   public final void drawAbout(Graphics graphics)
   {
      if(super.paintReady) {
         drawMenuFrame(graphics, 5);
         drawTextBox(graphics);
         graphics.setFont(smallFont);
         drawSoftKeys(graphics, -1, 8);
      }
   }

   /**
    * Returns the y below the title plus one small-font line; index -1 leaves the title out.
    */
   public final int drawMenuFrame(Graphics g, int titleIndex)
   {
      int titleHeight = 0;
      drawFrame(g);
      if(titleIndex != -1)  {
         titleHeight = drawTitle(g, titleIndex);
      }
      g.setFont(smallFont);
      return titleHeight + smallFontHeight;
   }

   /**
    * The first item's text shows whether sound is on; the second leads to the delete-slot menu.
    */
   public final void drawOptionsMenu(Graphics g)
   {
      int menuTop = drawMenuFrame(g, 15);
      String title = midlet.isSoundOn() ? getString(16) : getString(17);
      int yPos = 2 + drawMenuItem(g, title, centerX, menuTop, menuIndex == 0, 1175023);
      drawMenuItem(g, getString(21), centerX, yPos, menuIndex == 1, 1175023);
      drawSoftKeys(g, 7, 8);
   }

   // Format bit 8 selects the medium font size, bit 1 the bold style.
   public final Font fontForFormat(byte format)
   {
      if((format & 8) == 0) {
         if((format & 1) == 0) {
            return smallFont;
         }
         return smallBoldFont;
      }
      if((format & 1) == 0) {
         return mediumFont;
      }
      return mediumBoldFont;
   }

   // Splits the listed strings into lines for the scrolling text box.
   // Id -1 is an empty line, -2 the version string, -3 the next menu label.
   public final void layoutText(int ids[], byte formats[], int x, int y, int w, int h, int capacity, int c1, int c2)
   {
      // capacity must be at least the number of wrapped lines plus one, the empty line added at
      // the end.
      textLines = new String[capacity];
      lineFormats = new byte[capacity];
      textBoxX = x;
      textBoxY = y;
      textBoxWidth = w;
      textBoxHeight = h;
      textColor = c1;
      textHighlightColor = c2;
      int labelIndex = 0;
      resetKeys();
      int j = 0;
      String s = "";
      for(int i = 0; i < ids.length; i++) {
         byte format = formats[i];
         Font font = fontForFormat(format);
         int id;
         if((id = ids[i]) >= 0) {
            s = getString(ids[i]);
         } else if(id == -1) {
            textLines[j] = "";
            lineFormats[j ++] = format;
            s = "";
         } else if(id == -2) {
            int ml;
            String str;
            // The version replaces the text from "??" onward, only when "??" is not at index 0 and
            // the app property exists.
            if((ml = (s = getString(61)).indexOf("??")) > 0
                  && (str = midlet.getAppProperty("MIDlet-Version")) != null) {
               s = (new StringBuffer()).append(s.substring(0, ml)).append(str).toString();
            }
         } else if(id == -3) {
            s = menuLabels[labelIndex ++];
         }
         int length = s.length();
         int lineStart = 0;
         int scan = 0;
         while(lineStart < length) {
            // Adds character widths while the width stays at most w - 6, so scan ends one
            // character past the limit.
            for(int width = 0; scan < length && width <= w - 2 - 4; width += font.charWidth(s.charAt(scan)), scan++) {
            }
            int lineEnd;
            // A line breaks at the last space at or before scan, and the space stays on the line.
            // A long run with no space after lineStart is cut at scan - 1, and text with no space
            // at all is cut at scan.
            if(scan == length) {
               lineEnd = length - 1;
            } else if((lineEnd = s.lastIndexOf(' ', scan)) == -1) {
               lineEnd = Math.min(scan, length - 1);
            } else if(lineEnd < lineStart) {
               lineEnd = scan - 1;
            }
            textLines[j] = s.substring(lineStart, lineEnd + 1);
            lineFormats[j ++] = format;
            scan = lineStart = lineEnd + 1;
         }
      }
      textLines[j ++] = "";
      lineCount = j;
      textScroll = 0;
      textAtEnd = false;
   }

   public final void clearText()
   {
      textLines = null;
      lineFormats = null;
      menuLabels = null;
   }

   /**
    * Scrolling down stops once drawTextBox has reached the last line (textAtEnd) or the last line
    * is at the top.
    */
   public final void scrollText(boolean isUp)
   {
      if(isUp) {
         if(textScroll > 0) {
            textScroll --;
            resetKeys();
         }
      } else if(textScroll < lineCount - 1 && !textAtEnd) {
         textScroll ++;
         resetKeys();
      }
   }

   /**
    * Draws lines from textScroll until the box is full. Format bit 2 anchors left (TOP|LEFT), else
    * centre; 0x80 adds a shadow and 0x40 uses the highlight colour. The scrollbar shows only when
    * the text does not fit, with a thumb from textScroll to j scaled to the box: 20 lines, scroll
    * 5 and j 15 in a 100 px box give a thumb from 25 to 75 px.
    */
   public final void drawTextBox(Graphics graphics)
   {
      graphics.setClip(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
      int y = textBoxY;
      int j = textScroll;
      Font font;
      for(; j < lineCount && y < textBoxY + textBoxHeight; y += font.getHeight(), j++) {
         byte format = lineFormats[j];
         int anchor = 0x10 | ((format & 2) != 0 ? 4 : 1);
         font = fontForFormat(format);
         graphics.setFont(font);
         int sx = textBoxX + ((format & 2) != 0 ? 0 : (textBoxWidth - 4) / 2) + 2;
         if((format & 0x80) != 0) {
            graphics.setColor(-16777216);
            graphics.drawString(textLines[j], sx + 1, y + 1, anchor);
         }
         graphics.setColor((lineFormats[j] & 0x40) != 0 ? textHighlightColor : textColor);
         graphics.drawString(textLines[j], sx, y, anchor);
      }

      if(j == lineCount) {
         textAtEnd = true;
      } else {
         textAtEnd = false;
      }
      resetClip(graphics);
      if(!textAtEnd || textScroll != 0) {
         graphics.setColor(textColor);
         graphics.drawRect(textBoxX + textBoxWidth, textBoxY, 4, textBoxHeight);
         final int sy = textBoxY + textScroll * textBoxHeight / lineCount;
         final int ey = textBoxY + j * textBoxHeight / lineCount;
         graphics.fillRect(textBoxX + textBoxWidth + 1, sy, 3, ey - sy);
      }
   }

   public final void drawHelp(Graphics graphics)
   {
      if(super.paintReady) {
         drawMenuFrame(graphics, 4);
         drawTextBox(graphics);
         graphics.setFont(smallFont);
         drawSoftKeys(graphics, -1, 8);
      }
   }

   public final void drawMenuExitConfirm(Graphics g)
   {
      int y = drawMenuFrame(g, 23);
      y = 2 + drawMenuItem(g, getString(11), centerX, y, menuIndex == 0, 1175023);
      drawMenuItem(g, getString(10), centerX, y, menuIndex == 1, 1175023);
      drawSoftKeys(g, 7, 8);
   }

   public final void drawDeleteSlotMenu(Graphics g)
   {
      drawSaveSlotItem(g, 2, 2 + drawSaveSlotItem(g, 1, 2 + drawSaveSlotItem(g, 0, drawMenuFrame(g, 21), menuIndex == 0), menuIndex == 1), menuIndex == 2);
      drawSoftKeys(g, 7, 8);
   }

   public final void drawDeleteConfirm(Graphics g)
   {
      int y = drawMenuFrame(g, 22);
      y = 2 + drawMenuItem(g, getString(11), centerX, y, menuIndex == 0, 1175023);
      drawMenuItem(g, getString(10), centerX, y, menuIndex == 1, 1175023);
      drawSoftKeys(g, 7, 8);
   }

   public final void drawNewGameSlotMenu(Graphics g)
   {
      drawSaveSlotItem(g, 2, 2 + drawSaveSlotItem(g, 1, 2 + drawSaveSlotItem(g, 0, drawMenuFrame(g, 161), menuIndex == 0), menuIndex == 1), menuIndex == 2);
      drawSoftKeys(g, 7, 8);
   }

   /**
    * Presets nextState 112 so the next loading screen starts a new game unless changed.
    */
   public final void showTitleMenu(boolean flag) {
      state = 105;
      if(flag) {
         midlet.playSound(0, new Integer(0));
      }
      menuIndex = 0;
      resetKeys();
      nextState = 112;
   }

   /**
    * Starts a new game through the loading screen: processPendingState then calls newGame(1).
    */
   public final void startNewGame() {
      menuIndex = 0;
      elapsedTime = 0;
      midlet.stopSound();
      nextState = 112;
      state = 111;
   }

   /**
    * levelTiles holds three 576-byte blocks: section 0 reads block 0, the last section block 1 and
    * any middle section block 2. Tile (x, y) is at x * 12 + y in its block, and cells off the map
    * return -1. In a three-section world, section 1 reads from offset 1152.
    */
   public final int tileAt(int x, int y) {
      if(x >= 0 && x < 48 && y >= 0 && y < 12) {
         int set = 0;
         if(currentLevel != 0) {
            if(currentLevel == levelSectionCount - 1) {
               set = 1;
            } else {
               set = 2;
            }
         }
         return levelTiles[set * 48 * 12 + x * 12 + y];
      }
      return -1;
   }

   /**
    * The tile set is bit (i - 1) of tileSetMask, which also picks pack /RP3 or /RP4. Tile frames
    * and map bytes come from that pack, stored as value - 32, then enemy frames from /RP2. World
    * 11 loads only enemySprites[3].
    */
   public final void loadWorld(int i)
   {
      enabledMask = 255;
      leverMaskA = -1;
      leverMaskB = -1;
      levelSectionCount = levelCounts[i - 1];
      tileSetId = tileSetMask >> i - 1 & 1;
      startLevel = 0;
      tileSprites = null;
      tileSet = -1;
      int i1 = 0;
      while(i1 < 4) {
         enemySprites[i1 ++] = null;
      }

      System.gc();
      openPack(new StringBuffer().append("/RP").append(3 + tileSetId).toString());
      loadTileSet();

      byte mapData[] = loadData(worldMapIds[i - 1]);
      for(int j = 0; j < levelSectionCount * 48 * 12; j++) {
         levelTiles[j] = (byte)(mapData[j] - 32);
      }

      openPack("/RP2");
      // World 11 uses only enemySprites[3]; every other world uses entries 0..2.
      if(i != 11) {
         enemySprites[2] = loadFrames(2);
         enemySprites[0] = loadFrames(0);
         enemySprites[1] = loadFrames(3);
      } else {
         enemySprites[3] = loadFrames(1);
      }
      openPack(null);
   }

   // Builds the drawable tile grid of a section and places its crates, actors, gates and levers.
   public final void loadSection(int i, boolean flag)
   {
      int iTile = 0;
      int actorSlot = 0;
      currentLevel = i;
      // Updates bit 0 of enabledMask from this section's saved lever state before any gate is
      // placed.
      updateSwitchMask(worldIndex, i);
      for(int i1 = 49; i1 >= 0; i1 --) {
         crateKind[i1] = -1;
      }
      for(int i1 = maxActors - 1; i1 >= 0; i1--) {
         actors[i1].type = -1;
         actors[i1].flying = false;
      }
      for(int i1 = 11; i1 >= 0; i1--) {
         itemKind[i1] = -1;
      }
      for(int i1 = 2; i1 >= 0; i1--) {
         gateBits[i1] = 0;
         leverTileX[i1] = -1;
      }

      projectileActive = false;
      specialTileX = -1;
      specialTileY = -1;
      worldLoaded = true;
      boolean flag4 = false;
      boolean flag5 = false;
      boolean flag6 = false;
      // Columns run 47 down to 0 and rows 11 down to 0, so a cell's right neighbour is already
      // built when tiles copy tileGrid[(i0 + 1) * 12 + i1]. A flag set at a cell acts on the next
      // one visited, the cell above (k1 - 1), and writes k1 + 1, the flagged cell, with a graphic
      // taken from the tile above it.
      for(int i0 = 47; i0 >= 0; i0--) {
         for(int i1 = 11; i1 >= 0; i1--) {
            int k1 = i0 * 12 + i1;
            int iTile1 = tileAt(i0, i1);
            if(flag4) {
               tileGrid[k1 + 1] = (byte)iTile1;
            } else if(flag5) {
               if((iTile1 & 1) == 0 && iTile1 < 12)
                  tileGrid[k1 + 1] = (byte)(iTile1 + 1);
               else
                  tileGrid[k1 + 1] = (byte)iTile1;
            }
            // flag6 applies to crate tiles: when the cell under the crate is solid (graphic 25 or
            // more), the crate cell takes the first non-crate tile above, made odd. Otherwise only
            // a crate above is skipped up to a non-crate tile.
            if(flag6) {
               int k2 = iTile1;
               if(tileGrid[k1 + 2] >= 25) {
                  int k3 = 1;
                  while(k2 >= 59 && k2 <= 67) {
                     k2 = tileAt(i0, i1 - k3);
                     k3++;
                  }
                  if((k2 & 1) == 0)
                     tileGrid[k1 + 1] = (byte)(k2 + 1);
                  else
                     tileGrid[k1 + 1] = (byte)k2;
               } else if(k2 >= 59 && k2 <= 67) {
                  int k3 = 1;
                  while(k2 >= 59 && k2 <= 67) {
                     k2 = tileAt(i0, i1 - k3);
                     k3++;
                  }
                  tileGrid[k1 + 1] = (byte)k2;
               }
            }
            flag4 = false;
            flag5 = false;
            flag6 = false;
            // iTile numbers crates in scan order and is the index placeCrate uses for the
            // crateBits bits. Tiles 62..64 place two crates and use two indices.
            if(iTile1 >= 59 && iTile1 <= 67) {
               flag4 = true;
               flag6 = true;
               switch(iTile1) {
               case 59:
                  placeCrate(i0, i1, 0, 0, iTile); break;
               case 60:
                  placeCrate(i0, i1, 2, 0, iTile); break;
               case 61:
                  placeCrate(i0, i1, 1, 0, iTile); break;
               case 62:
                  placeCrate(i0, i1, 0, 0, iTile++); placeCrate(i0, i1, 0, 1, iTile); break;
               case 63:
                  placeCrate(i0, i1, 0, 0, iTile++); placeCrate(i0, i1, 2, 1, iTile); break;
               case 64:
                  placeCrate(i0, i1, 0, 0, iTile++); placeCrate(i0, i1, 1, 1, iTile); break;
               case 65:
                  placeCrate(i0, i1, 0, 2, iTile); break;
               case 66:
                  placeCrate(i0, i1, 2, 2, iTile); break;
               case 67:
                  placeCrate(i0, i1, 1, 2, iTile); break;
               default:
                  break;
               }
               iTile ++;
            } else if(iTile1 == 85 || iTile1 == 86 || iTile1 == 87)
               tileGrid[k1] = 1;
            else if(iTile1 >= 108 && iTile1 <= 127)
               flag5 = true;
            else if(iTile1 == -116 || iTile1 == -115 || iTile1 == -114) {
               specialTileX = i0;
               specialTileY = i1;
               specialTileKind = iTile1 + 116;
               if(iTile1 == -116)
                  tileGrid[k1] = tileGrid[(i0 + 1) * 12 + i1];
               else
                  flag5 = true;
            } else if(iTile1 == 83)
               flag5 = true;
            else if(iTile1 == 84)
               tileGrid[k1] = tileGrid[(i0 + 1) * 12 + i1];
            else if(iTile1 == 44)
               tileGrid[k1] = 29;
            else if(iTile1 == 45)
               tileGrid[k1] = 30;
            else if(iTile1 == 46)
               tileGrid[k1] = 31;
            else if(iTile1 == 47)
               tileGrid[k1] = 32;
            else if(iTile1 == 68)
               tileGrid[k1] = 32;
            else if(iTile1 == 69)
               tileGrid[k1] = 28;
            else if(iTile1 == 70)
               tileGrid[k1] = 26;
            else if(iTile1 == 71)
               tileGrid[k1] = 27;
            else if(iTile1 == 72)
               tileGrid[k1] = 25;
            else if(iTile1 == 73)
               tileGrid[k1] = 30;
            else if(iTile1 == 74)
               tileGrid[k1] = 31;
            else if(iTile1 >= -113 && iTile1 <= -93)
               tileGrid[k1] = tileSpriteMapA[iTile1 + 113];
            else if(iTile1 >= -86 && iTile1 <= -70)
               tileGrid[k1] = tileSpriteMapB[iTile1 + 86];
            else if(iTile1 >= -66 && iTile1 <= -61) {
               tileGrid[k1] = tileSpriteMapC[iTile1 + 66];
               switch(iTile1) {
               case -66:
               case -65:
                  placeCrate(i0, i1, 0, 0, iTile); break;
               case -64:
               case -63:
                  placeCrate(i0, i1, 1, 0, iTile); break;
               case -62:
               case -61:
                  placeCrate(i0, i1, 2, 0, iTile); break;
               default:
                  break;
               }
               iTile ++;
            } else if(iTile1 >= 48 && iTile1 <= 49) {
               // Start tile and camera are set only on a fresh world load; respawns keep the last
               // checkpoint. The camera leaves one column of room on the left and starts scrolling
               // once the row is below 5: a start at (4, 8) gives scroll (-90, -60).
               if(flag) {
                  startIndex = i;
                  startTileX = i0;
                  startTileY = i1 + 1;
                  if(i0 < 1)
                     startScrollX = 0;
                  else
                     startScrollX = -30 * (i0 - 1);
                  if(i1 < 6)
                     startScrollY = 0;
                  else
                     startScrollY = -20 * (i1 - 5);
               }
               if(iTile1 == 48)
                  flag5 = true;
               else
                  tileGrid[k1] = tileGrid[(i0 + 1) * 12 + i1];
            } else if(iTile1 >= 50 && iTile1 <= 51) {
               if(iTile1 == 50)
                  flag5 = true;
               else
                  tileGrid[k1] = tileGrid[(i0 + 1) * 12 + i1];
            } else if(iTile1 == 82)
               flag4 = true;
            else if(iTile1 >= -120 && iTile1 <= -117) {
               portalTileX[iTile1 + 120] = (byte)i0;
               portalTileY[iTile1 + 120] = (byte)i1;
               tileGrid[k1] = 11;
            } else if(iTile1 >= -128 && iTile1 <= -121) {
               if(iTile1 % 2 == 0)
                  flag5 = true;
               else
                  tileGrid[k1] = tileGrid[(i0 + 1) * 12 + i1];
               // Actor spawn tiles take their kind from spawnKinds and their fixed slot from the
               // order found, which also picks their bit in actorBits.
               spawnActor(i0, i1 + 1, spawnKinds[iTile1 + 128], actorSlot++);
            } else if(iTile1 >= 75 && iTile1 <= 81) {
               tileGrid[k1] = tileGrid[(i0 + 1) * 12 + i1];
               addGate((byte)i0, (byte)i1, iTile1);
            } else if(iTile1 >= 52 && iTile1 <= 58) {
               flag5 = true;
               addLever((byte)i0, (byte)i1);
            } else if(iTile1 >= 88 && iTile1 <= 107)
               flag5 = true;
            else if(iTile1 > 40)
               flag4 = true;
            else
               tileGrid[k1] = (byte)iTile1;
         }
      }

      // Solid rows are rebuilt from the finished grid, so collision and drawing agree for the new
      // section.
      buildSolidRows();
   }

   /**
    * Sets bit y of a column's int for every graphic 25..40; a column solid at rows 10 and 11 gets
    * 0xC00.
    */
   public final void buildSolidRows()
   {
      for(int i1 = 47; i1 >= 0; i1--) {
         rowSolidBits[i1] = 0;
         for(int i2 = 0; i2 < 12; i2++) {
            byte tile;
            if((tile = tileGrid[i1 * 12 + i2]) >= 25 && tile <= 32 || tile >= 29 && tile <= 40)
               rowSolidBits[i1] |= 1 << i2;
         }
      }
   }

   /**
    * Draws only the tiles in view and clips each to the area below the HUD. Graphics above 40 and
    * the two hidden ranges of the tile set are filled black. Others shift down past those ranges
    * before lookup: in tile set 0, raw 6 becomes 5 and raw 36 becomes 32. Table value -1 or -2 is
    * a plain colour fill instead of a sprite.
    */
   public final void drawTiles(Graphics graphics)
   {
      final int cameraX = scrollX;
      final int cameraY = scrollY;
      int firstCol = -cameraX / 30;
      int originRow = -cameraY / 20;
      int worldX = firstCol * 30 + cameraX;
      int worldY = originRow * 20 + cameraY;
      int drawX = worldX;
      int drawY = worldY;
      int maxCols = firstCol + ((screenWidth + 30) / 30 + 1);
      int maxRows = originRow + ((screenHeight + 20) / 20 + 1);
      if(maxCols > 48)
         maxCols = 48;
      if(maxRows > 12)
         maxRows = 12;

      byte mappedIndices[];
      int shift;
      int hiddenStart;
      int hiddenEnd;
      int hiddenStart2;
      int hiddenEnd2;
      int fillColor;
      int fillColor2;
      if(tileSet == 0) {
         mappedIndices = tileDrawIdsA;
         shift = 1;
         hiddenStart = 5;
         hiddenEnd = 5;
         hiddenStart2 = 33;
         hiddenEnd2 = 35;
         fillColor = -24512;
         fillColor2 = -2068432;
      } else {
         mappedIndices = tileDrawIdsB;
         shift = 2;
         hiddenStart = 8;
         hiddenEnd = 9;
         hiddenStart2 = 27;
         hiddenEnd2 = 28;
         fillColor = -2060288;
         fillColor2 = -16644855;
      }
      for(int tileX = firstCol; tileX < maxCols; tileX++) {
         for(int tileY = originRow; tileY < maxRows; tileY++) {
            int rawTile;
            if((rawTile = tileGrid[tileX * 12 + tileY]) <= 40 && (rawTile < hiddenStart || rawTile > hiddenEnd)
                  && (rawTile < hiddenStart2 || rawTile > hiddenEnd2)) {
               int clipYDraw = drawY;
               int clipAdjust = 0;
               if(drawY < hudHeight) {
                  clipYDraw = hudHeight;
                  clipAdjust = hudHeight - drawY;
               }
               if(clipAdjust < 20 && clipAdjust >= 0) {
                  graphics.setClip(drawX, clipYDraw, 30, 20 - clipAdjust);
                  if(rawTile >= hiddenEnd) {
                     if(rawTile >= hiddenEnd2) {
                        rawTile -= 4;
                     } else {
                        rawTile -= shift;
                     }
                  }
                  byte spriteId;
                  if((spriteId = mappedIndices[rawTile]) >= 0) {
                     tileSprites[spriteId].draw(graphics, drawX, clipYDraw - clipAdjust, 0);
                  } else if(spriteId == -1) {
                     graphics.setColor(fillColor);
                     graphics.fillRect(drawX, drawY, 30, 20);
                  } else if(spriteId == -2) {
                     graphics.setColor(fillColor2);
                     graphics.fillRect(drawX, drawY, 30, 20);
                  }
               }
            } else {
               graphics.setColor(0);
               graphics.fillRect(drawX, drawY, 30, 20);
            }
            drawY += 20;
         }
         drawY = worldY;
         drawX += 30;
      }

      setClipRect(graphics, 0, hudHeight, screenWidth, screenHeight - hudHeight);

      drawX = worldX;
      drawY = worldY;
      // A second pass reads the raw section tiles and overlays hook points (82), ladders
      // (-113..-93) and trigger tiles (88..107), which flash an outline when animFrame is 6 or
      // more.
      for(int tileX = firstCol; tileX < maxCols; tileX ++) {
         for(int tileY = originRow; tileY < maxRows; tileY ++) {
            int rawTile;
            if((rawTile = tileAt(tileX, tileY)) == 82) {
               int iconTileY = drawY + (20 - iconHeight >> 1);
               sprites[14].draw(graphics, drawX + 15, iconTileY, 0);
            } else if(rawTile >= -113 && rawTile <= -93) {
               sprites[10].draw(graphics, drawX + 15, drawY, 0);
            } else if(rawTile >= 88 && rawTile <= 107) {
               int flashX = drawX + 15;
               int flashY = drawY;
               if(animFrame >= 6) {
                  graphics.setColor(-65536);
                  graphics.drawRect(flashX + sprites[18].x - 1, flashY + sprites[18].y - 1, sprites[18].width + 2, sprites[18].height + 2);
               }
               sprites[18].draw(graphics, flashX, flashY, 0);
            }
            drawY += 20;
         }
         drawY = worldY;
         drawX += 30;
      }
   }

   /**
    * A set gate bit blocks a gate's own cell and the cell above it (the gate is stored one row
    * higher); otherwise graphics 0..28 are open and anything off the map is blocked.
    */
   public final boolean isPassable(int tileX, int tileY) {
      if(tileX >= 0 && tileX < 48 && tileY >= 0 && tileY < 12) {
         byte worldTile = tileGrid[tileX * 12 + tileY];
         int tileAbove = tileAt(tileX, tileY);
         int tileBelow = tileAt(tileX, tileY + 1);
         if(tileAbove >= 75 && tileAbove <= 81 && (enabledMask & 1 << tileAbove - 75) != 0 || tileBelow >= 75 && tileBelow <= 81 && (enabledMask & 1 << tileBelow - 75) != 0) {
            return false;
         }
         if(worldTile >= 0 && worldTile <= 28) {
            return true;
         }
         return false;
      }
      return false;
   }

   public final int playerTileX()
   {
      return (playerXFixed >> 8) / 30;
   }

   /**
    * Restarts animation from its first frame, even when the same action is set again.
    */
   public final void setPlayerAction(int i) {
      playerAction = i;
      animCounter = 0;
      animStep = 0;
   }

   // Keeps the sub-row offset within one 20 px row (fixed point, 5120 = 20 << 8).
   public final void normalizeSubRow()
   {
      // One row is 5120 in 8.8 fixed point. subRowY -256 becomes 4864 one row up, and 5376 becomes
      // 256 one row down; row 0 is the top limit.
      if(subRowY < 0) {
         subRowY += 5120;
         playerRow--;
         if(playerRow < 0) {
            playerRow = 0;
            subRowY = 0;
         }
      } else if(subRowY >= 5120) {
         subRowY -= 5120;
         playerRow++;
      }
   }

   /**
    * Sets the walk speed of 6 px per step and the fall cap of 10 px per step, and makes room for
    * 23 actions of up to four frames each.
    */
   public final void initPlayer()
   {
      walkSpeed = 1536;
      jumping = false;
      motionState = -2;
      cooldownA = 0;
      attackStage = 0;
      edgeTouched = false;
      verticalVelocity = 0;
      horizontalVelocity = 0;
      facingRight = true;
      health = 12;
      maxFallSpeed = 2560;
      animData = new byte[92];
      animFrameCounts = new byte[23];
      animDurations = new byte[23];
      loadAnimations(1);
   }

   /**
    * Each action record is a frame count, a duration and then count frame bytes, copied to
    * animData[action * 4]; counts above 4 do not fit the four-byte buffer. An IOException ends the
    * reading and leaves later actions as they were.
    */
   public static final void loadAnimations(int resIndex) {
      final byte frames[] = new byte[4];
      try {
         final InputStream in = openStream(resIndex);
         for(int i = 0; i < 23; i++) {
            final byte count = (byte)in.read();
            final byte duration = (byte)in.read();
            animFrameCounts[i] = count;
            animDurations[i] = duration;
            try {
               in.read(frames, 0, count);
            } catch(IOException e) {
            }
            System.arraycopy(frames, 0, animData, i * 4, count);
         }
         in.close();
      } catch(IOException e) {
      }
   }

   public final int playerX() {
      return playerXFixed >> 8;
   }

   /**
    * The feet's y: row * 20 plus the pixel part of subRowY.
    */
   public final int playerY() {
      return playerRow * 20 + (subRowY >> 8);
   }

   /**
    * The player's edges are 4 px each side of x; these give the tile columns under them.
    */
   public final int playerRightTile() {
      return ((playerXFixed >> 8) + 4) / 30;
   }

   public final int playerLeftTile() {
      return ((playerXFixed >> 8) - 4) / 30;
   }

   /**
    * Returns the y of the nearest surface under the feet. Once more than threshold px into a row
    * it checks the row below, else the current one, under either edge. The result is capped by
    * crateTopY, so 260 means none. Row 5 with subRowY 0 and solid bit 5 returns 100.
    */
   public final int findNextStopY(boolean flag)
   {
      int stopY = 260;
      int threshold = 1;
      if(flag) {
         threshold = 8;
      }
      if(subRowY > threshold << 8) {
         if((rowSolidBits[playerRightTile()] & 1 << playerRow + 1) > 0 || (rowSolidBits[playerLeftTile()] & 1 << playerRow + 1) > 0) {
            stopY = (playerRow + 1) * 20;
         }
      } else if((rowSolidBits[playerRightTile()] & 1 << playerRow) > 0 || (rowSolidBits[playerLeftTile()] & 1 << playerRow) > 0) {
         stopY = playerRow * 20;
      }
      return min(stopY, crateTopY());
   }

   // Hook movement: 0 hook flying, 1 pulled to target, 2 hop up, 3 aim, 4 approach, 5 swing.
   public final void updateHook()
   {
      setPlayerAction(5);
      animMode = 2;
      animStep = 0;
      // State 0: gravity still acts while the hook flies. On reaching the target, or passing above
      // it, the hook pulls in ten steps; a grounded player first hops up with speed 600 (state 2).
      if(motionState == 0) {
         setPlayerAction(15);
         animMode = 2;
         animStep = 0;
         int stopY = findNextStopY(true);
         verticalVelocity -= 128;
         subRowY -= verticalVelocity;
         normalizeSubRow();
         if(playerY() >= stopY) {
            playerRow = stopY / 20;
            subRowY = stopY % 20;
         }
         hookX += hookVelX;
         hookY += hookVelY;
         if(hookY < targetFixedY || Math.abs(hookX - targetFixedX) < 1280 && Math.abs(hookY - targetFixedY) < 1280) {
            motionState = 3;
            if(!jumping) {
               verticalVelocity = 600;
               motionState = 2;
            }
            int dx = 6;
            if(!facingRight) {
               dx = -6;
            }
            final int x = (playerXFixed >> 8) + dx << 8;
            final int y = playerRow * 20 + (subRowY >> 8) + 2 << 8;
            hookVelX = (targetFixedX - x) / 10;
            hookVelY = (targetFixedY - y) / 10;
         }
         return;
      }
      if(motionState == 1) {
         playerXFixed += hookVelX;
         subRowY += hookVelY;
         normalizeSubRow();
         verticalVelocity = 0;
         if(playerY() << 8 < targetFixedY || Math.abs((playerX() << 8) - targetFixedX) < 1280 && Math.abs((playerY() << 8) - targetFixedY) < 1280) {
            setPlayerAction(3);
            motionState = -2;
            motionTimer = 0;
            showBanner = false;
            inputAction = 0;
            inputActionB = 0;
         }
         return;
      }
      if(motionState == 2) {
         setPlayerAction(15);
         animMode = 2;
         animStep = 0;
         verticalVelocity -= 128;
         subRowY -= verticalVelocity;
         normalizeSubRow();
         if(verticalVelocity < 0) {
            motionState = 3;
         }
         return;
      }
      // State 3 sets a straight approach at 1/16 of the gap per step when farther than sqrt(2925),
      // about 54 px (state 4); otherwise it goes straight to the swing (state 5).
      if(motionState == 3) {
         int dy = (targetFixedY >> 8) - playerY();
         int dx = (targetFixedX >> 8) - playerX();
         motionState = 5;
         horizontalVelocity = 0;
         verticalVelocity = 0;
         if(dx * dx + dy * dy > 2925) {
            horizontalVelocity = dx << 4;
            verticalVelocity = dy << 4;
            motionState = 4;
         }
         return;
      }
      if(motionState == 4) {
         int dy = (targetFixedY >> 8) - playerY();
         int dx = (targetFixedX >> 8) - playerX();
         if(dx * dx + dy * dy > 2925) {
            playerXFixed += horizontalVelocity;
            subRowY += verticalVelocity;
            normalizeSubRow();
         } else {
            motionState = 5;
            verticalVelocity = 0;
            horizontalVelocity = 0;
         }
         return;
      }
      // The swing takes one of six fixed (stepX, stepY) pairs by the rise/run slope to the target,
      // 8.8 scaled; beyond ±1945, or with run 0, it moves 2880 sideways. Once the slope is between
      // -150 and 0 the player is past the target and falls with motionState -1 for 15 steps.
      if(motionState == 5) {
         int stepX = 0;
         int stepY = 0;
         int rise = playerY() - (targetFixedY >> 8) + 2;
         int run;
         if(facingRight) {
            run = (targetFixedX >> 8) - (playerX() + 9);
         } else {
            run = playerX() - 9 - (targetFixedX >> 8);
         }
         int slope;
         if(run == 0) {
            slope = 2000;
         } else {
            slope = (rise << 8) / run;
         }
         if(slope >= -1945 && slope <= 1945) {
            if(slope > 616) {
               stepX = 2781;
               stepY = 447;
            } else if(slope > 333) {
               stepX = 2494;
               stepY = 864;
            } else if(slope > -10) {
               stepX = 2036;
               stepY = 1222;
            } else if(slope > -334) {
               stepX = 2036;
               stepY = -1222;
            } else if(slope > -617) {
               stepX = 2494;
               stepY = -864;
            } else if(slope > -1946) {
               stepX = 2781;
               stepY = -447;
            }
         } else {
            stepX = 2880;
            stepY = 0;
         }
         if(facingRight) {
            playerXFixed += stepX;
         } else {
            playerXFixed -= stepX;
         }
         subRowY += stepY;
         verticalVelocity = 447;
         normalizeSubRow();
         if(slope < 0 && slope > -150) {
            setPlayerAction(2);
            animMode = 0;
            jumping = true;
            motionState = -1;
            motionTimer = 15;
            inputAction = 0;
            inputActionB = 0;
         }
      }
   }

   /**
    * The projectile moves x first, ends on the ground or outside 0..1410 x 0..220 px, then rises
    * by its vertical speed, loses 256 per step, and ends on entering a blocked cell.
    */
   public final void updatePlayer()
   {
      if(projectileActive) {
         projectileX += projectileVelX;
         int k = projectileX >> 8;
         int i1 = projectileY >> 8;
         if(projectileX >= 0 && projectileY >= 0 && i1 <= 220 && k <= 1410) {
            if(i1 + 3 >= groundYAt(k, i1, 17)) {
               spawnEffect(k, i1, true);
               projectileActive = false;
            }
         } else {
            spawnEffect(k, i1, true);
            projectileActive = false;
         }
         projectileY -= projectileVelY;
         projectileVelY -= 256;
         if(!isPassable(k / 30, i1 / 20)) {
            spawnEffect(k, i1, true);
            projectileActive = false;
         }
      }
      if(verticalVelocity <= -maxFallSpeed)
         verticalVelocity = -maxFallSpeed;
      // Death runs in two passes: action 17 plays once in mode 1, and when advanceAnimation sets
      // mode 2 the next step respawns.
      if(playerAction == 17 && animMode == 2)  {
         respawnPlayer();
         if(fellBelowMap) {
            fellBelowMap = false;
         }
         return;
      }
      if(playerAction == 17)  {
         inputAction = 0;
         inputActionB = 0;
         return;
      }
      if(health <= 0 && playerAction != 17)  {
         health = 0;
         animMode = 1;
         setPlayerAction(17);
         return;
      }
      // While motionState is 0 or more the hook code moves the player instead of walking and
      // gravity.
      if(motionState >= 0) {
         updateHook();
         return;
      }
      if(playerAction == 14) {
         return;
      }
      // Stagger (16) lasts 6 steps with input cleared; it then ends standing, or falling if in the
      // air.
      if(playerAction == 16) {
         if(++hitCooldown > 6) {
            if(!jumping) {
               setPlayerAction(0);
            } else {
               horizontalVelocity = 0;
               verticalVelocity = 0;
               setPlayerAction(3);
               jumping = true;
            }
         } else {
            inputAction = 0;
         }
      }
      // In the air the horizontal speed points the way the player faces and loses 45 per step,
      // settling at 0 once within ±45.
      if(jumping) {
         if(facingRight) {
            if(horizontalVelocity < 0)
               horizontalVelocity = -horizontalVelocity;
         } else if(horizontalVelocity > 0)
            horizontalVelocity = -horizontalVelocity;
         if(horizontalVelocity > 0)
            horizontalVelocity -= 45;
         else if(horizontalVelocity < 0)
            horizontalVelocity += 45;
         if(horizontalVelocity <= 45 && horizontalVelocity >= -45)
            horizontalVelocity = 0;
         if(playerAction == 4) {
            if(animCounter > 2)
               setPlayerAction(2);
            animMode = 0;
         }
      } else {
         // Key 5 (held in either slot) walks right and key 2 walks left, with 5 first; with no
         // held action the player stops and leaves the walk action.
         if(inputAction != 5 && inputActionB != 5) {
            if(inputAction != 2 && inputActionB != 2) {
               if(inputAction == 0) {
                  horizontalVelocity = 0;
                  if(playerAction == 1) {
                     setPlayerAction(0);
                  }
               }
            } else if(facingRight || playerAction != 1) {
               if(!jumping)  {
                  setPlayerAction(1);
                  walkSpeed = 1536;
                  animMode = 0;
                  horizontalVelocity = -walkSpeed;
               }
               facingRight = false;
            }
         } else if(!facingRight || playerAction != 1) {
            if(!jumping) {
               setPlayerAction(1);
               walkSpeed = 1536;
               horizontalVelocity = 1536;
               animMode = 0;
            }
            facingRight = true;
         }
         // On a ladder keys 1 and 6 move 3 px per step (768). Leaving ladder tiles drops the
         // climb, moves one row down if the ladder goes on below, and sets both latches.
         if(onLadder) {
            if(inputAction == 1 || inputAction == 6) {
               int k3 = playerTileX();
               int l3 = playerY() / 20;
               int i5;
               if((i5 = tileAt(k3, l3)) < -113 || i5 > -93) {
                  onLadder = false;
                  jumpLatch = true;
                  kickLatch = true;
                  setPlayerAction(0);
                  animMode = 0;
                  int below;
                  if((below = tileAt(k3, l3 + 1)) >= -113 && below <= -93)  {
                     playerRow++;
                  }
                  subRowY = 0;
               }
               if(onLadder)  {
                  subRowY += inputAction == 1 ? -768 : 768;
                  if(animCounter++ > animDurations[playerAction])  {
                     animCounter = 0;
                     animStep++;
                  }
                  if(animStep > 3) {
                     animStep = 0;
                  }
                  normalizeSubRow();
               }
               return;
            }
         } else {
            // Key 1 starts a climb when the tile above is a ladder (-113..-107). Otherwise it
            // jumps, unless jumpLatch is still set from a climb.
            if(inputAction == 1) {
               int l3 = playerTileX();
               int i5 = tileAt(l3, playerY() / 20 - 1);
               boolean flag = i5 >= -113 && i5 <= -107;
               if(flag) {
                  subRowY -= 1280;
                  startClimb(l3);
                  return;
               }
               if(!jumpLatch & !onLadder)  {
                  verticalVelocity = 3000;
                  horizontalVelocity = facingRight ? 1536 : -1536;
                  jumping = true;
               }
            } else {
               jumpLatch = false;
            }
            // Key 6 climbs down on ladder tiles -99..-93. Otherwise it kicks, unless kickLatch is
            // set.
            if(inputAction == 6) {
               int i1 = playerTileX();
               int j3 = tileAt(i1, playerY() / 20);
               boolean flag = j3 >= -99 && j3 <= -93;
               if(flag) {
                  subRowY += 1280;
                  startClimb(i1);
                  return;
               }
               if(!kickLatch) {
                  horizontalVelocity = 0;
                  kick();
               }
            } else {
               kickLatch = false;
            }
         }
      }
      // targetRow is the body row: the row above playerRow when the feet are within 1 px of a row
      // top. The move is undone when a crate or a blocked cell is hit, and x stays at least 8 px
      // (2048). A blocked step snaps the player 5 px from the wall: right edge against tile 10
      // gives x 295 px.
      if(horizontalVelocity != 0) {
         targetTileX = facingRight ? playerRightTile() : playerLeftTile();
         if(subRowY <= 256)  {
            targetRow = playerRow - 1;
         } else {
            targetRow = playerRow;
         }
         if(targetTileX >= 0 && targetTileX <= 47 && isPassable(targetTileX, targetRow) && (playerRow < 13 || playerRow == 13 && subRowY == 0) || jumping) {
            playerXFixed += horizontalVelocity;
            targetTileX = facingRight ? playerRightTile() : playerLeftTile();
            if(collidesWithCrate()) {
               playerXFixed -= horizontalVelocity;
            } else if(!isPassable(targetTileX, targetRow)) {
               playerXFixed -= horizontalVelocity;
            } else if(playerXFixed <= 2048) {
               playerXFixed = 2048;
            }
         } else {
            horizontalVelocity = 0;
            if(facingRight) {
               if(playerRightTile() == targetTileX)
                  playerXFixed = targetTileX * 30 - 4 - 1 << 8;
            } else if(playerLeftTile() == targetTileX)
               playerXFixed = targetTileX * 30 + 30 + 4 + 1 << 8;
         }
         // Reaching column 47 or 0 sets edgeTouched; checkPlayerTile then changes section if the
         // player faces outward.
         if(targetTileX >= 47)
            edgeTouched = true;
         if(targetTileX == 0)
            edgeTouched = true;
      }
      tickCooldown();
      if(onLadder) {
         normalizeSubRow();
         return;
      }
      // Gravity adds 384 per step (1.5 px per step squared). A rising player stops under a blocked
      // cell above either edge or within 20 px of the top. Landing snaps the feet to the stop y
      // and ends a jump or fall action with landing action 4.
      int k1 = findNextStopY(false);
      if(jumping || playerY() < k1) {
         verticalVelocity -= 384;
         subRowY -= verticalVelocity;
         int l1 = playerY();
         if(verticalVelocity > 0 && (!isPassable(playerRightTile(), playerRow - 1) || !isPassable(playerLeftTile(), playerRow - 1) || l1 <= 20)) {
            subRowY += verticalVelocity;
            verticalVelocity = 0;
         }
         if(subRowY < 0) {
            subRowY += 5120;
            playerRow--;
            if(playerRow < 0) {
               playerRow = 0;
               subRowY = 0;
            }
         } else if(subRowY > 5120) {
            subRowY -= 5120;
            playerRow++;
         }
         if(!jumping)
            jumping = true;
         setPlayerAction(2);
         if(inputAction == 2)
            facingRight = false;
         else if(inputAction == 5)
            facingRight = true;
         if(verticalVelocity <= -1024)
            setPlayerAction(3);
      }
      if(playerY() >= k1 && verticalVelocity < 0) {
         playerRow = k1 / 20;
         subRowY = k1 % 20 << 8;
         verticalVelocity = 0;
         jumping = false;
         if(playerAction == 3 || playerAction == 2) {
            clearNonMoveInput();
            setPlayerAction(4);
            animMode = 1;
         }
      }
      if(playerAction == 17)
         return;
      // Pickups and tile triggers run only while the player is not dying.
      updateItemPickup();
      checkPlayerTile();
   }

   /**
    * Snaps x to the ladder column's centre and clears hook and sideways motion, so climbing is
    * purely vertical.
    */
   public final void startClimb(int i)
   {
      playerXFixed = i * 30 + 15 << 8;
      onLadder = true;
      setPlayerAction(22);
      animMode = 2;
      motionState = -2;
      showBanner = false;
      horizontalVelocity = 0;
      inputActionB = 0;
   }

   /**
    * A running motionTimer keeps the banner on until it ends. Standing on tiles 68..74 or 44..47
    * sets motionState -1 for 2 steps, except tile 58 at (17, 12) in world 10. Otherwise a lever
    * tile above the player is used first. Else rows from one below to one above are scanned for a
    * checkpoint (83/84), an exit to the next world (50/51) or a message trigger still armed.
    */
   public final void checkPlayerTile()
   {
      int i = playerTileX();
      int j = playerY() / 20;
      if(motionTimer > 0) {
         needsRedraw = true;
         showBanner = true;
         if(--motionTimer <= 0) {
            motionState = -2;
            motionTimer = 0;
            showBanner = false;
         }
      }
      int k;
      if(((k = tileAt(i, j)) < 68 || k > 74) && (k < 44 || k > 47)) {
         j--;
         int above;
         if((above = tileAt(i, j)) >= 52 && above <= 58) {
            int lever = above - 52;
            enabledMask &= ~(1 << lever);
            if(lever == 0)
               clearSwitchBit(worldIndex, currentLevel);
            return;
         }
         int l = j + 2;
         while(l >= j) {
            int t;
            if((t = tileAt(i, l)) != 83 && t != 84) {
               if(t != 51 && t != 50) {
                  if(t >= 88 && t <= 107 && isMessageTriggerSet(t - 88)) {
                     messageVisible = true;
                     messageTimer = messageDurations[t - 88];
                     startMessage(messageIds[t - 88]);
                     clearMessageTrigger(t - 88);
                     return;
                  }
                  if(t >= 108 && t <= 127 && isMessageTriggerSet(t - 108 + 20)) {
                     messageVisible = true;
                     messageTimer = messageDurations[t - 108 + 20];
                     startMessage(messageIds[t - 108 + 20]);
                     clearMessageTrigger(t - 108 + 20);
                     return;
                  }
               } else {
                  worldIndex++;
                  menuIndex = shopProgress - 1;
                  openShop(true);
                  if(worldIndex != 11)
                     midlet.saveSlot(selectedSlot, elapsedTime);
               }
               l--;
               continue;
            }
            // checkpoint tile: remember where to respawn
            startIndex = currentLevel;
            startTileX = i;
            startTileY = j + 1;
            if(i < 1)
               startScrollX = 0;
            else
               startScrollX = -30 * (i - 1);
            if(j < 6) {
               startScrollY = 0;
               break;
            }
            startScrollY = -20 * (j - 5);
            break;
         }
      } else if(worldIndex != 10 || i != 17 || j != 12 || k != 58) {
         motionState = -1;
         motionTimer = 2;
      }
      // Sinking to row 13 or lower starts the death action, marked as a fall.
      if(playerRow >= 13 && worldLoaded)  {
         fellBelowMap = true;
         setPlayerAction(17);
         animMode = 1;
         return;
      }
      if(edgeTouched) {
         edgeTouched = false;
         if(playerRightTile() == 0 && !facingRight) {
            changeSection(2);
            return;
         }
         if(playerLeftTile() >= 47 && facingRight)  {
            changeSection(5);
         }
      }
   }

   /**
    * Each frame lasts duration + 1 calls. Mode 0 loops; mode 1 stays on the last frame, switches
    * to mode 2 and calls onAnimationEnd; mode 2 freezes.
    */
   public final void advanceAnimation() {
      if(animMode == 2)  {
         return;
      }
      animCounter++;
      if(animCounter > animDurations[playerAction]) {
         animCounter = 0;
         animStep++;
         if(animStep >= animFrameCounts[playerAction]) {
            if(animMode == 0) {
               animStep = 0;
               return;
            }
            animStep--;
            animMode = 2;
            onAnimationEnd();
         }
      }
   }

   /**
    * Also stores the camera offsets it is given. While the hook is out a line runs from the hand
    * to the hook. Frames 8 and 9 also draw effect sprite 3 or 4 under the player except during
    * action 7, and facing left mirrors sprites (2).
    */
   public final void drawPlayer(Graphics graphics, int cursor, int cameraX, int cameraY)
   {
      graphics.setClip(0, hudHeight, screenWidth, screenHeight - hudHeight);
      scrollX = cameraX;
      scrollY = cameraY;
      int i = playerX() + scrollX;
      int j = playerY() + scrollY;
      if(motionState >= 0) {
         int arrowSX;
         int arrowSY;
         if(playerAction == 5)  {
            arrowSX = facingRight ? 8 : -9;
            arrowSY = -17;
         } else {
            arrowSX = facingRight ? 8 : -10;
            arrowSY = -18;
         }
         int startX = i + arrowSX;
         int startY = j + arrowSY;
         int endX = hookX + (scrollX << 8) - (facingRight ? 0 : 768);
         int endY = hookY + (scrollY << 8);
         graphics.setColor(0);
         graphics.drawLine(startX, startY, endX >> 8, endY >> 8);
      }
      byte frame = animData[playerAction * 4 + animStep];
      int flip = 0;
      if(!facingRight)
         flip = 2;
      if((frame == 8 || frame == 9) && playerAction != 7) {
         effectSprites[3 + frame - 8].draw(graphics, i, j, flip);
      }
      playerSprites[frame].draw(graphics, i, j, flip);
      if(projectileActive) {
         int px = (projectileX >> 8) + cameraX;
         int py = (projectileY >> 8) + cameraY;
         int projectileFlip = horizontalVelocity >= 0 ? 0 : 2;
         effectSprites[2].draw(graphics, px, py, projectileFlip);
      }
   }

   // Looks for a hook point (tile 82, or 115 when facing left) up to three columns ahead.
   public final boolean tryHook() {
      if(facingRight) {
         int start = playerRightTile();
         if((playerXFixed >> 8) % 30 > 15) {
            start ++;
         }
         // Columns nearest the player are searched first, and in each column rows from one above
         // the feet row up to four above; past the middle of the current tile the search starts
         // one column further.
         for(int k = start; k < start + 3; k++) {
            for(int l = playerRow - 1; l >= playerRow - 4; l --) {
               int upCell;
               if(k >= 0 && l >= 0 && (upCell = tileAt(k, l)) == 82) {
                  startHook(k, l, upCell);
                  return true;
               }
            }
         }
      } else {
         int start = playerLeftTile();
         if((playerXFixed >> 8) % 30 < 15) {
            start --;
         }
         for(int k = start; k > start - 3; k--) {
            for(int l = playerRow - 1; l >= playerRow - 4; l--) {
               int upCell;
               if(k >= 0 && l >= 0 && ((upCell = tileAt(k, l)) == 115 || upCell == 82)) {
                  startHook(k, l, upCell);
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Returns true while shots remain, even when one is already in flight and nothing new is
    * launched.
    */
   public final boolean fireProjectile() {
      if(shotCount <= 0) {
         return false;
      }
      if(!projectileActive) {
         if(playerAction != 7) {
            setPlayerAction(7);
            animMode = 1;
         }
         int yPos = playerY() << 8;
         launchProjectile(playerXFixed, yPos);
      }
      return true;
   }

   /**
    * The projectile starts 8 px ahead and 14 px up. It gets half the player's velocity plus 6 px
    * per tick forward and 560 upward. Using the last shot sets weaponMode back to 0.
    */
   public final void launchProjectile(int x, int y) {
      shotCount --;
      if(shotCount == 0) {
         weaponMode = 0;
      }
      needsRedraw = true;
      projectileX = x + (facingRight ? 2048 : -2048);
      projectileY = y - 3584;
      projectileActive = true;
      projectileVelX = (horizontalVelocity >> 1) + (facingRight ? 1536 : -1536);
      projectileVelY = (verticalVelocity >> 1) + 560;
   }

   /**
    * Works only from standing or walking (actions 0 and 1). A second press while cooldownA (15
    * steps) still runs gives action 9, else action 8, so presses alternate. Damage is
    * weaponLevels[action - 8]. Actors within 12 px, other than type 3, are pushed back 6 px.
    */
   public final void attack() {
      if(playerAction >= 2) {
         return;
      }
      hitCrates(-1);
      animMode = 1;
      if(attackStage == 1 && cooldownA != 0) {
         setPlayerAction(9);
         attackStage = 0;
      } else {
         setPlayerAction(8);
         attackStage = 1;
      }
      if(attackStage == 0) {
         midlet.playSound(0, new Integer(2));
      } else {
         midlet.playSound(0, new Integer(2));
      }
      cooldownA = 15;
      for(int i1 = maxActors - 1; i1 >= 0; i1--) {
         if(actors[i1].type != -1 && actors[i1].action != 7) {
            int i = actors[i1].getX() - (Sprite.boxWidth >> 1);
            int j = actors[i1].getPixelY();
            byte boxW = Sprite.boxWidth;
            byte boxH = Sprite.boxHeight;
            if(Math.abs(i - playerX()) <= 45 && Math.abs(j - playerY()) <= 20
                  && rectsOverlap(i, j - Sprite.boxHeight, boxW, boxH, (playerXFixed >> 8) + (facingRight ? 0 : -23), playerY() - 22, 23, 20)) {
               actors[i1].health -= weaponLevels[playerAction - 8];
               if(actors[i1].type != 3 && Math.abs(actors[i1].getX() - playerX()) < 12) {
                  actors[i1].x += facingRight ? 1536 : -1536;
               }
               if(hitCount >= 12 && !exploded)  {
                  animMode = 1;
                  setPlayerAction(9);
                  attackStage = 0;
                  exploded = true;
               }
               if(exploded)  {
                  hitCount = 0;
                  actors[i1].health = 0;
               }
               if(actors[i1].health <= 0)  {
                  if(!exploded) {
                     hitCount += 2;
                  }
                  if(hitCount >= 12) {
                     hitCount = 12;
                  }
                  killActor(actors[i1], i1);
               } else if(actors[i1].action != 2 && actors[i1].action != 8 && actors[i1].action != 9) {
                  actors[i1].state = 1;
                  actors[i1].setAction(6);
                  actors[i1].counter = 0;
               }
            }
         }
      }
      if(!jumping) {
         inputAction = 0;
      }
   }

   /**
    * Clears the actor's persistent bit so it stays gone on later loads of the section unless
    * revived. Type 0 drops a coin (11), type 1 a double coin (19), type 2 two double coins 6 px
    * apart, and type 3 nothing.
    */
   public final void killActor(Sprite actor, int i)
   {
      int k = i + currentLevel * 10 >> 5;
      actorBits[k] &= ~(1 << i + currentLevel * 10 - (k << 5));
      needsRedraw = true;
      actor.setAction(7);
      actor.state = 1;
      int baseY = actor.getPixelY() - (Sprite.boxHeight >> 1);
      int baseX = actor.getX();
      switch(actor.type) {
      case 0:
         dropItem(baseX, baseY, 16);
         return;
      case 1:
         dropItem(baseX, baseY, 17);
         return;
      case 2:
         dropItem(baseX - 3, baseY, 17);
         dropItem(baseX + 3, baseY, 17);
         break;
      default:
         break;
      }
   }

   /**
    * Works from standing, walking or another kick. From standing the phase advances first, so the
    * first kick after a new game is action 12; pressing during a kick restarts that same kick.
    */
   public final void kick() {
      if(playerAction >= 2 && playerAction != 11 && playerAction != 12 && playerAction != 13) {
         return;
      }
      animMode = 1;
      if(playerAction != 11 && playerAction != 12 && playerAction != 13) {
         if(++attackPhase > 2) {
            attackPhase = 0;
         }
      } else {
         setPlayerAction(playerAction);
      }
      setPlayerAction(11 + attackPhase);
   }

   /**
    * Attacks, kicks, stagger, landing, standing and action 7 all return to standing and clear
    * exploded. Action 14 tries the hook and falls back to standing when there is none; others keep
    * their last frame.
    */
   public final void onAnimationEnd()
   {
      if(playerAction != 7 && (playerAction < 8 || playerAction > 10) && (playerAction < 11 || playerAction > 13) && playerAction != 16 && playerAction != 0 && playerAction != 4) {
         if(playerAction == 14) {
            motionTimer = 2;
            if(!tryHook()) {
               animMode = 0;
               setPlayerAction(0);
            }
         }
         return;
      }
      animMode = 0;
      setPlayerAction(0);
      exploded = false;
   }

   public final void tickCooldown()
   {
      if(cooldownA > 0) {
         cooldownA--;
         return;
      }
      cooldownA = 0;
   }

   // Moves nearby items towards the player and collects them on contact.
   public final void updateItemPickup()
   {
      int py = playerY() - 11;
      for(int j = 11; j >= 0; j--) {
         byte kind = itemKind[j];
         int x = itemX[j];
         short velocity = itemVelX[j];
         // Health items stay put while health is full.
         if(kind != -1 && (health != 12 || kind != 12)) {
            int distance = Math.abs(x - playerXFixed);
            // Items start homing within 60 px across and 48 px up or down, and keep going once
            // moving. Beyond 45 px they move 12 px per step, nearer they speed up by 200/256 px
            // each step.
            if(velocity != 0 || distance <= 15360 && Math.abs((itemY[j] >> 8) - py) <= 48) {
               short step;
               if(distance > 11520) {
                  if(x > playerXFixed)
                     step = -3072;
                  else
                     step = 3072;
               } else {
                  step = (short)(velocity + (x > playerXFixed ? -200 : 200));
               }
               int newX;
               if((newX = x + step) >= 364800)
                  newX = 364800;
               int remaining;
               // Collected when this step would reach the player: coin 19 gives 20 points, 11
               // gives 10, 12 gives 4 health up to 12, and others give one shot up to 9. Only one
               // item is collected per step. Item x is capped at 1425 px (364800).
               if((remaining = Math.abs(newX - playerXFixed)) <= Math.abs(step)) {
                  if(kind == 19)
                     score += 20;
                  else if(kind == 11)
                     score += 10;
                  else if(kind == 12) {
                     health += 4;
                     if(health > 12)
                        health = 12;
                  } else if(shotCount < 9) {
                     shotCount++;
                  }
                  needsRedraw = true;
                  itemKind[j] = -1;
                  return;
               }
               int dy = itemY[j] - (py << 8);
               if(remaining != 0) {
                  itemY[j] += dy * step * (step >= 0 ? -1 : 1) / remaining;
               }
               itemX[j] = newX;
               itemVelX[j] = step;
            }
         }
      }
   }

   /**
    * Shop entry ids; -1 entries are blank lines, and openShop rewrites a copy of this list.
    */
   public static final int[] shopMenuIds = {36, 37, 38, 39, 40, -1, 41, -1};
   public int[] effectX = new int[5];
   public int[] effectY = new int[5];
   /**
    * -1 marks a free slot; otherwise the age in steps, 0..2.
    */
   public byte[] effectTimers = new byte[5];
   /**
    * Which title-menu screen handleMenuKey and paintMenu show: 1 main, 2 options, 4 load, 5 help,
    * 6 delete slot, 7 confirm, 8 about, 9 exit confirm, 10 blank, 11 new game slot.
    */
   public int menuMode = 1;
   public static final int[] helpTextIds = {13, 50, 51, 52, 53, 54, 56, 57, 55, 58, -1, 45, 59};
   /**
    * -1 is a blank line and -2 the version line built by layoutText.
    */
   public static final int[] aboutTextIds = {60, -1, -2, -1, 62, 63, -1, 64, 65, 66, -1, 67, 68, -1, 70, 71, -1, 69, -1,
         72, 73, -1, 74, 75, -1, 76, 77, -1, 78, 79, -1, 80, 81, -1, 82, 83, 88, -1, 84, 85, -1, 87, 86};
   /**
    * Tells mode 7 whether confirming deletes the slot or starts a new game in it.
    */
   public boolean confirmingOverwrite;
   public static int textBoxX;
   public static int textBoxY;
   public static int textBoxWidth;
   public static int textBoxHeight;
   /**
    * Lines and formats built by layoutText for drawTextBox; menuLabels supplies the -3 entries, in
    * order.
    */
   public static String[] textLines;
   public static String[] menuLabels;
   public static byte[] lineFormats;
   public static int lineCount;
   public static int textColor;
   public static int textHighlightColor;
   public static int textScroll;
   public static boolean textAtEnd;
   /**
    * Section a world starts in; loadWorld sets it to 0.
    */
   public static int startLevel;
   public static int tileSetId;
   public static byte[] levelTiles;
   /**
    * One int per column of the current section, bit y set when row y is solid.
    */
   public static int[] rowSolidBits;
   public byte[] tileGrid;
   public static int levelSectionCount;
   /**
    * Bit (world - 1) picks tile set 0 or 1 for that world.
    */
   private static final int tileSetMask = 650;

   /**
    * Actor kind for spawn tiles -128..-114, indexed by tile + 128.
    */
   public static final byte[] spawnKinds = {3, 3, 0, 0, 6, 6, 15, 15, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Graphic substituted for tiles -113..-93, -86..-70 and -66..-61, indexed by tile minus the
    * range start.
    */
   public static final byte[] tileSpriteMapA = {9, 22, 23, 8, 3, 13, 100, 8, 6, 22, 23, 2, 13, 100, 26, 28, 25, 27, 25, 26, 100};
   public static final byte[] tileSpriteMapB = {6, 26, 8, 8, 100, 8, 100, 20, 13, 8, 15, 16, 9, 4, 22, 0, 13};
   public static final byte[] tileSpriteMapC = {15, 16, 15, 16, 15, 16};
   /**
    * Number of sections in worlds 1..11, indexed by world - 1.
    */
   public static final byte[] levelCounts = {2, 2, 3, 2, 3, 2, 3, 2, 2, 3, 1};
   /**
    * Map resource for worlds 1..11; some worlds share a map.
    */
   public static final int[] worldMapIds = {0, 1, 2, 2, 3, 4, 5, 3, 6, 0, 1};
   /**
    * Sprite per graphic after drawTiles' shift past the hidden ranges; -1 and -2 draw colour fills
    * instead.
    */
   public static final byte[] tileDrawIdsA = {-1, 0, 0, 1, -2, 2, 3, 4, 5, 6, 7, 8, 8, 8, 9, 9, 10, 10, 11, 12, 12, 13,
         13, 13, 14, 15, 16, 17, 18, 19, 19, 17, 2, 4, 3, 5};
   public static final byte[] tileDrawIdsB = {0, 1, -1, 1, 2, 2, -1, 1, 3, 3, 3, 3, 3, 3, 4, 4, 4, -2, -2, 5, 5, 6, 7,
         8, 9, 8, 8, 9, 9, 10, 10, 10, 11, 11, 11, -2};

   public int playerRow;
   /**
    * Player x in 8.8 fixed point; y is playerRow * 20 plus subRowY, also 8.8, kept within one row
    * by normalizeSubRow.
    */
   public int playerXFixed;
   /**
    * Positive verticalVelocity moves up, since it is subtracted from subRowY.
    */
   public int verticalVelocity;
   public int horizontalVelocity;
   public int targetTileX;
   public int targetRow;
   public int subRowY;
   public int health;
   public int animStep;
   public int animCounter;
   /**
    * Index into the animation tables; the code uses 0 stand, 1 walk, 2 and 3 in the air, 4
    * landing, 8..9 attacks, 11..13 kicks, 16 stagger, 17 death and 22 climb.
    */
   public int playerAction;
   public int animMode;
   public int hitCooldown;
   public boolean facingRight;
   public boolean projectileActive;
   public int projectileX;
   public int projectileY;
   public int projectileVelX;
   public int projectileVelY;
   public static ImageFrame[] playerSprites;
   /**
    * Prices of shop entries 0..4, indexed by selectedItem.
    */
   public static final int[] itemPrices = {200, 400, 600, 800, 1400};
   /**
    * Melee damage for actions 8 and 9 (entries 0 and 1); every purchase and the cheat key raise
    * all three entries.
    */
   public static final byte[] weaponLevels = {1, 1, 2};
   public static int maxFallSpeed;
   public static int walkSpeed;
   public boolean jumping;
   public int attackPhase = 0;
   /**
    * -2 idle, -1 standing on a tile that allows action 14 for a short time, 0..5 the hook phases
    * of updateHook.
    */
   public int motionState;
   public int motionTimer;
   public int targetFixedX;
   public int targetFixedY;
   public int hookX;
   public int hookY;
   public int hookVelX;
   public int hookVelY;
   /**
    * Steps left in which a second attack press gives the follow-up action; counted down by
    * tickCooldown.
    */
   public int cooldownA;
   public int attackStage;
   public static byte[] animData;
   public static byte[] animFrameCounts;
   public static byte[] animDurations;
   /**
    * 0 melee or 2 shots; it is also the HUD icon sprite index, and using the last shot returns it
    * to 0.
    */
   public static int weaponMode;
   public static int shotCount;
   public boolean edgeTouched;
}
