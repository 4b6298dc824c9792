package inca.connection;

import app.core.layout.LayoutEngine;
import app.lookup.Margins;
import app.lookup.SegmentMath;
import app.lookup.StringTable;
import app.line.LineState;
import app.route.RouteSink;
import app.route.RouteState;
import app.route.TrafficInfo;
import app.guidance.GuidanceEncoder;
import app.guidance.LineLayouter;
import app.guidance.RouteConstants;
import app.tile.TileCache;
import app.tiles.path.BoundingBox;
import inca.navigation.map.LocalRerouter;
import app.text.font.BitmapFontBase;
import app.ui.widget.style.ConfigStore;
import toolkit.ui.widget.segment.SegmentStack;
import java.util.Vector;

/// Mutable route state shared across routing/navigation services.
public final class RouteModel
{
	public RouteNode routeConfig;
	public BoundingBox routeBounds;
	public Vector instructionTexts;
	public RouteSink routeLine;
	public int segmentCount;
	public int lastLinkIndex;
	public int wayPointIndex;
	public int lastOffset;
	public int[] linkIds;
	public Vector instructionCodes;
	public byte routeState;
	public int routeId;
	public LocalRerouter routeOverlay;
	public byte routeFlags;
	public int cacheTimeout;
	public int deviation;
	public int startOffset;
	public int endOffset;
	public Margins routeSummary = null;
	public static int routeColor;
	public static int routeAlpha;
	public static int routeWidth;
	public static int routePedColor;
	public static int routePedAlpha;
	public static int routePedWidth;
	public SessionController navigation;
	public LayoutEngine routeSearch;
	public SegmentMath routeTracker;
	public SegmentStack segmentStack;
	private ItineraryWorker renderer;
	private int cachedDistance = -1;
	private int cachedRemaining = -1;
	private TrafficInfo scratchPoint;
	private boolean routeActive;

