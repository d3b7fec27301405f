/*
 * Runs one battle fighter on a field where posX is horizontal position, posY is depth and
 * posOffset is height above the ground. For the player (typeId 0), handleInput turns key state
 * into setState calls. Each tick, update dispatches on state: 1 walks, 5 plays a hit reaction, 6
 * runs a move and 16 plays a pickup. It then runs the chain timer, the weapon frame and the status
 * timers. Moves are rows of the cells table that startMove loads into velocity, timed events and a
 * damage roll; incoming hits arrive through takeHit, which computes damage, guards, knockdowns,
 * death and drops. statusFlags and effectTimers are shared state that changes the results of
 * setVelocity, setState and the stat bonuses, and a five-slot Popup pool shows texts and numbers
 * above the sprite.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class BattleSprite extends Actor {
  /**
   * Each stat triple keeps the effective value at index 0, the base at index 1 and a temporary
   * bonus at index 2. loadStats and resetStats fill indexes 0 and 1, and applyStatus and
   * updateStatus set and clear index 2 for defense and speed. computeDamage builds outgoing damage
   * from defenseCurrent, and takeHit subtracts attackCurrent from incoming power, so go by these
   * uses rather than the names.
   */
  short[] attackValues = {0, 0, 0};
  short[] attackCurrent = {0, 0, 0};
  short[] defenseValues = {0, 0, 0};
  short[] defenseCurrent = {0, 0, 0};
  short[] speedValues = {0, 0, 0};
  short[] speedCurrent = {0, 0, 0};
  short[] staminaValues = {0, 0, 0};
  /**
   * Only two entries; resetStats writes index 0 and zeroes index 1.
   */
  short[] staminaCurrent = {0, 0};
  /**
   * Item slots read through keys 2 and 8 in setState and updateSkill. (byte) 129 wraps to -127,
   * which is the value the code tests as an empty slot.
   */
  byte[] itemIds = {(byte) 129, (byte) 129};
  byte[] quickItems = {(byte) 129, (byte) 129};
  /**
   * Set to 10 after a flinch in takeHit and counted down once per update. The guard branch of
   * takeHit needs it at 0, so a sprite cannot guard for ten ticks after flinching.
   */
  byte attackCooldown = 0;
  byte unusedCounter;
  /**
   * Guards since the last return to state 0. setState(0) clears it, and when it reaches 4 takeHit
   * forces a knockdown.
   */
  byte comboCount;
  byte behaviorState;
  byte behaviorTicks;
  boolean fromLeft;
  /**
   * One 5-byte row per attacker id, compared by checkAnimCache. Byte 0 of -1 marks an empty row,
   * and byte 3 counts the hits still allowed.
   */
  private byte[][] hitCache;
  byte dropTier;
  /**
   * When non-null, the sprite's death opens a dialog and its drops are richer, and after
   * recovering it may set behaviorState to 1.
   */
  byte[] moveModeTable;
  byte hurtTimer;
  byte mode;
  Image[] weaponImages;
  static byte defaultState = 2;
  byte stage = 0;
  byte[] mask;
  public int screenX;
  public int cameraX;
  public int cameraY;
  public int pixelX;
  public int pixelY;
  boolean showShadow;
  private final byte barWidth = 35;
  private final byte barHeight = 6;
  private int[] barColors;
  private byte weaponFrameOffset;
  /**
   * updateAnimFrame adds a value from this cycle to the weapon image index, so weaponImages needs
   * two entries past each animated base index.
   */
  final byte[] weaponFrameCycle = {0, 0, 0, 0, 1, 1, 2, 2, 1, 1};
  byte[][][] stageMaps;
  byte[] stageFlags;
  private byte weaponImageIndex;
  boolean inTransition;
  int tickCount;
  byte pickupResult;
  final byte idleState = 0;
  final byte walkState = 1;
  final byte attackState = 2;
  short hitState = 3;
  /**
   * Holds moveSpeed while the sprite moves horizontally and 0 otherwise; setDirection also zeroes
   * it.
   */
  int actionTimer;
  int lastDirY;
  int spriteTick;
  byte actionFlag;
  int moveSpeed;
  int acceleration;
  int jumpSpeed = 0;
  int jumpAccel = 0;
  int depthSpeed;
  int depthAccel;
  byte targetState;
  byte aiState = 0;
  /**
   * Bit mask of the nine drop slots filled when this sprite died; init and onStatusEvent(1) clear
   * it.
   */
  short usedDropSlots;
  byte deathTimer;
  byte dropSlot;
  byte recoveryTimer;
  /**
   * -1 means the current move frame has landed no hit. updateSkill uses this to choose between
   * restarting a move and advancing it.
   */
  int lastHitTarget = -1;
  /**
   * damageRoll, isCritical and statusEffect are refreshed by computeDamage on every startMove and
   * passed to battle.applyAttack by canUseSkill.
   */
  short damageRoll;
  /**
   * -127 means no status effect to inflict.
   */
  byte statusEffect = -127;
  boolean isCritical;
  BattleSprite.Popup[] popups;
  /**
   * One countdown per status bit: bit 1 << i uses effectTimers[i].
   */
  short[] effectTimers = new short[8];
  /**
   * Bits as the code uses them: 1 drains HP, 2 keeps the sprite in state 5, 4 halves walk speed, 8
   * inverts the movement keys, 16 blocks item moves, 32 adds a defense bonus, 64 adds a speed
   * bonus, and 128 clears bits 1 to 16 and blocks them.
   */
  short statusFlags;
  byte dirX;
  byte dirY;
  /**
   * startMove sets it to 5, and update counts it down only outside state 6. When it runs out,
   * frameIndex returns to 0, so starting the same move inside that window resumes at the frame
   * updateSkill advanced to. From 5, the reset happens on the sixth tick outside state 6.
   */
  short timer = -1;
  /**
   * Index into cells. 0 is the basic move, other values come from the item slots, and the player
   * can steer move 7.
   */
  byte moveSet;
  byte moveKind;
  /**
   * Values 0 to 4 pick a row of GameConstants.tableData; takeHit folds 5 into 2.
   */
  byte hitType;
  byte deathState;
  byte activeGroup;
  byte roleId;
  byte dialogIndex;
  byte walkSpeed;
  byte jumpInit;

  /**
   * Slots of the five-slot popup pool start null; addPopup and addDamagePopup create them on
   * demand.
   */
  public BattleSprite(GameCanvas canvas) {
    super(canvas);
    popups = new BattleSprite.Popup[5];
  }

  void paint() {
    super.drawSprite();
    if (showShadow) {
      // The arrow sits 10 pixels above the top of the current sprite part, lifted by the height
      // offset. frameCounter % 2 * 2 bobs it by 2 pixels on every other frame.
      int arrowY = this.posY - this.posOffset + this.spriteParts[this.spriteId][1][1];
      this.canvas.drawImageAt(this.canvas.arrowImage, this.posX, arrowY - 10 + GameCanvas.frameCounter % 2 * 2, 33, 0);
    }

    // Only sprites other than the player show the gauge, and only while they have HP; 17 is half
    // the 35-pixel gauge, so the bar is centred on posX.
    if (this.hpCurrent[0] != 0 && this.typeId != 0) {
      this.drawGauge(this.posX - 17, this.posY + 6);
    }

    for (int i = 0; i < this.popups.length; ++i) {
      if (this.popups[i] != null && this.popups[i].lifeTimer > 0) {
        this.popups[i].draw();
      }
    }

  }

  /**
   * The fill width is 34 * hpCurrent / hpValues, so hpValues[0] must not be zero; 50 of 200 HP
   * gives 34 * 50 / 200 = 8 pixels. The second colour is drawn 5 pixels tall and the first 4
   * pixels tall over it, which leaves a one-pixel strip of the second colour under the bar inside
   * the 35 by 6 outline.
   */
  private void drawGauge(int x, int y) {
    this.canvas.graphics.setColor(this.barColors[1]);
    this.canvas.graphics.fillRect(x + 1, y + 1, 34 * this.hpCurrent[0] / this.hpValues[0], 5);
    this.canvas.graphics.setColor(this.barColors[0]);
    this.canvas.graphics.fillRect(x + 1, y + 1, 34 * this.hpCurrent[0] / this.hpValues[0], 4);
    this.canvas.graphics.setColor(0);
    this.canvas.graphics.drawRect(x, y, 35, 6);
  }

  /**
   * Key 131072 hands control to world mode (2, 12) and skips the rest of this tick's input.
   * Otherwise the player's useItem runs every tick before any other key is checked.
   */
  void handleInput() {
    if(KeyState.wasPressed(131072) ){
            canvas.world.setMode((byte)2, (byte)12);
            return;
        }
    if (this.typeId == 0) {
      this.canvas.battle.useItem();
    }
    // This key starts state 6, where setState first tries a pickup. States 6 and 16 ignore it, so
    // a running move or pickup is not restarted.
    if(KeyState.wasPressed(327712) || KeyState.isHeld(327712) ){
            if((state)!=(byte)6 && (state)!=(byte)16  ){
                setState((byte)6,dirX,dirY);
            }
        }
    if(KeyState.wasPressed(10) ){
            // Inside a running move, only the first three frames of the basic move (moveKind 0)
            // can be cancelled, and setState(6) then switches only to an item move.
            if(state == 6 ){
                if((moveKind & 0xFF)==0 && (frameIndex)<3 ){
                    setState((byte)6,dirX,dirY);
                }
            }
            else {
                setState((byte)6,dirX,dirY);
            }
        }
    // Vertical keys set dy to -1 or 1 and keep dirX. A release stops only the vertical component.
    if(KeyState.wasPressed(4100) ){
            setState((byte)1,dirX,(byte)-1);
        }
        else if(KeyState.wasPressed(8448) ){
            setState((byte)1,dirX,(byte)1);
        }
        else if(KeyState.wasReleased(12548)){
            setDirection(dirX,(byte)0);
        }
    if(KeyState.wasPressed(16400) ){
            setState((byte)1,(byte)-1,dirY);
        }
        else if(KeyState.wasPressed(32832) ){
            setState((byte)1,(byte)1,dirY);
        }
        else if(KeyState.wasReleased(49232) && state == 1 ){
            setDirection((byte)0,dirY);
        }
  }

  /**
   * Restores walking from the keys still held. It is called after setState(0) and when status bits
   * 4 or 8 expire, so that speed and key direction are recomputed. It does nothing while paused or
   * when loadState is not 3.
   */
  void resetMoveInput() {
    if (!GameConfig.paused && this.canvas.loadState == 3) {
      if (KeyState.isHeld(4100)) {
        this.setState((byte) 1, this.dirX, (byte) -1);
      } else if (KeyState.isHeld(8448)) {
        this.setState((byte) 1, this.dirX, (byte) 1);
      }

      if (KeyState.isHeld(16400)) {
        this.setState((byte) 1, (byte) -1, this.dirY);
      } else if (KeyState.isHeld(32832)) {
        this.setState((byte) 1, (byte) 1, this.dirY);
      }

    }
  }

  /**
   * Per-tick driver. It counts down the two cooldowns, runs the state handler, then the chain
   * timer, the weapon frame and the status timers in that order.
   */
  void update() {
    this.actionFlag = 0;
    // Both timers floor at 0 instead of going negative.
    this.attackCooldown = --this.attackCooldown < 0 ? 0 : this.attackCooldown;
    this.hurtTimer = --this.hurtTimer < 0 ? 0 : this.hurtTimer;
    // State 0 has no handler here; the sprite simply stands until input or a hit changes its
    // state.
    switch (this.state) {
      case 1:
        this.updateIdle();
        break;
      case 5:
        this.updateAttack();
        break;
      case 6:
        this.updateSkill();
        break;
      case 16:
        this.updateHurt();
    }

    // The timer is held while a move runs, so the chain position is kept for the whole move.
    if (this.state != 6 && this.timer > -1 && this.timer-- < 1) {
      this.timer = -1;
      this.frameIndex = 0;
      this.lastHitTarget = -1;
    }

    this.updateAnimFrame();
    this.updateStatus();
  }

  /**
   * hitCache must be allocated before clearCache marks its 17 rows empty. initColors picks the bar
   * colours from typeId as it stands after setData.
   */
  void init(Image[] imgs, byte slot, byte unitId, short[][] rects, short[][][] parts, byte[][][] sequences, byte[][][] moveFrames, byte[][][] eventLists, byte sizeX, byte sizeY) {
    this.setData(imgs, slot, unitId, rects, parts, sequences, moveFrames, eventLists, sizeX, sizeY);
    this.setOrder(slot);
    this.hitCache = new byte[17][5];
    this.usedDropSlots = 0;
    this.behaviorState = 0;
    this.clearCache();
    this.initColors();
  }

  /**
   * weaponImages is assigned before updateFrameImage indexes it. loadStats then recomputes stats
   * for the current stage and refills them.
   */
  void setResources(Image[] imgs, byte[][][] poses, byte[] poseIds) {
    this.weaponImages = imgs;
    this.stageMaps = poses;
    this.stageFlags = poseIds;
    this.updateFrameImage();
    this.loadStats();
  }

  void updateAnimFrame() {
    // Only stages 9, 19 and 21 and above animate their frame image. The frame is taken from the
    // weaponFrameCycle cycle of 10 ticks.
    if ((this.stage == 9 || this.stage == 19 || this.stage >= 21) && this.weaponImages != null) {
      this.weaponFrameOffset = this.weaponFrameCycle[GameCanvas.frameCounter % this.weaponFrameCycle.length];
      this.updateFrameImage();
    }

  }

  /**
   * battle maps the stage to a base image index; 10 is redirected to 12 and every other value
   * passes through. The current cycle offset is then added, and the result replaces images[2].
   */
  void updateFrameImage() {
    this.weaponImageIndex = this.canvas.battle.toWeaponImageIndex(this.stage);
    byte index = this.weaponImageIndex;
    if (this.weaponImageIndex >= 9) {
      index = index == 10 ? (byte) 12 : index;
    }

    this.images[2] = this.weaponImages[index + this.weaponFrameOffset];
  }

  /**
   * Effective stat = base + weaponAttributes[stage] column, with the HP and stamina columns
   * multiplied by 5. A base HP of 100 with a column value of 4 gives 120. Current values are
   * refilled to the new maximum, so a call also heals.
   */
  public void loadStats() {
    this.defenseValues[0] = (short) (this.defenseValues[1] + GameConfig.weaponAttributes[this.stage][0]);
    this.defenseCurrent[0] = this.defenseValues[0];
    this.attackValues[0] = (short) (this.attackValues[1] + GameConfig.weaponAttributes[this.stage][1]);
    this.attackCurrent[0] = this.attackValues[0];
    this.hpValues[0] = (short) (this.hpValues[1] + GameConfig.weaponAttributes[this.stage][2] * 5);
    this.hpCurrent[0] = this.hpValues[0];
    this.staminaValues[0] = (short) (this.staminaValues[1] + GameConfig.weaponAttributes[this.stage][3] * 5);
    this.staminaCurrent[0] = this.staminaValues[0];
    this.speedValues[0] = (short) (this.speedValues[1] + GameConfig.weaponAttributes[this.stage][4]);
    this.speedCurrent[0] = this.speedValues[0];
  }

  /**
   * Only byte 0 of each row is reset. checkAnimCache treats -1 there as an empty row and stores
   * the next hit it sees.
   */
  void clearCache() {
    for (int i = 0; i < this.hitCache.length; ++i) {
      this.hitCache[i][0] = -1;
    }

  }

  /**
   * Also zeroes deathTimer. The player gets the second colour pair and every other sprite the
   * first.
   */
  void initColors() {
    this.deathTimer = 0;
    int[][] colors = new int[][]{{16769442, 14705408}, {13893483, 47747}};
    if (this.typeId == 0) {
      this.barColors = colors[1];
    } else {
      this.barColors = colors[0];
    }

  }

  void setOrder(byte order) {
    this.order = order;
  }

  /**
   * While in state 5, only 0 and 5 are accepted, so walking or moves cannot cancel a hit reaction.
   * The animation counters at the end are reset only when a case reaches them; the early returns
   * leave the running animation untouched.
   */
  void setState(byte newState, byte dx, byte dy) {
    if (this.state != 5 || newState == 5 || newState == 0) {
      switch (newState) {
        // Standing: stops motion, clears the guard count and the hit cache, and sets subState 5,
        // which takeHit requires before a grounded sprite can flinch or guard.
        case 0:
          this.setDirection((byte) 0, (byte) 0);
          this.state = 0;
          this.seqIndex = 0;
          this.spriteId = 0;
          this.attackResult = 0;
          this.comboCount = 0;
          if (this.typeId == 0) {
            this.resetMoveInput();
          }

          this.subState = 5;
          this.clearCache();
          break;
        case 1:
          if (this.state == 16) {
            return;
          }

          // Walking input never changes state during a move; only move 7 takes a new direction
          // from it.
          if (this.state == 6) {
            if (this.moveSet == 7) {
              // Under status bit 8 the key mapping is inverted. Key 4100 yields dy 1 here, the
              // opposite of handleInput's -1, and the same swap applies to 8448, 16400 and 32832.
              if ((this.statusFlags & 8) != 0) {
                if (!KeyState.wasPressed(4100) && !KeyState.isHeld(4100)) {
                  if (KeyState.wasPressed(8448) || KeyState.isHeld(8448)) {
                    dy = -1;
                  }
                } else {
                  dy = 1;
                }

                if (!KeyState.wasPressed(16400) && !KeyState.isHeld(16400)) {
                  if (KeyState.wasPressed(32832) || KeyState.isHeld(32832)) {
                    dx = -1;
                  }
                } else {
                  dx = 1;
                }
              }

              this.setDirection(dx, dy);
            }

            return;
          }

          // The same inversion applies to ordinary walking.
          if ((this.statusFlags & 8) != 0) {
            if (!KeyState.wasPressed(4100) && !KeyState.isHeld(4100)) {
              if (KeyState.wasPressed(8448) || KeyState.isHeld(8448)) {
                dy = -1;
              }
            } else {
              dy = 1;
            }

            if (!KeyState.wasPressed(16400) && !KeyState.isHeld(16400)) {
              if (KeyState.wasPressed(32832) || KeyState.isHeld(32832)) {
                dx = -1;
              }
            } else {
              dx = 1;
            }
          }

          this.setDirection(dx, dy);
          this.state = 1;
          this.seqIndex = 1;
          // Walking uses walkSpeed as horizontal speed and jumpInit as depth speed; setVelocity
          // halves both under status bit 4.
          this.setVelocity(this.walkSpeed, 0, 0, 0, this.jumpInit, 0);
          this.setHeading(dx);
          this.phase = 1;
          break;
        case 5:
          // After a guard (attackResult 2), sequence 4 plays instead of 5.
          this.state = 5;
          this.seqIndex = 5;
          if (this.attackResult == 2) {
            this.seqIndex = 4;
          }
          break;
        case 6:
          // -127 means nothing was picked up, -126 a full bag, 74 gold, and any other value an
          // item id that is passed to nameOf.
          this.pickupResult = -127;
          if (KeyState.wasPressed(327712) || KeyState.isHeld(327712)) {
            this.pickupResult = this.canvas.battle.pickUpNearbyItem();
          }

          if (this.typeId == 0 && this.pickupResult > -127) {
            if (this.pickupResult == -126) {
              this.addPopup("背包满了", (byte) 10, (byte) 0);
              // With fewer than 30 bag slots, the game switches to world mode (2, 15) with
              // groupIndex 8 and the matching price.
              if (this.canvas.world.bagSize < 30) {
                this.canvas.world.blendIndex = 1;
                this.canvas.saveState.groupIndex = 8;
                this.canvas.world.price = this.canvas.world.blendValues[this.canvas.saveState.groupIndex];
                this.canvas.world.setMode((byte) 2, (byte) 15);
              }
            } else if (this.pickupResult == 74) {
              this.addPopup("金币+" + this.canvas.battle.lastGoldPickup, (byte) 10, (byte) 0);
            } else {
              this.addPopup("" + this.canvas.world.nameOf((int) this.pickupResult), (byte) 10, (byte) 0);
            }

            this.actionTimer = 0;
            this.state = 16;
            this.seqIndex = 16;
          } else {
            // itemId 0 is the basic move. The item keys only count for the player on the ground,
            // and pressing one over an empty slot aborts the whole call.
            byte itemId = 0;
            if (this.posOffset == 0 && this.typeId == 0) {
              if (KeyState.wasPressed(2) && this.itemIds[0] == -127 || KeyState.wasPressed(8) && this.itemIds[1] == -127) {
                return;
              }

              if (KeyState.wasPressed(2) && this.itemIds[0] != -127) {
                itemId = this.itemIds[0];
              } else if (KeyState.wasPressed(8) && this.itemIds[1] != -127) {
                itemId = this.itemIds[1];
              }
            }

            // A repeated basic attack during a move is ignored here; updateSkill handles chaining.
            if (this.state == 6 && itemId == 0) {
              return;
            }

            if (itemId != 0 && (this.statusFlags & 16) != 0) {
              return;
            }

            // Only the player is checked with canAffordMove; for other sprites trySpend runs
            // unchecked.
            if (this.typeId == 0 && !this.canvas.battle.canAffordMove((int) itemId)) {
              return;
            }

            this.actionTimer = 0;
            this.canvas.battle.trySpend(itemId);
            this.startMove(itemId, this.frameIndex);
            this.state = 6;
          }
          break;
        case 16:
          // Pickup state: the sprite stands still until updateHurt sees the animation end.
          this.setDirection((byte) 0, (byte) 0);
          this.state = 16;
          this.seqIndex = 16;
      }

      this.stepIndex = 0;
      this.frameCounter = 0;
      this.animEnded = false;
    }
  }

  void setDirection(byte dx, byte dy) {
    this.dirY = dy;
    this.dirX = dx;
    this.actionTimer = 0;
  }

  /**
   * A zero direction keeps the previous facing.
   */
  void setHeading(byte dir) {
    if (dir != 0) {
      this.facing = dir;
    }
  }

  /**
   * Handler for state 1. The player returns to state 0 when no key in 61780 is held or both
   * directions are zero, unless a script is running. Other sprites keep moving until something
   * else changes their state.
   */
  void updateIdle() {
    if (this.typeId == 0 && (!KeyState.isHeld(61780) || this.dirX == 0 && this.dirY == 0) && !this.canvas.battle.scriptRunning) {
      this.setState((byte) 0, this.dirX, this.dirY);
      this.actionTimer = 0;
    } else {
      this.applyMovement();
    }
  }

  /**
   * Loads one frame row of cells. Column 0 is the event list, 1 the animation sequence, 2 to 7 the
   * velocities, 8 the hit mode for applyAttack, 9 the hit count, 10 the chain flag, 11 the event
   * code, 12 the hit tolerance, 13 the damage factor, and columns past 14 the status roll.
   */
  void startMove(byte newMove, byte frameStart) {
    this.phase = 2;
    this.inTransition = true;
    this.timer = 5;
    this.lastHitTarget = -1;
    this.actionTimer = 0;
    // A start frame past the last one wraps to 0, and a different move always starts at 0.
    // updateSkill relies on this when it passes ++frameIndex.
    this.frameIndex = frameStart > this.cells[newMove].length - 1 ? 0 : frameStart;
    if (this.moveSet != newMove) {
      this.frameIndex = 0;
    }

    this.moveSet = newMove;
    this.moveKind = this.moveSet > 0 ? (byte) 1 : (byte) 0;
    this.column = this.moveSet;
    this.row = this.frameIndex;
    this.stepIndex = 0;
    this.frameCounter = 0;
    this.animEnded = false;
    this.seqIndex = this.cells[this.moveSet][this.frameIndex][1];
    // Arguments, in order: |column 2| horizontal speed, column 5 its acceleration, column 3 jump
    // speed, column 6 jump acceleration, |column 4| depth speed and column 7 depth acceleration.
    this.setVelocity(Math.abs(this.cells[this.moveSet][this.frameIndex][2]), this.cells[this.moveSet][this.frameIndex][5], this.cells[this.moveSet][this.frameIndex][3], this.cells[this.moveSet][this.frameIndex][6], Math.abs(this.cells[this.moveSet][this.frameIndex][4]), this.cells[this.moveSet][this.frameIndex][7]);
    this.hitTolerance = this.cells[this.moveSet][this.frameIndex][12];
    this.hitCount = this.cells[this.moveSet][this.frameIndex][9];
    this.eventCode = this.cells[this.moveSet][this.frameIndex][11];
    this.spriteId = (short) this.animSeq[this.seqIndex][this.stepIndex][0];
    // The sign of column 2 is relative to facing. With facing -1, a value of 3 gives dirX -1
    // (forward) and -3 gives 1 (backward); 0 stops.
    this.dirX = this.facing * this.cells[this.moveSet][this.frameIndex][2] > 0 ? (byte) 1 : -1;
    if (this.cells[this.moveSet][this.frameIndex][2] == 0) {
      this.dirX = 0;
    }

    this.dirY = this.cells[this.moveSet][this.frameIndex][4] > 0 ? (byte) 1 : -1;
    if (this.cells[this.moveSet][this.frameIndex][4] == 0) {
      this.dirY = 0;
    }

    // Events and the damage roll are loaded last because they read the moveSet and frameIndex just
    // set.
    this.loadMoveData();
    this.computeDamage();
  }

  /**
   * Column 0 selects a list of timed events in attrs; -1 leaves the frame with no events.
   */
  void loadMoveData() {
    byte eventListIndex = this.cells[this.moveSet][this.frameIndex][0];
    if (eventListIndex != -1) {
      this.slots = this.attrs[eventListIndex];
    } else {
      this.slots = (byte[][]) null;
    }

  }

  /**
   * Each 8-byte slot fires once, on the first tick of the step named by triggerTick. The x offset
   * is mirrored by facing, y is added to the height and z to the depth. Type 13 spawns a battle
   * effect facing the other way, type 14 a projectile owned by this sprite, and other types do
   * nothing.
   */
  private void applyHitBoxes() {
    if (this.slots != null) {
      for (int i = 0; i < this.slots.length; ++i) {
        byte type = this.slots[i][0];
        byte effectId = this.slots[i][1];
        byte param = this.slots[i][2];
        byte triggerTick = this.slots[i][3];
        byte offsetX = this.slots[i][4];
        byte offsetY = this.slots[i][5];
        byte offsetZ = this.slots[i][6];
        byte kind = this.slots[i][7];
        if (this.frameCounter == 0 && triggerTick == this.stepIndex) {
          if (type == 13) {
            this.canvas.battle.spawnEffect(effectId, this.posX + this.facing * offsetX, this.posOffset + offsetY, this.posY + offsetZ, kind, (byte) (-1 * this.facing), param);
          } else if (type == 14) {
            this.spawnEffect(effectId, this.posX + this.facing * offsetX, this.posOffset + offsetY, this.posY + offsetZ, kind, param);
          }
        }
      }

    }
  }

  void spawnEffect(byte effect, int x, int y, int z, byte kind, byte param) {
    this.canvas.battle.spawnProjectile(this, effect, x, y, z, kind, param);
  }

  /**
   * Handler for state 6. When a frame's animation ends, it decides whether to restart, chain,
   * switch to an item move or stand. Every tick it then fires timed events, moves the sprite, and
   * can auto-advance on a hit.
   */
  void updateSkill() {
    if (this.animEnded) {
      if (GameConfig.dialogOpen) {
        KeyState.resetAll();
      }

      byte prevIndex = this.frameIndex;
      // A frame with no hit and no positive chain column 10 restarts the move at frame 0.
      // Otherwise the hit marker clears and the index advances, wrapping after the last frame.
      if (this.lastHitTarget == -1 && (this.cells[this.moveSet][this.frameIndex].length <= 10 || this.cells[this.moveSet][this.frameIndex][10] <= 0)) {
        this.frameIndex = 0;
      } else {
        this.lastHitTarget = -1;
        this.frameIndex = ++this.frameIndex > this.cells[this.moveSet].length - 1 ? 0 : this.frameIndex;
      }

      if (this.typeId == 0) {
        // Holding the attack key during the basic move keeps it running from the next index.
        if (KeyState.isHeld(327712) && this.moveSet == 0) {
          this.startMove(this.moveSet, this.frameIndex);
        } else if ((KeyState.isHeld(2) && this.itemIds[0] != -127 || KeyState.isHeld(8) && this.itemIds[1] != -127) && (this.moveSet == 0 && prevIndex < 3 || this.moveSet != 0 && this.moveSet != 7 && prevIndex == this.cells[this.moveSet].length - 2 || this.moveSet != 0 && this.cells[this.moveSet].length == 1)) {
          byte itemId = KeyState.isHeld(2) ? this.itemIds[0] : this.itemIds[1];
          if ((this.statusFlags & 16) == 0 && this.canvas.battle.canAffordMove((int) itemId)) {
            this.actionTimer = 0;
            this.frameIndex = 0;
            this.canvas.battle.trySpend(itemId);
            this.startMove(itemId, this.frameIndex);
            this.state = 6;
            this.stepIndex = 0;
            this.frameCounter = 0;
            this.animEnded = false;
          } else if (this.cells[this.moveSet][prevIndex][10] > 0) {
            this.canvas.battle.trySpend(this.moveSet);
            this.startMove(this.moveSet, this.frameIndex);
          } else {
            this.setState((byte) 0, this.dirX, this.dirY);
          }
        } else if (this.cells[this.moveSet][prevIndex][10] > 0) {
          this.canvas.battle.trySpend(this.moveSet);
          this.startMove(this.moveSet, this.frameIndex);
        } else {
          this.setState((byte) 0, this.dirX, this.dirY);
        }
      } else if (this.cells[this.moveSet][prevIndex][10] > 0) {
        this.startMove(this.moveSet, this.frameIndex);
      } else {
        this.setState((byte) 0, this.dirX, this.dirY);
      }
    }

    this.applyHitBoxes();
    // Move 7 is steered by the player. Frame 4 stops it; on other frames, held keys set the
    // direction through resetMoveInput, which only sets direction in state 6, and speed is fixed
    // at 4 with jumpInit as depth speed.
    if (this.typeId == 0 && this.state == 6 && this.moveSet == 7) {
      if (this.frameIndex == 4) {
        this.setDirection((byte) 0, (byte) 0);
      } else {
        this.resetMoveInput();
        this.setVelocity(4, this.cells[this.moveSet][this.frameIndex][5], this.cells[this.moveSet][this.frameIndex][3], this.cells[this.moveSet][this.frameIndex][6], this.jumpInit, this.cells[this.moveSet][this.frameIndex][7]);
        this.setHeading(this.dirX);
        this.applyMovement();
      }
    } else {
      this.applyMovement();
    }

    // Chain column value 2 advances as soon as applyAttack returns true on this tick.
    if (this.canUseSkill(this.cells[this.moveSet][this.frameIndex][8]) && this.cells[this.moveSet][this.frameIndex][10] == 2) {
      this.startMove(this.moveSet, ++this.frameIndex);
    }

    // Event code 3 shakes the view on every tick while that frame is current.
    if (this.eventCode == 3) {
      this.canvas.world.shakeView();
    }

  }

  /**
   * Handler for state 16; when its animation ends, the sprite returns to state 0.
   */
  void updateHurt() {
    if (this.animEnded) {
      this.setState((byte) 0, this.dirX, this.dirY);
    }

  }

  /**
   * Integrates one tick of motion on all three axes. A walking player then checks world triggers.
   */
  void applyMovement() {
    if (this.dirX != 0) {
      this.actionTimer = this.moveSpeed;
    } else {
      this.actionTimer = 0;
    }

    // A negative acceleration brakes to a stop and never reverses the motion; a positive one is
    // not capped.
    this.moveSpeed += this.acceleration;
    if (this.acceleration < 0) {
      this.moveSpeed = this.moveSpeed < 0 ? 0 : this.moveSpeed;
    }

    this.posX = (short) (this.posX + this.dirX * this.moveSpeed);
    if (this.typeId == 0) {
      // Only the player is held inside viewX .. viewX + screenWidth.
      this.posX = (short) (this.posX > GameConfig.viewX + GameConfig.screenWidth ? GameConfig.viewX + GameConfig.screenWidth : this.posX);
      this.posX = (short) (this.posX < GameConfig.viewX ? GameConfig.viewX : this.posX);
    }

    // Depth speed is not clamped and may turn negative, which reverses the depth motion; the
    // position itself stays within minDepth .. maxDepth.
    this.depthSpeed += this.depthAccel;
    this.posY = (short) (this.posY + this.dirY * this.depthSpeed);
    this.posY = this.posY > GameConfig.maxDepth ? GameConfig.maxDepth : this.posY;
    this.posY = this.posY < GameConfig.minDepth ? GameConfig.minDepth : this.posY;
    if (this.dirY != 0) {
      this.lastDirY = this.dirY * this.depthSpeed;
    }

    // Height is advanced before gravity is applied. With jumpSpeed 10 and jumpAccel -3, heights
    // run 10, 17, 21, 22, 20, 15, 7, then -4, which lands at 0 and clears both jump values.
    this.posOffset += this.jumpSpeed;
    this.jumpSpeed += this.jumpAccel;
    if (this.posOffset < 0) {
      this.posOffset = 0;
      this.jumpSpeed = 0;
      this.jumpAccel = 0;
    }

    if (this.state == 1 && this.typeId == 0) {
      this.canvas.world.checkTriggers(this);
    }

  }

  /**
   * Under status bit 4, while walking or in move 7, horizontal and depth speeds are halved with
   * integer division (7 becomes 3). Jump values and accelerations are kept.
   */
  void setVelocity(int velocity, int acceleration, int jumpSpeed, int jumpAccel, int depthSpeed, int depthAccel) {
    if ((this.state == 1 || this.state == 6 && this.moveSet == 7) && (this.statusFlags & 4) != 0) {
      depthSpeed = depthSpeed * 50 / 100;
      velocity = velocity * 50 / 100;
    }

    this.jumpSpeed = jumpSpeed;
    this.jumpAccel = jumpAccel;
    this.moveSpeed = velocity;
    this.acceleration = acceleration;
    this.depthSpeed = depthSpeed;
    this.depthAccel = depthAccel;
  }

  void setTargetState(byte targetState) {
    this.targetState = targetState;
  }

  /**
   * Resolves one incoming hit. It turns the sprite toward the attacker, picks flinch, guard or
   * launch, applies damage and death, and spawns an impact effect.
   */
  void takeHit(int[] hitPos, byte hitMode, byte impactKind, short power, boolean critical, short attackerX) {
    this.attackResult = 0;
    this.hitType = hitMode;
    // Mode 5 uses row 2 for movement, but the original hitMode still picks the impact effect at
    // the end.
    this.hitType = this.hitType == 5 ? (byte) 2 : this.hitType;
    switch (this.hitType) {
      case 4:
        this.recoveryTimer = 4;
        // falls through: handled like a light hit
      case 0:
        // Only a grounded sprite that is not already in a knockdown (subState 5 marks standing)
        // can flinch or guard.
        if (this.posOffset == 0 && (this.state != 5 || this.subState == 5)) {
          // In a move with mode 1, the sprite takes damage but keeps its state.
          if (this.state == 6 && this.mode == 1) {
            this.attackResult = 1;
          } else {
            this.facing = attackerX > this.posX ? 1 : (attackerX < this.posX ? -1 : this.facing);
            this.setMoveDirection(GameConstants.tableData[this.hitType][0], GameConstants.tableData[this.hitType][2]);
            this.setDirection((byte) (-1 * this.facing), this.dirY);
            // Only sprites other than the player guard. They need an animation for sequence 4, a
            // zero cooldown, and either an ongoing guard or a roll below statusValues[typeId] out
            // of 100.
            if (this.animSeq[4].length > 0 && this.attackCooldown == 0 && this.typeId != 0 && (this.seqIndex == 4 || this.canvas.world.randomIndex(100) < GameConstants.statusValues[this.typeId])) {
              this.setMoveDirection((byte) 6, (byte) 0);
              this.setVelocity(9, -3, 0, 0, 0, 0);
              this.attackResult = 2;
              ++this.comboCount;
              if (this.comboCount < 4) {
                this.setState((byte) 5, this.dirX, this.dirY);
              }
            } else if (this.hpCurrent[0] > 0) {
              this.setMoveDirection((byte) 2, (byte) 0);
              this.setVelocity(2, 0, 0, 0, 0, 0);
              this.applyMovement();
              this.actionTimer = 0;
              this.attackResult = 1;
              this.setState((byte) 5, this.dirX, this.dirY);
              if (this.typeId == 0) {
                // The player's flinch randomly uses sequence 5 or 6.
                this.seqIndex = (byte) (5 + this.canvas.world.randomIndex(2));
              }
            }
          }
        } else if (this.posOffset != 0 || this.subState == 2) {
          this.facing = attackerX > this.posX ? 1 : (attackerX < this.posX ? -1 : this.facing);
          this.setMoveDirection(GameConstants.tableData[this.hitType][0], GameConstants.tableData[this.hitType][2]);
          this.takeHitAt(hitPos, impactKind, power, critical, attackerX);
        }
        break;
      case 1:
      case 2:
      case 3:
        if (this.posOffset == 0 && (this.state != 5 || this.subState == 5)) {
          if (this.state == 6 && this.mode == 1) {
            // In mode 1, a heavy hit only pushes the sprite away from the attacker, at speed 20
            // slowing by 5 per tick.
            this.dirX = attackerX > this.posX ? -1 : (attackerX < this.posX ? 1 : this.dirX);
            this.attackResult = 1;
            this.setVelocity(20, -5, 0, 0, 0, 0);
            break;
          }

          this.facing = attackerX > this.posX ? 1 : (attackerX < this.posX ? -1 : this.facing);
          this.setMoveDirection(GameConstants.tableData[this.hitType][0], GameConstants.tableData[this.hitType][2]);
          if (this.animSeq[4].length > 0 && this.attackCooldown == 0 && this.typeId != 0 && (this.seqIndex == 4 || this.canvas.world.randomIndex(100) < GameConstants.statusValues[this.typeId])) {
            this.setMoveDirection((byte) 6, (byte) 0);
            this.setVelocity(12, -3, 0, 0, 0, 0);
            this.attackResult = 2;
            ++this.comboCount;
            if (this.comboCount < 4) {
              this.setState((byte) 5, this.dirX, this.dirY);
            }
            break;
          }
        } else {
          this.facing = attackerX > this.posX ? 1 : (attackerX < this.posX ? -1 : this.facing);
          this.setMoveDirection(GameConstants.tableData[this.hitType][0], GameConstants.tableData[this.hitType][2]);
        }

        // Heavy hits launch unless guarded.
        if (this.attackResult != 2) {
          this.enterState(this.hitType);
        }
        break;
      default:
        this.attackResult = 0;
    }

    if (this.attackResult != 0) {
      if (this.attackResult == 1) {
        this.attackCooldown = 10;
      }

      // Power 60 against attackCurrent 25 gives 35, or 17 when guarded. Power 20 against 25 gives
      // -5, which is raised to the minimum of 1.
      int reduced = power - this.attackCurrent[0];
      if (this.attackResult == 2) {
        reduced /= 2;
      }

      int damage = reduced < 1 ? 1 : reduced;
      this.addDamagePopup(damage, critical);
      // With fightState above 0, no HP changes. While a script runs, HP is kept but the death
      // checks still run.
      if (this.canvas.battle.fightState <= 0) {
        if (!this.canvas.battle.scriptRunning) {
          this.adjustHp(-damage);
        }

        if (this.hpCurrent[0] < 1) {
          // The dialog and pause happen once, since deathState 2 blocks repeats.
          if (this.moveModeTable != null && this.deathState != 2) {
            this.canvas.battle.showDialog(this, (byte) 0);
            this.deathState = 2;
            GameConfig.paused = true;
          }

          // A light hit that kills is upgraded to a row 2 launch.
          if (this.hitType == 0) {
            this.hitType = 2;
            this.setMoveDirection(GameConstants.tableData[this.hitType][0], GameConstants.tableData[this.hitType][2]);
            this.enterState((byte) 2);
          } else {
            this.enterState(this.hitType);
          }
        } else if (this.comboCount == 4) {
          this.hitType = 2;
          this.setMoveDirection(GameConstants.tableData[this.hitType][0], GameConstants.tableData[this.hitType][2]);
          this.enterState((byte) 2);
        }
      }

      this.phase = 0;
    }

    // Effect choice: impactKind 0 gives effect 0, kind 1 gives 5, mode 5 gives effect 4 at the
    // sprite's own body, otherwise effect 4 at the hit point, and a guard gives effect 3.
    if (this.attackResult == 1) {
      if (impactKind == 0) {
        this.canvas.battle.spawnEffect((byte) 0, hitPos[0], hitPos[1], hitPos[2], (byte) -2, this.facing, (byte) 0);
      } else if (impactKind == 1) {
        this.canvas.battle.spawnEffect((byte) 5, hitPos[0], hitPos[1], hitPos[2], (byte) -2, this.facing, (byte) 0);
      } else if (hitMode == 5) {
        this.canvas.battle.spawnEffect((byte) 4, this.posX, this.posOffset + 10, this.posY, (byte) -2, this.facing, (byte) 0);
      } else {
        this.canvas.battle.spawnEffect((byte) 4, hitPos[0], hitPos[1], hitPos[2], (byte) -2, this.facing, (byte) 0);
      }
    } else if (this.attackResult == 2) {
      this.canvas.battle.spawnEffect((byte) 3, hitPos[0], hitPos[1], hitPos[2], (byte) -2, this.facing, (byte) 0);
    }

  }

  /**
   * Launches the sprite into the air with tableData velocities. It is skipped while the sprite is
   * lying down (subState 3).
   */
  private void enterState(byte hitType) {
    if (this.subState != 3) {
      this.attackResult = 1;
      this.setState((byte) 5, this.dirX, this.dirY);
      this.subState = 2;
      this.seqIndex = 2;
      // Row columns: 0 horizontal speed, 3 its acceleration, 1 jump speed, 4 jump acceleration, 2
      // depth speed, 5 depth acceleration.
      this.setVelocity(GameConstants.tableData[hitType][0], GameConstants.tableData[hitType][3], GameConstants.tableData[hitType][1], GameConstants.tableData[hitType][4], GameConstants.tableData[hitType][2], GameConstants.tableData[hitType][5]);
    }
  }

  /**
   * Outside state 5, the hit is replayed as mode 2, which launches an airborne sprite through
   * enterState. Inside state 5, the sprite is relaunched directly from row 2, even when lying
   * down.
   */
  private void takeHitAt(int[] hitPos, byte impactKind, short power, boolean critical, short attackerX) {
    if (this.state != 5) {
      this.takeHit(hitPos, (byte) 2, impactKind, power, critical, attackerX);
    } else {
      this.attackResult = 1;
      this.hitType = 2;
      this.subState = 2;
      this.seqIndex = 2;
      this.attackResult = 1;
      this.setVelocity(GameConstants.tableData[this.subState][0], GameConstants.tableData[this.subState][3], GameConstants.tableData[this.subState][1], GameConstants.tableData[this.subState][4], GameConstants.tableData[this.subState][2], GameConstants.tableData[this.subState][5]);
    }

  }

  /**
   * A positive x moves the sprite opposite to its facing. takeHit turns it toward the attacker
   * first, so this pushes it away from the attacker.
   */
  void setMoveDirection(byte moveX, byte moveY) {
    if (moveX != 0) {
      this.dirX = moveX > 0 ? (byte) (-1 * this.facing) : this.facing;
    } else {
      this.dirX = 0;
    }

    if (moveY != 0) {
      this.dirY = moveY > 0 ? (byte) 1 : -1;
    } else {
      this.dirY = 0;
    }

  }

  /**
   * Handler for state 5. Launches run subStates 2 (airborne), 3 (lying) and then 6 (dying) or
   * standing; flinches and guards end when their animation does.
   */
  void updateAttack() {
    // The main branch runs while the animation plays, or for unguarded launches (hitType other
    // than 0) until their subState flow ends.
    if (this.hitType != 0 && this.attackResult != 2 || !this.animEnded) {
      if (this.hitType != 0) {
        // hitType 4 waits 4 ticks and then, if the sprite is grounded, upgrades to a launch.
        if (this.hitType == 4 && this.recoveryTimer > 0) {
          this.recoveryTimer = --this.recoveryTimer < 0 ? 0 : this.recoveryTimer;
          if (this.recoveryTimer == 0 && this.posOffset == 0) {
            this.hitType = 2;
            this.enterState((byte) 2);
          }
        }

        this.applyMovement();
        switch (this.subState) {
          case 2:
            if (this.posOffset == 0) {
              this.subState = 3;
              this.seqIndex = 3;
              this.frameCounter = 0;
              this.spriteId = 0;
              this.animEnded = false;
            }
            break;
          case 3:
            this.dirX = 0;
            this.dirY = 0;
            if (this.animEnded) {
              if (this.hpCurrent[0] < 1) {
                this.setMoveDirection((byte) 0, (byte) 0);
                this.subState = 6;
                this.seqIndex = 3;
                this.frameCounter = 0;
                this.spriteId = 0;
                this.animEnded = false;
                this.deathTimer = 0;
                if (this.typeId != 0) {
                  this.canvas.world.recordTaskProgress((byte) 1, new byte[]{this.typeId, 1});
                }
              } else if ((this.statusFlags & 2) != 0) {
                this.seqIndex = 5;
                this.subState = 5;
                this.hitType = 0;
                this.clearCache();
              } else {
                this.setState((byte) 0, this.dirX, this.dirY);
                this.subState = 5;
                // After getting up, sprites with moveModeTable have an 80% chance to set
                // behaviorState 1.
                if (this.moveModeTable != null && this.canvas.world.randomIndex(100) < 80) {
                  this.behaviorState = 1;
                }

                if (this.typeId == 0) {
                  this.hurtTimer = 10;
                }
              }
            }
            break;
          case 6:
            // The sprite blinks on odd frames; on the seventh tick (deathTimer past 5), the
            // player's death opens world mode (2, 15) and other sprites spawn their drops.
            if (this.deathTimer++ > 5) {
              this.visible = true;
              this.activeGroup = 0;
              if (this.typeId == 0) {
                this.canvas.saveState.groupIndex = 1;
                this.canvas.world.price = this.canvas.world.blendValues[this.canvas.saveState.groupIndex];
                this.canvas.world.setMode((byte) 2, (byte) 15);
              } else {
                this.dropSlot = 4;
                byte extraDrops = 0;
                short dropX = this.posX;
                short dropY = this.posY;
                // The drop point is kept 50 from the map edges and 20 from the depth limits, so
                // posX 30 becomes 50.
                if (dropX + 50 > GameConfig.mapWidth) {
                  dropX = (short) (GameConfig.mapWidth - 50);
                } else if (dropX - 50 < 0) {
                  dropX = 50;
                }

                if (dropY + 20 > GameConfig.maxDepth) {
                  dropY = (short) (GameConfig.maxDepth - 20);
                } else if (dropY - 20 < GameConfig.minDepth) {
                  dropY = (short) (GameConfig.minDepth + 20);
                }

                // Sprites with moveModeTable drop with certainty and add up to randomIndex(4)
                // extra items.
                byte dropChance = 80;
                if (this.moveModeTable != null) {
                  extraDrops = (byte) this.canvas.world.randomIndex(4);
                  dropChance = 100;
                }

                // The first drop always tries slot 4, and a slot is marked used only if its spawn
                // succeeds.
                if (this.canvas.battle.spawnDrop(this.typeId, dropX, dropY, this.dropSlot, this.dropTier)) {
                  this.usedDropSlots = (short) (this.usedDropSlots | 1 << this.dropSlot);
                }

                // This draws random slots from 0 to 8 until it finds an unused one. If all nine
                // slots are already set in usedDropSlots, this loop never ends.
                for (int i = 0; i < 2 + extraDrops; ++i) {
                  // pick a slot that has not been used yet
                  while ((this.usedDropSlots & 1 << this.dropSlot) >= 1) {
                    this.dropSlot = (byte) this.canvas.world.randomIndex(9);
                  }

                  // A failed spawn leaves the slot free, so the next iteration retries that same
                  // slot.
                  if (this.canvas.battle.spawnItemDrop(this.typeId, dropX, dropY, this.dropSlot, dropChance)) {
                    this.usedDropSlots = (short) (this.usedDropSlots | 1 << this.dropSlot);
                  }
                }

                this.canvas.world.checkCompletion();
              }
            } else if (GameCanvas.frameCounter % 2 == 1) {
              this.visible = false;
            } else {
              this.visible = true;
            }
        }
      }
    } else if ((this.statusFlags & 2) == 0) {
      if (this.moveModeTable != null && this.seqIndex == 4 && this.canvas.world.randomIndex(100) < 50) {
        this.behaviorState = 1;
      }

      this.setState((byte) 0, this.dirX, this.dirY);
      this.subState = 5;
    } else {
      this.clearCache();
    }

    // The guard slide keeps moving the sprite while it guards.
    if (this.attackResult == 2) {
      this.applyMovement();
    }

  }

  /**
   * Clamps to 0 .. hpValues[0]: 30 HP of 100 with a delta of -50 gives 0, and with +90 gives 100.
   */
  void adjustHp(int delta) {
    this.hpCurrent[0] += delta;
    this.hpCurrent[0] = this.hpCurrent[0] < 0 ? 0 : this.hpCurrent[0];
    this.hpCurrent[0] = this.hpCurrent[0] > this.hpValues[0] ? this.hpValues[0] : this.hpCurrent[0];
  }

  /**
   * stats holds HP, attack, defense, speed and stamina in that order. In hard mode, sprites other
   * than the player double each effective and base value, and current values are then refilled to
   * the maxima.
   */
  void resetStats(short[] stats) {
    this.hpValues[0] = stats[0];
    this.hpValues[1] = stats[0];
    this.attackValues[0] = stats[1];
    this.attackValues[1] = stats[1];
    this.attackValues[2] = 0;
    this.defenseValues[0] = stats[2];
    this.defenseValues[1] = stats[2];
    this.defenseValues[2] = 0;
    this.speedValues[0] = stats[3];
    this.speedValues[1] = stats[3];
    this.speedValues[2] = 0;
    this.staminaValues[0] = stats[4];
    this.staminaValues[1] = stats[4];
    this.staminaValues[2] = 0;
    if (this.typeId != 0 && this.canvas.world.hardMode) {
      this.hpValues[0] *= 2;
      this.hpValues[1] *= 2;
      this.attackValues[0] *= 2;
      this.attackValues[1] *= 2;
      this.defenseValues[0] *= 2;
      this.defenseValues[1] *= 2;
      this.speedValues[0] *= 2;
      this.speedValues[1] *= 2;
      this.staminaValues[0] *= 2;
      this.staminaValues[1] *= 2;
    }

    this.hpCurrent[0] = this.hpValues[0];
    this.hpCurrent[1] = 0;
    this.attackCurrent[0] = this.attackValues[0];
    this.attackCurrent[1] = this.attackValues[1];
    this.attackCurrent[2] = 0;
    this.defenseCurrent[0] = this.defenseValues[0];
    this.defenseCurrent[1] = this.defenseValues[1];
    this.defenseCurrent[2] = 0;
    this.speedCurrent[0] = this.speedValues[0];
    this.speedCurrent[1] = this.speedValues[1];
    this.speedCurrent[2] = 0;
    this.staminaCurrent[0] = this.staminaValues[0];
    this.staminaCurrent[1] = 0;
  }

  /**
   * Status 1 clears the drop slots and makes the sprite visible again; other values are ignored.
   */
  void onStatusEvent(int status) {
    switch (status) {
      case 1:
        this.usedDropSlots = 0;
        this.visible = true;
        break;
      default:
        break;
    }
  }

  /**
   * Decides whether a hit from attackerId may land. A new or different hit (bytes 1, 2 and 4
   * differ) is stored, and byte 3 then counts down once per landing. With byte 3 = 2 the first two
   * calls return true and the third returns false.
   */
  boolean checkAnimCache(byte attackerId, byte[] buffer) {
    // An id past the table grows it to attackerId + 1 rows. Old rows are carried over, and the
    // buffer goes into the new last row, which is attackerId's.
    if (attackerId > this.hitCache.length - 1) {
      byte[][] grown = new byte[attackerId + 1][5];

      for (int i = 0; i < this.hitCache.length; ++i) {
        grown[i] = this.hitCache[i];
      }

      System.arraycopy(buffer, 0, grown[grown.length - 1], 0, buffer.length);
      this.hitCache = grown;
    } else if (this.hitCache[attackerId][0] == -1 || buffer[1] != this.hitCache[attackerId][1] || buffer[2] != this.hitCache[attackerId][2] || buffer[4] != this.hitCache[attackerId][4]) {
      System.arraycopy(buffer, 0, this.hitCache[attackerId], 0, buffer.length);
    } else if (this.hitCache[attackerId][3] == 0) {
      return false;
    }

    --this.hitCache[attackerId][3];
    return true;
  }

  /**
   * Ids outside the table are ignored.
   */
  void clearCacheEntry(byte attackerId) {
    if (attackerId < this.hitCache.length) {
      this.hitCache[attackerId][0] = -1;
    }

  }

  /**
   * The result comes from battle.applyAttack, using the values computeDamage stored at the last
   * startMove.
   */
  boolean canUseSkill(byte hitMode) {
    return this.canvas.battle.applyAttack(this, hitMode, this.damageRoll, this.isCritical, this.statusEffect);
  }

  /**
   * With a defense sum of 40 and column 13 = 15, the roll is 40 * 150 / 100 = 60, plus
   * randomIndex(6).
   */
  void computeDamage() {
    this.damageRoll = (short) (this.defenseCurrent[0] + this.defenseCurrent[2]);
    this.damageRoll = (short) (this.damageRoll * (this.cells[this.moveSet][this.frameIndex][13] * 10) / 100);
    this.damageRoll += this.canvas.world.randomIndex(6);
    if (this.cells[this.moveSet][this.frameIndex].length > 14) {
      this.statusEffect = this.canvas.battle.rollStatus(this.cells[this.moveSet][this.frameIndex]);
    } else {
      this.statusEffect = -127;
    }

    // The shift binds tighter than <, so the crit chance is half the speed sum. A sum of 120 gives
    // a 60% chance, and a crit raises 60 to 90.
    if (this.canvas.world.randomIndex(100) < this.speedCurrent[0] + this.speedCurrent[2] >> 1) {
      this.damageRoll += this.damageRoll * 50 / 100;
      this.isCritical = true;
    } else {
      this.isCritical = false;
    }

  }

  /**
   * Stores the projectile tables used by this sprite's projectiles.
   */
  void setMapData(short[][] rectData, short[][][][] poseFrames, byte[][][][] poseData, byte[][][][] depthData) {
    this.table = rectData;
    this.projectileParts = poseFrames;
    this.projectileAnims = poseData;
    this.projectileFrames = depthData;
  }

  /**
   * Returns a new {current, maximum} pair; speed and defense include their bonus. Ids other than 0
   * to 4 return null.
   */
  short[] getStat(byte id) {
    switch (id) {
      case 0:
        return new short[]{(short) this.hpCurrent[0], (short) this.hpValues[0]};
      case 1:
        return new short[]{this.staminaCurrent[0], this.staminaValues[0]};
      case 2:
        return new short[]{(short) (this.speedCurrent[0] + this.speedCurrent[2]), this.speedValues[0]};
      case 3:
        return new short[]{(short) (this.defenseCurrent[0] + this.defenseCurrent[2]), this.defenseValues[0]};
      case 4:
        return new short[]{this.attackCurrent[0], this.attackValues[0]};
      default:
        return null;
    }
  }

  /**
   * Uses the first null or expired slot; when all five are live, the text is dropped. Older popups
   * are then pushed so that none sits closer than 22 above the new one.
   */
  void addPopup(String text, byte life, byte mode) {
    int slot;
    for (slot = 0; slot < this.popups.length; ++slot) {
      if (this.popups[slot] == null) {
        this.popups[slot] = new Popup();
      }

      if (this.popups[slot].lifeTimer < 1) {
        this.popups[slot].show(text, life, 0, -1, this.posX, this.posY - this.posOffset - this.bankY, mode);
        break;
      }
    }

    if (slot != this.popups.length) {
      // push the other popups up so they do not overlap the new one
      for (int other = 0; other < this.popups.length; ++other) {
        // All others move by the shift of the first crowding popup. With the new popup at y 100
        // and one at 90, the shift is 100 - 22 - 90 = -12, which lifts it to 78.
        if (other != slot && this.popups[other] != null && this.popups[other].y > this.popups[slot].y - 22) {
          int shift = this.popups[slot].y - 22 - this.popups[other].y;

          for (int i = 0; i < this.popups.length; ++i) {
            if (i != slot && this.popups[i] != null) {
              Popup popup = this.popups[i];
              popup.y = (short) (popup.y + shift);
            }
          }
          break;
        }
      }
    }

  }

  /**
   * Damage numbers take the first free slot without stacking. They live 6 ticks and rise 3 pixels
   * per tick, and are dropped when the pool is full.
   */
  private void addDamagePopup(int amount, boolean critical) {
    int slot = 0;

    while (true) {
      while (slot < this.popups.length) {
        if (this.popups[slot] == null) {
          this.popups[slot] = new Popup();
        }

        if (this.popups[slot].lifeTimer < 1) {
          this.popups[slot].showNumber(amount, 6, 0, -3, this.posX, this.posY - this.posOffset - this.bankY, critical);
          break;
        }

        ++slot;
      }

      return;
    }
  }

  /**
   * type is a single status bit, or -127 for none, which returns true. Dead sprites lose all
   * flags. Bits 32, 64 and 128 are refused while already active; the other bits refresh their
   * timer.
   */
  boolean applyStatus(short type) {
    if (this.hpCurrent[0] < 1) {
      this.statusFlags = 0;
      return false;
    } else {
      boolean applied = true;
      if (type != -127) {
        int index = 0;
        switch (type) {
          case 1:
            index = 0;
            break;
          case 2:
            index = 1;
            if (this.hitType == 0) {
              this.seqIndex = 5;
            }
            break;
          case 4:
            index = 2;
            break;
          case 8:
            index = 3;
            break;
          case 16:
            index = 4;
            break;
          case 32:
            if ((this.statusFlags & 32) != 0) {
              applied = false;
            } else {
              index = 5;
              // Bonus defense is half the effective value, so 40 adds 20.
              this.defenseCurrent[2] = (short) (this.defenseCurrent[0] / 2);
            }
            break;
          case 64:
            if ((this.statusFlags & 64) != 0) {
              applied = false;
            } else {
              index = 6;
              // A speed bonus of 60 adds 30 points to the crit chance in computeDamage.
              this.speedCurrent[2] = 60;
            }
            break;
          case 128:
            if ((this.statusFlags & 128) != 0) {
              applied = false;
            } else {
              index = 7;
              // 0xE0 keeps only bits 32, 64 and 128, so bit 128 removes the first five effects.
              this.statusFlags &= 0xE0;
            }
        }

        // While bit 128 is active, effects with index below 5 are refused.
        if ((this.statusFlags & 128) != 0 && index < 5) {
          applied = false;
        }

        if (applied) {
          this.statusFlags |= type;
          // Applying an effect refreshes its timer from defaultValues and shows its name as a
          // popup that follows the sprite.
          this.effectTimers[index] = GameConstants.defaultValues[index];
          this.addPopup(GameConstants.statusNames[index], (byte) 30, (byte) 1);
        }
      }

      return applied;
    }
  }

  /**
   * Counts down each active effect once per unpaused tick and clears its bit when the timer hits
   * 0.
   */
  private void updateStatus() {
    if (!GameConfig.paused) {

      if ((this.statusFlags & 1) != 0) {
        --this.effectTimers[0];
        // 0 is a multiple of 19, so the last tick also drains. Each drain is 4% of max HP, 20 for
        // 500, and is skipped while fightState is above 0.
        if (this.effectTimers[0] % 19 == 0 && this.canvas.battle.fightState <= 0) {
          int damage = this.hpValues[0] * 4 / 100;
          this.adjustHp(-damage);
          this.addDamagePopup(damage, false);
          if (this.hpCurrent[0] < 1) {
            this.statusFlags = 0;
            this.hitType = 2;
            this.setMoveDirection(GameConstants.tableData[this.hitType][0], GameConstants.tableData[this.hitType][2]);
            // Dying from the drain launches the sprite so that the state 5 death flow runs.
            this.enterState((byte) 2);
          }
        }

        if (this.effectTimers[0] == 0) {
          // The bit is known to be set, so XOR clears it.
          this.statusFlags = (short) (this.statusFlags ^ 1);
        }
      }

      if ((this.statusFlags & 2) != 0) {
        --this.effectTimers[1];
        if (this.effectTimers[1] == 0) {
          this.statusFlags = (short) (this.statusFlags ^ 2);
        }
      }

      if ((this.statusFlags & 4) != 0) {
        --this.effectTimers[2];
        if (this.effectTimers[2] == 0) {
          this.statusFlags = (short) (this.statusFlags ^ 4);
          // Walking is recomputed at full speed and with normal key direction.
          this.resetMoveInput();
        }
      }

      if ((this.statusFlags & 8) != 0) {
        --this.effectTimers[3];
        if (this.effectTimers[3] == 0) {
          this.statusFlags = (short) (this.statusFlags ^ 8);
          this.resetMoveInput();
        }
      }

      if ((this.statusFlags & 16) != 0) {
        --this.effectTimers[4];
        if (this.effectTimers[4] == 0) {
          this.statusFlags = (short) (this.statusFlags ^ 16);
        }
      }

      if ((this.statusFlags & 32) != 0) {
        --this.effectTimers[5];
        if (this.effectTimers[5] == 0) {
          this.defenseCurrent[2] = 0;
          this.statusFlags = (short) (this.statusFlags ^ 32);
        }
      }

      if ((this.statusFlags & 64) != 0) {
        --this.effectTimers[6];
        if (this.effectTimers[6] == 0) {
          this.speedCurrent[2] = 0;
          this.statusFlags = (short) (this.statusFlags ^ 64);
        }
      }

      if ((this.statusFlags & 128) != 0) {
        --this.effectTimers[7];
        if (this.effectTimers[7] == 0) {
          this.statusFlags = (short) (this.statusFlags ^ 128);
        }
      }

    }
  }

  /**
   * Strict bounds: horizontally within the view widened by bankX on both sides, in depth between
   * viewY and viewY + viewHeight + bankY.
   */
  boolean isOnScreen() {
    return this.posX < GameConfig.viewX + GameConfig.screenWidth + this.bankX && this.posX > GameConfig.viewX - this.bankX && this.posY > GameConfig.viewY && this.posY < GameConfig.viewY + GameConfig.viewHeight + this.bankY;
  }

  /**
   * A popup is live while lifeTimer is above 0. popupType 0 draws text and 1 draws a damage number
   * from hudIcons.
   */
  class Popup {
    private byte popupType;
    private byte popupMode;
    private byte lifeTimer;
    private String text;
    private Image[] digitImages;
    private short x;
    private short y;
    private byte velX;
    private byte velY;
    boolean critFlash;
    byte[] digits;
    byte digitCount;
    byte colorSet;

    public Popup() {
      this.digits = new byte[4];
    }

    void show(String str, int time, int dx, int dy, int x, int y, byte mode) {
      this.text = str;
      this.digitImages = null;
      this.popupType = 0;
      this.popupMode = mode;
      this.setMotion((byte) time, (byte) dx, (byte) dy, x, y);
    }

    /**
     * Keeps the last four decimal digits, ones first: 305 gives {5, 0, 3, 0}.
     */
    void showNumber(int num, int time, int dx, int dy, int x, int y, boolean critical) {
      this.text = null;
      this.digitImages = BattleSprite.this.canvas.battle.hudIcons;
      this.critFlash = critical;
      this.colorSet = 0;

      int value = num % 10000;
      this.digits[3] = (byte) (value / 1000);
      this.digits[2] = (byte) (value % 1000 / 100);
      this.digits[1] = (byte) (value % 100 / 10);
      this.digits[0] = (byte) (value % 10);

      // digitCount ends as one past the highest non-zero digit, so 305 gives 3 and 1000 gives 4.
      for (int i = 0; i < this.digits.length; ++i) {
        if (this.digits[i] > 0) {
          this.digitCount = (byte) (i + 1);
        }
      }

      this.popupType = 1;
      this.popupMode = 0;
      this.setMotion((byte) time, (byte) dx, (byte) dy, x, y);
    }

    void setMotion(byte life, byte velX, byte velY, int x, int y) {
      this.x = (short) x;
      this.y = (short) y;
      this.velX = velX;
      this.velY = velY;
      this.lifeTimer = life;
    }

    void draw() {
      if (this.lifeTimer < 1) {
        return;
      }

      switch (this.popupType) {
        case 0:
          BattleSprite.this.canvas.drawTextOutlined(this.text, this.x, this.y, 65, 16775648, 13657856);
          break;
        case 1:
          // For the first ticks of a critical hit, the last two hudIcons alternate behind the
          // number.
          if (this.lifeTimer > 3 && this.critFlash) {
            BattleSprite.this.canvas.drawImageAt(this.digitImages[this.digitImages.length - 2 + this.lifeTimer % 2], BattleSprite.this.cameraX + this.x, BattleSprite.this.cameraY + this.y, 33, 0);
          }

          short[][] frames = BattleSprite.this.canvas.battle.portraitRects;

          for (int i = 0; i < this.digitCount; ++i) {
            // Digits are drawn most significant first and centred on x. With 3 digits at width 9
            // the offsets are -13, -4 and 4.
            int rectIndex = this.digits[this.digitCount - 1 - i] + this.colorSet * 10;
            BattleSprite.this.canvas.drawRegion(this.digitImages[frames[rectIndex][0]], frames[rectIndex][1], frames[rectIndex][2], frames[rectIndex][3], frames[rectIndex][4], 0, this.x + (i * 2 - this.digitCount) * ((this.colorSet == 0 ? 12 : 14) - 3) / 2, this.y - 10, 36);
          }
      }

      if (!GameConfig.paused) {
        --this.lifeTimer;
        // colorSet becomes 1 after the first drawn tick, switching to rects 10 to 19 and a width
        // of 11.
        this.colorSet = 1;
        this.x = (short) (this.x + this.velX);
        this.y = (short) (this.y + this.velY);
        // Mode 1 popups also move with the sprite's own motion, so status names stay above it.
        if (this.popupMode == 1) {
          this.x = (short) (this.x + BattleSprite.this.dirX * BattleSprite.this.moveSpeed);
          this.y = (short) (this.y + BattleSprite.this.dirY * BattleSprite.this.depthSpeed);
        }
      }

    }
  }
}
