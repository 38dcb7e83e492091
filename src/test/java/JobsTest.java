/*
 * Drives the Tamagotchi MIDlet end to end through MicroEmulator's headless launcher, with one test
 * per job and then tests of the rules behind those jobs. Each test calls start, which launches a
 * fresh MIDlet and can plant a saved record. The test then steers the game by calling
 * commandAction directly and polls the display with waitFor, because screens change on other
 * threads. Private fields of the game and pet are read by reflection through get, and the hidden
 * command list of a Displayable through commands. Saved records are edited by byte offset: hunger
 * is an int at 4, start and last update are longs at 16 and 24, the pause flag is at 32 and age is
 * an int at 33.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of JOBS.md, each through the MIDlet as MicroEmulator starts it (headless, RMS in memory,
 * new for each start), then the rules those jobs rest on.
 */
public class JobsTest {
  /**
   * One tick of pet time in milliseconds. Shifting a record back by 5 * TICK + TICK / 2 makes
   * exactly five ticks due, with half a tick left over.
   */
  private static final long TICK = 120000;
  /**
   * Shared by all tests and threads. A Vector is used so that any dying thread can add to it
   * safely, and quit empties it after each test.
   */
  private static final Vector<Throwable> died = new Vector<Throwable>();
  private Tamagotchi game;

  static {
    // Installed once, when the class loads, so that errors on emulator and timer threads reach
    // quit instead of only being printed.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> died.add(error));
  }

  // ---- one test a job ----

  @Test
  public void job1StartShowsTheSplashWithContinue() throws Exception {
    start(null);
    SplashCanvas splash = (SplashCanvas) game.display.getCurrent();
    assertNotNull(splash.image);
    assertArrayEquals(new String[] {"Continue"}, labels(splash));
  }

  @Test
  public void job2ContinueWritesANewPetAndShowsItsScreen() throws Exception {
    start(null);
    toPetScreen();
    RecordStore store = RecordStore.openRecordStore("tamagotchi", false);
    assertEquals(1, store.getNumRecords());
    // 37 bytes is the layout that the offsets used in the later tests assume.
    assertEquals(37, store.getRecord(1).length);
    // A new pet has full happiness and health and zero hunger, and hunger of 4000 or less reads as
    // fat.
    assertEquals("happy", get(game, "currentState"));
    assertEquals("fat", get(game, "currentSubState"));
    assertArrayEquals(new String[] {"Actions"}, labels(game.petScreen));
    assertEquals(4, game.petAnimation.frames.length);
    assertEquals(12, get(game.petAnimation, "holdLimit")); // 3000 ms of 250 ms frames
  }

  @Test
  public void aRecordThatCannotBeReadGivesANewPet() throws Exception {
    // An empty record cannot be read, so the game falls back to a new pet with default stats.
    start(new byte[0]);
    toPetScreen();
    assertStats(pet(), 10000, 0, 10000, 0, 0);
  }

  @Test
  public void job3ATickChangesTheStateAndRebuildsThePetScreen() throws Exception {
    // One tick adds 15 hunger, so 3990 becomes 4005. That is past the 4000 limit for happy, and it
    // falls in the 4001 to 8000 band that reads as med.
    start(record(10000, 3990, 10000, 0, 0));
    toPetScreen();
    SpriteCanvas before = game.petScreen;
    tick();
    assertEquals("hungry", get(game, "currentState"));
    assertEquals("med", get(game, "currentSubState"));
    // The rebuild happens on another thread, so the test polls for it. Comparing against before
    // proves that a new canvas replaced the old one.
    waitFor(() -> game.display.getCurrent() == game.petScreen && game.petScreen != before);
  }

  @Test
  public void job4ActionsOpensOptionsAndBackReturns() throws Exception {
    start(null);
    toPetScreen();
    List options = toOptions();
    assertEquals("Options", options.getTitle());
    assertArrayEquals(new String[] {" 1. Actions", " 2. Status", " 3. Help", " 4. Sleep & Exit",
        " 5. Exit"}, strings(options));
    back(options);
    waitFor(() -> game.display.getCurrent() == game.petScreen);
  }

