/**
 * Delay screen switch, show animation for some period of time and resume the pet.
 */
public final class DelayedScreenSwitch extends Thread
{
	private Tamagotchi owner;
	private SpriteCanvas screen;
	private int delay;
	
	/**
	 * Constructs a DelayedScreenSwitch instance.
	 * </p>
	 * 
	 * @param owner the MIDlet which owns this DelayedScreenSwitch instance
	 * @param screen the screen to show
	 * @param delay how long the screen is shown, in milliseconds
	 */
	public DelayedScreenSwitch(Tamagotchi owner, SpriteCanvas screen, int delay)
	{
		this.owner = owner;
		this.screen = screen;
		this.delay = delay;
	}
	
	/**
	 * Runs the DelayedScreenSwitch's thread.
	 * First displays the screen for the specified delay
	 * and then resumes operations
	 * </p>
	 */
	public final void run()
	{
		try
		{
			this.owner.showScreen(this.screen);
			// Delay is in milliseconds.
			this.sleep(this.delay);
			// If the sleep is interrupted this line is skipped and the pet stays stopped.
			this.owner.resumePet();
		}
		catch (Exception e)
		{
		}			
	}
}
