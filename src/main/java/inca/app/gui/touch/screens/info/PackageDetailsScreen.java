/*
 * Shows one package's name, its description and, when it has one, a days-left line, with a button
 * to select or unregister the package. `showPackage` fills the screen from a `PackageUpdater` and
 * an `ItemRecord`, then shows it. Select and unregister either open a dialog built from the
 * record's label or send the updater's listener an id list with action 4. That list starts with
 * the package id for selection, or its negated id for unregistering, followed by the ids in the
 * model's `packages` vector. Two config flags decide whether dialogs come first and whether
 * unregistering uses action 4 or action 2.
 */
package inca.app.gui.touch.screens.info;

import app.lookup.StringTable;

import app.ui.widget.Panel;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;
import app.ui.TextArea;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;
import app.screen.UiFactory;
import inca.app.PolarisApp;
import inca.app.flow.PackageUpdater;
import inca.app.message.ItemRecord;
import inca.app.resources.AppConfigProvider;

public class PackageDetailsScreen extends inca.app.gui.touch.screens.TouchScreen
{
    /**
     * These dialog commands are static, shared by every instance. Ids 1010 and 1012 continue to
     * unregister and select in `onCommand`; 1011 and 1013 fall to the default case.
     */
    private static Command unregisterCmd = new Command(StringTable.get(2),
            1010);
    private static Command unregisterConfirmCmd = new Command(StringTable.get(0),
            1011);
    private static Command disclaimerOkCmd = new Command(StringTable.get(2),
            1012);
    private static Command disclaimerCancelCmd = new Command(StringTable.get(0),
            1013);

    private ItemRecord packageInfo;
    private PackageUpdater packageModel;

    private Panel detailsPane; 

    public PackageDetailsScreen()
    {
        super(PolarisApp.instance, 557);

        this.setLayout(new FlowLayout(FlowLayout.Y_AXIS));
        // Command 1007 pops this screen in `onCommand`.
        this.addBackButton(StringTable.get(630), new Command(null, 1007));
        this.setContentPane(new Panel(new BorderLayout()));

        Panel centerPane = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
        centerPane.setName("SettingScreenCenterContainer");
        centerPane.setOpaque(true);
        centerPane.setBorderEnabled(true);
        centerPane.setAutoGrow(false);

        // The same pane is reused: `showPackage` clears and refills it on every call.
        this.detailsPane = centerPane;
    }

    public final void showPackage(PackageUpdater model, ItemRecord pack)
    {
        this.packageModel = model;
        this.packageInfo = pack;

        this.setName("PackageDetailsScreen");
        clearContent();

        this.detailsPane.clear();

        Panel packageInfoContainer = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

        TextArea packageLabel = new TextArea(this.packageInfo.name);
        // The style name depends on whether the package is already selected.
        packageLabel.setName(this.packageInfo.selected ? "PackagesMyGroupSubTitle" : "PackagesAvailGroupSubTitle");
        packageLabel.setAlignment(1);
        packageInfoContainer.addComponent(packageLabel);

        String packageDescription;

        // `description` must not be null. A value of "NA" in any case is replaced by string 156.
        if (!this.packageInfo.description.equalsIgnoreCase("NA"))
            packageDescription = this.packageInfo.description;
        else
            packageDescription = StringTable.get(156);

        TouchContainer parent;

        long expirationTime = this.packageInfo.updatedAt;
        detailsPane.getBackgroundPainter();
        // The value is divided by 1440 to give days, so it is taken as minutes. A negative value
        // means no days-left line; zero still shows one.
        boolean hasTitle = expirationTime >= 0;
        long timeLeft = expirationTime;

        TextArea packageDescriptionBtn = new TextArea(packageDescription);
        packageDescriptionBtn.setName("PackageDescriptionBtnText");
        
        if (hasTitle)
        {
            // Days are rounded down but never below 1: 500 gives 1, 2000 gives 1, and 4320 gives
            // 3.
            long daysLeft = Math.max(1L, timeLeft / 1440L);
            // The `<days_left>` placeholder in string 590 is replaced by the day count.
            String timeStr =  StringTable.get(590, 
            		"<days_left>", "" + daysLeft);
                     
            TextArea expiredLabel = new TextArea(timeStr);
            expiredLabel.setName("PackageDescriptionBtnExpiredTitle");
            
            Panel parentPanel = new Panel(new BorderLayout());
            parentPanel.add("North", expiredLabel);
            parentPanel.add("South", packageDescriptionBtn);
            
            parent = new TouchContainer(parentPanel, true);
            parent.setName("PackageDescriptionBtn");            
        }
        else
        {
        	parent = new TouchContainer(packageDescriptionBtn, true);
            parent.setName("PackageDescriptionBtn");         
        }

        packageInfoContainer.addComponent(parent);
        
        UiFactory f = UiFactory.getInstance2();
        
        this.detailsPane.addComponent(f.wrapCentered(packageInfoContainer, "PackagesGroup"));

        this.add((Object)"Center", (Component)detailsPane);

        // The action button exists only for visible packages.
        if (this.packageInfo.visible)
        {
            // A selected package gets unregister (1009, label 153); any other gets select (1008,
            // label 152).
            Command selectedCommand = new Command(null, this.packageInfo.selected ? 1009 : 1008);
            DirectionalItem actionButton = new DirectionalItem(selectedCommand, this, "PackageDetailsBtn");
            actionButton.addSizedItem(2, this.packageInfo.selected ? StringTable.get(153) : StringTable.get(152), 
                    1, 4);
            actionButton.setVisible(this.packageInfo.visible);
            this.add((Object)"South", (Component)actionButton);
        }
        
        super.show();
    }

