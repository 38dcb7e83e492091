import java.util.Timer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet class for the Tamagotchi J2ME application. Contains the controller logic to manage the animation states and user interaction.
 */
public class Tamagotchi extends MIDlet implements Runnable, CommandListener
{
	//define animation settings here
	
	//animation states set to cycle through frames
	//state animation (initial set)
	public static String aniSettingHappy [] = { "/hap/0.png", "/hap/1.png", "/hap/2.png", "/hap/1.png" };
	public static String aniSettingHappyOverlay = "/hap/thin.png";
	public static int aniSettingHappyW=19; // animation frame width
	public static int aniSettingHappyH=52; // animation frame height
	public static int aniSettingHappySteps=aniSettingHappy.length; // animation frames count
	/**
	 * Loops and Delay are in milliseconds like the other timings here; 3000 and 250 keep the same
	 * ratio for all three states.
	 */
	public static int aniSettingHappyLoops=3000; // loop timing
	public static int aniSettingHappyDelay=250; // delay between frames
	
	//state animation (initial set)
	public static String aniSettingNormal [] = { "/hap/0.png", "/hap/1.png", "/hap/2.png", "/hap/1.png" };
	public static String aniSettingNormalOverlay = "/hap/med.png";
	public static int aniSettingNormalW=19; // animation frame width
	public static int aniSettingNormalH=52; // animation frame height
	public static int aniSettingNormalSteps=aniSettingNormal.length; // animation frames count
	public static int aniSettingNormalLoops=3000; // loop timing
	public static int aniSettingNormalDelay=250; // delay between frames
	
	//state animation (initial set)
	public static String aniSettingFat [] = { "/hap/0.png", "/hap/1.png", "/hap/2.png", "/hap/1.png" };
	public static String aniSettingFatOverlay = "/hap/fat.png";
	public static int aniSettingFatW=19; // animation frame width
	public static int aniSettingFatH=52; // animation frame height
	public static int aniSettingFatSteps=aniSettingFat.length; // animation frames count
	public static int aniSettingFatLoops=3000; // loop timing
	public static int aniSettingFatDelay=250; // delay between frames
	
	//image titles
	public static String titleHappy = "/titles/happy.png";
	public static String titleSad = "/titles/sad.png";
	public static String titleHungry = "/titles/hungry.png";
	public static String titleSick = "/titles/sick.png";
	public static int titleHappyX = 15;
	public static int titleSadX = 15;
	public static int titleHungryX = 15;
	public static int titleSickX = 15;
	public static int titleHappyY = 1;
	public static int titleSadY = 1;
	public static int titleHungryY = 1;
	public static int titleSickY = 1;
	
        //action animation (runs on each hit)
	public static String aniSettingPlay[] = { "/a/play/0.png", "/a/play/1.png", "/a/play/2.png","/a/play/2.png", "/a/play/1.png", };
	public static int aniSettingPlaySteps=aniSettingPlay.length; // animation frames count
	public static int aniSettingPlayLoops=150; // loop timing
	public static int aniSettingPlayDelay=150; // delay between frames

    //action animation (runs on each hit)
	public static String aniSettingMedicate[] = { "/a/med/0.png", "/a/med/1.png", "/a/med/2.png","/a/med/3.png" };
	public static int aniSettingMedicateSteps=aniSettingMedicate.length; // animation frames count
	public static int aniSettingMedicateLoops=150; // loop time
	public static int aniSettingMedicateDelay=150; // delay
        
    //action animation (runs on each hit)
	public static String aniSettingFeed[] = { "/a/feed/0.png", "/a/feed/1.png", "/a/feed/2.png","/a/feed/1.png" };
	public static int aniSettingFeedSteps=aniSettingFeed.length; // animation frames count
	public static int aniSettingFeedLoops=250; // loop time
	public static int aniSettingFeedDelay=250; // delay
        
    //action animation (runs on each hit)
	public static String aniSettingWash[] = { "/a/wash/0.png", "/a/wash/1.png", "/a/wash/2.png" };
	public static int aniSettingWashSteps=aniSettingWash.length; // animation frames count
	public static int aniSettingWashLoops=250; // loop time
	public static int aniSettingWashDelay=250; // delay

	//sub states folder (detects sub folder for subState)
	public static String aniSettingSubStatesFolderDirLeft = "/left/";
	
