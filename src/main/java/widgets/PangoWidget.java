/*
 * Parking entry that connects the ParkingManager singleton to the host's position engine and
 * session token, both on load and again each time focus is requested. A focus request reports the
 * top screen's id, shows a dialog with a spinner and a text, and sends a request with this widget
 * as the callback. It returns false, so the entry never keeps focus. onResult hides the overlay
 * and then routes on the result code: to a disclaimer screen, a vehicle selection screen, an
 * activation screen at step 1 or 2, or an error screen in a given mode.
 */
package widgets;

import app.lookup.BitmapCache;
import app.lookup.StringTable;

import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.layout.BorderLayout;
import app.ui.layout.BaseScreen;
import app.ui.layout.DialogScreen;
import app.ui.layout.Widget;
import app.ui.layout.ScreenStack;
import app.ui.WaitIndicator;
import app.ui.AnimatedLabel;

import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.gui.touch.screens.pango.PangoDisclaimerScreen;
import inca.app.gui.touch.screens.pango.PangoErrorScreen;
import inca.app.gui.touch.screens.pango.PangoVehicleSelectionScreen;
import inca.app.gui.touch.screens.pango.ParkingActivationScreen;
import inca.parking.model.ResultCallback;
import inca.parking.model.ParkingManager;
import inca.parking.model.Vehicle;

import java.util.Hashtable;
import java.util.Vector;

public class PangoWidget extends Widget implements ResultCallback{
	private ToolkitImage background;
	private ToolkitImage disabledBackground;
	
	private PolarisApp host;
	
	public PangoWidget() {
	}
	
	public boolean loadProperties(Object dontKnow, Hashtable data){
		host = (PolarisApp)dontKnow;
		background = BitmapCache.loadBitmap("/i/widgets/pango/pango_cicon.png");
		disabledBackground = BitmapCache.loadBitmap("/i/widgets/pango/pango_cicon_dis.png");
		registerGpsListener();
		return true ;
	}
	/**
	 * Called from both loadProperties and isFocusable, so the manager is rebound to the current
	 * host values before each request.
	 */
	private void registerGpsListener(){
		
		ParkingManager mgr = ParkingManager.getInstance();
		mgr.setConnection(host.positionEngine);
		mgr.setProjectName(AppSettings.sessionToken);	
		return ;
	}
	public int getAnchor(){
		return 0;
	}
	
	public String getLabel(){
		return StringTable.getString(780);
	}
	
	public ToolkitImage getNormalImage(){
		return background;
	}
	
	public ToolkitImage getSelectedImage(){
		return disabledBackground;
	}
	
	public Vector getSelectionFrames(){
		return null;
	}
	
	public String getDescription(){
		return null;
	}
	
	public boolean isFocusable(){
		registerGpsListener();
    	BaseScreen currentScreen = ScreenStack.peekTop();
	   	// Passes the id of the screen on top of the stack at the moment of the request.
	   	ParkingManager.getInstance().setServerStatus(
	   			currentScreen.getScreenId());
    	DialogScreen dialog = new DialogScreen(createDialog(), 
    			null, null);
    	dialog.setTimeout(50000);
    	dialog.refresh();

		ParkingManager mgr = ParkingManager.getInstance();
		
		// The answer arrives through onResult on this widget.
		mgr.sendRequest(this, 0);
		return false;
	}
	public void onResult(int mode) {
		String msg = null;
		// The overlay is hidden first for every result code, including codes that are not handled
		// below and so open no screen.
		ScreenStack.hideOverlay();
		switch (mode) {
		
		case 0:
			// When unitsType is 0, the disclaimer screen opens and the vehicle list is not
			// checked.
			if (AppSettings.unitsType == 0) {
				PangoDisclaimerScreen disclaimer = 
					(PangoDisclaimerScreen) host.getScreen(576);
	    	    disclaimer.onAttach();
	            return;
			}
			ParkingManager mgr =
				ParkingManager.getInstance();
			Vector vehicles = mgr.getVehicles();
			// A null or empty vehicle list opens nothing. More than one vehicle opens the
			// selection screen. Exactly one vehicle is selected automatically.
			if(vehicles != null && vehicles.size() != 0){
				if(vehicles.size() > 1){
					PangoVehicleSelectionScreen vehicleSelectionScreen =
						(PangoVehicleSelectionScreen) host.getScreen(575);
					vehicleSelectionScreen.onAttach();
					return;
				}
				if(vehicles.size() == 1){
					mgr.selectVehicle(0);
					Vehicle v = mgr.getSelectedVehicle();
					// The activation screen opens at step 1 when parking is not yet active for the
					// vehicle and at step 2 when it is.
					if(!v.isParkingActive()){
						ParkingActivationScreen activationScreen =
							(ParkingActivationScreen) host.getScreen(574);
						activationScreen.showStep(1);
						activationScreen.onAttach();
						break;
					}
					ParkingActivationScreen activationScreen =
						(ParkingActivationScreen) host.getScreen(574);
					activationScreen.showStep(2);
					activationScreen.onAttach();
					return;
				}
			}
			break;

		// Result codes 3, 5 and 6 open the error screen in modes 3, 4 and 5 respectively.
		case 3: {
			PangoErrorScreen errorScreen = 
				(PangoErrorScreen) host.getScreen(573);
            errorScreen.setMode(3) ;
    	    errorScreen.onAttach();
            return;
            }
		case 5: {
			PangoErrorScreen errorScreen = 
				(PangoErrorScreen) host.getScreen(573);
            errorScreen.setMode(4) ;
    	    errorScreen.onAttach();
            break;
            }
		case 6: {
			PangoErrorScreen errorScreen = 
				(PangoErrorScreen) host.getScreen(573);
            errorScreen.setMode(5) ;
    	    errorScreen.onAttach();
    	    return;
            }
		}
	}
	/**
	 * Builds the content of the wait dialog: a BorderLayout panel with the spinner in the north
	 * and a centred text label in the centre. The spinner is started before the panel is returned.
	 */
	public static Component createDialog() {
		
		WaitIndicator waitIndicator = new WaitIndicator();
		AnimatedLabel dialogContent =
			new AnimatedLabel(  
				StringTable.getString(
						773));
		dialogContent.setAlignment(AnimatedLabel.CENTER);
		dialogContent.setName("PangoDialogContent");
		Panel ret = new Panel(new BorderLayout());
		ret.add("North", waitIndicator);
		ret.add("Center", dialogContent);
		waitIndicator.start(true);		
		return ret;		
	}
}
