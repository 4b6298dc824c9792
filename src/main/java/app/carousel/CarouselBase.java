/*
 * Lays out a looping carousel of item views on five anchor slots per axis and animates them.
 * layoutContainer derives the anchors from item geometry and insets, then positionItems places the
 * items. A move slides four items one slot left or right with an overshoot, while separate show,
 * hide and drag animations shift the host's content panels and background. updateAnims must be
 * polled repeatedly to advance whichever animations are set. The item array is sized by
 * setItem(-1, ...) and filled per index, and the indices must be set through selectIndex or
 * setCurrent before layout or a move.
 */
package app.carousel;

import app.ui.layout.AnimationConfig;
import app.ui.layout.StackLayout;
import app.ui.layout.Widget;
import app.text.callback.PenStateListener;
import app.ui.AnimatedLabel;
import app.screen.SkinRenderer;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.anim.Animation;
import app.ui.widget.style.Style;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.geom.Dimension;

public class CarouselBase extends StackLayout implements PenStateListener {
	/**
	 * Read from ConfigStore on the first construction and then shared by every instance; -1 means
	 * not loaded yet, and preferredLayoutSize uses it as the height.
	 */
	private static int cacheKey = -1;

	

	private CarouselItemView[] items;
	
	protected Carousel host;

	
	protected Animation scrollAnim;
	protected Animation dragAnim;
	

	private TwoPhaseAnimation snapAnimX;
	private TwoPhaseAnimation snapAnimY;
	

	
	AnimatedLabel background;
	/**
	 * Set once a move passes its full distance, which focuses the incoming item and switches its
	 * geometry lookups to the true form; cleared when the move ends.
	 */
	private boolean thresholdReached;
	private int direction;


	int scrollOffset;   // offset (pixels) of the background layer.
	
	/**
	 * Slot 2 is the center, 1 and 3 the side slots, and 0 and 4 lie one slot spacing beyond them,
	 * so items can enter and leave; filled by layoutContainer.
	 */
	private int[] anchorX;
	private int[] anchorY;

	/**
	 * Current values of the two move animations, copied each frame by updateAnims and added to the
	 * anchors by positionItems.
	 */
	private int snapPosX, snapPosY;

	protected int dragOffset;

	protected boolean movingBackward;
	
	protected int currentIndex;
	protected int targetIndex;
	private int nextIndex;
	protected int prevIndex;
	
	public CarouselBase(Carousel h) {
		host = h;
		if(cacheKey == -1)
			cacheKey = ConfigStore.getInstance().getInt("Carousel", "h");
		
	}
	

	public final void init() 
	{		

		anchorX = new int[5];
		anchorY = new int[5];
		
		movingBackward = false;
		background = new AnimatedLabel();

		
		host.addComponentToLayer("BG", background);
		
		

	}
	
	public void layoutContainer(Panel parent) 
	{
		int centerY;
		
		Dimension pad = preferredLayoutSize(parent);
		
		if(host.comps != null)
			host.comps.applyInsets(pad);
		
		if(host.prevComps != null)
			host.prevComps.applyInsets(pad);
		
		background.applyInsets(pad);
		
		updateIndicators();
		
		int w1 = 0, h1 = 0;
		int w2 = 0, h2 = 0;
		int w3 = 0;

		// calculate items geometry
		Style cfg = host.getLayoutInsets();
		
		// w2 and h2 end as the largest doubled getCenterX(false) and getCenterY(false), and w3 as
		// the largest doubled getCenterY(true); they size the side slots and the center slot's
		// height.
		for(int i=0; items!=null && i < items.length; i++) 
		{
			items[i].getCenterX(true);
			centerY = items[i].getCenterY(true);
			centerY <<= 1;
			if(centerY > w3) w3 = centerY;

			w1 = items[i].getCenterX(false) << 1;
			h1 = items[i].getCenterY(false) << 1;
			
			
			if(w1 > w2) w2 = w1;
			if(h1 > h2) h2 = h1;
			
		}

		// Example: screen width 480, paddings 10 on sides 1 and 3 and w2 100 give slots 1, 2 and 3
		// at 60, 240 and 420; slots 0 and 4 then land at -120 and 600.
		anchorX[1] = cfg.getPadding(1) + (w2 >> 1);
		anchorX[2] = Toolkit.getInstance().getWidth(null)/2;
		anchorX[3] = Toolkit.getInstance().getWidth(null) - cfg.getPadding(3) - (w2 >> 1);

		
		 anchorY[1] = cfg.getPadding(0) + (h2 >> 1);
		anchorY[2] = cfg.getPadding(0) + (w3 >> 1) + 10;
		anchorY[3] = anchorY[1];
		anchorX[0] = anchorX[1] - (anchorX[2] - anchorX[1]);
		anchorX[4] = anchorX[3] + (anchorX[3] - anchorX[2]);

	    // Because anchorY[3] equals anchorY[1], both outer Y slots come out as 2*anchorY[1] -
	    // anchorY[2].
	    anchorY[0] = anchorY[1] - (anchorY[2] - anchorY[1]);
		anchorY[4] = anchorY[3] - (anchorY[2] - anchorY[3]);
		

		positionItems();

	}

