/*
 * Keeps one shared factory holding the app and builds UpdateListener handlers by type code.
 */
package inca.app.flow;

import inca.app.PolarisApp;
import inca.app.handler.UpdateListener;

public final class ScreenFactory {
    private PolarisApp app;
    private static ScreenFactory instance;
    
    private ScreenFactory(PolarisApp app0) {
        this.app = app0;
    }
    
    /**
     * Only the first call creates the instance, and later calls are ignored. getInstance returns
     * null until this runs.
     */
    public static void initialize(PolarisApp app) {
        if(instance == null) instance = new ScreenFactory(app);
    }
    
    public static ScreenFactory getInstance() { return instance; }
    
    /**
     * Type 2 gives ScreenController, 3 gives PackageUpdater and 7 gives GpsDisclaimerFlow. Any
     * other byte returns null.
     */
    public final UpdateListener createHandler(byte type) {
        UpdateListener screenController;
        switch(type) {
            case 2: screenController = new ScreenController(app); break;
            case 3: screenController = new PackageUpdater(app); break;
            case 7 : screenController = new GpsDisclaimerFlow(app) ; break;
            default:screenController = null;
        }
        
        return screenController;
    } 
}