	//left state animation frames count
	public static int aniSettingLeftSteps=1;
	
	//status animation speed settings
	public static int aniSettingStatusDelay=3000;
	public static int aniSettingStatusPause=250;
    
	//MAIN VARIABLES/////////////////////////////////////////////////	
	
	//main pet internal clock tick in milliseconds
	private static int tickPeriod = 120000;
			
	//set delay between animations when cached on action buttons are invoked 
 	private static int menuStatusPause = 2000;     
	
	// Strings for Menu Item
	private static final String actionFeed = " Fatten";
	private static final String actionPlay = " Dance";
        private static final String actionMedicate = " Medication";
	private static final String actionWash = " Wash";
	
	// strings for help and about text
	private static final String helpAboutTamagotchi =
		"Gobbles is your own virtual turkey that you have to look after. "
		+ "Make sure he has a balanced lifestyle and he will live for a long time, you will need "
		+ "to check back on him regularly to make sure he is well.\n\n"
		+ "To view his status select the Status option from the Options menu. "
		+ "The status page shows you how he is feeling, and you can perform various "
		+ "actions that affect his status.";

	private static final String helpCaringText =
		"To look after the pet you can use a number of actions. You access these "
		+ "through the Options > Actions menu:\n\n"
		+ "Fatten - Fattens up your turkey, but also makes it dirty\n\n"
		+ "Dance - Makes your turkey happier, but also makes it thinner and more dirty\n\n"
		+ "Medication - Makes your turkey healthier\n\n"
		+ "Wash - Cleans your pet\n\n"
		+ "If you don't look after your pet it will become unhappy and unhealthy, "	
		+ "you can see the effect you are having on it on the status page."
		+ "If you neglect your pet for too long he will get weak and leave you.";

	private static final String helpOtherOptions =
		"Other options that are available on the options "
		+ "menu are:\n\n"
		+ "Sleep & Exit - Puts your turkey to sleep, this means that you can "
		+ "suspend your pet until you start it up again (for example if you "
		+ "go on holiday)\n\n"
		+ "Exit - Exits the application, but the pet keeps on living in the "
		+ "background, you will need to check back regularly to make sure it is "
		+ "happy.";

	private static final String helpAbout =
		"Lantern Works building the world of wireless pets.\n\n"
		+ "Visit Lantern Works on the web at www.lanternworks.example";

	/* Change to true for logging spam */
	public static boolean debugMode=true;		

	// GUI elements definition
	/** The MIDlet's Display. */
    public Display display;
    
    /** Exit command. */
    public Command exitCommand;
    
    /** Back buttons. */
	private Command backCommand;
    private Command selectCommand;

    public Command actionsCommand;
    private Command noCommand;
	private Command continueCommand;
    private List actionsList;
    private List optionsList;
    private List helpList;
        
    private ActionLoader actionLoader;
	private StateLoader stateChanger;

	public SpriteCanvas pendingScreen;
	private SpriteCanvas statsScreen;
	public SpriteCanvas petScreen;
	public FrameAnimation petAnimation;
    private FrameAnimation statsAnimation;
        
    public SpriteCanvas playScreen;
    public SpriteCanvas feedScreen;
    public SpriteCanvas washScreen;
    public SpriteCanvas medicationScreen;
    public FrameAnimation playAnimation;
    public FrameAnimation feedAnimation;
    public FrameAnimation washAnimation;
    public FrameAnimation medicationAnimation;
	private DelayedScreenSwitch transition;

	private String currentState="";
	private String currentAction="";
	private String currentSubState="";
    private Timer ticker = new Timer();
	public Timer animationTimer = new Timer();
	public Timer actionTimer = new Timer();
    private PetStats pet;    
      
   	private Form aboutForm;
        
	private SplashCanvas waitScreen;
	private SplashCanvas splashScreen;

        private Image feedIcon;
        private Image playIcon;
        private Image medicationIcon;
        private Image washIcon;
        private Image statsBackground;

	private boolean started=false;
        
    /**
     * Constructs a Tamagotchi instance.
     */
    public Tamagotchi()
    {
        // Connects to the Display
        display = Display.getDisplay(this);
		
        // Shows the splash screen with a continue command.
		continueCommand = new Command("Continue", Command.SCREEN, 0);
        this.splashScreen = new SplashCanvas("/splash.png");
		this.splashScreen.addCommand(continueCommand);
        this.splashScreen.game=this;
        this.splashScreen.setCommandListener(this);
		display.setCurrent(this.splashScreen);
    }
    
