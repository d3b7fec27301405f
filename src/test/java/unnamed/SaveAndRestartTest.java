/*
 * Runs a game on a record store kept in files under a new temporary home and buys with Billing
 * answering paid. Each grant is checked in the game state and in the stored bytes. It then ends
 * the MIDlet, starts a second one in the same JVM and compares everything after continue. Tests
 * run in name order and share static state. c_ and d_ rely on b_'s purchases (bag of 10, the
 * weapon offer), and e_ compares snapshots taken before the exit with what the new start loads.
 * Records are read straight from store0 and store1, so assertions see what was written, not just
 * memory.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;

/**
 * Saving and loading on a record store kept in files, with the billing stand-in set to paid by the
 * test: a new game's starter save, purchases that grant once and save, a shop exit's save, and a
 * restart of the program that continues from the main menu with everything loaded back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndRestartTest {
  /**
   * Shared by all tests; e_ replaces game, canvas and world with those of the restarted MIDlet.
   */
  static GameDriver game;
  static GameCanvas canvas;
  static GameConfig world;
  static GameDriver.Billing billing;

  @BeforeClass
  public static void startOnAFreshFileStore() throws Exception {
    // user.home must change before the first start, since the emulator's config path, where file
    // stores live, is taken from it; the assertion confirms the stores start in the empty folder.
    File home = Files.createTempDirectory("qsh-rms").toFile();
    System.setProperty("user.home", home.getPath());
    assertTrue("the emulator keeps its stores under the new home",
        Config.getConfigPath().getPath().startsWith(home.getPath()));
    game = GameDriver.start("file");
    canvas = game.canvas;
    toMainMenu();
    // Choice 1 starts a new game, as in GameDriver.toTown; the '0' below skips the story page.
    canvas.menu.choice = 1;
    game.press(GameDriver.KEY_FIRE);
    game.press(GameDriver.KEY_FIRE);
    game.until("the town", 200, () -> canvas.world != null && canvas.loadState == 3);
    world = canvas.world;
    game.press('0');
    game.until("the town map", 200, () -> canvas.loadState == 3 && (byte) field("menuStep") == 0);
    game.closeDialogs();
  }

  /** From the start: music off, skip the intro, on to the main menu's choices. */
  static void toMainMenu() {
    game.until("the sound prompt", 60, () -> canvas.screenState == 4);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    game.until("the menu scene", 60, () -> canvas.screenState == 1 && canvas.menu != null);
    game.press('7');
    game.press('7');
  }

  /** Reads one of the world's private fields. */
  static Object field(String name) {
    try {
      java.lang.reflect.Field f = GameConfig.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(world);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Store 0 holds the game's records 1 to 7, and store 1 holds the record the tests call qsh1.
   */
  static byte[] record(int store, int id) {
    return (store == 0 ? canvas.store0 : canvas.store1).readRecord(id);
  }

  /**
   * Low byte first with every byte masked: 400 is stored as 0x90, 0x01, 0, 0, and 0x90 | 0x01 << 8
   * = 144 + 256 = 400.
   */
  static int recordedGold() {
    byte[] r = record(0, 7);
    return (r[0] & 0xff) | (r[1] & 0xff) << 8 | (r[2] & 0xff) << 16 | (r[3] & 0xff) << 24;
  }

  @Test
  public void a_newGameWritesTheStarterState() {
    assertEquals("records 1-7", 7, canvas.store0.count());
    assertArrayEquals("not cleared", new byte[] {0}, record(0, 1));
    // Record 4 is one (item id, count) pair per bag slot, with -127 for an empty slot: five slots
    // give ten bytes, here items 50, 17 and 22 once each.
    assertArrayEquals("the three starter items in a bag of 5",
        new byte[] {50, 1, 17, 1, 22, 1, -127, -127, -127, -127}, record(0, 4));
    assertArrayEquals("an empty box of 5", new byte[] {-127, -127, -127, -127, -127, -127, -127, -127, -127, -127},
        record(0, 5));
    assertEquals(24, record(0, 6).length);
    assertEquals(21, record(0, 7).length);
    assertEquals(400, recordedGold());
    // In qsh1, byte 12 counts activation sends, byte 13 counts the 100000-gold sends, byte 14 is
    // the bag size and byte 15 the flag, as later tests read them.
    assertArrayEquals("qsh1: no sends counted, bag size 5, no flags",
        new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0}, record(1, 1));
  }

  /** Confirms the offer on screen and the prompt that follows: one SMS sent. */
  static void sendOnce() {
    game.press(GameDriver.KEY_LEFT_SOFT);
    // numbers[0] alone holds the prompt, so the first confirm must have moved from the offer to
    // it.
    assertEquals("即将发送短信，是否继续？", canvas.saveState.numbers[0]);
    game.press(GameDriver.KEY_LEFT_SOFT);
  }

  static String shown() {
    return String.join("", canvas.saveState.numbers);
  }

  @Test
  public void b_paidSuperShopOffersGrantOnceAndSave() throws Exception {
    billing = new GameDriver.Billing(canvas);
    billing.paid = true;
    canvas.saveState.connection = billing;
    // Without a finished chapter 0 the super shop is not reached from the town map.
    world.maxChapter = 1; // chapter 0 done: the super shop is open
    game.press(GameDriver.KEY_LEFT_SOFT);
    game.press(GameDriver.KEY_FIRE);
    assertEquals("超级商店", 16, world.state);

    int gold = world.gold;
    game.press(GameDriver.KEY_FIRE);
    assertEquals(15, world.state);
    assertEquals(2, canvas.saveState.groupIndex);
    sendOnce();
    assertEquals("发送中。。。", billing.shownWhileSending.get(0));
    assertEquals(3, canvas.saveState.sendResult);
    assertTrue(shown(), shown().startsWith("发送成功，游戏已保存。获得１００００金币。"));
    assertEquals(gold + 10000, world.gold);
    assertEquals("saved", world.gold, recordedGold());
    // A further confirm on the success page must neither grant again nor send again, so gold and
    // the send list stay as they were.
    game.press(GameDriver.KEY_LEFT_SOFT);
    assertEquals("granted once", gold + 10000, world.gold);
    assertEquals(1, billing.shownWhileSending.size());
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals(16, world.state);

    gold = world.gold;
    game.press(GameDriver.KEY_DOWN);
    game.press(GameDriver.KEY_FIRE);
    assertEquals(3, canvas.saveState.groupIndex);
    sendOnce();
    // Group 3 takes three SMS. After sends 1 and 2 sendResult is 1, and the text counts, e.g. sent
    // 1 gives 1 sent and 2 to go. qsh1 byte 13 holds the count and is 0 again once the third pays
    // 100000.
    for (int sent = 1; sent <= 2; sent++) {
      assertEquals("the prompt asks for one more SMS", 1, canvas.saveState.sendResult);
      assertTrue(shown(), shown().startsWith("您已成功发送" + sent + "条短信,您还需要发送" + (3 - sent) + "条短信。"));
      assertEquals(gold, world.gold);
      assertEquals("the count is saved in qsh1", sent, record(1, 1)[13]);
      game.press(GameDriver.KEY_LEFT_SOFT);
    }
    assertEquals(3, canvas.saveState.sendResult);
    assertEquals("the third SMS pays", gold + 100000, world.gold);
    assertEquals(world.gold, recordedGold());
    assertEquals(0, record(1, 1)[13]);
    game.press(GameDriver.KEY_RIGHT_SOFT);

    game.press(GameDriver.KEY_DOWN);
    game.press(GameDriver.KEY_FIRE);
    assertEquals(4, canvas.saveState.groupIndex);
    sendOnce();
    // Slot 3 is the first after the three starter items, so its pair sits at record 4 bytes 6 and
    // 7 (slot times two).
    assertArrayEquals("白虎牙x4", new byte[] {-1, 4}, world.bagItems[3]);
    assertArrayEquals(new byte[] {-1, 4}, new byte[] {record(0, 4)[6], record(0, 4)[7]});
    game.press(GameDriver.KEY_RIGHT_SOFT);

    // Four rows below group 4's row is the bag-expansion offer, group 8.
    game.press(GameDriver.KEY_DOWN);
    game.press(GameDriver.KEY_DOWN);
    game.press(GameDriver.KEY_DOWN);
    game.press(GameDriver.KEY_DOWN);
    game.press(GameDriver.KEY_FIRE);
    assertEquals(8, canvas.saveState.groupIndex);
    sendOnce();
    // Bag and box each grow from 5 to 10. Record 4 becomes 20 bytes (ten slots of two), and the
    // item in slot 3 is kept.
    assertEquals("bag +5", 10, world.bagSize);
    assertEquals("box +5", 10, world.bonusCount);
    assertEquals(10, world.bagItems.length);
    assertArrayEquals(new byte[] {-1, 4}, world.bagItems[3]);
    assertEquals("the bag size is saved in qsh1", 10, record(1, 1)[14]);
    assertEquals("record 4 holds 10 slots", 20, record(0, 4).length);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals("back in the town", 0, (byte) field("menuStep"));
  }

  @Test
  public void c_paidWeaponAndShopExitSave() {
    game.enterSlot(3);
    assertEquals("the forge", 2, world.state);
    game.menuTo(2);
    game.press(GameDriver.KEY_FIRE);
    assertEquals("购买武器", 13, world.state);
    game.press(GameDriver.KEY_FIRE);
    game.press(GameDriver.KEY_FIRE);
    assertEquals(15, world.state);
    assertEquals(9, canvas.saveState.groupIndex);
    byte[][] unlocks = (byte[][]) field("forgeUnlocked");
    // Row 1 of forgeUnlocked is read before the purchase so the grant's opening of it is visible
    // after.
    assertEquals("chapter 2's forging is closed", 0, unlocks[1][0]);
    sendOnce();
    assertTrue(shown(), shown().contains("获得武器："));
    assertArrayEquals("the weapon is in the bag", new byte[] {63, 1}, world.bagItems[4]);
    byte[] saved = record(0, 6);
    // n walks forgeUnlocked row by row, matching record 6 byte for byte; rows 0 and 1 must be all
    // 1 after the purchase.
    for (int row = 0, n = 0; row < unlocks.length; row++) {
      for (int col = 0; col < unlocks[row].length; col++, n++) {
        assertTrue("rows 0 and 1 open for forging", row > 1 || unlocks[row][col] == 1);
        assertEquals("and saved", unlocks[row][col], saved[n]);
      }
    }
    assertArrayEquals(new byte[] {63, 1}, new byte[] {record(0, 4)[8], record(0, 4)[9]});
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals(13, world.state);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals(2, world.state);

    game.menuTo(1);
    game.press(GameDriver.KEY_FIRE);
    assertEquals("购买材料", 17, world.state);
    int gold = world.gold;
    game.press(GameDriver.KEY_FIRE);
    game.press(GameDriver.KEY_FIRE);
    // The first material costs 200 and lands in slot 5, the next free one, and record 7 keeps the
    // old gold until the shop is left.
    assertEquals("bought one 0 for 200", gold - 200, world.gold);
    assertArrayEquals(new byte[] {0, 1}, world.bagItems[5]);
    assertEquals("not saved before leaving", gold, recordedGold());
    game.press(GameDriver.KEY_FIRE);
    // Leaving the material shop is what saves, shown by the saved-progress line.
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals(2, world.state);
    assertEquals("游戏进度已保存。", GameConfig.dialogLines[0]);
    assertEquals("saved on leaving", world.gold, recordedGold());
    assertArrayEquals(new byte[] {0, 1}, new byte[] {record(0, 4)[10], record(0, 4)[11]});
    game.closeDialogs();
    game.menuTo(5);
    game.press(GameDriver.KEY_FIRE);
    game.closeDialogs();
    assertEquals("back in the town", 0, (byte) field("menuStep"));

    game.enterSlot(0);
    game.menuTo(1);
    game.press(GameDriver.KEY_FIRE);
    assertEquals("the weapon rack", 5, world.state);
    game.menuTo(1);
    game.press(GameDriver.KEY_FIRE);
    // The worn weapon is stored as its id minus 50: 63 - 50 = 13, written at record 7 byte 8 when
    // home is left.
    assertEquals("the bought weapon is worn", 63 - 50, canvas.battle.player.stage);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals("home", -1, world.state);
    assertEquals("游戏进度已保存。", GameConfig.dialogLines[0]);
    assertEquals("the worn weapon is saved", 63 - 50, record(0, 7)[8]);
    game.closeDialogs();
    game.menuTo(0);
    game.press(GameDriver.KEY_FIRE);
    assertEquals("储物箱", 9, world.state);
    game.closeDialogs();
    game.press(GameDriver.KEY_LEFT);
    game.menuTo(1);
    game.press(GameDriver.KEY_FIRE);
    game.press(GameDriver.KEY_FIRE);
    game.press(GameDriver.KEY_FIRE);
    // Item 17 leaves the bag for box slot 0, but record 5 keeps -127 until the box screen is left.
    assertArrayEquals("moved to the box", new byte[] {17, 1}, world.boxItems[0]);
    assertEquals("not saved yet", -127, record(0, 5)[0]);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals("游戏进度已保存。", GameConfig.dialogLines[0]);
    assertArrayEquals("saved on leaving the box", new byte[] {17, 1}, java.util.Arrays.copyOf(record(0, 5), 2));
    game.closeDialogs();
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals("back in the town", 0, (byte) field("menuStep"));
  }

  @Test
  public void d_paidActivationOpensTheGate() {
    game.enterSlot(2);
    assertEquals("the tavern", 1, world.state);
    game.menuTo(0);
    game.press(GameDriver.KEY_FIRE);
    game.closeDialogs();
    assertEquals("the task list, chapter 1", 1, GameConfig.taskChapter);
    byte[][][] tasks = (byte[][][]) field("taskStates");
    for (int t = 1; t <= 3; t++) {
      tasks[1][t][2] = 1; // the first tasks of chapter 1 are done
    }
    int gold = world.gold;
    game.press(GameDriver.KEY_FIRE);
    assertEquals("the activation gate", 15, world.state);
    assertEquals(0, canvas.saveState.groupIndex);
    sendOnce();
    assertEquals(1, canvas.saveState.sendResult);
    assertEquals("您已成功发送1条短信,您还需要发送1条短信。是否继续？", shown());
    assertTrue("still closed after one SMS", canvas.saveState.isFlagClear((byte) 0));
    assertEquals(1, record(1, 1)[12]);
    game.press(GameDriver.KEY_LEFT_SOFT);
    assertEquals(3, canvas.saveState.sendResult);
    assertFalse("open", canvas.saveState.isFlagClear((byte) 0));
    assertEquals(gold + 5000, world.gold);
    assertEquals(world.gold, recordedGold());
    assertEquals("the flag is saved in qsh1", 1, record(1, 1)[15]);
    assertEquals(0, record(1, 1)[12]);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals(1, world.state);
    game.press(GameDriver.KEY_FIRE);
    assertEquals("the task opens instead of the gate", 2, world.subState);
    assertEquals(1, world.state);
  }

  @Test
  public void e_restartThenContinueLoadsItAllBack() throws InterruptedException {
    // Backs out to the town map so the snapshots below are taken from the same screen the
    // continued game opens on.
    for (int i = 0; i < 5 && (byte) field("menuStep") != 0; i++) {
      game.press(GameDriver.KEY_RIGHT_SOFT);
    }
    game.closeDialogs();
    int gold = world.gold;
    String bag = java.util.Arrays.deepToString(world.bagItems);
    String box = java.util.Arrays.deepToString(world.boxItems);
    String unlocks = java.util.Arrays.deepToString((byte[][]) field("forgeUnlocked"));
    String tasks = java.util.Arrays.deepToString((byte[][][]) field("taskStates"));
    int tips = world.shownTips;
    BattleSprite hero = canvas.battle.player;
    // itemIds and quickItems are joined without a space. The same expression is rebuilt after the
    // restart, so only equal values match.
    String stats = "" + hero.hpValues[1] + " " + hero.staminaValues[1] + " " + hero.stage + " "
        + hero.itemIds[0] + hero.itemIds[1] + " " + hero.quickItems[0] + hero.quickItems[1]
        + " " + world.skillMask + " " + world.recipeLevel + " " + world.maxChapter;
    assertTrue("tips were shown on the way", tips != 0);

    // Menu 14 row 4 leaves the town for the main menu, where LEFT wraps to exit, choice 5.
    game.press(GameDriver.KEY_LEFT_SOFT);
    assertEquals(14, world.state);
    game.menuTo(4);
    game.press(GameDriver.KEY_FIRE);
    game.until("the main menu", 200, () -> canvas.screenState == 1 && canvas.loadState == 3);
    game.press('7');
    game.press('7');
    game.press(GameDriver.KEY_LEFT);
    assertEquals("exit", 5, canvas.menu.choice);
    game.press(GameDriver.KEY_FIRE);
    assertEquals(7, canvas.menu.state);
    QSHMIDlet first = game.midlet;
    // The last key goes straight to the canvas, since press waits for frames and the loop stops on
    // exit; join waits at most 5 s for the game thread to end.
    canvas.keyPressed(GameDriver.KEY_FIRE);
    canvas.keyReleased(GameDriver.KEY_FIRE);
    canvas.gameThread.join(5000);
    assertNotSame("the program has ended", first, MIDletBridge.getCurrentMIDlet());

    // user.home is unchanged, so the second start opens the files the first one wrote.
    game = GameDriver.start("file");
    canvas = game.canvas;
    // qsh1 is read before the main menu: maxSends holds the bag size 10, and activation flag 0
    // stays set.
    assertEquals("qsh1 is read at start: bag size", 10, canvas.saveState.maxSends);
    assertFalse("and the activation", canvas.saveState.isFlagClear((byte) 0));
    toMainMenu();
    assertEquals("continue", 0, canvas.menu.choice);
    game.press(GameDriver.KEY_FIRE);
    game.until("the town", 200, () -> canvas.world != null && canvas.loadState == 3);
    world = canvas.world;
    hero = canvas.battle.player;
    assertEquals(0, canvas.mode);
    assertEquals("the town map", 0, (byte) field("menuStep"));
    // The cursor moving to 1 shows the loaded town map takes keys.
    game.press(GameDriver.KEY_RIGHT);
    assertEquals("and it takes keys", 1, world.buildingCursor);
    assertEquals(gold, world.gold);
    assertEquals(10, world.bagSize);
    assertEquals(bag, java.util.Arrays.deepToString(world.bagItems));
    assertEquals(box, java.util.Arrays.deepToString(world.boxItems));
    assertEquals(unlocks, java.util.Arrays.deepToString((byte[][]) field("forgeUnlocked")));
    assertEquals(tasks, java.util.Arrays.deepToString((byte[][][]) field("taskStates")));
    assertEquals(tips, world.shownTips);
    assertEquals(stats, "" + hero.hpValues[1] + " " + hero.staminaValues[1] + " " + hero.stage + " "
        + hero.itemIds[0] + hero.itemIds[1] + " " + hero.quickItems[0] + hero.quickItems[1]
        + " " + world.skillMask + " " + world.recipeLevel + " " + world.maxChapter);
  }
}
