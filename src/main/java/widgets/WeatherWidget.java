/*
 * Fetches weather near the current position from CityRequestManager and shows the answer in a
 * single-label WeatherComponent. onTransitionStart creates the component, sends a type-3 request
 * with this widget as listener, and shows the wait state. onCitiesReceived then fills the
 * component or marks no data, and onLoadTimeout turns a still-empty wait state into a no-data
 * message. Visibility changes pause painting and re-request only after a pointDistance above
 * 10000. onSlideComplete drops the component so that the next transition builds a new one.
 */
package widgets;

import app.route.RouteWalker;
import app.ui.layout.Widget;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Surface;
import app.ui.widget.layout.BorderLayout;
import inca.app.PolarisApp;
import app.location2.LocationItem;
import inca.parking.cities.CityRecord;
import inca.parking.cities.CityListener;
import inca.parking.cities.CityRequestManager;
import app.lookup.StringTable;
import app.core.io.TimerNode;
import app.core.io.IncaTimer;

import java.util.Hashtable;
import java.util.Vector;

public  class  WeatherWidget  extends Widget  implements CityListener
{
   private PolarisApp positionProvider = null;
   private WeatherComponent weatherComp;
   private CityRequestManager weatherService;
   /**
    * Stays true until a usable record arrives; onLoadTimeout reads it.
    */
   private boolean          noData;
   /**
    * While true, paint draws nothing.
    */
   private boolean          paused;
   /**
    * Position used by the latest request, against which the 10000 distance threshold is measured.
    */
   private LocationItem     lastPosition;
   private TimerNode    pendingTask;
   private boolean          canPause;
   private ToolkitImage           icon;
   private ToolkitImage           disabledIcon;

   public final boolean loadProperties( Object owner, Hashtable params )
   {
      pendingTask = null;
      canPause = true;
      // On screen 530, canPause stays false, so becoming invisible never pauses the widget there.
      if ( manager.getScreenId() == 530 )
         canPause = false;
      positionProvider = (PolarisApp) owner;
      noData = true;
      setLayout( new BorderLayout());
      setSelectable( true );
      getStyle().setAlignment( 1 );
      getStyle().setPadding( 3, 3, 3, 3 );
      String iconPath = "/i/carousel/carousel_common/weather_cicon";
      icon = loadImage( new StringBuffer().append( iconPath ).append( ".png" ).toString(), true );
      disabledIcon = loadImage( new StringBuffer().append( iconPath ).append( "_dis.png" ).toString(), true );
      return true;
   }

   public final void paint( Surface context )
   {
      if ( paused )
         return;
      super.paint( context );
   }

   public final void onTransitionStart()
   {
      if ( weatherComp == null )
      {
         weatherComp = new WeatherComponent( false );
         addAt( "Center", weatherComp );
      }
      // The request uses lastPosition, which moves to the current position only on the first call
      // or after a distance above 10000, so small moves reuse the earlier position.
      LocationItem position = positionProvider.getCurrentLocation( false );
      int distance = 0;
      if ( lastPosition != null )
         distance = RouteWalker.pointDistance( position, lastPosition );
      // keep the previous position unless it moved far enough
      if ( lastPosition == null || distance > 10000 )
         lastPosition = position;
      weatherService = CityRequestManager.getInstance();
      weatherService.requestWithType( lastPosition, (byte) 3, this );
      // Shows the wait animation until onCitiesReceived or onLoadTimeout replaces it.
      weatherComp.setWeather( null, false );
      weatherComp.setEnabled( true );
      manager.requestLayout( this );
   }

   public final void onCitiesReceived( CityRecord[] records )
   {
      // Answers that arrive after the widget has left its parent are ignored.
      if ( getParent() == null )
         return;
      // Only the first record is used; a cityName of "0" counts as no data.
      if ( records != null && records.length > 0 && records[0] != null && !records[0].cityName.equals( "0" ))
      {
         noData = false;
         // Clears the description, which only a three-day component would show.
         records[0].typeName = "";
         weatherComp.setWeather( records[0], false );
      }
      else
      {
         weatherComp.setWeather( null, false );
         noData = true;
      }
      invalidate( true );
      manager.repaint();
   }

   /**
    * CityListener failure hook. Nothing is shown here: the wait animation stays until
    * onLoadTimeout turns it into the no-data message.
    */
   public final void onError()
   {
   }

   public final void onVisibilityChanged( boolean visible )
   {
      // A call made before onTransitionStart has set weatherService takes the else branch, even
      // when visible.
      if ( visible && weatherService != null )
      {
         LocationItem position = positionProvider.getCurrentLocation( false );
         // request new weather only after the position moved far enough
         if ( RouteWalker.pointDistance( position, lastPosition ) > 10000 )
         {
            weatherService.requestWithType( position, (byte) 3, this );
            weatherComp.setWeather( null, false );
            lastPosition = position;
         }
         paused = false;
         setEnabled( true );
      }
      else if ( canPause )
      {
         // Painting stays off until the widget becomes visible again or onSlideComplete clears the
         // flag.
         paused = true;
         setEnabled( false );
      }
      repaint();
   }

   public final void onSlideComplete()
   {
      if ( pendingTask != null )
      {
         // Cancel the pending timer task before dropping the component so that it does not outlive
         // the slide.
         IncaTimer.cancel( pendingTask );
         pendingTask = null;
      }
      setEnabled( true );
      paused = false;
      removeAll();
      // A null component makes the next onTransitionStart create and add a new one.
      weatherComp = null;
   }

   public final boolean onAction( int action )
   {
      hide();
      pendingTask = null;
      return false;
   }

   public final int getAnchor()
   {
      return 10;
   }

   public final String getLabel()
   {
      return StringTable.getString( 92 );
   }

   public final ToolkitImage getNormalImage()
   {
      return icon;
   }

   public final ToolkitImage getSelectedImage()
   {
      return disabledIcon;
   }

   public final Vector getSelectionFrames()
   {
      return Widget.loadSelectionFrames( this, "/i/widgets/weather/weather_cicon" );
   }

   public final String getDescription()
   {
      return null;
   }

   public final void onLoadTimeout()
   {
      // Shows the message only if no usable record has arrived; weather that is already shown
      // stays.
      if ( noData )
         weatherComp.showNoData();
   }
}
