/*
 * Places one content panel (host.comps) along the screen edge instead of sliding item views
 * between slots: it runs horizontally in portrait and vertically in landscape. Show and hide move
 * scrollOffset between a hidden position that leaves the opener's extent inside the host and a
 * shown position set by a border image size. A drag swaps the old and new panels across the other
 * axis. No slot move exists, since startMove returns false. This class keeps its own ListItem
 * array, so the index helpers are overridden to count it.
 */
package app.carousel;

import app.ui.layout.CarouselScreen;
import app.ui.layout.SizedLayout;
import app.screen.SkinRenderer;
import app.ui.layout2.ListItem;
import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.anim.Animation;
import app.ui.widget.style.Style;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.FlowLayout;

public final class CarouselFlat extends CarouselBase 
{
	
	
	
	/**
	 * Shadows the base's item array; only this class's setItem fills it.
	 */
	private ListItem[] items;
	
	
	public CarouselFlat(Carousel carousel)
	{
		super(carousel);
	}
	
	public final Dimension preferredLayoutSize(Panel parent)
	{
		return  new Dimension(host.getWidth(), host.getHeight());
	}
	
	
	public final void layoutContainer(Panel parent) 
	{
		boolean portrait = host.screen.isPortrait();

		int width = host.getWidth();
		int height = host.getHeight();

		Style cfg = host.getLayoutInsets();
		// The panels span the host minus the left and right margins at full height; example: width
		// 300 with margins 8 and 12 gives 280.
		int left = cfg.getMargin(false, 1);

		if(host.comps != null) 
		{
			host.comps.setWidth(width - left - cfg.getMargin(false, 3));
			host.comps.setHeight(height);
		}

		if(host.prevComps != null) 
		{
			host.prevComps.setWidth(width - left - cfg.getMargin(false, 3));
			host.prevComps.setHeight(height);
		}

		// The background grows by the opener's extent along the axis it slides on.
		if(portrait) width += getEdgeOffset(false);
		else height += getEdgeOffset(false);
		background.setWidth(width);
		background.setHeight(height);

		positionItems();
	}

	private void positionItems() 
	{
		boolean portrait = host.screen.isPortrait();
		Style cfg = host.getLayoutInsets();

		// Portrait slides comps along X by scrollOffset plus the border image width; during a drag
		// it rises from the host's bottom as dragOffset grows, while prevComps moves up out by the
		// same amount. Landscape swaps the axes and adds the left margin.
		if(portrait) 
		{
			if(host.comps != null) 
			{
				host.comps.setX(host.selectedIndex+scrollOffset+getEdgeOffset(true));
				host.comps.setY(dragAnim != null ? host.getHeight()-dragOffset : 0);
			}
		} else {
			if(host.comps != null) 
			{
				host.comps.setY(host.focusIndex+scrollOffset+getEdgeOffset(true));
				host.comps.setX(dragAnim != null ? host.getWidth()-dragOffset+cfg.getMargin(false, 1) : cfg.getMargin(false, 1));
			}
		}

		if(host.prevComps != null) 
		{

			if(portrait) 
			{
				host.prevComps.setX(host.selectedIndex);
				host.prevComps.setY(-dragOffset);
			} 
			else 
			{

				host.prevComps.setX(cfg.getMargin(false, 1)-dragOffset);
				host.prevComps.setY(host.focusIndex);
			}
		}

		if(portrait) 
		{
			background.setX(scrollOffset);
			background.setY(0);
		} else {
			background.setX(0);
			background.setY(scrollOffset);
		}
	}
	

	/**
	 * Returns false without starting anything.
	 */
	public final boolean startMove(int direction) 
	{
		return false;
	}

	public final Animation createAnim(int duration, byte mode) 
	{
		Animation anim = null;
		int pos;
		boolean portrait = host.screen.isPortrait();

		switch (mode) 
		{
		case 0: //show
			int hiddenPos;
			int shownPos;
			// A floating panel starts from its current coordinate, so a show interrupted midway
			// continues from there; otherwise it starts from hiddenPos.
			if(portrait) 
			{
				hiddenPos = host.getWidth()-getEdgeOffset(false);
				shownPos = -getEdgeOffset(true);
				pos   = host.isFloating() ? host.comps.getX() : hiddenPos;
			} else {
				hiddenPos = host.getHeight()-getEdgeOffset(false);
				shownPos = -getEdgeOffset(true);
				pos   = host.isFloating() ? host.comps.getY() : hiddenPos;
			}
			// Duration is scaled by the share of the full distance still left. Example: width 300,
			// opener 60 and marker 20 give hiddenPos 240 and shownPos -20; a floating panel at x 110 gets
			// (-20-110)/(-20-240) = 0.5 of the duration.
			duration = (int)((((float)(shownPos - pos)/(shownPos - hiddenPos))*duration));
			anim = Animation.create(pos, shownPos, duration);
			
			scrollAnim = anim;
			scrollOffset = anim.getStartValue();
			movingBackward = false;
			break;
		case 1: //hide
			// Hide also scales the duration by the share still to travel, starting from the
			// background's current position. Example: x 0, width 300, opener 60 and border 20 give
			// hiddenPos 240 and shownPos -20; a background at 110 gets (240-110)/(240+20) = 0.5 of
			// the duration.
			hiddenPos = portrait ? (host.getX()+host.getWidth()) : (host.getY()+host.getHeight());
			shownPos = -getEdgeOffset(true);
			hiddenPos -= getEdgeOffset(false);
			pos = (portrait ? background.getX() : background.getY());
			duration = (int)((((float)(hiddenPos - pos)/(hiddenPos - shownPos))*duration));
			anim = Animation.create(pos, hiddenPos, duration);
			
			scrollAnim = anim;
			scrollOffset = anim.getStartValue();
			movingBackward = true;
			break;
		case 2: //drag
			// A drag runs across the other axis (height in portrait, width in landscape), matching
			// the offsets positionItems applies.
			anim = Animation.create(0, portrait ? host.getHeight() : host.getWidth(), duration);
			dragOffset = anim.getStartValue();
			dragAnim = anim;
			break;
		}
		return anim;
	}


