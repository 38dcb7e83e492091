/*
 * Draws a pet or action screen on each paint: a white clear, then the attached animation, then the
 * overlay, then the hud, so later layers cover earlier ones. On platforms without double buffering
 * it paints into an offscreen image and copies that to the screen in one call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Generic canvas that handles animation, hold and hud
 */
public final class SpriteCanvas extends Canvas {
  private boolean resetOnShow = false;
  private Image hud = null;
  private int hudX;
  private int hudY;
  private boolean hudVisible = false;
  private Image overlay = null;
  private int overlayX;
  private int overlayY;
  private boolean overlayVisible = false;
  FrameAnimation animation;

  private Image offscreenBuffer;

  public SpriteCanvas(Display display, boolean reset) {
    super();
    resetOnShow = reset;
    
    // The buffer is sized once, from the canvas size at construction.
    if (!isDoubleBuffered()) {
      // uses off screen buffer
      offscreenBuffer = Image.createImage(getWidth(), getHeight());
    }
  }
  
  /**
   * Setting either layer also makes it visible, and nothing here hides it again.
   */
  public final void setOverlay(Image image, int x, int y) {
    overlay = image;
    overlayX = x;
    overlayY = y;
    overlayVisible = true;
  }
  
  public final void setHud(Image image, int x, int y) {
    hud = image;
    hudX = x;
    hudY = y;
    hudVisible = true;
  }
  
  protected final void paint(Graphics actualGraphics) {
    Graphics graphics = actualGraphics;
    
    if (offscreenBuffer != null) {
      graphics = offscreenBuffer.getGraphics();
    }
    
    // clear
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, getWidth(), getHeight());
      
    if (animation != null) {
      animation.paint(graphics);
    }
    
    if (overlayVisible && overlay != null) {
      graphics.drawImage(overlay, overlayX, overlayY, Graphics.TOP | Graphics.LEFT);
    }
    
    if (hudVisible && hud != null) {
      graphics.drawImage(hud, hudX, hudY, Graphics.TOP | Graphics.LEFT);
    }
    
    if (graphics != actualGraphics) {
      actualGraphics.drawImage(offscreenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * With the reset flag, every showing restarts the animation at frame zero with no hold progress;
   * the pet screens pass false and keep their place.
   */
  protected final void showNotify() {
    if ((resetOnShow) && (animation != null)) {
      animation.frameIndex = 0;
      animation.holdProgress = 0;
    }
  }
}
