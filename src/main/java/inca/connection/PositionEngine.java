package inca.connection;

import app.core.cell.CellInfo;
import app.location.LocationSource;
import app.core.io.Context;
import app.playback.PlaybackSource;
import inca.navigation.NavigationListener;
import app.ui.widget.Toolkit;
import app.lookup.ServerParams;

/// Main fix-acquisition thread that opens a position source, applies navigation updates, and exposes fix lookup helpers.
public final class PositionEngine extends Thread
{
	private boolean stopped = false;
	private boolean paused = false;
	private Object lock = new Object();
	private boolean demoMode = false;
	private Object demoLock;
	private boolean dirty = true;
	private CellInfo lastFix = new CellInfo();
	private CellInfo lastValidFix = new CellInfo();
	private CellInfo currentFix = new CellInfo();
	private boolean hadFix = false;	/// Cleared once four fixes in a row arrive with state 2
	private int fixIndex;
	private int staleCount;
	private NavigationListener listener;
	private EngineUpdateTask resetTask;
	private int[] threadPriorities;
	private Context locationSource;
	SessionController navigationEngine = null;
	private RoutePlanner demoPlayer;
	LocationSource positionSource;

	/// Create the engine, remember the location source, and open the first source.
	public PositionEngine(Context locationSource)
	{
		super("PositionEngine");
		demoLock = new Object();
		resetTask = new EngineUpdateTask(this);
		this.locationSource = locationSource;
		threadPriorities = new int[]{5, 5};
		openSource();
		// The source can fail to open here; leaving dirty set makes the first pass of run() try
		// again.
		if (positionSource != null)
			dirty = false;
	}

	/// Start the background update thread.
	public final void start()
	{
		// Does nothing after shutdown(), so a stopped engine cannot be restarted.
		if (!stopped)
		{
			setPriority(threadPriorities[0]);
			super.start();
		}
	}

	/// Stop the engine thread and halt any live source.
	public final void shutdown()
	{
		// Only checked at the top of the loop, so the thread exits after its current sleep
		// finishes, or as soon as it is woken from a pause.
		stopped = true;
		synchronized (lock)
		{
			lock.notify();
		}
		if (positionSource != null)
			try
			{
				positionSource.shutdown();
			}

			catch (Exception exception)
			{}
	}

	/// Request a pause and close the fix source when the worker reaches its wait point.
	public final void pause()
	{
		// Takes effect only at the end of a loop pass, where the worker closes the source and
		// blocks until resumeUpdates().
		paused = true;
	}

	/// Resume after a pause request.
	public final void resumeUpdates()
	{
		synchronized (lock)
		{
			if (paused)
			{
				paused = false;
				lock.notify();
			}
		}
	}

	/// Enable or disable playback from the demo route simulator.
	public final void setDemoPlayback(boolean playback)
	{
		if (locationSource.isEmulator())
		{
			if (playback)
			{
				demoPlayer = new RoutePlanner(locationSource, listener);
				demoPlayer.getRoute();
			}

			else
				demoPlayer = null;
		}
	}

	/// Switch demo mode and wake the engine so it reopens the selected source.
	public final void setDemoMode(boolean demo)
	{
		// openSource() reads the channel from navigationEngine when demo mode is on, so it must be
		// set first.
		if (demo && navigationEngine == null)
			throw new RuntimeException("Demo mode cannot be activated without setting navigation engine");
		else if (demoMode != demo)
		{
			demoMode = demo;
			// Makes the run loop reopen the source as the playback or device source. The notify
			// wakes waitForDemoFix() so it can see the new mode.
			dirty = true;
			synchronized (demoLock)
			{
				demoLock.notify();
			}
		}
	}

	/// Return whether playback mode is active.
	public final boolean isDemoMode()
	{
		return demoMode;
	}

	/// Mark the source and caches as needing a full refresh.
	public final void markDirty()
	{
		dirty = true;
	}

	/// Register the navigation listener that receives fix callbacks.
	public final void setListener(NavigationListener navigationlistener)
	{
		listener = navigationlistener;
	}

	/// Return the last raw fix only when the source is not dirty.
	public final CellInfo getCurrentFix()
	{
		// Null while dirty, because lastFix may still belong to the source being replaced.
		CellInfo cellinfo = null;
		if (!dirty)
			cellinfo = lastFix;
		return cellinfo;
	}

	/// Return the navigation buffer or the last valid fix depending on current state.
	public final CellInfo getNavigationFix(boolean preferLiveFix)
	{
		CellInfo cellinfo = null;
		if (!dirty)
		{
			if (preferLiveFix && navigationEngine != null)
			{
				cellinfo = navigationEngine.buffer;
				if (cellinfo.state == 0)
					cellinfo = null;
			}

			if (cellinfo == null)
			{
				cellinfo = lastValidFix;
				if (cellinfo.state == 0)
					cellinfo = null;
			}
		}
		return cellinfo;
	}

