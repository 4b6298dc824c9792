/*
 * Holds a map positioning request (target item, zoom index, anchor) and applies it to the app's
 * MapView. A zoom of -1 means the zoom is left alone. Anchor 3 means the tracking mode is not
 * changed.
 */
package inca.app.gui.map;

import app.location2.LocationItem;
import inca.app.PolarisApp;

public final class MapPlacement
{
    private LocationItem target = null;
    private int index = -1;
    private byte anchor = 3;
    private boolean useLayerRef = false;

    public MapPlacement( LocationItem item, int zoom, byte align )
    {
        configure( item, zoom, align );
    }

    public MapPlacement( LocationItem item, byte align )
    {
        configure( item, -1, (byte) 1 );
    }

    public MapPlacement( LocationItem item, int zoom )
    {
        configure( item, zoom, (byte) 3 );
    }

    /**
     * Sets useLayerRef, so apply() takes the zoom from the item's distance to the view center
     * instead of a fixed index.
     */
    public MapPlacement( LocationItem item, byte align, boolean noZoom )
    {
        configure( item, -1, (byte) 1 );
        useLayerRef = true;
    }

    private void configure( LocationItem item, int zoom, byte anchor )
    {
        target = item;
        this.index = zoom;
        this.anchor = anchor;
    }

    /**
     * Zoom is set before selectItem, so the item is placed at the new zoom. For example,
     * MapPlacement(item, 5) sets zoom 5, then calls selectItem(item, 3, redraw), and leaves
     * tracking as it is.
     */
    public final void apply( PolarisApp pilots, boolean redraw )
    {
        MapView viewport = pilots.getMapView();

        if ( useLayerRef )
        {
            if ( target != null )
            {
                viewport.setZoom( viewport.distanceToCenter( target ) );
            }
        }
        else if ( index != -1 )
        {
            viewport.setZoom( index );
        }

        if ( target != null )
        {
            viewport.selectItem( target, anchor, redraw );
        }

        if ( anchor != 3 )
        {
            viewport.setTrackingMode( anchor );
        }
    }

}
