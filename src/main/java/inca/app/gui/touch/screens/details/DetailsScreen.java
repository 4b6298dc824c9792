/*
 * Builds a detail screen for one LocationItem from a binary layout file. loadScreenData reads the
 * file, ComponentBuilder turns it into a Panel, and addDetailsPanel places that Panel at the
 * centre of the content pane. As the server Writer, it reads a type 38 category page and then, on
 * a type 39 response, passes that page's downloads to the results screen. The suppressRender flag,
 * set by closeDialogs, ties onPause and onUnload to the stack rearrangement that closeDialogs
 * performs.
 */
package inca.app.gui.touch.screens.details;

import app.ui.component.ContainerComponent;
import app.core.io.ServerMessage;
import app.core.io.Writer;
import app.location2.LocationItem;
import app.lookup.ImageCache;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.style.Style;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.BorderLayout;
import app.ui.layout.BaseScreen;
import app.ui.layout.ScreenStack;

import inca.app.PolarisApp;
import inca.app.detail.DetailListener;
import inca.app.form.model.PageResponse;
import inca.app.form.model.Response;
import inca.app.gui.builder.ComponentBuilder;
import inca.app.gui.builder.PayloadAction;
import inca.app.gui.builder.ScreenHost;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.results.MapSearchResultsScreen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Abstract base for detail screens. It builds detailsPanel from a layout once and rebuilds it when
 * the portrait state changes. Subclasses lay out content in buildContent, which updateSize calls.
 */
public abstract class DetailsScreen extends TouchScreen implements Writer, ScreenHost
{
	private ComponentBuilder layoutBuilder = null;
	/**
	 * Set by closeDialogs. While it is set, onPause does nothing, and the next onUnload only
	 * clears it, skipping super.onUnload and resetScreen.
	 */
	private boolean suppressRender;
	/**
	 * Attribute table handed to layoutBuilder.build; subclasses fill it before calling
	 * addDetailsPanel.
	 */
	protected Hashtable params;
	/**
	 * Page read from a type 38 response; a later type 39 response reads into its search field, so
	 * 38 must arrive first.
	 */
	private PageResponse categories = null;
	protected LocationItem place;
	public BaseScreen owner = null;
	protected Panel detailsPanel = null;
	private Component pendingWidget = null;
	protected String screenName = null;

	/**
	 * Portrait state saved at resume and at each rebuild, compared in updateSize.
	 */
	private boolean wasActive;

	/**
	 * Builds and lays out the screen content.
	 */
	protected abstract void buildContent();

	public DetailsScreen(PolarisApp app, int screenId, BaseScreen ownerScreen)
	{
		super(app, screenId);
		initialized = false;
		setName("DetailsScreen");
		owner = ownerScreen;
        layoutBuilder = new ComponentBuilder();
		// A floating screen routes its style events to the app's map view.
		if (isFloating())
		{
			getStyle().setListener(this.app.getMapView());
		}
	}

	public final boolean consumesKey(int keyCode)
	{
		// For the two orientation key codes, header timers are cleared before normal key handling
		// decides whether the key is consumed.
		if (keyCode == ORIENT_BOTTOM || keyCode == ORIENT_TOP)
			getHeader(false).clearTimers();

		return super.consumesKey(keyCode);
	}

	/**
	 * Shallow copy: the new table holds the same key and value objects, and a null source gives
	 * null rather than an empty table.
	 */
	protected static Hashtable copyHashtable(Hashtable source)
	{
		if (source == null)
			return null;
		Enumeration keys = source.keys();
		int size = source.size();
		Object key = null;
		Hashtable clone = new Hashtable(size);
		while (keys.hasMoreElements())
		{
			key = keys.nextElement();
			clone.put(key, source.get(key));
		}
		return clone;
	}

	/**
	 * Remembers the orientation the screen was resumed in.
	 */
	public void onResumed()
	{
		super.onResumed();
		wasActive = isPortrait();
	}

