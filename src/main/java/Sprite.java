/*
 * Runs one enemy for one step at a time: each instance keeps a fixed-point position on a grid of
 * 30-pixel columns and 20-pixel rows. update moves any projectile, calls updateMove for floor,
 * edge and crate tests, then picks walk, attack or throwItem; advanceFrame steps the animation and
 * draw renders the body, strike effects and projectile. Per-type tables, the animation tables and
 * the engine reference are static and shared by all instances. init must run before advanceFrame
 * or draw, since it allocates the frame tables they index by type and action. Type 3 runs a staged
 * boss cycle of approach, throw and reappearance at a portal.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
   /**
    * isBlocked uses boxWidth by boxHeight as the body box, centred on x and rising from the feet.
    */
   public static byte boxWidth = 12;
   public static byte boxHeight = 20;
   /**
    * attack uses offsetX, offsetY and hitHeight for the strike box: offsetX wide and hitHeight
    * tall, with its top offsetY above the feet.
    */
   public static byte offsetY = 17;
   public static byte offsetX = 20;
   public static byte hitHeight = 13;
   public static final short[] startHealth = new short[]{8, 20, 38, 258};
   public static final byte[] damage = new byte[]{1, 2, 2, 3};
   /**
    * Tables from here to stageHealth are indexed by type 0..3, or by boss stage where named so.
    */
   public static final byte[] maxThrows = new byte[]{-1, -1, 1, 1};
   public static final byte[] maxCount = new byte[]{1, 1, 1, 1};
   public static final short[] moveSpeed = new short[]{1024, 512, 768, 768};
   public static final byte[] cooldown = new byte[]{45, 35, 25, 20};
   public static final byte[] delay = new byte[]{0, 0, 20, 20};
   /**
    * Indexed [type][sequence]; sequence cycles 0..2, and a 0 entry skips straight to cooldown.
    */
   public static final byte[][] strikesPerBurst = new byte[][]{{1, 0, 1}, {2, 0, 1}, {3, 0, 2}, {3, 0, 3}};
   /**
    * Indexed [stage][routeIndex]; gives the portal where the boss reappears.
    */
   public static final byte[][] routeTable = new byte[][]{{0, 1, 2, 3}, {0, 2, 3, 1}};
   /**
    * Per stage, the ticks the boss waits in phase 2 before reappearing.
    */
   public static final byte[] waitCount = new byte[]{60, 45};
   public static final short[] stageHealth = new short[]{186, 114, 0};
   /**
    * Holds 4 types × 12 actions × 5 frame slots, each byte an index into that type's ImageFrame
    * array. frameCounts and frameDurations hold one entry per type and action.
    */
   public static byte[] frameData;
   public static byte[] frameCounts;
   public static byte[] frameDurations;
   public static final int clipY;
   /**
    * Each constructor overwrites this, so all sprites use the engine passed last.
    */
   public static GameEngine game;
   /**
    * Fixed point with 8 fractional bits: pixel x is x >> 8, so 1024 is 4 px. speed, hitX and velX
    * use the same scale.
    */
   public int x;
   /**
    * Pixel y is row * 20 + (subPos >> 8).
    */
   public int row;
   public int subPos;
   public int speed;
   public int column;
   public int fallCount;
   public boolean blocked;
   public boolean dropped;
   public boolean turning;
   public int type;
   public boolean facingRight;
   public int timer;
   public int action;
   public int counter;
   public int frame;
   public int frameTick;
   public int throwCount;
   public int sequence;
   public int jumpState;
   public int routeIndex;
   /**
    * Animation mode read by advanceFrame: 0 loops, 1 plays once, and 2 means finished and held on
    * the last frame.
    */
   public int state;
   public boolean done = false;
   public boolean drawFlag = false;
   public int health;
   public int phase;
   public int hitX;
   public int hitY;
   public int velX;
   public int velY;
   public boolean flying;
   public boolean flyingShot;

   /**
    * Restarts the new action at frame 0; callers set state right after.
    */
   public final void setAction(int action) {
      this.action = action;
      this.frameTick = 0;
      this.frame = 0;
   }

   public Sprite(GameEngine engine) {
      game = engine;
      this.type = -1;
      this.throwCount = 0;
      this.facingRight = true;
      this.turning = false;
      this.blocked = false;
      this.dropped = false;
      this.timer = 0;
      this.flying = false;
   }

   /**
    * Sizes match 4 types × 12 actions, with 5 frame slots each in frameData.
    */
   public final void init() {
      frameData = new byte[240];
      frameCounts = new byte[48];
      frameDurations = new byte[48];
      this.loadFrames(0);
   }

   public final int getPixelY() {
      // Example: row 3 and subPos 0x0A00 give 60 + 10 = 70.
      return this.row * 20 + (this.subPos >> 8);
   }

   public final int getX() {
      return this.x >> 8;
   }

   public final int getRightColumn() {
      // The body edges sit 12 px either side of x: at pixel 100 the right column is 112 / 30 = 3
      // and the left is 88 / 30 = 2.
      return ((this.x >> 8) + 12) / 30;
   }

   public final int getLeftColumn() {
      return ((this.x >> 8) - 12) / 30;
   }

   /**
    * Scans the sprite's column in rowSolidBits, where bit n marks row n solid, from the current
    * row down to row 12. The result is the pixel top of the first solid row, 240 when none is
    * found, or a nearer crate top.
    */
   public final int findFloor(boolean forceCheck) {
      int column = (this.x >> 8) / 30;
      int platWidth = GameEngine.crateWidth;
      int found = 0;
      int floorY;
      for (floorY = this.row; floorY <= 12; ++floorY) {
         if ((GameEngine.rowSolidBits[column] & 1 << floorY) > 0) {
            // Converts the row to pixels before breaking, so row 7 gives 140.
            floorY *= 20;
            found = 1;
            break;
         }
      }

      if (found == 0) {
         floorY = 240;
      }

      int px = this.x >> 8;

      // A platform between the sprite and the tile floor takes precedence
      for (int idx = 0; idx < 50; ++idx) {
         // A crate counts when its span crateX..crateX + crateWidth reaches within 4 px of the
         // sprite's x and its top lies strictly between the row's top and the current floor.
         // floorY only decreases, so the highest such crate wins.
         if (game.crateKind[idx] != -1 && game.crateX[idx] <= px + 4 && game.crateX[idx] + platWidth >= px - 4 &&
                 game.crateY[idx] < floorY && game.crateY[idx] > this.row * 20) {
            floorY = game.crateY[idx];
         }
      }

      return floorY;
   }

   /**
    * True when an active crate within 30 px horizontally, with its top exactly 20 px above the
    * feet, overlaps the body box. That box has height bh - 1, so it stops 1 px above the feet.
    */
   public final boolean isBlocked() {
      int platWidth = GameEngine.crateWidth;
      int platHeight = GameEngine.crateHeight;
      int cx = this.getX();
      int py = this.getPixelY();
      byte bw = boxWidth;
      byte bh = boxHeight;

      for (int idx = 49; idx >= 0; --idx) {
         if (game.crateKind[idx] >= 0 && Math.abs(game.crateX[idx] - cx) <= 30 &&
                 game.crateY[idx] == py - 20 && game.rectsOverlap(game.crateX[idx], game.crateY[idx], platWidth, platHeight,
                 cx - (bw >> 1), py - bh, bw, bh - 1)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Clears and recomputes dropped, turning and blocked for update to act on; nothing moves when
    * speed is 0.
    */
   public final void updateMove() {
      int floorY;
      int floorRow = (floorY = this.findFloor(true)) / 20;
      this.dropped = false;
      this.turning = false;
      this.blocked = false;
      if (this.speed != 0) {
         if (this.facingRight) {
            this.column = this.getRightColumn();
         } else {
            this.column = this.getLeftColumn();
         }

         // Probe one tile ahead to detect a drop in the floor level
         int savedX = this.x;
         // 3840 is 15 px (3840 >> 8), half a column, in the facing direction.
         this.x += this.facingRight ? 3840 : -3840;
         int nextY;
         int nextRow = (nextY = this.findFloor(false)) / 20;
         this.blocked = false;
         // A floor on a lower row ahead marks an edge, for example floor row 7 here and row 9
         // ahead.
         if (nextRow > floorRow) {
            this.blocked = true;
         }

         // An edge ahead stops horizontal motion while fallCount is nonzero.
         if (this.fallCount != 0 && this.blocked) {
            this.speed = 0;
         }

         // x is restored so the probe does not move the sprite.
         this.x = savedX;
         // The move only happens inside columns 1..46 and when the tile at row - 1 is passable;
         // otherwise dropped is set.
         if (this.column > 0 && this.column < 47 && game.isPassable(this.column, this.row - 1)) {
            this.x += this.speed;
            // A step into a crate is undone, and turning is set unless the action is 2.
            if (this.isBlocked()) {
               this.x -= this.speed;
               if (this.action != 2) {
                  this.turning = true;
               }
            }
         } else {
            this.dropped = true;
         }

      }
   }

   /**
    * Moves any projectile, then runs behaviour by action: action 7 may show a boss message, action
    * 6 waits on the ground, and any other action runs the AI. A sprite more than 150 px from the
    * player horizontally or 160 px vertically stops instead, unless row is -11.
    */
   public final void update() {
      int stage;
      if (this.flying) {
         if (this.flyingShot) {
            // A falling shot gains 256 in velY per tick and moves velY >> 8 px: 560 becomes 816 on
            // the first tick, a 3 px drop.
            this.velY += 256;
         }

         this.hitX += this.velX;
         this.hitY += this.velY >> 8;
         int hx = this.hitX >> 8;
         int hy = this.hitY;
         // The world spans 1440 px (48 columns of 30) by 240 px.
         if (this.hitX < 0 || this.hitY < 0 || hy > 240 || hx > 1440) {
            game.spawnEffect(hx, hy, this.flyingShot);
            this.flying = false;
         }

         if (!game.isPassable(hx / 30, hy / 20)) {
            game.spawnEffect(hx, hy, this.flyingShot);
            this.flying = false;
         }
      }

      stage = game.bossStage;
      if (this.action == 7) {
         // Waits for the entry animation to finish (state 2), then shows message 31 + stage + 1;
         // clearing the trigger keeps it to a single showing.
         if (this.state == 2 && this.type == 3 && game.isMessageTriggerSet(31 + stage + 1)) {
            game.messageTimer = GameEngine.messageDurations[31 + stage + 1];
            game.messageVisible = true;
            game.startMessage(GameEngine.messageIds[31 + stage + 1]);
            game.clearMessageTrigger(31 + stage + 1);
         }
      } else if (this.action == 6 && this.fallCount == 0) {
         ++this.counter;
         // maxCount is 1 for every type, so on the second grounded tick the sprite stops and
         // returns to action 0.
         if (this.counter > maxCount[this.type]) {
            this.counter = 0;
            this.speed = 0;
            this.state = 2;
            this.setAction(0);
         }
      } else {
         int col;
         if (this.row != -11 && (Math.abs(game.playerX() - this.getX()) > 150 || Math.abs(game.playerY() - this.getPixelY()) > 160)) {
            this.speed = 0;
         } else {
            this.updateMove();
            int dx = game.playerX() - this.getX();
            int dy = game.playerY() - this.getPixelY();
            // At stage 2 the boss uses the generic path below.
            if (this.type == 3 && stage != 2) {
               if (this.phase == 0) {
                  this.facingRight = false;
                  if (dx > 0) {
                     this.facingRight = true;
                  }

                  // Turns to face the player and, once within 20 px vertically and not done,
                  // starts the throw animation: action 11 at stage 1, 5 otherwise.
                  if (!this.done && this.action != 5 && Math.abs(dy) < 20) {
                     this.speed = 0;
                     this.phase = 1;
                     this.throwCount = 0;
                     this.timer = 0;
                     if (stage == 1) {
                        this.setAction(11);
                        this.state = 1;
                     } else {
                        this.setAction(5);
                        this.state = 1;
                     }
                  }
               } else if (this.phase == 1) {
                  // Throws once the throw animation has finished. Action 9 then plays once, and
                  // when it ends phase 2 starts with the next route entry. Row -11 exempts the
                  // boss from the range check.
                  if (!this.done && this.throwCount < maxThrows[this.type] && this.state == 2 &&
                          (this.action == 5 || this.action == 11)) {
                     this.throwItem();
                  }

                  if (this.action != 9 && this.state == 2) {
                     this.setAction(9);
                     this.state = 1;
                  } else if (this.state == 2) {
                     this.phase = 2;
                     this.throwCount = 0;
                     this.done = false;
                     ++this.routeIndex;
                     if (this.routeIndex > 3) {
                        this.routeIndex = 0;
                     }

                     this.row = -11;
                     this.jumpState &= 2;
                  }
               } else if (this.phase == 2) {
                  // Counts ticks while action 9 holds, so at stage 0 the 61st tick moves the boss.
                  // The x is the portal tile's centre: tile 4 gives (4 * 30 + 15) << 8, which is
                  // 135 px. The row is one below the portal row.
                  if (this.action == 9) {
                     ++this.throwCount;
                     if (this.throwCount > waitCount[stage]) {
                        this.jumpState = 1;
                        this.x = (GameEngine.portalTileX[routeTable[stage][this.routeIndex]] * 30 + 15) << 8;
                        this.row = GameEngine.portalTileY[routeTable[stage][this.routeIndex]] + 1;
                        this.throwCount = 0;
                        this.setAction(8);
                        this.state = 1;
                     }
                  } else if (this.state == 2) {
                     this.phase = 0;
                     this.setAction(0);
                     this.state = 1;
                  }
               }

               // Health at or below the stage threshold advances the stage: 186 moves to stage 1
               // and 114 to stage 2. The conversation is indexed 31 + stage.
               if (this.health <= stageHealth[stage] && this.action != 9 && this.action != 8) {
                  ++stage;
                  game.bossStage = stage;
                  game.messageTimer = GameEngine.messageDurations[31 + stage];
                  game.messageVisible = true;
                  game.startMessage(GameEngine.messageIds[31 + stage]);
                  if (stage == 2) {
                     // The generic path treats routeIndex as a fixed-point patrol centre, so it
                     // starts at the current x.
                     this.routeIndex = this.x;
                  }
               }
            } else {
               // Each of the three flags from updateMove stops the sprite and reverses it.
               if (this.turning) {
                  this.speed = 0;
                  this.state = 1;
                  this.setAction(0);
                  this.facingRight = !this.facingRight;
               } else if (this.dropped) {
                  this.speed = 0;
                  this.state = 1;
                  this.setAction(0);
                  this.facingRight = !this.facingRight;
               } else if (this.blocked) {
                  this.speed = 0;
                  this.state = 1;
                  this.setAction(0);
                  this.facingRight = !this.facingRight;
               }

               // Distance in pixels from the patrol centre: routeIndex 25600 (100 px) and x 48640
               // (190 px) give 90, so a sprite facing right turns back.
               col = Math.abs(this.routeIndex - this.x) >> 8;
               if (this.phase == 0) {
                  // |dy| <= 3 alone decides the vertical test. timer 12 makes the first strike
                  // wait 13 attack calls, since attack decrements before testing below 0.
                  if (Math.abs(dx) <= 30 && Math.abs(dy) <= 30 && Math.abs(dy) <= 3) {
                     this.speed = 0;
                     this.phase = 2;
                     this.throwCount = 0;
                     this.setAction(0);
                     this.state = 0;
                     this.timer = 12;
                  } else if (this.type == 2 && !this.done && (dx > 0 && this.facingRight || dx < 0 && !this.facingRight) &&
                          Math.abs(dy) < 20 && Math.abs(dx) < 90 && this.action != 5) {
                     this.speed = 0;
                     this.phase = 1;
                     this.throwCount = 0;
                     this.timer = 0;
                     this.setAction(5);
                     this.state = 1;
                  } else if ((this.routeIndex > this.x && !this.facingRight ||
                          this.routeIndex < this.x && this.facingRight) && col >= 90) {
                     this.speed = 0;
                     this.state = 1;
                     this.setAction(0);
                     this.facingRight = !this.facingRight;
                  } else if (!this.blocked) {
                     this.walk();
                  }
               } else if (this.phase == 1) {
                  // maxThrows is -1 for types 0 and 1, so only types 2 and 3 ever throw, once
                  // each.
                  if (!this.done && this.throwCount < maxThrows[this.type] && this.state == 2 && this.action == 5) {
                     this.throwItem();
                  } else if (this.state == 2) {
                     this.phase = 0;
                     this.throwCount = 0;
                  }
               } else if (this.phase == 2) {
                  // Strikes within 15 px and chases on the same level. The last branch is reached
                  // only when |dy| > 3, since every |dy| <= 3 case is taken above, so only a
                  // height difference ends the chase.
                  if (Math.abs(dx) <= 15 && Math.abs(dy) <= 15 && Math.abs(dy) <= 3) {
                     this.speed = 0;
                     if (this.action == 1) {
                        this.setAction(0);
                        this.state = 0;
                     }

                     this.attack();
                  } else if (dx > 0 && Math.abs(dy) <= 3) {
                     if (!this.blocked) {
                        if (this.action != 1) {
                           this.setAction(1);
                           this.state = 0;
                        }

                        // A signed speed: negative moves left.
                        this.speed = moveSpeed[this.type];
                     }

                     this.facingRight = true;
                  } else if (dx < 0 && Math.abs(dy) <= 3) {
                     if (!this.blocked) {
                        if (this.action != 1) {
                           this.setAction(1);
                           this.state = 0;
                        }

                        this.speed = -moveSpeed[this.type];
                     }

                     this.facingRight = false;
                  } else if (dx < -30 || dx > 30 || Math.abs(dy) != 0) {
                     this.phase = 0;
                     this.throwCount = 0;
                  }
               }
            }

         }
      }
   }

   /**
    * A frame advances once frameTick exceeds its duration, so duration 3 shows each frame for 4
    * ticks. At the end, state 0 wraps to frame 0, while state 1 stays on the last frame and
    * becomes state 2. A finished strike (action 4) switches to action 0 at frame 0.
    */
   public final void advanceFrame() {
      if (this.state == 2) {
         return;
      }
      if (this.type == -1) {
         this.frameTick = 0;
         this.frame = 0;
         return;
      }

      ++this.frameTick;
      if (this.frameTick > frameDurations[this.type * 12 + this.action]) {
         this.frameTick = 0;
         ++this.frame;
         if (this.frame >= frameCounts[this.type * 12 + this.action]) {
            if (this.state == 0) {
               this.frame = 0;
            } else {
               --this.frame;
               this.state = 2;
            }
            if (this.action == 4) {
               this.setAction(0);
               return;
            }

         }
      }
   }


   /**
    * Stores the scroll offsets into GameEngine for later reads and clips below the HUD. Bit 0 of
    * transform draws the body, mirrored horizontally when facing left.
    */
   public final void draw(Graphics gc, int cameraX, int transform, int worldOffsetX, int worldOffsetY) {
      gc.setClip(0, clipY, GameEngine.screenWidth, GameEngine.screenHeight - clipY);
      GameEngine.scrollX = worldOffsetX;
      GameEngine.scrollY = worldOffsetY;
      int px = this.getX() + GameEngine.scrollX;
      int py = this.getPixelY() + GameEngine.scrollY;
      ImageFrame[] frames = GameEngine.enemySprites[this.type];
      // Example: type 1, action 4, frame 2 reads index 60 + 20 + 2 = 82.
      byte frameNo = frameData[this.type * 12 * 5 + this.action * 5 + this.frame];
      int flip = 0;
      ImageFrame effect;
      int effectIndex;
      short effectW;

      if ((transform & 1) > 0) {
         if (!this.facingRight) {
            flip = 2;
         }
         frames[frameNo].draw(gc, px, py, flip);
      }
      // drawFlag shows the strike effect for one draw only. effectIndex is the strikes left in the
      // burst: 1 draws one copy, 3 falls through to draw three copies w apart, and 2 draws a pair
      // at px - w/2 and px + w/2 (w = 16 gives -8 and +8).
      if (this.drawFlag) {
         this.drawFlag = false;
         effect = GameEngine.sprites[15];
         effectW = effect.width;
         effectIndex = strikesPerBurst[this.type][this.sequence] - this.throwCount;
         if (effectIndex == 2) {
            px += effectW >> 1;
         }
         switch (effectIndex) {
            case 1:
               effect.draw(gc, px, py, 0);
               break;
            case 3:
               effect.draw(gc, px + effectW, py, 0);
            case 2:
               effect.draw(gc, px - effectW, py, 0);
               effect.draw(gc, px, py, 0);
               break;
            default:
               break;
         }
      }
      if (this.flying) {
         effect = this.flyingShot ? GameEngine.effectSprites[2] : GameEngine.effectSprites[1];
         // A negative velocity mirrors the projectile.
         effect.draw(gc, (this.hitX >> 8) + GameEngine.scrollX, this.hitY + GameEngine.scrollY, this.velX >= 0 ? 0 : 2);
      }
   }

   /**
    * Sets the action only when it changes, so the walk cycle is not restarted.
    */
   public final void walk() {
      if (this.action != 1) {
         this.setAction(1);
      }
      this.state = 0;
      this.speed = this.facingRight ? moveSpeed[this.type] : -moveSpeed[this.type];
   }

   /**
    * timer counts down between strikes. A burst is strikesPerBurst[type][sequence] strikes, 10
    * ticks apart, followed by cooldown[type]. sequence cycles 0-2.
    */
   public final void attack() {
      // Sets drawFlag while timer is 1..14, so draw shows the effect on those ticks.
      if (this.timer < 15 && this.timer > 0) {
         this.drawFlag = true;
      }

      // The countdown pauses while a strike animation plays, and also while the player's action is
      // 17.
      if (this.action == 4) {
         return;
      }

      if (game.playerAction == 17) {
         return;
      }

      this.facingRight = false;
      if (game.playerX() - this.getX() > 0) {
         this.facingRight = true;
      }

      // Example, type 1 at sequence 0 (2 strikes): the first expiry sets timer 10 and the second
      // sets cooldown 35 and sequence 1. That entry is 0, so the next expiry goes straight to
      // cooldown and sequence 2.
      --this.timer;
      if (this.timer < 0) {
         if (strikesPerBurst[this.type][this.sequence] == 0) {
            this.throwCount = 0;
            this.timer = cooldown[this.type];
            if (++this.sequence > 2) {
               this.sequence = 0;
            }
            return;
         }

         ++this.throwCount;
         if (this.throwCount >= strikesPerBurst[this.type][this.sequence]) {
            this.timer = cooldown[this.type];
            this.throwCount = 0;
            if (++this.sequence > 2) {
               this.sequence = 0;
            }
         } else {
            this.timer = 10;
         }

         this.setAction(4);
         this.state = 1;
         // The player's box is 10 × 22, centred on playerX and rising from playerY. The strike box
         // extends right of x when facing right and left otherwise. Player actions 11..13 are not
         // hit.
         if (game.rectsOverlap(game.playerX() - 5, game.playerY() - 22, 10, 22,
                 this.getX() - (this.facingRight ? 0 : offsetX), this.getPixelY() - offsetY, offsetX, hitHeight) &&
                 (game.playerAction < 11 || game.playerAction > 13)) {
            if (!GameEngine.invulnerable && !GameEngine.shielded) {
               game.health -= damage[this.type];
            }

            if (!GameEngine.onLadder) {
               game.setPlayerAction(16);
            }

            game.hitCooldown = 0;
            GameEngine.needsRedraw = true;
         }
      }

   }

   /**
    * When the timer falls below 0, the action is 10 whenever bossStage is 1, for any type, and 3
    * otherwise. The projectile spawns 7 px (1792 >> 8) ahead and 20 px above the feet.
    */
   public final void throwItem() {
      --this.timer;
      if (this.timer < 0) {
         if (game.bossStage == 1) {
            this.setAction(10);
            this.state = 1;
         } else {
            this.setAction(3);
            this.state = 1;
         }

         this.hitX = this.x + (this.facingRight ? 1792 : -1792);
         this.flying = true;
         if (this.type == 3 && game.bossStage == 1) {
            this.hitY = this.getPixelY() - 20;
            this.flyingShot = true;
            // The stage-1 boss shot moves 6 px per tick and falls under gravity in update; other
            // shots move 12 px per tick level, with a sound.
            this.velX = this.facingRight ? 1536 : -1536;
            this.velY = 560;
         } else {
            this.hitY = this.getPixelY() - 20;
            this.flyingShot = false;
            this.velX = this.facingRight ? 3072 : -3072;
            this.velY = 0;
            game.midlet.playSound(0, new Integer(3));
         }

         // The timer restarts at delay[type]: 0 for types 0 and 1, 20 for types 2 and 3.
         this.timer = delay[this.type];
         ++this.throwCount;
         // done is set after maxThrows throws and blocks further throws.
         if (this.throwCount >= maxThrows[this.type]) {
            this.done = true;
         }
      }

   }

   /**
    * For each of the 48 type-and-action pairs, the stream holds a count byte, a duration byte,
    * then count frame indices. A count must be at most 5, the slots per action. On an IOException
    * the rest of the tables keep their earlier values.
    */
   public final void loadFrames(int frameSet) {
      byte[] smallBuf = new byte[5];
      try {
         DataInputStream stream = ResourceLoader.openStream(frameSet);

         for (int animIndex = 0; animIndex < 4; ++animIndex) {
            for (int frameIndex = 0; frameIndex < 12; ++frameIndex) {
               byte size = stream.readByte();
               byte duration = stream.readByte();
               frameCounts[animIndex * 12 + frameIndex] = size;
               frameDurations[animIndex * 12 + frameIndex] = duration;
               stream.readFully(smallBuf, 0, size);
               System.arraycopy(smallBuf, 0, frameData, animIndex * 12 * 5 + frameIndex * 5, size);
            }
         }

         stream.close();
      } catch (IOException ignored) {
      }

   }

   static {
      // hudHeight is read once, at class initialisation, so clipY does not follow later changes to
      // it.
      clipY = GameEngine.hudHeight;
   }
}
