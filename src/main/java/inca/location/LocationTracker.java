/*
 * Listens to a JSR-179 LocationProvider and turns each update into integer fix data in a CellInfo
 * that other threads read. locationUpdated fills currentFix with coordinates, accuracy, altitude,
 * course, speed, time and a satellite count, or with a no-fix state when the fix is invalid or at
 * zero. publishFix then copies it under lock into snapshot, stamps it, counts it and clears
 * currentFix. copyFixInto reads snapshot and the count under the same lock. start must run before
 * any update arrives.
 */
package inca.location;

import app.core.cell.CellInfo;
import app.location.LocationSource;

import java.util.Calendar;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public class LocationTracker implements LocationListener, LocationSource
{
    private Criteria criteria = null;
    private LocationProvider provider = null;
    
    /**
     * Holds 0 before start or after a releasing stop, and 1 once a listener is registered.
     */
    private int status = 0;
    
    /**
     * Passed to setLocationListener as interval, timeout and maxAge in seconds. start's argument
     * does not change them.
     */
    private int interval = 1;
    private int timeout = 1;
    private int maxAge = 1;
    
    /**
     * Built up by locationUpdated and reset after each publish. Only snapshot is shared with
     * readers.
     */
    private CellInfo currentFix = new CellInfo();
    private CellInfo snapshot = new CellInfo();
    /**
     * Guards snapshot and fixCount together, so a reader gets a fix and a count that belong
     * together.
     */
    private Object lock = new Object();
    private int fixCount = 0;
    private boolean releaseOnStop;
    private boolean useNmea;


    /**
     * The criteria ask for speed and course, do not require altitude, and allow high power use.
     * setCriteria can replace them before start.
     */
    public LocationTracker(boolean releaseOnStop, boolean useNmea)
    {
        this.releaseOnStop = releaseOnStop;
        this.useNmea = useNmea;
        criteria = new Criteria();
        criteria.setSpeedAndCourseRequired(true);
        criteria.setAltitudeRequired(false);
        criteria.setPreferredPowerConsumption(Criteria.POWER_USAGE_HIGH);
    }
    
    
    /**
     * Does nothing once a provider exists. If getInstance throws or finds no matching provider,
     * status stays 0 and a later start tries again.
     */
    public final void start(int intervalSeconds)
    {
        if (provider == null)
        {
            try
            {
                provider = LocationProvider.getInstance(criteria);
            }
            catch (LocationException e)
            {
                e.printStackTrace();
            }
            
            if (provider != null)
            {
                provider.setLocationListener(this, interval, timeout, maxAge);
                status = 1;
            }
        }
    }
    
    
    public final void stop()
    {
        // Without releaseOnStop the provider keeps delivering updates and status stays 1.
        if (releaseOnStop)
        {
            if (provider != null)
            {
                // Unregisters the listener and cancels any pending request before the reference is
                // dropped, so the next start creates a fresh provider.
                provider.setLocationListener(null, 0, 0, 0);
                provider.reset();
                provider = null;
                Runtime.getRuntime().gc();
            }
            status = 0;
        }
    }
    
    
    public final int getStatus()
    {
        return status;
    }
    
        
    public void locationUpdated(LocationProvider provider, Location location)
    {
        if (location != null)
        {
            // An invalid location still publishes a fix, with state 2, so readers see that the fix
            // was lost.
            if (!location.isValid())
            {
                applyNoFix(location);
                publishFix();
                return;
            }

            currentFix.state = 1;
            
            QualifiedCoordinates qCoordinates = location.getQualifiedCoordinates();
            // A position of exactly 0,0 is treated like missing coordinates. applyNoFix overrides
            // the state 1 set just above with 2.
            if (qCoordinates == null || (qCoordinates.getLatitude() == 0 && qCoordinates.getLongitude() == 0))
            {
                applyNoFix(location);
            }
            else 
            {
                // Degrees become integer micro-degrees, rounded by adding 0.5 before truncation:
                // 47.1234567 gives 47123456.7 + 0.5, stored as 47123457.
                currentFix.latitude = (int)((qCoordinates.getLatitude() * 1000000) + 0.5);
                currentFix.longitude = (int)((qCoordinates.getLongitude() * 1000000) + 0.5);
                
                float horizontal = horizontalAccuracy(qCoordinates);
                float vertical = verticalAccuracy(qCoordinates);
                
                // A NaN horizontal accuracy leaves horizontalAccuracy at its reset value. Both
                // accuracies are then set to 0 for the satellite estimate below.
                if (!Float.isNaN(horizontal)) currentFix.horizontalAccuracy = (int)(horizontal + 0.5);
                if (Float.isNaN(horizontal)) horizontal = 0;
                if (Float.isNaN(vertical)) vertical = 0;                                
                
                float altitude = qCoordinates.getAltitude();
                if (Float.isNaN(altitude)) altitude = 0;
                currentFix.altitude = (int)(altitude + 0.5);
                
                float course = location.getCourse();
                if (Float.isNaN(course)) course = 0;
                
                currentFix.course = (int)(course + 0.5);
                
                float speed = location.getSpeed();
                if (Float.isNaN(speed)) speed = 0;
                
                // Speed in metres per second is stored in tenths: 3.46 gives 34.6 + 0.5, stored as
                // 35.
                currentFix.speed = (int)((speed * 10) + 0.5);
                
                String nmea = null;
                
                try
                {
                    // NMEA extra info is requested only when useNmea is set. Any exception leaves
                    // nmea null, and the clock path is used instead.
                    if (useNmea)
                    {
                        nmea = location.getExtraInfo("application/X-jsr179-location-nmea");
                    }
                }
                catch (Exception ignored)
                {
                }
                
                if (nmea != null)
                {
                    currentFix.satellites = getNMEALocNum(nmea);
                    currentFix.time = getNMEALocTime(nmea);
                }
                else
                {
                    Calendar now = Calendar.getInstance();
                    // Milliseconds since local midnight in whole seconds: 13:05:07 gives 46800000
                    // + 300000 + 7000 = 47107000.
                    int time = now.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 +
                        now.get(Calendar.MINUTE) * 60 * 1000 +
                        now.get(Calendar.SECOND) * 1000;
                    
                    currentFix.time = time;
                    
                    // calculate sats
                    
                    float averageError = (horizontal + vertical) / 2;
                    // Estimates satellites from the mean of both accuracies: above 70 gives 3,
                    // below 20 gives 8, otherwise (100 - mean) / 10 rounded. A mean of 45 gives
                    // 5.5 + 0.5, stored as 6. A mean of 0 or less, as when both are NaN, leaves
                    // -1.
                    int sats = -1;
                    if (averageError > 0)
                    {
                        if (averageError > 70)
                        {
                            sats = 3;
                        }
                        else if (averageError < 20)
                        {
                            sats = 8;
                        }
                        else
                        {
                            sats = (int)(((100 - averageError) / 10) + 0.5);
                        }
                    }
                    
                    currentFix.satellites = sats;
                    // Precision is the horizontal accuracy truncated, or 0 when it was NaN. It is
                    // set only on this clock path, not when NMEA data was used.
                    currentFix.precision = (int)horizontal;
                }
            }
            
            publishFix();
        }
    }
    
    
    /**
     * Copies under lock so copyFixInto never sees a half-written fix. currentFix is reset after
     * the lock is released because readers never access it.
     */
    private void publishFix()
    {
        synchronized (lock)
        {
            snapshot.copyFrom(currentFix);
            snapshot.timestamp = System.currentTimeMillis();
            fixCount++;
        }

        currentFix.reset();
    }
    
    
    /**
     * Subclasses override these to adjust reported accuracy. The base returns the provider's
     * value, which is NaN when unknown.
     */
    protected float verticalAccuracy(QualifiedCoordinates qco)
    {
        return qco.getVerticalAccuracy();
    }
    
    
    protected float horizontalAccuracy(QualifiedCoordinates qco)
    {
        return qco.getHorizontalAccuracy();
    }

    
    /**
     * Marks the fix with state 2 and satellites -1, and sets only the time. The time comes from
     * the GPGGA sentence when NMEA is used and present, otherwise from the device clock.
     */
    private void applyNoFix(Location location)
    {
        currentFix.state = 2;
        currentFix.satellites = -1;
        
        String nmea = null;
        try
        {
            if (useNmea)
            {
                nmea = location.getExtraInfo("application/X-jsr179-location-nmea");
            }
        }
        catch (Exception ignored)
        {
        }
        
        if (nmea != null)
        {
            currentFix.time = getNMEALocTime(nmea);
        }
        else
        {
            Calendar now = Calendar.getInstance();
            long time = now.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
            + now.get(Calendar.MINUTE) * 60 * 1000
            + now.get(Calendar.SECOND) * 1000;

            currentFix.time = (int)time;
        }
    }
    
    
    /**
     * Returns time in milliseconds from NMEA GPGGA string 
     */
    private static int getNMEALocTime(String nmea)
    {
        // Skips the seven characters of "$GPGGA," to reach the UTC field. It reads two digits each
        // for hour, minute and second by subtracting '0' (48), then three more characters as
        // hundreds, tens and units. The digits 123519 contribute 43200000 + 2100000 + 19000 =
        // 45319000. Returns -1 when no GPGGA sentence is present.
        int index = nmea.indexOf("$GPGGA");
        if (index == -1) return -1;
        
        index+=7;
        
        return 
            (((nmea.charAt(index++) - 48) * 10 + (nmea.charAt(index++) - 48)) * 3600000) +
            (((nmea.charAt(index++) - 48) * 10 + (nmea.charAt(index++) - 48)) * 60000) +
            (((nmea.charAt(index++) - 48) * 10 + (nmea.charAt(index++) - 48)) * 1000) +
            (((nmea.charAt(index++) - 48) * 100 + (nmea.charAt(index++) - 48) * 10 + (nmea.charAt(index) - 48)));
    }
    
    
    /**
     * Returns the number of Satellites in View from NMEA GPGGA string 
     */
    private static int getNMEALocNum(String nmea)
    {
        // Counts seven commas from the tag, so position lands on the satellite count field, which
        // is parsed up to the next comma. In $GPGGA,123519,4807.038,N,01131.000,E,1,08,... it
        // reads 08 as 8. Returns -1 when the tag or enough commas are missing.
        int index = nmea.indexOf("$GPGGA");
        if (index == -1) return -1;
        
        // skip the seven fields in front of the satellite count
        int commas = 0;
        int position = index;
        while (commas < 7 && position != -1)
        {
            position = nmea.indexOf(',', position);
            if (position != -1)
            {
                commas++;
                position++;
            }
        }
        
        int sats = -1;
        int comma;
        if (commas == 7 && (comma = nmea.indexOf(',', position)) != -1)
        {
            sats = Integer.parseInt(nmea.substring(position, comma));
        }
        
        return sats;
    }
    
    
    /**
     * Provider state changes are ignored. status changes only in start and stop.
     */
    public void providerStateChanged(LocationProvider provider, int newState)
    {
    }
    
    
    /**
     * Returns the number of fixes published so far, read in the same lock as the copy so dest
     * matches the count. The count is 0 before the first fix.
     */
    public final int copyFixInto(CellInfo dest)
    {
    	int fixCount;
    	
    	synchronized (lock)
    	{
    		dest.copyFrom(snapshot);
    		
    		fixCount = this.fixCount;
    	}
    	
    	return fixCount;
    }
    
    
    /**
     * Reads the count without taking lock.
     */
    public final int getFixCount()
    {
    	return fixCount;
    }
    
    
    public final void shutdown()
    {
    	stop();
    }
    
    
    /**
     * Takes effect only at the next start that creates a provider, since start keeps an existing
     * one.
     */
    public final void setCriteria(Criteria criteria)
    {
    	this.criteria = criteria;
    }
}
