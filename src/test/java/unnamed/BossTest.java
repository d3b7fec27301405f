/*
 * Walks one boss task from start to finish on a single game session. JUnit runs the methods in
 * name order, so each method starts from the state the previous one left. The first method takes
 * the task in town, closes the minimap and crosses stage exits with the exit helper until level 8,
 * where the boss sits in allies slot 0. The second handles each scripted item stop on the use-item
 * screen. The third cuts the boss's life down and attacks until the defeat line pauses the world,
 * then waits out the shake and the task's completion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 吊睛白额虎 (chapter 3's first task, map 1), played in order on one running MIDlet: the way to
 * the tiger's stage, the scripted walk with its three buff items on the use-item screen, then the
 * boss's intro line, the fight, its defeat line and the shake.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
  /**
   * Set once in startMidlet and shared by all three methods, which rely on one another's end state
   * rather than resetting the game.
   */
  static GameDriver game;
  static GameCanvas canvas;
  static GameConfig world;
  static BattleSprite hero;

  @BeforeClass
  public static void startMidlet() {
    game = GameDriver.toTown();
    canvas = game.canvas;
    world = canvas.world;
    hero = canvas.battle.player;
  }

  /** Walks the hero through a stage exit, from a point next to it, into the next level. */
  static void exit(int x, int z, int key, int level) {
    // Centres the view on x on the 240 px screen, capped at the map's last screenful; for x 700
    // this gives 580, unless mapWidth − 240 is smaller.
    world.viewBaseX = (short) Math.min(GameConfig.mapWidth - 240, x - 120);
    hero.posX = (short) x;
    hero.posY = (short) z;
    // The position is written again after one frame because that frame can change it, so the key
    // press starts from exactly the chosen point.
    game.frames(1);
    hero.posX = (short) x;
    hero.posY = (short) z;
    // The key is held until loadState leaves 3, which shows the exit has begun, and is released
    // before waiting for the new level to load.
    canvas.keyPressed(key);
    game.until("the exit", 20, () -> canvas.loadState != 3);
    canvas.keyReleased(key);
    game.until("the next level", 100, () -> canvas.loadState == 3);
    assertEquals(level, GameConfig.levelId);
  }

  @Test
  public void a_theTigerWaitsOnMap1Level8() {
    game.press(GameDriver.KEY_RIGHT);
    game.press(GameDriver.KEY_RIGHT);
    game.press(GameDriver.KEY_FIRE);
    game.closeDialogs();
    // Raised after the first dialogs close, so the task list that opens next offers chapter 3's
    // tasks; the name is read from taskNames row 3 at the menu's cursor.
    world.maxChapter = 3;
    game.press(GameDriver.KEY_FIRE);
    game.closeDialogs();
    assertEquals("吊睛白额虎", world.taskNames[3][world.menu.getIndex()]);
    game.press(GameDriver.KEY_FIRE);
    game.press(GameDriver.KEY_FIRE);
    game.press(GameDriver.KEY_FIRE);
    // Mode 3 with loadState 3 is the stage's minimap once loading ends; the '5' that follows
    // closes it.
    game.until("the stage's minimap", 300, () -> canvas.mode == 3 && canvas.loadState == 3);
    game.press('5');
    assertEquals(1, GameConfig.mapId);
    assertEquals("no boss on the way", null, canvas.battle.allies[0]);
    // Levels 1, 2, 5, 6, 7 and 8 are crossed in that order; only the exit from level 2 to 5 is
    // taken with UP, from depth 260 at x 540.
    exit(700, 300, GameDriver.KEY_RIGHT, 2);
    exit(540, 260, GameDriver.KEY_UP, 5);
    exit(700, 300, GameDriver.KEY_RIGHT, 6);
    exit(700, 300, GameDriver.KEY_RIGHT, 7);
    exit(700, 300, GameDriver.KEY_RIGHT, 8);
    BattleSprite tiger = canvas.battle.allies[0];
    assertNotNull("the task's boss variant of level 8", tiger);
    assertEquals("the white tiger", 8, tiger.typeId);
    assertEquals(1, tiger.activeGroup);
    assertTrue("normal mode starts the scripted walk", canvas.battle.scriptRunning);
  }

  @Test
  public void b_theScriptedWalkOffersThreeBuffItemsOnTheUseScreen() {
    // '4' normally walks left, so a rising posX while it is held shows that the script, not the
    // keys, moves the hero.
    short x = hero.posX;
    game.hold('4', 5);
    assertTrue("keys do not steer the scripted walk", hero.posX > x);
    // Paired by index: item 35 sets status flag 32, item 33 sets 64, and item 34 sets 128.
    byte[] items = {35, 33, 34};
    short[] flags = {32, 64, 128};
    for (int i = 0; i < 3; i++) {
      game.until("the use-item screen", 200, () -> canvas.mode == 2);
      assertEquals(20, world.state);
      assertEquals("the item picked up", items[i], world.useItems[0]);
      // The right soft key is tried before the item is used; it only opens the error dialog, and
      // state stays 20.
      game.press(GameDriver.KEY_RIGHT_SOFT);
      assertEquals("back before using it is refused", "操作错误！", GameConfig.dialogLines[0]);
      game.closeDialogs();
      assertEquals(20, world.state);
      // The first '5' asks for confirmation (usePhase 1) and the second uses the item; a third
      // closes the result, and the right soft key then returns to the walk.
      game.press('5');
      assertEquals("确定使用吗？", 1, world.usePhase);
      game.press('5');
      assertTrue("the buff is on", (hero.statusFlags & flags[i]) != 0);
      game.press('5');
      game.press(GameDriver.KEY_RIGHT_SOFT);
      assertEquals("back to the walk", 1, canvas.mode);
    }
    // 32 + 64 + 128 = 224, so masking with 224 checks that all three buffs are still on at once.
    assertEquals("热血, 灵敏 and 免疫", 224, hero.statusFlags & 224);
  }

  @Test
  public void c_theTigerSpeaksFightsAndFallsWithALineAndAShake() {
    BattleSprite tiger = canvas.battle.allies[0];
    // Ten frames are enough for the walk to end, and then the tiger waits in aiState 0.
    game.frames(10);
    assertFalse("the walk is over", canvas.battle.scriptRunning);
    assertEquals("the tiger waits for the hero", 0, tiger.aiState);
    // RIGHT is held until the intro dialog opens, which happens once the hero is less than 100 px
    // from the tiger.
    canvas.keyPressed(GameDriver.KEY_RIGHT);
    game.until("the tiger's intro", 50, () -> GameConfig.dialogOpen);
    canvas.keyReleased(GameDriver.KEY_RIGHT);
    assertTrue("it speaks once the hero comes near", tiger.posX - hero.posX < 100);
    assertEquals("嗷！", GameConfig.dialogLines[0]);
    game.closeDialogs();
    assertEquals("then fights", 1, tiger.aiState);
    // The tiger's 7000 life would take minutes of play; a few hits are enough here.
    tiger.hpCurrent[0] = 5;
    // Each round refills the hero's life and puts him 40 px to the tiger's right, turned left, so
    // the '5' attack reaches it. The loop stops once the world pauses, or after 40 tries.
    for (int i = 0; i < 40 && !GameConfig.paused; i++) {
      hero.hpCurrent[0] = hero.hpValues[0];
      hero.posX = (short) (tiger.posX + 40);
      hero.posY = tiger.posY;
      hero.setHeading((byte) -1);
      game.press('5');
    }
    assertTrue("the killing blow pauses the world", GameConfig.paused);
    assertEquals("the defeat line", "嗷……", GameConfig.dialogLines[0]);
    // Position and subState are recorded so the five frames that follow can show that the pause
    // freezes the tiger.
    short tx = tiger.posX;
    byte sub = tiger.subState;
    game.frames(5);
    assertEquals("nothing moves while the line shows", tx, tiger.posX);
    assertEquals(sub, tiger.subState);
    game.press('5');
    assertFalse(GameConfig.paused);
    assertTrue("closing it shakes the screen", canvas.shaking);
    game.until("the shake ends", 20, () -> !canvas.shaking);
    // world.completed follows the shake; taskProgress[2] then holds the one kill the task asks
    // for.
    game.until("the task is done", 50, () -> world.completed);
    assertEquals("the tiger counted", 1, world.taskProgress[2]);
    assertTrue("the way home counts down", ((Number) GameDriver.field(world, "returnCountdown")).intValue() > 0);
  }
}