	/// Return a fix if the selected candidate is no older than the requested age.
	public final CellInfo getFixWithin(int maxAgeMs, boolean preferLiveFix)
	{
		CellInfo cellinfo = null;
		if (!dirty)
		{
			if (preferLiveFix && navigationEngine != null)
			{
				cellinfo = navigationEngine.buffer;
				// A fix is too old once its timestamp plus maxAgeMs is earlier than now. For
				// example, timestamp 10000 and maxAgeMs 2000 are rejected at time 12500.
				if (cellinfo.state == 0 || cellinfo.timestamp + (long)maxAgeMs < System.currentTimeMillis())
					cellinfo = null;
			}

			if (cellinfo == null)
			{
				cellinfo = lastValidFix;
				if (cellinfo.state == 0 || cellinfo.timestamp + (long)maxAgeMs < System.currentTimeMillis())
					cellinfo = null;
			}
		}
		return cellinfo;
	}

	/// Return the best available fix, preferring live data and falling back to demo playback.
	public final CellInfo getFix(int maxAgeMs)
	{
		CellInfo cellinfo;
		// Demo playback is used only when neither the live buffer nor the last valid fix is recent
		// enough.
		if ((cellinfo = getFixWithin(maxAgeMs, true)) == null && demoPlayer != null)
			cellinfo = demoPlayer.getRoute();
		return cellinfo;
	}

	/// Return whether the source must be reopened before more fixes can be read.
	final boolean isDirty()
	{
		return dirty;
	}

	/// Notify the navigation listener and report the callback duration.
	private static int timeUpdate(NavigationListener listener, int budgetMs)
	{
		long startTime = System.currentTimeMillis();
		listener.onSelect(budgetMs);
		long endTime = System.currentTimeMillis();
		int elapsed;
		// This is the wall-clock time spent in onSelect, so a slow callback shortens the budget
		// left for the next one.
		int durationMs = (int)(endTime - startTime);
		elapsed = durationMs;
		return elapsed;
	}

	/// Run the regulated fix loop, manage source lifetime, and dispatch time-sliced callbacks.
	public final void run()
	{
		long	idleInterval = 0L;
		int	sampleInterval = 1500;
		while (!stopped)
		{
			try
			{
				long	now = System.currentTimeMillis();
				if (dirty)
				{
					// Clearing hadFix and lastValidFix makes the streak start again from 1 on the
					// new source.
					hadFix = false;
					lastValidFix = new CellInfo();
					if (navigationEngine != null)
						navigationEngine.onHome();
					if (listener != null)
						listener.onHome();
					try
					{
						openSource();
					}

					catch (Throwable t)
					{}
					// Cleared even if openSource threw. positionSource may then be null, and the
					// loop takes the idle path.
					dirty = false;
					fixIndex = 0;
				}
				long	waitTime;
				if (positionSource != null && fixIndex < positionSource.getFixCount())
				{
					CellInfo cellinfo = new CellInfo();
					// read returns the next index, so the loop keeps reading until it reaches
					// count().
					fixIndex = positionSource.copyFixInto(cellinfo);
					lastFix = cellinfo;
					recordFix();
					long	readTime = System.currentTimeMillis();
					// The next pass is aimed at 1005 ms after the fix time. A fix stamped 10000
					// and read at 10300 gives a wait of 705.
					waitTime = lastFix.timestamp + 1005L - readTime;
					sampleInterval = 1500;
					idleInterval = 0L;
				} else
				{
					// Without data, an empty fix stamped now is recorded so listeners still get a
					// tick. The first comes after 1500 ms, then one every 1000 ms.
					if (now - lastFix.timestamp >= sampleInterval)
					{
						CellInfo emptyFix;
						(emptyFix = new CellInfo()).timestamp = now;
						lastFix = emptyFix;
						recordFix();
						sampleInterval = 1000;
					}
					// Idle back-off grows in 50 ms steps, 50, 100 and so on, up to a maximum of
					// 500.
					if (idleInterval < 500L)
						idleInterval += 50L;
					waitTime = idleInterval;
				}
				long	callbackStart = System.currentTimeMillis();
				// The navigation engine gets the wait minus 50 first, and its time is subtracted.
				// The listener runs only if more than 300 ms are left.
				int i = (int)waitTime - 50;
				if (navigationEngine != null && i > 0)
					i -= timeUpdate(navigationEngine, i);
				if (listener != null && i > 300)
					timeUpdate(listener, i);
				long	callbackBudget = waitTime - (System.currentTimeMillis() - callbackStart);
				// Never sleeps less than 50 ms, so the loop cannot spin.
				if (callbackBudget < 50L)
					callbackBudget = 50L;
				try
				{
					Thread.sleep(callbackBudget);
				}

				catch (InterruptedException e)
				{}
			}

			catch (Throwable t)
			{
				// Keeps the same 50 ms floor as the normal path, so a repeated failure cannot spin.
				try
				{
					Thread.sleep(50L);
				}

				catch (InterruptedException e)
				{}
			}
			// paused is tested and waited on under the same lock that resumeUpdates() notifies on,
			// so a resume cannot fall between the test and the wait.
			synchronized (lock)
			{
				if (paused)
				{
					releaseSource();
					try
					{
						lock.wait();
					}

					catch (InterruptedException e)
					{}
				}
			}
		}
	}