	public Dimension preferredLayoutSize(Panel parent)
	{
		return new Dimension(host.screen.getWidth(), cacheKey);
	}
	
	
	private void positionItems() 
	{
		if(items == null) return;
		
		if(snapAnimX != null) 
		{
			// during a move the four involved items slide between their anchor slots
			int selectedIndex = currentIndex;

			// With direction -1 the center item goes to slot 1, the next item comes from slot 3 to
			// the center, prevIndex leaves from slot 1 to 0, and the item after the target comes
			// in from slot 4 to 3; direction 1 mirrors this. targetIndex is recomputed on every
			// frame.
			targetIndex = direction==-1? nextIndex : prevIndex;
			int newnextIndex = direction==-1 ? wrapNext(targetIndex) : wrapPrev(targetIndex);
			int newprevIndex = direction==-1 ? prevIndex : nextIndex;

			int centerSlot = 2;
			int prevSlot = direction == -1 ? 3 : 1;
			int pullOutNew = direction == -1 ? 4 : 0;
			int pullOutPrev = direction == -1 ? 1 : 3;


			// snapAnimY spans anchorY[2]-anchorY[1], so adding it for items heading toward the
			// center and subtracting it for items moving away lands each exactly on its neighbor
			// slot.
			items[selectedIndex].setX(anchorX[centerSlot]  - items[selectedIndex].getCenterX(false) + direction*snapPosX);
			items[selectedIndex].setY(anchorY[centerSlot]  - items[selectedIndex].getCenterY(false) - snapPosY);

			items[targetIndex].setX(anchorX[prevSlot]  - items[targetIndex].getCenterX(thresholdReached) + direction*snapPosX);
			items[targetIndex].setY(anchorY[prevSlot]  - items[targetIndex].getCenterY(thresholdReached) + snapPosY);

			items[newprevIndex].setX(anchorX[pullOutPrev]  - items[newprevIndex].getCenterX(false) + direction*snapPosX);
			items[newprevIndex].setY(anchorY[pullOutPrev]  - items[newprevIndex].getCenterY(false) - snapPosY);

			items[newnextIndex].setX(anchorX[pullOutNew]  - items[newnextIndex].getCenterX(false) + direction*snapPosX);
			items[newnextIndex].setY(anchorY[pullOutNew]  - items[newnextIndex].getCenterY(false) + snapPosY);

		} else {
			// At rest, items return to their preferred size and only the current, next and
			// previous items are placed; the others keep their last position.
			for(int i=0; i<items.length; i++) 
				items[i].setSize(items[i].getPreferredSize());			
			
			items[currentIndex].setX(anchorX[2]  - items[currentIndex].getCenterX(true) );
			items[currentIndex].setY(anchorY[2]  - items[currentIndex].getCenterY(true) );

			items[nextIndex].setX(anchorX[3]  - items[nextIndex].getCenterX(false) );
			items[nextIndex].setY(anchorY[3]  - items[nextIndex].getCenterY(false) );

			items[prevIndex].setX(anchorX[1]  - items[prevIndex].getCenterX(false) );
			items[prevIndex].setY(anchorY[1]  - items[prevIndex].getCenterY(false) );

		}
	}
	
