/*
 * Runs a side-scrolling night game on a full-screen canvas: the player runs toward home while a
 * ufo fires shots, and once the player is knocked down and stunned, the ufo tries to beam them up.
 * initGame loads fonts, sprites, arrays and the high-score table, and must run before runLoop.
 * runLoop restarts the game and then spends its time in waitForKey, where each runFrame call runs
 * updateState and repaints through paint. updateState steps the screen state in state and, during
 * play, the world, the player, the shots and the ufo state machine, all through shared canvas
 * fields. keyPressed records one key per wait and wakes the frame pause through tickLock.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas {
  public Sprite grassSprite;
  public Sprite textSprite;
  public Sprite radarSprite;
  public Sprite houseSprite;
  public Sprite ufoSprite;
  public Sprite runSprite;
  public Sprite rollSprite;
  public Sprite stunSprite;
  public Sprite beamSprite;
  public Sprite propSprite;
  public Sprite waterSprite;
  public Sprite jumpSprite;
  /**
   * Parallel high-score arrays of 10 entries, best first; entry i pairs scoreNames[i] with
   * scoreValues[i].
   */
  static String[] scoreNames = new String[10];
  static int[] scoreValues = new int[10];
  public Image scoreTableImage;
  /**
   * Frame countdown for the current screen state; updateState lowers it by one at the end of each
   * call while it is positive, and most states move on once it is below 1.
   */
  int stateDelay;
  /**
   * Screen state: 0 fade-in, 1 to 3 intro captions, 5 play, 6 house approaching, 7 walking in, 8
   * to 11 home and bonus, 15 game over.
   */
  int state;
  int score;
  int screenWidth;
  int screenHeight;
  int centerX;
  int centerY;
  /**
   * Zero-based night index; captions show night + 1.
   */
  int night;
  /**
   * Ground scroll offsets, kept in the range 0 to screenWidth - 1 by wrapping in updateWorld.
   */
  int farScroll = 0;
  int nearScroll = 0;
  /**
   * Frames of scrolling per meter; stepCounter counts them down.
   */
  int stepsPerMeter;
  int stepCounter;
  int houseX;
  int lives = 3;
  /**
   * Meters still to run; it also places the radar marker.
   */
  int metersLeft;
  int targetX;
  int targetDir;
  /**
   * Pixels per frame the ufo moves while it closes in; it starts at 4 and grows by one for each
   * hit that is not already stacked on a running stun.
   */
  int moveSpeed;
  int midScroll;
  public int ufoX;
  public int ufoY;
  /**
   * Shot spawn pressure: it rises with every free-slot check and is reset negative after each
   * shot.
   */
  public int dropTimer;
  public int propCooldown;
  /**
   * Frames the player stays stunned; hits taken while it is still positive extend it.
   */
  public int stunTimer;
  public int ufoVelocity;
  /**
   * Ufo state machine stepped in updateShots: 0 patrol, 1 pause, 2 sweep, 3 lock-on blink, 4
   * descend, 5 open beam, 6 hold beam, 7 close beam, 8 lifting player, 9 closing with player, 10
   * leaving, 11 rising back.
   */
  public int ufoState;
  /**
   * Countdown in frames for the current ufoState.
   */
  public int stateTimer;
  public int playerX;
  public int playerY;
  /**
   * Player state: 0 running, 1 jumping, 2 knocked into a roll, 3 stunned on the ground, 5 lifted
   * by the beam, 6 taken aboard.
   */
  public int playerState;
  public int frame;
  public int bonus;
  public int extraCounter;
  /**
   * -1, 0 or +1 from the last horizontal input; added to scroll speeds and subtracted from shot
   * drift so objects keep pace with the ground.
   */
  public int moveDir;
  public int velocityY;
  /**
   * Beam animation frame; it counts up to 4 while the beam opens and down while it closes.
   */
  public int phaseTimer;
  public int waterCooldown;
  /**
   * Each shot is a short segment from (shotX1, shotY1) to (shotX2, shotY2), moved by shotDx and
   * shotDy per frame; shotActive is nonzero while it flies.
   */
  public int[] shotX1;
  public int[] shotY1;
  public int[] shotX2;
  public int[] shotY2;
  public int[] shotActive;
  public int[] shotDx;
  public int[] shotDy;
  public int[] shotFrame;
  /**
   * Size of each prop sprite frame, indexed by propFrame, cached for spawning and hit tests.
   */
  public int[] propWidths;
  public int[] propHeights;
  public int[] propX;
  public int[] propY;
  public int[] propFrame;
  public int[] waterFrame;
  public int[] waterX;
  public int[] waterWidth;
  public int[] starX;
  public int[] starY;
  public int[] starSpeed;
  /**
   * Sums of Graphics anchor constants: 17 is TOP|HCENTER, 33 BOTTOM|HCENTER, 20 TOP|LEFT, 24
   * TOP|RIGHT, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT.
   */
  int titleAnchor = 17;
  int spriteAnchor = 33;
  int textAnchor = 20;
  int hudAnchor = 24;
  int itemAnchor = 36;
  int itemAnchorAlt = 40;
  public boolean upPressed;
  public boolean downPressed;
  public boolean leftPressed;
  public boolean rightPressed;
  public boolean finished;
  public boolean hidden = false;
  public boolean beamOn;
  public boolean returningHome;
  public boolean[] propActive;
  public boolean[] waterActive;
  Graphics graphics;
  GameMidlet game;
  Font fontPlain;
  Font fontBold;
  Font fontMonospaceBold;
  /**
   * Monitor that waitWhileHidden sleeps on and markVisible notifies.
   */
  Object pauseLock = new Object();
  /**
   * Smallest measurable clock step in milliseconds, measured once when the class loads.
   */
  static long frameTimeFloor;
  boolean running = true;
  /**
   * Monitor for the per-frame pause; keyPressed notifies it so a key press ends the pause early.
   */
  Object tickLock = new Object();
  /**
   * First key pressed since the last reset, 0 meaning none; lastGameAction is its mapped game
   * action.
   */
  int lastKey;
  int lastGameAction;
  static Random random;

  static {
    // Measure the resolution of the system clock.
    long time = System.currentTimeMillis();
    // Spins until currentTimeMillis changes, so the difference is one tick of the clock.
    long nextTime;

    for (nextTime = System.currentTimeMillis(); time == nextTime; nextTime = System.currentTimeMillis()) {
      ;
    }

    frameTimeFloor = nextTime - time;
    random = new Random(System.currentTimeMillis());
  }

  /**
   * Screen size is read once here, and centerX and centerY are its halves by a right shift.
   */
  GameCanvas(GameMidlet gamemidlet) {
    screenWidth = getWidth();
    screenHeight = getHeight();
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
    game = gamemidlet;
  }

  void vibrate(int millis) {
    Sound.vibrate(millis);
  }

  protected void markHidden() {
    hidden = true;
  }

  /**
   * Notifying after clearing hidden wakes a game thread parked in waitWhileHidden at once instead
   * of after its timeout.
   */
  protected void markVisible() {
    hidden = false;

    synchronized (pauseLock) {
      pauseLock.notifyAll();
    }
  }

  protected void markFinished() {
    finished = true;
  }

  public void finish() {
    markFinished();
  }

  /**
   * Parks the calling thread while the canvas is hidden; the 500 ms timeout makes the loop recheck
   * finished and hidden even if no notify comes.
   */
  protected void waitWhileHidden() {
    try {
      for (; !finished && hidden; ) {
        synchronized (pauseLock) {
          pauseLock.wait(500L);
        }
      }
    } catch (InterruptedException interruptedexception) {
    }
  }

  public void hideNotify() {
    markHidden();
  }

  public void showNotify() {
    markVisible();
  }

  public Image[] getScoreTableImages() {
    return new Image[] {scoreTableImage};
  }

  /**
   * collectGarbage advances the progress bar, and it is called exactly 18 times here, matching
   * startProgress(18). Any exception ends loading silently, leaving later fields unset.
   */
  public void initGame() {
    try {
      game.startProgress(18);
      fontPlain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      collectGarbage();
      fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      collectGarbage();
      fontMonospaceBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
      collectGarbage();
      Sound.init();
      collectGarbage();
      grassSprite = new Sprite(2, "grass");
      collectGarbage();
      textSprite = new Sprite(2, "text");
      collectGarbage();
      radarSprite = new Sprite(1, "radar");
      collectGarbage();
      houseSprite = new Sprite(1, "house");
      collectGarbage();
      ufoSprite = new Sprite(1, "ufo");
      collectGarbage();
      runSprite = new Sprite(6, "run");
      collectGarbage();
      rollSprite = new Sprite(4, "roll");
      collectGarbage();
      stunSprite = new Sprite(2, "stun");
      collectGarbage();
      beamSprite = new Sprite(5, "beam");
      collectGarbage();
      propSprite = new Sprite(8, "prop");
      collectGarbage();
      waterSprite = new Sprite(2, "water");
      collectGarbage();
      jumpSprite = new Sprite(3, "jump");
      collectGarbage();
      propWidths = new int[8];
      propHeights = new int[8];
      propX = new int[10];
      propY = new int[10];
      propFrame = new int[10];
      propActive = new boolean[10];
      waterWidth = new int[8];
      waterFrame = new int[8];
      waterX = new int[8];
      waterActive = new boolean[8];
      starX = new int[10];
      starY = new int[10];
      starSpeed = new int[10];
      collectGarbage();
      // Stars start at a random x on screen, y between 12 and 31 and speed 2 or 3.
      for (int i = 0; i < 10; i++) {
        starX[i] = nextRandom() % screenWidth;
        starY[i] = 12 + nextRandom() % 20;
        starSpeed[i] = nextRandom() % 2 + 2;
      }

      // Reads sprite frames 0 to 7, so the prop sprite needs at least 8 frames; propFrame picks
      // from the same range.
      for (int j = 0; j < 8; j++) {
        propWidths[j] = propSprite.frames[j].getWidth();
        propHeights[j] = propSprite.frames[j].getHeight();
      }

      shotX1 = new int[6];
      shotY1 = new int[6];
      shotX2 = new int[6];
      shotY2 = new int[6];
      shotActive = new int[6];
      shotDx = new int[6];
      shotDy = new int[6];
      shotFrame = new int[6];
      // Defaults are set first, so any entries that loadScores cannot read keep these values.
      resetScores();
      loadScores();
      collectGarbage();
      // State 21 has no case in updateState or paint, so nothing is updated or drawn for it beyond
      // the stateDelay countdown.
      setState(21, 80);
    } catch (Exception exception) {
    }
  }

  /**
   * Called between loading steps so each step both moves the progress bar and frees memory before
   * the next sprite loads.
   */
  void collectGarbage() {
    game.advanceProgress();
    System.gc();
  }

  /**
   * serviceRepaints waits for the pending paint to finish, so the next updateState never runs
   * while paint is reading the fields.
   */
  private void renderFrame() {
    repaint();
    serviceRepaints();
    Thread.yield();
  }

  /**
   * finished is cleared after startNight and before the first frame so waitForKey and runFrame run
   * again.
   */
  void restartGame() {
    night = 0;
    score = 0;
    lives = 3;
    startNight();
    finished = false;
    renderFrame();
  }

  /**
   * Resets one night for a new night or a retry after a lost life, keeping night, score and lives.
   */
  public void startNight() {
    returningHome = false;
    // Radar marker range: the marker sits at screenWidth - 9 - metersLeft and so reaches the right
    // end as metersLeft falls to 0.
    metersLeft = radarSprite.width - 10;
    // Later nights need more frames per meter: night 0 gives 2, night 3 gives 8.
    stepsPerMeter = night * 2 + 2;
    stepCounter = stepsPerMeter;
    setState(0, screenWidth / 10);
    frame = 0;
    // The player starts just off the left edge, and the intro states walk them in one pixel per
    // frame.
    playerX = -runSprite.width;
    // Ground line used everywhere: two grass heights above the bottom of the screen.
    playerY = screenHeight - 2 * grassSprite.height;
    playerState = 0;
    frame = 0;
    ufoX = centerX;
    ufoY = -5;
    midScroll = 0;
    for (int i = 0; i < 6; i++) {
      shotActive[i] = 0;
    }

    for (int j = 0; j < 10; j++) {
      propActive[j] = false;
    }

    for (int k = 0; k < 8; k++) {
      waterActive[k] = false;
    }

    dropTimer = 0;
    stunTimer = 0;
    if (nextRandom() % 2 == 1) {
      ufoVelocity = -2;
    } else {
      ufoVelocity = 2;
    }
    ufoState = 0;
    // The shift binds after the addition, so this subtracts 2 * (night + 1): night 0 gives 200 -
    // 50 + (0..99) - 2, a patrol of 148 to 247 frames.
    stateTimer = 200 + (-50 + nextRandom() % 100) - (night + 1 << 1);
    moveSpeed = 4;
  }

  /**
   * Clears lastKey so keyPressed accepts a new key, then runs frames until one arrives or the game
   * finishes.
   */
  void waitForKey() {
    lastKey = 0;
    for (; lastKey == 0 && !finished; runFrame()) {
      ;
    }
  }

  /**
   * Runs one update and paint, then pads the frame to about 100 ms; it returns whether a key has
   * been recorded.
   */
  boolean runFrame() {
    if (finished) {
      return false;
    }
    if (hidden) {
      waitWhileHidden();
    }
    long millis = System.currentTimeMillis();
    updateState();
    renderFrame();
    long elapsed = System.currentTimeMillis() - millis;
    // Elapsed time is never taken as less than one clock tick, as shorter times cannot be
    // measured.
    if (elapsed < frameTimeFloor) {
      elapsed = frameTimeFloor;
    }
    // Example: update and paint take 30 ms, so the thread waits 70 ms; if they take 120 ms, it
    // does not wait.
    long pause = 100L - elapsed;
    if (pause < 0L) {
      pause = 0L;
    }
    if (pause > 0L) {
      synchronized (tickLock) {
        try {
          tickLock.wait(pause);
        } catch (InterruptedException interruptedexception) {
        }
      }
    }
    return lastKey != 0;
  }

  /**
   * Waits up to millis on tickLock after clearing lastKey and returns whether a key press arrived;
   * it pauses while hidden before and after the wait.
   */
  private boolean waitKeyTimeout(int millis) throws Exception {
    if (hidden) {
      waitWhileHidden();
    }
    lastKey = 0;
    synchronized (tickLock) {
      tickLock.wait(millis);
    }
    if (hidden) {
      waitWhileHidden();
    }
    return lastKey != 0;
  }

  /**
   * The menu key opens the game menu and is not recorded as input.
   */
  public void keyPressed(int key) {
    if (Storage.isMenuKey(key)) {
      game.showMenu(this);
      return;
    }
    // Only the first key per wait is kept, so a second press before runLoop handles the first is
    // dropped, though it still wakes the frame pause.
    if (lastKey == 0) {
      lastKey = key;
      lastGameAction = getGameAction(key);
    }
    synchronized (tickLock) {
      tickLock.notifyAll();
    }
  }

  /**
   * Any key release clears all four direction flags, so holding two keys and releasing one stops
   * both.
   */
  public void keyReleased(int key) {
    upPressed = false;
    downPressed = false;
    leftPressed = false;
    rightPressed = false;
  }

  public void setState(int newState, int delta) {
    state = newState;
    stateDelay = delta;
  }

  /**
   * The unsigned shift makes the result non-negative, so every nextRandom() % n below lands in 0
   * to n - 1.
   */
  static int nextRandom() {
    return random.nextInt() >>> 1;
  }

  /**
   * Renders the table into an off-screen image: ranks right-aligned at a fixed column, names
   * left-aligned after them, scores right-aligned 8 pixels from the right edge, with dotted
   * leaders between.
   */
  void drawScoreTable() {
    Font font = fontPlain;
    if (scoreTableImage == null) {
      scoreTableImage = Image.createImage(getWidth(), 20 + font.getHeight() * 10);
    }
    Graphics graphics = scoreTableImage.getGraphics();
    graphics.setFont(font);
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, scoreTableImage.getWidth(), scoreTableImage.getHeight());
    graphics.setColor(0);
    textSprite.draw(graphics, 1, centerX, 0, titleAnchor);
    // Rank column width comes from the widest label, "10.", so ranks 1 to 10 end at the same x.
    int i = font.stringWidth("10.") + 2;
    int j = scoreTableImage.getWidth() - 8;
    int k = 0;
    int l = 20 + font.getBaselinePosition();
    for (; k < 10; k++) {
      // Anchor 72 is BASELINE|RIGHT and 68 is BASELINE|LEFT.
      graphics.drawString((new StringBuffer()).append(Integer.toString(k + 1)).append(".").toString(), i, l, 72);
      graphics.drawString(scoreNames[k], i + 1, l, 68);
      graphics.drawString(Integer.toString(scoreValues[k]), j, l, 72);
      // Leader dots start 7 pixels past the name, snapped down to a multiple of 5: with i = 14 and
      // a 20-pixel name, (14 + 7 + 20) / 5 * 5 = 40, and a dot is drawn every 5 pixels until 2
      // pixels before the score.
      int i1 = (i + 7 + font.stringWidth(scoreNames[k])) / 5 * 5;
      int j1 = j - font.stringWidth(Integer.toString(scoreValues[k])) - 2;
      if (i1 < j1) {
        for (; i1 < j1; i1 += 5) {
          graphics.drawLine(i1, l - 1, i1, l - 1);
        }
      }
      l += font.getHeight();
    }
  }

  /**
   * Inserts the score at the first entry it equals or beats, so a tie goes above the older entry;
   * lower entries shift down and the last one is dropped. A score below all 10 adds nothing.
   */
  private void addScore() {
    for (int i = 0; i < scoreValues.length; i++) {
      if (scoreValues[i] <= score) {
        for (int j = scoreNames.length - 1; j > i; j--) {
          scoreNames[j] = scoreNames[j - 1];
          scoreValues[j] = scoreValues[j - 1];
        }

        scoreNames[i] = game.promptText("New high score!", "Enter your name:");
        scoreValues[i] = score;
        drawScoreTable();
        try {
          saveScores();
        } catch (Exception exception) {
        }
        break;
      }
    }
  }

  /**
   * Writes the 10 entries in order as a UTF name then an int score under the "Scores" key;
   * loadScores reads the same layout.
   */
  private void saveScores() {
    try {
      ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
      DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
      for (int i = 0; i < scoreValues.length; i++) {
        dataoutputstream.writeUTF(scoreNames[i]);
        dataoutputstream.writeInt(scoreValues[i]);
      }

      Storage.save("Scores", bytearrayoutputstream.toByteArray());
    } catch (Exception exception) {
    }
  }

  public void resetScores() {
    for (int i = 0; i < 10; i++) {
      scoreNames[i] = "Ace";
      scoreValues[i] = 500 - i * 50;
    }

    drawScoreTable();
  }

  /**
   * Reads entries in saved order; if reading fails part way, entries already read stay and the
   * rest keep their current values. The table image is redrawn either way.
   */
  private void loadScores() {
    try {
      byte[] data = Storage.load("Scores");
      ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
      DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
      for (int i = 0; i < scoreValues.length; i++) {
        scoreNames[i] = datainputstream.readUTF();
        scoreValues[i] = datainputstream.readInt();
      }

    } catch (Exception exception) {
    }
    drawScoreTable();
  }

  public void onEnter() {}

  /**
   * Loops until finished, waiting for each key and turning it into direction flags that stay set
   * until keyReleased; all frames run inside waitForKey. It returns -1 when the game finished, and
   * 0 if an exception ended the loop first.
   */
  public int runLoop() {
    try {
      restartGame();
      game.onGameStart();
      while (!finished) {
        waitForKey();
        // Game actions come first. Otherwise the digit keys act as a keypad, with the corner digits
        // setting two directions.
        switch (lastGameAction) {
          case Canvas.UP:
            upPressed = true;
            continue;

          case Canvas.LEFT:
            leftPressed = true;
            continue;

          case Canvas.RIGHT:
            rightPressed = true;
            continue;

          case Canvas.DOWN:
            downPressed = true;
            continue;

          default:
            switch (lastKey) {
              case Canvas.KEY_NUM2:
                upPressed = true;
                continue;

              case Canvas.KEY_NUM7:
                downPressed = true;
                leftPressed = true;
                continue;

              case Canvas.KEY_NUM8:
                downPressed = true;
                continue;

              case Canvas.KEY_NUM9:
                downPressed = true;
                rightPressed = true;
                continue;

              case Canvas.KEY_NUM4:
                leftPressed = true;
                continue;

              case Canvas.KEY_NUM6:
                rightPressed = true;
                continue;

              case Canvas.KEY_NUM3:
                upPressed = true;
                rightPressed = true;
                continue;

              case Canvas.KEY_NUM1:
                upPressed = true;
                leftPressed = true;
                continue;
            }
            break;
        }
      }
    } catch (Exception exception) {
      System.out.println((new StringBuffer()).append("\n").append(exception.toString()).append("\n").toString());
    }
    // finished is only set by finish or by the game-over state, so -1 means a normal end.
    return !finished ? 0 : -1;
  }

  /**
   * Moves everything that scrolls; it does nothing once the player is stunned or beamed up, so
   * progress toward home stops while the ufo attacks.
   */
  public void updateWorld() {
    if (playerState > 2) {
      return;
    }
    for (int i = 0; i < 10; i++) {
      // Stars leaving the left edge come back at a random spot just past the right edge with new
      // height and speed.
      starX[i] -= starSpeed[i] + moveDir;
      if (starX[i] < 0) {
        starX[i] = screenWidth + nextRandom() % 10;
        starY[i] = 12 + nextRandom() % 20;
        starSpeed[i] = (nextRandom() % 2) + 2;
      }
    }

    for (int j = 0; j < 8; j++) {
      if (waterActive[j]) {
        waterX[j] -= 2 + moveDir;
        if (waterX[j] < -waterWidth[j]) {
          waterActive[j] = false;
        }
      }
    }

    for (int k = 0; k < 10; k++) {
      if (propActive[k]) {
        propX[k] -= 2 + moveDir;
        if (propX[k] < -5) {
          propActive[k] = false;
        }
      }
    }

    // Near home the distance no longer counts down; the house slides in one pixel per frame until
    // its whole width is on screen, then state 7 begins.
    if (returningHome) {
      farScroll -= 2 + moveDir;
      if (farScroll < 0) {
        farScroll += screenWidth;
      }
      nearScroll -= 3 + moveDir;
      if (nearScroll < 0) {
        nearScroll += screenWidth;
      }
      midScroll -= 2 + moveDir;
      houseX--;
      if (houseX < screenWidth - houseSprite.width) {
        setState(7, 0);
      }
    } else {
      farScroll -= 2 + moveDir;
      if (farScroll < 0) {
        farScroll += screenWidth;
      }
      nearScroll -= 3 + moveDir;
      if (nearScroll < 0) {
        nearScroll += screenWidth;
      }
      midScroll -= 2 + moveDir;
      // Each meter also scores one point: on night 0, metersLeft and score change every 2 frames.
      stepCounter--;
      if (stepCounter < 1) {
        stepCounter = stepsPerMeter;
        metersLeft--;
        score++;
        if (metersLeft < 1) {
          returningHome = true;
          houseX = screenWidth;
          setState(6, 0);
        }
      }
      propCooldown++;
      // propCooldown grows every frame, widening the random range and raising the spawn chance.
      // After a spawn it is reset negative, minus a width, to space the items apart.
      if (nextRandom() % (1000 + propCooldown) > 975 + nextRandom() % (night + 1) - nextRandom() % 30) {
        // After a spawn the cooldown restarts at -30 + 2 * night, minus the new prop's width:
        // night 0 with a 12-pixel prop gives -42, so the random range shrinks to 958 and a spawn
        // is far less likely for a while.
        propCooldown = -30 + night * 2;
        int l = findFreeProp();
        if (l != -1) {
          // If all 10 prop slots are in use the spawn is skipped, but the cooldown has still been
          // reset.
          propFrame[l] = nextRandom() % 8;
          propCooldown -= propWidths[propFrame[l]];
          propX[l] = screenWidth + 5;
          propY[l] = screenHeight - (grassSprite.height << 1);
          propActive[l] = true;
        }
      }
      // Water appears only from night index 5, that is the sixth night.
      if (night > 4) {
        waterCooldown++;
        if (nextRandom() % (1000 + waterCooldown) > 990 - nextRandom() % 30) {
          waterCooldown = -30;
          int i1 = findFreeWater();
          if (i1 != -1) {
            waterFrame[i1] = nextRandom() % 2;
            waterWidth[i1] = waterSprite.frames[waterFrame[i1]].getWidth();
            waterX[i1] = screenWidth;
            waterCooldown -= waterWidth[i1];
            waterActive[i1] = true;
          }
        }
      }
    }
  }

  /**
   * Returns the lowest free prop slot, or -1 when all 10 are active; findFreeWater does the same
   * for its 8 slots.
   */
  public int findFreeProp() {
    for (int i = 0; i < 10; i++) {
      if (!propActive[i]) {
        return i;
      }
    }

    return -1;
  }

  public int findFreeWater() {
    for (int i = 0; i < 8; i++) {
      if (!waterActive[i]) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Tests props only during play, so props still on screen do nothing in other states.
   */
  public void checkPropHit() {
    if (state != 5) {
      return;
    }
    for (int i = 0; i < 10; i++) {
      if (propActive[i]) {
        // Example: a 20-pixel prop at propX 50 gives j = 10, so a player x from 41 to 59 overlaps,
        // if the player's feet are at or above its base and below its top.
        int j = propWidths[propFrame[i]] >> 1;
        // Hit box: within half the prop width on either side of propX, and between its base propY
        // and its top.
        if (playerX > propX[i] - j && playerX < propX[i] + j && playerY <= propY[i] && playerY > propY[i] - propHeights[propFrame[i]]) {
          vibrate(50);
          Sound.play(11);
          playerState = 2;
          velocityY = -6;
          // A fresh hit adds min(10, 4 + night / 2) frames and makes the ufo faster; a hit while
          // still stunned adds 5 to 9 more frames without a speed change.
          if (stunTimer > 0) {
            stunTimer += 5 + nextRandom() % 5;
          } else {
            stunTimer += Math.min(10, 4 + (night >> 1));
            moveSpeed++;
          }
          if (playerState != 3) {
            frame = nextRandom() % 4;
          }
        }
      }
    }
  }

  /**
   * Steps the player one frame by playerState; each ground state also checks props, so a prop can
   * knock the player down again.
   */
  public void updatePlayer() {
    switch (playerState) {
      case 0:
        velocityY = 0;
        checkPropHit();
        break;

      case 1:
        frame = 2;
        // The jump starts at -6 and gains 1 per frame: the player rises 6 + 5 + ... + 1 = 21
        // pixels, then falls back and is clamped to the ground line.
        playerY += velocityY;
        velocityY++;
        if (playerY >= screenHeight - (grassSprite.height << 1)) {
          playerY = screenHeight - (grassSprite.height << 1);
          playerState = 0;
        }
        checkPropHit();
        break;

      case 2:
        // Knock-back gains 2 per frame from -6, so the roll rises 12 pixels before dropping.
        playerY += velocityY;
        velocityY += 2;
        if (playerY >= screenHeight - (grassSprite.height << 1)) {
          playerY = screenHeight - (grassSprite.height << 1);
          playerState = 3;
          frame = 0;
          // Landing from a roll starts an attack only when the ufo is patrolling, leaving or
          // rising back (states 0, 10 and 11); stateTimer 0 makes state 1 end on its next step.
          if (ufoState < 1 || ufoState > 9) {
            ufoState = 1;
            stateTimer = 0;
          }
        }
        checkPropHit();
        break;

      case 3:
        velocityY = 0;
        stunTimer--;
        if (stunTimer < 1) {
          playerState = 0;
        }
        checkPropHit();
        break;

      case 5:
        // The beam lifts the player 3 pixels per frame until they are within 16 pixels below the
        // ufo's y, after which the player is no longer drawn.
        playerY -= 3;
        if (playerY < ufoY + 16) {
          playerState = 6;
          ufoState = 9;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Cycles the animation frame by state: 6 running frames, 4 rolling frames for states 2 and 5, 2
   * stunned frames; other states keep their frame.
   */
  public void advanceFrame() {
    switch (playerState) {
      case 0:
        frame++;
        if (frame > 5) {
          frame = 0;
        }
        break;

      case 2:
      case 5:
        frame++;
        if (frame > 3) {
          frame = 0;
        }
        break;

      case 3:
        frame++;
        if (frame > 1) {
          frame = 0;
        }
        break;

      default:
        break;
    }
  }

  /**
   * A hit needs either endpoint's y within the runner's height above playerY and either endpoint's
   * x within 2 pixels of playerX.
   */
  public boolean hitsShot(int i) {
    if (shotY1[i] < playerY && shotY1[i] > playerY - runSprite.height) {
      if (shotX1[i] > playerX - 3 && shotX1[i] < playerX + 3) {
        return true;
      }
      if (shotX2[i] > playerX - 3 && shotX2[i] < playerX + 3) {
        return true;
      }
    }
    if (shotY2[i] < playerY && shotY2[i] > playerY - runSprite.height) {
      if (shotX1[i] > playerX - 3 && shotX1[i] < playerX + 3) {
        return true;
      }
      if (shotX2[i] > playerX - 3 && shotX2[i] < playerX + 3) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves and resolves shots, then steps the ufo state machine once.
   */
  public void updateShots() {
    for (int i = 0; i < 6; i++) {
      if (shotActive[i] > 0) {
        if (hitsShot(i)) {
          shotActive[i] = 0;
          vibrate(50);
          Sound.play(11);
          playerState = 2;
          velocityY = -6;
          if (stunTimer > 0) {
            stunTimer += 5 + nextRandom() % 5;
          } else {
            stunTimer += Math.min(10, 4 + (night >> 1));
            moveSpeed++;
          }
          if (playerState != 3) {
            frame = nextRandom() % 4;
          }
        } else {
          // Shot x drift subtracts moveDir so shots move with the scrolling ground; the frame
          // counter cycles 0 to 2.
          shotX1[i] += shotDx[i] - moveDir;
          shotY1[i] += shotDy[i];
          shotX2[i] += shotDx[i] - moveDir;
          shotFrame[i]++;
          if (shotFrame[i] > 2) {
            shotFrame[i] = 0;
          }
          shotY2[i] += shotDy[i];
          // A shot is removed once its first endpoint reaches the ground line.
          if (shotY1[i] >= screenHeight - (grassSprite.height << 1)) {
            shotActive[i] = 0;
          }
        }
      }
    }

    // Counts the axes on which the ufo has reached its target in state 4; both must be reached in
    // the same frame.
    int k = 0;
    switch (ufoState) {
      // Patrol: the ufo bounces between margins at about 2 pixels per frame with jitter of -1 to
      // +1 and drifts vertically within roughly 10 to 20.
      case 0:
        if (ufoVelocity > 0) {
          ufoX += ufoVelocity + nextRandom() % 3 - 1;
          if (ufoX > screenWidth - (ufoSprite.width >> 1) - 5) {
            ufoVelocity = -2;
          }
        } else {
          ufoX -= -ufoVelocity + nextRandom() % 3 - 1;
          if (ufoX < 5 + (ufoSprite.width >> 1)) {
            ufoVelocity = 2;
          }
        }
        ufoY += nextRandom() % 2 - 1;
        if (ufoY + nextRandom() % 5 > 15 + nextRandom() % 5) {
          ufoY--;
        }
        if (ufoY < 10) {
          ufoY++;
        }
        // Shots are only fired while the player is running or jumping.
        if (playerState < 2) {
          for (int l = 0; l < 6; l++) {
            // dropTimer rises once for each slot checked, so six per frame when no shot fires.
            dropTimer++;
            if (shotActive[l] == 0 && nextRandom() % 100 + dropTimer > 115) {
              // Example on night 0: 10 * max(0, 5 - 0) = 50, so the reset is -(0..119) - 20 - 50,
              // between -70 and -189; it drops to -20 from night 10 on.
              dropTimer = -(nextRandom() % 120) - 20 - 10 * Math.max(0, 5 - (night >> 1));
              shotX1[l] = ufoX;
              shotY1[l] = ufoY + 7;
              shotDx[l] = nextRandom() % 6 - 3;
              shotDy[l] = nextRandom() % 3 + 3;
              shotActive[l] = 1;
              shotX2[l] = shotX1[l];
              shotY2[l] = shotY1[l];
              shotX2[l] += shotDx[l];
              shotY2[l] += shotDy[l];
              Sound.play(6 + nextRandom() % 5);
            }
          }

        }
        // When the patrol time runs out the ufo pauses 10 frames in state 1.
        if (stateTimer > 0) {
          stateTimer--;
        }
        if (stateTimer < 1) {
          ufoState = 1;
          stateTimer = 10;
        }
        break;

      // Picks a random starting x and direction for the sweep; night 0 gives 14 + (0..15) frames
      // of sweeping.
      case 1:
        stateTimer--;
        if (stateTimer < 1) {
          ufoState = 2;
          targetX = nextRandom() % screenWidth;
          if (nextRandom() % 2 == 1) {
            targetDir = 1;
          } else {
            targetDir = -1;
          }
          stateTimer = 15 - (night + 1) + nextRandom() % (15 + (night + 1));
        }
        break;

      // The aim point sweeps 10 pixels per frame, bouncing at the screen edges; it locks on when
      // the time runs out or when it passes within 10 pixels of a stunned player.
      case 2:
        targetX += 10 * targetDir;
        if (targetDir > 0) {
          if (targetX > screenWidth) {
            targetX = screenWidth;
            targetDir = -1;
          }
        } else if (targetX < 0) {
          targetX = 0;
          targetDir = 1;
        }
        stateTimer--;
        if (stateTimer < 1) {
          stateTimer = 5 + nextRandom() % 5;
          ufoState = 3;
        } else if (Math.abs(targetX - playerX) < 10 && playerState == 3) {
          targetX = playerX;
          stateTimer = 5 + nextRandom() % 5;
          ufoState = 3;
        }
        break;

      // beamOn toggles each frame so drawBeams makes the aim line blink for 5 to 9 frames.
      case 3:
        if (beamOn) {
          beamOn = false;
        } else {
          beamOn = true;
        }
        stateTimer--;
        if (stateTimer < 1) {
          stateTimer = 10 + nextRandom() % 10;
          ufoState = 4;
        }
        break;

      // Flies toward a stunned player's x, otherwise toward the aim point, and down toward 35
      // pixels above the ground line, snapping to each target once within moveSpeed.
      case 4:
        int i1 = 0;
        if (playerState == 3) {
          i1 = playerX;
        } else {
          i1 = targetX;
        }
        if (Math.abs(ufoX - i1) < moveSpeed) {
          ufoX = i1;
        }
        if (i1 > ufoX) {
          ufoX += moveSpeed;
        } else if (i1 < ufoX) {
          ufoX -= moveSpeed;
        } else {
          k++;
        }
        int j1 = screenHeight - ((grassSprite.height << 1) + 35);
        if (Math.abs(ufoY - j1) < moveSpeed) {
          ufoY = j1;
        }
        if (j1 > ufoY) {
          ufoY += moveSpeed;
        } else if (j1 < ufoY) {
          ufoY -= moveSpeed;
        } else {
          k++;
        }
        // Both axes reached: the beam starts opening with phaseTimer at 0.
        if (k >= 2) {
          ufoState = 5;
          phaseTimer = 0;
          Sound.play(14);
        }
        break;

      // Over 4 frames the beam opens while following a stunned player, leaving phaseTimer at 4 for
      // the held beam.
      case 5:
        if (playerState == 3) {
          if (Math.abs(ufoX - playerX) < moveSpeed) {
            ufoX = playerX;
          }
          if (playerX > ufoX) {
            ufoX += moveSpeed;
          } else if (playerX < ufoX) {
            ufoX -= moveSpeed;
          }
        }
        phaseTimer++;
        if (phaseTimer > 3) {
          ufoState = 6;
          stateTimer = 10 + night + nextRandom() % 20;
          Sound.play(14);
        }
        break;

      // The held beam lasts 10 + night + (0..19) frames and follows the player only while they are
      // stunned.
      case 6:
        if (playerState == 3) {
          if (Math.abs(ufoX - playerX) < moveSpeed) {
            ufoX = playerX;
          }
          if (playerX > ufoX) {
            ufoX += moveSpeed;
          } else if (playerX < ufoX) {
            ufoX -= moveSpeed;
          }
        }
        stateTimer--;
        if (stateTimer < 1) {
          ufoState = 7;
          Sound.play(15);
        }
        // The beam catches any player within half the beam width of the ufo, stunned or not, and
        // snaps them under it; not once home is reached this frame, as state 6 stops the ufo.
        if (state == 5 && playerX > ufoX - (beamSprite.width >> 1) && playerX < ufoX + (beamSprite.width >> 1) && playerY > ufoY) {
          ufoState = 8;
          playerState = 5;
          frame = 0;
          playerX = ufoX;
        }
        break;

      // With phaseTimer counting down from 4, the beam closes over 4 frames before the ufo rises
      // in state 11.
      case 7:
        phaseTimer--;
        if (phaseTimer < 1) {
          ufoState = 11;
        }
        break;

      // Reached from updatePlayer once the player is aboard; the beam closes, then the ufo leaves.
      case 9:
        phaseTimer--;
        if (phaseTimer < 1) {
          vibrate(200);
          Sound.play(3);
          ufoState = 10;
        }
        break;

      // The ufo climbs 3 pixels per frame; once above -25 a life is lost and either the game-over
      // state runs for 40 frames or the same night restarts.
      case 10:
        ufoY -= 3;
        if (ufoY < -25) {
          lives--;
          if (lives < 1) {
            Sound.play(4);
            setState(15, 40);
          } else {
            startNight();
          }
        }
        break;

      // The ufo climbs back to patrol height and patrols again with a new patrol time.
      case 11:
        ufoY--;
        if (ufoY < 30) {
          ufoState = 0;
          stateTimer = 200 + (-50 + nextRandom() % 100) - (night + 1 << 1);
        }
        break;

      case 8:
      default:
        break;
    }
  }

  /**
   * Steps the current screen state once; called from runFrame before each paint.
   */
  public void updateState() {
    switch (state) {
      case 0:
        if (stateDelay < 1) {
          setState(1, 10);
          Sound.play(1);
        }
        break;

      // Intro states 1 to 3 each last about 10 frames, walking the player in and lowering the ufo
      // one pixel per frame while paint adds a caption line.
      case 1:
        advanceFrame();
        playerX++;
        ufoY++;
        if (stateDelay < 1) {
          setState(2, 10);
        }
        break;

      case 2:
        advanceFrame();
        playerX++;
        ufoY++;
        if (stateDelay < 1) {
          setState(3, 10);
        }
        break;

      case 3:
        advanceFrame();
        playerX++;
        ufoY++;
        if (stateDelay < 1) {
          setState(5, 0);
        }
        break;

      // Play: world, player, animation and shots are stepped before input, so input set this frame
      // takes effect on the next one.
      case 5:
        updateWorld();
        updatePlayer();
        advanceFrame();
        updateShots();
        // Input is ignored while the player is knocked down, stunned or beamed up.
        if (playerState < 2) {
          if (leftPressed && playerX > 5) {
            playerX -= 2;
            moveDir = -1;
          } else if (rightPressed && playerX < screenWidth - 10) {
            playerX += 2;
            moveDir = 1;
          } else {
            moveDir = 0;
          }
          if (upPressed && playerState == 0) {
            boolean canJump = true;
            // A jump is refused while the player stands over any active water.
            for (int j = 0; j < 8; j++) {
              if (waterActive[j] && playerX > waterX[j] && playerX < waterX[j] + waterWidth[j]) {
                canJump = false;
              }
            }

            if (canJump) {
              vibrate(10);
              Sound.play(5);
              playerState = 1;
              velocityY = -6;
            }
          }
        }
        break;

      // With home in sight, shots are cleared and the ufo is held in patrol state every frame
      // while it drifts up, so no attack can start.
      case 6:
        for (int i = 0; i < 6; i++) {
          shotActive[i] = 0;
        }

        ufoState = 0;
        updateWorld();
        updatePlayer();
        advanceFrame();
        ufoY--;
        break;

      // The world no longer scrolls; the player walks 2 pixels per frame until 6 pixels past the
      // house's left edge.
      case 7:
        updatePlayer();
        advanceFrame();
        ufoY--;
        playerX += 2;
        if (playerX > screenWidth - houseSprite.width + 6) {
          setState(8, 10);
          vibrate(100);
          Sound.play(2);
        }
        break;

      case 8:
        ufoY--;
        if (stateDelay < 1) {
          setState(9, 10);
        }
        break;

      // The bonus is reset to (night + 1) * 10 on every frame of this state, so state 10 always
      // starts from the full bonus.
      case 9:
        ufoY--;
        bonus = (night + 1) * 10;
        if (stateDelay < 1) {
          setState(10, 10);
        }
        break;

      // Each frame moves one bonus point into the score; raising stateDelay cancels the decrement
      // at the end, so the 10-frame delay only runs once the bonus reaches 0.
      case 10:
        if (bonus < 1) {
          if (stateDelay < 1) {
            setState(11, 15);
          }
        } else {
          Sound.play(12);
          bonus--;
          score++;
          stateDelay++;
        }
        break;

      // night is tested before it is increased, so the extra life comes after night index 6, 12
      // and so on, capped at 5 lives.
      case 11:
        if (stateDelay < 1) {
          if (night % 6 == 0 && night != 0) {
            lives++;
            if (lives > 5) {
              lives = 5;
            }
          }
          night++;
          startNight();
        }
        break;

      // After 40 frames the score may enter the table, and finished ends runLoop.
      case 15:
        if (stateDelay < 1) {
          addScore();
          finished = true;
        }
        break;

      case 4:
      case 12:
      case 13:
      case 14:
      default:
        break;
    }
    // setState inside a case counts too, so a delay of 10 set here is already 9 on the next frame.
    if (stateDelay > 0) {
      stateDelay--;
    }
  }

  /**
   * Draws by screen state, reading the fields that updateState last set; caption lines start at
   * centerY and step 9 pixels, inside a white box three font lines high.
   */
  public void paint(Graphics screen) {
    graphics = screen;
    graphics.setFont(fontPlain);
    graphics.setColor(0xffffff);
    int i = centerY;
    switch (state) {
      case 0:
        drawScene();
        drawRadar();
        graphics.setColor(0);
        // Fade-in: the black cover starts at screenWidth - stateDelay * 10 and shrinks by 10
        // pixels per frame. With a 128-pixel screen, stateDelay starts at 12 and the cover starts
        // at x = 8.
        graphics.fillRect(screenWidth - stateDelay * 10, 0, screenWidth, screenHeight);
        break;

      case 1:
        drawScene();
        drawRadar();
        graphics.fillRect(5, i - 11, screenWidth - 10, 3 * fontPlain.getHeight() + 3);
        graphics.setColor(0);
        graphics.drawString((new StringBuffer()).append("Night ").append(night + 1).toString(), centerX, i, 65);
        i += 9;
        break;

      case 2:
        drawScene();
        drawRadar();
        graphics.fillRect(5, i - 11, screenWidth - 10, 3 * fontPlain.getHeight() + 3);
        graphics.setColor(0);
        graphics.drawString((new StringBuffer()).append("Night ").append(night + 1).toString(), centerX, i, 65);
        i += 9;
        // The distance shown is metersLeft times stepsPerMeter, so 40 meters on night 0 reads "80m
        // to home...".
        graphics.drawString((new StringBuffer()).append("").append(metersLeft * stepsPerMeter).append("m to home...").toString(), centerX, i, 65);
        i += 9;
        break;

      case 3:
        drawScene();
        drawRadar();
        graphics.fillRect(5, i - 11, screenWidth - 10, 3 * fontPlain.getHeight() + 3);
        graphics.setColor(0);
        graphics.drawString((new StringBuffer()).append("Night ").append(night + 1).toString(), centerX, i, 65);
        i += 9;
        graphics.drawString((new StringBuffer()).append("").append(metersLeft * stepsPerMeter).append("m to home...").toString(), centerX, i, 65);
        i += 9;
        graphics.drawString((new StringBuffer()).append(lives).append(" lives left").toString(), centerX, i, 65);
        i += 9;
        break;

      case 5:
        drawScene();
        drawRadar();
        break;

      case 6:
        drawScene();
        drawRadar();
        houseSprite.draw(graphics, 0, houseX, screenHeight - 2 * grassSprite.height - houseSprite.height, textAnchor);
        break;

      case 7:
        drawScene();
        houseSprite.draw(graphics, 0, houseX, screenHeight - 2 * grassSprite.height - houseSprite.height, textAnchor);
        break;

      case 8:
        drawScene();
        houseSprite.draw(graphics, 0, houseX, screenHeight - 2 * grassSprite.height - houseSprite.height, textAnchor);
        graphics.setColor(0xffffff);
        graphics.fillRect(5, i - 11, screenWidth - 10, 3 * fontPlain.getHeight() + 3);
        graphics.setColor(0);
        graphics.drawString("Safely home!", centerX, i, 65);
        i += 9;
        break;

      case 9:
        drawScene();
        houseSprite.draw(graphics, 0, houseX, screenHeight - 2 * grassSprite.height - houseSprite.height, textAnchor);
        graphics.setColor(0xffffff);
        graphics.fillRect(5, i - 11, screenWidth - 10, 3 * fontPlain.getHeight() + 3);
        graphics.setColor(0);
        graphics.drawString("Safely home!", centerX, i, 65);
        i += 9;
        graphics.drawString((new StringBuffer()).append("Bonus ").append((night + 1) * 10).toString(), centerX, i, 65);
        i += 9;
        break;

      case 10:
        drawScene();
        houseSprite.draw(graphics, 0, houseX, screenHeight - 2 * grassSprite.height - houseSprite.height, textAnchor);
        graphics.setColor(0xffffff);
        graphics.fillRect(5, i - 11, screenWidth - 10, 3 * fontPlain.getHeight() + 3);
        graphics.setColor(0);
        graphics.drawString("Safely home!", centerX, i, 65);
        i += 9;
        graphics.drawString((new StringBuffer()).append("Bonus ").append(bonus).toString(), centerX, i, 65);
        i += 9;
        if (night % 6 == 0 && night != 0) {
          graphics.drawString("Extra Life!", centerX, i, 65);
        }
        i += 9;
        break;

      case 11:
        drawScene();
        houseSprite.draw(graphics, 0, houseX, screenHeight - 2 * grassSprite.height - houseSprite.height, textAnchor);
        graphics.setColor(0xffffff);
        graphics.fillRect(5, i - 11, screenWidth - 10, 3 * fontPlain.getHeight() + 3);
        graphics.setColor(0);
        graphics.drawString("Safely home!", centerX, i, 65);
        i += 9;
        graphics.drawString("Bonus 0", centerX, i, 65);
        i += 9;
        if (night % 6 == 0 && night != 0) {
          graphics.drawString("Extra Life!", centerX, i, 65);
        }
        i += 9;
        graphics.setColor(0);
        // Fade-out: the cover starts at stateDelay * 10, which is 150 at first, and moves left 10
        // pixels per frame until it covers the screen at 0.
        graphics.fillRect(stateDelay * 10, 0, screenWidth, screenHeight);
        break;

      case 15:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        textSprite.draw(graphics, 0, centerX, centerY - (textSprite.height >> 1), titleAnchor);
        break;

      case 4:
      case 12:
      case 13:
      case 14:
      default:
        break;
    }
  }

  /**
   * Draws a small 3 by 4 pixel marker on the radar that moves right as metersLeft falls, then
   * leaves the color white for the callers.
   */
  public void drawRadar() {
    graphics.setColor(0);
    int i = screenWidth - 9 - metersLeft;
    graphics.fillRect(i, 5, 1, 3);
    graphics.fillRect(i - 1, 6, 1, 1);
    graphics.fillRect(i + 1, 6, 1, 1);
    graphics.fillRect(i - 1, 8, 1, 1);
    graphics.fillRect(i + 1, 8, 1, 1);
    graphics.setColor(0xffffff);
  }

  public void drawPlayer() {
    switch (playerState) {
      case 0:
        runSprite.draw(graphics, frame <= 6 ? frame : 12 - frame, playerX, playerY, spriteAnchor);
        break;

      case 1:
        // Jump frame by vertical speed: 0 while rising faster than 1, 2 while falling faster than
        // 1, 1 near the top.
        if (velocityY < -1) {
          jumpSprite.draw(graphics, 0, playerX, playerY, spriteAnchor);
        } else if (velocityY > 1) {
          jumpSprite.draw(graphics, 2, playerX, playerY, spriteAnchor);
        } else {
          jumpSprite.draw(graphics, 1, playerX, playerY, spriteAnchor);
        }
        break;

      case 2:
        rollSprite.draw(graphics, frame, playerX, playerY, spriteAnchor);
        break;

      case 3:
        stunSprite.draw(graphics, frame, playerX, playerY, spriteAnchor);
        break;

      case 4:
        stunSprite.draw(graphics, frame, playerX, playerY, spriteAnchor);
        break;

      case 5:
        rollSprite.draw(graphics, frame, playerX, playerY, spriteAnchor);
        break;
    }

  }

  /**
   * The aim line is drawn in ufo state 2, and in state 3 only on frames with beamOn; && binds
   * before ||. States 5 to 9 draw the beam sprite at frame phaseTimer.
   */
  public void drawBeams() {
    if (ufoState == 2 || ufoState == 3 && beamOn) {
      graphics.drawLine(ufoX, ufoY + ufoSprite.height, targetX, screenHeight - 2 * grassSprite.height);
      Sound.play(16);
    }
    if (ufoState >= 5 && ufoState <= 9) {
      beamSprite.draw(graphics, phaseTimer, ufoX, ufoY + ufoSprite.height, titleAnchor);
    }
  }

  /**
   * Draws the ufo, then each active shot as three parallel lines, giving a 3-pixel-wide streak.
   */
  public void drawShots() {
    ufoSprite.draw(graphics, 0, ufoX, ufoY, titleAnchor);
    for (int i = 0; i < 6; i++) {
      if (shotActive[i] > 0) {
        graphics.drawLine(shotX1[i], shotY1[i], shotX2[i], shotY2[i]);
        graphics.drawLine(shotX1[i] - 1, shotY1[i], shotX2[i] - 1, shotY2[i]);
        graphics.drawLine(shotX1[i] + 1, shotY1[i], shotX2[i] + 1, shotY2[i]);
      }
    }

  }

  /**
   * Draws the play scene in layers: black sky, props, stars, beams, player, ufo and shots, then
   * the top white score bar, the radar and the ground over them.
   */
  public void drawScene() {
    graphics.setColor(0);
    graphics.fillRect(0, 11, screenWidth, screenHeight - 11 - 6);
    String s;
    // Pads the score to four digits: 7 becomes "0007" and 42 becomes "0042"; 1000 and above are
    // shown as is.
    if (score < 10) {
      s = (new StringBuffer()).append("000").append(score).toString();
    } else if (score < 100) {
      s = (new StringBuffer()).append("00").append(score).toString();
    } else if (score < 1000) {
      s = (new StringBuffer()).append("0").append(score).toString();
    } else {
      s = (new StringBuffer()).append("").append(score).toString();
    }
    for (int i = 0; i < 10; i++) {
      if (propActive[i]) {
        propSprite.draw(graphics, propFrame[i], propX[i], propY[i], spriteAnchor);
      }
    }

    graphics.setColor(0xffffff);
    for (int j = 0; j < 10; j++) {
      graphics.fillRect(starX[j], starY[j], 1, 1);
    }

    drawBeams();
    drawPlayer();
    drawShots();
    // The 12-pixel white bar is drawn after the scene, so anything reaching into the top rows is
    // hidden behind it.
    graphics.fillRect(0, 0, screenWidth, 12);
    graphics.setColor(0);
    graphics.drawString(s, 1, 2, textAnchor);
    if (ufoState == 10) {
      graphics.setColor(0xffffff);
      graphics.fillRect(5, centerY - 3 - 1, screenWidth - 10, fontPlain.getHeight() + 2);
      graphics.setColor(0);
      graphics.drawString("They got you...", centerX, centerY - 3, titleAnchor);
    }
    radarSprite.draw(graphics, 0, screenWidth - 1, 1, hudAnchor);
    // Each grass layer is drawn twice at the same offset, right-anchored and left-anchored, so the
    // two copies meet at the scroll offset as it wraps across the screen.
    grassSprite.draw(graphics, 0, farScroll - 1, screenHeight - 2 * grassSprite.height, hudAnchor);
    grassSprite.draw(graphics, 0, farScroll - 1, screenHeight - 2 * grassSprite.height, textAnchor);
    grassSprite.draw(graphics, 1, nearScroll, screenHeight - grassSprite.height, hudAnchor);
    grassSprite.draw(graphics, 1, nearScroll, screenHeight - grassSprite.height, textAnchor);
    for (int k = 0; k < 8; k++) {
      if (waterActive[k]) {
        waterSprite.draw(graphics, waterFrame[k], waterX[k], screenHeight - grassSprite.height, itemAnchor);
      }
    }

  }
}