    /*-----------------------------------------------------------------------------
     * Midlet lifecycle
     *-----------------------------------------------------------------------------*/                    
    
    /**
     * Called by the MIDlet manager to start the application.
     */
    protected void startApp()
    {
    	// Null on the first start, when the splash is already showing; afterwards a restart
    	// returns to the pet screen.
    	if (petScreen!=null)
    	{
    		display.setCurrent(petScreen);
    	}
    }

	public void run()
	{
		// The menu thread is started right after the wait screen is set current, so it polls until
		// that screen is really showing.
		while (display.getCurrent()!=this.waitScreen) //give some time for waiting screen to show up
        {
        	try
        	{
        		Thread.sleep(10);
        	}
        	catch (Exception e)
        	{
        	}
        }
        // Adding commands to the window
		this.exitCommand = new Command("Exit", Command.EXIT, 1);
        this.actionsCommand = new Command("Actions", Command.BACK, 1);
        this.backCommand = new Command("Back", Command.BACK, 1);
        this.selectCommand = new Command("Select", Command.SCREEN, 2);
        this.noCommand = new Command("No", Command.CANCEL, 1);
		
		//show options menu
		optionsList = new List("Options", Choice.IMPLICIT);

		//add back command
		optionsList.addCommand(backCommand);
        optionsList.setCommandListener(this);

		//add actions
		optionsList.append(" 1. Actions", null);

		//add status
		optionsList.append(" 2. Status", null);

		//add help and about
		optionsList.append(" 3. Help", null);

		//add sleep & exit
		optionsList.append(" 4. Sleep & Exit", null);
		
		//add exit
		optionsList.append(" 5. Exit", null);
        
        //show help list
		helpList = new List("Help Topics", Choice.IMPLICIT);
		helpList.addCommand(backCommand);		
        helpList.setCommandListener(this);
        helpList.append(" 1. About Your Pet", null);
        helpList.append(" 2. Caring for Your Pet", null);
        helpList.append(" 3. Other Options", null);
        helpList.append(" 4. About", null);		
		
        //show actions list
		actionsList = new List("Actions", Choice.IMPLICIT);
		actionsList.addCommand(backCommand);		
        actionsList.setCommandListener(this);

		try
		{
			this.feedIcon = Image.createImage("/ico/f.png");
            this.playIcon = Image.createImage("/ico/p.png");
            this.washIcon = Image.createImage("/ico/w.png");
            this.medicationIcon = Image.createImage("/ico/m.png");
            this.statsBackground = Image.createImage("/stat.png");
        }
		catch (Exception e)
		{
			logError(e.toString());
		}
		
        // The append order sets the indices commandAction switches on: index 0 runs "feed", 1
        // "play", 2 "medic", 3 "wash". Reordering these breaks that mapping.
        actionsList.append(actionFeed, feedIcon);
        actionsList.append(actionPlay, playIcon);
        actionsList.append(actionMedicate, medicationIcon);
        actionsList.append(actionWash, washIcon);
                
			// Record 1 of the "tamagotchi" store holds the pet; saveAndQuit writes back to the
			// same store and id.
			this.pet = loadPet("tamagotchi");	//load pet data from Record Store
            
            //Make ticker for actions scheduling (pet statistics changes over the time)
			ticker.schedule(this.pet, pet.catchUp(tickPeriod), tickPeriod );
            pet.reportState();
	}
        
    /*-----------------------------------------------------------------------------
     * Set MIDlet's state
     *-----------------------------------------------------------------------------*/            
    
