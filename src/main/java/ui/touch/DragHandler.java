package ui.touch;

import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.Toolkit;
import app.ui.widget.anim.Animation;
import app.ui.widget.anim.Animated;
import app.ui.widget.geom.Dimension;

/**
 * Representa entidad independiente capaz de procesar eventos de toque para 
 * implementar el efecto de scroll sobre un {@link Component} para mostrar
 * todo el contenido de una vista en m√∫ltiples ventanas gr√°ficas.
 */
public final class DragHandler implements Animated {
	private int anchor; // & origin of displacement
	private int lastOffset; // & prev coordinate
	private boolean vertical = true; // default direction for autodrag (vertical fling)
	private boolean scrolling;
	private boolean flinging;
	private int maxOffset;
	private Component view;
	private Animation scroller;

	public DragHandler(final Component view, final boolean vertical) {
		super();
		this.view = view;
		this.vertical = vertical;
	}

	/**
	 * Ejecuta el inicio del rastreo sobre el contenedor.
	 * @param x coordenada horizontal de referencia
	 * @param y coordenada vertical de referencia 
	 */
	public final void onTouchStart(final int x, final int y) {
		updateMaxOffset(true);
		final boolean horizontal = view.canScrollHorizontally(), 
				vertical = view.canScrollVertically();
		// The axis changes only when the view scrolls on exactly one axis. If it scrolls on both
		// or neither, the constructor's axis stays.
		if (vertical && !horizontal)
			this.vertical = true;
		else if (!vertical && horizontal)
			this.vertical = false;
		Toolkit.getInstance().configure(this.vertical, true);
		// A press during an animation removes this handler from the dispatcher, which stops update
		// from moving the view further.
		if (scroller != null && view.getDispatcher().isAnimating(this)) { // an animation is still running: stop it
			view.getDispatcher().remove(this);
			scroller = null;
			final int current = this.vertical ? view.getOffsetY() : view.getOffsetX();
			if (current < 0 || current > maxOffset)
				moveTo(Math.max(0, Math.min(current, maxOffset)));
			view.onExit();
		}
		anchor = this.vertical ? y : x;
		view.startDrag(x, y);
	}
	
	/**
	 * Ejecuta el gesto de &quot;arrastre&quot; sobre el contenedor. Tras 
	 * superar un umbral de 10 pixels, se llama a {@link #moveTo(int)} 
	 * para la traslaci√≥n de los componentes en pantalla. 
	 * @param x coordenada horizontal de referencia
	 * @param y coordenada vertical de referencia 
	 */
	public final void onDragMove(final int x, final int y) {
		final int p = vertical ? y : x;
		if (!scrolling) {
			// Moves under 10 px stay with the child that startDrag picked. Once past 10 px, the
			// child's drag is cancelled and the container scrolls.
			if (Math.abs(p - anchor) < 10)
				// deben moverse al menos 10 pixeles para activar el scrolling
				return;
			view.cancelDrag(x, y);
			scrolling = true;
			// Both values are set to p so the first scrolling move has delta 0 and the view does
			// not jump.
			lastOffset = p;
			anchor = p;
			view.getDispatcher().track(view);
			view.onEnter();
		}
		lastOffset = anchor;
		anchor = p;
		// delta is the previous coordinate minus the current one. A finger going from y 200 to 185
		// adds 15 to the offset.
		final int delta = lastOffset - p;
		if (delta != 0)
			moveTo((vertical ? view.getOffsetY() : view.getOffsetX()) + delta);
	}

