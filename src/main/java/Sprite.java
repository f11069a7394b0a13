/*
 * Loads the numbered frames of one picture and draws a chosen frame at an anchored point.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture of one or more frames, loaded from the jar as one PNG a frame: "/run0.png",
 * "/run1.png" and so on.
 */
final class Sprite {
  Image[] frames;
  int width;
  int height;

  Sprite(int count, String name) throws IOException {
    frames = new Image[count];
    for (int i = 0; i < count; i++) {
      frames[i] = Image.createImage((new StringBuffer()).append("/").append(name).append(i).append(".png").toString());
    }
    // The size comes from frame 0 alone, so all frames are taken to be that size; a count of 0
    // fails here.
    width = frames[0].getWidth();
    height = frames[0].getHeight();
  }

  void draw(Graphics graphics, int frame, int x, int y, int anchor) {
    graphics.drawImage(frames[frame], x, y, anchor);
  }
}
