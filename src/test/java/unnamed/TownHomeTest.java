/*
 * The tests play the home screens of one new game in name order, and the items each test moves,
 * uses or drops become the state the next test finds. @BeforeClass adds the items with addItem and
 * presses FIRE on the map to enter the home, state -1. The tests read the world's and the hero's
 * fields directly, and the private ones through GameDriver.field. backHomeSaving leaves each
 * screen, checks the save message and returns a stored record, so the tests can also check the
 * saved bytes. Throughout these tests, -127 marks an empty slot.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The home's screens, played in order on one new game taken as past two chapters (maxChapter 2),
 * with a second weapon, three 小还丹 in the bag and two 大还丹 in the storage box.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownHomeTest {
  static final int FIRE = GameDriver.KEY_FIRE;
  static final int BACK = GameDriver.KEY_RIGHT_SOFT;
  static final int UP = GameDriver.KEY_UP;
  static final int DOWN = GameDriver.KEY_DOWN;
  static GameDriver game;
  static GameCanvas canvas;
  static GameConfig world;
  /**
   * The battle player holds the equipped weapon (stage), the two skill keys (itemIds) and the two
   * quick-item keys (quickItems).
   */
  static BattleSprite hero;

  @BeforeClass
  public static void startMidlet() {
    game = GameDriver.toTown();
    canvas = game.canvas;
    world = canvas.world;
    hero = canvas.battle.player;
    world.maxChapter = 2;
    // The first argument of addItem picks the bag (0) or the storage box (1); test a finds item 24
    // in the box.
    world.addItem((byte) 0, (byte) 51, (short) 1, false);
    world.addItem((byte) 0, (byte) 23, (short) 3, false);
    world.addItem((byte) 1, (byte) 24, (short) 2, false);
    // FIRE on the map enters the home the hero stands at, which is state -1.
    game.press(FIRE);
    assertEquals("home", -1, world.state);
    game.closeDialogs();
  }

  static String[] rows() {
    // The home menu keeps its rows in a private field, so they are read by reflection.
    return (String[]) GameDriver.field(world.menu, "items");
  }

  static void moveTo(int row) {
    // Steps toward the row, DOWN when below it and UP when above it, so moving from row 0 to row 3
    // takes three DOWN presses; the limit of ten presses lets the assertion fail instead of the
    // loop running on.
    for (int i = 0; i < 10 && world.menu.getIndex() != row; i++) {
      game.press(world.menu.getIndex() < row ? DOWN : UP);
    }
    assertEquals(row, world.menu.getIndex());
  }

  /** Back to the home menu, which saves what changed; returns the saved record. */
  static byte[] backHomeSaving(int record) {
    game.press(BACK);
    assertEquals(-1, world.state);
    assertEquals("游戏进度已保存。", GameConfig.dialogLines[0]);
    // Equipping a weapon sets purchased (test b), and saving on the way home clears it again.
    assertFalse(world.purchased);
    game.closeDialogs();
    return canvas.loadRecord(record);
  }

  @Test
  public void a_storageBoxMovesAndDropsItems() {
    assertArrayEquals(new String[] {"储物箱", "武器", "技能", "物品", "状态", "任务", "任务历史"}, rows());
    game.choose(0);
    assertEquals(9, world.state);
    game.closeDialogs();
    moveTo(1);
    // Row 1 of the bag is item 17, 面粉; three FIRE presses open the popup, pass the quantity step
    // and move one.
    assertEquals(17, world.itemIds[1]);
    game.press(FIRE);
    assertTrue("the move/drop popup", world.busy);
    game.press(FIRE);
    assertTrue("its quantity step", world.dropMode);
    game.press(FIRE);
    assertFalse(world.busy);
    assertArrayEquals("面粉 moved into the box", new byte[] {17, 1}, world.boxItems[1]);
    assertNull(world.bagItems[4]);
    // bagSlots[0] and bagSlots[1] count the used slots in the bag and in the box.
    assertEquals(4, world.bagSlots[0]);
    assertEquals(2, world.bagSlots[1]);

    moveTo(0);
    game.press(FIRE);
    game.press(FIRE);
    game.press(FIRE);
    // Row 0 is the equipped weapon 50, so the same three presses are refused.
    assertEquals("已装备武器不能存放到储物箱。", game.page());
    game.press(FIRE);
    assertArrayEquals(new byte[] {50, 1}, world.bagItems[0]);

    // The box tab: drop one of the two 大还丹.
    game.press(GameDriver.KEY_RIGHT);
    assertEquals(1, world.selectedBag);
    game.press(FIRE);
    game.press(DOWN);
    assertEquals("the second option, 丢弃", 1, world.optionCursor);
    game.press(FIRE);
    game.press(FIRE);
    assertEquals("确定丢弃吗？", game.page());
    game.press(FIRE);
    assertEquals("丢弃成功。", game.page());
    game.press(FIRE);
    assertFalse(world.busy);
    assertArrayEquals(new byte[] {24, 1}, world.boxItems[0]);
    byte[] box = backHomeSaving(5);
    // Record 5 stores the box as pairs of id and count: 大还丹 x1, then 面粉 x1, then -127 for an empty
    // slot.
    assertArrayEquals(new byte[] {24, 1, 17, 1, -127, -127}, java.util.Arrays.copyOf(box, 6));
  }

  @Test
  public void b_weaponsEquipTheOneChosen() {
    game.choose(1);
    assertEquals(5, world.state);
    assertEquals("破刀", rows()[0]);
    assertEquals("猎刀", rows()[1]);
    game.press(DOWN);
    game.press(FIRE);
    // DOWN then FIRE equips the second row, 猎刀, which is weapon 1.
    assertEquals("猎刀 is weapon 1", 1, hero.stage);
    assertTrue(world.purchased);
    // Byte 8 of record 7 holds the equipped weapon.
    assertEquals("the save holds the weapon", 1, backHomeSaving(7)[8]);
  }

  @Test
  public void c_skillsGoToKeys1And3() {
    game.choose(2);
    assertEquals(6, world.state);
    game.closeDialogs();
    assertEquals("旋风破", rows()[1]);
    game.press(DOWN);
    game.press(FIRE);
    game.press(FIRE);
    // The first FIRE opens the choice of key and the second puts the skill in the first slot; the
    // next round uses DOWN to reach the second slot.
    assertEquals("the first slot is key 1", 1, hero.itemIds[0]);
    game.press(FIRE);
    game.press(DOWN);
    game.press(FIRE);
    assertArrayEquals("and the second key 3", new byte[] {1, 1}, hero.itemIds);

    game.press(DOWN);
    game.press(FIRE);
    // The row after 旋风破 holds a skill not yet learned, which cannot be equipped.
    assertEquals("未学会的技能！", game.page());
    game.press(FIRE);
    moveTo(0);
    game.press(FIRE);
    game.press(UP);
    game.press(FIRE);
    // Row 0, 卸下技能, asks which key to empty; UP picks the first slot here.
    assertArrayEquals("卸下技能 empties the first slot", new byte[] {-127, 1}, hero.itemIds);
    byte[] stats = backHomeSaving(7);
    // Bytes 14 and 15 of record 7 hold the two skill keys.
    assertArrayEquals(new byte[] {-127, 1}, new byte[] {stats[14], stats[15]});
  }

  @Test
  public void d_itemsUseDropEquipAndCompose() {
    game.choose(3);
    assertEquals(7, world.state);
    assertArrayEquals(new String[] {"使用物品", "合成物品", "装备物品"}, rows());
    game.choose(0);
    assertEquals("the bag list", 1, world.menuMode);
    moveTo(3);
    // Row 3 of the bag list is item 23, 小还丹, with three in the bag.
    assertEquals(23, world.itemIds[3]);
    game.press(FIRE);
    assertArrayEquals(new String[] {"使用", "装备", "丢弃"}, (String[]) GameDriver.field(world, "actionNames"));
    game.press(FIRE);
    game.press(FIRE);
    assertEquals("used", 1, world.useResult);
    assertEquals("已回复体力１００。", world.useMessage);
    // Using one takes the bag count in itemStats[23][4] from 3 to 2.
    assertEquals(2, world.itemStats[23][4]);
    game.press(FIRE);
    assertFalse(world.busy);

    // 装备 from the bag: 小还丹 goes to key 7.
    game.press(FIRE);
    game.press(GameDriver.KEY_RIGHT);
    game.press(FIRE);
    assertEquals("the equip list", 3, world.menuMode);
    game.press(FIRE);
    assertEquals("已装备小还丹。", game.page());
    assertEquals(23, hero.quickItems[0]);
    game.press(FIRE);
    game.press(BACK);
    assertEquals("back to the bag list", 1, world.menuMode);

    // Dropping the equipped weapon is refused; the other weapon goes.
    moveTo(2);
    assertEquals(51, world.itemIds[2]);
    game.press(FIRE);
    game.press(GameDriver.KEY_RIGHT);
    game.press(FIRE);
    game.press(FIRE);
    game.press(FIRE);
    // Weapon 51 was equipped in test b, so dropping it ends in actionMode 3, and its count stays
    // 1.
    assertEquals("refused", 3, (byte) (Byte) GameDriver.field(world, "actionMode"));
    assertEquals(1, world.itemStats[51][4]);
    game.press(FIRE);
    moveTo(0);
    game.press(FIRE);
    game.press(GameDriver.KEY_RIGHT);
    game.press(FIRE);
    game.press(FIRE);
    game.press(FIRE);
    assertEquals("dropped", 2, (byte) (Byte) GameDriver.field(world, "actionMode"));
    // Weapon 50 is no longer equipped, so it can be dropped, and its bag count goes to 0.
    assertEquals(0, world.itemStats[50][4]);
    game.press(FIRE);
    assertFalse(world.busy);

    // 装备物品: 酒 goes to key 9; 卸下物品 empties key 7.
    world.addItem((byte) 0, (byte) 25, (short) 2, false);
    game.press(BACK);
    game.choose(2);
    game.closeDialogs();
    assertEquals(3, world.menuMode);
    assertArrayEquals(new String[] {"卸下物品", "小还丹", "酒"}, java.util.Arrays.copyOf(rows(), 3));
    moveTo(2);
    game.press(FIRE);
    assertEquals("已装备酒。", game.page());
    // 酒 goes to the second quick slot, next to 小还丹 in the first.
    assertArrayEquals(new byte[] {23, 25}, hero.quickItems);
    game.press(FIRE);
    moveTo(0);
    game.press(FIRE);
    game.press(UP);
    // UP and DOWN move targetSlot between 1 and 0.
    assertEquals("up and down pick the key to empty", 1, (byte) (Byte) GameDriver.field(world, "targetSlot"));
    game.press(DOWN);
    assertEquals(0, (byte) (Byte) GameDriver.field(world, "targetSlot"));
    game.press(FIRE);
    assertEquals("已卸下小还丹。", game.page());
    assertArrayEquals(new byte[] {-127, 25}, hero.quickItems);
    game.press(FIRE);
    game.press(BACK);

    // 合成物品: 包子 from 生肉 in the bag and 面粉 in the box.
    game.choose(1);
    game.closeDialogs();
    assertEquals(2, world.menuMode);
    assertEquals("包子", rows()[0]);
    game.press(FIRE);
    game.press(FIRE);
    game.press(UP);
    // UP raises the count to two.
    assertEquals(2, world.tradeCount);
    game.press(FIRE);
    // Two 包子 need two of each material, and only one 面粉 is in the box.
    assertEquals("two need two of each", "材料不够哦~", game.page());
    game.press(FIRE);
    game.press(FIRE);
    game.press(FIRE);
    assertEquals("获得：包子x1", game.page());
    // With the count at one, 生肉 (22) leaves the bag and 面粉 (17) leaves the box, and one 包子 (31) is
    // made.
    assertEquals(1, world.itemStats[31][4]);
    assertEquals(0, world.itemStats[22][4]);
    assertEquals("面粉 came out of the box", 0, world.itemStats[17][5]);
    game.press(FIRE);
    game.press(BACK);
    game.press(BACK);
    assertEquals(0, world.menuMode);
    byte[] stats = backHomeSaving(7);
    // Bytes 16 and 17 of record 7 hold the two quick-item keys.
    assertArrayEquals(new byte[] {-127, 25}, new byte[] {stats[16], stats[17]});
  }

  @Test
  public void e_statusShowsTheStatsAndWeapon() {
    game.choose(4);
    assertEquals(4, world.state);
    assertArrayEquals(new String[] {"生命", "内力", "敏捷", "攻击", "防御", "装备"}, rows());
    // menuLabels[2][5] holds the text for the 装备 row, the weapon that test b equipped.
    assertEquals("猎刀", world.menuLabels[2][5]);
    game.press(BACK);
    assertEquals(-1, world.state);
  }

  @Test
  public void f_tasksViewAndAbandonTheHeldTask() {
    game.choose(5);
    assertArrayEquals(new String[] {"查看任务", "放弃任务"}, rows());
    game.choose(0);
    // No task is held, so the view has nothing to show.
    assertEquals("没有等待处理的任务", game.page());
    game.press(FIRE);
    game.press(BACK);
    assertEquals("back to the home menu", 7, rows().length);
    game.press(BACK);

    // Accept 赌神 (chapter 2, kind 3: win at the gambling hall) at the tavern.
    game.press(GameDriver.KEY_RIGHT);
    game.press(GameDriver.KEY_RIGHT);
    // The two RIGHT presses walk from the home to the tavern, and FIRE enters it; the FIRE after
    // the dialogs close opens the task list.
    game.press(FIRE);
    game.closeDialogs();
    game.press(FIRE);
    game.closeDialogs();
    assertEquals("chapter 2's list", 2, GameConfig.taskChapter);
    moveTo(3);
    game.press(FIRE);
    // The FIRE presses open the detail, then the fee prompt, and then accept the task.
    game.press(FIRE);
    game.press(FIRE);
    assertNotNull(world.taskTargets);
    game.press(GameDriver.KEY_LEFT);
    game.press(GameDriver.KEY_LEFT);
    // Two LEFT presses walk back to the home, and FIRE enters it.
    game.press(FIRE);
    game.closeDialogs();

    game.choose(5);
    game.choose(0);
    assertEquals("the task view", 8, world.state);
    assertEquals("任务：赌神", world.caption[0]);
    game.press(GameDriver.KEY_RIGHT);
    assertEquals("the rewards", 1, world.showingRewards);
    game.press(GameDriver.KEY_LEFT);
    assertEquals(0, world.showingRewards);
    game.press(BACK);
    assertEquals(-1, world.state);

    game.choose(5);
    game.choose(1);
    // Abandoning clears the held task at once.
    assertNull(world.taskTargets);
    assertEquals("任务已放弃！", GameConfig.dialogLines[0]);
    byte[][][] slots = (byte[][][]) GameDriver.field(world, "taskStates");
    // taskStates[2][3][3] counts the times chapter 2's fourth task has failed, and abandoning it
    // counts as a failure.
    assertEquals("counted as failed", 1, slots[2][3][3]);
    game.closeDialogs();
    game.press(BACK);
  }

  @Test
  public void g_taskHistoryAndItsRecordPage() {
    game.choose(6);
    assertEquals(10, world.state);
    // Row 0 of the first page is 师傅的考验.
    assertEquals("师傅的考验", rows()[0]);
    game.press(GameDriver.KEY_RIGHT);
    assertEquals(1, world.menuPhase);
    // The next page lists a task not yet unlocked, shown as question marks.
    assertEquals("？？？？？", rows()[0]);
    game.press(FIRE);
    // FIRE on that task does nothing, so the state stays at the list.
    assertEquals("a locked task has no record", 10, world.state);
    game.press(GameDriver.KEY_LEFT);
    game.press(GameDriver.KEY_LEFT);
    // LEFT stops at page 0 instead of wrapping, so the second press changes nothing.
    assertEquals("the first client stops the paging", 0, world.menuPhase);
    game.press(FIRE);
    assertEquals("the record page", 11, world.state);
    game.press(FIRE);
    assertEquals(10, world.state);
    game.press(BACK);
    assertEquals(-1, world.state);
  }

  @Test
  public void h_characterMenuFromTheMapSavesWhatChanged() {
    // BACK leaves the home for the map, and BACK on the map opens the character menu, state 19.
    game.press(BACK);
    assertEquals(0, (byte) (Byte) GameDriver.field(world, "menuStep"));
    game.press(BACK);
    assertEquals("the character menu", 19, world.state);
    game.choose(0);
    assertEquals(6, world.state);
    game.press(DOWN);
    game.press(FIRE);
    // The first slot is empty since test c, so the guard makes sure that slot is the one chosen
    // and the skill fills it.
    if ((Byte) GameDriver.field(world, "targetSlot") != 0) {
      game.press(UP);
    }
    game.press(FIRE);
    assertArrayEquals(new byte[] {1, 1}, hero.itemIds);
    game.press(BACK);
    assertEquals(19, world.state);
    assertEquals("游戏进度已保存。", GameConfig.dialogLines[0]);
    // Backing out of the character menu saves too: byte 14 of record 7 now holds skill 1.
    assertEquals(1, canvas.loadRecord(7)[14]);
    game.closeDialogs();
    game.press(BACK);
    assertEquals(0, (byte) (Byte) GameDriver.field(world, "menuStep"));
  }
}
