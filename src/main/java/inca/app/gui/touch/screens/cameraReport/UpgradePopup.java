/*
 * Builds an upgrade pop-up whose contents depend on type. Type 1 has a close button, a title and
 * help text, and Wi-Fi and Bluetooth buttons built from shared MenuManager commands. Type 2 has a
 * header and three buttons in a grid, two of whose commands carry commandObj. Any other type
 * leaves the container empty. All buttons report to the given listener. The width is the shorter
 * display side minus two paddings and is applied in getPreferredSize; contains accepts every
 * point.
 */
package inca.app.gui.touch.screens.cameraReport;

import app.lookup.BitmapCache;
import app.lookup.StringTable;
import inca.app.gui.builder.MenuManager;
import app.ui.widget.Command;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.GridLayout;
import app.ui.layout.BaseScreen;
import app.ui.TextArea;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;

public final class UpgradePopup extends TouchContainer {

    private int popupHeight;

    public UpgradePopup(byte type, CommandListener listener, BaseScreen backupScreen, Object commandObj) {       
        switch (type) {
        case 1:
            setLayout(new FlowLayout(FlowLayout.Y_AXIS));
            setName("UpgradePopupContainer");

            String title = StringTable.get(705);
            String helpText = StringTable.get(596);
            String wifiButtonText = StringTable.get(76);
            String bluetoothButtonText = StringTable.get(75);
			
            
            DirectionalItem closeBtn = new DirectionalItem(
                    new Command(null, 100036), listener, "UpgradePopupClose");
            closeBtn.addImage(3,
                    BitmapCache.getBitmap("/i/dialog/upgrade_close_btn.png"));

            TextArea titleArea   = new TextArea(title);
            TextArea helpArea = new TextArea(helpText);            
            titleArea  .setFocusEnabled(false);
            helpArea.setFocusEnabled(false);            
            titleArea  .setName("UpgradePopupText");
            helpArea.setName("UpgradePopupText");


            Command wifiCommand = MenuManager.getInstance().getItem(
                    100037);
            Command blueToothCommand = MenuManager.getInstance().getItem(
                    100035);

            DirectionalItem wifiButton = new DirectionalItem(
                    wifiCommand, listener, "UpgradePopupBtn");

            // btnCancel is the Wi-Fi button and btnOK the Bluetooth button; the aliases add no new
            // widgets.
            DirectionalItem btnCancel = wifiButton;
            btnCancel.addItem(
                    2,
                    wifiButtonText, 1);

            DirectionalItem bluetoothButton = new DirectionalItem(
                    blueToothCommand, listener, "UpgradePopupBtn");

            DirectionalItem btnOK = bluetoothButton;
            btnOK.addItem(
                    2,
                    bluetoothButtonText, 1); 

            // All four focus directions point back to this button, so arrow keys keep the focus on
            // it.
            btnCancel.setNextFocusUp(btnCancel);
            btnCancel.setNextFocusDown(btnCancel);
            btnCancel.setNextFocusLeft(btnCancel);
            btnCancel.setNextFocusRight(btnCancel);

            addComponent(closeBtn);
            addComponent(titleArea);
            addComponent(helpArea);
            addComponent(btnCancel);
            addComponent(btnOK);
            
            // The focus is set on the screen passed in, not on this container.
            backupScreen.setFocus(btnCancel);
            int width = Toolkit.getInstance().getDisplayWidth(getDispatcher());
            int height = Toolkit.getInstance().getDisplayHeight(getDispatcher());
            int min = width < height ? width : height;
            // The shorter side is used as the width. For example, a 480x800 display with paddings
            // 1 and 3 of 20 each gives 440.
            popupHeight = min - getPadding().getValue(1) - getPadding().getValue(3);
         
            break;	

        case 2:
            setLayout(new FlowLayout(FlowLayout.Y_AXIS));
            setName("UpgradePopupContainer");

            String headerText = StringTable.get(784);
            String leftButtonText = StringTable.get(783);
            String rightButtonText = StringTable.get(23);
            String bottomButtonText = StringTable.get(782);
            
            TextArea headerArea   = new TextArea(headerText);
			headerArea .setFocusEnabled(false);
			headerArea .setName("UpgradePopupText");

            Command rightCommand = MenuManager.getInstance().getItem(
        					100041);

            // Only leftCommand and bottomCommand carry commandObj; rightCommand is the shared menu item.
            Command leftCommand = MenuManager.getInstance().createItem(
                    100042,null, null,null, commandObj);

            Command bottomCommand = MenuManager.getInstance().createItem(
                    100043, null, null,null, commandObj);

            DirectionalItem rightButton = new DirectionalItem(rightCommand, listener, "UpgradePopupBtn");
            DirectionalItem leftButton = new DirectionalItem(leftCommand, listener, "UpgradePopupBtn");
            DirectionalItem bottomButton = new DirectionalItem(bottomCommand, listener, "UpgradePopupBtn");

            bottomButton.addItem(2, bottomButtonText, 1);
            rightButton.addItem(2, rightButtonText, 1);
            leftButton.addItem(2, leftButtonText, 1);

            // topRow holds leftButton then rightButton, and panel holds topRow then bottomButton, in that order.
            Panel topRow = new Panel(new GridLayout(1, 2));
            // Two rows: the first holds the left and right buttons side by side, the second the
            // bottom button.
            Panel panel = new Panel(new GridLayout(2, 1));

            topRow.addComponent(leftButton);
            topRow.addComponent(rightButton);

            panel.addComponent(topRow);

            panel.addComponent(bottomButton);


            addComponent(headerArea);
            addComponent(panel);
            int w = Toolkit.getInstance().getDisplayWidth(getDispatcher());
            int h = Toolkit.getInstance().getDisplayHeight(getDispatcher());
            int shorterSide = w < h ? w : h;
            popupHeight = shorterSide - getPadding().getValue(1) - getPadding().getValue(3);

            break;
        }
    }

    public final Dimension getPreferredSize() {
        // Sets the width before relayout so text wraps at the pop-up width, then reports that
        // width with the resulting height.
        setWidth(popupHeight);
        relayout();
        Dimension page = super.getPreferredSize();
        return new Dimension(popupHeight, page.getHeight());
    }

	/**
	 * Every point counts as inside, so the pop-up claims touches anywhere on screen.
	 */
	public final boolean contains(int x, int y) {
		return true;
	}

}
