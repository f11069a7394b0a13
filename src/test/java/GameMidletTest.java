/*
 * Drives GameMidlet end to end in the headless emulator with its real threads: loading and the
 * menus, keys in play, pausing and ending a game, and a high score kept across a restart. Changes
 * to a running game are made only while the in-game menu holds it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game's jobs, played through GameMidlet and its running game loop. */
public class GameMidletTest extends GameTestBase {
  @Test(timeout = 60000)
  public void firstStartLoadsShowsMenuDefaultScoresAndExits() {
    start();
    // Loading ran all 18 progress steps before the menu showed.
    assertEquals(18, midlet.progress.getMaxValue());
    assertEquals(18, midlet.progress.getValue());
    assertEquals("Play", midlet.menu.getString(0));
    // With no saved store, the table holds ten Ace entries counting down from 500 in steps of 50,
    // so the last entry is 50.
    for (int i = 0; i < 10; i++) {
      assertEquals("Ace", GameCanvas.scoreNames[i]);
      assertEquals(500 - i * 50, GameCanvas.scoreValues[i]);
    }

    choose(midlet.menu, 1);
    waitFor("the high scores", () -> current() == midlet.scores);
    Image table = ((ImageItem) midlet.scores.get(0)).getImage();
    // The form holds the table as an ImageItem whose image is as tall as the canvas's own table
    // image.
    assertEquals(canvas.scoreTableImage.getHeight(), table.getHeight());
    access().commandAction(midlet.back, midlet.scores);
    waitFor("the menu again", () -> current() == midlet.menu);

    choose(midlet.menu, 2);
    // Exit calls notifyDestroyed, after which the bridge no longer returns this MIDlet.
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test(timeout = 60000)
  public void keysMoveThePlayerAndUpJumps() {
    start();
    play();
    // No shots for a while, so that nothing knocks the player down.
    whilePaused(() -> canvas.dropTimer = -100000);
    int x = canvas.playerX;
    press(RIGHT);
    waitFor("a step right", () -> canvas.playerX > x + 4);
    release(RIGHT);
    press('4');
    waitFor("a step left", () -> canvas.playerX < x);
    release('4');
    press(UP);
    // playerState 1 is the jump, and 0 is back on the ground.
    waitFor("a jump", () -> canvas.playerState == 1);
    release(UP);
    waitFor("the landing", () -> canvas.playerState == 0);
    // A corner digit sets two directions at once.
    press('3');
    waitFor("up and right from 3", () -> canvas.upPressed && canvas.rightPressed);
    release('3');
  }

  @Test(timeout = 60000)
  public void softKeyPausesTheGameUntilContinueAndEndGameReturnsToMenu() {
    start();
    play();
    press(SOFT_LEFT);
    waitFor("the in-game menu", () -> current() == midlet.gameMenu && canvas.hidden);
    // The sleep lets the loop settle; after that, 600 ms with no change in nearScroll shows the
    // world has stopped.
    sleep(300);
    int scroll = canvas.nearScroll;
    sleep(600);
    assertEquals("the world moved while hidden", scroll, canvas.nearScroll);

    choose(midlet.gameMenu, 0);
    waitFor("the game again", () -> current() == canvas && canvas.nearScroll != scroll);

    press(SOFT_RIGHT);
    waitFor("the in-game menu again", () -> current() == midlet.gameMenu);
    choose(midlet.gameMenu, 1);
    waitFor("the main menu", () -> current() == midlet.menu);
    assertTrue(canvas.finished);
  }

  @Test(timeout = 60000)
  public void gameOverAsksForNameAndNextStartReadsTheTableBack() {
    start();
    play();
    // The game ends with a score that ties the best.
    whilePaused(() -> {
      canvas.score = 500;
      // State 15 ends the game; a score of 500 qualifies for the table, so the name prompt
      // appears.
      canvas.setState(15, 1);
    });

    waitFor("the name prompt", () -> midlet.prompt != null && current() == midlet.prompt);
    assertEquals("New high score!", midlet.prompt.getTitle());
    ((TextField) midlet.prompt.get(0)).setString("Zed");
    access().commandAction(midlet.ok, midlet.prompt);
    waitFor("the menu after the game", () -> current() == midlet.menu);

    restart();
    // A tie ranks above the older entry; the rest shift down and the last drops out.
    assertEquals("Zed", GameCanvas.scoreNames[0]);
    assertEquals(500, GameCanvas.scoreValues[0]);
    assertEquals("Ace", GameCanvas.scoreNames[1]);
    assertEquals(500, GameCanvas.scoreValues[1]);
    // The old entries moved down one place: the last is now the old ninth, 500 - 8 * 50 = 100, and
    // the old 50 dropped out.
    assertEquals(100, GameCanvas.scoreValues[9]);
  }
}
