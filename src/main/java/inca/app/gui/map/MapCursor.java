/*
 * Wraps a MapView in a focusable component. Key and pointer events go to the view, and size, width
 * and top-margin changes are copied onto it; painting is left to the view. A smooth scroll starts
 * in animateScroll, which builds one animation per axis and registers with the screen. The screen
 * then calls update() each frame, which turns animation progress into scrollBy deltas and
 * unregisters once both axes finish. activate() makes this component the view's cursor listener
 * and pushes the stored modes; stop() detaches it again.
 */
package inca.app.gui.map;

import app.core.io.Filter;
import app.location2.LocationItem;
import app.ui.layout.AnimationConfig;
import app.ui.layout.BaseScreen;
import app.ui.layout.HeaderContainer;
import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.Toolkit;
import app.ui.widget.anim.Animation;
import app.ui.widget.geom.Dimension;
import inca.app.PolarisApp;

public class MapCursor extends Component implements Filter
{
    protected MapView canvas = null;
    protected BaseScreen map = null;

    private PolarisApp screen = null;

    private Animation moveX = null;

    private Animation moveY = null;

    private int scrollX = -1; // smooth scroll position

    private int scrollY = -1;

    /**
     * Larger of the screen's width and height. For example, 240x320 gives 320.
     */
    public int maxSize = -1;

    public byte displayMode = 1;

    public byte mode = 0;

    public MapCursor( PolarisApp screen, BaseScreen map )
    {
        this.screen = screen;
        this.map = map;
        canvas = this.screen.getMapView();
        setFocusable( true );

        int width = Toolkit.getInstance().getScreenWidth( this.map );
        int height = Toolkit.getInstance().getScreenHeight( this.map );
        maxSize = width > height ? width : height;
    }

    /**
     * Returns false for every key code.
     */
    public final boolean isAccepted( int keyCode )
    {
        return false;
    }

    /**
     * The component stays focusable only while the view uses the key, and it repaints only then.
     */
    public void onKeyPressed( int keyCode )
    {
        boolean handled = false;

        if ( isActive() )
        {
            handled = canvas.handleKeyRelease( keyCode );
        }

        setFocusable( handled );

        if ( handled )
        {
            repaint();
        }
    }

    public void onKeyReleased( int keyCode )
    {
        boolean handled = false;

        // '#' and '*' keys, and characters the app treats as those keys, reach the view even while
        // this component is inactive.
        if ( isActive() || keyCode == '#' || keyCode == '#' || keyCode == '*'
                || keyCode == '*' || screen.isCharSupported( (char) keyCode, '#' )
                || screen.isCharSupported( (char) keyCode, '#' )
                || screen.isCharSupported( (char) keyCode, '*' )
                || screen.isCharSupported( (char) keyCode, '*' ) )
        {
            handled = canvas.handleKeyEvent( keyCode );
        }

        setFocusable( handled );

        if ( handled )
        {
            repaint();
        }
    }

    public final void onKeyDown( int keyCode )
    {
        boolean handled = false;

        if ( isActive() )
        {
            handled = canvas.handleKeyHold( keyCode );
        }

        setFocusable( handled );

        if ( handled )
        {
            repaint();
        }
    }

    /**
     * Each axis animates from its start value dx/dy to start plus offset ex/ey. Registration
     * happens only when neither axis was already animating, so calling this during a running
     * scroll replaces the animations without registering twice.
     */
    public final void animateScroll( int dx, int ex, int dy, int ey )
    {
        scrollX = dx;

        if ( moveX == null && moveY == null )
        {
            map.register( this );
        }

        moveX = Animation.createWithSpeed( scrollX, scrollX + ex, AnimationConfig.getAnimDuration( "MapMovedSpeed" ) );
        moveX.start();

        scrollY = dy;

        if ( moveX == null && moveY == null )
        {
            map.register( this );
        }

        moveY = Animation.createWithSpeed( scrollY, scrollY + ey, AnimationConfig.getAnimDuration( "MapMovedSpeed" ) );
        moveY.start();
    }

    /**
     * The view changes only when the mode differs. Without refresh, the new mode is just stored,
     * and the next activate() sends it to the view.
     */
    public final void setMode( byte mode, boolean refresh )
    {
        boolean modeChanged = displayMode != mode;

        if ( modeChanged )
        {
            displayMode = mode;

            if ( refresh )
            {
                canvas.setDisplayMode( displayMode );
                canvas.reactivate();
            }
        }
    }

    public final void activate( int key )
    {
        // The listener and both modes must be set before the view's own activate, so that it
        // starts in the right state.
        canvas.setCursorListener( this );
        canvas.setDisplayMode( displayMode );
        canvas.setMode( mode );
        canvas.activate( key );
        repaint();
    }

    public final void placeItem( LocationItem item, int mode, int move )
    {
        canvas.scrollToPlace( item, mode, move );
    }

