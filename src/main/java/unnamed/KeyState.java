/*
 * Tracks key input as bit masks in static state. onKeyDown and onKeyUp set bits in the current
 * pressed, released and held masks. saveKeyState, called between updates, copies them into the
 * snapshot masks that the query methods read and clears the pressed and released masks. While
 * enabled is false every key event only clears the current masks.
 */
package unnamed;

public class KeyState
  implements GameConstants
{
  private static int heldKeys = 0;
  private static int pressedKeys = 0;
  private static int releasedKeys = 0;

  private static int lastHeld = 0;

  public static int lastPressed = 0;
  private static int lastReleased = 0;

  public static boolean enabled = true;

  private static int repeatCounter = 0;

  /**
   * Digit keys 0 to 9 map to bits 1 through 512, star to 2048 and pound to 1024. Canvas game
   * actions UP, DOWN, RIGHT and LEFT share bits with their negative codes, and other listed codes
   * share bits 65536 to 262144. Unknown codes give 0 and change nothing.
   */
  private static final int keyToBit(int keyCode)
  {
    switch (keyCode) {
    case 48:
      return 1;
    case 49:
      return 2;
    case 50:
      return 4;
    case 51:
      return 8;
    case 52:
      return 16;
    case 53:
      return 32;
    case 54:
      return 64;
    case 55:
      return 128;
    case 56:
      return 256;
    case 57:
      return 512;
    case 42:
      return 2048;
    case 35:
      return 1024;
    case -1:
    case 1:
      return 4096;
    case -2:
    case 6:
      return 8192;
    case -4:
    case 5:
      return 32768;
    case -3:
    case 2:
      return 16384;
    case -21:
    case -6:
    case 21:
      return 65536;
    case -22:
    case -7:
    case 22:
      return 131072;
    case -20:
    case -5:
    case 20:
      return 262144;
    }

    return 0;
  }

  public static final void clearKeys()
  {
    heldKeys = 0;
    pressedKeys = 0;
    releasedKeys = 0;
  }

  public static final void saveKeyState()
  {
    lastPressed = pressedKeys;
    lastHeld = heldKeys;
    lastReleased = releasedKeys;

    pressedKeys = 0;
    releasedKeys = 0;
  }

  public static final void resetAll()
  {
    lastPressed = 0;
    lastHeld = 0;
    lastReleased = 0;
    heldKeys = 0;
  }

  /**
   * wasPressed tests keys newly pressed before the last snapshot, wasReleased tests keys released
   * in that time, and isHeld tests keys held at the snapshot.
   */
  public static final boolean wasPressed(int mask)
  {
    return (lastPressed & mask) != 0;
  }

  public static final boolean wasReleased(int mask) {
    return (lastReleased & mask) != 0;
  }

  public static final boolean isHeld(int mask) {
    return (lastHeld & mask) != 0;
  }

  /**
   * repeatCounter rises once per call and any key event resets it. After more than threshold calls
   * it stays at threshold and reports whether the key was held, so threshold 3 first fires on the
   * fourth call.
   */
  public static final boolean isRepeatFired(int mask, int threshold) {
    if (++repeatCounter > threshold) {
      repeatCounter = threshold;
      return (lastHeld & mask) != 0;
    }
    return false;
  }

  public static final void onKeyDown(int keyCode)
  {
    if (!enabled) {
      clearKeys();
      return;
    }

    int bit = keyToBit(keyCode);
    pressedKeys |= bit;
    heldKeys |= bit;
    repeatCounter = 0;
  }

  public static final void onKeyUp(int keyCode)
  {
    if (!enabled) {
      clearKeys();
      return;
    }

    int bit = keyToBit(keyCode);
    releasedKeys |= bit;
    // XOR with all ones is the bitwise complement, so only this key's bit is cleared from
    // heldKeys.
    heldKeys &= (bit ^ 0xFFFFFFFF);
    repeatCounter = 0;
  }
}
