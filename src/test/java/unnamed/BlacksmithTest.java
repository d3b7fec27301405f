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
 * The blacksmith, played in order on one new game past chapter 0 (maxChapter 1, so the building
 * opens without a task): materials bought, the forge's three refusals and a forge that uses up
 * the equipped weapon, the weapon shop's SMS purchase refused by the unpaid billing stand-in, and
 * chat. Split from TavernSmithGamblingTest for time.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlacksmithTest {
  static final int FIRE = GameDriver.KEY_FIRE;
  static final int BACK = GameDriver.KEY_RIGHT_SOFT;
  static final int LEFT_SOFT = GameDriver.KEY_LEFT_SOFT;
  static GameDriver game;
  static GameCanvas canvas;
  static GameConfig world;

  @BeforeClass
  public static void startMidlet() {
    game = GameDriver.toTown();
    canvas = game.canvas;
    world = canvas.world;
    world.maxChapter = 1; // chapter 0 taken as done, as GameDriver.toField does
    game.enterSlot(3);
  }

  /** Chooses the menu row and closes the dialogs it opens. */
  static void choose(int row) {
    game.choose(row);
    game.closeDialogs();
  }

  /** In the material shop: moves to the row, opens the quantity prompt, sets it and buys. */
  static void buy(int row, int quantity) {
    while (world.pageStart + world.shopRow != row) {
      game.press(GameDriver.KEY_DOWN);
    }
    game.press(FIRE);
    while (world.tradeCount != quantity) {
      game.press(GameDriver.KEY_UP);
    }
    game.press(FIRE);
  }

  /** From the blacksmith's menu: the forge list opens on the last open recipe, 朴刀. */
  static void open朴刀Recipe() {
    choose(0);
    assertEquals("the forge list", 1, world.craftState);
    assertEquals("on 朴刀", 1, world.menu.getIndex());
    game.press(FIRE);
    assertEquals("the prompt's frame on 查看", 58, promptFrameX(58));
    game.press(GameDriver.KEY_RIGHT);
    assertEquals("RIGHT moves it to 锻造", 138, promptFrameX(138));
    game.press(FIRE);
    assertEquals("锻造 chosen: the recipe", 2, world.craftState);
    assertEquals(1, world.craftSide);
    assertEquals(60, world.forgeItem);
  }

  /**
   * Paints the screen (up to five times, as the game loop paints too) and returns the x at which
   * the option prompt's frame (sprite 27 at y 135) is drawn, or -1 if it is not seen there.
   */
  static int promptFrameX(int expected) {
    int seen = -1;
    for (int attempt = 0; attempt < 5 && seen != expected; attempt++) {
      org.microemu.device.j2se.J2SEMutableImage image = new org.microemu.device.j2se.J2SEMutableImage(240, 320);
      short[] frame = canvas.spriteTable[27];
      int[] at = {-1};
      java.awt.Graphics2D awt = (java.awt.Graphics2D) image.getImage().getGraphics();
      awt.setClip(0, 0, 240, 320);
      canvas.paint(new org.microemu.device.j2se.J2SEDisplayGraphics(awt, image) {
        public void drawRegion(javax.microedition.lcdui.Image src, int x, int y, int w, int h, int transform,
            int cx, int cy, int anchor) {
          if (src == canvas.menuBackground && x == frame[1] && y == frame[2] && cy == 135) {
            at[0] = cx;
          }
          super.drawRegion(src, x, y, w, h, transform, cx, cy, anchor);
        }
      });
      seen = at[0];
      game.frames(1);
    }
    return seen;
  }

  static void backToMenu() {
    game.press(BACK);
    game.press(BACK);
    assertEquals(0, world.craftState);
  }

  @Test
  public void a_materialsAreBoughtByQuantityAndSaved() {
    assertEquals("the blacksmith", 2, world.state);
    choose(1);
    assertEquals("购买材料", 17, world.state);
    buy(0, 2);
    assertEquals("购买成功。", game.page());
    assertEquals("2 铜 at 200", 0, world.gold);
    assertEquals(2, world.itemStats[0][4]);
    game.press(FIRE);
    game.press(BACK);
    game.closeDialogs();
    assertEquals(2, world.state);
    assertEquals("the purchase was saved", 0, game.savedGold());
  }

  @Test
  public void b_theForgeRefusesWithoutMoneyThenWithoutMaterials() {
    open朴刀Recipe();
    game.press(FIRE);
    assertEquals("150 gold needed", 1, world.forgeResult);
    assertEquals("您的钱不够哦~", game.page());
    game.press(FIRE);
    world.gold = 2000; // as a chapter of task rewards would leave it
    game.press(FIRE);
    assertEquals("破刀 and 4 铜 needed, 2 held", 2, world.forgeResult);
    assertEquals("材料不够哦~", game.page());
    game.press(FIRE);
    assertEquals(2000, world.gold);
    assertEquals(2, world.itemStats[0][4]);
    backToMenu();
  }

  @Test
  public void c_aFullBagRefusesTheForgeAndOffersMoreRoom() {
    choose(1);
    buy(0, 2);
    game.press(FIRE);
    buy(1, 1);
    game.press(FIRE);
    assertEquals("破刀, 面粉, 生肉, 铜, 铁: five slots", 5, world.bagSlots[0]);
    int gold = world.gold;
    game.press(BACK);
    game.closeDialogs();

    open朴刀Recipe();
    game.press(FIRE);
    assertEquals(3, world.forgeResult);
    assertEquals("背包空间不足。", game.page());
    assertEquals(gold, world.gold);
    assertEquals("the materials stay", 4, world.itemStats[0][4]);
    assertEquals(1, world.itemStats[50][4]);
    game.press(FIRE);
    assertEquals("the bag-expansion offer", 15, world.state);
    assertEquals(8, world.data.groupIndex);
    game.press(BACK);
    assertEquals("back to the recipe", 2, world.state);
    assertEquals(2, world.craftState);
  }

  @Test
  public void d_forging朴刀UsesUpTheEquipped破刀AndEquipsTheNewWeapon() {
    world.bagItems[4] = null; // the 铁 dropped at home, as the items screen would
    world.itemStats[1][4] = 0;
    world.bagSlots[0]--;
    int gold = world.gold;
    assertEquals("破刀 equipped", 0, canvas.battle.player.stage);
    game.press(FIRE);
    assertEquals(0, world.forgeResult);
    assertEquals(gold - 150, world.gold);
    assertEquals(1, world.itemStats[60][4]);
    assertEquals("破刀 used up", 0, world.itemStats[50][4]);
    assertEquals("4 铜 used up", 0, world.itemStats[0][4]);
    assertEquals("朴刀 equipped", 10, canvas.battle.player.stage);
    byte[][] unlocked = (byte[][]) GameDriver.field(world, "forgeUnlocked");
    assertArrayEquals("大环刀 and 雁翎刀 open", new byte[] {1, 1, 1, 1}, unlocked[0]);
    assertEquals("锻造成功，武器已自动装备。", game.page());
    game.press(FIRE);
    assertEquals("游戏进度已保存。", game.page());
    assertEquals(gold - 150, game.savedGold());
    game.press(FIRE);
    game.closeDialogs();
    backToMenu();
  }

  @Test
  public void e_theWeaponShopSellsOnlyByPaidSmsAndTheStandInRefuses() {
    choose(2);
    assertEquals("购买武器", 13, world.state);
    game.press(GameDriver.KEY_UP);
    assertEquals("UP from the top wraps to the last of 12", 11, world.pageStart + world.shopRow);
    game.press(GameDriver.KEY_DOWN);
    assertEquals(0, world.pageStart + world.shopRow);
    game.press(FIRE);
    assertEquals("the first confirm shows the comparison", 1, world.blendAlphaLevel);
    game.press(BACK);
    assertEquals(0, world.blendAlphaLevel);
    game.press(FIRE);
    game.press(FIRE);
    assertEquals("the SMS offer", 15, world.state);
    assertEquals(9, world.data.groupIndex);
    assertEquals("落雁斩", 0, world.blendBlue);
    int gold = world.gold;
    byte[] sent = world.data.sentCounts.clone();
    game.press(LEFT_SOFT);
    assertEquals("即将发送短信，是否继续？", String.join("", world.data.numbers));
    game.press(LEFT_SOFT);
    game.until("the stand-in's answer", 20, () -> world.data.sendResult == 4);
    assertEquals("发送失败", String.join("", world.data.numbers));
    assertEquals("no weapon", 0, world.itemStats[63][4]);
    assertEquals(gold, world.gold);
    assertArrayEquals("nothing counted", sent, world.data.sentCounts);
    game.press(BACK);
    assertEquals("back to the offer", 0, world.data.sendResult);
    game.press(BACK);
    assertEquals(13, world.state);
    game.press(BACK);
    assertEquals(2, world.state);
  }

  @Test
  public void f_chatAndLeave() {
    choose(3);
    assertEquals("聊天", 3, world.craftState);
    game.press(BACK);
    assertEquals(0, world.craftState);
    choose(5);
    assertEquals("离开", 0, (byte) (Byte) GameDriver.field(world, "menuStep"));
    assertNull(GameDriver.field(world, "materialList"));
    assertTrue(world.itemStats[60][4] > 0);
  }
}
