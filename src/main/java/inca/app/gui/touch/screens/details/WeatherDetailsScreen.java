/*
 * Shows details and weather for one LocationItem. buildContent picks a layout file from the
 * place's attributes and the orientation, builds it through DetailsScreen, and asks
 * CityRequestManager for city weather. While the layout is built, ScreenHost callbacks collect
 * named input components, queued image targets and the weather panel. onCitiesReceived fills up to
 * three WeatherComponents, and run downloads queued images on a background thread. contentLoaded
 * decides whether onResumed rebuilds. componentsByName carries entered values across orientation
 * rebuilds and supplies filters back to a SearchScreen.
 */
package inca.app.gui.touch.screens.details;

import app.ui.component.ContainerComponent;
import app.core.io.ServerMessage;
import app.core.io.Storage;
import app.core.io.Writer;
import app.core.io.Session;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.ImageCache;
import app.lookup.StringTable;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.ToolkitImage;
import app.ui.widget.style.Style;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.GridLayout;
import app.ui.layout.BaseScreen;
import app.ui.layout.BorderedWidget;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;
import app.ui.layout.Tooltip;
import app.ui.AnimatedLabel;
import app.ui.ModeTextField;
import app.ui.list.widget.ToggleItem;
import app.screen.SkinRenderer;

import inca.app.PolarisApp;
import inca.app.callbacks.AddressListener;
import inca.app.callbacks.PlaceScreen;
import inca.app.flow.PageRequest;
import inca.app.form.model.PageResponse;
import inca.app.gui.builder.MenuManager;
import inca.app.gui.builder.PayloadAction;
import inca.app.gui.map.MapPlacement;
import inca.app.gui.touch.screens.location.PinBubbleScreen;
import inca.app.gui.touch.screens.location.ShareLocationScreen;
import inca.app.gui.touch.screens.results.MapSearchResultsScreen;
import inca.app.gui.touch.screens.results.ResultsScreenListener;
import inca.app.gui.touch.screens.search.SearchScreen;
import inca.app.gui.touch.screens.bluetooth.SettingsScreen;
import inca.parking.cities.CityListener;
import inca.parking.cities.CityRecord;
import inca.parking.cities.CityRequestManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import widgets.WeatherComponent;

