/*
 * Renders each discovered device as a row holding one centred label, with separate panels for the
 * normal and selected looks requested by the ListRow base. createNormalContent and
 * createSelectedContent each keep their newly built label in a field. configureItem later writes
 * value.toString() into the label that matches isSelected, so both panels must be created before
 * any row is configured.
 */
package inca.app.gui.touch.screens.bluetooth;

import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.layout.BorderLayout;
import app.ui.layout.BaseScreen;
import app.ui.layout2.ListRow;
import app.ui.list.widget.VirtualListPanel;
import app.ui.AnimatedLabel;

/**
 * List cell renderer for Bluetooth devices
 *
 */
public final class BTDeviceCellRenderer 
extends ListRow {
    
    private AnimatedLabel selectedLabel;
    private AnimatedLabel normalLabel; 
    
    public BTDeviceCellRenderer(BaseScreen screen,
            VirtualListPanel list) {
        // 1016 is the same id that BTSearchScreen.onCommand treats as choosing a device.
        super(screen, list, 1016,
        1017);       
    }

    /**
     * Replaces normalLabel on every call, so configureItem always writes into the label of the
     * most recently created normal panel.
     */
    protected final Panel createNormalContent(Object value) {
        Panel holder = new Panel(new BorderLayout());
        normalLabel = new AnimatedLabel();
        normalLabel.setName("BTCellRanderer");  
        holder.addToLayout("Center", normalLabel);    
        return holder;
    }
    
    protected final boolean hasArrow(Object value){
        return false;
    }
    
    public final Component getContent(){
        return null;
    }

    /**
     * Replaces selectedLabel on every call, in the same way as createNormalContent does for the
     * normal label.
     */
    protected final Panel createSelectedContent(Object value) {
        Panel holder = new Panel(new BorderLayout());
        selectedLabel = new AnimatedLabel();
        selectedLabel.setName("BTCellRanderer");
        holder.addToLayout("Center", selectedLabel);     
        return holder;
    }


    /**
     * The holder argument is ignored; text goes through the label fields, so a null value here
     * would fail in toString().
     */
    protected final void configureItem(VirtualListPanel list, Panel holder,
    Object value, int index, boolean isSelected) {
        if(isSelected){
            selectedLabel.setText(value.toString()); 
        }else{
            normalLabel.setText(value.toString());
        }
    }
}
