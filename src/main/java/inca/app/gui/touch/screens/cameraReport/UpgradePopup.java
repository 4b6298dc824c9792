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

/**
 * Popup container built in one of two layouts chosen by type. Any other type adds no children and
 * leaves popupHeight at 0.
 */
public final class UpgradePopup extends TouchContainer {

    private int popupHeight;

    /**
     * Type 1 adds a close button, a title, a help text and two buttons. Type 2 adds one text line
     * and a grid of three buttons. Only type 2 uses commandObj.
     */
    public UpgradePopup(byte type, CommandListener listener, BaseScreen backupScreen, Object commandObj) {       
        switch (type) {
        case 1:
            setLayout(new FlowLayout(2));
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

            // btnCancel is the same object as wifiButton, and btnOK is the same object as
            // bluetoothButton.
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

            // All four focus neighbours of this button are the button itself.
            btnCancel.setNextFocusUp(btnCancel);
            btnCancel.setNextFocusDown(btnCancel);
            btnCancel.setNextFocusLeft(btnCancel);
            btnCancel.setNextFocusRight(btnCancel);

            addComponent(closeBtn);
            addComponent(titleArea);
            addComponent(helpArea);
            addComponent(btnCancel);
            addComponent(btnOK);
            
            // Initial focus is set on backupScreen, not on this container.
            backupScreen.setFocus(btnCancel);
            int width = Toolkit.getInstance().getDisplayWidth(getDispatcher());
            int height = Toolkit.getInstance().getDisplayHeight(getDispatcher());
            int min = width < height ? width : height;
            // popupHeight is the shorter display side minus padding values 1 and 3. For example,
            // 480x800 with paddings of 10 and 10 gives 460.
            popupHeight = min - getPadding().getValue(1) - getPadding().getValue(3);
         
            break;	

        case 2:
            setLayout(new FlowLayout(2));
            setName("UpgradePopupContainer");

            String text1 = StringTable.get(784);
            String text2 = StringTable.get(783);
            String btnText1 = StringTable.get(23);
            String btnText2 = StringTable.get(782);
            
            TextArea titleArea0   = new TextArea(text1);
			titleArea0 .setFocusEnabled(false);
			titleArea0 .setName("UpgradePopupText");

            Command cmd0 = MenuManager.getInstance().getItem(
        					100041);

            // Only cmd1 and cmd2 carry commandObj; cmd0 is the shared menu item.
            Command cmd1 = MenuManager.getInstance().createItem(
                    100042,null, null,null, commandObj);

            Command cmd2 = MenuManager.getInstance().createItem(
                    100043, null, null,null, commandObj);

            DirectionalItem btn0 = new DirectionalItem(cmd0, listener, "UpgradePopupBtn");
            DirectionalItem btn1 = new DirectionalItem(cmd1, listener, "UpgradePopupBtn");
            DirectionalItem btn2 = new DirectionalItem(cmd2, listener, "UpgradePopupBtn");

            btn2.addItem(2, btnText2, 1);
            btn0.addItem(2, btnText1, 1);
            btn1.addItem(2, text2, 1);

            // temp holds btn1 then btn0, and panel holds temp then btn2, in that order.
            Panel temp = new Panel(new GridLayout(1, 2));
            Panel panel = new Panel(new GridLayout(2, 1));

            temp.addComponent(btn1);
            temp.addComponent(btn0);

            panel.addComponent(temp);

            panel.addComponent(btn2);


            addComponent(titleArea0);
            addComponent(panel);
            int w = Toolkit.getInstance().getDisplayWidth(getDispatcher());
            int h = Toolkit.getInstance().getDisplayHeight(getDispatcher());
            int m = w < h ? w : h;
            popupHeight = m - getPadding().getValue(1) - getPadding().getValue(3);

            break;
        }
    }

    /**
     * Width is forced to popupHeight before relayout so the measured height matches that width.
     * The result pairs popupHeight with the laid-out height.
     */
    public final Dimension getPreferredSize() {
        setWidth(popupHeight);
        relayout();
        Dimension page = super.getPreferredSize();
        return new Dimension(popupHeight, page.getHeight());
    }

	/**
	 * Every point counts as inside the popup.
	 */
	public final boolean contains(int x, int y) {
		return true;
	}

}