public class WeatherDetailsScreen extends DetailsScreen
    implements Writer, AddressListener, ResultsScreenListener, CityListener, Runnable
{
	/**
	 * Obtained in buildContent; receives weather requests with this screen as the CityListener.
	 */
	private CityRequestManager imageFetcher;

	/**
	 * First Panel given to wrapPanel; its children are cast to WeatherComponent when weather
	 * arrives.
	 */
	private Panel componentsContainer = null;
	private Panel weatherContainer = null;
    /**
     * Created once together with weatherContainer; its non-null value marks that container as
     * built.
     */
    private Component placeHolder = null;
	private DialogScreen activeDialog;

	/**
	 * PendingImage entries added by showMessage and read by run.
	 */
	private Vector imageRequests;
    /**
     * True from the moment onResumed starts a more-info fetch until onDetails delivers the place.
     */
    private boolean loadStarted = false;
    /**
     * Set by command 8 so that onDetails forwards infoParams to showInfo.
     */
    private boolean hasWaitInfo = false;
    private Hashtable infoParams = null;

    /**
     * Set by loadPlaceFromScreen; used by command 21 and by onPause.
     */
    private BaseScreen returnScreen = null;

	/**
	 * Once true, onResumed skips buildContent; resetScreen and clearDetailsPanel set it back to
	 * false.
	 */
	private boolean contentLoaded = false;
	private Hashtable componentsByName = null;
	/**
	 * Snapshot of componentsByName taken in updateSize across a rebuild.
	 */
	private Hashtable savedComponents = null;
	/**
	 * Monitor that run holds while handing images to their targets.
	 */
	private BaseScreen lock = null;
    /**
     * Layout base name chosen in buildContent and used by describe.
     */
    private String dataType = null;
	/**
	 * Weather records kept from the first non-empty city result, at most three.
	 */
	private inca.parking.cities.CityRecord[] weatherItems;
	private boolean weatherLoaded = false;

    public WeatherDetailsScreen()
    {
        // The screen that is current at construction becomes the owner, and the screen id is 540.
        super(PolarisApp.instance, 540, ScreenStack.getCurrent());
        imageRequests = new Vector();
		componentsByName = new Hashtable();
		lock = this;
		weatherItems = null;
    }

    public final String describe()
    {
        // With dataType "poit" and screenId 540, the result is "540_poit".
        return ((dataType == null) ? super.describe() : screenId + "_" + dataType);
    }

    public final app.ui.widget.Painter getContext()
	{
		// Besides returning the map view, this moves the map to the place with placement mode 3.
		app.applyPlacement(new MapPlacement(place, 3), true);
		return app.getMapView();
	}

	/**
	 * The first Panel becomes componentsContainer. The first call also creates weatherContainer
	 * with its placeholder, and later calls take the existing container off the screen before
	 * returning it again. Anything that is not a Panel yields null.
	 */
	public final Component wrapPanel(Component item)
	{
		if (item != null && (item instanceof Panel))
		{
			Panel p = (Panel)item;

			if (componentsContainer == null)
			{
				componentsContainer = p;
			}
            if (placeHolder == null)
            {
				weatherContainer = new Panel(new GridLayout(4));
				weatherContainer.setName("WeatherComponentsContainer");
				placeHolder = new AnimatedLabel(BitmapCache.placeholder);
				placeHolder.setName("DetailsScreenPlaceHolder");
				weatherContainer.addComponent(placeHolder);
            }
			else
				removeComponent(weatherContainer);

			return weatherContainer;
		}
		return null;
	}

	public final void showMessage(Drawable item, String name)
	{
		// The name here is the image URL; the Drawable gets the image when run finishes.
		imageRequests.addElement(new PendingImage(name, item));
	}

	public final void showItem(Component item, String name)
	{
		// A name used twice keeps only the later component.
		componentsByName.put(name, item);
	}

	public final void removeItem(Component item)
	{
		// Installs the item as the header component.
		setHeaderComponent(item);
	}

	public final void setActionListener(LocationItem theLocation)
	{
		loadPlaceWithParams(theLocation, null);
	}

	/**
	 * The place must be non-null, since setUpdatedTime is called on it. A null messageParams makes
	 * buildContent start from a copy of the place attributes.
	 */
	public final void loadPlaceWithParams(LocationItem theLocation, Hashtable messageParams)
	{
		params = messageParams;
		place = theLocation;
		place.setUpdatedTime();

		// Adds a menu command for this place, passing its phone number.
		addCommand(MenuManager.getInstance().createItem(100016, null, null, place, place != null ? place.getPhoneNumber() : null));

		super.onAttach();
		return;
	}

    /**
     * Stores the return screen for command 21 and onPause, then loads with no params.
     */
    public final void loadPlaceFromScreen(LocationItem theLocation, Hashtable infoParams, BaseScreen returnScreen)
    {
        this.returnScreen = returnScreen;
        loadPlaceWithParams(theLocation, null);
    }

	public final void onResumed()
	{
		if (contentLoaded)
		{
			super.onResumed();
			return;
		}

		// A minimal place triggers a more-info fetch, with this screen as the address listener;
		// onDetails later receives the full place.
		if (place != null && place.isMinimal())
		{
			app.setAddressListener((AddressListener) this);
			app.fetchMoreInfo(place);
            loadStarted = true;
		}
        buildContent();

		super.onResumed();
		requestRepaint();
	}

    /**
     * Existing params are merged with place attributes without overwriting. For params {xdt=abc}
     * and attributes {xdt=x, N=n}, the result is {xdt=abc, N=n}.
     */
    protected final void buildContent()
    {
        String layoutName = null;

        if (params != null)
        {
            Hashtable info = place.attributes;

            Enumeration keys = info.keys();
            String key = null;
            String value = null;
            while (keys.hasMoreElements())
            {
                key = (String)keys.nextElement();
                value = (String)info.get(key);
                if (!params.containsKey(key))
                    params.put(key, value);
            }
        }
        else
        {
            params = copyHashtable(place.attributes);
        }

        if (SettingsScreen.showLanLon && place != null)
            params.put("latlon", "LAT=" + place.latitude + ",\nLON=" + place.longitude + "\nZOOM=" + app.getMapView().zoom);

        // Route type 64 stores the display name under RLN.
        if (place.getRouteType() == 64)
        {
            String lineName = place.getDisplayName();
            params.put("RLN", lineName);
        }

        // Unresolved places get FD set from string table entry 534.
        if (!place.resolved)
            params.put("FD", StringTable.get(534));
        // isSaved is removed first so that a flag from an earlier build survives only when the
        // route type is still 60.
        params.remove("isSaved");
        if (place.getRouteType() == 60)
        {
            params.put("isSaved", "isSaved");
            params.put("SN", place.getDisplayName());
        }

        // look for extra data if not here
        layoutName = (String)params.get("xdt");

        // Without xdt, type 15 and route-type-64 places that carry FT use "poit.bin", and all
        // others use "loct.bin". With xdt "abc", the result is "abc.bin" and dataType is "abc".
        if (layoutName == null)
        {
			boolean hasFT = false;

			if (place.getRouteType() == 64)
				hasFT = place.attributes.containsKey("FT");

            if (place.type != 15 && !hasFT)
            {
                dataType = "loct";
                layoutName = "loct" + ".bin";
            }
            else
            {

                dataType = "poit";
                layoutName = "poit" + ".bin";
            }
        }
        else
        {
            dataType = layoutName;
            layoutName = layoutName + ".bin";
        }

		// In landscape, a "w_" variant replaces the name when ImageCache has it, so "poit.bin"
		// becomes "w_poit.bin".
		if (!isPortrait())
		{
            if (ImageCache.exists("w_" + layoutName))
            {
                layoutName = "w_" + layoutName;
            }
		}

		ContainerComponent info = loadScreenData(layoutName);
        addDetailsPanel(info);
        addCommand(BaseScreen.okCommand);
		// request weather
		if (!weatherLoaded && weatherItems == null)
		{
			// Weather is requested only while nothing is loaded or kept, so rebuilds after a full
			// load do not ask again.
			imageFetcher = CityRequestManager.getInstance();
			imageFetcher.requestWithType(place, (byte) 3, this);
		}

		if (imageRequests != null && imageRequests.size() > 0)
		{
			// A new thread starts on every buildContent while any image requests are pending.
			Thread imageThread = new Thread(this, "ImageDownloader");
			try
			{
				imageThread.start();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// Marks the content built so that the next onResumed only resumes.
		contentLoaded = true;
		// Focus wrap is applied after the panel is added, since it walks the content pane's
		// children.
		setInitialFocus();
        requestRepaint();
		return;
	}

    public final byte getAlignment()
    {
        return 2;
    }

	/**
	 * Ignored until wrapPanel has supplied componentsContainer. The first non-empty result is
	 * kept, cut to three entries, so five cities become three. Later results only refresh the kept
	 * entries. An empty result with nothing kept is dropped.
	 */
	public final void onCitiesReceived(inca.parking.cities.CityRecord[] cities)
	{
		if (componentsContainer == null)
			return;

		// An empty result with records already kept falls through and refreshes the kept records.
		if (cities == null || cities.length == 0)
		{
			if (weatherItems != null)
			{
			}
			else
			{
				return;
			}
		}

		// limit to 3
		if (weatherItems == null)
		{
			int scnt = Math.min(3, cities.length);
			CityRecord[] srec = new CityRecord[scnt];
			for (int i = 0; i < scnt; i++)
				srec[i] = cities[i];

			weatherItems = srec;
		}
		if (weatherItems != null && weatherItems.length > 0)
		{
			// Only slots that exist in both the records and the container are filled; 3 records
			// and 2 children fill 2.
			int cnt = Math.min(weatherItems.length, componentsContainer.size());
			WeatherComponent city = null;
			boolean reversed = isMirrored();
			boolean add = true;
			for (int i = 0; i < cnt; i++)
			{
				city = (WeatherComponent)componentsContainer.getChild(i);
				// Mirrored layouts fill in reverse: with cnt 3, slot 0 gets record 2 and slot 2
				// gets record 0.
				int idx = (reversed) ? cnt - i - 1 : i;
				// stop filling at the first entry named "0"
				if (add && weatherItems[idx].cityName.equals("0"))
					add = false;
				// After a "0" entry, the remaining slots keep their previous state, the container
				// is not attached and weatherLoaded stays false. The next buildContent therefore
				// requests weather again.
				if (add)
				{
					// The true flag goes only to record index 0.
					city.setWeather(weatherItems[idx], idx == 0);
					city.setVisible(true);
				}
			}
			if (add)
			{
				// The component panel is attached to weatherContainer once, next to the
				// placeholder.
				if (!weatherContainer.containsPanel(componentsContainer))
				{
					weatherContainer.addContentLayout(placeHolder, componentsContainer, null);
					weatherContainer.setName("WeatherComponentsContainer");
				}
				weatherLoaded = true;
			}
		}
		requestRepaint();
	}

	public final void onError()
	{
	}

	/** A failed page request (command 10): the request shows the error dialog itself. */
	public final void onFailure(ServerMessage request, byte code, String text)
	{
	}

    /**
     * Known ids, -123456 included, are consumed at the end; unknown ids return unconsumed.
     */
    public final void onCommand(CommandEvent evt)
	{
	    super.onCommand(evt);

        if (evt.isConsumed())
            return;

	    Command cmd = evt.getCommand();

	    switch (cmd.getId())
        {
            case -123456:
                break;
            case 8:
                // The payload must be a non-null Hashtable, because waitMoreInfo is read from it
                // below. A missing place is taken from LOC_KEY or created empty.
                infoParams = (Hashtable)((PayloadAction)cmd).payload;
                if (place == null)
                {
                    if (infoParams != null && infoParams.containsKey("LOC_KEY"))
                        place = (LocationItem)infoParams.get("LOC_KEY");
                    else
                        place = new LocationItem();
                }
                String waitInfo = (String)infoParams.get("waitMoreInfo");
                boolean wait = (waitInfo != null && waitInfo.equals("true"));
                hasWaitInfo = true;
                // While a load is in progress, a wait tooltip is shown. onDetails later calls
                // showInfo because hasWaitInfo is set.
                if (wait && loadStarted)
                {
                    String msg = StringTable.get(401);
					BorderedWidget bw = new BorderedWidget(StringTable.get(23));
                    bw.setStyleHandler(this);
					addCommand(bw);
					setNotificationOwner(new Tooltip(this, msg, null, true, 2, 0));
				}
                else
                {
                    showInfo(infoParams);
                }
                break;
            case 10:
                PayloadAction action = (PayloadAction)cmd;
                // Closes every screen above this one before the page request loads.
                closeDialogs();

                String params = (String)action.payload;
                String activityName = action.getLabel();
                // The command label names the activity and the payload string is its parameters;
                // results come back to onResultsReady or onFailure.
                PageRequest req = new PageRequest(activityName, params);
                req.setListener(this);
            	req.load(place);
                if (owner instanceof PlaceScreen)
                    app.setPlaceScreen((PlaceScreen)owner);
                break;
            case 11:
        		// With no free slots the message shows 1 - count: 0 gives "1" and -2 gives "3".
        		int screenCount = app.addressBook.getFreeContactSlots();
        		if (screenCount > 0)
        		{
        			clearDetailsPanel();
            		PinBubbleScreen bubble = (PinBubbleScreen)app.getScreen(515);
        			ShareLocationScreen shareScreen = new ShareLocationScreen(place, (byte) 0);
        			bubble.attachBubble(place, shareScreen);
                }
        		else
            		DialogScreen.createSimple(StringTable.get(136, "<num>", (1 - screenCount) + ""), false);
            	break;
			case 21:
				// Only a SearchScreen return screen takes part; validated filters are applied from
				// componentsByName.
				if (returnScreen == null || !(returnScreen instanceof SearchScreen))
					break;
				SearchScreen ss = (SearchScreen)returnScreen;
				if (ss.validateFilters(componentsByName))
				{
					// If the search screen is still on the stack, this screen is popped. Otherwise
					// dialog panel 1032 is shown with the search screen as listener, and
					// returnScreen is kept.
					boolean popWeather = (ScreenStack.indexOfScreen(returnScreen) >= 0);
                    if (popWeather)
                    {
                        ScreenStack.popScreen(true);
                    }
                    else
                    {
                        SkinRenderer.getInstance();
                        activeDialog = SkinRenderer.createDialogPanel(true, 1032);
                        activeDialog.addDialogListener((inca.app.gui.touch.screens.TouchScreen) returnScreen);
                        activeDialog.show();
                    }
					ss.applyFilters(componentsByName);
					if (popWeather)
						returnScreen = null;
				}
				break;
            case 24:
                // The entry is removed under its label and current route type before that type is
                // changed to 3.
                app.addressBook.removeFromList(place.getLabel(), place.getRouteType());
                app.addressBook.notifyUdmUpdate(place, (byte) 3);
                place.setRouteType((byte) 3);
				clearDetailsPanel();
				//refresh
				onResumed();
				requestRepaint();
                break;
            default:
                return;
		}
		evt.consume();
	}

	public final void onPause()
	{
        // When returning to screen 553 is no longer possible, any dialog opened by command 21 is
        // closed and this screen removes itself from the stack.
        if (returnScreen != null
		&& returnScreen.screenId == 553
		&& ScreenStack.indexOfScreen(returnScreen) < 0)
		{
			if (activeDialog != null)
			{
				activeDialog.deactivate();
				activeDialog = null;
			}
			ScreenStack.removeScreen(this, true);
		}

		super.onPause();
	}

    public final void onDismiss()
    {
        // Stops more-info results from reaching this screen after it is dismissed.
        app.setAddressListener((AddressListener) null);
        refreshScreen();
    }

	public final void updateSize(int w, int h)
	{
		if (componentsByName != null && componentsByName.size() > 0)
		{
			// Taken before the rebuild replaces components under the same names.
			savedComponents = copyHashtable(componentsByName);
		}
        super.updateSize(w, h);

		// carry entered values over to the rebuilt components
		if (savedComponents != null && savedComponents.size() > 0)
		{
			Enumeration keys = savedComponents.keys();
			Object key = null;
			Object origObj = null;
			Object newObj = null;
			while (keys.hasMoreElements())
			{
				key = keys.nextElement();
				origObj = savedComponents.get(key);
				// Names with no new component are skipped. Without a rebuild both lookups give the
				// same object, so the copy changes nothing.
				newObj = componentsByName.get(key);
				if (newObj == null)
					continue;
				if (origObj instanceof ModeTextField && newObj instanceof ModeTextField)
				{
					((ModeTextField)newObj).setText(((ModeTextField)origObj).getText());
					continue;
				}
				if (origObj instanceof ToggleItem && newObj instanceof ToggleItem)
				{
					((ToggleItem)newObj).setSelected((((ToggleItem)origObj).isSelected()));
					continue;
				}
			}
		}
		// Cleared so that the snapshot never outlives this call.
		savedComponents = null;
	}

	private void showInfo(Hashtable infoParams)
	{
		// Screen 540 is this class's registered id; that instance receives the place together with
		// infoParams.
		WeatherDetailsScreen detailsScreen = (WeatherDetailsScreen)app.getScreen(540);

		// A waitMoreInfo key with any value pops the top screen and marks the new info with
		// NEWINFO_ARRIVED.
		if (infoParams.containsKey("waitMoreInfo"))
		{
            ScreenStack.popScreen(true);
			infoParams.put("NEWINFO_ARRIVED", "0");
		}
		detailsScreen.loadPlaceWithParams(place, infoParams);
	}

	public void run()
	{
		// Downloads run one after another over the entries present at the start. A non-200 status,
		// an image that fails to decode or any thrown error leaves that entry's image as it was.
		int sz = imageRequests.size();
		PendingImage pi = null;
		for (int i = 0; i < sz; i++)
		{
			pi = (PendingImage)imageRequests.elementAt(i);
			Session session = app.getSession();
			Storage response = null;
			try
			{
				response = session.openConnection(pi.url, 2, true);
				int statusCode = response.getStatusCode();
				if (statusCode != 200)
				{
					System.out.println("got error from server on url " + pi.url);
				}
				else
				{
					ToolkitImage img = ToolkitImage.decode(response.getData());
					if (img != null)
						pi.image = img;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (SecurityException se)
			{
				se.printStackTrace();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			finally
			{
				// Each connection is closed whether or not its download succeeded.
				if (response != null)
					response.close();
			}
		}
		// Every target then receives its image, null included, under lock, followed by a single
		// repaint.
		synchronized(lock)
		{
			for (int i = 0; i < sz; i++)
			{
				pi = (PendingImage)imageRequests.elementAt(i);
				pi.target.setImage(pi.image);
			}
			requestRepaint();
		}
	}

	public final void onResultsReady(PageRequest screen, PageResponse results)
	{
		onShow();
		app.resetNavigation();
		MapSearchResultsScreen screenLoader = (MapSearchResultsScreen)app.getScreen(544);
		// Navigation is reset before screen 544 receives the page request and its collected
		// downloads.
		screenLoader.loadResults(screen, results.collectDownloads(), (byte) 1);
	}

	public final void onDetails(LocationItem newPlace)
	{
		this.place = newPlace;
        // Only after command 8 has run: the saved infoParams go to showInfo now that the full
        // place has arrived.
        if (hasWaitInfo)
        {
            refreshScreen();
            showInfo(infoParams);
        }
        loadStarted = false;
    }

    protected final void resetScreen()
    {
        super.resetScreen();
        // Clearing contentLoaded makes the next onResumed call buildContent.
        contentLoaded = false;
    }

    public final void clearDetailsPanel()
    {
        // Clearing detailsPanel makes addDetailsPanel build a fresh layout next time.
        removeComponent(detailsPanel);
        detailsPanel = null;
        contentLoaded = false;
    }
}