    private void selectPackage()
    {
        DialogScreen dialog = new DialogScreen(StringTable.get(159), null, null);
        dialog.setTimeout(-1);
        // The progress dialog is shown before the request is sent.
        dialog.show();

        // A null `packages` vector counts as empty, so the array then holds only this package's
        // id.
        int packages = this.packageModel.packages == null ? 0 : this.packageModel.packages.size();
        int ids[] = new int[packages + 1];
        // With id 42 and packages [7, 9], the list sent is [42, 7, 9].
        ids[0] = this.packageInfo.id;

        for (int i = 0; i < packages; i++)
        {
            // Every element of `packages` must be an `Integer`, or the cast throws.
            ids[i + 1] = ((Integer) this.packageModel.packages.elementAt(i)).intValue();
        }

        // `routeIds` is assigned before action 4 is sent through the same listener.
        this.packageModel.listener.routeIds = ids;
        this.packageModel.listener.sendAction((byte) 4, this.packageModel);
    }

    private void unregisterPackage()
    {
        DialogScreen dialog = new DialogScreen(StringTable.get(159), null, null);
        dialog.setTimeout(-1);
        dialog.show();

        int packages = this.packageModel.packages == null ? 0 : this.packageModel.packages.size();
        int ids[] = new int[packages + 1];
        // The negated id marks removal: id 42 with packages [7, 9] sends [-42, 7, 9].
        ids[0] = 0 - this.packageInfo.id;

        for (int i = 0; i < packages; i++)
        {
            ids[i + 1] = ((Integer) this.packageModel.packages.elementAt(i)).intValue();
        }

        this.packageModel.listener.routeIds = ids;
        this.packageModel.listener.sendAction((byte) 4, this.packageModel);
    }

    public final void onCommand(CommandEvent evt)
    {
        super.onCommand(evt);
        
        if (evt.isConsumed())
        	return;

        switch (evt.getCommand().getId())
        {
            case 1007:
                ScreenStack.popScreen(true);
                break;
            case 1008: 
                // A disclaimer is shown only when the label is non-empty and
                // `PURCHASE_SHOW_DISCLAIMER` is on. Its OK command (1012) then leads to
                // `selectPackage`.
                if (this.packageInfo.label != null && this.packageInfo.label.length() > 0 && 
                    AppConfigProvider.getInstance().getConfig().getBoolean("PURCHASE_SHOW_DISCLAIMER"))
                {
                    DialogScreen.create(this.packageInfo.label, disclaimerOkCmd, disclaimerCancelCmd);
                }
                else
                {
                    this.selectPackage();
                }
                break;
                
            case 1009:
                // With `USE_CUSTOM_PACKAGES_UNREGISTER` on, a non-empty label first opens a dialog
                // whose OK command (1010) unregisters; an empty label unregisters at once. With
                // the flag off, action 2 is sent instead.
                if (AppConfigProvider.getInstance().getConfig().getBoolean("USE_CUSTOM_PACKAGES_UNREGISTER"))
                {
                    if (this.packageInfo.label != null && this.packageInfo.label.length() > 0)
                    {
                        DialogScreen.create(this.packageInfo.label, unregisterCmd, unregisterConfirmCmd);
                    }
                    else
                    {
                        this.unregisterPackage();
                    }
                }
                else
                {
                    this.packageModel.listener.sendAction((byte) 2, this.packageModel);
                }
                break;
            case 1010:
                this.unregisterPackage();
                break;
            case 1012:
                this.selectPackage();
                break;
            default:
                break;
        }

        // Every command the base screen left unconsumed is consumed here, including the dialog
        // cancels 1011 and 1013.
        evt.consume();
    }
}
