/*
 * Plays several audio resources as one stream on a background worker thread. play stores the
 * resource ids and wakes the worker through lock. The worker opens each id from the StreamSource
 * and chains the streams in an instance of streamClass, which must be a ChainedInputStream. It
 * then builds a Mobile Media API Player from that chain, sets the volume, schedules a 25000 ms
 * timeout and starts playback. End of media, the timeout callback, muting and stop all end in
 * stopPlayer, which clears playing so that the next play is accepted.
 */
package media.player;

import app.core.io.Filter;
import app.core.io.StreamSource;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.lookup.PackedDictionary;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer implements Filter,
		app.audio.AudioControl, Runnable, PlayerListener {
	private StreamSource streamSource;
	private InputStream[] streams;
	private String mimeType;
	private Player player;
	private int volume;
	private boolean enabled;
	private boolean hasVolumeControl;
	private boolean playing;
	private boolean cancelled;
	private boolean looping;
	private boolean requested;
	private Thread worker;
	private Object lock;
	private Class streamClass;
	private ChainedInputStream chainedStream;
	private int streamIds[];
	private int streamCount;
	private TimerNode timeoutTask;

	private static int extraStreamId;
	private static int bufferSize;

	public AudioPlayer(final StreamSource streamSource, int bufferSize1,
			final String mimeType, final Class streamClass,
			final boolean looping, final boolean hasVolumeControl) {
		super();
		playing = false;
		enabled = true;
		volume = 100;
		lock = new Object();
		cancelled = false;
		this.looping = true;
		this.streamSource = streamSource;
		// The worker blocks in run until play sets requested or stop sets cancelled.
		worker = new Thread(this);
		worker.start();
		this.mimeType = mimeType;
		this.streamClass = streamClass;
		this.hasVolumeControl = hasVolumeControl;
		extraStreamId = -1;
		bufferSize = PackedDictionary.getCode(38);
	}

	public final synchronized boolean isActive() {
		return !playing && enabled;
	}

	/**
	 * Returns false only while a sequence is playing. When muted, it returns true without starting
	 * anything.
	 */
	public final synchronized boolean play(final int[] streamIds,
			final int streamCount) {
		if (playing)
			return false;
		if (enabled) {
			playing = true;
			synchronized (lock) {
				this.streamIds = new int[streamIds.length];
				System.arraycopy(streamIds, 0, this.streamIds, 0,
						streamIds.length);
				this.streamIds = streamIds;
				this.streamCount = streamCount;
				requested = true;
				lock.notify();
			}
		}
		return true;
	}

	public final void setMuted(final boolean muted) {
		this.enabled = !muted;
		if (!enabled)
			stopPlayer();
	}

	/**
	 * run reads this only when the next player is built, and only if volume control is enabled. A
	 * player that is already running keeps its level.
	 */
	public final void setVolume(int seek) {
		this.volume = seek;
	}

	public final void stop() {
		stopPlayer();
		// cancelled is set before notifying, so the woken worker returns from run and the thread
		// ends.
		cancelled = true;
		synchronized (lock) {
			lock.notify();
		}
	}

	/**
	 * Each close step is wrapped on its own, so one failing call does not skip the rest. The
	 * finally block clears the state whatever happens.
	 */
	private synchronized void stopPlayer() {
		try {
			if (player != null) {
				try {
					player.removePlayerListener(this);
				} catch (final Throwable e) {
				}
				try {
					player.stop();
				} catch (final Throwable e) {
				}
				try {
					player.close();
				} catch (final Throwable e) {
				}
			}
			if (streams != null)
				for (int i = 0; i < streams.length; i++)
					try {
						if (streams[i] != null) {
							streams[i].close();
							streams[i] = null;
						}
					} catch (final Throwable e) {
					}
		} finally {
			streams = null;
			playing = false;
			player = null;
		}
	}

	public final void playerUpdate(final Player player, final String msg,
			final Object eventData) {
		if (msg != null && msg.equals(PlayerListener.END_OF_MEDIA)) {
			releaseTimeout();
			stopPlayer();
		}
	}

	private synchronized void releaseTimeout() {
		if (timeoutTask != null) {
			IncaTimer.cancel(timeoutTask);
			timeoutTask = null;
		}
	}

	/**
	 * Ends the timeout scheduled in run: it drops the timer entry and stops playback, always
	 * returning false.
	 */
	public final boolean isAccepted(int id) {
		releaseTimeout();
		stopPlayer();
		return false;
	}

	public final void run() {
		while (true) {
			boolean failed = false;
			synchronized (lock) {
				try {
					while (!requested && !cancelled)
						lock.wait();
					requested = false;
					if (cancelled)
						return;
					System.currentTimeMillis();
					int streamId = streamCount;
					// With an extra stream id set, one more slot follows the requested ids: 3 ids
					// give 4 streams, with the extra one last.
					if (extraStreamId != -1)
						streamId++;
					streams = new InputStream[streamId];
					for (int i = 0; i < streamCount; i++)
						streams[i + 0] = streamSource.openSource(streamIds[i]);
					if (extraStreamId != -1)
						streams[0 + streamCount] = streamSource
								.openSource(extraStreamId);
					chainedStream = (ChainedInputStream) streamClass
							.newInstance();
					chainedStream.setStreams(streams);
					player = Manager.createPlayer(chainedStream, mimeType);
					player.addPlayerListener(this);
					player.prefetch();
					if (hasVolumeControl) {
						final VolumeControl vc = (VolumeControl) ((Controllable) player)
								.getControl("VolumeControl");
						if (vc != null)
							vc.setLevel(volume);
					}
					this.timeoutTask = IncaTimer.schedule(null, this,
							25000);
					// If sound was muted after the request, the player is prefetched but not
					// started.
					if (enabled)
						player.start();
				} catch (final Exception e) {
					failed = true;
				}
			}
			// A failure while opening or building releases what was already opened, outside the
			// lock, and the loop keeps waiting for the next request.
			if (failed)
				try {
					stopPlayer();
				} catch (final Exception ex) {
				}
		}
	}

	public final void setPaused(final boolean looping) {
		this.looping = looping;
	}
}
