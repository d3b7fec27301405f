/*
 * The tests play one new game from GameDriver.toTown, in name order, and each test starts in the
 * screen the previous one left. They set public fields on GameConfig directly, such as maxChapter,
 * gold and random, and read its private fields through GameDriver.field. Dice replaces
 * world.random so that every roll is known in advance. Gold carries over from test to test: 400 at
 * the start, 600 after the first hand-in, 800 after the first win and 700 after the first loss.
 * The helpers choose and pages close the dialogs that each step opens, so the next key press
 * reaches the screen under test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tavern (task board, report and hand-in, chat) and the gambling hall, played in order on one
 * new game: the first tutorial task is taken and finished in the town, then the hall is played as
 * a player past chapter 0, and the hall's own task (赌神) is won and handed in for a box reward.
 * The blacksmith is in BlacksmithTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TavernSmithGamblingTest {
  /**
   * Short names for the two keys that almost every step uses: FIRE to accept, right soft to go
   * back.
   */
  static final int FIRE = GameDriver.KEY_FIRE;
  static final int BACK = GameDriver.KEY_RIGHT_SOFT;
  static GameDriver game;
  static GameCanvas canvas;
  /**
   * The town state shared by every test; enterSlot, the menus and the task board all change this
   * one object.
   */
  static GameConfig world;

  @BeforeClass
  public static void startMidlet() {
    game = GameDriver.toTown();
    canvas = game.canvas;
    world = canvas.world;
  }

  /** Dice that always show the given faces (0-based), whatever else asks the game for a number. */
  static class Dice extends Random {
    /**
     * Faces are returned in turn and repeat cyclically, so Dice(5, 4, 3) gives 5, 4, 3, 5 and so
     * on; these are 0-based, so 5 is a six.
     */
    final int[] faces;
    /**
     * Counts the calls so far; the modulo in nextInt wraps it, so a single-face Dice such as
     * Dice(2) returns the same face every time.
     */
    int next;

    Dice(int... faces) {
      this.faces = faces;
    }

    /**
     * Only the no-argument nextInt is overridden; Random's other methods, such as nextInt(int),
     * still draw from the real generator.
     */
    public int nextInt() {
      return faces[next++ % faces.length];
    }
  }

  static int menuStep() {
    // A private byte field, so reflection returns it boxed; these tests read 0 as being back on
    // the town map.
    return (Byte) GameDriver.field(world, "menuStep");
  }

  static byte[][][] tasks() {
    // Indexed by chapter, then task, then a counter: the tests read [..][..][2] as times
    // completed, [..][..][3] as times failed and [..][..][4] as the open flag.
    return (byte[][][]) GameDriver.field(world, "taskStates");
  }

  /** Chooses the menu row and closes the dialogs it opens. */
  static void choose(int row) {
    game.choose(row);
    game.closeDialogs();
  }

  /** Closes the open text pages with FIRE, returning the pages seen. */
  static String pages() {
    // Each page is followed by '|', so one assertion checks both the order and the number of
    // pages; if no dialog is busy the result is empty.
    StringBuilder seen = new StringBuilder();
    while (world.busy) {
      seen.append(game.page()).append('|');
      game.press(FIRE);
    }
    return seen.toString();
  }

  @Test
  public void a_theTaskBoardPagesTasksAndShowsADetailWithItsRewards() {
    // Slot 2 on the map is the tavern; choose(1), its report row, says no task is held.
    game.enterSlot(2);
    assertEquals("the tavern", 1, world.state);
    choose(1);
    assertEquals("没有在执行的任务。", game.page());
    game.press(FIRE);
    choose(0);
    assertEquals("接受任务 lists the chapter's tasks", 1, world.subState);
    assertEquals(0, GameConfig.taskChapter);
    assertEquals("the first open task is selected", 0, GameConfig.taskIndex);
    // Chapter 0 has a single page of tasks, so RIGHT leaves taskChapter at 0.
    game.press(GameDriver.KEY_RIGHT);
    assertEquals("chapter 0 has one page", 0, GameConfig.taskChapter);
    game.press(GameDriver.KEY_DOWN);
    game.press(FIRE);
    // The second task is still locked, so FIRE on it gives a refusal page instead of a detail.
    assertEquals("探访神医 opens after 拜访铁匠", "任务未开启。", game.page());
    game.press(FIRE);
    game.press(GameDriver.KEY_UP);
    game.press(FIRE);
    assertEquals("the detail", 2, world.subState);
    assertArrayEquals(new String[] {"任务：拜访铁匠", "按照提示完成操作。"}, world.caption);
    game.press(GameDriver.KEY_RIGHT);
    assertEquals("RIGHT turns to the rewards", 1, world.showingRewards);
    // The pair is an item id and a count, which the message reads as 200 gold.
    assertArrayEquals("金币 x200", new short[] {74, 200}, world.rewardList);
    game.press(GameDriver.KEY_LEFT);
    assertEquals("LEFT turns back", 0, world.showingRewards);
    game.press(BACK);
    assertEquals("back to the list", 1, world.subState);
  }

  @Test
  public void b_theFeeIsConfirmedBeforeTheTaskIsTaken() {
    game.press(FIRE);
    game.press(FIRE);
    // The fee is 0, so accepting the task costs nothing and gold stays at 400.
    assertEquals("即将扣除委托金0，是否继续？", game.page());
    game.press(BACK);
    assertFalse(world.busy);
    // Declining leaves no task held: taskTargets stays null.
    assertNull("back declines", world.taskTargets);
    game.press(FIRE);
    game.press(FIRE);
    // Once accepted, the task fills taskTargets, which the message reads as entering building 3
    // and choosing row 3.
    assertArrayEquals("拜访铁匠: enter building 3 and choose row 3", new byte[] {4, 0, 3, 3}, world.taskTargets);
    assertEquals("a town task returns to the map", 0, menuStep());
    assertEquals(400, world.gold);
  }

  @Test
  public void c_chattingWithTheBlacksmithFinishesTheTaskAndTheHandInPays() {
    game.press(FIRE);
    // While the task is held, dialogOpen is set on entering the tavern.
    assertTrue("the task keeps the tavern shut", GameConfig.dialogOpen);
    game.closeDialogs();
    assertEquals(0, menuStep());
    game.enterSlot(3);
    assertEquals("the blacksmith", 2, world.state);
    // Choosing row 3 at the blacksmith and backing out of it meets the task's targets, and the
    // game goes back to the tavern with the cursor on the hand-in row.
    choose(3);
    game.press(BACK);
    game.closeDialogs();
    assertTrue(world.completed);
    assertEquals("the tavern opens", 1, world.state);
    assertEquals("on 完成任务", 1, world.menu.getIndex());
    choose(0);
    // Taking a second task is refused while one is finished but not yet handed in.
    assertEquals("一次只能接一个任务。", game.page());
    game.press(FIRE);
    choose(1);
    assertEquals("the report", 3, world.subState);
    game.press(FIRE);
    assertNull("handed in", world.taskTargets);
    // The hand-in pays 200, so 400 becomes 600; the next task in the chapter opens as well.
    assertEquals(600, world.gold);
    assertEquals("counted as done once", 1, tasks()[0][0][2]);
    assertEquals("探访神医 opens", 1, tasks()[0][1][4]);
    assertEquals("恭喜您完成任务，奖励已放入您的储物箱。|开启新的任务。|游戏进度已保存。|", pages());
    // savedGold reads the stored record, which shows that the hand-in also saved the game.
    assertEquals("saved", 600, game.savedGold());
  }

  @Test
  public void d_tavernChatAndTheClosedSuperShop() {
    // Rows 2, 3 and 4 of the tavern menu are chat, the super shop and leave.
    choose(2);
    assertEquals("chat", 4, world.subState);
    game.press(BACK);
    assertEquals(0, world.subState);
    choose(3);
    assertEquals("超级商店还没开门。", game.page());
    game.press(FIRE);
    choose(4);
    assertEquals("离开", 0, menuStep());
  }

  @Test
  public void e_aWinPaysTheStakeTimesTheStreakAndALossTakesIt() {
    world.maxChapter = 1; // chapter 0's field tutorials taken as done: every building opens
    game.enterSlot(4);
    assertEquals("the gambling hall", 3, world.state);
    choose(0);
    assertEquals("the table", 1, world.detailState);
    // Faces 5, 4 and 3 are a 6, 5 and 4, which sum to 15, a 大 result.
    world.random = new Dice(5, 4, 3);
    game.press(GameDriver.KEY_LEFT);
    assertEquals("LEFT bets 大", 0, world.betSide);
    game.press(FIRE);
    assertEquals("the stake prompt", 1, world.dicePhase);
    // The stake goes up or down in steps of 100 and starts at 100.
    assertEquals(100, world.betAmount);
    game.press(GameDriver.KEY_UP);
    game.press(GameDriver.KEY_UP);
    assertEquals(300, world.betAmount);
    game.press(GameDriver.KEY_DOWN);
    game.press(GameDriver.KEY_DOWN);
    assertEquals(100, world.betAmount);
    game.press(GameDriver.KEY_DOWN);
    // Gold is 600 here, so below 100 the stake wraps to all of it, and above the gold it wraps
    // back to 100.
    assertEquals("DOWN from 100 stakes everything", 600, world.betAmount);
    game.press(GameDriver.KEY_UP);
    assertEquals("UP past the gold goes back to 100", 100, world.betAmount);
    game.press(GameDriver.KEY_UP);
    game.press(FIRE);
    // A stake of 200 is taken when FIRE confirms it: 600 − 200 = 400.
    assertEquals("the stake is taken", 400, world.gold);
    game.until("the cup lands", 50, () -> world.cupLanded);
    game.press(GameDriver.KEY_LEFT);
    game.press(FIRE);
    assertArrayEquals("6 5 4: 15 is 大", new byte[] {5, 4, 3}, world.dice);
    assertEquals(1, world.winStreak);
    // 4 × 5 × 200 = 4000, divided by 10 is 400, and that 400 added to the 400 left gives 800.
    assertEquals("(1 + 3) × 5 × 200 / 10 paid", 800, world.gold);
    game.until("the result", 100, () -> world.busy);
    assertEquals("连获胜：1次本次得现金：400|游戏进度已保存。|", pages());
    assertEquals(800, game.savedGold());
    assertEquals("ready for the next bet", 0, world.dicePhase);

    // Faces 0, 1 and 2 sum to 6, which is 小; the bet is still 大 and the stake is the default 100,
    // so the round is a loss that takes 800 down to 700.
    world.random = new Dice(0, 1, 2);
    game.press(FIRE);
    game.press(FIRE);
    game.until("the cup lands", 50, () -> world.cupLanded);
    game.press(FIRE);
    assertEquals("1 2 3: 6 is 小", 0, world.winStreak);
    assertEquals(700, world.gold);
    game.until("the result", 100, () -> world.busy);
    assertEquals("您输掉了：100|游戏进度已保存。|", pages());
  }

  @Test
  public void f_threeOfAKindGivesAPrizeWinOrLose() {
    // Each die shows 3, so the sum is 9, which is 小; RIGHT bets 小, so this round wins.
    world.random = new Dice(2);
    game.press(GameDriver.KEY_RIGHT);
    game.press(FIRE);
    game.press(FIRE);
    game.until("the cup lands", 50, () -> world.cupLanded);
    game.press(FIRE);
    assertEquals("3 3 3: 9 is 小, a win", 1, world.winStreak);
    // itemStats[id][4] is the count in the bag; a triple adds one item, whatever the bet.
    assertEquals("prize 2 of {24,23,25,...}: 酒", 1, world.itemStats[25][4]);
    game.until("the result", 100, () -> world.busy);
    assertEquals("连获胜：1次本次得现金：200|获得物品：酒|游戏进度已保存。|", pages());
    // LEFT bets 大 on the same 9, so this round loses but still gives the prize.
    game.press(GameDriver.KEY_LEFT);
    game.press(FIRE);
    game.press(FIRE);
    game.until("the cup lands", 50, () -> world.cupLanded);
    game.press(FIRE);
    assertEquals("a loss", 0, world.winStreak);
    assertEquals("still a prize", 2, world.itemStats[25][4]);
    game.until("the result", 100, () -> world.busy);
    assertEquals("您输掉了：100|获得物品：酒|游戏进度已保存。|", pages());
  }

  @Test
  public void g_underAHundredGoldThereIsNoStake() {
    // Gold is kept and restored so that the later tests start with the amount they expect.
    int gold = world.gold;
    world.gold = 99;
    game.press(FIRE);
    // 99 is below the 100 minimum stake, so FIRE only shows the refusal.
    assertEquals("您的钱不够赌博的最低限额。", game.page());
    game.press(FIRE);
    assertEquals("no bet", 0, world.dicePhase);
    assertEquals(99, world.gold);
    world.gold = gold;
  }

  @Test
  public void h_theRulesPageScrollsAndChatAnswers() {
    // BACK leaves the table for the hall's menu, whose rows 1, 2 and 4 are the rules, chat and
    // leave.
    game.press(BACK);
    assertEquals("back to the hall's menu", 0, world.detailState);
    choose(1);
    assertEquals("说明", 2, world.detailState);
    assertTrue(String.join("", world.dialog.lines).startsWith("决定好押大还是押小（3-10为小，11-18为大）"));
    game.press(BACK);
    assertEquals(0, world.detailState);
    choose(2);
    assertEquals("聊天", 3, world.detailState);
    game.press(BACK);
    assertEquals(0, world.detailState);
    choose(4);
    assertEquals("离开", 0, menuStep());
  }

  @Test
  public void i_theGamblingTaskIsWonInTheHallAndItsPrizeGoesIntoTheBox() {
    world.maxChapter = 2; // chapter 1 taken as done: its page of tasks opens
    // Chapter 2 is the third page of the board, two RIGHT presses from chapter 0.
    game.enterSlot(2);
    choose(0);
    game.press(GameDriver.KEY_RIGHT);
    game.press(GameDriver.KEY_RIGHT);
    assertEquals(2, GameConfig.taskChapter);
    // DOWN is pressed until the fourth task of the page, the gambling one, is selected.
    while (GameConfig.taskIndex != 3) {
      game.press(GameDriver.KEY_DOWN);
    }
    game.press(FIRE);
    assertArrayEquals(new String[] {"任务：赌神", "在赌坊连赢3次。"}, world.caption);
    game.press(FIRE);
    game.press(FIRE);
    // taskTargets now reads as three wins in a row.
    assertArrayEquals("win three in a row", new byte[] {3, 0, 3}, world.taskTargets);
    assertEquals("back on the map", 0, menuStep());

    game.enterSlot(4);
    choose(0);
    // Faces 1, 2 and 3 sum to 6 every round, and each round bets 小 with RIGHT, so each of the
    // three rounds wins and adds to the streak.
    world.random = new Dice(0, 1, 2);
    for (int streak = 1; streak <= 3; streak++) {
      game.press(GameDriver.KEY_RIGHT);
      game.press(FIRE);
      game.press(FIRE);
      game.until("the cup lands", 50, () -> world.cupLanded);
      game.press(FIRE);
      assertEquals(streak, world.winStreak);
      game.until("the result", 100, () -> world.busy);
      // The result pages are closed so that the next round's keys reach the table.
      pages();
    }
    game.closeDialogs();
    assertTrue(world.completed);
    assertEquals("the tavern opens", 1, world.state);
    assertEquals("on 完成任务", 1, world.menu.getIndex());

    // The array is the live box, so filling every slot here blocks the hand-in.
    byte[][] box = world.boxItems;
    for (int i = 0; i < box.length; i++) {
      box[i] = new byte[] {(byte) i, 1}; // a box filled with metals, as rewards would leave it
    }
    int gold = world.gold;
    game.press(FIRE);
    game.press(FIRE);
    assertEquals("储物箱空间不足，无法提交任务！", game.page());
    assertEquals("nothing paid", gold, world.gold);
    // Column 5 of itemStats counts the item in the box; it stays 0 because the reward was not
    // given.
    assertEquals(0, world.itemStats[33][5]);
    game.press(FIRE);
    assertEquals("then the box-expansion offer", 15, world.state);
    // After the refusal the game offers the box expansion, shown as state 15.
    assertEquals(8, world.data.groupIndex);
    game.press(BACK);
    assertEquals("back in the tavern", 1, world.state);
    assertTrue("the task is kept", world.completed);

    box = world.boxItems; // the refused trial put back a copy
    box[4] = null; // one box slot emptied, as dropping it at home would
    // bagSlots[1] counts the used box slots, so it drops by one to match the emptied slot.
    world.bagSlots[1]--;
    choose(1);
    game.press(FIRE);
    assertNull("handed in", world.taskTargets);
    // The reward goes into the emptied slot 4, and the 200 gold is paid as well.
    assertArrayEquals("脑白银 into the box", new byte[] {33, 1}, box[4]);
    assertEquals(1, world.itemStats[33][5]);
    assertEquals(gold + 200, world.gold);
  }
}
