/*
 * Holds one animated sprite's shared graphic tables and its position, draws it part by part
 * through the canvas, and steps its animation. setData or copyFrom supply the image and frame
 * tables and reset the animation cursor. drawSprite reads the current step of animSeq, draws every
 * part of that sprite entry, then calls updateAnimation to advance frameCounter and stepIndex.
 * getPartRect and drawShadow turn a sprite entry's stored box into screen coordinates from posX,
 * posY and posOffset.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Actor
  implements GameConstants
{
  Image[] images;
  short[][] frameRects;
  short[][][] spriteParts;
  byte[][][] animSeq;
  byte[][][] cells;
  byte[][][] attrs;
  byte[][] slots;
  short[][] table;
  short[][][][] projectileParts;
  byte[][][][] projectileAnims;
  static final byte STATE_JUMP = 2;
  static final byte STATE_FALL = 3;
  static final byte STATE_HURT = 5;
  static final byte STATE_DEAD = 6;
  byte attackResult;
  byte subState;
  static final byte DIR_LEFT = 0;
  static final byte DIR_RIGHT = 1;
  byte[][][][] projectileFrames;
  byte[] transformPair = new byte[2];
  short posX;
  short posOffset;
  short groundOffset;
  short posY;
  byte facing = DIR_RIGHT;
  byte bankX;
  byte bankY;
  byte lastState;
  byte variant;
  byte mirror;
  byte speed;
  byte targetIndex = -1;
  byte pendingIndex = -1;
  byte hitCount;
  byte hitTolerance;
  byte eventCode;
  byte energy = -127;
  byte jumpFlag = 0;
  byte phase;
  int[] hpValues = {100, 100, 0};
  int[] hpCurrent = {0, 0};
  byte maxHealth = 8;
  byte health;
  byte state;
  byte mode;
  byte frameIndex;
  byte subMode;
  byte column;
  byte row;
  byte tick;
  byte layer = 1;
  byte order;
  byte typeId;
  byte world;
  short spriteId;
  short partIndex;
  byte frameCounter;
  boolean animEnded;
  byte seqIndex;
  byte stepIndex;
  boolean visible = true;
  GameCanvas canvas;

  int partTransform;

  int baseX;
  int baseY;
  int drawX;
  int drawY;
  int[] offsetPos;
  int[] partPos;

  public Actor(GameCanvas canvas)
  {
    this.canvas = canvas;
  }

  public Actor(Actor actor) {
    copyFrom(actor);
  }

  /**
   * Shares the source's table arrays by reference rather than copying them, then copies position
   * and facing and restarts the animation.
   */
  void copyFrom(Actor actor)
  {
    canvas = actor.canvas;
    setData(actor.images, actor.world, actor.typeId, actor.frameRects, actor.spriteParts, actor.animSeq, actor.cells, actor.attrs, actor.bankX, actor.bankY);
    setPosition(actor.posX, actor.posOffset, actor.posY);
    facing = actor.facing;
    resetState();
  }

  void setData(Image[] images, byte world, byte typeId, short[][] frameRects, short[][][] spriteParts, byte[][][] animSeq, byte[][][] cells, byte[][][] attrs, byte bankX, byte bankY) {
    this.images = images;
    this.frameRects = frameRects;
    this.spriteParts = spriteParts;
    this.animSeq = animSeq;
    this.cells = cells;
    this.attrs = attrs;
    this.typeId = typeId;
    this.world = world;
    this.bankX = bankX;
    this.bankY = bankY;
    resetState();
  }

  void resetState()
  {
    spriteId = 0;
    partIndex = 0;
    frameCounter = 0;
    animEnded = false;
    seqIndex = 0;
    stepIndex = 0;
    column = 0; row = 0; tick = 0;
  }

  void drawSprite()
  {
    // The visibility test is horizontal only: an actor more than 50 pixels outside the range
    // starting at GameConfig.viewX is not drawn but still animates, so its timing keeps running.
    if ((!visible) || (posX <= GameConfig.viewX - 50) || (posX >= GameConfig.viewX + GameConfig.screenWidth + 50)) {
      updateAnimation();
      return;
    }
    spriteId = (short)animSeq[seqIndex][stepIndex][0];
    // Rows from index 2 onward are drawn parts, each giving a frameRects index, a palette value
    // and two offsets; row 1 is the box drawShadow reads through getPartRect.
    for (int i = 2; i < spriteParts[spriteId].length; i++)
    {
      partIndex = spriteParts[spriteId][i][0];

      partTransform = spriteParts[spriteId][i][1];
      // Negative palette values are clamped to 0 here, while the facing 1 branch still tests the
      // unclamped stored value.
      partTransform = partTransform < 0 ? 0 : partTransform;

      baseX = posX;
      baseY = (posY - posOffset - groundOffset);

      partPos = canvas.computeRect(
        partTransform, spriteParts[spriteId][i][2], spriteParts[spriteId][i][3], frameRects[partIndex][3], frameRects[partIndex][4]);

      // Facing -1 adds the step's x offset; facing 1 subtracts it and remaps the part through
      // combineTransforms and computePoint; any other facing draws no parts.
      if (facing == -1) {
        drawX = (baseX + animSeq[seqIndex][stepIndex][1] + partPos[0]);
        drawY = (baseY + animSeq[seqIndex][stepIndex][2] + partPos[1]);

        canvas.drawRegion(images[frameRects[partIndex][0]], 
          frameRects[partIndex][1], 
          frameRects[partIndex][2], 
          frameRects[partIndex][3], 
          frameRects[partIndex][4], partTransform, 
          drawX, 
          drawY, 20);
      }
      else if (facing == 1) {
        // transformPair pairs the clamped value with 2 when the stored value is non-negative, else
        // with 0, and combineTransforms turns that pair into the value passed to drawRegion.
        transformPair[0] = (byte)partTransform; transformPair[1] = 0;
        if (spriteParts[spriteId][i][1] > -1) {
          transformPair[1] = 2;
        }
        partTransform = canvas.combineTransforms(transformPair);
        offsetPos = canvas.computePoint(
          2, partPos[0], partPos[1], partPos[2], partPos[3], bankX, bankY);
        drawX = (baseX - animSeq[seqIndex][stepIndex][1] + offsetPos[0]);
        drawY = (baseY + animSeq[seqIndex][stepIndex][2] + offsetPos[1]);

        canvas.drawRegion(images[frameRects[partIndex][0]], 
          frameRects[partIndex][1], 
          frameRects[partIndex][2], 
          frameRects[partIndex][3], 
          frameRects[partIndex][4], partTransform, 
          drawX, 
          drawY, 20);
      }
    }

    updateAnimation();
  }

  void drawShadow()
  {
    int[] rect = getPartRect((byte)1, facing);
    // A zero x or width stays zero; otherwise the shadow extends 6 pixels past each side, so x 40
    // and width 20 give an ellipse at x 34, 32 wide and 8 high, centred on posY.
    int x = rect[0] == 0 ? 0 : rect[0] - 6;
    int w = rect[2] == 0 ? 0 : rect[2] + 12;

    canvas.graphics.setColor(25, 40, 25);
    canvas.graphics.fillArc(x, posY - 4, w, 8, 0, 360);
  }

  private void updateAnimation()
  {
    if ((GameConfig.paused) || (canvas.loadState != 3))
      return;
    // Nothing advances while paused or while loadState is not 3. Index 3 of a step is its
    // duration: with duration 2 the counter reaches 3 on the third call, so each step lasts three
    // calls.
    if (++frameCounter > animSeq[seqIndex][stepIndex][3])
    {
      frameCounter = 0;

      stepIndex += 1;
      if (stepIndex > animSeq[seqIndex].length - 1) {
        // At the end of a sequence the last step is held while hpCurrent[0] is below 1 and typeId
        // below 13, otherwise play loops to step 0. State 5 with attackResult 2 always holds.
        // animEnded is set in both cases and only resetState clears it.
        if ((hpCurrent[0] < 1) && (typeId < 13))
          stepIndex = (byte)(animSeq[seqIndex].length - 1);
        else {
          stepIndex = 0;
        }
        if ((state == 5) && (attackResult == 2)) {
          stepIndex = (byte)(animSeq[seqIndex].length - 1);
        }
        animEnded = true;
      }
    }

    spriteId = (short)animSeq[seqIndex][stepIndex][0];
  }

  /**
   * Packs world, column, row, byte 9 of cells[column][row], and typeId into a new array.
   */
  byte[] getStateBytes()
  {
    return new byte[] { world, column, row, cells[column][row][9], typeId };
  }

  /**
   * Indices 0 to 3 of the entry are two corners; subtracting turns them into x, y, width and
   * height, so 10, 20, 30, 50 becomes 10, 20, 20, 30. Index 4 carries posY unchanged.
   */
  int[] getPartRect(byte box, byte dir) {
    int[] result = {
      spriteParts[spriteId][box][0], 
      spriteParts[spriteId][box][1], 
      spriteParts[spriteId][box][2], 
      spriteParts[spriteId][box][3], posY };

    result[2] -= result[0];
    result[3] -= result[1];

    // Dir 1 replaces x and y with the point computePoint derives from the box and the bank
    // values; width and height are kept.
    if (dir == 1) {
      int[] point = canvas.computePoint(2, 
        result[0], result[1], result[2], result[3], bankX, bankY);

      result[0] = point[0]; result[1] = point[1];
    }

    result[0] += posX;
    result[1] += (posY - posOffset);

    return result;
  }

  /**
   * Arguments are stored as posX, posOffset and posY in that order, each narrowed to short.
   */
  void setPosition(int x, int offset, int y) {
    posX = (short)x; posOffset = (short)offset; posY = (short)y;
  }
}
