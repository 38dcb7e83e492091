/*
 * Runs on its own thread to prepare one of four care animations chosen by the action string. It
 * loads that action's frames, builds a SpriteCanvas and a FrameAnimation, and stores both in the
 * game's fields for that action. It then schedules the animation on actionTimer and passes the
 * screen to showTransition. Any other action string builds nothing.
 */
import javax.microedition.lcdui.Image;

public final class ActionLoader extends Thread {
  private String action = "";
  private Image[] frames;
  private Tamagotchi game;

  public ActionLoader(String action, Tamagotchi game) {
    this.game = game;
    this.action = action;
  }

  public final void run() {
    if (action.equals("play")) {
      frames = new Image[Tamagotchi.aniSettingPlaySteps];
      loadFrames(frames, Tamagotchi.aniSettingPlay, Tamagotchi.aniSettingPlaySteps);
      game.playScreen = new SpriteCanvas(game.display, true);
      // The third argument is loops divided by delay, using integer division. The same delay is
      // the timer rate used below.
      game.playAnimation = new FrameAnimation(
          game.playScreen,
          frames,
          Tamagotchi.aniSettingPlayLoops / Tamagotchi.aniSettingPlayDelay);
      // The animation was given the screen, and the screen now gets the animation, which its paint
      // and showNotify use; passing reset as true makes every showing restart at frame zero.
      game.playScreen.animation = game.playAnimation;
      // A delay of 0 starts the task at once, and it then repeats every delay milliseconds.
      game.actionTimer.schedule(game.playAnimation, 0, Tamagotchi.aniSettingPlayDelay);
      game.showTransition(game.playScreen);
    } else if (action.equals("feed")) {
      frames = new Image[Tamagotchi.aniSettingFeedSteps];
      loadFrames(frames, Tamagotchi.aniSettingFeed, Tamagotchi.aniSettingFeedSteps);
      game.feedScreen = new SpriteCanvas(game.display, true);
      game.feedAnimation = new FrameAnimation(
          game.feedScreen,
          frames,
          Tamagotchi.aniSettingFeedLoops / Tamagotchi.aniSettingFeedDelay);
      game.feedScreen.animation = game.feedAnimation;
      game.actionTimer.schedule(game.feedAnimation, 0, Tamagotchi.aniSettingFeedDelay);
      game.showTransition(game.feedScreen);
    } else if (action.equals("medic")) {
      frames = new Image[Tamagotchi.aniSettingMedicateSteps];
      loadFrames(frames, Tamagotchi.aniSettingMedicate, Tamagotchi.aniSettingMedicateSteps);
      game.medicationScreen = new SpriteCanvas(game.display, true);
      game.medicationAnimation = new FrameAnimation(
          game.medicationScreen,
          frames,
          Tamagotchi.aniSettingMedicateLoops / Tamagotchi.aniSettingMedicateDelay);
      game.medicationScreen.animation = game.medicationAnimation;
      game.actionTimer.schedule(game.medicationAnimation, 0, Tamagotchi.aniSettingMedicateDelay);
      game.showTransition(game.medicationScreen);
    } else if (action.equals("wash")) {
      frames = new Image[Tamagotchi.aniSettingWashSteps];
      loadFrames(frames, Tamagotchi.aniSettingWash, Tamagotchi.aniSettingWashSteps);
      game.washScreen = new SpriteCanvas(game.display, true);
      game.washAnimation = new FrameAnimation(
          game.washScreen,
          frames,
          Tamagotchi.aniSettingWashLoops / Tamagotchi.aniSettingWashDelay);
      game.washScreen.animation = game.washAnimation;
      game.actionTimer.schedule(game.washAnimation, 0, Tamagotchi.aniSettingWashDelay);
      game.showTransition(game.washScreen);
    }
    
    // Releases this thread's hold on the array, then asks the VM to collect what loading left
    // behind.
    frames = null;
    System.gc();
  }
  
  /**
   * Fills target from the first frameCount paths in sources. A failed load is logged and ends the
   * loop, leaving that slot and all later ones null.
   */
  private void loadFrames(Image[] target, String[] sources, int frameCount) {
    try {
      for (int i = 0; i < frameCount; i++) {
        // Reuse an already loaded frame when the same path appears again
        boolean found = false;
        // Example: paths a, b, a give two loads, with slot 2 sharing slot 0's image. Scanning on
        // past a match does no harm because every earlier copy of a path holds the same image.
        for (int j = 0; j < i; j++) {
          if (sources[j].equals(sources[i])) {
            target[i] = target[j];
            found = true;
          }
        }
        if (!found) {
          target[i] = Image.createImage(sources[i]);
        }
      }
    } catch (Exception ex) {
      Tamagotchi.logError(ex.toString());
    }
  }
}