	static
	{
		// Values are read once at class load. If a read fails, it and every value after it stay 0.
		try
		{
			ConfigStore shrmgr;
			shrmgr = ConfigStore.getInstance();
			routeColor = shrmgr.getColor("RouteRenderingColor", null);
			routeAlpha = shrmgr.getInt("RouteRenderingAlpha", null);
			routeWidth = shrmgr.getInt("RouteRenderingWidth", null);
			routePedColor = shrmgr.getColor("RouteRenderingPedColor", null);
			routePedAlpha = shrmgr.getInt("RouteRenderingPedAlpha", null);
			routePedWidth = shrmgr.getInt("RouteRenderingPedWidth", null);
		}

		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/// Initialize a blank route model and the caches it relies on.
	public RouteModel(RouteNode routenode, SessionController inavigation)
	{
		routeConfig = routenode;
		navigation = inavigation;
		routeLine = new TileCache();
		routeLine.setEnabled(0x7fffff, false);
		routeTracker = new SegmentMath();
		routeTracker.attach(routeLine);
		segmentStack = new SegmentStack();
		cacheTimeout = 600000;
		routeOverlay = new LocalRerouter();
		scratchPoint = new TrafficInfo();
		routeBounds = new BoundingBox();
	}

	/// Reset traversal state and start a fresh route layout.
	public final void reset()
	{
		// -1 marks the distance and progress caches as not yet computed.
		segmentCount = 0;
		lastLinkIndex = -1;
		wayPointIndex = 0;
		lastOffset = 0;
		cachedDistance = -1;
		cachedRemaining = -1;
		routeTracker.reset();
		routeSearch = new LineLayouter();
		routeSearch.configure(routeLine, false, navigation.label, navigation.channel, 0);
		routeActive = true;
	}

	/// Copy computed route state from another instance without replacing the owning SessionController.
	public final void copyFrom(RouteModel model)
	{
		// Copying from itself would clear its own segment stack and reset its own traversal state.
		if (model == this)
			return;
		routeFlags = model.routeFlags;
		// The vectors and link array are shared, not duplicated, so removing instructions from
		// either model affects both.
		instructionCodes = model.instructionCodes;
		instructionTexts = model.instructionTexts;
		cacheTimeout = model.cacheTimeout;
		routeState = model.routeState;
		routeId = model.routeId;
		linkIds = model.linkIds;
		routeSummary = model.routeSummary;
		routeConfig = model.routeConfig;
		routeLine.setObserver(model.routeLine);
		segmentStack.clear();
		segmentCount = model.segmentCount;
		lastLinkIndex = model.lastLinkIndex;
		lastOffset = model.lastOffset;
		wayPointIndex = model.wayPointIndex;
		deviation = model.deviation;
		startOffset = model.startOffset;
		endOffset = model.endOffset;
		cachedDistance = model.cachedDistance;
		cachedRemaining = model.cachedRemaining;
		// reset() runs after the copy, so for an active source route it overwrites the copied
		// offsets, waypoint and caches.
		if (model.routeActive)
			reset();
		if (model.routeLine.isClosed())
			updateOverlay();
	}

	/// Stop rendering work and drop any cached segment summaries held directly by the model.
	public final void release()
	{
		if (renderer != null)
		{
			renderer.cancel();
			renderer = null;
		}
		segmentStack.clear();
	}

	/// Remember the given map state as the checkpoint when it is valid.
	public final void setCheckpoint(LineState advancedmapstate)
	{
		// A checkpoint is stored only for a nonzero index, a valid state and a positive offset.
		// wayPointIndex 0 therefore means no checkpoint, and updateSegment relies on that.
		if (advancedmapstate.index != 0 && advancedmapstate.valid && advancedmapstate.offset > 0)
		{
			wayPointIndex = advancedmapstate.index;
			lastOffset = advancedmapstate.offset;
		}
	}

	/// Create and start the background route renderer if needed.
	public final void startRenderer()
	{
		if (renderer == null)
		{
			renderer = new ItineraryWorker(this);
			renderer.start();
		}
	}

	/// Cancel background rendering and drop in-memory rendering state.
	public final void stopRendering()
	{
		if (renderer != null)
		{
			renderer.cancel();
			renderer = null;
		}
		segmentStack.clear();
		routeSearch = null;
		routeLine.setActive(true);
		routeActive = false;
	}

	/// Advance the segment stack to the current position when the navigation state allows it; return whether anything changed.
	public final boolean isOffRoute()
	{
		if ((navigation.config.getType() == 0 || navigation.config.getType() == 3) && (navigation.config.getFlags() & 0x20) > 0)
			return advanceTo(navigation.config.getCount());
		else
			return false;
	}

	/// Advance the current route offset and prune any cached segments behind it.
	public final boolean advanceTo(int position)
	{
		boolean hasSegments = false;
		// Leading segments whose flag is beyond the position are dropped, but at least one is
		// always kept.
		while (segmentStack.size() > 1 && ((RouteResult)segmentStack.get(0)).flag > position)
		{
			segmentStack.remove(0);
			hasSegments = true;
		}
		RouteResult result;
		// Distance and text are rebuilt only when they change. For example, flag 100 at position
		// 350 gives distance 250.
		if (segmentStack.size() > 0 && (result = (RouteResult)segmentStack.get(0)).distance != position - result.flag)
		{
			result.distance = position - result.flag;
			result.text = BitmapFontBase.normalizeName(GuidanceEncoder.buildDirectionText(result.kind, result.distance, result.destination, result.label, routeConfig.options.variant));
			hasSegments = true;
		}
		return hasSegments;
	}

	/// Return true when the route option is set, navigation is in its regular state, and the distance is positive and below the threshold.
	public final boolean isNavigating()
	{
		if (!routeConfig.options.enabled || navigation.config.getType() != 0)
			return false;
		int distance;
		// Both bounds are strict, so a distance of 0 or exactly defaultHeading returns false.
		if ((distance = navigation.config.getIndex()) < RouteConstants.defaultHeading && distance > 0)
			return true;
		else
			return false;
	}

	/// Prepare the route for dynamic refresh.
	public final void updateOverlay()
	{
		routeLine.setClosed(true);
		// A distance read while the route was still loading is read again from the whole route.
		cachedDistance = -1;
		routeOverlay.attachRouteView(this);
		routeOverlay.startReroute(routeLine.getOffset(), routeLine.getLimit());
	}

	/// Return the time in seconds to the given location, or 0 when the route does not contain it.
	public final int getTimeToNext(int location)
	{
		int timetonext = 0;
		// Reuses one scratch object, so calls must not overlap.
		scratchPoint.reset();
		if (routeLine.containsItem(scratchPoint, location))
			timetonext = scratchPoint.iconCount * 60;
		return timetonext;
	}

	/// Return the total remaining distance to destination.
	public final int getDistanceRemaining()
	{
		if (cachedDistance == -1)
			cachedDistance = routeLine.readSigned(routeLine.getOffset()) - routeLine.getLimit();
		return cachedDistance;
	}

	/// Adjust the cached remaining distance from the stored checkpoint to the given map state.
	public final void updateSegment(LineState updatedmapstate)
	{
		int routeSpanFromWaypoint;
		if (wayPointIndex == 0 || (routeSpanFromWaypoint = routeLine.readSigned(wayPointIndex) - lastOffset) <= 0)
			return;
		int routeSpanToWaypoint;
		if ((routeSpanToWaypoint = routeLine.readSigned(updatedmapstate.index) - updatedmapstate.offset) <= 0)
		{
			return;
		}
		else
		{
			int dist;
			// The span counted from the checkpoint is replaced by the span from the new state. For
			// example, 3800 - 900 + 600 = 3500. The checkpoint itself does not move.
			cachedDistance = -1;
			cachedDistance = (dist = getDistanceRemaining() - routeSpanFromWaypoint) + routeSpanToWaypoint;
			return;
		}
	}

	/// Return the rank interpolated at the current route offset, cached once computed.
	public final int getProgress()
	{
		if (cachedRemaining == -1)
		{
			RouteState distinfo = new RouteState();
			RouteState distinfo1 = new RouteState();
			// The rank is interpolated between this entry and the next. Rank 100, next rank 40,
			// limit 30 and rowOffset 120 give 100 - 60*30/120 = 85. If either lookup fails, the
			// value stays -1 and is tried again next call.
			if (1 == routeLine.setState(routeLine.getOffset(), distinfo) && 1 == routeLine.setState(distinfo.cost, distinfo1))
				cachedRemaining = distinfo.rank - ((distinfo.rank - distinfo1.rank) * routeLine.getLimit()) / routeLine.getRowOffset(distinfo.routeKey);
		}
		return cachedRemaining;
	}

	/// Remove and return the text for the next instruction code.
	public final String nextInstruction()
	{
		String instructiontoshow = null;
		if (instructionCodes != null && instructionCodes.size() > 0)
		{
			Byte i2 = (Byte)instructionCodes.elementAt(0);
			instructionCodes.removeElementAt(0);
			switch (i2.byteValue())
			{
				case 0:
					// Codes 0 to 3 each put a different string into the "<avoid>" placeholder of
					// entry 212.
					instructiontoshow = StringTable.lookup(212, "<avoid>", StringTable.lookup(215));
					break;

				case 1:
					instructiontoshow = StringTable.lookup(212, "<avoid>", StringTable.lookup(214));
					break;

				case 2:
					instructiontoshow = StringTable.lookup(212, "<avoid>", StringTable.lookup(217));
					break;

				case 3:
					instructiontoshow = StringTable.lookup(212, "<avoid>", StringTable.lookup(216));
					break;

				case 4:
				case 5:
				case 6:
				{
					// Codes 4, 5 and 6 share one message, so any later ones are removed to show it
					// only once. Other codes are consumed and give null.
					instructiontoshow = StringTable.lookup(213);
					// Walk backwards so removals do not skip following codes
					int index = instructionCodes.size();
					while (--index >= 0)
					{
						Byte code = (Byte)instructionCodes.elementAt(index);
						if (code.byteValue() == 4 || code.byteValue() == 5 || code.byteValue() == 6)
							instructionCodes.removeElementAt(index);
					}
					break;
				}
			}
		}
		return instructiontoshow;
	}

	/// Remove and return the next complex maneuver instruction text.
	public final String nextInstructionText()
	{
		String instructiontoshow = null;
		if (instructionTexts != null && instructionTexts.size() > 0)
		{
			instructiontoshow = (String)instructionTexts.elementAt(0);
			instructionTexts.removeElementAt(0);
		}
		return instructiontoshow;
	}

	/// Update the dynamic rerouter to the route bounds.
	public final void refreshOverlay()
	{
		routeOverlay.setExtent(routeBounds);
	}
}