	private void updateIndicators() 
	{
		if(host.comps != null) 
		{
			host.comps.setX(host.selectedIndex);
			// While dragging, dragOffset runs from 0 to the host height: with height 200 and
			// dragOffset 50, comps sits 150 below focusIndex (plus scrollOffset) and prevComps 50
			// above it.
			int tmp = host.focusIndex-dragOffset + scrollOffset;
			
			if(dragAnim!= null)
				tmp += host.getHeight();
			
			host.comps.setY(tmp);
		}
		
		
		if(host.prevComps != null) 
		{
			host.prevComps.setX(host.selectedIndex);
			host.prevComps.setY(host.focusIndex - dragOffset);
		}

		background.setX(host.selectedIndex);
		background.setY(scrollOffset);
	}
	
	
	/**
	 * Layout must already have run, since the move distance comes from the anchors. For direction
	 * -1 the item two ahead is activated because it enters from slot 4; otherwise the item two
	 * behind, entering from slot 0. Always returns true.
	 */
	public boolean startMove(int direction) 
	{
		this.direction = direction;


		items[currentIndex].setFocused(false);

		if(direction==-1)
		{

			items[wrapNext(nextIndex)].setActive(true);

		} 
		else 
		{
			items[wrapPrev(prevIndex)].setActive(true);

		}

		createAnim(AnimationConfig.getAnimDuration("CarouselMove"), (byte) 3);
		snapAnimX.start();
		snapAnimY.start();

		return true;
	}

	
	/**
	 * Modes 0 and 1 drive scrollOffset (show goes from -height up to 0, hide from the host's Y to
	 * -height), mode 2 drives dragOffset from 0 to height, and mode 3 builds the two move
	 * animations from the slot spacing. Mode 3 and unknown modes return null. movingBackward tells
	 * updateAnims whether a finished scroll was a hide.
	 */
	public Animation createAnim(int duration, byte mode) {
		Animation anim = null;
		switch (mode) {
			case 0: //show
				anim = Animation.create(-host.getHeight(), 0, duration);
				scrollAnim = anim;
				scrollOffset = anim.getStartValue();
				movingBackward = false;
			break;
			case 1: //hide
				anim = Animation.create(host.getY(), -host.getHeight(), duration);
				scrollAnim = anim;
				scrollOffset = anim.getStartValue();
				movingBackward = true;
			break;
			case 2: //drag
				anim = Animation.create(0, host.getHeight(), duration);
				dragOffset = anim.getStartValue();
				dragAnim = anim;
			break;
			case 3: //move
				snapAnimX = new TwoPhaseAnimation(0, anchorX[2] - anchorX[1], duration, 115);
				snapAnimY = new TwoPhaseAnimation(0, anchorY[2] - anchorY[1], duration,115);
			break;
		}
		return anim;
	}	




	

	/**
	 * Advances every active animation one step and returns true if any was active.
	 */
	public boolean updateAnims() 
	{
		boolean updated;
		boolean finished;

		updated = false;
		if(snapAnimX != null) 
		{

			snapPosX = snapAnimX.currentValue();
			snapPosY = snapAnimY.currentValue();


			// With a distance of 180, the first phase runs to 207, so this fires once snapPosX
			// reaches 180, before the settle back.
			if(!thresholdReached && snapPosX >= snapAnimX.getDistance()) 
			{
				thresholdReached = true;
				activateItem(direction==-1? nextIndex : prevIndex);
			}
			positionItems();

			// Only X decides the end; Y has the same duration and switches phase by itself inside
			// currentValue.
			finished = snapAnimX.isFinished();
			if(finished) //x anim is root anim
			{
				snapAnimX = null;
				snapAnimY = null;
				thresholdReached = false;

				// selectIndex clears the old neighbors' active flags and recomputes prev and next
				// around the new center.
				selectIndex(direction==-1? nextIndex : prevIndex);

				host.restartWait(true);
			}
			updated = true;
		}

		if(dragAnim != null) {
			finished = dragAnim.isFinished();
			dragOffset = dragAnim.currentValue();
			updateIndicators();
			if(finished) {
				dragOffset = 0;

				// prevComps is cleared and removed only after the drag ends, because until then it
				// is still sliding out.
				if(host.prevComps != null) 
				{ // dispose prev item content
					host.prevComps.clearContent();
					host.removeComponent(host.prevComps);
				}

				dragAnim = null;
				host.restartWait(true);
			}
			updated = true;
		}

		if(scrollAnim != null) 
		{
			finished = scrollAnim.isFinished();
			scrollOffset = scrollAnim.currentValue();
			updateIndicators();

			// notifyListeners(0) fires on every frame of a show or hide, and notifyListeners(1)
			// once when a show completes; a completed hide calls canClose instead.
			host.notifyListeners(0);
			if(finished)
			{
				scrollAnim = null;
				if(!movingBackward)
				{
					host.notifyListeners(1);
					host.restartWait(true);
				}
				else host.canClose();
			}
			updated = true;
		}

		return updated;
	}

