/*
 * Plays 师傅的考验 to its end on one session, with the methods run in name order. Each 生肉 pickup comes
 * from the kill helper, which kills the first listed enemy and picks up the drop with item id 22.
 * The stage exits are crossed both ways between two pickups. The second pickup raises the task's
 * progress to its target of three and starts the countdown to town, where the task is handed in at
 * the tavern.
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

/** A task played through: pickups counted, the stage exits, completion, return and hand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTaskTest {
  static GameDriver game;
  static GameCanvas canvas;
  static GameConfig world;
  static BattleSprite hero;

  @BeforeClass
  public static void startMidlet() {
    game = GameDriver.toField();
    canvas = game.canvas;
    world = canvas.world;
    hero = canvas.battle.player;
  }

  /** Kills an enemy of the first stage (unit 11, which may drop 生肉) and picks the 生肉 up. */
  static void kill11AndPickUp生肉() {
    // The kill's drops are scanned for id 22; that drop is then picked up and must be gone (alive
    // 0).
    Projectile meat = null;
    for (Projectile drop : game.killForDrops(game.enemies()[0])) {
      if (drop.world == 22) {
        meat = drop;
      }
    }
    game.pickUp(meat);
    assertEquals(0, meat.alive);
  }

  @Test
  public void a_aPickedUp生肉CountsAgainstTheTask() {
    // Slot 2 holds the target count of 3, and progress starts at 1 because one 生肉 is already in
    // the bag.
    assertEquals("师傅的考验: three 生肉", 3, world.taskTargets[2]);
    assertEquals("the one held at the start counts", 1, world.taskProgress[2]);
    kill11AndPickUp生肉();
    assertEquals(2, world.taskProgress[2]);
    assertFalse(world.completed);
  }

  @Test
  public void b_theStageEdgesLeadToTheNextStageAndBack() {
    // The pickup pose has to end first, or the held RIGHT would not move the hero.
    game.until("the pickup pose ends", 20, () -> hero.state == 0);
    // RIGHT stays held through the level load and is released only once stage 2 is loaded.
    canvas.keyPressed(GameDriver.KEY_RIGHT);
    game.until("stage 2", 100, () -> GameConfig.levelId == 2 && canvas.loadState == 3);
    canvas.keyReleased(GameDriver.KEY_RIGHT);
    assertEquals("enters at the left", 20, hero.posX);
    assertEquals("the view starts at the left", 0, GameConfig.viewX);
    assertEquals("stage 2 has two each of units 5 and 6", 4, game.enemies().length);
    for (BattleSprite s : game.enemies()) {
      assertTrue(s.typeId == 5 || s.typeId == 6);
    }
    canvas.keyPressed(GameDriver.KEY_LEFT);
    game.until("stage 1", 100, () -> GameConfig.levelId == 1 && canvas.loadState == 3);
    canvas.keyReleased(GameDriver.KEY_LEFT);
    // Going back left puts the hero at x 712, the right end; after one frame the view shows the
    // map's last screenful, mapWidth − screenWidth.
    assertEquals("back at its right end", 712, hero.posX);
    game.frames(1);
    assertEquals("the view shows the right end", GameConfig.mapWidth - GameConfig.screenWidth, GameConfig.viewX);
    game.hold(GameDriver.KEY_LEFT, 2);
    // A two-frame LEFT moves him less than 22 px, and mode stays 1, the field.
    assertTrue("and the hero walks on from there", hero.posX > 690 && hero.posX < 712);
    assertEquals(1, canvas.mode);
  }

  @Test
  public void c_theLastPickupCompletesTheTaskAndCountsDownToTown() {
    kill11AndPickUp生肉();
    assertEquals(3, world.taskProgress[2]);
    assertTrue(world.completed);
    assertTrue("回城倒计时", world.returnCountdown > 0);
    game.until("the town", 200, () -> canvas.mode == 0 && canvas.loadState == 3);
    assertEquals("the tavern opens", 1, world.state);
    // The tavern opens with its menu cursor on row 1 and the well-done dialog already showing.
    assertEquals("on 完成任务", 1, world.menu.cursor);
    assertTrue("with the well-done line", GameConfig.dialogOpen);
  }

  @Test
  public void d_theTaskIsHandedInAtTheTavern() {
    game.closeDialogs();
    game.press(GameDriver.KEY_FIRE);
    // subState 3 is the report, and the second FIRE hands the task in, clearing taskTargets.
    assertEquals("完成任务 opens the report", 3, world.subState);
    game.press(GameDriver.KEY_FIRE);
    assertNull("handed in", world.taskTargets);
    byte[][][] tasks = (byte[][][]) GameDriver.field(world, "taskStates");
    // taskStates[1][0][2] counts completions; [1][2][4] marks the next tasks open.
    assertEquals("counted as done once", 1, tasks[1][0][2]);
    // findItemSlot returns −1 when no slot holds the item, which shows that all three 生肉 were
    // removed.
    assertEquals("the three 生肉 are taken", -1, world.findItemSlot(22, (byte) 0));
    assertEquals("the next tasks open", 1, tasks[1][2][4]);
    assertTrue("the result pages show", world.busy);
  }
}
