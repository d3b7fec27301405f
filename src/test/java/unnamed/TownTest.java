/*
 * Plays one new game through the town screens, and each test starts on the screen the previous one
 * left, so the a_ to f_ prefixes under NAME_ASCENDING are required and a single test run alone
 * fails. The game, canvas and world are shared statics that startMidlet sets once. Gold, bag
 * contents, learned skills and recipe level carry from test to test. Test f checks them again
 * after a reload from the main menu. The helpers read private fields by reflection through
 * GameDriver.field and move cursors only by key presses, each loop with a bound.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The town map, the grocery and the system menu, played in order on one new game: the map in the
 * tutorial chapter first, then as a player past it (maxChapter 1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {
  static final int FIRE = GameDriver.KEY_FIRE;
  /**
   * The right soft key acts as back inside buildings and menus, but on the town map it opens the
   * character menu instead (end of test a).
   */
  static final int BACK = GameDriver.KEY_RIGHT_SOFT;
  static GameDriver game;
  static GameCanvas canvas;
  /**
   * Cached from canvas.world; returning to the main menu sets that to null, so test f must read it
   * again after the reload.
   */
  static GameConfig world;

  @BeforeClass
  public static void startMidlet() {
    // One startup for the whole class: every test drives this same game.
    game = GameDriver.toTown();
    canvas = game.canvas;
    world = canvas.world;
  }

  /** The town map is menuStep 0; every building and menu screen runs in menuStep 1. */
  static int menuStep() {
    // The cast assumes the reflected field holds a byte; any other type would throw
    // ClassCastException here.
    return (Byte) GameDriver.field(world, "menuStep");
  }

  static String[] rows() {
    // The labels of whatever menu is showing, read from the menu's private items array.
    return (String[]) GameDriver.field(world.menu, "items");
  }

  /** From the town map: moves the cursor to the building and confirms. */
  static void enter(int building) {
    // The cursor wraps over five buildings, so any target is at most four RIGHT presses away; for
    // example, from 4 to 1 is 4→0→1. The bound of five only ends the loop for a building the
    // cursor never reaches, and FIRE then confirms whatever is selected.
    for (int i = 0; i < 5 && world.buildingCursor != building; i++) {
      game.press(GameDriver.KEY_RIGHT);
    }
    game.press(FIRE);
  }

  /** Moves down the grocery's buy list to the row of itemIds2[index]. */
  static void downTo(int index) {
    // The buy list shows four rows at a time, so the absolute row is the window's start plus the
    // row inside it. The assert after the loop fails if 20 presses never reach the index.
    for (int i = 0; i < 20 && world.pageStart + world.shopRow != index; i++) {
      game.press(GameDriver.KEY_DOWN);
    }
    assertEquals(index, world.pageStart + world.shopRow);
  }

  @Test
  public void a_townMapMovesOverFiveBuildingsAndKeepsTheTutorialToTheTavern() {
    assertEquals("a new game leaves the story on the town map", 0, menuStep());
    assertEquals(0, world.buildingCursor);
    game.press(GameDriver.KEY_UP);
    game.press(GameDriver.KEY_RIGHT);
    game.press('6');
    // Each of the three keys adds one: 0→1→2→3.
    assertEquals("UP, RIGHT and 6 step forward", 3, world.buildingCursor);
    game.press(GameDriver.KEY_DOWN);
    game.press('4');
    // Each subtracts one: 3→2→1.
    assertEquals("DOWN and 4 step back", 1, world.buildingCursor);
    game.press(GameDriver.KEY_LEFT);
    game.press(GameDriver.KEY_LEFT);
    assertEquals("the cursor wraps below the first building", 4, world.buildingCursor);
    game.press(GameDriver.KEY_RIGHT);
    assertEquals("and above the last", 0, world.buildingCursor);

    // Chapter 0 is the tutorial: only the tavern opens, the rest send the player there.
    game.press(FIRE);
    // Building 0 only shows a dialog here; nothing opens, so the map stays at step 0.
    assertEquals(0, menuStep());
    assertTrue(GameConfig.dialogOpen);
    assertEquals("去酒楼找孙二娘询问一下吧！", GameConfig.dialogLines[0]);
    game.closeDialogs();
    game.press(BACK);
    assertEquals("the character menu waits too", 0, menuStep());
    game.closeDialogs();
    // The cursor is still on 0, so two RIGHT presses reach the tavern.
    enter(2);
    assertEquals(1, menuStep());
    assertEquals("the tavern", 1, world.state);
    game.closeDialogs();
    game.press(BACK);
    assertEquals("back leaves the tavern for the map", 0, menuStep());
    game.press(GameDriver.KEY_LEFT_SOFT);
    // Row 0 of the system menu is the super shop, which only answers with a message during the
    // tutorial.
    game.choose(0);
    assertEquals("超级商店还没开门。", game.page());
    game.press(FIRE);
    // Closing that message leaves the system menu (state 14) open, so one BACK returns to the map.
    assertEquals(14, world.state);
    game.press(BACK);
    assertEquals(0, menuStep());

    // Past the tutorial every building opens, and back returns to the map.
    world.maxChapter = 1;
    // The state expected for each building, indexed by building number: 1, the grocery, opens on
    // state 0, and 2, the tavern, on state 1.
    int[] states = {-1, 0, 1, 2, 3};
    for (int building = 0; building < 5; building++) {
      enter(building);
      assertEquals(1, menuStep());
      assertEquals("building " + building, states[building], world.state);
      // Dialogs are closed both after entering and after leaving, because an open dialog would
      // take the next key press.
      game.closeDialogs();
      game.press(BACK);
      assertEquals(0, menuStep());
      game.closeDialogs();
    }
    game.press(GameDriver.KEY_LEFT_SOFT);
    assertEquals("left soft opens the system menu", 14, world.state);
    assertEquals(1, menuStep());
    game.press(BACK);
    assertEquals(0, menuStep());
    game.press(BACK);
    assertEquals("right soft opens the character menu", 19, world.state);
    assertArrayEquals(new String[] {"技能", "物品", "状态", "任务"}, rows());
    game.press(BACK);
    assertEquals(0, menuStep());
  }

  @Test
  public void b_groceryBuysByQuantityAndRefusesWhatTheGoldCannotPay() {
    // The cursor stayed on 4 after the loop, so enter presses RIGHT twice: 4→0→1.
    enter(1);
    game.closeDialogs();
    assertArrayEquals(new String[] {"购买", "卖出", "聊天", "超级商店", "离开"}, rows());
    game.press(FIRE);
    assertEquals("the buy list", 1, world.mode);
    assertEquals("potions first, then the skill and recipe books", 13, world.itemIds2.length);
    assertEquals(23, world.itemIds2[0]);
    game.press(FIRE);
    assertTrue("the quantity prompt", world.busy);
    assertEquals(1, world.tradeCount);
    game.press(GameDriver.KEY_DOWN);
    assertEquals("the quantity wraps from 1 to 99", 99, world.tradeCount);
    // UP from 99 wraps to 1, the second UP gives 2, and '2' also adds one, giving 3.
    game.press(GameDriver.KEY_UP);
    game.press(GameDriver.KEY_UP);
    game.press('2');
    assertEquals(3, world.tradeCount);

    // Three 小还丹 at 200 cost 600 of the 400 gold: refused, nothing taken.
    game.press(FIRE);
    assertEquals("您的钱不够哦~", game.page());
    assertEquals(400, world.gold);
    assertEquals(0, world.itemStats[23][4]);
    // This FIRE closes the refusal and the quantity prompt together.
    game.press(FIRE);
    assertTrue(!world.busy);

    // The prompt reopens at 1, and UP makes it 2: 2 × 200 = 400, exactly the gold.
    game.press(FIRE);
    game.press(GameDriver.KEY_UP);
    game.press(FIRE);
    assertEquals("购买成功。", game.page());
    assertEquals("two cost all 400", 0, world.gold);
    assertEquals(2, world.itemStats[23][4]);
    // Slot 3 now holds the stack as {item id, count}.
    assertArrayEquals(new byte[] {23, 2}, world.bagItems[3]);
    game.press(FIRE);

    // The fifth bag slot is the last: a second new kind fits, a third finds the bag full and
    // costs nothing.
    world.gold = 3000;
    game.press(GameDriver.KEY_DOWN);
    game.press(FIRE);
    // The next row at quantity 1 costs 500: 3000 − 500 = 2500.
    game.press(FIRE);
    assertEquals("购买成功。", game.page());
    assertEquals(2500, world.gold);
    game.press(FIRE);
    game.press(GameDriver.KEY_DOWN);
    game.press(FIRE);
    game.press(FIRE);
    assertEquals("背包空间不足。", game.page());
    assertEquals(2500, world.gold);
    // Item 25 is the third new kind, refused before any gold is taken.
    assertEquals(0, world.itemStats[25][4]);
    game.press(FIRE);
    assertEquals("closing it offers the bag expansion", 15, world.state);
    assertEquals(8, world.data.groupIndex);
    game.press(BACK);
    assertEquals("back returns to the buy list", 0, world.state);
    assertEquals(1, world.mode);
  }

  @Test
  public void c_groceryBooksTeachASkillOrMoreRecipes() {
    // The list scrolls in a four-row window: down to the first skill book (index 9).
    downTo(9);
    // Books have negative ids; this row is the first skill book.
    assertEquals(-12, world.itemIds2[9]);
    game.press(FIRE);
    // UP leaves the count at 1, because a book cannot be bought in quantity.
    game.press(GameDriver.KEY_UP);
    assertEquals("a book is bought one at a time", 1, world.tradeCount);
    game.press(FIRE);
    assertEquals("购买成功。学会技能：真旋风破。", game.page());
    // The book costs 2000: 2500 − 2000 = 500.
    assertEquals(500, world.gold);
    // Bit 16 is added to the bit 2 already learned, giving 18, the value the save is checked for
    // in test d.
    assertEquals("the new skill's bit is learned", 2 | 16, world.skillMask);
    game.press(FIRE);
    assertEquals("the skill screen opens on the new skill", 6, world.state);
    assertEquals("真旋风破", rows()[world.menu.getIndex()]);
    game.closeDialogs();
    game.press(BACK);
    assertEquals("back returns to the buy list", 0, world.state);
    assertEquals(1, world.mode);
    assertEquals("the next book of that line is offered", -13, world.itemIds2[9]);

    // The window has already scrolled, so downTo(12) reaches the last of the 13 rows.
    world.gold = 500;
    downTo(12);
    assertEquals(-14, world.itemIds2[12]);
    game.press(FIRE);
    game.press(FIRE);
    assertEquals("购买成功。可以合成更多的道具了。", game.page());
    // The recipe book costs the full 500, and the row moves on from −14 to −15.
    assertEquals(0, world.gold);
    assertEquals(1, world.recipeLevel);
    assertEquals(-15, world.itemIds2[12]);
    game.press(FIRE);
  }

  @Test
  public void d_grocerySellsButKeepsTheLastEquippedWeaponAndSavesOnLeavingTheList() {
    // BACK from the buy list saves first and then shows the grocery's row menu (mode 0).
    game.press(BACK);
    assertEquals("leaving the buy list saves", "游戏进度已保存。", GameConfig.dialogLines[0]);
    assertEquals(0, world.mode);
    game.closeDialogs();
    game.choose(1);
    assertEquals("the sell list", 2, world.mode);
    // Row 0 holds item 50, the only equipped weapon, so selling it is refused and its count stays
    // 1.
    assertEquals(50, world.itemIds[0]);
    game.press(FIRE);
    game.press(FIRE);
    assertEquals("已装备武器至少剩一把。", game.page());
    assertEquals(1, world.itemStats[50][4]);
    game.press(FIRE);

    // Three DOWN presses reach row 3, the two 小还丹 bought in test b.
    for (int i = 0; i < 3; i++) {
      game.press(GameDriver.KEY_DOWN);
    }
    assertEquals(23, world.itemIds[world.menu.getIndex()]);
    game.press(FIRE);
    // Selling starts at 1 and is capped by the stack of 2: UP gives 2, then wraps to 1, then 2
    // again.
    game.press(GameDriver.KEY_UP);
    assertEquals(2, world.tradeCount);
    game.press(GameDriver.KEY_UP);
    assertEquals("the quantity wraps at the stack's count", 1, world.tradeCount);
    game.press(GameDriver.KEY_UP);
    game.press(FIRE);
    assertEquals("卖出成功。", game.page());
    assertEquals("two at 20", 40, world.gold);
    assertEquals(0, world.itemStats[23][4]);
    // With item 23 gone, item 24 (bought in test b) moves up into row 3.
    assertEquals("the list closes up", 24, world.itemIds[3]);
    game.press(FIRE);
    game.press(BACK);
    assertEquals("游戏进度已保存。", GameConfig.dialogLines[0]);
    // Record 7 holds the save as bytes: byte 0 is gold, byte 18 the skill mask and byte 20 the
    // recipe level.
    byte[] stats = canvas.loadRecord(7);
    assertEquals("the save holds the gold", 40, stats[0]);
    assertEquals("and the learned skills", 18, stats[18]);
    assertEquals("and the recipe level", 1, stats[20]);
    game.closeDialogs();
  }

  @Test
  public void e_groceryChatSuperShopAndLeave() {
    game.choose(2);
    assertEquals("chat", 3, world.mode);
    game.press(BACK);
    assertEquals(0, world.mode);
    game.choose(3);
    assertEquals("the super shop", 16, world.state);
    game.press(BACK);
    assertEquals(0, world.state);
    // The super shop returns to the grocery's menu (state 0) and does not leave the building.
    assertEquals(1, menuStep());
    game.choose(4);
    assertEquals("离开 returns to the map", 0, menuStep());
  }

  @Test
  public void f_systemMenuContinuesSetsTheVolumeShowsHelpAndReturnsToTheMainMenu() {
    game.press(GameDriver.KEY_LEFT_SOFT);
    assertArrayEquals(new String[] {"超级商店", "继续游戏", "游戏设置", "游戏帮助", "回主菜单"}, rows());
    game.choose(1);
    assertEquals("继续游戏 returns to the map", 0, menuStep());

    game.press(GameDriver.KEY_LEFT_SOFT);
    game.choose(2);
    assertEquals("settings", 1, world.settingsStep);
    assertEquals("the music was left off", 0, canvas.musicPlayer.volume);
    // The volume is clamped at 0, then RIGHT and '6' each add one: 0→1→2.
    game.press(GameDriver.KEY_LEFT);
    assertEquals("the volume stops at 0", 0, canvas.musicPlayer.volume);
    game.press(GameDriver.KEY_RIGHT);
    game.press('6');
    assertEquals(2, canvas.musicPlayer.volume);
    game.press(GameDriver.KEY_UP);
    assertEquals("up and down leave the volume alone", 2, canvas.musicPlayer.volume);
    game.press(BACK);
    assertEquals(0, world.settingsStep);

    game.choose(3);
    assertEquals("help", 2, world.settingsStep);
    assertEquals(5, canvas.pages.length);
    // Two RIGHT presses turn the help from page 0 to page 2, and LEFT goes back to 1.
    game.press(GameDriver.KEY_RIGHT);
    game.press(GameDriver.KEY_RIGHT);
    assertEquals(2, canvas.pageIndex);
    game.press(GameDriver.KEY_LEFT);
    assertEquals(1, canvas.pageIndex);
    game.press(BACK);
    assertEquals(0, world.settingsStep);
    assertNull("the help text is dropped", canvas.pages);

    game.choose(4);
    // Waits, up to the limit given, for the main menu to finish loading; the game world is dropped
    // on the way.
    game.until("the main menu", 100, () -> canvas.screenState == 1 && canvas.loadState == 3);
    assertNull(canvas.world);

    // 继续游戏 on the main menu loads the town as the grocery saved it.
    game.press('7');
    game.press('7');
    // The choice is set directly to 0 so that the FIRE loads the saved game whatever row the key
    // presses left selected.
    canvas.menu.choice = 0;
    game.press(FIRE);
    game.until("the town", 200, () -> canvas.screenState == 2 && canvas.world != null && canvas.loadState == 3);
    // The load creates a new world, so the cached reference is replaced before the checks.
    world = canvas.world;
    assertEquals(0, menuStep());
    assertEquals(40, world.gold);
    assertEquals(18, world.skillMask);
    assertEquals(1, world.recipeLevel);
    assertEquals(1, world.maxChapter);
    // The one item 24 bought in test b survived the sale of item 23 and the reload.
    assertEquals(1, world.itemStats[24][4]);
  }
}
