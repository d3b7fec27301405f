/*
 * Checks field enemies on one running game, with the methods run in name order and sharing static
 * handles. The first and third methods freeze all enemies but one with holdEnemiesBut, so only
 * that one's AI acts. The second walks right into stage 2. The fourth kills an enemy and stores
 * its drops in the static dropped array, and the last two pick those drops up, so they depend on
 * the kill having run first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The field's enemies: waking, chasing and hitting, dying, their drops and picking them up. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldFightTest {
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

  @Test
  public void a_enemiesWaitUntilTheHeroComesWithin100Px() {
    BattleSprite enemy = game.enemies()[0];
    game.holdEnemiesBut(enemy);
    assertEquals("a spawned enemy waits", 0, enemy.aiState);
    // 300 px is beyond the 100 px wake distance, so the enemy stays idle; at 90 px it must switch
    // to aiState 1 within three frames.
    enemy.posX = (short) (hero.posX + 300);
    game.frames(3);
    assertEquals("and goes on waiting while the hero is far", 0, enemy.aiState);
    enemy.posX = (short) (hero.posX + 90);
    game.until("it wakes", 3, () -> enemy.aiState == 1);
  }

  @Test
  public void b_toTheNextStage() {
    // Holding RIGHT carries the hero past stage 1's right edge; the wait then covers stage 2's
    // load.
    game.hold(GameDriver.KEY_RIGHT, 90);
    game.until("stage 2", 40, () -> GameConfig.levelId == 2 && canvas.loadState == 3);
  }

  @Test
  public void c_anEnemyChasesTheHeroAndItsHitLands() {
    BattleSprite enemy = game.enemies()[0];
    game.holdEnemiesBut(enemy);
    // The chase is forced by setting the AI and behaviour states directly and resetting
    // behaviorTicks, with the enemy 100 px to the hero's right at the same depth.
    enemy.aiState = 1;
    enemy.behaviorState = 1;
    enemy.behaviorTicks = 0;
    enemy.posX = (short) (hero.posX + 100);
    enemy.posY = hero.posY;
    int hp = hero.hpCurrent[0];
    game.until("the enemy's hit", 40, () -> hero.hpCurrent[0] < hp);
    assertTrue("it came closer", enemy.posX < hero.posX + 60);
    assertEquals("the hero reels", 5, hero.state);
    // Damage is the enemy's roll less the hero's attackCurrent[0], but at least 1; for example, a
    // roll of 12 against 15 takes 1 HP.
    assertEquals("its roll less the hero's defence", Math.max(1, enemy.damageRoll - hero.attackCurrent[0]), hp - hero.hpCurrent[0]);
  }

  /** The text of the hero's live popup. */
  static String popupText(BattleSprite sprite) {
    // The popup's lifeTimer and text are private, so they are read by reflection; the first popup
    // with time left wins, and null means none is showing.
    for (BattleSprite.Popup p : sprite.popups) {
      if (p != null && (Byte) GameDriver.field(p, "lifeTimer") > 0) {
        return (String) GameDriver.field(p, "text");
      }
    }
    return null;
  }

  /**
   * Filled by the kill and read by the pickup methods, which use drop 0 (the item) and drop 1 (a
   * gold pile).
   */
  static Projectile[] dropped;

  @Test
  public void d_theKillingHitKnocksDownCountsTheKillAndDropsGoldAndItem() {
    BattleSprite victim = game.enemies()[0];
    // A kill task is set up as target {1, type, 2} with progress {0, type, 0}; keeping a reference
    // to progress lets the kill's increment of slot 2 be checked.
    world.taskTargets = new byte[] {1, victim.typeId, 2};
    byte[] progress = world.taskProgress = new byte[] {0, victim.typeId, 0};
    dropped = game.killForDrops(victim);
    assertEquals("a kill task counts it", 1, progress[2]);
    assertEquals("an item and two gold piles", 3, dropped.length);
    assertEquals("unit " + victim.typeId + "'s first drop is 铜", 0, dropped[0].world);
    assertEquals(74, dropped[1].world);
    assertEquals(74, dropped[2].world);
  }

  @Test
  public void e_fivePicksUpGoldIntoThePurse() {
    Projectile gold = dropped[1];
    int purse = world.gold;
    game.pickUp(gold);
    assertEquals("the pile is gone", 0, gold.alive);
    assertTrue(gold.goldValue > 0);
    assertEquals(purse + gold.goldValue, world.gold);
    assertEquals("金币+" + gold.goldValue, popupText(hero));
    assertEquals("the pickup pose", 16, hero.state);
    game.until("it ends", 20, () -> hero.state == 0);
  }

  @Test
  public void f_aFullBagRefusesTheItemWith背包满了() {
    Projectile item = dropped[0];
    byte[][] bag = world.bagItems;
    // A shallow copy of the slot array. Each empty slot is filled with {1, 99} so no slot is free,
    // and arraycopy later puts the old slots back.
    byte[][] saved = bag.clone();
    for (int i = 0; i < bag.length; i++) {
      if (bag[i] == null) {
        bag[i] = new byte[] {1, 99};
      }
    }
    game.pickUp(item);
    assertEquals("背包满了", popupText(hero));
    assertEquals("the item stays", 1, item.alive);
    // The full bag opens mode 2 on offer group 8; the right soft key returns to the field, leaving
    // the item on the ground.
    assertEquals("the bag-expansion offer opens", 2, canvas.mode);
    assertEquals(8, canvas.saveState.groupIndex);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals("back leaves it for the field", 1, canvas.mode);
    System.arraycopy(saved, 0, bag, 0, bag.length);
    // The pickup pose must end before '5' can pick the item up again.
    game.until("the pickup pose ends", 20, () -> hero.state == 0);
    game.pickUp(item);
    assertEquals("铜", popupText(hero));
    assertEquals(0, item.alive);
    assertTrue("铜 is in the bag", world.findItemSlot(0, (byte) 0) > -1);
  }
}