	/**
	 * Ejecuta la liberaci√≥n o el final del efecto de &quot;arrastre&quot; del 
	 * contenedor. Si se estaba desplazando, se lanza la animaci√≥n de inercia
	 * o de rebote; si no, se entrega la liberaci√≥n a los componentes.
	 * @param x coordenada horizontal de referencia
	 * @param y coordenada vertical de referencia 
	 */
	public final void onDragEnd(final int x, final int y) {
		if (scrolling) {
			final Dimension size = view.getContentSize();
			
			maxOffset = vertical ? size.getHeight() - view.getViewHeight() : size.getWidth() - view.getViewWidth();
			final int offset = vertical ? view.getOffsetY() : view.getOffsetX();
			// Inside [0, maxOffset) the release flings, with velocity clamped to ±1.2 and
			// deceleration 0.0006. Outside that range it animates back to the nearest edge over
			// 300. An offset equal to maxOffset takes the second path.
			if (offset >= 0 && offset < maxOffset) {
				float velocity = Toolkit.getInstance().getVelocity(vertical);
				if (velocity < -1.2f)
					velocity = -1.2f;
				else if (velocity > 1.2f)
					velocity = 1.2f;
				scroller = Animation.fling(offset, velocity, 0.0006f);
				flinging = true;
			} else {
				flinging = false;
				if (offset < 0) // out of top
					scroller = Animation.animateTo(offset, 0, 300);
				else
					// out of bottom
					scroller = Animation.animateTo(offset, Math.max(0, maxOffset), 300);
			}
			final Dispatcher dispatcher = view.getDispatcher();
			dispatcher.add(this);
			scroller.start();
			// Clearing scrolling means the next gesture has to pass the 10 px threshold again.
			scrolling = false;
			view.cancelDrag(x, y);
		} else {
			// No scroll happened, so the release goes to the child as a normal finish.
			updateMaxOffset(false);
			view.finishDrag(x, y);
		}
	}
	
	/**
	 * Ejecuta la actualizaci√≥n del desplazamiento m√°ximo del contenedor actual 
	 * de acuerdo con su estado interno. En caso de forzarlo o estar sucio se 
	 * le requerir√° al {@link Component} vinculado.
	 * @param force decisi√≥n de forzar la actualizaci√≥n de desplazamiento m√°ximo bueno
	 */
	private void updateMaxOffset(final boolean force) {
		if (force || view.isLayoutDirty())
			maxOffset = vertical ? view.getContentSize().getHeight() - view.getViewHeight() : view.getContentSize().getWidth() - view.getViewWidth();
	}


	/**
	 * Ejecuta el movimiento de <code>this.view</code> hacia el desplazamiento 
	 * registrado por {@link #scroller}. Al terminar la animaci√≥n se retira
	 * del {@link Dispatcher}.
	 */
	public final boolean update() {
		// The dispatcher calls this every frame. Once the handler leaves the dispatcher, the calls
		// stop.
		if (scroller == null || scroller.isFinished()) {
			// A bounce ends by snapping to its target. A fling already applied its last position.
			if (!flinging && scroller != null) // porque fue sobre la marcha
				moveTo(scroller.getPosition());
			final Dispatcher dispatcher = view.getDispatcher();
			dispatcher.remove(this);
			view.onExit();
			return false;
		}
		updateMaxOffset(false);
		final int offset = scroller.getPosition();
		// Look if we have finished rebounding
		if (flinging && (offset < 0 || offset >= maxOffset)) {
			if (offset < 0)
				moveTo(0);
			else if (offset >= maxOffset)
				moveTo(maxOffset);
			final Dispatcher dispatcher = view.getDispatcher();
			dispatcher.remove(this);
			view.onExit();
		} else
			// view update
			moveTo(offset);
		return false;
	}

	/**
	 * Delega el pintado en el contenedor identificado por <code>this.view</code>
	 * @param event lienzo sobre el que se pinta
	 */
	public final void paint(final Surface event) {
		view.paint(event);
	}

	/**
	 * Ejecuta el desplazamiento del contenido completo de la ventana
	 * gr√°fica, vertical u horizontal seg√∫n {@link #vertical}, siempre que
	 * el contenedor admita desplazamiento.
	 * @param position desplazamiento deseado sobre este contenedor gr√°fico, ya
	 *        sea vertical o horizontal  
	 */
	private void moveTo(final int position) {
		// moveTo does not clamp. Callers keep position within range.
		if (!view.canScrollVertically() && !view.canScrollHorizontally())
			return;
		if (vertical)
			view.setOffsetY(position);
		else
			view.setOffsetX(position);
	}
}