	/**
     * Sets an animation state.
     * 
     * @param newState new [state]
     * @param newSubState new [subState]
     */
    public final void setState(String newState, String newSubState)
    {
		//get the current screen
		Displayable currentScreen= display.getCurrent();
		if (debugMode) System.out.println("Setting state to "+newState);
		// Same state and sub state: nothing is reloaded; the pet screen is only brought back while
		// an animation or wait screen is showing, so open menus are not covered.
		if (this.currentState.equals(newState) && this.currentSubState.equals(newSubState))
		{
			if (currentScreen==this.petScreen||currentScreen==this.waitScreen||currentScreen==this.playScreen||currentScreen==this.feedScreen||currentScreen==this.washScreen||currentScreen==this.medicationScreen)
			{
				//if it's the same state and not in menu just refresh it
				if (debugMode) System.out.println("Maintaining current "+this.currentState+" state");
				refreshDisplay();
			}
			else if (currentScreen==this.splashScreen)
			{
				// don't refresh over the splash screen
				if (debugMode) System.out.println("SPLASH Not refreshing over menu");
			}
			else
			{
				// don't refresh if not on the main screen of actions screens
				if (debugMode) System.out.println("Not refreshing over menu");
			}
		}
		else
		{
			if (debugMode) System.out.println("Recycling current "+this.currentState+" state to "+newState);
			this.currentState=newState;
			this.currentSubState=newSubState;
			// The wait screen covers the gap while the old frames are dropped and new ones load.
			display.setCurrent(this.waitScreen);

            /* Clear everything out... */
			this.animationTimer.cancel();
			if (this.petAnimation!=null) this.petAnimation.releaseFrames();
			this.pendingScreen = null;
			this.petAnimation = null;
			this.stateChanger = null;
			this.animationTimer = null;
            System.gc();
			// A fresh Timer replaces the old one for the animation of the new state.
			this.animationTimer = new Timer();
			//recycle state data
			if (currentScreen==this.petScreen||currentScreen==this.waitScreen||currentScreen==this.playScreen||currentScreen==this.feedScreen||currentScreen==this.washScreen||currentScreen==this.medicationScreen)
			{
				// The last argument is false when leaving an animation or wait screen and true
				// when leaving a menu.
				this.stateChanger = new StateLoader(newState, newSubState, this, currentScreen, false);
			}
			else if (currentScreen==this.splashScreen)
			{
				if (debugMode) System.out.println("SPLASH");
			}
			else
			{
				this.stateChanger = new StateLoader(newState, newSubState, this, currentScreen, true);
			}
			this.stateChanger.start();
		}
    }
    
    /*-----------------------------------------------------------------------------
     * Resume/pause pet
     *-----------------------------------------------------------------------------*/            

    /**
     * resumes Pet.
     * 
     */
    public final void resumePet()
    {
    	// Undoes the stopped flag that commandAction sets before changing stats for an action.
    	this.pet.stopped=false;
        this.pet.reportState();
    }
    
    /**
     * Refreshes animation display.
     * 
     */
    public final void refreshDisplay()
    {
    	if (debugMode) System.out.println("Forcing displayAnim refresh");
    	display.setCurrent(this.petScreen);
    }     
    
    /**
     * Displays the given animation screen.
     * 
     */
    public final void showScreen(SpriteCanvas screen)
    {
    	display.setCurrent(screen);
    }    
    
    /**
     * Shows the given screen for a while and then resumes the pet.
     * 
     */
    public final void showTransition(SpriteCanvas screen)
    {
        // Shows the screen now and resumes the pet after menuStatusPause ms on its own thread, so
        // the caller is not blocked.
        this.transition = new DelayedScreenSwitch(this,screen,menuStatusPause);
        this.transition.start();
    }    
    
    /*-----------------------------------------------------------------------------
     * Performs an action
     *-----------------------------------------------------------------------------*/                

