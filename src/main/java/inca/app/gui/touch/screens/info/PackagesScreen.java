/*
 * A touch screen that lists packages from a server session. The constructor sets up a scrollable
 * container below the header. loadPackages must run before any package command is handled, because
 * it stores the updater and its catalog, and onCommand reads both. loadPackages walks each entry
 * table and turns kind-5 tables into static titles and kind-6 tables into buttons, split into "my"
 * and "available" groups. Each package button carries command id 1008 plus the package id.
 * onCommand removes that offset, looks up the record and passes it to the details screen 557.
 */
package inca.app.gui.touch.screens.info;

import app.lookup.StringTable;

import app.ui.widget.Surface;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;

import app.ui.AnimatedLabel;
import app.ui.TextArea;
import app.ui.layout.BaseScreen;
import app.ui.layout.ScreenStack;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;
import app.screen.UiFactory;

import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.style.ConfigStore;

import inca.app.PolarisApp;
import inca.app.flow.PackageUpdater;
import inca.app.flow.ServerSession;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.mainmap.MapScreen;
import inca.app.message.EntryTable;
import inca.app.message.ItemRecord;

import java.util.Vector;

public class PackagesScreen extends TouchScreen {
	
	private PackageUpdater state = null;

	public PackagesScreen() {
		super(PolarisApp.instance, 526);
		
		setName("PackagesListScreen");
		setLayout(new FlowLayout(FlowLayout.Y_AXIS));
		addNamedHeaderButton(StringTable.get(564), true, app.atTopLevel?"TopBarBackBtn":"TopBarBackBtnClose");
		
		int hheight;
		TouchContainer c = new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true);
		setName("SettingScreen");
		c.setName("SettingScreenCenterContainer");
		c.setWidth(Toolkit.getInstance().getScreenWidth(this));
		// The container height is the screen height minus the header content height, so the
		// scrollable area fits under the header.
		c.setHeight(Toolkit.getInstance().getScreenHeight(this)-getHeader(false).getContent().getHeight());
		c.setScrollable(true);
		c.setDraggable(true);
		c.setClipped(true);
		c.setShadowVisible(false);
		
		hheight = getHeader(false).getContent().getHeight();
		
		c.getStyle().setMargins(0, hheight);

