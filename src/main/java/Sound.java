/*
 * Plays effect tones through the MIDP tone generator and passes vibration to the MIDlet's display;
 * play gives sound only after init has filled the tables.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

/**
 * The game's sound effects, each a tone of its own, and the phone's vibra.
 */
final class Sound {
  /** The display of the running MIDlet, which vibrates; GameMidlet sets it. */
  static Display display;
  /** Per effect id, the MIDI note of its tone (0 where no effect has the id) and the tone's length in ms. */
  static int[] notes;
  static int[] lengths;

  static void init() {
    // 1 night starts, 2 safely home, 3 taken away, 4 game over, 5 jump, 6 to 10 shots, 11 hit,
    // 12 bonus point, 14 beam opens, 15 beam closes, 16 search line.
    notes = new int[] {0, 72, 79, 48, 41, 76, 88, 86, 84, 83, 81, 45, 96, 0, 67, 64, 100};
    lengths = new int[] {0, 300, 400, 600, 800, 60, 40, 40, 40, 40, 40, 150, 20, 0, 200, 200, 10};
  }

  static void play(int id) {
    try {
      // Volume is 80 of 100. The catch also takes an out-of-range id and a play before init,
      // because index and null errors are Exceptions too, so those calls stay silent.
      Manager.playTone(notes[id], lengths[id], 80);
    } catch (Exception exception) {
      // No tone support on this phone: the game goes on silent.
    }
  }

  static void vibrate(int millis) {
    display.vibrate(millis);
  }
}