    private void performAction(String actionName)
    {
		if (debugMode) System.out.println("----------------------------\nPerforming action "+actionName);
		// Repeating the last action reuses its cached screen instead of loading frames again.
		if (this.currentAction.equals(actionName))
		{ 
			if (actionName.equals("feed")) 
			{
				//if it's the same action just show it again
				if (debugMode) System.out.println("Maintaining current action feed");
                showTransition(this.feedScreen);
				return;
			}
			if (actionName.equals("play"))
			{
				//if it's the same action just show it again
				if (debugMode) System.out.println("Maintaining current action play");
                showTransition(this.playScreen);
				return;
			}
			if (actionName.equals("wash"))
			{
				//if it's the same action just show it again
				if (debugMode) System.out.println("Maintaining current action wash");
                showTransition(this.washScreen);
				return;
			}
			if (actionName.equals("medic"))
			{
				//if it's the same action just show it again
				if (debugMode) System.out.println("Maintaining current action medic");
                showTransition(this.medicationScreen);
				return;
			}
		}
		//if it was a different action purge it now
		this.currentAction=actionName;
		this.actionTimer.cancel();
		// Only the current action's animation is kept; every other cached action screen is
		// released first. A name outside the four releases them all and loads nothing.
		if (!actionName.equals("feed"))
		{			
			if (this.feedScreen!=null)
			{
				if (debugMode) System.out.println("Purging feed action");
				this.feedAnimation.releaseFrames();
				this.feedAnimation = null;
				this.feedScreen = null;
			}
		}
		if (!actionName.equals("play"))
		{			
			if (this.playScreen!=null)
			{
				if (debugMode) System.out.println("Purging play action");
				this.playAnimation.releaseFrames();
				this.playAnimation = null;
				this.playScreen = null;
			}
		}
		if (!actionName.equals("wash"))
		{			
			if (this.washScreen!=null)
			{
				if (debugMode) System.out.println("Purging wash action");
				this.washAnimation.releaseFrames();
				this.washAnimation = null;
				this.washScreen = null;
			}
		}
		if (!actionName.equals("medic"))
		{			
			if (this.medicationScreen!=null)
			{
				if (debugMode) System.out.println("Purging medic action");
				this.medicationAnimation.releaseFrames();
				this.medicationAnimation = null;
				this.medicationScreen = null;
			}
		}
		//recycle action data
		this.actionTimer = new Timer();
        System.gc();
		if (actionName.equals("feed"))
		{
			if (this.feedScreen==null)
			{
				if (debugMode) System.out.println("Loading feed action animation");
				// Loading runs on ActionLoader's thread while the wait screen is shown.
				display.setCurrent(this.waitScreen);
		        this.actionLoader = new ActionLoader(actionName, this);
		        this.actionLoader.start();				
			}
			else
			{
				if (debugMode) System.out.println("Feed action animation already cached, displaying");
				showTransition(this.feedScreen);
			}
		}
		else if (actionName.equals("play"))
		{
			if (debugMode) System.out.println("Loading play action animation");
			if (this.playScreen==null)
			{
				display.setCurrent(this.waitScreen);
		        this.actionLoader = new ActionLoader(actionName, this);
		        this.actionLoader.start();
			}
			else
			{
				if (debugMode) System.out.println("Play action animation already cached, displaying");
				showTransition(this.playScreen);
			}
		}
		else if (actionName.equals("wash"))
		{
			if (this.washScreen==null)
			{
				if (debugMode) System.out.println("Loading wash action animation");
				display.setCurrent(this.waitScreen);
				this.actionLoader = new ActionLoader(actionName, this);
		        this.actionLoader.start();
			}
			else
			{
				if (debugMode) System.out.println("Wash action animation already cached, displaying");
				showTransition(this.washScreen);
			}
		}
		else if (actionName.equals("medic"))
		{
			if (this.medicationScreen==null)
			{
				if (debugMode) System.out.println("Loading medic action animation");
				display.setCurrent(this.waitScreen);
		        this.actionLoader = new ActionLoader(actionName, this);
		        this.actionLoader.start();				
			}
			else
			{
				if (debugMode) System.out.println("Medic action animation already cached, displaying");
				showTransition(this.medicationScreen);
			}
		}
    }
    
    /**
     * Writes to standard output only; callers carry on after logging.
     */
    protected static void logError(String error)
    {
		System.out.println("Error: "+error+"\n");
    }

    /*-----------------------------------------------------------------------------
     * Help & About
     *-----------------------------------------------------------------------------*/                
    // shows the help and about text
    private void showHelpPage(int item) {
        
        // Item is the help list index plus one, 1 to 4; any other value shows nothing.
        switch (item) {
            case 1:
                aboutForm = new Form("About Your Pet");
                aboutForm.addCommand(backCommand);
                aboutForm.setCommandListener(this);
                aboutForm.append(helpAboutTamagotchi);
                display.setCurrent(aboutForm);
                break;
            case 2:
                aboutForm = new Form("Caring For Your Pet");
                aboutForm.addCommand(backCommand);
                aboutForm.setCommandListener(this);
                aboutForm.append(helpCaringText);
                display.setCurrent(aboutForm);
                break;
            case 3:
                aboutForm = new Form("Other Options");
                aboutForm.addCommand(backCommand);
                aboutForm.setCommandListener(this);
                aboutForm.append(helpOtherOptions);
                display.setCurrent(aboutForm);
                break;
            case 4:
                aboutForm = new Form("About");
                aboutForm.addCommand(backCommand);
                aboutForm.setCommandListener(this);
                aboutForm.append(helpAbout);
                display.setCurrent(aboutForm);
        }
    }
    
