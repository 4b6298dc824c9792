/*
 * Shows weather for one place as a vertical stack: an icon and a separator, then either a looping
 * wait sprite while no data is set, or one or three text labels. rebuildLabels clears and refills
 * the children whenever the state changes. setWeather and showNoData call it first and then fill
 * in the fresh labels, converting temperatures by the global Celsius setting. After each rebuild
 * the parent panel is relaid out and repainted so the new set of children takes effect.
 */
package widgets;

import app.ui.AnimatedLabel;
import app.ui.WaitIndicator;
import app.ui.widget.Panel;
import app.ui.widget.style.Style;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.style.Border;
import inca.app.addressbook.AppSettings;
import inca.parking.cities.CityRecord;
import app.lookup.BitmapCache;
import app.lookup.StringTable;

public class WeatherComponent extends Panel
{
   /**
    * Kept across rebuilds; it shows the placeholder weather_0 image until data arrives, then the
    * image named after the record.
    */
   private AnimatedLabel        iconLabel = null;
   private AnimatedLabel        separatorLabel = null;
   private AnimatedLabel        plainLabelFirst = null;
   private AnimatedLabel        boldLabelSecond = null;
   private AnimatedLabel        plainLabelThird = null;
   private AnimatedLabel        boldLabelOnly = null;
   private CityRecord           weatherData = null;
   /**
    * Fixed at construction; it chooses between three labels (a description and two temperatures)
    * and a single bold temperature label.
    */
   private boolean               showThreeDays = false;
   private WaitIndicator  animSprite = null;
   /**
    * Line style id of the border found at construction, 0 when there is no border; getInsets
    * applies it when it is non-zero.
    */
   private int                   styleId = 0;

