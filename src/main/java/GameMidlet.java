/*
 * Runs the game's screens around one GameCanvas and a worker thread. startApp shows a loading form
 * and starts run, which loads the game and builds both menus. Each later Play starts run again on
 * a new thread, which plays one game and then shows the main menu. commandAction, on the event
 * thread, answers the menus, resumes or ends a paused game and wakes a thread blocked in
 * promptText.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: loads it on a thread of its own, then shows the main menu, runs a game when
 * Play is chosen, and holds the in-game menu, the high scores and the name prompt.
 */
public class GameMidlet extends MIDlet implements CommandListener, Runnable {
  Display display;
  GameCanvas canvas;
  Form loading;
  Gauge progress;
  List menu;
  List gameMenu;
  Form scores;
  Form prompt;
  Command back = new Command("Back", Command.BACK, 1);
  Command ok = new Command("OK", Command.OK, 1);
  boolean answered;

  public void startApp() {
    // startApp is called again when the MIDlet resumes from a pause; a set display shows that
    // loading already ran, so nothing is rebuilt.
    if (display != null) {
      return;
    }
    display = Display.getDisplay(this);
    // Set here, ahead of any game code, because Sound.vibrate uses it with no null check.
    Sound.display = display;
    loading = new Form("Loading");
    display.setCurrent(loading);
    canvas = new GameCanvas(this);
    new Thread(this).start();
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {}

  /** The game's thread: loads the game the first time, plays one game each time after. */
  public void run() {
    // menu stays null only until the first run finishes loading, so it tells the loading run from
    // a game run.
    if (menu == null) {
      canvas.initGame();
      menu = new List("Walk Home", Choice.IMPLICIT, new String[] {"Play", "High scores", "Exit"}, null);
      menu.setCommandListener(this);
      gameMenu = new List("Paused", Choice.IMPLICIT, new String[] {"Continue", "End game"}, null);
      gameMenu.setCommandListener(this);
    } else {
      canvas.runLoop();
    }
    // Reached after loading and again when runLoop returns, so every game ends on the main menu.
    display.setCurrent(menu);
  }

  void startProgress(int steps) {
    // progress is null until this call, so advanceProgress must come after it; the tests expect 18
    // steps in all.
    progress = new Gauge("Loading...", false, steps, 0);
    loading.append(progress);
  }

  void advanceProgress() {
    progress.setValue(progress.getValue() + 1);
  }

  void onGameStart() {
    display.setCurrent(canvas);
  }

  void showMenu(GameCanvas gameCanvas) {
    display.setCurrent(gameMenu);
  }

  /** Asks for a line of text on the game's thread, and waits there until OK is chosen. */
  String promptText(String title, String label) {
    TextField field = new TextField(label, "", 10, TextField.ANY);
    prompt = new Form(title);
    prompt.append(field);
    prompt.addCommand(ok);
    prompt.setCommandListener(this);
    synchronized (this) {
      // answered is reset under the lock before the prompt shows, so an OK cannot arrive before
      // the wait and be lost. The loop waits again after interrupts and spurious wakeups. This
      // must run off the event thread, because the OK that ends the wait is delivered on that
      // thread.
      answered = false;
      display.setCurrent(prompt);
      while (!answered) {
        try {
          wait();
        } catch (InterruptedException interruptedexception) {
        }
      }
    }
    return field.getString();
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == ok) {
      synchronized (this) {
        answered = true;
        notifyAll();
      }
    } else if (command == back) {
      display.setCurrent(menu);
    } else if (displayable == menu) {
      switch (menu.getSelectedIndex()) {
        case 0:
          new Thread(this).start();
          break;

        case 1:
          showScores();
          break;

        default:
          notifyDestroyed();
          break;
      }
    } else if (displayable == gameMenu) {
      // Continue shows the canvas again. End game has the canvas finish, after which run shows the
      // main menu.
      if (gameMenu.getSelectedIndex() == 0) {
        display.setCurrent(canvas);
      } else {
        canvas.finish();
      }
    }
  }

  void showScores() {
    scores = new Form("High scores");
    Image[] images = canvas.getScoreTableImages();
    for (int i = 0; i < images.length; i++) {
      scores.append(images[i]);
    }
    scores.addCommand(back);
    scores.setCommandListener(this);
    display.setCurrent(scores);
  }
}
