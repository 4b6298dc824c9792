/*
 * Location tracker that turns an accuracy of exactly 100 into 50 for both horizontal and vertical
 * readings. NaN and all other values are left as reported. LocationTracker uses these values for
 * its stored accuracy and its satellite estimate.
 */
package inca.location;

import javax.microedition.location.QualifiedCoordinates;

/**
 * Reports accuracy values of exactly 100 as 50
 */
public final class FallbackAccuracyTracker extends LocationTracker
{
	public FallbackAccuracyTracker(boolean releaseOnStop, boolean useNmea) {
		super(false, false);
	}
	
	protected final float verticalAccuracy(QualifiedCoordinates qco)
	{
		float accuracy = qco.getVerticalAccuracy();
        
        // NaN passes through unchanged, so the caller still treats it as unknown.
        if (!Float.isNaN(accuracy))
        {
            if (accuracy == 100) accuracy = 50;
        }
        
    	return accuracy;
    }
    
    
    protected final float horizontalAccuracy(QualifiedCoordinates qco)
    {
        float accuracy = qco.getHorizontalAccuracy();
        
        if (!Float.isNaN(accuracy))
        {
            if (accuracy == 100) accuracy = 50;
        }
        
        return accuracy;
    }
}
