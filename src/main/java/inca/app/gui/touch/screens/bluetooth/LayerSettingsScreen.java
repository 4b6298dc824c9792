/*
 * Hosts a LanguageSelectScreen dialog, opening it on each show and acting as its close listener.
 * On close, popupVisible decides the outcome: true re-enables input and pops this screen, false
 * reopens the dialog. nextIndex also moves the "PopUp" layer to the popup position when that layer
 * holds an OptionGroup and the arrow mask has the layer's bit set.
 */
package inca.app.gui.touch.screens.bluetooth;

import inca.app.PolarisApp;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.cameraReport.OptionGroup;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.layout.BaseScreen;
import app.ui.layout.LayersContainer;
import app.ui.layout.ScreenStack;

public class LayerSettingsScreen extends TouchScreen
                                 implements LanguageSelectListener {    
    protected final String[] getKeyLabels(){
        return new String[]{
            "Center", "Notification", "Header", "Tooltip", "Widget", "Carousel", "Banner",
            "PopUp", "Dialog", "CustLayer"
        };
    }

    private boolean popupVisible;

    public LayerSettingsScreen(){
        super(PolarisApp.instance, 565);
        setName("SettingScreen");
    }
    
    public final void onShow(){
        // Reset on every show, so the dialog opens with popupVisible false unless setBusy changes
        // it afterwards.
        popupVisible = false;
        openLayerDialog();
        super.onShow();
    }
    
    private void openLayerDialog(){        
        LanguageSelectScreen dialog = new LanguageSelectScreen();
        // The dialog receives the current popupVisible flag.
        dialog.open(this, popupVisible);
        dialog.setCloseListener(this);
    }
    
    public final void onClose(){
        if(popupVisible){
            BaseScreen.setInputEnabled(true);
            ScreenStack.popScreen(true);
        }else{
            openLayerDialog();
        }
    }

    /**
     * Shows the screen with its language dialog; canGoBack false (the startup case, no language
     * chosen yet) keeps the dialog open until a language is chosen.
     */
    public final void setBusy(boolean canGoBack){
        show();
        popupVisible = canGoBack;
    }

    public final int nextIndex(Panel container, int style, int arrow){
        int index = super.nextIndex(container, style, arrow);
        LayersContainer layers = getCenter();
        Component popup = layers.getLayer("PopUp");
        if(popup != null && popup instanceof OptionGroup){
            // reposition the popup layer when its bit is set
            boolean canBeVisible = (arrow & 1 << layers.getLayerIndex("PopUp")) != 0;
            if(canBeVisible){
                popup.setX(getPopupX());
                popup.setY(getPopupY());
                popup.setOffsetX(0);
                popup.setOffsetY(0);
            }
        }
        return index;
    }
}
