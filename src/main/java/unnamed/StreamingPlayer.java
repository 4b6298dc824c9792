/*
 * Plays a run of sound resources as one stream on a worker thread. play stores the ids and count
 * under lock, then wakes run. run opens a stream for each id, may append one more, wraps them in a
 * playerClass data source, and prefetches, sets volume and starts a Player. End of media, accepts
 * or setActive(false) then close the player and streams and clear playing, so the next play is
 * taken. stop ends the worker loop.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class StreamingPlayer implements Runnable, PlayerListener, InputListener
{
	private Player player;
	private ChainedInputStream dataSource;
	private Thread worker;
	private String locator;
	private boolean playing = false;
	private int mode;
	private boolean active = true;
	private int volume = 100;
	private int[] offsets;
	private int count;
	private ScreenTimer timer;
	private boolean stopped = false;
	private Object lock = new Object();
	private boolean pending = false;
	private boolean useDefault;
	private InputStream[] streams;
	private Class playerClass;
	private ResourceLoader resolver;
	private ActionTarget owner;
	private static int nextIndex;

	/**
	 * nextIndex is static and shared by every instance; each new instance resets it to -1.
	 */
	public StreamingPlayer(ActionTarget app, int reloadId, String streamLocator, Class dataSourceClass, boolean loop)
	{
		this.owner = app;
		this.worker = new Thread(this);
		this.worker.start();
		this.mode = 1;
		this.locator = streamLocator;
		this.playerClass = dataSourceClass;
		nextIndex = -1;
		this.useDefault = true;
	}

	/**
	 * An id with a zero high byte is opened through the resolver in mode 1 or as a class resource
	 * in mode 3; in any other mode it gives null. setResolver must run first for mode 1.
	 */
	private InputStream openStream(int id)
	{
		InputStream stream = null;
		if ((id & 0xFF000000) == 0)
		{
			if (this.mode == 1)
			{
				stream = this.resolver.openStreamById(id);
			}
			else if (this.mode == 3)
			{
				String filePath = ResourceIds.toPath(id);
				stream = getClass().getResourceAsStream(filePath);
			}
		}
		else
		{
			// a non-zero high byte addresses an entry in the client's media slots
			ActionTarget client = this.owner;
			int resourceId = id;
			ActionTarget mediaClient = client;
			InputStream is = null;
			// Bits 16 to 23 pick the slot and the low 16 bits the local id, so 0x01020005 means
			// slot 2, id 5. Any high byte other than 1 gives null.
			if ((resourceId >> 24) == 1)
			{
				int slotIndex = (resourceId >> 16) & 0xff;
				int localId = resourceId & 0xffff;
				SlotState ss = new SlotState();
				if (mediaClient.mediaState.slots.lookup(localId, ss) == 1)
				{
					ResourceEntry re = ss.getSlot(slotIndex);
					if (re != null)
						is = re.openStream();
				}
			}
			if (is != null)
			{
				ActionTarget feedbackClient = mediaClient;
				// Feedback pulses only when a stream was opened.
				if (mediaClient.feedback != null)
					feedbackClient.feedback.pulse(6);
			}
			stream = is;
		}
		return stream;
	}

	public final synchronized boolean canStart()
	{
		if ((!this.playing) && this.active)
			return true;
		return false;
	}

	public final synchronized boolean play(int[] sounds, int count)
	{
		// Refuses while an earlier run still holds the player, or while inactive.
		if ((!this.playing) && this.active)
		{
			this.playing = true;
			synchronized (this.lock)
			{
				this.offsets = new int[sounds.length];
				System.arraycopy(sounds, 0, this.offsets, 0, sounds.length);
				this.offsets = sounds;
				this.count = count;
				// pending with notify wakes the worker, which waits on this same lock.
				this.pending = true;
				this.lock.notify();
			}
			return true;
		}
		return false;
	}

	public final void setActive(boolean active)
	{
		this.active = active;
		// Turning off releases at once, but turning on again does not replay.
		if (!this.active) release();
	}

	public final void setVolume(int volume)
	{
		this.volume = volume;
	}

	public final void stop()
	{
		release();
		// stopped is set before notify, so the woken worker leaves its loop.
		this.stopped = true;
		synchronized (this.lock)
		{
			this.lock.notify();
		}
	}

	private synchronized void release()
	{
		if (this.player != null)
		{
			// The listener is removed first, and a MediaException from stop is ignored so close
			// still runs.
			this.player.removePlayerListener(this);
			try
			{
				this.player.stop();
			}
			catch (MediaException e) { }
			this.player.close();
		}
		if (this.streams != null)
		{
			for (int i = 0; i < this.streams.length; i++)
			{
				try
				{
					if (this.streams[i] != null)
					{
						this.streams[i].close();
						this.streams[i] = null;
					}
				}
				catch (Exception ignore) { }
			}
		}
		this.streams = null;
		// Clearing playing lets play accept the next request.
		this.playing = false;
		this.player = null;
	}

	public final void playerUpdate(Player source, String event, Object data)
	{
		// Only endOfMedia triggers cleanup; all other events are ignored.
		if ((event == null) || (!event.equals("endOfMedia")))
			return;
		releaseTimer();
		release();
	}

	private synchronized void releaseTimer()
	{
		if (this.timer != null)
		{
			Scheduler.cancel(this.timer);
			this.timer = null;
		}
	}

	public final boolean accepts(int soundResourceId)
	{
		// Always cancels the timer, releases and refuses the resource.
		releaseTimer();
		release();
		return false;
	}

	public final void run()
	{
		for (;;)
		{
			boolean failed = false;
			synchronized (this.lock)
			{
				try
				{
					// Waits for play or stop. Every request with stopped false builds a new
					// player.
					while (!this.pending && !this.stopped)
						this.lock.wait();
					// Checked after waking, so stop wins over a pending request.
					if (this.stopped)
						break;
					this.pending = false;
					System.currentTimeMillis();
					// useDefault is set in the constructor, so each request picks a new extra id;
					// -1 means none.
					if (this.useDefault)
						nextIndex = ResourceIds.pick(10);
					// With count 3 and an extra id, the array holds 4 streams and the extra is at
					// index 3. An entry may be null if its stream could not be opened.
					this.streams = new InputStream[this.count + (nextIndex != -1 ? 1 : 0)];
					for (int i = 0; i < this.count; i++)
						this.streams[i] = openStream(this.offsets[i]);
					if (nextIndex != -1)
						this.streams[this.count] = openStream(nextIndex);
					// playerClass must be a ChainedInputStream with a no-argument constructor;
					// otherwise the exception marks the run failed.
					this.dataSource = ((ChainedInputStream) this.playerClass.newInstance());
					this.dataSource.setStreams(this.streams);
					this.player = Manager.createPlayer(this.dataSource, this.locator);
					this.player.addPlayerListener(this);
					this.player.prefetch();
					VolumeControl vc = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl");
					if (vc != null)
						vc.setLevel(this.volume);
					this.timer = Scheduler.schedule(null, this, 25000);
					// While inactive, the player is prefetched but not started.
					if (this.active)
						this.player.start();
				}
				catch (Exception e)
				{
					failed = true;
				}
			}
			// Any exception in the setup ends in release, which clears playing so later plays are
			// accepted.
			if (failed)
			{
				try { release(); } catch (Exception ignore) { }
			}
		}
	}

	public final void setResolver(ResourceLoader resolver)
	{
		this.resolver = resolver;
	}
}
