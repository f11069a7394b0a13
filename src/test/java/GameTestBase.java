/*
 * Boots GameMidlet in the headless MicroEmulator and runs it in one of two ways. Tests send key
 * and command events to the live threads and poll wall time with waitFor, or they advance frame by
 * frame with step, which paints to an off-screen image.
 */
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs GameMidlet in MicroEmulator's headless device, set up as org.microemu.app.Headless does. */
abstract class GameTestBase {
  /**
   * Raw key codes as the device passes them to keyPressed; the soft keys match Storage.isMenuKey.
   */
  static final int UP = -1;
  static final int RIGHT = -4;
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;

  GameMidlet midlet;
  GameCanvas canvas;
  Graphics screen;

  /** A first start: a new emulator, whose record stores are empty. */
  void start() {
    // The system class loader makes GameMidlet the same class the tests cast to and whose statics
    // they read.
    Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
    attach();
  }

  /** The next start: the same emulator starts the MIDlet again and keeps its record stores. */
  void restart() {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    attach();
  }

  private void attach() {
    midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
    // Loading runs on the MIDlet's own thread, so attach waits until the menu is built and shown.
    waitFor("the main menu", () -> midlet.menu != null && current() == midlet.menu);
    canvas = midlet.canvas;
    // An off-screen image as large as the canvas, so step can paint without the display.
    screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
  }

  @After
  public void endGame() {
    if (canvas != null) {
      canvas.finish();
    }
  }

  Displayable current() {
    return midlet.display.getCurrent();
  }

  DisplayAccess access() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  void press(int key) {
    access().keyPressed(key);
  }

  void release(int key) {
    access().keyReleased(key);
  }

  void choose(List list, int index) {
    // An IMPLICIT list reports a choice as SELECT_COMMAND, so the index is set first and then that
    // command is sent.
    list.setSelectedIndex(index, true);
    access().commandAction(List.SELECT_COMMAND, list);
  }

  /** Chooses Play and waits until night 1 is under way. */
  void play() {
    choose(midlet.menu, 0);
    waitFor("night 1 in play", () -> current() == canvas && canvas.state == 5);
  }

  /** Changes the game while the in-game menu holds its thread, then continues. */
  void whilePaused(Runnable change) {
    press(SOFT_LEFT);
    waitFor("the pause", () -> current() == midlet.gameMenu && canvas.hidden);
    // The pause gives the loop time to stop before the fields change.
    sleep(300);
    change.run();
    choose(midlet.gameMenu, 0);
    waitFor("the game again", () -> current() != midlet.gameMenu);
  }

  /** One frame of the game without its 100 ms pace: the rules, then a paint. */
  void step() {
    canvas.updateState();
    canvas.paint(screen);
  }

  /** Steps until the condition holds, at most the given number of frames. */
  void stepUntil(String what, int frames, BooleanSupplier condition) {
    // The condition is checked before each frame, so one that already holds takes no step; the
    // test fails once the given number of frames has passed without it.
    for (int i = 0; !condition.getAsBoolean(); i++) {
      assertTrue("no " + what + " after " + frames + " frames", i < frames);
      step();
    }
  }

  static void waitFor(String what, BooleanSupplier condition) {
    // Polls every 20 ms for up to 20 s, well inside each test's 60 s timeout.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("no " + what + " within 20 s", System.currentTimeMillis() < end);
      sleep(20);
    }
  }

  static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException interruptedexception) {
    }
  }
}