	/**
	 * A file that ImageCache cannot open yields an empty container. A read that fails part way
	 * prints the trace and returns whatever was read so far.
	 */
	public static ContainerComponent loadScreenData(String fileName)
	{
		ContainerComponent container = null;
		InputStream stream = null;
		DataInputStream dataStream = null;
		if ((stream = ImageCache.openStream(fileName)) == null)
		{
			return new ContainerComponent();
		}

		dataStream = new DataInputStream(stream);
		container = new ContainerComponent();
		try
		{
			container.readFrom(dataStream);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Close errors are ignored so that the container read so far is still returned.
			try
			{
				dataStream.close();
			}
			catch (Exception closeEx)
			{
			}
		}
		return container;
	}

    /**
     * The panel is reused unless updateSize cleared it, so the layout is built again only on an
     * orientation flip or on the first call; the focus flags below are set every time.
     */
    protected final void addDetailsPanel(ContainerComponent info)
    {
		// Only build the panel if it does not exist
        if (detailsPanel == null)
            detailsPanel = layoutBuilder.build(info, params, this, false);

		detailsPanel.setFocusable(true);
		detailsPanel.setSelectable(false);
		detailsPanel.setTransparent(true);

		Panel detailsContainer = getContentPane();
		// The content pane gets a fresh BorderLayout on each call so that the "Center" constraint
		// below applies.
		detailsContainer.setLayout(new BorderLayout());

		addComponentToLayer((Object) "Center", (Component) detailsPanel);
    }

    /**
     * The base handler runs first, and only commands it leaves unconsumed reach the switch.
     */
    public void onCommand(CommandEvent evt)
    {
        super.onCommand(evt);

        if (evt.isConsumed())
            return;

        Command cmd = evt.getCommand();

        switch (cmd.getId())
        {
            case 27:
                // payload is "<listener class>;<message type>"
                String payload = (String)((PayloadAction)cmd).payload;
                // The payload must contain ";": for "a.b.Listener;info", screenClass is
                // "a.b.Listener" and messageType is "info".
                String screenClass = payload.substring(0, payload.indexOf(";"));
                String messageType = payload.substring(payload.indexOf(";") + 1);

                try
                {
                    DetailListener screen = null;
                    // The named class needs a public no-argument constructor and must implement
                    // DetailListener. Any failure, a ClassCastException included, is printed and
                    // the command is dropped.
                    screen = (DetailListener)Class.forName(screenClass).newInstance();
                    screen.init(messageType, place, this);
                }
                catch(Throwable t)
                {
                    t.printStackTrace();
                }
                return;
            default:
                super.onCommand(evt);
        }
    }

    /**
     * Called when the screen is dismissed.
     */
    public void onDismiss()
    {
        refreshScreen();
    }

	/**
	 * Re-renders the messages.
	 */
	protected final void refreshScreen()
	{
		clearTooltip();
		requestRepaint();
	}