  @Test
  public void job5CareActionsChangeTheStatsAndAnimate() throws Exception {
    start(record(5000, 3000, 5000, 3000, 100));
    toPetScreen();
    PetStats pet = pet();
    act(0); // Fatten
    // Fatten takes 2200 from hunger and adds 400 dirt: 3000 - 2200 = 800 and 3000 + 400 = 3400.
    assertStats(pet, 5000, 800, 5000, 3400, 100);
    SpriteCanvas fatten = game.feedScreen;
    act(0); // the same again reuses its screen
    assertSame(fatten, game.feedScreen);
    // Hunger may go below zero, 800 - 2200 = -1400, which is still above the -5000 floor that
    // clampStats keeps.
    assertStats(pet, 5000, -1400, 5000, 3800, 100);
    act(1); // Dance drops Fatten's screen
    assertNull(game.feedScreen);
    // Dance adds 2000 happiness, 500 hunger, 1000 health and 200 dirt.
    assertStats(pet, 7000, -900, 6000, 4000, 100);
    act(2); // Medication
    // Medication adds 3000 health and takes 50 from age.
    assertStats(pet, 7000, -900, 9000, 4000, 50);
    act(3); // Wash
    // Wash takes 1000 from dirt.
    assertStats(pet, 7000, -900, 9000, 3000, 50);
    // an action whose first frame fails to load plays blank and returns
    String first = Tamagotchi.aniSettingPlay[0];
    // The array is static and shared, so it is restored in finally to keep a failing act from
    // breaking later tests.
    Tamagotchi.aniSettingPlay[0] = "/missing.png";
    try {
      act(1);
    } finally {
      Tamagotchi.aniSettingPlay[0] = first;
    }
    // Painting by hand with the blank frame must not throw.
    game.playScreen.paint(Image.createImage(10, 10).getGraphics());
  }

  @Test
  public void job6StatusDrawsBarsAndAge() throws Exception {
    byte[] saved = record(10000, 0, 10000, 5000, 0);
    // Moves the start time 90061000 ms before the last update, which is 1 day, 1 hour, 1 minute
    // and 1 second, so the status screen has a non-zero age to write.
    ByteBuffer.wrap(saved).putLong(16, ByteBuffer.wrap(saved).getLong(24) - 90061000);
    start(saved);
    toPetScreen();
    List options = toOptions();
    select(options, 1);
    waitFor(() -> game.display.getCurrent() instanceof SpriteCanvas);
    SpriteCanvas status = (SpriteCanvas) game.display.getCurrent();
    assertArrayEquals(new String[] {"Back"}, labels(status));
    // painted as the phone paints it: the dirt bar is 50 pixels at y 57
    Image shot = Image.createImage(status.getWidth(), status.getHeight());
    status.paint(shot.getGraphics());
    int x = status.animation.x;
    int y = status.animation.y;
    // Row y + 58 lies inside the bar. Columns x to x + 49 are red and x + 50 is white, which pins
    // the bar's length at exactly 50.
    assertEquals(0xFF0000, pixel(shot, x, y + 58));
    assertEquals(0xFF0000, pixel(shot, x + 49, y + 58));
    assertEquals(0xFFFFFF, pixel(shot, x + 50, y + 58));
    assertEquals(0xFFFFFF, pixel(shot, x, y + 10)); // no happiness lost
    boolean text = false;
    // Scans the text row for any black pixel. pixel drops alpha, so black reads as 0.
    for (int i = x + 23; i < x + 110; i++) {
      text |= pixel(shot, i, y + 84) == 0;
    }
    assertTrue("the age is written", text);
    back(status);
    waitFor(() -> game.display.getCurrent() == options);
  }

