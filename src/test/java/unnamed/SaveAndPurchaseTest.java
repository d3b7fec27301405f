/*
 * Checks, in one game started into the field, that each SMS offer fails when GameDriver.Billing
 * answers unpaid, and that one revive bought with paid set grants once. The tests run in name
 * order and hand their screen on: a_ leaves the dead hero on the revive offer, b_ buys from that
 * same offer, c_ dies again and declines, and d_ to g_ begin where the previous test stopped.
 * saved() snapshots every record before an offer and is compared after it. sendAndFail walks one
 * offer through the prompt, the sending text and the failure, then back to the offer.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SMS offers as the billing stand-in answers them (unpaid): the revive offer on death, the
 * super shop, the weapon shop, the bag-expansion offer and the activation gate each go offer,
 * prompt, 发送中。。。, 发送失败, and back to the offer, granting and saving nothing. The revive is
 * also bought once with the stand-in set to paid by the test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndPurchaseTest {
  /**
   * Shared by all tests and set once in startInTheField, so each test sees the game exactly as the
   * one before left it.
   */
  static GameDriver game;
  static GameCanvas canvas;
  static GameConfig world;
  static GameDriver.Billing billing;

  @BeforeClass
  public static void startInTheField() throws Exception {
    game = GameDriver.toField();
    canvas = game.canvas;
    world = canvas.world;
    // The Billing is built on saveState and must be the connection before any offer sends; paid
    // stays false except inside b_.
    billing = new GameDriver.Billing(canvas);
    canvas.saveState.connection = billing;
  }

  /**
   * Same reflection as GameDriver.field, fixed to GameConfig and the current world, for fields
   * such as menuStep, taskStates and forgeUnlocked.
   */
  static Object field(String name) {
    try {
      java.lang.reflect.Field f = GameConfig.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(world);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Every record of both stores, to see that nothing was saved. */
  static String saved() {
    // Store1 record 1 and store0 records 1 to 7 become one string, so equal strings before and
    // after an offer mean no record's bytes changed.
    StringBuilder all = new StringBuilder(Arrays.toString(canvas.store1.readRecord(1)));
    for (int i = 1; i <= 7; i++) {
      all.append(Arrays.toString(canvas.store0.readRecord(i)));
    }
    return all.toString();
  }

  static String shown() {
    return String.join("", canvas.saveState.numbers);
  }

  /** From the offer on screen: confirm, confirm the prompt, and see the stand-in's refusal. */
  static void sendAndFail(int group) {
    // State 15 with sendResult 0 is the offer page with no send pending; the group says which
    // offer is up.
    assertEquals("the offer", 15, world.state);
    assertEquals(group, canvas.saveState.groupIndex);
    assertEquals(0, canvas.saveState.sendResult);
    // The offer text and send count are kept so the method can check that exactly one send
    // happened and that back restores the same text.
    String offer = shown();
    int sends = billing.shownWhileSending.size();
    game.press(GameDriver.KEY_LEFT_SOFT);
    assertEquals("即将发送短信，是否继续？", shown());
    game.press(GameDriver.KEY_LEFT_SOFT);
    assertEquals(sends + 1, billing.shownWhileSending.size());
    // shownWhileSending holds the screen at the moment send was called, so this proves the sending
    // text was up before the result came.
    assertEquals("发送中。。。", billing.shownWhileSending.get(sends));
    assertEquals(4, canvas.saveState.sendResult);
    assertEquals("发送失败", shown());
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals("back returns to the offer", 15, world.state);
    assertEquals(0, canvas.saveState.sendResult);
    assertEquals(offer, shown());
  }

  static void die() {
    BattleSprite hero = canvas.battle.player;
    // 30000 damage is far above any starting HP, so one hit kills; the wait covers the death and
    // the revive offer.
    hero.takeHit(new int[] {hero.posX, 20, hero.posY}, (byte) 2, (byte) 0, (short) 30000, false,
        (short) (hero.posX + 20));
    game.until("the revive offer", 100, () -> canvas.mode == 2 && world.state == 15);
  }

  @Test
  public void a_deathOffersTheReviveAndUnpaidItFails() {
    String before = saved();
    BattleSprite hero = canvas.battle.player;
    // Max HP is read before dying so the test can show that a failed revive leaves it unchanged.
    int maxHp = hero.hpValues[1];
    die();
    assertEquals(0, hero.hpCurrent[0]);
    assertTrue(shown(), shown().contains("立刻原地满血复活"));
    sendAndFail(1);
    assertEquals("not revived", 0, hero.hpCurrent[0]);
    assertEquals(maxHp, hero.hpValues[1]);
    assertEquals("nothing saved", before, saved());
  }

  @Test
  public void b_paidReviveGrantsOnceAndSaves() {
    BattleSprite hero = canvas.battle.player;
    int maxHp = hero.hpValues[1];
    int maxMp = hero.staminaValues[1];
    // b_ starts on the revive offer a_ left open, with no new death. paid is cleared right after
    // the two presses so later tests fail again.
    billing.paid = true;
    game.press(GameDriver.KEY_LEFT_SOFT);
    game.press(GameDriver.KEY_LEFT_SOFT);
    billing.paid = false;
    assertEquals(3, canvas.saveState.sendResult);
    assertTrue(shown(), shown().startsWith("发送成功，游戏已保存。复活成功。"));
    assertEquals("max HP +50", maxHp + 50, hero.hpValues[1]);
    assertEquals("max MP +50", maxMp + 50, hero.staminaValues[1]);
    assertEquals("full HP", hero.hpValues[0], hero.hpCurrent[0]);
    byte[] stats = canvas.store0.readRecord(7);
    // Bytes 4-5 and 6-7 of record 7 are read low byte first. The high byte is unmasked, and the
    // short cast keeps 16 bits; for example 0x2C, 0x01 gives 300.
    assertEquals("saved", hero.hpValues[1], (short) ((stats[4] & 0xff) | stats[5] << 8));
    assertEquals(hero.staminaValues[1], (short) ((stats[6] & 0xff) | stats[7] << 8));
    // Another confirm on the success page must not add a second +50.
    game.press(GameDriver.KEY_LEFT_SOFT);
    assertEquals("granted once", maxHp + 50, hero.hpValues[1]);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    game.until("the field again", 20, () -> canvas.mode == 1);
  }

  @Test
  public void c_declinedReviveFailsTheTaskAndReturnsToTown() {
    // This is the live array for the current task, so task[3] read after the death shows the
    // failure that declining added.
    byte[] task = ((byte[][][]) field("taskStates"))[GameConfig.taskChapter][world.taskIndex];
    byte failures = task[3];
    die();
    game.press(GameDriver.KEY_RIGHT_SOFT);
    game.until("the town", 300, () -> canvas.mode == 0 && canvas.loadState == 3);
    assertEquals("one more failure", failures + 1, task[3]);
    assertEquals("no task held", null, world.taskTargets);
    game.closeDialogs();
  }

  /** Backs out of the town's screens to the town map. */
  static void toTownMap() {
    // At most six backs, each after closing dialogs, ending as soon as menuStep is 0.
    for (int i = 0; i < 6 && (byte) field("menuStep") != 0; i++) {
      game.closeDialogs();
      game.press(GameDriver.KEY_RIGHT_SOFT);
    }
    game.closeDialogs();
    assertEquals("the town map", 0, (byte) field("menuStep"));
  }

  @Test
  public void d_superShopUnpaidGrantsNothing() {
    toTownMap();
    String before = saved();
    int gold = world.gold;
    game.press(GameDriver.KEY_LEFT_SOFT);
    game.press(GameDriver.KEY_FIRE);
    assertEquals("超级商店", 16, world.state);
    game.press(GameDriver.KEY_FIRE);
    assertTrue(shown(), shown().contains("１００００金币"));
    sendAndFail(2);
    assertEquals(gold, world.gold);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals(16, world.state);

    // A bag size of 30 reaches the refusal branch. It is put back to 5 below so later tests and
    // the snapshot see the real bag.
    world.bagSize = 30; // a bag already expanded to the limit
    game.press(GameDriver.KEY_UP);
    // UP from the first row wraps to the last; the test reads that row as 2 + blendGamma +
    // blendContrast and expects 8.
    assertEquals("the wrap to the last row: 背包扩充", 8, 2 + world.blendGamma + world.blendContrast);
    game.press(GameDriver.KEY_FIRE);
    assertEquals("refused", 16, world.state);
    assertEquals("背包已扩充到极限，无法继续扩充！", String.join("", world.detailLines[0]));
    game.press(GameDriver.KEY_FIRE);
    assertEquals(false, world.busy);
    world.bagSize = 5;
    assertEquals("nothing saved", before, saved());
    toTownMap();
  }

  @Test
  public void e_weaponShopUnpaidGrantsNothing() {
    String before = saved();
    String bag = Arrays.deepToString(world.bagItems);
    String unlocks = Arrays.deepToString((byte[][]) field("forgeUnlocked"));
    game.enterSlot(3);
    game.menuTo(2);
    game.press(GameDriver.KEY_FIRE);
    assertEquals("购买武器", 13, world.state);
    assertEquals("two weapons for sale", 2, world.blendScale);
    // Two DOWNs reach a weapon whose lower tier is not owned, which only shows a notice; UP goes
    // back to the first weapon, which reaches the offer.
    game.press(GameDriver.KEY_DOWN);
    game.press(GameDriver.KEY_DOWN);
    game.press(GameDriver.KEY_FIRE);
    assertEquals("需要拥有上一级别武器才可购买。", String.join("", world.detailLines[0]));
    game.press(GameDriver.KEY_FIRE);
    assertEquals("the notice closes", false, world.busy);
    assertEquals(13, world.state);
    game.press(GameDriver.KEY_UP);
    game.press(GameDriver.KEY_FIRE);
    game.press(GameDriver.KEY_FIRE);
    assertTrue(shown(), shown().contains("就能得到以下的武器："));
    sendAndFail(9);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals(13, world.state);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals("the forge", 2, world.state);
    assertEquals(bag, Arrays.deepToString(world.bagItems));
    assertEquals(unlocks, Arrays.deepToString((byte[][]) field("forgeUnlocked")));
    assertEquals("nothing saved", before, saved());
  }

  @Test
  public void f_fullBagOffersTheExpansionAndShortGoldTheSuperShop() {
    game.menuTo(1);
    game.press(GameDriver.KEY_FIRE);
    assertEquals("购买材料", 17, world.state);
    // Gold is raised so buying fills the bag before money runs out. The loop stops when state
    // leaves 17, when the full bag brings up expansion offer 8, or after five rounds.
    world.gold = 100000; // enough for the shop
    for (int i = 0; i < 5 && world.state == 17; i++) {
      game.press(GameDriver.KEY_FIRE);
      game.press(GameDriver.KEY_FIRE);
      game.press(GameDriver.KEY_FIRE);
      game.press(GameDriver.KEY_DOWN);
    }
    assertTrue("the bag filled up", Arrays.stream(world.bagItems).allMatch(slot -> slot != null));
    String before = saved();
    int gold = world.gold;
    sendAndFail(8);
    assertTrue(shown(), shown().contains("背包容量就会增加５格"));
    assertEquals("not expanded", 5, world.bagSize);
    // maxSends mirrors the bag size, as SaveAndRestartTest reads it after a restart, so it stays
    // 5.
    assertEquals(5, canvas.saveState.maxSends);
    assertEquals(gold, world.gold);
    assertEquals("nothing saved", before, saved());
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals(17, world.state);

    // With no gold the next purchase is refused and leads to the super shop, limited to rows of
    // groups 2 and 3, the gold offers.
    world.gold = 0;
    game.press(GameDriver.KEY_FIRE);
    game.press(GameDriver.KEY_FIRE);
    assertEquals("您的钱不够哦~", String.join("", world.detailLines[0]));
    game.press(GameDriver.KEY_FIRE);
    assertEquals("the super shop, gold only", 16, world.state);
    assertArrayEquals(new byte[] {2, 3}, world.blendBright);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals(17, world.state);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    game.closeDialogs();
    assertEquals(2, world.state);
    // Forge row 5 leaves for the town before toTownMap backs out the rest.
    game.menuTo(5);
    game.press(GameDriver.KEY_FIRE);
    toTownMap();
  }

  @Test
  public void g_activationGateStaysClosedUnpaid() {
    String before = saved();
    game.enterSlot(2);
    game.menuTo(0);
    game.press(GameDriver.KEY_FIRE);
    game.closeDialogs();
    assertEquals("chapter 1's tasks", 1, GameConfig.taskChapter);
    byte[][][] tasks = (byte[][][]) field("taskStates");
    for (int t = 1; t <= 3; t++) {
      // Byte 2 of tasks 1 to 3 marks them done, so the next FIRE on the task list reaches the
      // activation gate.
      tasks[1][t][2] = 1; // the first tasks of chapter 1 are done
    }
    game.press(GameDriver.KEY_FIRE);
    assertTrue(shown(), shown().contains("发送短信进行正版激活"));
    sendAndFail(0);
    // isFlagClear(0) staying true means the gate's flag was never set by the failed send.
    assertTrue("still closed", canvas.saveState.isFlagClear((byte) 0));
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals("the task list", 1, world.state);
    assertEquals(1, world.subState);
    game.press(GameDriver.KEY_FIRE);
    assertEquals("the gate again", 15, world.state);
    assertEquals(0, canvas.saveState.groupIndex);
    assertEquals("nothing saved", before, saved());
  }
}
