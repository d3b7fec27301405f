/*
 * Drives the field's overlay screens by key presses on one session, with the methods run in name
 * order. The press helper checks canvas.mode 2 and the world.state that names each screen, while
 * mode 1 is the field itself and mode 3 the minimap. The shop method spends the starting 400 gold
 * to 0, and the last method kills the hero, so the order matters. Death ends the session's task,
 * which returns the game to town.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The field's minimap, system and character menus, the emergency shop and the hero's death with
 * its revive offer, played in order on one running MIDlet in 师傅的考验's first stage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldMenuTest {
  static GameDriver game;
  static GameCanvas canvas;
  static GameConfig world;

  @BeforeClass
  public static void startMidlet() {
    game = GameDriver.toField();
    canvas = game.canvas;
    world = canvas.world;
  }

  /**
   * After the key, the game must be on a menu screen (mode 2) whose world.state equals state; what
   * labels both assertion messages.
   */
  static void press(int key, String what, int state) {
    game.press(key);
    assertEquals(what, 2, canvas.mode);
    assertEquals(what, state, world.state);
  }

  @Test
  public void a_minimapShowsTheHeroAndTheTargetsPansAndCloses() {
    game.press('0');
    assertEquals("key 0 opens the minimap", 3, canvas.mode);
    assertEquals("the hero's cell is level 1's", 2, world.playerRow);
    assertEquals(0, world.playerCol);
    // 1285 is 1024 + 256 + 4 + 1, so bits 0, 2, 8 and 10 are set, one for each target level
    // listed.
    assertEquals("师傅的考验's targets are levels 1, 3, 9 and 11", 1285, world.targetLevelMask);
    assertEquals("the hero's column sits at the anchor", 80, world.startX);
    assertEquals("the bottom row is the lowest the map goes", 15, world.startY);
    game.hold(GameDriver.KEY_RIGHT, 3);
    // One RIGHT moves the target anchor from 80 to −30, which is 110 px, one column.
    assertEquals("RIGHT pans one cell (90 + 20 px)", -30, world.startX);
    game.until("the view eases to the target", 20, () -> world.curX == world.startX);
    game.hold(GameDriver.KEY_DOWN, 3);
    assertEquals("DOWN stops at the bottom row", 15, world.startY);
    game.hold(GameDriver.KEY_UP, 3);
    // DOWN at the bottom row leaves 15, while UP moves the anchor to 75, which is 60 px per row.
    assertEquals(75, world.startY);
    game.until("the view eases to the target", 20, () -> world.curY == world.startY);
    game.hold(GameDriver.KEY_LEFT, 3);
    game.until("the view eases to the target", 20, () -> world.curX == world.startX);
    // The first LEFT came back to 80, and a second LEFT cannot go past the first column.
    game.hold(GameDriver.KEY_LEFT, 3);
    assertEquals("LEFT stops at the first column", 80, world.startX);
    game.press('5');
    assertEquals("5 closes it", 1, canvas.mode);
    // The minimap is reopened so the right soft key can be seen closing it; it returns to the
    // field rather than reaching the character menu.
    game.press('0');
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals("so does the right soft key, without opening the character menu", 1, canvas.mode);
  }

  @Test
  public void b_leftSoftOpensTheSystemMenuAndContinueReturns() {
    press(GameDriver.KEY_LEFT_SOFT, "left soft: the system menu", 14);
    // One DOWN from the first row of the system menu lands on 继续游戏, read from menuLabels row 9 at
    // the cursor.
    game.press(GameDriver.KEY_DOWN);
    assertEquals("继续游戏", world.menuLabels[9][world.menu.getIndex()]);
    game.press('5');
    assertEquals("continue returns to the field", 1, canvas.mode);
    press(GameDriver.KEY_LEFT_SOFT, "the system menu again", 14);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals("back returns to the field too", 1, canvas.mode);
  }

  @Test
  public void c_rightSoftOpensTheCharacterMenuItsScreensAndBack() {
    press(GameDriver.KEY_RIGHT_SOFT, "right soft: the character menu", 12);
    assertEquals("紧急商店", world.menuLabels[6][world.menu.getIndex()]);
    game.press(GameDriver.KEY_DOWN);
    press('5', "技能", 6);
    // The skill tip opens on the first visit only; the second visit below checks that it does not
    // open again.
    assertTrue("the skill tip shows the first time", GameConfig.dialogOpen);
    game.closeDialogs();
    press(GameDriver.KEY_RIGHT_SOFT, "back", 12);
    game.press(GameDriver.KEY_DOWN);
    press('5', "技能 again", 6);
    assertFalse("but only once", GameConfig.dialogOpen);
    press(GameDriver.KEY_RIGHT_SOFT, "back", 12);
    game.press(GameDriver.KEY_DOWN);
    game.press(GameDriver.KEY_DOWN);
    press('5', "物品", 7);
    press(GameDriver.KEY_RIGHT_SOFT, "back", 12);
    game.press(GameDriver.KEY_UP);
    game.press(GameDriver.KEY_UP);
    press('5', "状态 (the list wraps upwards)", 4);
    press(GameDriver.KEY_RIGHT_SOFT, "back", 12);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals("back from the menu returns to the field", 1, canvas.mode);
  }

  @Test
  public void d_emergencyShopSellsAtTwicePriceThenSendsThePoorToTheSuperShop() {
    short held = world.itemStats[23][4];
    // The game starts with 400 gold, exactly one 小还丹 at twice its 200 price, so the purchase
    // leaves 0.
    assertEquals(400, world.gold);
    press(GameDriver.KEY_RIGHT_SOFT, "the character menu", 12);
    press('5', "紧急商店", 18);
    assertEquals("小还丹 first", 23, world.itemIds2[0]);
    game.press('5');
    // The first '5' opens the quantity prompt (busy), the second buys, and the third closes the
    // result.
    assertTrue("the quantity prompt", world.busy);
    game.press('5');
    assertEquals("购买成功。", world.detailLines[0][0]);
    assertEquals("one 小还丹 at twice 200", 0, world.gold);
    assertEquals(held + 1, world.itemStats[23][4]);
    game.press('5');
    assertFalse(world.busy);
    // A second purchase with 0 gold is refused, and the held count stays at one above the start.
    game.press('5');
    game.press('5');
    assertEquals("您的钱不够哦~", world.detailLines[0][0]);
    assertEquals(held + 1, world.itemStats[23][4]);
    press('5', "closing it offers the super shop", 16);
    // The super-shop offer appears only in reply to the shortage, with its list cut to offers 2
    // and 3.
    assertArrayEquals("cut down to the gold offers", new byte[] {2, 3}, world.blendBright);
    press(GameDriver.KEY_RIGHT_SOFT, "back to the shop", 18);
    press(GameDriver.KEY_RIGHT_SOFT, "back to the menu", 12);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals(1, canvas.mode);
  }

  /** Poisons the hero at 1 HP and waits for the revive offer his death opens. */
  static void die() {
    BattleSprite hero = canvas.battle.player;
    hero.hpCurrent[0] = 1;
    hero.statusFlags |= 1;
    hero.effectTimers[0] = 20;
    // Waits for the revive offer, menu state 15 with group 1, and checks that the hero's life has
    // reached 0.
    game.until("the revive offer", 100, () -> canvas.mode == 2 && world.state == 15);
    assertEquals("the revive offer", 1, canvas.saveState.groupIndex);
    assertEquals(0, hero.hpCurrent[0]);
  }

  @Test
  public void e_deathOffersTheReviveAndUnpaidTheTaskFailsToTown() {
    BattleSprite hero = canvas.battle.player;
    // hpValues[1] is recorded so the check below can show that no paid bonus changed it.
    int maxHp = hero.hpValues[1];
    die();
    // The first left soft key shows the send confirmation in numbers[0], and the second sends the
    // message.
    game.press(GameDriver.KEY_LEFT_SOFT);
    assertEquals("即将发送短信，是否继续？", canvas.saveState.numbers[0]);
    game.press(GameDriver.KEY_LEFT_SOFT);
    // Result 4 leaves the hero at 0 HP with hpValues[1] unchanged, so nothing is granted.
    assertEquals("the stand-in answers unpaid", 4, canvas.saveState.sendResult);
    assertEquals("nothing granted", 0, hero.hpCurrent[0]);
    assertEquals(maxHp, hero.hpValues[1]);
    // One right soft key goes from the result back to the offer (sendResult 0), and a second
    // declines it.
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals("back to the offer", 0, canvas.saveState.sendResult);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals("declining returns to the field", 1, canvas.mode);
    assertNull("the task has failed", world.taskTargets);
    // taskStates[1][0][3] counts failures, beside slot 2, which counts completions in the hand-in.
    assertEquals("and is counted as failed", 1, ((byte[][][]) GameDriver.field(world, "taskStates"))[1][0][3]);
    game.until("the town", 200, () -> canvas.mode == 0 && canvas.loadState == 3);
    assertEquals("胜败乃兵家常事，重新去接任务吧！", GameConfig.dialogLines[0]);
    // After the town loads, the hero's life is back at hpValues[0].
    assertEquals("life back at the start of the next task", hero.hpValues[0], hero.hpCurrent[0]);
  }
}
