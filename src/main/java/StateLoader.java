/*
 * Runs on its own thread to build the pet's status screen for a given state and weight. The left
 * state loads a numbered frame sequence and offers the exit command. Otherwise the weight picks a
 * frame set with its overlay and the actions command: thin uses the happy settings, med the normal
 * ones and fat the fat ones. A hud title chosen by state is added next. The new screen is stored
 * as both pendingScreen and petScreen, with its animation running on animationTimer. Last, the
 * display is either switched to the given screen or refreshed through the game.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class StateLoader extends Thread {
  private String state = "";
  private String weight = "";
  private Tamagotchi game;
  private Image[] frames;
  private Image overlay;
  private Displayable screen;
  /**
   * True makes run end by showing the screen passed in; false leaves the choice to
   * game.refreshDisplay.
   */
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
    if (Tamagotchi.debugMode) {
      System.out.println("Starting ImageLoader ... (State:" + state + " Weight:" + weight + ")");
    }
    
    // State takes priority over weight: a pet that has left gets the numbered sequence whatever
    // its weight. The weight strings match those PetStats.reportState sends: thin above 8000
    // hunger, med above 4000, fat otherwise.
    if (state.equals("left")) {
      frames = new Image[Tamagotchi.aniSettingLeftSteps];
      loadNumberedFrames(
          frames, Tamagotchi.aniSettingSubStatesFolderDirLeft, Tamagotchi.aniSettingLeftSteps);
      game.pendingScreen = new SpriteCanvas(game.display, false);
      // As in ActionLoader, the third argument is an integer quotient, here the status delay
      // divided by the status pause, and the pause is also the timer period.
      game.petAnimation = new FrameAnimation(
          game.pendingScreen,
          frames,
          Tamagotchi.aniSettingStatusDelay / Tamagotchi.aniSettingStatusPause);
      game.pendingScreen.animation = game.petAnimation;
      game.pendingScreen.addCommand(game.exitCommand);
      game.pendingScreen.setCommandListener(game);
      game.animationTimer.schedule(game.petAnimation, 0, Tamagotchi.aniSettingStatusPause);
      game.petScreen = game.pendingScreen;
    } else if (weight.equals("thin")) {
      frames = new Image[Tamagotchi.aniSettingHappySteps];
      loadFrames(frames, Tamagotchi.aniSettingHappy, Tamagotchi.aniSettingHappySteps);
      game.pendingScreen = new SpriteCanvas(game.display, false);
      // A missing overlay image is ignored, leaving the screen without an overlay but otherwise
      // complete.
      try {
        overlay = Image.createImage(Tamagotchi.aniSettingHappyOverlay);
        game.pendingScreen.setOverlay(
            overlay, Tamagotchi.aniSettingHappyW, Tamagotchi.aniSettingHappyH);
      } catch (Exception e) {
      }
      game.petAnimation = new FrameAnimation(
          game.pendingScreen,
          frames,
          Tamagotchi.aniSettingHappyLoops / Tamagotchi.aniSettingHappyDelay);
      // Thin pets pass 20 as the second holdFor argument, where the other weights pass 10.
      game.petAnimation.holdFor(19, 20);
      game.pendingScreen.animation = game.petAnimation;
      game.pendingScreen.addCommand(game.actionsCommand);
      game.pendingScreen.setCommandListener(game);
      game.animationTimer.schedule(game.petAnimation, 0, Tamagotchi.aniSettingHappyDelay);
      game.petScreen = game.pendingScreen;
    } else if (weight.equals("med")) {
      frames = new Image[Tamagotchi.aniSettingNormalSteps];
      loadFrames(frames, Tamagotchi.aniSettingNormal, Tamagotchi.aniSettingNormalSteps);
      game.pendingScreen = new SpriteCanvas(game.display, false);
      try {
        overlay = Image.createImage(Tamagotchi.aniSettingNormalOverlay);
        game.pendingScreen.setOverlay(
            overlay, Tamagotchi.aniSettingNormalW, Tamagotchi.aniSettingNormalH);
      } catch (Exception e) {
      }
      game.petAnimation = new FrameAnimation(
          game.pendingScreen,
          frames,
          Tamagotchi.aniSettingNormalLoops / Tamagotchi.aniSettingNormalDelay);
      game.petAnimation.holdFor(19, 10);
      game.pendingScreen.animation = game.petAnimation;
      game.pendingScreen.addCommand(game.actionsCommand);
      game.pendingScreen.setCommandListener(game);
      game.animationTimer.schedule(game.petAnimation, 0, Tamagotchi.aniSettingNormalDelay);
      game.petScreen = game.pendingScreen;
    } else if (weight.equals("fat")) {
      frames = new Image[Tamagotchi.aniSettingFatSteps];
      loadFrames(frames, Tamagotchi.aniSettingFat, Tamagotchi.aniSettingFatSteps);
      game.pendingScreen = new SpriteCanvas(game.display, false);
      try {
        overlay = Image.createImage(Tamagotchi.aniSettingFatOverlay);
        game.pendingScreen.setOverlay(
            overlay, Tamagotchi.aniSettingFatW, Tamagotchi.aniSettingFatH);
      } catch (Exception e) {
      }
      game.petAnimation = new FrameAnimation(
          game.pendingScreen,
          frames,
          Tamagotchi.aniSettingFatLoops / Tamagotchi.aniSettingFatDelay);
      game.petAnimation.holdFor(19, 10);
      game.pendingScreen.animation = game.petAnimation;
      game.pendingScreen.addCommand(game.actionsCommand);
      game.pendingScreen.setCommandListener(game);
      // Start immediately, wait for interval
      game.animationTimer.schedule(game.petAnimation, 0, Tamagotchi.aniSettingFatDelay);
      game.petScreen = game.pendingScreen;
    }
    // The hud depends only on state. Any state other than hungry, sad, sick or left gets the happy
    // title.
    if (state.equals("hungry")) {
      // If no branch above matched, this applies the title to whatever pendingScreen held before;
      // a null pendingScreen throws inside the try and is silently skipped.
      try {
        overlay = Image.createImage(Tamagotchi.titleHungry);
        game.pendingScreen.setHud(overlay, Tamagotchi.titleHungryX, Tamagotchi.titleHungryY);
      } catch (Exception e) {
      }
    } else if (state.equals("sad")) {
      try {
        overlay = Image.createImage(Tamagotchi.titleSad);
        game.pendingScreen.setHud(overlay, Tamagotchi.titleSadX, Tamagotchi.titleSadY);
      } catch (Exception e) {
      }
    } else if (state.equals("sick")) {
      try {
        overlay = Image.createImage(Tamagotchi.titleSick);
        game.pendingScreen.setHud(overlay, Tamagotchi.titleSickX, Tamagotchi.titleSickY);
      } catch (Exception e) {
      }
    } else if (!state.equals("left")) {
      try {
        overlay = Image.createImage(Tamagotchi.titleHappy);
        game.pendingScreen.setHud(overlay, Tamagotchi.titleHappyX, Tamagotchi.titleHappyY);
      } catch (Exception e) {
      }
    }
    
    // The screen shown is the one given to the constructor, which need not be the pendingScreen
    // just built.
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
   * Loads count images named prefix plus index plus .png; with a prefix dir/ and a count of 3 that
   * is dir/0.png, dir/1.png and dir/2.png. A failed load is logged and stops the loop, so later
   * slots stay null.
   */
  private void loadNumberedFrames(Image[] target, String prefix, int count) {
    try {
      for (int i = 0; i < count; i++) {
        if (Tamagotchi.debugMode) {
          System.out.println("Loading " + prefix + i + ".png");
        }
        target[i] = Image.createImage(prefix + i + ".png");
      }
    } catch (Exception ex) {
      Tamagotchi.logError(ex.toString());
    }
  }
  
  /**
   * Uses the same duplicate-path reuse as ActionLoader.loadFrames: each distinct path is loaded
   * once, and a failure is logged and leaves the remaining slots null.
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
          if (Tamagotchi.debugMode) {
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
