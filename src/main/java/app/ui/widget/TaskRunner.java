/*
 * Runnable with two uses, chosen by constructor: dispatching or awaiting a Dispatcher item, or
 * running a plain task in one of three modes. Mode 0 runs the task and marks it finished with a
 * notify on this object. Mode 1 runs it and records only a RuntimeException, and mode 2 waits for
 * finished. Waits poll every 40 ms on Toolkit.lock.
 */
package app.ui.widget;

final class TaskRunner implements Runnable {
    private Dispatcher item;
    private boolean finished = false;
    private RuntimeException failure;
    private Runnable task;
    private int mode;
    private Runnable callback;

    public TaskRunner(Dispatcher item, Runnable callback) {
        this.item = item;
        this.callback = callback;
    }

    public TaskRunner(Runnable task, int mode) {
        this.task = task;
        this.mode = mode;
    }

    public final RuntimeException getFailure() {
        return this.failure;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void run() {
        if (this.item != null) {
            // Without a callback the item is dispatched directly; with one, the item must be a
            // Job, and the callback is posted to its event queue only after the job reports done.
            if (this.callback == null) {
                Toolkit.getInstance().dispatch(this.item);
            } else {
                Job job = (Job)this.item;

                while(!job.isDone()) {
                    try {
                        // Waiting on Toolkit.lock lets a notify on that lock end the 40 ms pause
                        // early; the loop still rechecks isDone.
                        synchronized(Toolkit.lock) {
                            Toolkit.lock.wait(40L);
                        }
                    } catch (InterruptedException ignored) {
                    }
                }

                this.item.getEventQueue().post(this.callback);
            }

        } else {
            switch (this.mode) {
                case 0:
                    try {
                        this.task.run();
                    } catch (Throwable t) {
                        t.printStackTrace();
                        if (t instanceof RuntimeException) {
                            this.failure = (RuntimeException)t;
                        }
                        return;
                    } finally {
                        // finished is set under this object's monitor, and notify wakes one thread
                        // waiting on the runner.
                        synchronized(this) {
                            this.finished = true;
                            this.notify();
                        }
                    }
                    break;
                case 1:
                    // This mode never sets finished, and errors other than RuntimeException
                    // propagate to the caller.
                    try {
                        this.task.run();
                    } catch (RuntimeException ex) {
                        this.failure = ex;
                    }
                    break;
                case 2:
                    // Loops until finished becomes true, waiting up to 40 ms on Toolkit.lock each
                    // time; any mode other than 0, 1 or 2 does nothing.
                    while(!this.finished) {
                        synchronized(Toolkit.lock) {
                            try {
                                Toolkit.lock.wait(40L);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    return;
            }

        }
    }
}
