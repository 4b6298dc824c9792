/*
 * Moves a value from 0 past distance to 115 percent of it, then settles back to distance over a
 * second segment of the same duration; example: distance 180 gives 0 to 207, then 207 to 180. The
 * second phase starts lazily inside currentValue or isFinished, so callers must keep polling.
 */
package app.carousel;

import app.ui.widget.anim.Animation;

public final class TwoPhaseAnimation 
{
	private int phase;
	
	private int distance;
	private int duration;
	private int overshoot;
	
	private Animation anim;
	
	public TwoPhaseAnimation(int start, int distance, int duration, int overshootPercent) 
	{
		this.phase = 0;
		this.distance = distance;
		this.duration = duration;
		
		this.overshoot = 115;
		if(this.overshoot < 100) 
			this.overshoot = 100;
		
		this.anim = Animation.createSegment(0, distance*overshoot/100, duration);	
	}
	
	
	public final void start() 
	{
		this.phase = 0;
		this.anim.start();
	}
	
	
	private void startSecondPhase() 
	{
		this.phase = 1;
		this.anim = Animation.createSegment(this.distance*this.overshoot/100, this.distance, this.duration);
		this.anim.start();	
	}
	
	
	public final int currentValue() 
	{
		if(this.phase == 0 && this.anim.isFinished())
			startSecondPhase();
		
		return this.anim.currentValue();
	}
	
	
	/**
	 * When the first segment ends, this starts the second and returns false; it returns true only
	 * once the second segment has finished.
	 */
	public final boolean isFinished() 
	{
		if(!this.anim.isFinished()) 
			return false;
		
		if(this.phase == 0) {
			startSecondPhase();
			return false;
		}
		
		return true;
	}
	
	
	public final int getDistance() 
	{
		return this.distance;
	}
	
}
