package widgets;

import app.desktop.widgets.DesktopScreen;
import app.desktop.widgets.DesktopWidget;
import app.ui.widget.Image2;
import app.ui.widget.Canvas2;
import app.ui.widget.layout.BorderLayout;
import inca.app.PositionProvider;
import inca.app.location.PositionListener;
import inca.parking.cities.CityRecord;
import inca.parking.cities.WeatherListener;
import inca.parking.cities.WeatherService;
import platform.core.location.Position;
import app.lookup.StringTable;
import platform.core.math.GeoMath;
import platform.core.runtime.ForegroundListener;
import app.core.io.TimerNode;
import app.core.io.IncaTimer;

import java.util.Hashtable;
import java.util.Vector;

public  class  WeatherWidget  extends DesktopWidget  implements ForegroundListener, PositionListener, WeatherListener
{
   private PositionProvider positionProvider = null;
   private WeatherComponent weatherComp;
   private WeatherService   weatherService;
   private boolean          noData;
   private boolean          paused;
   private Position         lastPosition;
   private TimerNode    pendingTask;
   private boolean          canPause;
   private Image2           icon;
   private Image2           disabledIcon;

   public final boolean initialize( Object owner, Hashtable params )
   {
      pendingTask = null;
      canPause = true;
      // In desktop mode 530 the widget never pauses when it stops being visible.
      if ( ((DesktopScreen) desktop).mode == 530 )
         canPause = false;
      // The owner must be a PositionProvider, or the cast throws.
      positionProvider = (PositionProvider) owner;
      noData = true;
      setLayout( new BorderLayout());
      setSelectable( true );
      setHorizontalAlignment( 1 );
      getStyle().setPadding( 3, 3, 3, 3 );
      String iconPath = "/i/carousel/carousel_common/weather_cicon";
      icon = loadImage( new StringBuffer().append( iconPath ).append( ".png" ).toString(), true );
      disabledIcon = loadImage( new StringBuffer().append( iconPath ).append( "_dis.png" ).toString(), true );
      return true;
   }

   public final void paint( Canvas2 context )
   {
      // Drawing is skipped entirely while paused.
      if ( paused )
         return;
      super.paint( context );
   }

   public final void activate()
   {
      if ( weatherComp == null )
      {
         weatherComp = new WeatherComponent( false );
         addAt( "Center", weatherComp );
      }
      Position position = positionProvider.getPosition();
      // On the first activation there is no earlier position, so the current one is taken as is.
      int distance = 0;
      if ( lastPosition != null )
         distance = GeoMath.distance( position, lastPosition );
      // keep the previous position unless it moved far enough
      if ( lastPosition == null || distance > 10000 )
         lastPosition = position;
      weatherService = WeatherService.getInstance();
      // The request is made for lastPosition, so small moves reuse the earlier request point. The
      // component shows the wait animation until the reply arrives.
      weatherService.request( lastPosition, this );
      weatherComp.setWeather( null, false );
      positionProvider.setPositionListener( this, 2 );
      weatherComp.setEnabled( true );
      desktop.update( this );
   }

   public final void onWeatherReceived( CityRecord[] records )
   {
      // Replies that arrive while the widget is detached are dropped.
      if ( getParent() == null )
         return;
      // An empty array, a null first entry or icon "0" all count as no data.
      if ( records != null && records.length > 0 && records[0] != null && !records[0].cityName.equals( "0" ))
      {
         noData = false;
         // The description is blanked before display.
         records[0].typeName = "";
         weatherComp.setWeather( records[0], false );
      }
      else
      {
         weatherComp.setWeather( null, false );
         noData = true;
      }
      markDirty( true );
      desktop.repaint();
   }

   public final void onVisibilityChanged( boolean visible )
   {
      if ( visible && weatherService != null )
      {
         Position position = positionProvider.getPosition();
         // request new weather only after the position moved far enough
         if ( GeoMath.distance( position, lastPosition ) > 10000 )
         {
            weatherService.request( position, this );
            weatherComp.setWeather( null, false );
            lastPosition = position;
         }
         paused = false;
         setEnabled( true );
      }
      else if ( canPause )
      {
         paused = true;
         setEnabled( false );
      }
      repaint();
   }

   public final void deactivate()
   {
      if ( pendingTask != null )
      {
         IncaTimer.cancel( pendingTask );
         pendingTask = null;
      }
      setEnabled( true );
      paused = false;
      positionProvider.setPositionListener( (PositionListener) null, -1 );
      // The component is discarded so the next activate builds a new one.
      removeAll();
      weatherComp = null;
   }

   public final boolean onAction( int action )
   {
      dismiss();
      pendingTask = null;
      return false;
   }

   public final int getOrder()
   {
      return 10;
   }

   public final String getTitle()
   {
      return StringTable.getString( 92 );
   }

   public final Image2 getIcon()
   {
      return icon;
   }

   public final Image2 getDisabledIcon()
   {
      return disabledIcon;
   }

   public final Vector getIcons()
   {
      return DesktopWidget.loadIcons( this, "/i/widgets/weather/weather_cicon" );
   }

   public final String getDescription()
   {
      return null;
   }

   public final void onLoadTimeout()
   {
      // The wait animation becomes a message only if no usable record has arrived.
      if ( noData )
         weatherComp.showNoData();
   }
}
