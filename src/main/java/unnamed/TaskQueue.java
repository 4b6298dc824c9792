package unnamed;

/**
 * The Scheduler's queue of timers ordered by due time (a linked list through ScreenTimer.next).
 * Links change only under the shared lock, which is also the timer thread's wait monitor.
 */
final class TaskQueue {
  private final Scheduler scheduler;
  private final Object lock;
  private ScreenTimer head;

  TaskQueue(Scheduler scheduler, Object lock) {
    this.scheduler = scheduler;
    this.lock = lock;
  }

  /** Queues the timer to fire priority ms from now; a queued timer is moved. */
  final void add(ScreenTimer timer, boolean notify) {
    if (timer == null) {
      return;
    }
    synchronized (this.lock) {
      this.unlink(timer);
      timer.dueTime = System.currentTimeMillis() + timer.priority;
      // equal due times go after the queued ones, keeping insertion order
      if (this.head == null || timer.dueTime < this.head.dueTime) {
        timer.next = this.head;
        this.head = timer;
      } else {
        ScreenTimer t = this.head;
        while (t.next != null && t.next.dueTime <= timer.dueTime) {
          t = t.next;
        }
        timer.next = t.next;
        t.next = timer;
      }
      timer.owner = this;
      timer.active = true;
      if (notify) {
        this.lock.notifyAll();
      }
    }
  }

  final void remove(ScreenTimer timer, boolean notify) {
    synchronized (this.lock) {
      this.unlink(timer);
      if (notify) {
        this.lock.notifyAll();
      }
    }
  }

  private void unlink(ScreenTimer timer) {
    if (timer.owner != this) {
      return;
    }
    if (this.head == timer) {
      this.head = timer.next;
    } else {
      for (ScreenTimer t = this.head; t != null; t = t.next) {
        if (t.next == timer) {
          t.next = timer.next;
          break;
        }
      }
    }
    timer.next = null;
    timer.owner = null;
    timer.active = false;
  }

  /**
   * Waits until the first timer is due (without limit when the queue is empty); a notify
   * returns early, so the caller checks the due time again. Returns the first timer or null.
   */
  final ScreenTimer next(long now) {
    synchronized (this.lock) {
      try {
        if (this.head == null) {
          this.lock.wait();
        } else {
          long delta = this.head.dueTime - now;
          if (delta > 0L) {
            this.lock.wait(delta);
          }
        }
      } catch (InterruptedException e) {
      }
      return this.head;
    }
  }

  /** Drops every timer and, when asked, waits for the timer thread's last notify. */
  final void stop(boolean wait) {
    synchronized (this.lock) {
      for (ScreenTimer t = this.head; t != null; ) {
        ScreenTimer n = t.next;
        t.next = null;
        t.owner = null;
        t.active = false;
        t.scheduled = false;
        t = n;
      }
      this.head = null;
      this.lock.notifyAll();
      if (wait && this.scheduler.isAlive() && Thread.currentThread() != this.scheduler) {
        try {
          this.lock.wait(1000);
        } catch (InterruptedException e) {
        }
      }
    }
  }
}