	/**
	 * Drops the animations without completing them: no selectIndex runs, so an interrupted move
	 * leaves the indices unchanged and the items where the last frame put them.
	 */
	void clearAnims() {

		scrollAnim = null;
		snapAnimX = null;
		snapAnimY = null;
		thresholdReached = false;
		dragAnim = null;
		items[currentIndex].setFocused(false);
		 
	}


	void onDetach()
	{

	}


	public final boolean isAnimating()
	{
		// snapAnimY is set and cleared together with snapAnimX, so checking X covers both.
		if(scrollAnim != null || snapAnimX != null|| dragAnim != null)
			return true;
		else return false;
	}




	/**
	 * Bottom edge of the content panel; during a drag the host's Y replaces the panel's Y, which
	 * is shifted by the slide. Requires host.comps to be non-null.
	 */
	int getAnchorOffset() {
		if(dragAnim != null)
			return host.getY() + host.comps.getHeight();
		else
			return host.comps.getY() + host.comps.getHeight();
	}


	
	void activateItem(int i) {
		items[i].setFocused(true);
	}

	public void applyColorScheme(boolean state) {
		
		SkinRenderer.getInstance().prepareCarousel(host, background, state, host.screen.isPortrait());	

		// foregroundColor is static, so the chosen color applies to every CarouselItemView.
		if(state) CarouselItemView.foregroundColor = (Integer)ConfigStore.getInstance().get("CarouselComponent", 0, 0);
			else CarouselItemView.foregroundColor = ConfigStore.getInstance().getColor("CarouselComponent", "fgColorNight");

	}
	
	public void onAttach() {
		
	}
	
	

	
	
	
	public Panel createHandler() {		
		return new Panel(new StackLayout());
		
	}
	
	/**
	 * Index -1 allocates the array at the host's item count and must come first; any other index
	 * fills one slot and requires a CarouselItemView.
	 */
	public void setItem(int index, Component item) {
		if(index == -1) {
			items = new CarouselItemView[host.items.length];
		} else
			items[index] = (CarouselItemView)item;
	}
	
	
	/**
	 * Unless currentIndex is -1, the old center and its two neighbors lose focus and active state
	 * before the indices move. Example: with 5 items, index 4 gives next 0 and prev 3.
	 */
	void selectIndex(int index) {
		
		if(currentIndex != -1) {
			items[currentIndex].setFocused(false);
			items[currentIndex].setActive(false);
			items[prevIndex].setActive(false);
			items[nextIndex].setActive(false); 
		}
		
		currentIndex = index;
		targetIndex = index;
		nextIndex = wrapNext(index);
		
		prevIndex = wrapPrev(index);
		
	}


	/**
	 * Example: with 5 items, 4 wraps to 0, and wrapPrev turns 0 into 4.
	 */
	protected int wrapNext(int i) {
		int index;

		index = i+1;
		if(index >= items.length)
			index = 0;

		return index;
	}

	protected int wrapPrev(int i) {
		int index;

		index = i-1;
		if(index < 0)
			index = items.length - 1;

		return index;
	}
	
	/**
	 * Unlike selectIndex, this leaves focus, active flags and targetIndex untouched.
	 */
	public void setCurrent(int index) {
		currentIndex = index;

		prevIndex = wrapPrev(index);
		nextIndex = wrapNext(index);
	}

	// The carousel registers its state as its first listener. The state already moves and
	// highlights the items itself, so the listener callbacks need no further action here;
	// subclasses may override them.

	public void setDepth(int level) {
	}

	public void finish() {
	}

	public void begin() {
	}

	public void visit(Widget child) {
	}

	public void enter(Widget parent) {
	}

	public void exit(Widget parent) {
	}
}