    public final void scrollVertical( int scrollDir, int amount, boolean isPage )
    {
        canvas.scrollBy( 0, amount, true );
    }

    /**
     * Clears the view and drops this component as its listener. The zoom bar is hidden only if the
     * view has one.
     */
    public void stop()
    {
        canvas.clear();
        canvas.setCursorListener( null );

        if ( canvas.zoomBar != null )
        {
            canvas.zoomBar.hide();
        }
    }

    /**
     * Screen width minus floatingMargins[1] and [3], and screen height minus the map's preferred
     * height. For example, 240 wide with margins 5 and 5 gives 230.
     */
    protected final Dimension calcPreferredSize()
    {
        int width =
                Toolkit.getInstance().getScreenWidth( this.map ) - map.floatingMargins[1]
                        - map.floatingMargins[3];

        int height = Toolkit.getInstance().getScreenHeight( map ) - map.getPreferredHeight();

        return new Dimension( width, height );
    }

    public final void setSize( Dimension sz )
    {
        super.setSize( sz );
        canvas.setSize( sz.getWidth(), sz.getHeight() );
    }

    public final void setWidth( int width )
    {
        super.setWidth( width );
        canvas.setWidth( width );
    }

    /**
     * When the header content is fully opaque (alpha 255), the margin shrinks by header height
     * minus bar height. For example, 40 - (60 - 20) = 0. The result is set on this component and
     * passed to the view's setOffsetX.
     */
    public final void setMarginTop( int margin )
    {
        HeaderContainer header = map.getHeader( false );

        int adj = 0;

        if ( header != null && header.getContent() != null )
        {
            if ( ( header.getContent().getStyle().getTransparency() & 0xFF ) == 255 )
            {
                adj = header.getHeight() - header.getBarHeight();
            }
        }

        margin -= adj;
        super.setMarginTop( margin );
        canvas.setOffsetX( margin );
    }

    /**
     * Moves the top down by the header component's height. For example, top 0 with a 30-pixel
     * header becomes 30.
     */
    public final void setTop( int top )
    {
        Component headerComponent = map.getHeader( true );
        int adj = 0;

        if ( headerComponent != null )
        {
            HeaderContainer header = (HeaderContainer) headerComponent;
            adj = headerComponent.getSize().getHeight();
        }

        top += adj;
        super.setTop( top );

    }

    public final void setOffsets( int l, int t, int r, int b )
    {
        canvas.setOffsets( l, t, r, b );
    }

    public final byte getDisplayLevel()
    {
        return canvas.getDisplayLevel();
    }

    public void onPointerPressed( int px, int py )
    {
        // A press makes this component the owner of the gesture; the release clears the owner again.
        getScreen().track( this );
        canvas.onScrollX( px, py );
    }

    public void onPointerDragged( int direction, int rate )
    {
        canvas.onScrollY( direction, rate );
    }

    public void onPointerReleased( int px, int py )
    {
        getScreen().track( null );
        canvas.onScrollTo( px, py );
    }

    public final int getZoom()
    {
        return ( canvas ).zoom;
    }

    public final void resizeTo( int w, int h )
    {
        setBounds( new Dimension( w, h ) );
        canvas.setSize( w, h );
    }

    public final void paint( Surface dc )
    {
        canvas.paint( dc, null );
    }

    /**
     * Only applies this component's style; the map itself is drawn in paint().
     */
    public final void paintBase( Surface dc )
    {
        super.applyStyle( dc );
    }

    public final void paintCursor( Surface dc )
    {
        super.applyStyle( dc );
    }

    /**
     * Each frame passes previous minus current position to scrollBy. For example, moving from 10
     * to 14 gives scrollBy(-4, ...). An axis with no animation is reset to 0, so it adds no delta.
     * isDone is read before getValue, so the last value is still applied before the animation is
     * dropped. When both axes are finished, the component unregisters and resets the selection.
     * setSelectionStart then receives the final positions, and it returns true.
     */
    public final boolean update()
    {
        int dx = 0;
        int dy = 0;

        if ( moveX != null )
        {
            boolean isDone = moveX.isDone();
            dx = scrollX;
            scrollX = moveX.getValue();

            if ( isDone )
            {
                moveX = null;
            }
        }
        else
        {
            dx = scrollX = 0;
        }

        if ( moveY != null )
        {
            boolean isDone = moveY.isDone();
            dy = scrollY;
            scrollY = moveY.getValue();

            if ( isDone )
            {
                moveY = null;
            }
        }
        else
        {
            dy = scrollY = 0;
        }

        canvas.scrollBy( dx - scrollX, dy - scrollY );

        if ( moveX == null && moveY == null )
        {
            map.unregister( this );
            canvas.resetSelection();
        }

        canvas.setSelectionStart( scrollX, scrollY );

        return true;
    }

}
