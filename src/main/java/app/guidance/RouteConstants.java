/*
 * Holds the guidance tuning values as static fields. The fields are not final, so any code in
 * app.guidance can change them at run time, and the change is seen everywhere at once. Only
 * defaultHeading can be reached from outside the package.
 */
package app.guidance;

// Tuning values used by the guidance code.
public final class RouteConstants {

    static int minBranches  = 2;
    static int minDistance    = 10;
    
    static int angleTolerance    = 20;
    static int maxDistance = 120;
    static int leftCost    = 80;
    static int rightCost   = 80;
    static int shortPercent =50;
    static int routeBudget = 200;
    static int reverseCost = 160;
    static int cornerRadius = 75;
    static int minSegment  = 40;
    static int maxSegment  = 40;
    static int stepCost    = 20;
    public static int defaultHeading = 30;

    /**
     * Per-road-kind maxima; highway, toll and motorway share one value.
     */
    static int highwayMax  = 7000;
    static int tollMax     = 7000;
    static int cityMax     = 6000;
    static int ruralMax    = 5000;
    static int tunnelMax   = 5000;
    static int ferryMax    = 2000;
    static int motorwayMax = 7000;

    static int searchLimitMajor     = 250; 
    static int searchLimitMedium     = 150; 
    static int searchLimitMinor     = 100; 

    static int detourCost     = 130; 
    static int collectLimit     = 20; 
    
    /**
     * Off by default; package code can switch it on at run time.
     */
    static boolean debugEnabled    = false; 

    static int highImportance = 20000; 
    static int specialBonus = 400;
}
