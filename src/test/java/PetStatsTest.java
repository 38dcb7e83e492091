import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules of PetStats that the jobs rest on, without the emulator. */
public class PetStatsTest {

  /** Happiness, hunger, health, dirtiness, age after one tick from the given stats. */
  private static int[] tick(int happiness, int hunger, int health, int dirtiness, int age) {
    PetStats pet = pet(happiness, hunger, health, dirtiness, age);
    pet.stopped = true; // no game to report to
    pet.run();
    return stats(pet);
  }

  static PetStats pet(int happiness, int hunger, int health, int dirtiness, int age) {
    PetStats pet = new PetStats(null);
    pet.happiness = happiness;
    pet.hunger = hunger;
    pet.health = health;
    pet.dirtiness = dirtiness;
    pet.age = age;
    return pet;
  }

  static int[] stats(PetStats pet) {
    return new int[] {pet.happiness, pet.hunger, pet.health, pet.dirtiness, pet.age};
  }

  @Test
  public void aTickAppliesEachRule() {
    // baseline, and rejuvenating is clamped at age 0
    assertArrayEquals(new int[] {9970, 15, 9995, 0, 0}, tick(10000, 0, 10000, 0, 0));
    // rejuvenating while well fed, happy and healthy
    assertArrayEquals(new int[] {9970, 15, 9995, 0, 95}, tick(10000, 0, 10000, 0, 100));
    // overfed: hunger is digested into health
    assertArrayEquals(new int[] {9970, -70, 9980, 0, 0}, tick(10000, -100, 10000, 0, 0));
    // starving
    assertArrayEquals(new int[] {9940, 9015, 9965, 0, 100}, tick(10000, 9000, 10000, 0, 100));
    // unhappy
    assertArrayEquals(new int[] {1970, 15, 9985, 0, 100}, tick(2000, 0, 10000, 0, 100));
    // dirty; dirt itself does not change
    assertArrayEquals(new int[] {9950, 15, 9965, 8000, 95}, tick(10000, 0, 10000, 8000, 100));
    // ageing only while health is below 1000
    assertArrayEquals(new int[] {9970, 15, 495, 0, 101}, tick(10000, 0, 500, 0, 100));
  }

  @Test
  public void clampingKeepsEveryStatInItsRange() {
    PetStats pet = pet(10001, 10001, 10001, 10001, 22001);
    pet.clampStats();
    assertArrayEquals(new int[] {10000, 10000, 10000, 10000, 22000}, stats(pet));
    pet = pet(-1, -5001, -1, -1, -1);
    pet.clampStats();
    assertArrayEquals(new int[] {0, -5000, 0, 0, 0}, stats(pet));
  }

  @Test
  public void theSavedRecordReadsBackFieldByField() {
    PetStats saved = pet(1, 2, 3, 4, 5);
    saved.startTime = 6;
    saved.lastUpdate = System.currentTimeMillis();
    byte[] record = saved.toBytes();
    assertEquals(37, record.length);
    PetStats read = new PetStats(null, record);
    assertArrayEquals(stats(saved), stats(read));
    assertEquals(6, read.startTime);
    assertEquals(saved.lastUpdate, read.lastUpdate);
  }

  @Test
  public void catchUpBeforeTheNextTickIsDueRunsNoTick() {
    PetStats pet = pet(10000, 0, 10000, 0, 0);
    pet.lastUpdate = System.currentTimeMillis() - 20000;
    long delay = pet.catchUp(120000);
    assertEquals(100000, delay, 1000);
    assertArrayEquals(new int[] {10000, 0, 10000, 0, 0}, stats(pet));
  }
}
