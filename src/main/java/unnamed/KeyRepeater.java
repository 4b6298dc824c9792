package unnamed;

/**
 * Repeats a key action on its source while the key is held, keeping every
 * repeat interval at 10 ms or more.
 */
public final class KeyRepeater extends ScreenTimer implements ItemFilter {

    /**
     * Delay before the first repeat in milliseconds.
     */
    private int remaining;
    /**
     * Repeat timing mode: 0 repeats at a quarter of the first delay, 2 halves
     * the delay on each repeat.
     */
    private int mode;
    private int keyCode;
    /**
     * Selects the source call made on each repeat; 0 means idle.
     */
    private int state;
    private GameScreen owner;
    private Navigable source;
    /**
     * Fixed repeat delay, or -1 when the delay is derived from the mode.
     */
    private int maxDelay;
    boolean scheduled;

    public final void setDelays(int delayMs, int timingMode) {
        this.remaining = delayMs;
        this.delay = delayMs;
        this.mode = timingMode;
    }

    public final void press(int key, int firstDelay, int repeatDelay) {
        if (this.active) {
            Scheduler.cancel(this);
        }

        this.scheduled = false;
        // Both delays are clamped to at least 10 ms; a non-positive repeat delay leaves maxDelay
        // at -1 so the mode decides.
        this.remaining = firstDelay >= 10 ? firstDelay : 10;
        if (repeatDelay > 0) {
            this.maxDelay = repeatDelay >= 10 ? repeatDelay : 10;
        } else {
            this.maxDelay = -1;
        }

        this.keyCode = key;
        // Key 327681 selects checkAll on repeat instead of tryKey.
        this.state = key == 327681 ? 5 : 2;
        Scheduler.schedule(this, this, this.remaining);
        this.scheduled = true;
    }

    public final void release() {
        this.state = 0;
        this.keyCode = 0;
        Scheduler.cancel(this);
        this.scheduled = false;
    }

    /** Starts repeating a held key (same as press). */
    public final void start(int key, int firstDelay, int repeatDelay) {
        this.press(key, firstDelay, repeatDelay);
    }

    /** Stops repeating the held key (same as release). */
    public final void stop() {
        this.release();
    }

    /** Forgets the held key before a new key is handled (same as release). */
    public final void reset() {
        this.release();
    }

    /** Sets the repeat delay and timing mode (same as setDelays). */
    public final void setRepeat(int delayMs, int timingMode) {
        this.setDelays(delayMs, timingMode);
    }

    public final void repeat(int key, int delayMs) {
        this.scheduled = false;
        Scheduler.cancel(this);
        this.state = 0;
        // Only a repeat for the key currently held reschedules; otherwise the repeater goes idle
        // and forgets the key.
        if (key == this.keyCode && delayMs > 0) {
            this.state = 4;
            this.remaining = delayMs >= 10 ? delayMs : 10;
            Scheduler.schedule(this, this, this.remaining);
            this.scheduled = true;
        }

        if (this.state == 0) {
            this.keyCode = 0;
        }

    }

    KeyRepeater(GameScreen owner) {
        super(70707);
        this.owner = owner;
    }

    /**
     * Cancels any pending repeat and binds the repeater to the given source.
     */
    public final void start(Navigable source) {
        Scheduler.cancel(this);
        this.scheduled = false;
        this.source = source;
        this.remaining = 500;
        this.mode = 0;
        this.keyCode = 0;
        this.state = 0;
    }

    /**
     * Reschedules if the repeat is active but the task was removed.
     */
    final void rescheduleIfNeeded() {
        if (scheduled && !active) {
            Scheduler.schedule(this, this, this.delay);
        }

    }

    public final void cancel() {
        this.state = 0;
        this.keyCode = 0;
        if (this.active) {
            Scheduler.cancel(this);
        }

        this.scheduled = false;
    }

    /**
     * Runs the source call selected by the state for the held key, updates the
     * repeat delay and reports whether the call returned 1.
     */
    public final boolean accepts(int value) {
        if (this.state != 0 && (this.keyCode != 0 || this.state == 1)) {
            int result = -1;
            switch (this.state) {
                case 2:
                    result = this.source.tryKey(this.keyCode);
                    break;
                case 4:
                    this.source.handleKey(this.keyCode);
                    break;
                case 5:
                    result = this.source.checkAll();
                    break;
                default:
                    break;
            }

            // A result of 0 counts as accepted when the owner is not dirty.
            if (result == 0 && !this.owner.needsRepaint) {
                result = 1;
            }

            if (result != -1) {
                this.scheduled = true;
                // Next delay: a fixed maxDelay wins; mode 0 uses a quarter of the first delay,
                // e.g. 500 gives 125; mode 2 halves the last delay. All are floored at 10 ms.
                if (this.maxDelay > 0) {
                    this.delay = this.maxDelay;
                } else if (this.mode == 0) {
                    this.delay = this.remaining >> 2;
                } else if (this.mode == 2) {
                    this.delay >>= 1;
                }

                if (this.delay < 10) {
                    this.delay = 10;
                }
            } else {
                // Any call that gives -1, including state 4, stops repeating and clears the key.
                this.scheduled = false;
                this.keyCode = 0;
            }

            return result == 1;
        } else {
            this.scheduled = false;
            return false;
        }
    }
}
