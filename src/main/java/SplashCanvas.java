/*
 * Shows one image centered on a white canvas and, when a game reference has been set, sends any
 * key press to the game's restartMenus.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SplashScreen Canvas
 */
public final class SplashCanvas extends Canvas {
  Image image = null;
  private int background = 0xffffff;
  private boolean painted = false;
  Tamagotchi game = null;

  public SplashCanvas() {}

  public SplashCanvas(String imagePath) {
    try {
      image = Image.createImage(imagePath);
    } catch (IOException e) {
      System.out.println("Cannot load PNG: " + imagePath);
    }
  }

  public final void paint(Graphics g) {
    // The white fill runs once per showing; hideNotify clears the flag so the next show fills the
    // background again.
    if (!painted) {
      g.setColor(background);
      g.fillRect(0, 0, getWidth(), getHeight());
      painted = true;
    }

    if (image != null) {
      // Centering example: on a 240-pixel-wide canvas, a 100-pixel image gets x = 120 - 50 = 70.
      g.drawImage(
          image,
          (getWidth() >> 1) - (image.getWidth() >> 1),
          (getHeight() >> 1) - (image.getHeight() >> 1),
          Graphics.TOP | Graphics.LEFT);
    }
  }

  protected final void hideNotify() {
    painted = false;
  }

  protected final void keyPressed(int keyCode) {
    if (game != null) {
      game.restartMenus();
    }
  }
}
