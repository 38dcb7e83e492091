import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Controls the animation frames shown on the screen.
 */
public final class FrameAnimation extends TimerTask
{
	private Canvas canvas;
	Image[] frames;					//animation frames
	int frameIndex;					//current frame
	int x, y;								//position
	int frameWidth, frameHeight;			//frame size
	int holdCount, holdTarget;
	boolean running = true;					//the animation is running
	private int holdLimit=0;
	int holdProgress=0;
	/**
	 * Offsets climb to 4, fall through 0 to -4 and come back, 16 steps in all.
	 */
	int bounceOffsets[]=new int[]{0,2,3,4,4,4,3,2,0,-2,-3,-4,-4,-4,-3,-2};
	int bounceIndex=0;
	private boolean frozen=false;
	private boolean paused=false;
	
	/**
	 * Constructs a FrameAnimation centred on the canvas.
	 * </p>
	 * @param canvas the canvas the animation is drawn on
	 * @param frames the animation frames
	 * @param holdLimit The number of ticks the first frame is held before moving on
	 */
	public FrameAnimation(Canvas canvas, Image [] frames, int holdLimit)
	{
		this.canvas=canvas;
		this.frames=frames;
    	this.holdLimit=holdLimit;
    	if (frames!=null&&frames.length>0&&frames[0]!=null) 
    	{
	    	this.frameWidth = frames[0].getWidth();
	    	this.frameHeight = frames[0].getHeight();
	    	// Centres the frame; a 176 pixel wide canvas and a 19 pixel frame give x = 88 - 9 =
	    	// 79.
	    	this.x = (canvas.getWidth()>>1) - (this.frameWidth>>1);
		   	this.y = (canvas.getHeight()>>1) - (this.frameHeight>>1);
    	}
	}
	
	/**
	 * Constructs a single-frame FrameAnimation centred on the canvas.
	 * </p>
	 * @param canvas the canvas the animation is drawn on
	 * @param frame the only frame
	 * @param holdLimit ignored, the first frame is never held
	 */
	public FrameAnimation(Canvas canvas, Image frame, int holdLimit)
	{
		this.canvas=canvas;
    	this.frames=new Image[1];
    	this.frames[0]=frame;
    	// A single frame never changes, so holding it is pointless and holdLimit is forced to 0.
    	this.holdLimit=0;
    	if (frames!=null&&frames.length>0) 
    	{
	    	this.frameWidth = frames[0].getWidth();
	    	this.frameHeight = frames[0].getHeight();
	    	this.x = (canvas.getWidth()>>1) - (this.frameWidth>>1);
		   	this.y = (canvas.getHeight()>>1) - (this.frameHeight>>1);
    	}
	}
	
	/**
 	 * Holds the animation, stopping it from running.
	 * </p>
	 * @param time unused
	 * @param repeatTimes the hold target
	 */					
	public final void holdFor(int time, int repeatTimes)
	{
		// The time argument is not used; holdCount always starts at 19.
		this.holdCount = 19;
		this.holdTarget = repeatTimes;
		this.running=false;
	}

	/**
	 * Runs the animation's timer task. Advances the current index and repaints the canvas.
	 * </p>
	 */					
	public final void run()
	{
		// Width and height stay 0 when no frames were given or the first failed to load, so the
		// task does nothing.
		if (this.frameWidth==0||this.frameHeight==0)
		{
			return;
		}
		
		// Frame 0 stays for holdLimit extra ticks; with holdLimit 3 it is visible 4 ticks before
		// frame 1.
		if(this.frameIndex == 0 && this.holdLimit > 0 && this.holdProgress<this.holdLimit)
		{
			this.holdProgress++;
		}
		else
		{
			this.frameIndex++;
			if(this.frameIndex >= this.frames.length) 
			{
				this.frameIndex = 0;
				this.holdProgress=0;
				System.gc();
			}
		}
		// Repaints only while the canvas is on screen; serviceRepaints makes the paint happen
		// before the next tick.
		if (this.canvas!=null&&this.canvas.isShown())
		{
			this.canvas.repaint();
	        this.canvas.serviceRepaints();
	        }
	}	

	/**
 	 * Draws the current frame at the animation's position.
	 * </p>
	 * @param g the graphics to draw on
	 */
	public final void paint(Graphics g)
	{
		// A frame that failed to load is left null and not drawn.
		if (this.frames[this.frameIndex]!=null)
		{
			g.drawImage(this.frames[this.frameIndex], this.x, this.y, Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
 	 * Releases the image buffer.
	 * </p>
	 */											
	public final void releaseFrames()
	{
    	this.frames = null;
    	System.gc();
	}
	
}
