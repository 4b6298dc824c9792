package inca.app.gui.touch.screens.itinerary;

import inca.app.PolarisApp;
import inca.app.gui.map.MapView;

import app.ui.widget.Panel;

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
		mapLayer = (MapView)app.getMapView();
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

	/*= Dummy pointer event handlers =*/

	/** {@inheritDoc} */
	public final void onPointerReleased(int x, int y){
	}

	/** {@inheritDoc} */
	public final void onPointerDragged(int x, int y){
	}
}