    /*-----------------------------------------------------------------------------
     * Command actions
     *-----------------------------------------------------------------------------*/                    
    
    /**
     * Handles the user's commands.
     * 
     * @param c the command
     * @param d the Displayable instance on which the command has been invoked
     */
    public void commandAction(Command c, Displayable d)
    {
    	// Any command on the splash screen, Continue included, starts loading the menus.
    	if (d==this.splashScreen)
    	{
    		loadMenus();
    		return;
    	}
		if ((d == actionsList) && (c == List.SELECT_COMMAND || c==this.selectCommand))
		{
			int current = actionsList.getSelectedIndex();

			switch (current)
			{
			case 0:
				// Feed the pet and update stats
				this.pet.stopped=true;
				// Stats are changed in place on the shared pet and then clamped, so a value pushed
				// out of range (hunger below zero, say) is brought back before it is reported.
				this.pet.hunger-=2200;
				this.pet.dirtiness+=400;
				this.pet.clampStats();
				this.pet.reportState();
				this.performAction("feed");
				break;
			case 1:
				// Play with the pet and update stats
				this.pet.stopped=true;
				this.pet.happiness+=2000;
				this.pet.dirtiness+=200;
				this.pet.health+=1000;
				this.pet.hunger+=500;
				this.pet.clampStats();
				this.pet.reportState();
				this.performAction("play");
				break;
			case 2:
				// Give the Pet some medication and update stats
				this.pet.stopped=true;
				// Medication also lowers age by 50, before clamping.
				this.pet.health+=3000;
                this.pet.age-=50;
				this.pet.clampStats();
				this.pet.reportState();
				this.performAction("medic");
				break;
			case 3:
				// wash the pet and update stats
				this.pet.stopped=true;
				this.pet.dirtiness-=1000;
				this.pet.clampStats();
				this.pet.reportState();
				this.performAction("wash");
				break;
			}
		}
		if ((d == optionsList) && (c == List.SELECT_COMMAND || c==this.selectCommand))
        {
			int current = optionsList.getSelectedIndex();

			switch (current)
			{
			case 0:
				// actions
				display.setCurrent(actionsList);
				break;
			case 1:
				// status
                Image statusImage;
                Graphics g;
                // A mutable copy of the status background is needed because bars and text are
                // drawn onto it.
                statusImage = Image.createImage(this.statsBackground.getWidth(), this.statsBackground.getHeight());
                g = statusImage.getGraphics();
                g.drawImage(this.statsBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
				// Happiness is capped at 10000 so the bar width (10000-pHappy)/100 cannot go
				// negative.
				int pHappy = this.pet.happiness;
				if (pHappy>10000) pHappy=10000;
                // Hunger below zero is drawn as 0; its bar grows with hunger, 5000 giving 50
                // pixels.
                int pHungry = this.pet.hunger;
				if (pHungry<0) pHungry=0;
                // Elapsed pet time split into days, hours and minutes; 90,061,000 ms gives "1d 1h
                // 1m", seconds are dropped.
                long dTime = this.pet.lastUpdate - this.pet.startTime;
                long days = dTime/(24*60*60*1000);
                dTime -= days*24*60*60*1000;
                long hours = dTime/(60*60*1000);
                dTime -= hours*60*60*1000;
                long minutes = dTime/(60*1000);
                g.setColor(0xFF0000);
                // Bars are 3 pixels high, 16 pixels apart; a full bar is 100 pixels wide for the
                // 0..10000 stats.
                g.fillRect(0,9,(10000-pHappy)/100,3);
                g.fillRect(0,25,pHungry/100,3);
                g.fillRect(0,41,(10000-this.pet.health)/100,3);
                g.fillRect(0,57,this.pet.dirtiness/100,3);
                // Age uses a divisor of 220, so an age of 22000 gives a 100 pixel bar.
                g.fillRect(0,73,this.pet.age/220,3);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
                g.setColor(0x000000);
                String ageText = days+"d "+hours+"h "+minutes+"m";
				g.drawString(ageText, 23, 86, Graphics.BASELINE|Graphics.LEFT);
                // A new status screen is built on each visit, so the bars show the stats of that
                // moment.
                this.statsScreen = new SpriteCanvas(display, false);
                this.statsAnimation=new FrameAnimation(this.statsScreen, statusImage, 0);
                this.statsScreen.animation = this.statsAnimation;
        		this.statsScreen.addCommand(backCommand);
    		    this.statsScreen.setCommandListener(this);
                display.setCurrent(this.statsScreen);
				break;
			case 2:
				// help and about
				display.setCurrent(helpList);
				break;
			case 3:
				// sleep exit
				this.pet.paused=true;
				saveAndQuit();
				break;
			case 4:
				// exit
				saveAndQuit();
				break;
			default:
				break;
			}
		}
        if ((d == helpList) && (c == List.SELECT_COMMAND || c==this.selectCommand))
		{
			switch (helpList.getSelectedIndex()) {
				case 0:
					showHelpPage(1);
					break;
				case 1:
					showHelpPage(2);
					break;
				case 2:
					showHelpPage(3);
					break;
				case 3:
					showHelpPage(4);
					break;
				default:
					break;
			}
		}
        
        //handle screen options of other screens (menu type)
        if (c == this.actionsCommand) {
 
			display.setCurrent(optionsList);
        } 
        else if (c == this.exitCommand)
        {
        	saveAndQuit();
        }
        else if ((c == this.noCommand)||(c==this.backCommand))
        {			
                // Back goes one level up: help pages to the help list, the lists and status to
                // options, anything else to the pet screen.
                if (display.getCurrent()==aboutForm) {
                    display.setCurrent(helpList);
                } else if (display.getCurrent()==actionsList||display.getCurrent()==this.statsScreen||display.getCurrent()==helpList) {
                    display.setCurrent(optionsList);
                }
    		else
    		{
                	display.setCurrent(this.petScreen);
    		}
        }
    }

	/*-----------------------------------------------------------------------------
     * Load pet statistics - load or create pet if not exists
     *-----------------------------------------------------------------------------*/                    
            
    private PetStats loadPet(String storeName)
    {
	    PetStats pet = null;
	    try
	    {
			// Created on first run; a store with no records means a new pet, added as the first
			// record so it gets id 1.
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			if(store.getNumRecords() > 0)
			{
			    byte[] data = store.getRecord(1);
			    pet = new PetStats(this,data);
			}
			else
			{
			    pet = new PetStats(this);
			    byte data[] = pet.toBytes();
			    store.addRecord(data,0,data.length);
			}
			store.closeRecordStore();
	    }
	    catch (Exception e)
	    {
	    	// If the store cannot be opened or read, a new pet is made.
	    	logError(e.toString());
	    	pet = new PetStats(this);
	    }
	
	    return(pet);
    }

	/*-----------------------------------------------------------------------------
     * Destroy app, Save and quit
	 *-----------------------------------------------------------------------------*/                    
	
	protected void destroyApp(boolean arg0)
    {
    	saveAndQuit();
    }
    
    private void saveAndQuit()
    {
        // Save PetStats
        try
        {
            int id = 1;
            String storeName = "tamagotchi";
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            byte[] data = this.pet.toBytes();
            // Overwrites record 1, the one loadPet reads or creates.
            store.setRecord(id,data,0,data.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        	logError(e.toString());
        }

        // Timers are cancelled before notifyDestroyed so no tick or animation task runs after
        // shutdown.
        this.ticker.cancel();
		if (this.actionTimer!=null) this.actionTimer.cancel();
		if (this.animationTimer!=null) this.animationTimer.cancel();
        this.notifyDestroyed();
    }

	protected void pauseApp()
    {
    }
	
    private void loadMenus()
    {
		//display wait screen while loading
        this.waitScreen = new SplashCanvas("/wait.png");
		display.setCurrent(this.waitScreen);
		// The splash image is released first; after this the splash screen itself is dropped.
		this.splashScreen.image=null;
		System.gc();
		this.splashScreen = null;
		System.gc();
		(new Thread(this)).start();

    }
    
	/**
     * Loads the menus, once, from the splash screen.
     */
    public final void restartMenus()
    {
		// Loads the menus by the same path as Continue from the splash screen; a key that reaches
		// the splash after it was dropped does nothing.
		if (this.splashScreen!=null) loadMenus();
    }
}