	/**
	 * Same flow as the base without the move branch, placing panels through this class's
	 * positionItems.
	 */
	public final boolean updateAnims() 
	{
		boolean updated;
		boolean finished;

		updated = false;
		if(dragAnim != null) 
		{
			finished = dragAnim.isFinished();
			dragOffset = dragAnim.currentValue();
			positionItems();
			if(finished) 
			{
				dragOffset = 0;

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
			positionItems();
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
	 * Drops show, hide and drag without completing them and selects opener index 0, while onDetach
	 * selects 1; both cast host.screen to CarouselScreen.
	 */
	final void clearAnims() 
	{
		scrollAnim = null;
		dragAnim = null;
		((CarouselScreen)host.screen).opener.selectIndex(0);
	}

	final void onDetach() {
		((CarouselScreen)host.screen).opener.selectIndex(1);
	}

	final int getAnchorOffset() 
	{
		return 0;
	}


	final void activateItem(int i)
	{

	}

	/**
	 * prevIndex records the previously current index, not a wrapped neighbor; example: with
	 * current 2, setCurrent(5) leaves prevIndex 2.
	 */
	public final void setCurrent(int index) 
	{
		prevIndex = currentIndex;
		currentIndex = index;
	}

	/**
	 * Reapplies orientation to panels built by createHandler: the casts need a SizedLayout, and
	 * host.comps must be non-null. FlowLayout 1, mirroring and the stretch flags follow portrait;
	 * FlowLayout 2 and vertical scroll follow landscape.
	 */
	public final void onAttach() 
	{
		boolean portrait = host.screen.isPortrait();

		SizedLayout sz = (SizedLayout)host.comps.getLayout();
		sz.setStretch(portrait, !portrait);
		sz.setInner(new FlowLayout(portrait ? 1 : 2));
		host.comps.setMirrored(portrait);
		host.comps.setVerticalScroll(!portrait);

		if(host.prevComps != null) 
		{
			sz = (SizedLayout)host.prevComps.getLayout();
			sz.setStretch(portrait, !portrait);
			sz.setInner(new FlowLayout(portrait ? 1 : 2));
			host.prevComps.setMirrored(portrait);
			host.prevComps.setVerticalScroll(!portrait);
		}
	}

	/**
	 * Builds the same orientation setup in a new touch container, padding side 3 in portrait or 2
	 * in landscape by the opener's width or height and zeroing the other; the container cannot be
	 * selected or dragged and overlays the host.
	 */
	public final Panel createHandler() 
	{
		boolean portrait = host.screen.isPortrait();

		FlowLayout fl = new FlowLayout(portrait ? 1 : 2);
		SizedLayout sz = new SizedLayout(fl, SizedLayout.MODE_COLUMN);
		sz.setStretch(portrait, !portrait);

		ui.touch.TouchContainer cont = new ui.touch.TouchContainer();
		cont.getStyle().setPadding(portrait ? 3 : 2, 
				portrait ? ((CarouselScreen)host.screen).opener.getPreferredSize().getWidth() : ((CarouselScreen)host.screen).opener.getPreferredSize().getHeight());
		cont.getStyle().setPadding(!portrait ? 3 : 2, 0);
		cont.setLayout(sz);
		cont.setMirrored(portrait);
		cont.setVerticalScroll(!portrait);
		cont.setSelectable(false);
		cont.setOverlay(host);
		cont.setDragEnabled(false);
		return cont;
	}

	public final void setItem(int index, Component item) 
	{
		if(index == -1) 
		{
			items = new ListItem[host.items.length];
		} else
			items[index] = (ListItem)item;
	}

	/**
	 * Only records the index; this class keeps no focus or active state for its items.
	 */
	final void selectIndex(int index) 
	{
		currentIndex = index;
		targetIndex = index;
	}


	/**
	 * Overridden so wrapping counts this class's ListItem array rather than the base array, which
	 * setItem here never fills.
	 */
	protected final int wrapNext(int i) 
	{
		int index;
		index = i+1;
		if(index >= items.length)
			index = 0;
		return index;
	}

	protected final int wrapPrev(int i) 
	{
		int index;
		index = i-1;
		if(index < 0)
			index = items.length - 1;
		return index;
	}

	/**
	 * Unlike the base, this sets no item foreground color.
	 */
	public final void applyColorScheme(boolean state) {
		SkinRenderer.getInstance().prepareCarousel(host, background, state, host.screen.isPortrait());
	}

	/**
	 * With outside true, returns a border image size (image 2's width in portrait, image 0's
	 * height in landscape, or 0 if that image is missing); with false, the opener's width or
	 * height.
	 */
	private int getEdgeOffset(boolean outside) 
	{
		int size;
		if(outside) 
		{
			if(host.screen.isPortrait()) 
			{

				ToolkitImage img = background.getBorder().images[2];
				size = img != null ? img.getWidth() : 0;
			} 
			else 
			{
				ToolkitImage img = background.getBorder().images[0];
				size = img != null ? img.getHeight() : 0;
			}
		} 
		else 
		{
			if(host.screen.isPortrait()) size = ((CarouselScreen)host.screen).opener.getWidth();
			else size = ((CarouselScreen)host.screen).opener.getHeight();
		}
		return size;
	}

}
