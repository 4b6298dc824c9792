package ui.touch;

import app.ui.widget.Dispatcher;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.LayoutManager;

/**
 * Es una entidad encapsuladora de una ventana 
 * gr√°fica 
 * que permite su scroll vertical al activar el efecto t√°ctil sobre
 * todo el panel.
 */
public class TouchContainer extends Panel {
	private Component overlay = null;
	private Component activeChild;
	private DragHandler dragHandler = null;

	public TouchContainer() {
		super();
		setTouchable(true);
		setVerticalScroll(true);
		setHorizontalScroll(false);
		dragHandler = new DragHandler(this, true);
		setAutoLayout(true);
	}

	/**
	 * Crea el contenedor con el layout indicado y desplazamiento vertical.
	 * @param layout
	 */
	public TouchContainer(final LayoutManager layout, final boolean autoLayout) {
		super();
		setLayout(layout);
		setDraggable(false);
		setHorizontalScroll(false);
		setVerticalScroll(true);
		setTouchable(true);
		dragHandler = new DragHandler(this, true);
		setAutoLayout(autoLayout);
	}

	public TouchContainer(final Component first) {
		super();
		setLayout(new BorderLayout());
		setHorizontalScroll(first.canScrollHorizontally());
		setVerticalScroll(first.canScrollVertically());
		setTouchable(true);
		// The handler's axis follows whether the child scrolls vertically. Otherwise it is
		// horizontal.
		dragHandler = new DragHandler(this, first.canScrollVertically());
		add("Center", first);
		setAutoLayout(true);
	}

	public TouchContainer(final Component first, final boolean autoLayout) {
		super();
		setLayout(new BorderLayout());
		setVerticalScroll(true);
		setTouchable(true);
		dragHandler = new DragHandler(this, true);
		add("Center", first);
		setAutoLayout(autoLayout);
	}
	
	// Scroll-pane options the screens set after creating the container.
	private boolean autoScroll = true;
	private boolean snapping;
	private boolean clipped = true;
	private boolean shadowVisible = true;
	private boolean centered;

	/** Whether the view scrolls by itself to keep the focused child in sight. */
	public final void setAutoScroll(final boolean autoScroll) {
		this.autoScroll = autoScroll;
	}

	/** Takes the focus on the screen showing this container. */
	public final void setFocus() {
		Dispatcher screen = getScreen();
		if (screen != null) {
			screen.setFocused(this);
		}
	}

	public final boolean isAutoScroll() {
		return autoScroll;
	}

	/** Whether a released drag settles on a child's edge. */
	public final void setSnapping(final boolean snapping) {
		this.snapping = snapping;
	}

	public final boolean isSnapping() {
		return snapping;
	}

	/** Whether painting of the children is clipped to the container's bounds. */
	public final void setClipped(final boolean clipped) {
		this.clipped = clipped;
	}

	public final boolean isClipped() {
		return clipped;
	}

	/** Whether the edge shadows of the scrolled content are painted. */
	public final void setShadowVisible(final boolean shadowVisible) {
		this.shadowVisible = shadowVisible;
	}

	public final boolean isShadowVisible() {
		return shadowVisible;
	}

	/** Whether content shorter than the view is centered in it. */
	public final void setCentered(final boolean centered) {
		this.centered = centered;
	}

	public final boolean isCentered() {
		return centered;
	}

	/**
	 * Establece una componente que tambi√©n recibe los avisos de inicio y
	 * fin del desplazamiento.
	 * @param overlay
	 */
	public final void setOverlay(final Component overlay) {
		this.overlay = overlay;
	}

	/**
	 * Every constructor creates dragHandler, so these checks only matter if a subclass clears it.
	 */
	public final void onPointerPressed(final int x, final int y) {
		if (dragHandler != null)
			dragHandler.onTouchStart(x, y);
	}

	public final void onPointerDragged(final int x, final int y) {
		if (dragHandler != null)
			dragHandler.onDragMove(x, y);
	}

	public final void onPointerReleased(final int x, final int y) {
		if (dragHandler != null)
			dragHandler.onDragEnd(x, y);
	}

	/**
	 * Any point inside returns the container itself, so touch events reach the drag handler.
	 * Children are found through super.componentAt in startDrag.
	 */
	public final Component findChildAt(final int x, final int y) {
		if (containsPoint(x, y))
			return this;
		return null;
	}

	public final void startDrag(final int x, final int y) {
	  final Component hijo;
		// The child under the press gets start, finish, cancel, enter and exit. A press on empty
		// space leaves it null and nothing is forwarded.
		if ((hijo = super.findChildAt(x, y)) != null && hijo != this) {
			activeChild = hijo;
			activeChild.startDrag(x, y);
		} else {
			activeChild = null;
		}
	}

	public final void finishDrag(final int x, final int y) {
		if (activeChild != null)
			activeChild.finishDrag(x, y);
	}

	public final void cancelDrag(final int x, final int y) {
		if (activeChild != null)
			activeChild.cancelDrag(x, y);
	}

	/**
	 * The child is notified first, then the overlay. onExit uses the same order.
	 */
	public final void onEnter() {
		if (activeChild != null)
			activeChild.onEnter();
		if (overlay != null)
			overlay.onEnter();
	}

	public final void onExit() {
		if (activeChild != null)
			activeChild.onExit();
		if (overlay != null)
			overlay.onExit();
	}

}
