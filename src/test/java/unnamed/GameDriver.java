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
    return start("memory");
  }

  /**
   * Starts the MIDlet with the record store "memory" (new for every start) or "file" (kept under
   * user.home/.microemulator, so a second start in this JVM, a restart, reads what the first saved;
   * set user.home to a temporary folder before the first start).
   */
  static GameDriver start(String rms) {
    System.setProperty("java.awt.headless", "true");
    System.setErr(new PrintStream(System.err, true) {
      public void println(Object x) {
        if (x instanceof Throwable && !String.valueOf(x).contains("midi")) {
          printed = (Throwable) x;
        }
        super.println(x);
      }
    });
    Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "unnamed.QSHMIDlet"});
    return new GameDriver((QSHMIDlet) MIDletBridge.getCurrentMIDlet());
  }

  /** Starts the MIDlet and plays a new game into the town: music off, skip the intro, new game. */
  static GameDriver toTown() {
    GameDriver game = start();
    GameCanvas canvas = game.canvas;
    game.until("the sound prompt", 60, () -> canvas.screenState == 4);
    game.press(KEY_RIGHT_SOFT);
    game.until("the menu scene", 60, () -> canvas.screenState == 1 && canvas.menu != null);
    game.press('7');
    game.press('7');
    canvas.menu.choice = 1;
    game.press(KEY_FIRE);
    game.press(KEY_FIRE);
    game.until("the town", 200, () -> canvas.world != null && canvas.loadState == 3);
    // A new game opens on the story page: 0 skips it, and the town's first tip (two lines) shows.
    game.press('0');
    game.until("the town map and its tip", 200, () -> canvas.loadState == 3 && canvas.world.dialogOpen);
    while (canvas.world.dialogOpen) {
      game.press(KEY_FIRE);
    }
    return game;
  }

  /**
   * Plays from start into the field: in the tavern, with chapter 0 taken as done (maxChapter 1),
   * accepts chapter 1's first task (师傅的考验, map 3) and closes the minimap the stage opens on.
   */
  static GameDriver toField() {
    GameDriver game = toTown();
    GameCanvas canvas = game.canvas;
    game.press('0');
    game.closeDialogs();
    game.press(KEY_RIGHT);
    game.press(KEY_RIGHT);
    game.press(KEY_FIRE);
    game.closeDialogs();
    canvas.world.maxChapter = 1;
    game.press(KEY_FIRE);
    game.closeDialogs();
    game.press(KEY_FIRE);
    game.press(KEY_FIRE);
    game.press(KEY_FIRE);
    game.until("the stage's minimap", 300, () -> canvas.mode == 3 && canvas.loadState == 3);
    game.press('5');
    game.until("the field", 10, () -> canvas.mode == 1);
    return game;
  }

  /** Closes the timed dialogs and tips that are open, one FIRE per line. */
  void closeDialogs() {
    frames(2);
    for (int i = 0; i < 20 && GameConfig.dialogOpen; i++) {
      press(KEY_FIRE);
    }
  }

  /** Reads a private field of the game, such as GameConfig.menuStep or ItemList.items. */
  static Object field(Object owner, String name) {
    try {
      java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The enemies in play: roster slots 0 to 9 with activeGroup 1. */
  BattleSprite[] enemies() {
    BattleSprite[] roster = (BattleSprite[]) field(canvas.battle, "roster");
    java.util.List<BattleSprite> found = new java.util.ArrayList<>();
    for (int i = 0; i < 10; i++) {
      if (roster[i] != null && roster[i].activeGroup == 1) {
        found.add(roster[i]);
      }
    }
    return found.toArray(new BattleSprite[0]);
  }

  /** Holds every enemy but free still with the spawn hold (127 frames). */
  void holdEnemiesBut(BattleSprite free) {
    for (BattleSprite s : enemies()) {
      s.recoveryTimer = s == free ? 0 : (byte) 127;
    }
  }

  /**
   * Kills an enemy, put 30 px in front of the hero, with one blow while the random numbers run
   * 0, 1, ..., 8 (so every drop roll succeeds); returns the drops on the ground.
   */
  Projectile[] killForDrops(BattleSprite victim) {
    BattleSprite hero = canvas.battle.player;
    holdEnemiesBut(null);
    until("the hero is on his feet", 30, () -> hero.state == 0);
    victim.posX = (short) (hero.posX + hero.facing * 30);
    victim.posY = hero.posY;
    victim.hpCurrent[0] = 1;
    java.util.Random random = canvas.world.random;
    canvas.world.random = new java.util.Random() {
      int n;

      public int nextInt() {
        return n++ % 9;
      }
    };
    press('5');
    until("knocked down", 10, () -> victim.subState == 2 || victim.subState == 3);
    until("gone", 60, () -> victim.activeGroup == 0);
    canvas.world.random = random;
    java.util.List<Projectile> drops = new java.util.ArrayList<>();
    for (Projectile p : canvas.battle.itemDrops) {
      if (p != null && p.alive == 1) {
        drops.add(p);
      }
    }
    return drops.toArray(new Projectile[0]);
  }

  /** Puts the hero on a drop once it has landed and presses 5. */
  void pickUp(Projectile drop) {
    BattleSprite hero = canvas.battle.player;
    holdEnemiesBut(null);
    until("the drop lands and the hero is free", 30, () -> drop.posOffset == 0 && hero.state == 0);
    hero.posX = drop.posX;
    hero.posY = drop.posY;
    press('5');
  }

  /** Moves the highlighted town slot (0 home ... 3 forge, 4 dice hall) and enters it. */
  void enterSlot(int slot) {
    for (int i = 0; i < 5 && canvas.world.buildingCursor != slot; i++) {
      press(KEY_RIGHT);
    }
    press(KEY_FIRE);
    closeDialogs();
  }

  /** Moves the shared menu's highlight down to index. */
  void menuTo(int index) {
    for (int i = 0; i < 10 && canvas.world.menu.getIndex() != index; i++) {
      press(KEY_DOWN);
    }
    org.junit.Assert.assertEquals(index, canvas.world.menu.getIndex());
  }

  /** Moves the shared menu's highlight down to the row and confirms it. */
  void choose(int row) {
    menuTo(row);
    press(KEY_FIRE);
  }

  /** The text page on show, or null. */
  String page() {
    GameConfig world = canvas.world;
    return world.detailLines == null ? null : String.join("", world.detailLines[world.pageIndex]);
  }

  /** The gold the last save wrote (record 7, bytes 0-3, low byte first). */
  int savedGold() {
    byte[] stats = canvas.loadRecord(7);
    return (stats[0] & 0xff) | (stats[1] & 0xff) << 8 | (stats[2] & 0xff) << 16 | stats[3] << 24;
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

  /**
   * The SMS billing stand-in as a test sees it (set it into canvas.saveState.connection): notes the
   * purchase screen's text at each send, and answers through the stand-in (unpaid) unless the test
   * sets paid. Only tests may answer paid.
   */
  static class Billing extends sms.billing.lib.core.SmsConnection {
    final GameCanvas canvas;
    final java.util.List<String> shownWhileSending = new java.util.ArrayList<>();
    boolean paid;

    Billing(GameCanvas canvas) throws ClassNotFoundException {
      super(canvas.saveState);
      this.canvas = canvas;
      open("sms://");
    }

    public void send(String number, String text, Object extra) {
      shownWhileSending.add(String.join("", canvas.saveState.numbers));
      if (paid) {
        listener.onSmsResult(address, number, text, true);
      } else {
        super.send(number, text, extra);
      }
    }
  }
}