  @Test
  public void job7HelpShowsFourPagesAndBackGoesUp() throws Exception {
    start(null);
    toPetScreen();
    List options = toOptions();
    select(options, 2);
    // The Help topics screen is also a List, so the condition excludes options itself.
    waitFor(() -> game.display.getCurrent() instanceof List && game.display.getCurrent() != options);
    List topics = (List) game.display.getCurrent();
    assertEquals("Help Topics", topics.getTitle());
    String[] titles = {"About Your Pet", "Caring For Your Pet", "Other Options", "About"};
    for (int i = 0; i < 4; i++) {
      select(topics, i);
      waitFor(() -> game.display.getCurrent() instanceof Form);
      Form page = (Form) game.display.getCurrent();
      assertEquals(titles[i], page.getTitle());
      back(page);
      waitFor(() -> game.display.getCurrent() == topics);
    }
    back(topics);
    waitFor(() -> game.display.getCurrent() == options);
  }

  @Test
  public void job8SleepAndExitDoesNotCountTheTimeAsleep() throws Exception {
    start(null);
    toPetScreen();
    select(toOptions(), 3);
    byte[] saved = saved();
    assertEquals(1, saved[32]); // paused
    // The span lived so far. shift moves both ends of it, so the span survives the shift
    // unchanged.
    long lived = ByteBuffer.wrap(saved).getLong(24) - ByteBuffer.wrap(saved).getLong(16);
    shift(saved, 5 * TICK + TICK / 2);
    start(saved);
    toPetScreen();
    PetStats pet = pet();
    assertFalse(pet.paused);
    // A paused record keeps its lived span on loading and runs none of the 5.5 ticks it missed, so
    // the stats stay those of a new pet.
    assertEquals(lived, pet.lastUpdate - pet.startTime);
    assertStats(pet, 10000, 0, 10000, 0, 0);
  }

  @Test
  public void job9ExitSavesAndTheMissedTicksAreCaughtUp() throws Exception {
    start(null);
    toPetScreen();
    select(toOptions(), 4);
    byte[] saved = saved();
    assertEquals(0, saved[32]);
    shift(saved, 5 * TICK + TICK / 2);
    start(saved);
    toPetScreen();
    // Five ticks from a new pet, each taking 30 happiness, adding 15 hunger and taking 5 health.
    // The leftover half tick is not run, and age stays clamped at 0.
    assertStats(pet(), 10000 - 5 * 30, 5 * 15, 10000 - 5 * 5, 0, 0);
  }

  @Test
  public void job10ResumeShowsThePetScreen() throws Exception {
    start(null);
    toPetScreen();
    toOptions();
    // Pausing and then starting, as the emulator does on resume, brings back the pet screen even
    // though Options was showing.
    MIDletBridge.getMIDletAccess(game).pauseApp();
    MIDletBridge.getMIDletAccess(game).startApp();
    waitFor(() -> game.display.getCurrent() == game.petScreen);
  }

  // ---- the rules the jobs rest on ----

  @Test
  public void anyKeyOnTheSplashContinues() throws Exception {
    start(null);
    // a second key before the splash is gone is ignored
    MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyPressed('5');
    MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyPressed('5');
    waitFor(() -> game.petScreen != null && game.display.getCurrent() == game.petScreen);
  }

  @Test
  public void stateAndWeightFollowTheStatsInPriorityOrder() throws Exception {
    start(null);
    toPetScreen();
    PetStats pet = pet();
    // Hunger 4000 is the last value read as fat. At 4001 the pet turns hungry and med, and from
    // 8001 it is thin.
    assertState(pet, 10000, 4000, 10000, "happy", "fat");
    assertState(pet, 10000, 4001, 10000, "hungry", "med");
    assertState(pet, 10000, 8000, 10000, "hungry", "med");
    assertState(pet, 10000, 8001, 10000, "hungry", "thin");
    // Health 4999 reports sick even though the happiness and hunger here would also call for sad
    // and hungry, so sick takes priority.
    assertState(pet, 2999, 8001, 4999, "sick", "thin");
    // Happiness 2999 is sad, while 3000 is happy again.
    assertState(pet, 2999, 4000, 5000, "sad", "fat");
    assertState(pet, 3000, 4000, 5000, "happy", "fat");
    // while an action runs (stopped) nothing is reported
    pet.stopped = true;
    // Still the state reported for the previous stats, because a stopped pet does not report.
    assertState(pet, 10000, 9000, 10000, "happy", "fat");
  }

