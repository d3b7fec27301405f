package unnamed;

import java.io.PrintStream;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, in this JVM, and drives its canvas with
 * key presses timed against the game loop's frames. The game prints the exceptions it catches, and
 * the emulator prints those thrown by paint, so every printed exception is caught here and fails
 * the next wait; a sound device that the machine lacks is the one exception let through.
 */
class GameDriver {
  static final int KEY_LEFT_SOFT = -6;
  static final int KEY_RIGHT_SOFT = -7;
  static final int KEY_FIRE = -5;
  static final int KEY_UP = -1;
  static final int KEY_DOWN = -2;
  static final int KEY_LEFT = -3;
  static final int KEY_RIGHT = -4;

  final QSHMIDlet midlet;
  final GameCanvas canvas;

  private GameDriver(QSHMIDlet midlet) {
    this.midlet = midlet;
    this.canvas = midlet.canvas;
  }

  static volatile Throwable printed;

  /** Starts the MIDlet with an in-memory record store. */
  static GameDriver start() {
    System.setProperty("java.awt.headless", "true");
    System.setErr(new PrintStream(System.err, true) {
      public void println(Object x) {
        if (x instanceof Throwable && !String.valueOf(x).contains("midi")) {
          printed = (Throwable) x;
        }
        super.println(x);
      }
    });
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.QSHMIDlet"});
    return new GameDriver((QSHMIDlet) MIDletBridge.getCurrentMIDlet());
  }

  /** Waits until the game loop has run n more frames. */
  void frames(int n) {
    for (int i = 0; i < n; i++) {
      if (printed != null) {
        throw new AssertionError("the game printed an exception", printed);
      }
      int seen = GameCanvas.frameCounter;
      long deadline = System.currentTimeMillis() + 5000;
      while (GameCanvas.frameCounter == seen) {
        if (System.currentTimeMillis() > deadline) {
          throw new AssertionError("the game loop stopped");
        }
        sleep(5);
      }
    }
  }

  /** A press and release that the next frame's key snapshot reads as newly pressed. */
  void press(int keyCode) {
    canvas.keyPressed(keyCode);
    canvas.keyReleased(keyCode);
    frames(2);
  }

  void press(char digit) {
    press((int) digit);
  }

  /** Holds a key down for n frames. */
  void hold(int keyCode, int n) {
    canvas.keyPressed(keyCode);
    frames(n);
    canvas.keyReleased(keyCode);
    frames(1);
  }

  /** Runs frames until the condition holds, failing after max frames. */
  void until(String what, int max, Condition condition) {
    for (int i = 0; i < max; i++) {
      if (condition.holds()) {
        return;
      }
      frames(1);
    }
    if (!condition.holds()) {
      throw new AssertionError("not reached in " + max + " frames: " + what);
    }
  }

  interface Condition {
    boolean holds();
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