	/// Close the live source and flag the engine for reopening on the next pass.
	private void releaseSource()
	{
		if (positionSource != null)
			try
			{
				positionSource.stop();
				// dirty and null are set only if close succeeds, and dirty makes the loop reopen
				// the source after a resume.
				dirty = true;
				positionSource = null;
			}

			catch (Exception exception)
			{}
	}

	/// Promote the last raw fix into the regulated filter and dispatch map-match callbacks.
	private void recordFix()
	{
		// State 1 counts as a valid fix. Consecutive valid fixes raise the streak, while state 2
		// only counts towards hadFix being cleared.
		if (lastFix.state == 1)
		{
			staleCount = 0;
			currentFix = lastFix;
			if (hadFix)
				currentFix.quality = lastValidFix.quality + 1;
			else
			{
				currentFix.quality = 1;
				hadFix = true;
			}
			lastValidFix = currentFix;
		} else
		if (lastFix.state == 2 && staleCount++ >= 3)
			hadFix = false;
		if (navigationEngine != null)
			navigationEngine.onBack();
		if (listener != null)
		{
			// One shared task is posted each time, so onBack runs on the toolkit thread rather
			// than the engine thread.
			resetTask.state = 1;
			Toolkit.getInstance().post(resetTask);
		}
	}

	/// Open either the configured device source or the active demo playback source.
	private void openSource()
	{
		// The old source is closed before the replacement is created, so two are never open at
		// once.
		if (positionSource != null)
		{
			positionSource.stop();
			positionSource = null;
		}
		if (demoMode)
			positionSource = new PlaybackSource(navigationEngine.mainChannel.routeLine, navigationEngine.mainChannel.routeConfig.options.enabled);
		else
			positionSource = locationSource.getLocationProvider();
		if (positionSource != null)
			positionSource.start(threadPriorities[1]);
	}

	/// Block until playback mode has produced one usable fix, or demo mode is disabled.
	final void waitForDemoFix()
	{
		if (demoMode)
		{
			// Expects demo mode to have been applied by the run loop already, so the source is a
			// PlaybackSource.
			PlaybackSource playbacksource = (PlaybackSource)positionSource;
			boolean	started = false;
			while (demoMode)
			{
				if (!started)
				{
					// Once advance() succeeds, reading starts straight away without the one-second
					// wait. Waits can be cut short by setDemoMode().
					if (started = playbacksource.advance())
						continue;
				} else
				if (fixIndex < positionSource.getFixCount())
				{
					CellInfo cellinfo = new CellInfo();
					fixIndex = positionSource.copyFixInto(cellinfo);
					lastFix = cellinfo;
					if (lastFix.state == 1)
						return;
				}
				synchronized (demoLock)
				{
					try
					{
						demoLock.wait(1000L);
					}

					catch (InterruptedException interruptedexception)
					{}
				}
			}
		}
	}

	/// Return whether there is no source or the source has no pending fixes.
	public final boolean isIdle()
	{
		return positionSource == null || positionSource.getStatus() == 0;
	}

	/// Return whether a position source is open and delivering (the opposite of isIdle).
	public final boolean hasGps()
	{
		return !isIdle();
	}

	/// Choose an external receiver on the port connection (true) or the device's location API
	/// (false, only where the API is present). The source open since the start is the device's, so
	/// only the external receiver makes the run loop reopen it on its next pass.
	public final void setExternal(boolean external)
	{
		locationSource.setLocationSupported(!external && ServerParams.loggedIn);
		if (external)
			dirty = true;
	}

	/// Close the current source if it is still open.
	public final void stopSource()
	{
		if (positionSource != null)
			positionSource.stop();
	}

	/// Return the total number of cached fixes exposed by the current source.
	public final int getFixCount()
	{
		int getFixCount = 0;
		if (positionSource != null)
			getFixCount = positionSource.getFixCount();
		return getFixCount;
	}

	/**
	 * Static accessor used by EngineUpdateTask to reach the private listener.
	 */
	static NavigationListener getListener(PositionEngine engine)
	{
		return engine.listener;
	}
}
