/*
 * Shows the support details as screen 550 on top of the current screen. Its content is loaded from
 * screen data, with the sequence number passed as the SerialNumber parameter. Showing it closes
 * the where-to view of map screen 501 when that screen is on the stack. The soft key starts a dial
 * instead of the default timer handling.
 */
package inca.app.gui.touch.screens.cameraReport;

import app.ui.component.ContainerComponent;
import app.lookup.StringTable;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.gui.touch.screens.details.DetailsScreen;
import inca.app.gui.touch.screens.MapScreen;
import app.ui.widget.Component;
import app.ui.widget.Toolkit;
import app.ui.layout.BaseScreen;
import app.ui.layout.ScreenStack;

import java.util.Hashtable;

public class SupportScreen extends DetailsScreen {
    
    public SupportScreen() {
        super(PolarisApp.instance, 550,
                ScreenStack.getCurrent());
        
        buildContent();
    }
    
    protected final void buildContent() {
        // Params are created only when none exist, so values already set are kept.
        if (params == null) {
            params = new Hashtable();
            params.put("SerialNumber", "" + AppSettings.sequenceNumber);            
        }
        
        ContainerComponent disclaimer = loadScreenData(
                isPortrait() ? "TNsupport.bin" : "w_TNsupport.bin");
        
        // A landscape file with no content falls back to the portrait file.
        if (disclaimer.isEmpty()) {
            disclaimer = loadScreenData("TNsupport.bin");
        }
        addDetailsPanel(disclaimer);
        setInitialFocus();
    }
    
    public final void onShow() {
        super.onShow();
        
        final BaseScreen currentScreen =  ScreenStack.findById(501);
        if (currentScreen != null) {
            ((MapScreen)
                    currentScreen).closeWhereTo(false);
        }
        
    }
    
    public final void removeItem(Component item) {
        setHeaderComponent(item);        
    }
    
    public final void onTimerCancelled(int action) {

        // The soft key dials using this screen's name and string 327; other actions go to the
        // default handling.
        if (action == Toolkit.getInstance().getSoftKeyCode()){ 
                 
            app.context.dial( this.screenName, StringTable.get(313) );
            return;
        }
        else {
                
        super.onTimerCancelled(action);
        }
    }

    
}
