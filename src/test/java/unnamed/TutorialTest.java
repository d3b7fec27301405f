/*
 * Plays chapter 0's two guided tutorials on one game, in order: test b starts in the tavern where
 * test a's stage returns. The guide step and hint text are private, so step and hint read them by
 * reflection. A step of −1 and a null hint mean no tutorial is running. expect holds the key the
 * current step wants, then checks that the step rose by exactly one and shows the next hint.
 * acceptChapter0Task marks a task as open and accepts it in the tavern, then waits for the stage
 * to load.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The guided field tutorials of chapter 0 (基础攻击 and 技能使用), played in order on one running
 * MIDlet: only the expected key passes, its hint shows, any other key says "操作错误！".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
  static GameDriver game;
  static GameCanvas canvas;
  static GameConfig world;
  /**
   * Taken once at startup; the checks on position and state rely on canvas.battle.player still
   * being this object in both stages.
   */
  static BattleSprite hero;

  @BeforeClass
  public static void startMidlet() {
    game = GameDriver.toTown();
    canvas = game.canvas;
    world = canvas.world;
    hero = canvas.battle.player;
  }

  static byte step() {
    return (Byte) GameDriver.field(world, "guideStep");
  }

  static String hint() {
    return (String) GameDriver.field(world, "hintText");
  }

  /** Presses the key the current step expects and checks that the step moved on. */
  static void expect(int key, String nextHint) {
    byte before = step();
    game.hold(key, 3);
    // The byte is widened to int, so step 4 must become exactly 5; a key that skipped or repeated
    // a step fails here.
    assertEquals("the expected key moves the tutorial on", before + 1, step());
    assertEquals(nextHint, hint());
  }

  /** Accepts chapter 0's task (opened here as if the ones before it were done) in the tavern. */
  static void acceptChapter0Task(int index) {
    ((byte[][][]) GameDriver.field(world, "taskStates"))[0][index][4] = 1;
    // Slot 4 of taskStates[chapter][task] is set to 1 so that the task is offered without playing
    // the tasks before it. DOWN is then pressed index times to reach the task's row.
    game.press(GameDriver.KEY_FIRE);
    game.closeDialogs();
    for (int i = 0; i < index; i++) {
      game.press(GameDriver.KEY_DOWN);
    }
    game.press(GameDriver.KEY_FIRE);
    game.press(GameDriver.KEY_FIRE);
    game.press(GameDriver.KEY_FIRE);
    // Mode 1 is the field stage; loadState 3 means its loading has finished.
    game.until("the stage", 300, () -> canvas.mode == 1 && canvas.loadState == 3);
  }

  @Test
  public void a_basicAttackTutorialGuidesEachKey() {
    game.press(GameDriver.KEY_RIGHT);
    game.press(GameDriver.KEY_RIGHT);
    // From building 0, two RIGHT presses reach the tavern.
    game.press(GameDriver.KEY_FIRE);
    game.closeDialogs();
    acceptChapter0Task(3);
    assertEquals("基础攻击 runs on map 3", 3, GameConfig.mapId);
    assertEquals(0, step());
    assertEquals("按４键向左移动", hint());

    // The start position, kept so the hero can be shown to have moved left.
    short x = hero.posX;
    // Step 0 wants '4', so '5' is refused without moving the step or starting an attack (state 0).
    game.hold('5', 3);
    assertTrue(GameConfig.dialogOpen);
    assertEquals("any other key is refused", "操作错误！", GameConfig.dialogLines[0]);
    assertEquals(0, step());
    assertEquals("and does nothing", 0, hero.state);
    game.closeDialogs();

    expect('4', "按６键向右移动");
    assertTrue("the hero walked left", hero.posX < x);
    expect('6', "按８键向下移动");
    expect('8', "按２键向上移动");
    expect('2', "按５键普通攻击３次");
    // A '5' pressed during an attack does not count (checked at 411), so each attack waits for the
    // hero to stand first. The three attacks take steps 4→5→6→7.
    game.until("the hero stands", 20, () -> hero.state == 0);
    expect('5', "按５键普通攻击３次");
    assertEquals("the hero attacks", 6, hero.state);
    game.hold('5', 1);
    assertEquals("5 during an attack passes but does not count", 5, step());
    game.until("the hero stands", 30, () -> hero.state == 0);
    expect('5', "按５键普通攻击３次");
    game.until("the hero stands", 30, () -> hero.state == 0);
    expect('5', "按０键查看小地图");
    game.until("the hero stands", 30, () -> hero.state == 0);

    expect('0', "按４键左移小地图");
    assertEquals("the minimap", 3, canvas.mode);
    // Step 8 wants '4', so '6' is refused on the minimap as well.
    game.hold('6', 3);
    assertTrue("refused on the minimap too", GameConfig.dialogOpen);
    assertEquals(8, step());
    game.closeDialogs();
    expect('4', "按６键右移小地图");
    expect('6', "按８键下移小地图");
    expect('8', "按２键上移小地图");
    expect('2', "按５键关闭小地图");
    // The fifth minimap key ends the guide (step −1) and completes the task, which starts the
    // countdown back to town.
    game.hold('5', 3);
    assertEquals("closing the minimap ends the steps", -1, step());
    assertNull(hint());
    assertEquals(1, canvas.mode);
    assertTrue("and the task", world.completed);
    assertEquals("任务完成！回城倒计时中。", GameConfig.dialogLines[0]);
    game.until("the town", 100, () -> canvas.mode == 0 && canvas.loadState == 3);
    assertEquals("back in the tavern", 1, world.state);
    assertEquals("on 完成任务", 1, world.menu.getIndex());
  }

  @Test
  public void b_skillTutorialEndsAfterTheThirdSkill() {
    game.closeDialogs();
    game.press(GameDriver.KEY_FIRE);
    game.press(GameDriver.KEY_FIRE);
    // Handing in may need several confirmations; FIRE is pressed while the world is busy, at most
    // ten times.
    for (int i = 0; i < 10 && world.busy; i++) {
      game.press(GameDriver.KEY_FIRE);
    }
    assertNull("handed in", world.taskTargets);
    acceptChapter0Task(4);
    assertEquals("按右软键进入属性面板。", hint());
    expect(GameDriver.KEY_RIGHT_SOFT, "选择技能，按５键进入");
    assertEquals("the character menu", 12, world.state);
    game.press(GameDriver.KEY_DOWN);
    expect('5', "选择技能，按５键");
    assertEquals("the skill screen", 6, world.state);
    // While the guide runs, back is refused on the skill screen, and the state stays 6.
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertTrue("back is held back here", GameConfig.dialogOpen);
    assertEquals(6, world.state);
    game.closeDialogs();
    game.press(GameDriver.KEY_DOWN);
    expect('5', "按５键装备技能");
    // The second '5' equips the selected skill on key 1 and returns to the field.
    expect('5', "按１键使用技能三次");
    assertEquals("the skill is equipped on key 1", 1, hero.itemIds[0]);
    assertEquals("and the field is back", 1, canvas.mode);
    game.closeDialogs();
    for (int i = 0; i < 3; i++) {
      // Each use waits for the hero to stand again so that the next '1' is counted.
      game.hold('1', 3);
      assertEquals("the skill fires", 6, hero.state);
      game.until("the hero stands", 40, () -> hero.state == 0);
    }
    assertEquals(-1, step());
    // After the third use the step is already −1; the task is marked complete one frame later.
    game.frames(1);
    assertTrue("the last step completes the task", world.completed);
    game.until("the town", 100, () -> canvas.mode == 0 && canvas.loadState == 3);
    assertFalse(canvas.battle.scriptRunning);
  }
}
