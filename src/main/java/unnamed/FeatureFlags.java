package unnamed;

/**
 * Feature flags for build-time configuration.
 * Controls which features are enabled in the application.
 */
public final class FeatureFlags
{
    public static final boolean DEBUG_ENABLED = BuildFlags.DEBUG;
    
    /**
     * Constant false, so code guarded by PROFILING or LOGGING is never built into screens.
     */
    public static final boolean PROFILING = false;
    
    public static final boolean LOGGING = false;
    
    public static final boolean VERBOSE = BuildFlags.VERBOSE;

}
