import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Builds the pet screen for a state and weight on its own thread, then switches or refreshes the
 * display.
 */
public final class StateLoader extends Thread {
  private String state = "";
  private String weight = "";
  private Tamagotchi game;
  private Image[] frames;
  private Image overlay;
  private Displayable screen;
  private boolean switchNow;

  public StateLoader(
      String state,
      String weight,
      Tamagotchi game,
      Displayable screen,
      boolean switchNow) {
    this.game = game;
    this.state = state;
    this.weight = weight;
    this.screen = screen;
    this.switchNow = switchNow;
    
  }
  
  public final void run() {
    if (Tamagotchi.verbose) {
      System.out.println("Starting ImageLoader ... (State:" + state + " Weight:" + weight + ")");
    }
    
    // "left" takes precedence over weight. It uses numbered frames, the exit command instead of
    // actions, and no overlay or hud.
    if (state.equals("left")) {
      frames = new Image[Tamagotchi.initialStage];
      loadNumberedFrames(frames, Tamagotchi.leftFramesDir, Tamagotchi.initialStage);
      game.pendingScreen = new SpriteCanvas(game.display, false);
      game.petAnimation = new FrameAnimation(
          game.pendingScreen,
          frames,
          Tamagotchi.statusPeriod / Tamagotchi.statusInterval);
      game.pendingScreen.animation = game.petAnimation;
      game.pendingScreen.addCommand(game.exitCommand);
      game.pendingScreen.setCommandListener(game);
      game.animationTimer.schedule(game.petAnimation, 0, Tamagotchi.statusInterval);
      game.petScreen = game.pendingScreen;
    } else if (weight.equals("thin")) {
      frames = new Image[Tamagotchi.happyFrameCount];
      loadFrames(frames, Tamagotchi.happyFrames, Tamagotchi.happyFrameCount);
      game.pendingScreen = new SpriteCanvas(game.display, false);
      try {
        overlay = Image.createImage(Tamagotchi.thinImagePath);
        // The overlay is optional. A load failure leaves the screen without it.
        game.pendingScreen.setOverlay(overlay, Tamagotchi.happyWidth, Tamagotchi.happyHeight);
      } catch (Exception e) {
      }
      game.petAnimation = new FrameAnimation(
          game.pendingScreen,
          frames,
          Tamagotchi.happyPeriod / Tamagotchi.happyInterval);
      game.petAnimation.holdFor(19, 20);
      game.pendingScreen.animation = game.petAnimation;
      game.pendingScreen.addCommand(game.actionsCommand);
      game.pendingScreen.setCommandListener(game);
      game.animationTimer.schedule(game.petAnimation, 0, Tamagotchi.happyInterval);
      game.petScreen = game.pendingScreen;
    } else if (weight.equals("med")) {
      frames = new Image[Tamagotchi.mediumFrameCount];
      loadFrames(frames, Tamagotchi.mediumFrames, Tamagotchi.mediumFrameCount);
      game.pendingScreen = new SpriteCanvas(game.display, false);
      try {
        overlay = Image.createImage(Tamagotchi.mediumImagePath);
        game.pendingScreen.setOverlay(overlay, Tamagotchi.mediumWidth, Tamagotchi.mediumHeight);
      } catch (Exception e) {
      }
      game.petAnimation = new FrameAnimation(
          game.pendingScreen,
          frames,
          Tamagotchi.mediumPeriod / Tamagotchi.mediumInterval);
      game.petAnimation.holdFor(19, 10);
      game.pendingScreen.animation = game.petAnimation;
      game.pendingScreen.addCommand(game.actionsCommand);
      game.pendingScreen.setCommandListener(game);
      game.animationTimer.schedule(game.petAnimation, 0, Tamagotchi.mediumInterval);
      game.petScreen = game.pendingScreen;
    } else if (weight.equals("fat")) {
      frames = new Image[Tamagotchi.fatFrameCount];
      loadFrames(frames, Tamagotchi.fatFrames, Tamagotchi.fatFrameCount);
      game.pendingScreen = new SpriteCanvas(game.display, false);
      try {
        overlay = Image.createImage(Tamagotchi.fatImagePath);
        game.pendingScreen.setOverlay(overlay, Tamagotchi.fatWidth, Tamagotchi.fatHeight);
      } catch (Exception e) {
      }
      game.petAnimation = new FrameAnimation(
          game.pendingScreen,
          frames,
          Tamagotchi.fatPeriod / Tamagotchi.fatInterval);
      game.petAnimation.holdFor(19, 10);
      game.pendingScreen.animation = game.petAnimation;
      game.pendingScreen.addCommand(game.actionsCommand);
      game.pendingScreen.setCommandListener(game);
      // Start immediately, wait for interval
      game.animationTimer.schedule(game.petAnimation, 0, Tamagotchi.fatInterval);
      game.petScreen = game.pendingScreen;
    }
    // The hud depends only on state. Any state other than hungry, sad, sick or left gets the happy
    // title. The ...Speed and ...Step values are passed as the hud's x and y.
    if (state.equals("hungry")) {
      try {
        overlay = Image.createImage(Tamagotchi.hungryTitlePath);
        game.pendingScreen.setHud(overlay, Tamagotchi.hungryTitleSpeed, Tamagotchi.hungryTitleStep);
      } catch (Exception e) {
      }
    } else if (state.equals("sad")) {
      try {
        overlay = Image.createImage(Tamagotchi.sadTitlePath);
        game.pendingScreen.setHud(overlay, Tamagotchi.sadTitleSpeed, Tamagotchi.sadTitleStep);
      } catch (Exception e) {
      }
    } else if (state.equals("sick")) {
      try {
        overlay = Image.createImage(Tamagotchi.sickTitlePath);
        game.pendingScreen.setHud(overlay, Tamagotchi.sickTitleSpeed, Tamagotchi.sickTitleStep);
      } catch (Exception e) {
      }
    } else if (!state.equals("left")) {
      try {
        overlay = Image.createImage(Tamagotchi.happyTitlePath);
        game.pendingScreen.setHud(overlay, Tamagotchi.happyTitleSpeed, Tamagotchi.happyTitleStep);
      } catch (Exception e) {
      }
    }
    
    // With switchNow, the given screen is shown directly, which may differ from the pet screen.
    // Otherwise display choice is left to refreshDisplay.
    if (switchNow) {
      game.display.setCurrent(screen);
    } else {
      game.refreshDisplay();
    }

    // Cleanup memory, since we're done loading frames
    frames = null;
    System.gc();
  }

