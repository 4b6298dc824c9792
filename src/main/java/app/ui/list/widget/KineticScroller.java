/*
 * Runs a timed scroll animation for the content of a VirtualListPanel in phases passed to
 * isAccepted. Phase 1 resets the state and schedules phase 2 after the skin's pause. Phase 2 reads
 * the content's offset and, if it is negative, marks the scroller as flinging and adds the owner
 * to the dispatcher. Phase 3 schedules phase 1 again. applyPosition pushes stepCount, signed by
 * direction, onto Drawable or TextArea content, and setDragging starts or stops the cycle.
 */
package app.ui.list.widget;

import app.ui.layout2.ItemFactory;
import app.screen.SkinRenderer;
import app.ui.widget.Panel;
import app.ui.TextArea;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.Drawable;
import app.ui.widget.event.Movable;
import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;

/**
 * La clase {@link KineticScroller} es una entidad abstracta que pretende 
 *'dar vida' a una activity animation dentro de un {@link Component} visible,
 * y puede engarzarse con una {@link VirtualListPanel} 
 */
public abstract class KineticScroller implements Filter, Movable,
		ItemFactory {
	public boolean flinging;
	private boolean dragging;
	private boolean edgeFlag;
	private int direction;
	public int stepCount;
	public int position;
	private TimerNode animator;
	private VirtualListPanel owner;
	public int scrollSlop;
	public long startTime;

	public KineticScroller() {
		super();
	}

	public KineticScroller(VirtualListPanel owner) {
		super();
		this.owner = owner;
		flinging = dragging = false;
		edgeFlag = true;
		// Mirrored owners get direction -1, so applyPosition negates the step count: stepCount 5
		// gives offset -5.
		direction = owner.isMirrored() ? -1 : 1;
		scrollSlop = SkinRenderer.getInstance().incrementPosition;
	}

	/**
	 * Turning dragging on restarts the cycle through onSelectionChanged. Turning it off cancels
	 * any pending timer through reset.
	 */
	public final void setDragging(boolean dragging) {
		this.dragging = dragging;
		if (dragging) {
			if (this.dragging)
				onSelectionChanged(-1, -1);
		} else {
			reset();
		}
	}
	
	/**
	 * Only stops the timer and clears the flinging state. position, the dispatcher registration
	 * and the painted offset are left as they are.
	 */
	public final void reset() {
		if (animator != null) {
			IncaTimer.cancel(animator);
			animator = null;
		}
		stepCount = 0;
		flinging = false;
	}

	/**
	 * Obtiene el componente cuyo contenido se desplaza.
	 * @return el componente activo o <code>null</code>
	 */
	public abstract Component getContent();

	/**
	 * Without an instant flinging request, the content is put back at offset 0 and stepCount is
	 * cleared. Content that is neither Drawable nor TextArea is returned unchanged.
	 */
	public final Component applyPosition(boolean instantaneus) {
		final Component current = getContent();
		if (current == null)
			return current;
		if (current instanceof Drawable) {
			final Drawable graph = (Drawable) current;
			if (instantaneus && flinging) {
				graph.setOffset(stepCount * direction);
				// The edge flag is shown only at step 0 and is cleared during any nonzero step.
				if (stepCount == 0)
					graph.setEdgeFlag(edgeFlag);
				else
					graph.setEdgeFlag(false);
			} else {
				graph.setOffset(0);
				graph.setEdgeFlag(edgeFlag);
				stepCount = 0;
			}
		} else {
			if (current instanceof TextArea) {
				final TextArea area = (TextArea) current;
				if (instantaneus && flinging) {
					area.setColumns(stepCount * direction);
				} else {
					area.setColumns(0);
				}
			}
		}

		return current;
	}

	/**
	 * The coordinates are ignored. While dragging with content present, this restarts the cycle at
	 * phase 1 and zeroes the content's displacement.
	 */
	public final void onSelectionChanged(int x, int y) {
		Component activeItem = getContent();
		if (dragging && activeItem != null) {
			isAccepted(1);
			if (activeItem instanceof Drawable) {
				final Drawable graph = (Drawable) activeItem;
				graph.setOffset(0);
			} else if (activeItem instanceof TextArea) {
				final TextArea area = (TextArea) activeItem;
				area.setColumns(0);
			}
		}
	}

	// 1: reinicia y programa el arranque; 2: arranca el desplazamiento;
	// 3: programa un nuevo ciclo tras la pausa
	public final boolean isAccepted(int phase) {
		final Dispatcher dispatcher = owner.getDispatcher();
		if (phase == 1) {
			if (dispatcher != null)
				dispatcher.remove(owner);
			flinging = false;
			stepCount = 0;
			position = 0;
			IncaTimer.cancel(animator);
			animator = IncaTimer.schedule(2, this,
					SkinRenderer.getInstance().pauseBeforeAnim);
			owner.repaint();
		} else if (phase == 2) {
			IncaTimer.cancel(animator);
			Component activeItem = getContent();
			if (activeItem == null)
				return false;
			if (activeItem instanceof Drawable) {
				position = ((Drawable) activeItem).getScrollOffset();
			} else if (activeItem instanceof TextArea) {
				position = ((TextArea) activeItem).getRemainingSpace();
			}
			// Scrolling starts only for a negative position. Otherwise this returns false and the
			// owner is not added to the dispatcher.
			if (position < 0) {
				stepCount = 0;
				this.flinging = true;
				owner.scroller = this;
				if (dispatcher != null)
					dispatcher.add(this.owner);
			} else
				return false;
		} else if (phase == 3) {
			if (dispatcher != null)
				dispatcher.remove(owner);
			animator = IncaTimer
					.schedule(1, this,
							SkinRenderer.getInstance().pauseAfterAnim);
			owner.repaint();
		}
		return false;
	}
}
