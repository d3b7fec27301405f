/*
 * Checks the field's basic play on one running game, with the methods run in name order and
 * sharing the hero sprite. The enemyInFront helper freezes every enemy and places the last living
 * one 30 px ahead of the hero, so attacks and skills have a target. Damage is checked from the
 * roll and defence fields, and also from the number popup rebuilt by shownNumber from its digits.
 * Several methods write hero fields such as itemIds, stamina, statusFlags and cells directly, and
 * put them back afterwards so that later methods start clean.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** The field: entering a stage, moving, attacking, skills and quick items, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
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

  /** Holds every enemy still (the spawn hold) and puts a living one 30 px in front of the hero. */
  static BattleSprite enemyInFront() {
    game.holdEnemiesBut(null);
    BattleSprite target = null;
    // Each living enemy replaces the one before, so the target is the last living one in the list;
    // facing is ±1, so the offset is 30 px on the side the hero faces.
    for (BattleSprite s : game.enemies()) {
      if (s.hpCurrent[0] > 0) {
        target = s;
      }
    }
    target.posX = (short) (hero.posX + hero.facing * 30);
    target.posY = hero.posY;
    return target;
  }

  /** Whether a pixel of the HUD's text colour shows in the top rows of the screen. */
  static boolean hudTextShown() {
    BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < screen.getWidth(); x++) {
        // Only the low 24 bits are compared, so the alpha byte that getRGB returns is ignored.
        if ((screen.getRGB(x, y) & 0xFFFFFF) == 16775648) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  public void a_enteringTheStageLoadsMapUnitsHeroMusicAndHud() {
    assertEquals("the field", 1, canvas.mode);
    assertEquals("the fade is over", 3, canvas.loadState);
    assertTrue(KeyState.enabled);
    assertEquals("师傅的考验 plays on map 3", 3, GameConfig.mapId);
    assertEquals(1, GameConfig.levelId);
    assertTrue("the place has drawing commands", world.commandTable[world.placeIndex].length > 0);
    // The start position comes from the first stage's entry, with elements 5 and 6 holding x and
    // depth.
    assertEquals("the hero starts where the stage says", world.stageTable[0][0][5], hero.posX);
    assertEquals(world.stageTable[0][0][6], hero.posY);
    assertEquals("the hero is in play", 1, hero.activeGroup);
    assertEquals("map 3's first stage has four of unit 11", 4, game.enemies().length);
    for (BattleSprite s : game.enemies()) {
      assertEquals(11, s.typeId);
    }
    assertEquals("map 3 plays /data/2.mid", 2, canvas.loadedMusic);
    // The screen is read while the game thread may be painting the next frame, so a few
    // frames are allowed.
    game.until("the HP/MP figures are drawn", 5, FieldTest::hudTextShown);
  }

  @Test
  public void b_arrowsAndDigitsWalkTheHeroAndTheCameraFollows() {
    short x = hero.posX;
    // Thirty frames of RIGHT move the hero more than 100 px, so the view has to scroll while he
    // stays on screen.
    game.hold(GameDriver.KEY_RIGHT, 30);
    assertTrue("RIGHT walks right", hero.posX > x + 100);
    assertEquals(1, hero.facing);
    assertEquals("release stops", 0, hero.state);
    assertTrue("the camera follows", GameConfig.viewX > 0);
    assertTrue(hero.posX - GameConfig.viewX < GameConfig.screenWidth);
    x = hero.posX;
    game.hold('4', 5);
    assertTrue("4 walks left", hero.posX < x);
    assertEquals(-1, hero.facing);
    short z = hero.posY;
    game.hold('2', 3);
    assertTrue("2 walks up", hero.posY < z);
    // Sixty frames of DOWN are enough to reach the lower edge, where posY stays at maxDepth.
    game.hold(GameDriver.KEY_DOWN, 60);
    assertEquals("depth stops at the stage's lower edge", GameConfig.maxDepth, hero.posY);
    game.hold('6', 3);
    assertEquals(1, hero.facing);
  }

  @Test
  public void c_fiveAttacksHitsLandWithNumbersAndTheComboAdvancesOnHits() {
    BattleSprite target = enemyInFront();
    int hp = target.hpCurrent[0];
    // keyPressed, not press, keeps '5' held through the combo until keyReleased below.
    canvas.keyPressed('5');
    game.until("a hit", 20, () -> target.hpCurrent[0] < hp);
    int damage = hp - target.hpCurrent[0];
    // attack is defenseCurrent[0] + defenseCurrent[2]; a normal hit lies in attack..attack+5, and
    // the damage taken equals damageRoll less the target's attackCurrent[0].
    int attack = hero.defenseCurrent[0] + hero.defenseCurrent[2];
    assertEquals("the roll less the target's defence", hero.damageRoll - target.attackCurrent[0], damage);
    assertTrue("attack x 100% + 0..5, or a crit", hero.isCritical || damage >= attack && damage <= attack + 5);
    assertEquals("the number shown is the damage", damage, shownNumber(target));
    assertEquals("the combo's first step", 0, hero.frameIndex);
    // Holding '5' moves the combo on one step per hit until step 2, so at least three numbers have
    // been shown by then.
    game.until("each hit while 5 is held leads to the next step", 40, () -> hero.frameIndex == 2);
    assertTrue(canvas.damageShown >= 3);
    canvas.keyReleased('5');
    game.until("the hero idles", 20, () -> hero.state == 0);
    game.until("the combo starts over", 10, () -> hero.frameIndex == 0);
  }

  @Test
  public void d_aCritAddsHalfAndFlashes() {
    BattleSprite target = enemyInFront();
    target.hpCurrent[0] = target.hpValues[0];
    // speedCurrent[2] is raised to 200 for this one attack so the hit is a crit, and is reset to 0
    // right after the hit so later methods are not affected.
    hero.speedCurrent[2] = 200;
    int hp = target.hpCurrent[0];
    game.press('5');
    game.until("a hit", 20, () -> target.hpCurrent[0] < hp);
    hero.speedCurrent[2] = 0;
    int damage = hp - target.hpCurrent[0];
    int attack = hero.defenseCurrent[0] + hero.defenseCurrent[2];
    // With attack 20, a crit deals between 30 and 37, since (20 + 5) × 3 / 2 truncates to 37.
    assertTrue("(attack + 0..5) x 1.5", damage >= attack * 3 / 2 && damage <= (attack + 5) * 3 / 2);
    assertTrue("the crit flash", popup(target).critFlash);
  }

  @Test
  public void e_skillsOnOneAndThreeSpendInnerPower() {
    enemyInFront();
    // Each of skills 1 to 9 is put in slot 0, with −127 emptying slot 1, and inner power is
    // refilled first, so each cost is measured from full: staminaValues[0] − moveCosts[skill].
    for (byte skill = 1; skill <= 9; skill++) {
      hero.itemIds[0] = skill;
      hero.itemIds[1] = -127;
      hero.staminaCurrent[0] = hero.staminaValues[0];
      game.press('1');
      assertEquals("skill " + skill + " runs", 6, hero.state);
      assertEquals(skill, hero.moveSet);
      assertEquals("skill " + skill + " costs its inner power", hero.staminaValues[0] - canvas.battle.moveCosts[skill], hero.staminaCurrent[0]);
      game.until("skill " + skill + " ends", 40, () -> hero.state == 0);
    }
  }

  @Test
  public void f_threeUsesTheSecondSlotAndSkillsNeedInnerPowerAndNoSeal() {
    // Slot 0 is emptied, so '1' does nothing, while '3' runs slot 1's skill 2, which takes 30 down
    // to 10.
    hero.itemIds[0] = -127;
    hero.itemIds[1] = 2;
    hero.staminaCurrent[0] = 30;
    game.press('1');
    assertEquals("an empty slot does nothing", 0, hero.state);
    game.press('3');
    assertEquals(2, hero.moveSet);
    assertEquals(10, hero.staminaCurrent[0]);
    game.until("the skill ends", 40, () -> hero.state == 0);
    game.press('3');
    // Skill 2 costs 20, so the second '3' with 10 left is refused, and no inner power is spent.
    assertEquals("20 is needed, 10 is left", 0, hero.state);
    assertEquals(10, hero.staminaCurrent[0]);
    hero.staminaCurrent[0] = 30;
    // Status flag 16 is set only around one key press and cleared right after, so the refusal can
    // be checked with 30 still held.
    hero.statusFlags |= 16;
    game.press('3');
    hero.statusFlags = 0;
    assertEquals("status 16 seals the skills", 0, hero.state);
    assertEquals(30, hero.staminaCurrent[0]);
    // With the seal on, a skill key held as a chaining attack step ends lets the attack go on
    // at its own cost (the shipped frames do not chain, so frame 0 is made to for this case).
    hero.itemIds[0] = 1;
    hero.statusFlags |= 16;
    hero.cells[0][0][10] = 1;
    game.holdEnemiesBut(null);
    game.press('5');
    canvas.keyPressed('1');
    // '1' is held while the attack's chaining frame ends; the attack moves on to step 1 and keeps
    // moveSet 0 instead of starting the sealed skill.
    game.until("the attack's next step", 20, () -> hero.frameIndex == 1);
    canvas.keyReleased('1');
    hero.cells[0][0][10] = 0;
    hero.statusFlags = 0;
    assertEquals("the attack goes on", 0, hero.moveSet);
    assertEquals("the sealed skill is not charged", 30, hero.staminaCurrent[0]);
    game.until("the attack ends", 40, () -> hero.state == 0);
  }

  @Test
  public void g_sevenAndNineUseTheQuickSlotItems() {
    // The quick slots are filled with two 小还丹 (23) and one 酒 (25); '7' uses quickItems[0] and '9'
    // uses quickItems[1].
    world.addItem((byte) 0, (byte) 23, (short) 2, false);
    world.addItem((byte) 0, (byte) 25, (short) 1, false);
    hero.quickItems[0] = 23;
    hero.quickItems[1] = 25;
    hero.hpCurrent[0] = 50;
    hero.staminaCurrent[0] = 10;
    game.press('7');
    // 50 HP + 100 = 150, and 10 inner power + 100 = 110.
    assertEquals("小还丹 gives 100 HP", 150, hero.hpCurrent[0]);
    assertEquals("one is used", 1, world.bagItems[world.findItemSlot(23, (byte) 0)][1]);
    game.press('9');
    assertEquals("酒 gives 100 inner power", 110, hero.staminaCurrent[0]);
    assertEquals("the last one leaves the bag", -1, world.findItemSlot(25, (byte) 0));
    // Using the last 酒 removes it from the bag and sets its quick slot to −127, the empty marker
    // also used for itemIds.
    assertEquals("and the quick slot", -127, hero.quickItems[1]);
    assertEquals(1, canvas.mode);
  }

  /** The live number popup over a sprite. */
  static BattleSprite.Popup popup(BattleSprite s) {
    for (BattleSprite.Popup p : s.popups) {
      // Only a popup that shows digits and has lifeTimer > 0, read by reflection, counts;
      // otherwise the lookup fails the calling method.
      if (p != null && p.digitCount > 0 && (Byte) GameDriver.field(p, "lifeTimer") > 0) {
        return p;
      }
    }
    throw new AssertionError("no number popup");
  }

  static int shownNumber(BattleSprite s) {
    BattleSprite.Popup p = popup(s);
    int n = 0;
    // digits are stored lowest first, so they are read from the top down: digits {5, 2} with count
    // 2 give 2, then 2 × 10 + 5 = 25.
    for (int i = p.digitCount - 1; i >= 0; i--) {
      n = n * 10 + p.digits[i];
    }
    return n;
  }
}