  /**
   * Paths are built as prefix + index + ".png". For example, count 3 gives prefix0.png through
   * prefix2.png. The first failure stops loading, leaves later entries null, and is logged.
   */
  private void loadNumberedFrames(Image[] target, String prefix, int count) {
    try {
      for (int i = 0; i < count; i++) {
        if (Tamagotchi.verbose) {
          System.out.println("Loading " + prefix + i + ".png");
        }
        target[i] = Image.createImage(prefix + i + ".png");
      }
    } catch (Exception ex) {
      Tamagotchi.logError(ex.toString());
    }
  }
  
  /**
   * Repeated paths share one Image. Verbose logging covers only real loads. The first failure
   * leaves the remaining entries null and is logged.
   */
  private void loadFrames(Image[] target, String[] sources, int frameCount) {
    try {
      for (int i = 0; i < frameCount; i++) {
        // Reuse an already loaded frame when the same path appears again
        boolean found = false;
        for (int j = 0; j < i; j++) {
          if (sources[j].equals(sources[i])) {
            target[i] = target[j];
            found = true;
          }
        }
        if (!found) {
          if (Tamagotchi.verbose) {
            System.out.println("Loading " + sources[i]);
          }
          target[i] = Image.createImage(sources[i]);
        }
      }
    } catch (Exception ex) {
      Tamagotchi.logError(ex.toString());
    }
  }
}
