/*
 * Plays a loading animation from numbered frame images. start hands this object to
 * IncaTimer.schedule as its Filter. isAccepted advances frameIndex modulo the frame count and
 * repaints. Once running is cleared, isAccepted stops the timer at the end of the cycle.
 * frameIndex is -1 whenever no task is scheduled, and paint then draws only the optional
 * background.
 */
package app.ui;

import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.lookup.BitmapCache;
import app.lookup.StringTable;
import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.ToolkitImage;
import app.ui.widget.geom.Dimension;
import app.ui.widget.style.ConfigStore;

import java.util.Vector;

public final class WaitIndicator extends Component implements Filter {
	private ToolkitImage currentFrame;
	private ToolkitImage background;
	private int frameSize;
	private int frameIndex;
	/**
	 * 0 when the first frame is taller than it is wide, else 1. It picks which side frameSize
	 * measures.
	 */
	private int direction;
	private int frameCount;
	private int frameRate;
	private boolean running;
	private TimerNode animationTask;
	private Dimension frameBounds;
	private Vector frames;

	public WaitIndicator(ToolkitImage background, String frameTemplate, int frameRate) {
		init(background, frameTemplate, frameRate);
	}

	/**
	 * An empty frame set leaves currentFrame and frameBounds unset. A first frame 20 wide and 80
	 * high gives direction 0 and frameSize 80.
	 */
	private void init(ToolkitImage background, String frameTemplate, int frameRate) {
		frames = loadFrames(frameTemplate);
		frameCount = frames.size();
		setName("WaitSprite");

		if (frameCount > 0) {
			currentFrame = (ToolkitImage) frames.elementAt(0);
			direction = currentFrame.getHeight() > currentFrame.getWidth() ? 0 : 1;

			if (direction == 0) {
				frameSize = currentFrame.getHeight();
				frameBounds = new Dimension(currentFrame.getWidth(), frameSize);
			} else {
				frameSize = currentFrame.getWidth();
				frameBounds = new Dimension(frameSize, currentFrame.getHeight());
			}
		}

		this.background = background;
		frameIndex = -1;
		this.frameRate = frameRate;
		running = false;
		setDirty(false);
	}

	// Loads numbered frames (01, 02, ...) until the first one that is missing.
	public static Vector loadFrames(String frameTemplate) {
		Vector loaded = new Vector();
		int number = 0;

		ToolkitImage frame;
		do {
			++number;

			// Numbers below 10 get a leading zero, so 1 becomes 01 and 10 stays 10. The result may
			// be empty.
			if ((frame = BitmapCache.getBitmap(StringTable.replace(frameTemplate, "<frame>",
					new StringBuffer().append(number < 10 ? "0" : "").append(number).toString()))) != null) {
				loaded.addElement(frame);
			}
		} while (frame != null);

		return loaded;
	}

	public WaitIndicator() {
		init(null, "/i/loading_sprite_small/loading_sprite_small_<frame>.png",
				ConfigStore.getInstance().getInt("WaitSprite", "frameRate"));
	}

	/**
	 * Only the first call schedules the timer and restarts at frame 0. Later calls just set
	 * running.
	 */
	public final void start(boolean animate) {
		running = true;
		if (animationTask == null) {
			animationTask = IncaTimer.schedule(0, this, frameRate);
			frameIndex = 0;
		}
	}

	public final void stop() {
		IncaTimer.cancel(animationTask);
		animationTask = null;
		frameIndex = -1;
	}

	/**
	 * Clearing the flag lets the cycle play to its last frame and then stop (see isAccepted).
	 */
	public final void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Starts the cycle again from the first frame while running; otherwise only stops it.
	 */
	public final void reset() {
		stop();
		if (running) {
			start(true);
		}
	}

	/**
	 * Stopping here keeps the timer from ticking for a detached component.
	 */
	protected final void onDetach() {
		super.onDetach();
		stop();
	}

	/**
	 * With 12 frames, index 11 wraps to 0 while running. When not running, it reaches 12, which
	 * stops the timer, repaints once and returns false. Repaints happen only when isReady holds.
	 */
	public final boolean isAccepted(int value) {
		int nextIndex = frameIndex + 1;
		frameIndex = nextIndex;
		if (!running && nextIndex == frameCount) {
			stop();
			repaint(getBoundsX(), getBoundsY(), getWidth(), getHeight());
			return false;
		} else {
			frameIndex %= frameCount;
			if (isReady()) {
				repaint(getBoundsX(), getBoundsY(), getWidth(), getHeight());
			}

			return true;
		}
	}

	public final void paint(Surface canvas) {
		// Subtraction binds before the shift, so width 40 and a frame 24 wide give an offset of 8.
		int x = getX() + (getWidth() - frameBounds.getWidth() >> 1);
		int y = getY() + (getHeight() - frameBounds.getHeight() >> 1);
		canvas.translate(x, y);
		if (animationTask == null && background != null) {
			canvas.drawImage(background, 0, 0);
			canvas.translate(-x, -y);
		} else if (frameIndex < 0) {
			canvas.translate(-x, -y);
		} else {
			int offsetX = 0;
			int offsetY = 0;
			if (direction == 0) {
				if (frames != null) {
					currentFrame = (ToolkitImage) frames.elementAt(frameIndex);
				} else {
					offsetY = -frameIndex * frameSize;
				}
			} else if (frames != null) {
				currentFrame = (ToolkitImage) frames.elementAt(frameIndex);
			} else {
				offsetX = -frameIndex * frameSize;
			}

			// The clip is narrowed to the frame only when the component is wider than the frame,
			// and restored under the same test.
			int clipX = canvas.getClipX();
			int clipY = canvas.getClipY();
			int clipWidth = canvas.getClipWidth();
			int clipHeight = canvas.getClipHeight();
			if (getWidth() > frameBounds.getWidth()) {
				canvas.clipRect(0, 0, frameBounds.getWidth(), frameBounds.getHeight());
			}

			canvas.drawImage(currentFrame, offsetX, offsetY);
			canvas.translate(-x, -y);
			if (getWidth() > frameBounds.getWidth()) {
				canvas.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
	}

	protected final Dimension calcPreferredSize() {
		return frameBounds;
	}

	public final Dimension getFrameSize() {
		return frameBounds;
	}

	public final void setWidth(int width) {
		if (width != frameBounds.getWidth()) {
			app.ui.widget.style.Style padding = getPadding();
			// Half the extra width goes to each side edge. Width 60 with a frame 24 wide adds 18
			// to each edge, and then the parent is invalidated.
			int offset = width - frameBounds.getWidth() >> 1;
			// Center the frame horizontally by growing edges 1 and 3 equally.
			padding.setEdge(1, offset + padding.getEdgeOffset(false, 1));
			padding.setEdge(3, offset + padding.getEdgeOffset(false, 3));
			getParent().invalidate();
		}

		super.setWidth(width);
	}

	/**
	 * Ready only if this component and every ancestor except the dispatcher are ready.
	 */
	public final boolean isReady() {
		if (!super.isReady()) {
			return false;
		} else {
			Dispatcher dispatcher = getDispatcher();

			for (Component parent = getParent(); parent != null; parent = parent.getParent()) {
				if (!parent.isReady() && parent != dispatcher) {
					return false;
				}
			}

			return true;
		}
	}
}
