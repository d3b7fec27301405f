/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the manipulation
 * constants and drawImage, the members GameCanvas calls. A manipulation is a horizontal and/or
 * vertical flip followed by a counter-clockwise rotation of 0, 90, 180 or 270 degrees; it is drawn
 * as the matching MIDP Sprite transform through Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 0x2000;
  public static final int FLIP_VERTICAL = 0x4000;
  public static final int ROTATE_90 = 90;
  public static final int ROTATE_180 = 180;
  public static final int ROTATE_270 = 270;

  /** Sprite transforms of a counter-clockwise rotation by 0, 90, 180, 270 degrees. */
  private static final int[] ROTATIONS = {
    Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90
  };
  /** The same rotations applied after a horizontal mirror. */
  private static final int[] MIRRORED_ROTATIONS = {
    Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180,
    Sprite.TRANS_MIRROR_ROT90
  };

  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
        toSpriteTransform(manipulation), x, y, anchor);
  }

  static int toSpriteTransform(int manipulation) {
    boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
    int quarter = ((manipulation & 0x1FFF) / 90) % 4;
    if ((manipulation & FLIP_VERTICAL) != 0) {
      // A vertical flip is a horizontal flip turned by 180 degrees.
      flipH = !flipH;
      quarter = (quarter + 2) % 4;
    }
    return flipH ? MIRRORED_ROTATIONS[quarter] : ROTATIONS[quarter];
  }
}