		addContainer(c);
	}
	
	/**
	 * The row has a title in slot 0, an optional status in slot 2 and a description in slot 1. The
	 * description spans 3 ticks, or 2 when slot 2 is filled. A purchased package with negative
	 * remainingMinutes gets no status.
	 */
	private DirectionalItem createPackageButton( String title, String description, boolean purchased, long remainingMinutes, int commandId ) {
		DirectionalItem di = new DirectionalItem(new Command(null, commandId), this, "PackageBtn");
		di.addToggleItem(0, title, 2, 1, true);
		
		int ticksForDescription = 3;
		if (purchased) {
			if (remainingMinutes >= 0) {
				ticksForDescription--;
				// Whole days, rounded down, with at least 1. For example, 3000 minutes gives 2
				// days, and 600 minutes gives 0, which is raised to 1.
				long days = Math.max(1, remainingMinutes/1440);
				di.addToggleItem(2, StringTable.get(590,"<days_left>",days+""), 2, 1, true);
			}
		} else {
			ticksForDescription--;
			AnimatedLabel al = new AnimatedLabel(StringTable.get(703));
			di.addComponent(2, al);
			// The label's starting text is replaced by the text configured for the PackageBtn
			// style.
			String buttonText = ConfigStore.getInstance().getString("PackageBtn", "noDirectPrchase");
			al.setText(buttonText);
		}

		di.addToggleItem(1, description, ticksForDescription, 1, true);
		
		di.addNamedItem(4);
		return di;
	}

	/**
	 * If map screen 501 is on the stack, its where-to panel is closed without sound when this
	 * screen hides.
	 */
	public final void onHide() {
		super.onHide();
		BaseScreen scr;
		if ((scr = ScreenStack.findById(501)) != null)
			((MapScreen)scr).closeWhereTo(false);
	}

	public final void onCommand(CommandEvent e) {
		super.onCommand(e);
		
		if (e.isConsumed())
			return;
		
		int i=0;
		if (e.getCommand()==BaseScreen.okCommand) {
			if (!app.isClosing())
				app.shutdown( false );
		}
		
		else if ((i = e.getCommand().getId()) >= 1008) {
			// Package commands carry the package id offset by 1008
			i = i-1008;
			ItemRecord ir=null;
			EntryTable et=null;
			for (int j=0;j<catalog.contacts.length;j++) {
				et = catalog.contacts[j];
				if ((ir = et.findById(i)) != null)
					break;
			}
			if (ir != null) {
				PackageDetailsScreen pds = (PackageDetailsScreen)app.getScreen(557);
				pds.showPackage(state, ir);
			}
		}
		
		// Every command that reaches this point is consumed, including ids below 1008 such as the
		// placeholder's -1.
		e.consume();
	}
		
	private ServerSession catalog = null;
	
	public final void loadPackages(PackageUpdater pu) {
		
		if (ScreenStack.popToId(526, false))
			ScreenStack.popScreen(false);
		ScreenStack.hideOverlay();
		
		state = pu;
		catalog = state.listener;
		
		clearContent();
		
		String title = catalog.title;
		if (title != null)
			addNamedHeaderButton(title, true, app.atTopLevel?"TopBarBackBtn":"TopBarBackBtnClose");
		
		Vector myGroupButtons = new Vector();
		Vector availGroupButtons = new Vector();
		Vector purchaseOnlyTitles = new Vector();

		int appPackageId = 0;
		Vector hiddenPackages = null; 
		String shortDesc = "";
		Panel cp = getContentPane();
		int type;
		for (int j=0; j<catalog.contacts.length; j++) {
			EntryTable et = catalog.contacts[j];
			ItemRecord[] ir = et.getEntries();
			// A table of kind 1 takes the catalog's protocolVersion as its effective type. Types
			// other than 5 and 6 add nothing.
			type = et.getKind()!=1?et.getKind():catalog.protocolVersion;
			switch (type) {
			
				case 5:
					appPackageId = j;
					TextArea ta;
					for (int i=0; i<ir.length; i++) {
						if (ir[i].visible) {
							ta = new TextArea();
							ta.setName("PurchasePackageTAStatic");
							ta.setAutoGrow(true);
							ta.setLines(5);
							ta.setWrapEnabled(false);
							ta.setSelectable(true);
							ta.setText(ir[i].name);
							ta.setFocusEnabled(false);
							purchaseOnlyTitles.addElement(ta);
						}
					}
					break;
					
				case 6:
					for (int i=0; i<ir.length; i++) {
						if (ir[i].visible) {

							// Null, empty and "NA" descriptions all become an empty string.
							shortDesc = (ir[i].description!=null&&ir[i].description.length()>0) && !ir[i].description.equalsIgnoreCase("NA") ?
									ir[i].description:"";
							
							if (ir[i].selected) {
								cp.beginGroup();
								// Selected packages pass updatedAt as the remaining minutes.
								// Unselected ones pass -1, so an active one shows no status and an
								// inactive one shows the animated label.
								myGroupButtons.addElement(createPackageButton(ir[i].name, shortDesc, true, ir[i].updatedAt, 1008 + ir[i].id));
							} else {
								cp.beginGroup();
								availGroupButtons.addElement(createPackageButton(ir[i].name, shortDesc, ir[i].active, -1, 1008 + ir[i].id));
							}
						} else {
							// Selected packages that are not visible are not shown, but their ids
							// are kept in state.packages. That field stays null when there are
							// none.
							if (ir[i].selected) {
								if (hiddenPackages==null)
									hiddenPackages = new Vector();
								hiddenPackages.addElement(new Integer( ir[i].id ));
							}
						}
					}
					break;
			}
		}

		state.packages = hiddenPackages;
		if (appPackageId==0)
			addGroupTitles(purchaseOnlyTitles, cp);

		// If no packages purchased, create empty placeholder
		if (myGroupButtons.size() == 0) {
			// The placeholder keeps the "my" group from being empty. Its command id -1 is below
			// 1008, so a tap only consumes the event.
			cp.beginGroup();
			DirectionalItem no = new DirectionalItem(new Command(null, -1), this, "PackageBtn");
			no.addToggleItem(0, StringTable.get(740), 2, 1, true);
			no.addToggleItem(1, StringTable.get(741), 5, 1, true);
			myGroupButtons.addElement(no);
		}
		UiFactory fact = UiFactory.getInstance2();
		cp.beginGroup();
		fact.addPackagesList(cp, StringTable.get(588), "PackagesMyGroupSubTitle", myGroupButtons);

		// The "available" group is added only when it has entries, while the "my" group is always
		// added.
		if (availGroupButtons.size() > 0) {
			fact = UiFactory.getInstance2();
			cp.beginGroup();
			fact.addPackagesList(cp, StringTable.get(589), "PackagesAvailGroupSubTitle", availGroupButtons);
		}
		
		if (appPackageId>0)
			addGroupTitles(purchaseOnlyTitles, cp);
		
		super.onAttach();
	}
	
	/**
	 * Each component is given the group-label style name and then added in list order.
	 */
	private static void addGroupTitles(Vector titles, Panel cp) {
		int sz = titles.size();
		for (int i = 0; i < sz; i++) {
			Component tal = (Component)titles.elementAt(i);
			tal.setName("SettingScreenTitleGroupLabel");
			cp.addComponent(tal);
		}
	}

	public final void paint(Surface is) {
		// Focus is cleared before every paint, so no list item is drawn as focused.
		getContentPane().clearFocus();
		super.paint(is);
	}

}