	/**
	 * Always returns true; content types other than 38 and 39 are read by nothing and ignored.
	 */
	public final boolean onResponse(ServerMessage request, byte contentType, byte[] messageData)
	{
		try
		{
			if (contentType == 38)
			{
				categories = (PageResponse)Response.read(new DataInputStream(new ByteArrayInputStream(messageData)),null);
			}
			else if (contentType == 39)
			{
				refreshScreen();
				// Navigation is reset before the results screen is loaded, so that screen starts
				// from a cleared navigation state.
				app.resetNavigation();
				Response.read(
					new DataInputStream(new ByteArrayInputStream(messageData)),
					categories.search);

				// The screen registered under 544 is expected to be a MapSearchResultsScreen; it
				// receives the current place and the downloads collected from the category page.
				MapSearchResultsScreen screen = (MapSearchResultsScreen)app.getScreen(544);

				screen.loadLocalResults(place,"@addCategory", categories.collectDownloads(), (byte) 1);
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		return true;
	}

	public final void onError(ServerMessage request, byte requestType, String descr)
	{
	}

	public final void onAck(ServerMessage request, boolean success)
	{
	}

	public final void onComplete(ServerMessage request) {}

	/**
	 * Wraps focus at the ends: the last leaf points down and right to itself, and the first leaf
	 * points up and left to itself. An empty pane is left unchanged.
	 */
	public final void setInitialFocus()
	{
		Panel detailsContainer = getContentPane();
		int cnt = detailsContainer.size();
		if (cnt == 0)
		{
			return;
		}
		Component temp = findLastLeaf(detailsContainer);
		temp.setNextFocusDown(temp);
		temp.setNextFocusRight(temp);
		temp = findFirstLeaf(detailsContainer);
		temp.setNextFocusUp(temp);
		temp.setNextFocusLeft(temp);
	}

	/**
	 * Descends through first children while they are Panels; an empty Panel is returned as the
	 * leaf itself.
	 */
	private Component findFirstLeaf(Panel detailsContainer)
	{
		int cnt = detailsContainer.size();
		Component last;
		if (cnt == 0)
			last = detailsContainer;
		else
		{
			last = detailsContainer.getChild(0);
			if (last instanceof Panel)
				last = findFirstLeaf((Panel)last);
		}
		return last;
	}

	/**
	 * Mirror of findFirstLeaf, following the last child at each level.
	 */
	private Component findLastLeaf(Panel detailsContainer)
	{
		int cnt = detailsContainer.size();
		Component last;
		if (cnt == 0)
			last = detailsContainer;
		else
		{
			last = detailsContainer.getChild(cnt - 1);
			if (last instanceof Panel)
				last = findLastLeaf((Panel)last);
		}
		return last;
	}

	/**
	 * The rebuild only happens when isPortrait differs from the value saved at resume or at the
	 * last flip. If detailsPanel is already null, buildContent runs on every call, with or without an
	 * orientation change.
	 */
	public void updateSize(int prevWidth, int prevHeight)
	{
		super.updateSize(prevWidth, prevHeight);
		if (detailsPanel != null)
		{
			boolean isActive = isPortrait();
			if (isActive == wasActive)
				return;
			wasActive = isActive;

			// Orientation changed: drop the old panel so it gets rebuilt
			removeComponent(detailsPanel);
			detailsPanel = null;
		}
		// Reached on first layout, on an orientation flip, or whenever detailsPanel is null. With
		// the panel cleared, the subclass's addDetailsPanel call builds it again.
		buildContent();
	}

	public void onPause()
	{
        if (suppressRender)
            return;
		super.onPause();
	}

	public final void onUnload()
	{
        if (suppressRender)
        {
            suppressRender = false;
			return;
		}
		super.onUnload();
        resetScreen();
	}

    public final void closeDialogs()
    {
        suppressRender = true;
        // Keeps popping screens while popToId reports that screens lie above this one, then pushes
        // this screen back and refreshes the top.
        while (ScreenStack.popToId(screenId, false))
            ScreenStack.popScreen(false);

        ScreenStack.push(this);
        ScreenStack.refreshTop();
    }

	// ScreenHost methods
	public final LocationItem getTarget() { return place; }
	/**
	 * Default ScreenHost callbacks do nothing or return null; subclasses override the ones their
	 * layouts use.
	 */
	public app.ui.widget.Painter getContext() { return null; }
	public final CommandListener getEvents() { return this; }
	public void showMessage(Drawable item, String name) {}
	public void showItem(Component item, String name) {}
	public void showNotice(Drawable item) {}
	public Component wrapPanel(Component item) { return null; }
	/**
	 * Only stores the title text; nothing here redraws the screen.
	 */
	public final void showTitle(String text) { screenName = text; }
	protected void resetScreen() { validateContent(); setHeaderComponent(null); }
	public void removeItem(Component item) {}

	public final void relayout()
	{
		super.relayout();
		// Runs updateSize at the current size, which rebuilds content only if the orientation
		// changed or no panel exists.
		updateSize(getWidth(), getHeight());
	}
}
