/*
 * Draws a map pin for a LocationItem at the spot given by projecting its packed coordinates
 * through the MapView's zoom and origin. The pin shows as a static icon, or, after start(), as a
 * sprite animation that plays once. While it plays, the pin is registered on the layer's screen as
 * Animated. update() moves to the next frame and, on the last one, removes the pin, goes back to
 * the icon and notifies the listener.
 */
package inca.app.gui.map;

import app.location2.LocationItem;
import app.route.RouteWalker;
import app.ui.WaitIndicator;
import app.ui.layout.AnimationConfig;
import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.anim.Animation;
import app.ui.widget.anim.Animated;
import app.ui.widget.style.ConfigStore;
import inca.app.listener.PinListener;

import java.util.Vector;

public final class PinMarker implements Animated
{
    /**
     * Packed item coordinates: the high word and the low int are unpacked separately in paint().
     */
    private long startTick = Long.MIN_VALUE;
    private ToolkitImage image = null;
    private Animation animation = null;
    private int pinPaletteId;
    private int frameCount;
    private int offsetY;
    private int frameIndex = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    Vector frames;
    private boolean active = false;
    private PinListener listener = null;
    Component mapLayer = null;
    private MapView cursor = null;
    private LocationItem target;

    public PinMarker( LocationItem item, MapView drawFilter )
    {
        target = item;
        startTick = item.packedCoords;
        cursor = drawFilter;
        image = item.getIcon( (byte) 2 );

        ConfigStore settings = ConfigStore.getInstance();

        // Used as the duration of the frame animation.
        pinPaletteId = AnimationConfig.getAnimDuration( "pin" );
        offsetY = settings.getValue( "pin", "offsetY" );

        frames = WaitIndicator.loadFrames( "/i/pin_sprite/pin_sprite_<frame>.png" );
        frameCount = frames.size();

        // With no frames loaded, frame width and height stay 0, which also affects where the
        // static icon is drawn.
        if ( frameCount > 0 )
        {
            ToolkitImage firstFrame = (ToolkitImage) frames.elementAt( 0 );
            frameWidth = firstFrame.getWidth();
            frameHeight = firstFrame.getHeight();
        }
    }

    public final void paint( Surface dc )
    {
        long deltaPos =
                RouteWalker.deltaPacked( RouteWalker.highWord( startTick ), (int) startTick, ( cursor ).zoom,
                                         cursor.origin );

        int prvWidth, prvHeight, prvLeft, prvTop;

        // The pin is centred horizontally and its bottom edge rests on the point, shifted by
        // offsetY. For example, delta (100, 200) with a 20x30 frame and offsetY 4 gives (90, 174).
        // The static icon uses the same position, which comes from the frame size.
        int cx = RouteWalker.highWord( deltaPos ) - ( frameWidth >> 1 );
        int cy = (int) deltaPos - frameHeight + offsetY;

        if ( active )
        {
            // The caller's clip is saved and restored so that clipping to the frame does not
            // affect later drawing.
            prvLeft = dc.getClipX();
            prvTop = dc.getClipY();
            prvWidth = dc.getClipWidth();
            prvHeight = dc.getClipHeight();
            dc.clipRect( cx, cy, frameWidth, frameHeight );
            dc.drawImage( (ToolkitImage) frames.elementAt( frameIndex ), cx, cy );
            dc.setClip( prvLeft, prvTop, prvWidth, prvHeight );
        }
        else if ( image != null )
        {
            dc.drawImage( image, cx, cy );
        }
    }

    /**
     * Runs through frames 0 to frameCount-1 once. Without a layer screen the pin is not
     * registered, and the listener is notified at once instead.
     */
    public final void start( PinListener listener, Component layer )
    {
        this.listener = listener;
        mapLayer = layer;
        active = true;
        animation = Animation.create( 0, frameCount - 1, pinPaletteId );
        animation.start();

        if ( mapLayer != null && mapLayer.getScreen() != null )
        {
            mapLayer.getScreen().add( this );
        }
        else if ( this.listener != null )
        {
            this.listener.notifyChanged();
        }
    }

    /**
     * The frame index is set before the done check, so the last frame is applied. The method
     * returns false on every call.
     */
    public final boolean update()
    {
        if ( animation != null )
        {
            boolean dataChanged = animation.isDone();
            frameIndex = animation.getValue();

            if ( dataChanged )
            {
                if ( mapLayer != null )
                {
                    mapLayer.getScreen().remove( this );
                }

                active = false;

                if ( listener != null )
                {
                    listener.notifyChanged();
                }
            }

            if ( mapLayer != null )
            {
                mapLayer.getScreen().repaint();
            }
        }

        return false;
    }

    /**
     * Equal to the LocationItem it wraps, which lets the pin be matched against an item.
     */
    public final boolean equals( Object o )
    {
        if ( o instanceof LocationItem )
        {
            return target.equals( o );
        }
        return super.equals( o );
    }
}
