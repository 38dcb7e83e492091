import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimerTask;

/**
 * Pet stats class, holds PetStats, has a TimerTask to perform update,
 * and method to catchUp if paused.
 */
public final class PetStats extends TimerTask {
  /**
   * After clampStats, happiness, health and dirtiness lie in 0..10000, hunger in -5000..10000, and
   * age in 0..22000.
   */
  public int happiness = 10000;
  public int hunger = 0;
  public int health = 10000;
  public int dirtiness = 0;
  public int age = 0;
  public long startTime;
  public long lastUpdate;
  boolean paused = false;
  boolean stopped = false;
  private Tamagotchi game = null;

  /**
   * Stat constructor for a new pet.
   * 
   * @param game reference to game
   */
  public PetStats(Tamagotchi game) {
    this.game = game;
    lastUpdate = System.currentTimeMillis();
    startTime = lastUpdate;
  }
  
  /**
   * Stats constructor for a saved pet.
   * @param game reference to game
   * @param rs saved PetStats bytes
   */
  public PetStats(Tamagotchi game, byte[] rs) {
    this.game = game;
    
    // Fields must be read in the same order toBytes writes them.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs));
    try {
      happiness = in.readInt();
      hunger = in.readInt();
      health = in.readInt();
      dirtiness = in.readInt();
      startTime = in.readLong();
      lastUpdate = in.readLong();
      paused = in.readBoolean();
      age = in.readInt();
    } catch (Exception e) {
    }
    
    // Both timestamps are shifted forward by the time since the save, so paused time is not
    // counted. For example, lastUpdate 1000 with now 61000 adds 60000.
    if (paused == true) {
      long diff = System.currentTimeMillis() - lastUpdate; // diff in msec
      startTime += diff;
      lastUpdate += diff;
      paused = false;
    }
  }

  // Timer task - update stats
  public final void run() {
    lastUpdate = System.currentTimeMillis();
    updateStats();
    reportState();
    System.gc();
  }
  
  /**
   * One update tick. dirtiness is only clamped here, never changed. Starting from a new pet, one
   * tick gives hunger 15, health 9995, happiness 9970, and age 0, because the rejuvenate step is
   * clamped.
   */
  private void updateStats() {
    if (hunger < 0) {
      health -= 15;
      hunger += 15;
    } else if (hunger > 8000) {
      health -= 30;
      happiness -= 30;
    }
    if (happiness < 3000) {
      health -= 10;
    }
    if (dirtiness > 7000) {
      health -= 30;
      happiness -= 20;
    }

    // Baseline values
    hunger += 15;
    health -= 5;
    happiness -= 30;
    
    // Age rises only while health is below 1000.
    if (health < 1000) {
      age++;
    }

    // Rejuvenate
    if ((hunger < 6000) && (happiness > 5000) && (health > 5000)) {
      age -= 5;
    }
        
    // Clamping comes last, so the stats may pass their limits mid-tick.
    clampStats();
  }
  
  void clampStats() {
    if (hunger > 10000) {
      hunger = 10000;
    }
    if (hunger < -5000) {
      hunger = -5000;
    }
    if (happiness > 10000) {
      happiness = 10000;
    }
    if (happiness < 0) {
      happiness = 0;
    }
    if (dirtiness < 0) {
      dirtiness = 0;
    }
    if (dirtiness > 10000) {
      dirtiness = 10000;
    }
    if (health < 0) {
      health = 0;
    }
    if (health > 10000) {
      health = 10000;
    }
    if (age > 22000) {
      age = 22000;
    }
    if (age < 0) {
      age = 0;
    }
  }

  /**
   * Report the current state and weight to the game.
   */
  public final void reportState() {
    // When stopped, only reporting is suppressed; updates still run.
    if (stopped) {
      return;
    }
    
    // hunger up to 4000 is "fat", 4001..8000 is "med", and above 8000 is "thin".
    String weight = "fat";
    if ( hunger > 8000) {
      weight = "thin";
    } else if (hunger > 4000) {
      weight = "med";
    }
    
    // Checks run in priority order: left, sick, hungry, sad, happy. Reaching age 22000 is final
    // and cancels this task.
    if (age >= 22000) {
      game.setState("left", weight);
      cancel(); // stop this timer task
      return;
    } else if ( health < 5000) {
      game.setState("sick", weight);
    } else if (hunger > 4000) {
      game.setState("hungry", weight);
    } else if (happiness < 3000) {
      game.setState("sad", weight);
    } else {
      game.setState("happy", weight);
    }
  }
  
  /**
   * Run the missed updates to catch up after a pause.
   * @param period interval that the update should be performed
   * @return Time before the next update should be performed.
   */
  public final long catchUp(long period) {
    long firstDelay;
    // If the next update is still due, its remaining delay is returned and no update runs. period
    // must be positive.
    if ((firstDelay = (lastUpdate + period) - System.currentTimeMillis()) > 0) {
      // If time until next update is in the future then use that
      return firstDelay;
    }

    // Otherwise start immediately, and schedule periodically
    long catchUpUpdates = (System.currentTimeMillis() - lastUpdate) / period;
    for (int i = 0; i < catchUpUpdates; i++) {
      // reportState is not called during catch-up.
      updateStats();
    }
    lastUpdate = System.currentTimeMillis();

    // Now have to return the period so schedule will be correct
    return period;
  }
  
  /**
   * The layout is 4 ints, 2 longs, a boolean, then age as an int, 37 bytes in total. It must match
   * the reading constructor.
   */
  public final byte[] toBytes(){
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeInt(happiness);
      out.writeInt(hunger);
      out.writeInt(health);
      out.writeInt(dirtiness);
      out.writeLong(startTime);
      out.writeLong(lastUpdate);
      out.writeBoolean(paused);
      out.writeInt(age);
    } catch (Exception e) {
    }
    return bytes.toByteArray();
  }
}
