/*
 * Checks the rules on the loaded canvas by calling updateState and paint by hand, so each frame is
 * exact and free of timing. The tests cover walking home, scoring, lives, the beam, jumping, a low
 * final score and the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/**
 * The rules the jobs rest on, stepped frame by frame on the canvas that GameMidlet loaded, with
 * no game loop running.
 */
public class GameRulesTest extends GameTestBase {
  void startNightOne() {
    start();
    canvas.restartGame();
    // Play reaches state 5, the same state play() waits for; night 1 is held here as night 0.
    stepUntil("walk-in", 100, () -> canvas.state == 5);
  }

  int ground() {
    // The line the player stands on, two grass heights above the bottom; props and playerY are
    // measured against it.
    return canvas.screenHeight - 2 * canvas.grassSprite.height;
  }

  @Test(timeout = 60000)
  public void nightWalkedHomeScoresMetersAndBonusThenNextNightIsLonger() {
    startNightOne();
    // A prop spawned into slot 8 is spaced by the width of its own frame.
    for (int i = 0; i < 8; i++) {
      canvas.propActive[i] = true;
      canvas.propX[i] = canvas.screenWidth + 100;
    }
    canvas.propCooldown = 1000000;
    stepUntil("a prop in slot 8", 20, () -> canvas.propActive[8]);
    // After the spawn, the cooldown is reset to -30 minus that prop's frame width; a 12-pixel
    // frame would give -42.
    assertEquals(-30 - canvas.propWidths[canvas.propFrame[8]], canvas.propCooldown);
    assertEquals(2, canvas.stepsPerMeter);
    canvas.metersLeft = 3;
    canvas.score = 0;
    stepUntil("house", 50, () -> canvas.state == 6);
    // Reaching the house added the 3 meters that were left to the score.
    assertEquals(3, canvas.score);
    stepUntil("home", 400, () -> canvas.state == 8);
    stepUntil("bonus", 100, () -> canvas.state == 11);
    assertEquals(3 + 10, canvas.score);
    stepUntil("next night", 100, () -> canvas.state == 0);
    assertEquals(1, canvas.night);
    // The next night needs 4 steps per meter instead of 2, and its length is the radar width less
    // 10; lives stay unchanged.
    assertEquals(4, canvas.stepsPerMeter);
    assertEquals(canvas.radarSprite.width - 10, canvas.metersLeft);
    assertEquals(3, canvas.lives);

    // Home after the 7th and the 13th night gives a life, never more than five.
    canvas.night = 6;
    canvas.lives = 4;
    canvas.setState(11, 0);
    step();
    assertEquals(7, canvas.night);
    assertEquals(5, canvas.lives);
    canvas.night = 12;
    canvas.setState(11, 0);
    step();
    assertEquals(5, canvas.lives);
  }

  @Test(timeout = 60000)
  public void beamOverThePlayerWhenHomeIsReachedCatchesNoOne() {
    startNightOne();
    // One step is left in the last meter while the ufo, in state 6, is over the player: reaching
    // home must still win, with no capture.
    canvas.metersLeft = 1;
    canvas.stepCounter = 1;
    canvas.ufoState = 6;
    canvas.stateTimer = 50;
    canvas.ufoX = canvas.playerX;
    canvas.ufoY = ground() - 60;
    step();
    assertEquals(6, canvas.state);
    stepUntil("the walk to the door", 100, () -> canvas.state == 7);
  }

  @Test(timeout = 60000)
  public void propHitStunsAndCaptureCostsALifeUntilTheLastEndsTheGame() {
    startNightOne();
    for (int life : new int[] {3, 1}) {
      canvas.lives = life;
      // A prop under the player knocks them down; kept stunned, the ufo comes for them.
      canvas.propActive[0] = true;
      canvas.propX[0] = canvas.playerX;
      canvas.propY[0] = ground();
      canvas.propFrame[0] = 0;
      step();
      // 2 is knocked down and 3 is stunned on the ground; the long stunTimer holds the player
      // there until the ufo reaches capture state 10.
      assertEquals(2, canvas.playerState);
      stepUntil("landing", 20, () -> canvas.playerState == 3);
      canvas.stunTimer = 10000;
      stepUntil("capture", 1000, () -> canvas.ufoState == 10);
      // Either a life is gone or, on the last life, state 15 ends the game; the night count never
      // advances.
      stepUntil("a life lost", 200, () -> canvas.lives < life || canvas.state == 15);
      assertEquals(0, canvas.night);
      if (life > 1) {
        assertEquals(life - 1, canvas.lives);
        assertEquals(0, canvas.state);
        stepUntil("night again", 100, () -> canvas.state == 5);
      }
    }
    assertEquals(15, canvas.state);
  }

  @Test(timeout = 60000)
  public void jumpIsRefusedOverWaterAndRisesTwentyOnePixels() {
    startNightOne();
    // Water from 5 pixels left of the player to 15 pixels right of them blocks the jump.
    canvas.waterActive[0] = true;
    canvas.waterX[0] = canvas.playerX - 5;
    canvas.waterWidth[0] = 20;
    canvas.upPressed = true;
    step();
    assertEquals(0, canvas.playerState);

    canvas.waterActive[0] = false;
    step();
    assertEquals(1, canvas.playerState);
    canvas.upPressed = false;
    int top = ground();
    for (int i = 0; i < 13; i++) {
      step();
      top = Math.min(top, canvas.playerY);
    }
    // The peak is 21 pixels above the ground, and the player has landed within 13 frames.
    assertEquals(ground() - 21, top);
    assertEquals(0, canvas.playerState);
  }

  @Test(timeout = 60000)
  public void scoreBelowTheTableEndsTheGameWithoutPrompt() {
    start();
    canvas.restartGame();
    // 49 is below the table's lowest score of 50, so the game finishes with no prompt and the
    // table stays as it was.
    canvas.score = 49;
    canvas.setState(15, 0);
    step();
    assertTrue(canvas.finished);
    assertEquals(50, GameCanvas.scoreValues[9]);
  }

  @Test(timeout = 60000)
  public void storageKeepsOneRecordReplacedOnEachSave() throws Exception {
    start();
    try {
      Storage.load("Nothing");
      assertTrue("load of a store never saved", false);
    } catch (RecordStoreNotFoundException expected) {
    }
    Storage.save("Test", new byte[] {1});
    Storage.save("Test", new byte[] {2, 3});
    assertArrayEquals(new byte[] {2, 3}, Storage.load("Test"));
    RecordStore store = RecordStore.openRecordStore("Test", false);
    // The second save replaced the first record instead of adding another.
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
  }
}