   public WeatherComponent( boolean showThreeDays )
   {
      setStyleName("WeatherComponent");
      setLayout( new FlowLayout(FlowLayout.Y_AXIS));
      //:::: 1. create the labels
      this.showThreeDays = showThreeDays;
      iconLabel = new AnimatedLabel();
      iconLabel.setImage( BitmapCache.loadBitmap( "/i/widgets/weather/weather_0.png" ));
      // Read after setStyleName so the border comes from the WeatherComponent style; with no
      // border, styleId stays 0.
      Border bd = getStyle().getBorder();
      if ( bd != null )
         styleId = bd.getLineStyle().getId();
      //create separator label
      separatorLabel = new AnimatedLabel();
      separatorLabel.setImage( BitmapCache.loadBitmap( "/i/widgets/weather/weather_separator.png" ));
      separatorLabel.setStyleName("WeatherComponentLabelSeparator");
      separatorLabel.setHorizontalAlignment( AnimatedLabel.CENTER );
      separatorLabel.setVerticalAlignment( AnimatedLabel.TOP );


      // Wait animation shown while weatherData is null; it is started by onShow and by
      // setWeather(null).
      animSprite =  new WaitIndicator( null, "/i/widgets/weather/anim_sprite_<frame>.png", 100 );
      animSprite.setStyleName("WeatherComponentSprite");

      // Builds the initial waiting layout: icon, separator and sprite.
      rebuildLabels();
   }
   protected final void onShow()
   {
      super.onShow();
      // Start the sprite only in the waiting state, since once data is set the sprite is no longer
      // a child.
      if ( weatherData == null )
        animSprite.start( true );
   }
   private void rebuildLabels()
   {
      // Every call discards all children and rebuilds them from weatherData, so labels from
      // earlier calls are replaced by new instances.
      removeAll();
      add( iconLabel );
      add( separatorLabel );
      if (weatherData == null)
      {
         // Reset the icon because an earlier setWeather may have replaced it with a weather image.
         iconLabel.setImage( BitmapCache.loadBitmap( "/i/widgets/weather/weather_0.png" ));
         add( animSprite );
      }
      else
      {
         if ( showThreeDays )
         {  //first - description
            plainLabelFirst = new AnimatedLabel();
            plainLabelFirst.setHorizontalAlignment( AnimatedLabel.CENTER );
            plainLabelFirst.setStyleName("WeatherComponentLabelPlain");
            add( plainLabelFirst );
            //second - temperature
            boldLabelSecond = new AnimatedLabel();
            boldLabelSecond.setHorizontalAlignment( AnimatedLabel.CENTER );
            boldLabelSecond.setStyleName("WeatherComponentLabelBold");
            add( boldLabelSecond );
            //third - temperature
            plainLabelThird = new AnimatedLabel();
            plainLabelThird.setHorizontalAlignment( AnimatedLabel.CENTER );
            plainLabelThird.setStyleName("WeatherComponentLabelPlain");
            add( plainLabelThird );
         }
         else
         {  //temperature
            boldLabelOnly = new AnimatedLabel();
            boldLabelOnly.setHorizontalAlignment( AnimatedLabel.CENTER );
            boldLabelOnly.setStyleName("WeatherComponentLabelBold");
            add( boldLabelOnly );
         }
      }
      // The child count changes between three and five depending on the state, so the parent must
      // lay out again.
      Panel parent = getParent();
      if ( parent != null )
      {
         parent.relayout();
         parent.repaint();
      }
   }
   public final void setWeather( CityRecord weatherData, boolean highLight )
   {
      this.weatherData = weatherData;

      // Rebuild first so the label fields refer to the freshly added labels before text is set;
      // with null data this puts the sprite back.
      rebuildLabels();
      //now set the loaded weather data
      if ( weatherData != null )
      {
         // cityId is shown as the current temperature in plainLabelThird, maxParkingTime in
         // boldLabelSecond and cityCode in boldLabelOnly; the null checks skip labels the current
         // mode has not created.
         int     currentTemperature  = this.weatherData.cityId;
         int      nextTemperature1    = this.weatherData.maxParkingTime;
         int      nextTemperature2    = this.weatherData.cityCode;
         String   description         = this.weatherData.typeName;
         String   weatherIcon         = this.weatherData.cityName;

         if ( AppSettings.useCelsius )
         {
            // Example: a value of 215 becomes "22 °C".
            String gradus = new StringBuffer().append(toCelsius(currentTemperature)).append(" \u00b0C").toString();
            String gradus1 = new StringBuffer().append(toCelsius(nextTemperature1)).append(" \u00b0C").toString();
            String gradus2 = new StringBuffer().append(toCelsius(nextTemperature2)).append(" \u00b0C").toString();
            if ( plainLabelThird != null )
               plainLabelThird.setText( gradus );
            if ( boldLabelSecond != null )
               boldLabelSecond.setText( gradus1 );
            if ( boldLabelOnly != null )
               boldLabelOnly.setText( gradus2 );
         }
         else
         {
            // Example: a value of 215 becomes "71 °F".
            String gradusF = new StringBuffer().append(toFahrenheit(currentTemperature)).append(" \u00b0F").toString();
            String gradusF1 = new StringBuffer().append(toFahrenheit(nextTemperature1)).append(" \u00b0F").toString();
            String gradusF2 = new StringBuffer().append(toFahrenheit(nextTemperature2)).append(" \u00b0F").toString();
            if ( plainLabelThird != null )
               plainLabelThird.setText( gradusF );
            if ( boldLabelSecond != null )
               boldLabelSecond.setText( gradusF1 );
            if ( boldLabelOnly != null )
               boldLabelOnly.setText( gradusF2 );
         }

         if ( plainLabelFirst != null )
            plainLabelFirst.setText( description );
         // The icon file name is weather_ followed by cityName, so the record selects the image by
         // name.
         iconLabel.setImage( BitmapCache.loadBitmap("/i/widgets/weather/weather_"+weatherIcon+".png"));

         // Nothing here restores the plain style name when highLight is false.
         if ( highLight )
            setStyleName("WeatherComponentHighlight");

         Panel parent = getParent();
         if ( parent != null )
         {
            parent.relayout();
            parent.repaint();
         }
      }
      else
         animSprite.start( true );
      setEnabled(true);
   }
   public final void showNoData()
   {
      // Rebuilds, then takes the sprite out, leaving the icon, the separator and one plain-styled
      // message label from string-table entry 794.
      rebuildLabels();
      // hide animation
      if ( animSprite != null )
        remove( animSprite );
      // create the "no data" label
      boldLabelOnly = new AnimatedLabel();
      boldLabelOnly.setHorizontalAlignment( AnimatedLabel.CENTER );
      boldLabelOnly.setStyleName("WeatherComponentLabelPlain");
      boldLabelOnly.setText( StringTable.getString( 794 ));
      add( boldLabelOnly );

      Panel parent = getParent();
      if ( parent != null )
      {
         parent.relayout();
         parent.repaint();
      }
      setEnabled(true);
   }
   // input in tenths of a degree Celsius, result rounded to whole degrees Fahrenheit
   private static int toFahrenheit( int tc )
   {
      // Example: 215 gives 1935+25=1960, then 1960/50=39, then 39+32=71. The ±25 offset rounds
      // half away from zero because integer division truncates toward zero: -100 gives
      // -925/50=-18, then -18+32=14.
      tc = tc*9+(tc>0?+25:-25);
      return tc/50+32;
   }
   // input in tenths of a degree Celsius, result rounded to whole degrees
   private static int toCelsius ( int tf )
   {
      // Example: 215 gives 220/10=22 and -215 gives -220/10=-22; the ±5 offset rounds half away
      // from zero.
      tf = (tf+(tf>0?+5:-5));
      return tf/10;
   }
   public final void setEnabled( boolean recur )
   {
      // The sprite is touched only while it is a child, which means only in the waiting state.
      if (( animSprite != null )&&( animSprite .getParent() != null ))
         animSprite .setEnabled( recur );
      super.setEnabled( recur );
   }
   public final Style getInsets()
   {
      Style ins = super.getInsets();
      // Zero means no border was found at construction, so the inherited insets are returned
      // unchanged.
      if ( styleId != 0 )
      {
         ins.applyStyle( styleId );
      }
      return ins;
   }
}