  @Test
  public void atAge22000ThePetLeavesAndExitSavesIt() throws Exception {
    // Age 21999 with zero health reads as sick. Health below 1000 makes the next tick age the pet
    // by one, which brings it to 22000.
    start(record(10000, 0, 0, 0, 21999));
    toPetScreen();
    assertEquals("sick", get(game, "currentState"));
    tick();
    assertEquals("left", get(game, "currentState"));
    waitFor(() -> game.display.getCurrent() == game.petScreen);
    assertArrayEquals(new String[] {"Exit"}, labels(game.petScreen));
    // TimerTask.cancel returns false when the task has no runs left pending.
    assertFalse("no more ticks", pet().cancel());
    game.commandAction(game.exitCommand, game.petScreen);
    // Age is stored at offset 33.
    assertEquals(22000, ByteBuffer.wrap(saved()).getInt(33));
  }

  @Test
  public void theEmulatorEndingTheMidletSavesThePet() throws Exception {
    start(null);
    toPetScreen();
    pet().hunger = 1234;
    MIDletBridge.getMIDletAccess(game).destroyApp(true);
    // Hunger is stored at offset 4.
    assertEquals(1234, ByteBuffer.wrap(saved()).getInt(4));
  }

  // ---- helpers ----

  /** A replaced timer that is not stopped dies on its released frames within a frame's time. */
  @After
  public void quit() throws Exception {
    // Gives a replaced timer time to reach a released frame, so that any error it raises lands in
    // died before the check.
    Thread.sleep(300);
    // Some tests have already ended the MIDlet, so it is only destroyed while it is still the
    // current one.
    if (game != null && MIDletBridge.getCurrentMIDlet() == game) {
      MIDletBridge.getMIDletAccess(game).destroyApp(true);
    }
    // Read before clearing, so the failure message shows the errors and the next test starts with
    // an empty list.
    String dead = died.toString();
    died.clear();
    assertEquals("no thread died", "[]", dead);
  }

  /** Starts the MIDlet; a record given is stored as the saved pet before Continue. */
  private void start(byte[] saved) throws Exception {
    // Every start gets a new in-memory store, so a record is carried from one start to the next
    // only as the bytes the test passes in.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Tamagotchi"});
    game = (Tamagotchi) MIDletBridge.getCurrentMIDlet();
    waitFor(() -> game.display.getCurrent() instanceof SplashCanvas);
    // The record is added after the splash appears but before Continue, which is when the game
    // reads it.
    if (saved != null) {
      RecordStore.openRecordStore("tamagotchi", true).addRecord(saved, 0, saved.length);
    }
  }

  private void toPetScreen() throws Exception {
    Displayable splash = game.display.getCurrent();
    game.commandAction(command(splash, "Continue"), splash);
    // The null check stops a null current screen from matching a petScreen that has not been built
    // yet.
    waitFor(() -> game.petScreen != null && game.display.getCurrent() == game.petScreen);
  }

  private List toOptions() throws Exception {
    game.commandAction(game.actionsCommand, game.petScreen);
    waitFor(() -> game.display.getCurrent() instanceof List);
    return (List) game.display.getCurrent();
  }

