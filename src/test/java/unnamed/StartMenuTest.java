/*
 * The tests drive one MIDlet through GameDriver and share the static game and canvas set up once
 * in @BeforeClass. Each test begins in the screen where the previous one stopped, so renaming a
 * method changes the order and breaks the chain. Input goes through game.press, and game.until
 * waits, up to the given bound, for a condition on the canvas's own fields. The assertions read
 * those fields directly rather than the drawn screen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, main menu, loading into the town and pause, played in order on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest {
  static GameDriver game;
  static GameCanvas canvas;

  @BeforeClass
  public static void startMidlet() {
    game = GameDriver.start();
    canvas = game.canvas;
  }

  @Test
  public void a_splashThenSoundPromptThenIntroAndMenu() {
    // As these tests use it, screenState 0 is the splash, 4 the sound prompt, 1 the menu scene, 2
    // the town and 3 the pause screen.
    assertEquals("the splash shows first", 0, canvas.screenState);
    game.until("the sound prompt", 60, () -> canvas.screenState == 4);
    game.press(GameDriver.KEY_LEFT_SOFT);
    assertEquals("left soft turns the music on", 2, canvas.musicPlayer.volume);
    game.until("the menu scene", 60, () -> canvas.screenState == 1 && canvas.menu != null);
    // menu.state steps from 0 (intro) to 1 (prompt) to 2 (menu); '7' stands for any key.
    assertEquals("the intro plays first", 0, canvas.menu.state);
    game.press('7');
    assertEquals("any key skips the intro", 1, canvas.menu.state);
    game.press('7');
    assertEquals("any key leaves the prompt for the menu", 2, canvas.menu.state);
  }

  @Test
  public void b_menuChoicesWrapAndSettingsChangeTheVolume() {
    // Choice is set to 0 so that the wrap is tested from a known start; the six choices run 0 to
    // 5.
    canvas.menu.choice = 0;
    game.press(GameDriver.KEY_LEFT);
    assertEquals("LEFT wraps from the first choice to exit", 5, canvas.menu.choice);
    game.press(GameDriver.KEY_RIGHT);
    assertEquals(0, canvas.menu.choice);
    game.press(GameDriver.KEY_RIGHT);
    game.press(GameDriver.KEY_RIGHT);
    // Two RIGHT presses from choice 0 reach choice 2, which FIRE opens as settings.
    game.press(GameDriver.KEY_FIRE);
    assertEquals("settings", 4, canvas.menu.state);
    game.press(GameDriver.KEY_RIGHT);
    game.press(GameDriver.KEY_RIGHT);
    game.press(GameDriver.KEY_RIGHT);
    // Volume starts at 2 from the sound prompt, so the three presses give 3, then 4, then 4 again
    // at the cap.
    assertEquals("the volume stops at 4", 4, canvas.musicPlayer.volume);
    game.press(GameDriver.KEY_LEFT);
    assertEquals(3, canvas.musicPlayer.volume);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals(2, canvas.menu.state);
  }

  @Test
  public void c_helpPagesWrapAndScroll() {
    canvas.menu.choice = 3;
    game.press(GameDriver.KEY_FIRE);
    assertEquals("help", 5, canvas.menu.state);
    assertEquals(5, canvas.pages.length);
    game.press(GameDriver.KEY_LEFT);
    assertEquals("paging left from the first page wraps to the last", 4, canvas.pageIndex);
    game.press(GameDriver.KEY_DOWN);
    assertEquals("the last page is long enough to scroll", 1, canvas.scrollOffset);
    game.press(GameDriver.KEY_RIGHT);
    assertEquals(0, canvas.pageIndex);
    assertEquals("paging resets the scroll", 0, canvas.scrollOffset);
    // Font.getFont(0, 0, 8) is the MIDP system face, plain style and small size, so the width fits
    // eight 'a's; "aaaa aaaa" needs nine, so the second word moves to a new line and each line
    // keeps its trailing space.
    int width = 8 * javax.microedition.lcdui.Font.getFont(0, 0, 8).charWidth('a');
    assertArrayEquals("a word that overflows goes whole to the next line", new String[] {"aaaa ", "aaaa "}, canvas.wrapText("aaaa aaaa ", width));
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals(2, canvas.menu.state);
    canvas.menu.choice = 4;
    game.press(GameDriver.KEY_FIRE);
    assertEquals("the service page", 6, canvas.menu.state);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals(2, canvas.menu.state);
    canvas.menu.choice = 5;
    game.press(GameDriver.KEY_FIRE);
    assertEquals("the exit question", 7, canvas.menu.state);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals("back keeps the game running", 2, canvas.menu.state);
  }

  @Test
  public void d_newGameLoadsTheTown() {
    // With no save, choice 1 is new game, and FIRE on it first shows a warning.
    canvas.menu.choice = 1;
    game.press(GameDriver.KEY_FIRE);
    assertEquals("the new-game warning", 3, canvas.menu.state);
    game.press(GameDriver.KEY_FIRE);
    // loadState 3 is what these tests treat as loading finished; the bound is larger because the
    // town loads resources.
    game.until("the town", 200, () -> canvas.world != null && canvas.loadState == 3);
    assertEquals(2, canvas.screenState);
    assertEquals("town mode", 0, canvas.mode);
    assertNotNull(canvas.battle.player);
    assertTrue("keys come back when the reveal ends", KeyState.enabled);
    assertEquals("a new game starts with 400 gold", 400, canvas.world.gold);
  }

  @Test
  public void e_hidingTheCanvasPausesAndRightSoftResumes() {
    // Called directly, as the platform would call it when the canvas is hidden.
    canvas.hideNotify();
    game.until("the pause screen", 10, () -> canvas.screenState == 3);
    game.press('5');
    assertEquals("only the right soft key resumes", 3, canvas.screenState);
    game.press(GameDriver.KEY_RIGHT_SOFT);
    assertEquals(2, canvas.screenState);
    assertEquals(0, canvas.mode);
  }

  @Test
  public void f_aClearedGameAsksTheDifficultyBeforeContinuing() {
    // Record 1 of the game save holds the cleared flag that a finished game writes.
    canvas.saveRecord(1, new byte[] {1});
    // Switching to screen 1 reloads the menu, and this time it finds the saved record.
    canvas.changeScreen((byte) 1);
    game.until("the menu", 200, () -> canvas.screenState == 1 && canvas.loadState == 3);
    // The two presses skip the intro and then the prompt.
    game.press('7');
    game.press('7');
    assertEquals("continue is the first choice with a save", 0, canvas.menu.choice);
    game.press(GameDriver.KEY_FIRE);
    assertEquals("the difficulty question", 8, canvas.menu.state);
    // The question opens on choice 1; DOWN moves to 0 and UP returns to 1, and that choice loads
    // the town in hard mode.
    assertEquals(1, canvas.menu.difficultyChoice);
    game.press(GameDriver.KEY_DOWN);
    assertEquals(0, canvas.menu.difficultyChoice);
    game.press(GameDriver.KEY_UP);
    game.press(GameDriver.KEY_FIRE);
    game.until("the town", 200, () -> canvas.screenState == 2 && canvas.loadState == 3);
    assertTrue("the town reads the choice as its hard mode", canvas.world.hardMode);
  }

  @Test
  public void g_exitStopsTheLoopAndDestroysTheMidlet() {
    canvas.changeScreen((byte) 1);
    game.until("the menu", 200, () -> canvas.screenState == 1 && canvas.loadState == 3);
    game.press('7');
    game.press('7');
    canvas.menu.choice = 5;
    game.press(GameDriver.KEY_FIRE);
    // The confirmation goes straight to the canvas's key handlers instead of through game.press.
    canvas.keyPressed(GameDriver.KEY_FIRE);
    canvas.keyReleased(GameDriver.KEY_FIRE);
    // The one-second sleep lets the game loop see the exit and end before running is read.
    GameDriver.sleep(1000);
    assertFalse(canvas.running);
    assertNotSame("the MIDlet is destroyed", game.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
