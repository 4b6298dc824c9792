package app.ui.layout;

import app.core.io.IncaTimer;
import app.core.io.Filter;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.anim.Animation;
import app.ui.widget.anim.Animated;
import app.ui.widget.layout.BorderLayout;
import java.util.Vector;

/**
 * Represents a banner that slides into the screen, optionally stays for a while and slides back out.
 * Banners are shown one after the other.
 */
public final class Banner extends Panel implements Filter {
    

    // Owning screen.
    BaseScreen manager;

    // Time the banner stays shown; 0 keeps it until it is closed.
    private int duration;

    // Displayed component.
    Component content;

    // Transition animation used for slide in/out effect.
    Animation animation;

    /**
     * While true, the timed slide-out in isAccepted() is ignored.
     */
    boolean started;

    // Direction of the current slide: 0 in, 1 out.
    private int phase;

    // Current slide offset of the banner.
    int centerPosition;

    // Whether the initial offset is taken from the preferred height.
    boolean sizeKnown;

    // Vector of pending banners to show in order of enqueuing.
    static Vector pendingBanners;

    /**
     * Creates a new banner for the specified content.
     *
     * @param manager Owning screen for animation events.
     * @param content Content to display.
     * @param duration Time the banner stays shown before sliding out; 0 for no timed exit.
     */
    public Banner(BaseScreen manager, Component content, int duration, boolean display, boolean owned) {
        setName("Banner");
        setLayout(new BorderLayout());
        // Always true here, so the initial offset is the preferred height.
        sizeKnown = true;
        this.manager = manager;
        this.duration = duration;
        setTransparent(true);
        this.content = content;
        // Detaches the content from any previous parent before adding it here.
        if (this.content.getParent() != null) {
            this.content.getParent().remove(this.content);
        }
        add("Center", this.content);
        if (sizeKnown) {
            // Starts offset by its own height. slide(0) then animates that offset to 0.
            centerPosition = getPreferredSize().getHeight();
        }
    }


    /**
     * Queues a banner and shows the first pending one.
     */

    public static void show(Banner b) {
        if (pendingBanners == null) {
            pendingBanners = new Vector();
        }
        pendingBanners.addElement(b);
        showNext();
    }

    private static void showNext() {
        if (pendingBanners != null && pendingBanners.size() > 0) {
            // Only the queue head is tried. It leaves the queue only once it has been attached, so
            // a banner that was not attached is retried on the next showNext().
            Banner b = (Banner) pendingBanners.firstElement();
            b.manager.setBanner(b);
            if (b.getParent() != null) {   
                pendingBanners.removeElement(b);
            }
        }
    }

    // ------------------------------------------------------------------------- Coordinates handling


    /**
     * Starts an animation to the desired position.
     *
     * @param dir 0 to slide in, 1 to slide out.
     */
    public final void slide(int dir) {
        phase = dir;
        int frameRate = AnimationConfig.getAnimDuration("BannerEntry");
        int source;
        int dest;
        if (dir == 0) {
            // An offset of 0 makes the slide start from minus the notification widget's height.
            source = (centerPosition != 0 ? centerPosition : -manager.notificationWidget.getPreferredSize().getHeight());
            dest = 0;
        } else {      
            source = centerPosition;
            dest = getPreferredSize().getHeight();
        }
        // A running animation means the slide is reversed midway.
        if (animation != null) {
            // Reversing a running slide: reduce duration proportionally to the space to cover.
            source = centerPosition;
            // Example: duration 300, dest 100, source 40 and content height 100 give 300 * 60 /
            // 100 = 180. The content height must not be 0.
            frameRate = frameRate * Math.abs(dest - source) / content.getPreferredSize().getHeight();
        }

        animation = Animation.create(source, dest, frameRate);
        manager.addAnimated((Animated) this);
        animation.start();
    }

    public final boolean tick() {
        boolean res = super.tick();
        if (animation != null) {
            boolean finished = animation.step();
            centerPosition = animation.getValue();
            if (manager.isShowing(this)) {
                manager.refresh();
            }
            if (finished) {
                animation = null;
            }
        } else if (phase == 0) {
            // After transition in, optionally wait for the specified duration then slide out.
            manager.removeAnimated((Animated) this);
            // A duration of 0 keeps the banner up until slide(1) is called directly.
            if (duration > 0) {
                IncaTimer.schedule(0, this, duration);
            }
        } else {
            // After sliding out, release the banner and show the next queued one.
            manager.hideBanner(true);
            showNext();
        }
        return res;
    }

    /**
     * Handler for the timed slide-out.
     */

    public final boolean isAccepted(int code) {
        // Returns false whether or not the slide-out starts.
        if (!started) {
            slide(1);
        }
        return false;
    }

    /**
     * Requests a new layout from the manager when invalidated.
     */

    protected final void invalidate(boolean submit) {
        if (submit) {
            manager.requestLayout(this);
        }
        super.invalidate(submit);
    }
}