  /** Options > Actions > item, then waits for the animation and the pet screen after it. */
  private void act(int item) throws Exception {
    select(toOptions(), 0);
    waitFor(() -> "Actions".equals(game.display.getCurrent().getTitle()));
    select((List) game.display.getCurrent(), item);
    // First waits for the action's animation canvas, then for the return to the pet screen.
    waitFor(() -> game.display.getCurrent() != game.petScreen
        && game.display.getCurrent() instanceof SpriteCanvas);
    waitFor(() -> game.display.getCurrent() == game.petScreen);
  }

  /** One tick of the pet's own timer task, then the state loader it started is awaited. */
  private void tick() throws Exception {
    // Runs the tick on the test thread instead of waiting for the timer, then joins the loader
    // thread so that the state fields are settled.
    pet().run();
    ((Thread) get(game, "stateChanger")).join();
  }

  private void assertState(PetStats pet, int happiness, int hunger, int health, String state,
      String weight) throws Exception {
    pet.happiness = happiness;
    pet.hunger = hunger;
    pet.health = health;
    pet.reportState();
    ((Thread) get(game, "stateChanger")).join();
    assertEquals(state, get(game, "currentState"));
    assertEquals(weight, get(game, "currentSubState"));
  }

  private void select(List list, int index) {
    // Selects the item and then fires SELECT_COMMAND, as an implicit List does on a key press.
    list.setSelectedIndex(index, true);
    game.commandAction(List.SELECT_COMMAND, list);
  }

  private void back(Displayable screen) throws Exception {
    game.commandAction(command(screen, "Back"), screen);
  }

  private PetStats pet() throws Exception {
    return (PetStats) get(game, "pet");
  }

  private static byte[] record(int happiness, int hunger, int health, int dirtiness, int age) {
    // Builds the record with PetStats.toBytes, so the layout always matches what the game reads.
    return PetStatsTest.pet(happiness, hunger, health, dirtiness, age).toBytes();
  }

  private static byte[] saved() throws Exception {
    return RecordStore.openRecordStore("tamagotchi", false).getRecord(1);
  }

  /** Moves a saved record's start and last update back, as if it had been saved that long ago. */
  private static void shift(byte[] saved, long ago) {
    ByteBuffer data = ByteBuffer.wrap(saved);
    // putLong returns the same buffer, so the two writes chain.
    data.putLong(16, data.getLong(16) - ago).putLong(24, data.getLong(24) - ago);
  }

  private static void assertStats(PetStats pet, int happiness, int hunger, int health,
      int dirtiness, int age) {
    assertArrayEquals(new int[] {happiness, hunger, health, dirtiness, age},
        PetStatsTest.stats(pet));
  }

  private static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // getRGB yields ARGB values. Masking drops the alpha so that comparisons use plain 0xRRGGBB.
    return rgb[0] & 0xFFFFFF;
  }

  private static String[] strings(List list) {
    String[] items = new String[list.size()];
    for (int i = 0; i < items.length; i++) {
      items[i] = list.getString(i);
    }
    return items;
  }

  private static Vector<?> commands(Displayable screen) throws Exception {
    // getCommands is looked up on Displayable itself and made accessible, so it works for every
    // screen subclass.
    Method method = Displayable.class.getDeclaredMethod("getCommands");
    method.setAccessible(true);
    return (Vector<?>) method.invoke(screen);
  }

  private static String[] labels(Displayable screen) throws Exception {
    Vector<?> commands = commands(screen);
    String[] labels = new String[commands.size()];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = ((Command) commands.get(i)).getLabel();
    }
    return labels;
  }

  private static Command command(Displayable screen, String label) throws Exception {
    for (Object command : commands(screen)) {
      if (((Command) command).getLabel().equals(label)) {
        return (Command) command;
      }
    }
    // fail throws, and the return only satisfies the compiler.
    fail("no command " + label);
    return null;
  }

  private static Object get(Object owner, String name) throws Exception {
    // getDeclaredField searches only the runtime class, so the field must be declared on that
    // class and not on a superclass.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls at most 1000 times at 10 ms intervals, about 10 seconds. The check after the loop
    // makes the final state decide the outcome.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }
}
