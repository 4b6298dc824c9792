package inca.app.gui.touch.screens.itinerary;

import inca.app.PolarisApp;
import inca.app.gui.map.MapView;

import app.ui.widget.Surface;
import app.ui.widget.Panel;
import app.ui.widget.geom.Bounds;

/**
 *	Represents panel with route alternative map.
 */

class TrafficMapPanel extends Panel {

	/**
	 * Map layer holder.
	 */
	private MapView mapLayer;

	/*= Service methods =*/

	/**
	 * Creates and initializes map panel.
	 * @param app application instance
	 */
	public TrafficMapPanel(PolarisApp app)
	{
		getCanvas().setBackground(0);
		// The cast throws ClassCastException if navigationMode() does not return a MapView.
		mapLayer = app.getMapView();
		mapLayer.setMode((byte) 1);
	}

	/*= Public methods =*/

	/**
	 * Refreshes map panel.
	 */
	public final void refresh()
	{
		// The map layer is refreshed before the panel itself.
		mapLayer.reactivate();
		super.repaint();
	}

	/**
	 * Attaches map to UI container.
	 */
	public final void attachMapLayer()
	{
		// Must be called before the map can show; onResumed calls it after placement.
		getCanvas().attach(mapLayer);
	}

	/** The map layer drawn as this panel's content once attached; null before. */
	private MapView shownLayer;

	/** The surface the map is drawn on: the panel itself. */
	final TrafficMapPanel getCanvas() {
		return this;
	}

	/** Makes the panel draw the given map layer over its whole area. */
	final void attach(MapView layer) {
		shownLayer = layer;
		repaint();
	}

	protected void paintContent(Surface g) {
		if (shownLayer != null) {
			g.translate(getX(), getY());
			shownLayer.paint(g, new Bounds(0, 0, getWidth(), getHeight()));
			g.translate(-getX(), -getY());
		}
	}

	/*= Dummy pointer event handlers =*/

	/** {@inheritDoc} */
	public final void onPointerReleased(int x, int y){
	}

	/** {@inheritDoc} */
	public final void onPointerDragged(int x, int y){
	}
}
