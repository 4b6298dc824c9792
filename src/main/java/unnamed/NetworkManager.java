package unnamed;

import java.util.Vector;

/**
 * The server request queue of the keypad program. Records are queued with the listener that
 * gets the responses and a priority (a lower number is sent first); NetworkThreads take them
 * one at a time (nextRequest) and send them to StoredSettings.serverUrl (NetworkRequest). Callers
 * reach it under several names (getConnection, getRequestQueue, getRouteService...) and use
 * send, submit, sendRequest and schedule for the same job.
 */
public final class NetworkManager {
  private static final int MAX_THREADS = 2;

  /** Lock of the queue; idle threads wait on it. */
  public final Object lock = new Object();
  /** Source of the network state (0 = usable); null means always usable. */
  public ActionTarget networkInfo;
  /** Number of requests being processed. */
  public int activeThreads;

  private final Vector queue = new Vector();
  private final NetworkThread[] threads = new NetworkThread[MAX_THREADS];

  public NetworkManager(ActionTarget networkInfo) {
    this.networkInfo = networkInfo;
  }

  /** Queues a record; listener is the ResponseListener of its responses (a Callback listener answers confirmations, not requests). */
  public final NetworkRequest send(Record record, Object listener, int priority) {
    NetworkRequest request = new NetworkRequest(this, record, listener, priority);
    synchronized (this.lock) {
      this.cancelQueued(record);
      int i = 0;
      while (i < this.queue.size() && ((NetworkRequest) this.queue.elementAt(i)).priority <= priority) {
        i++;
      }
      this.queue.insertElementAt(request, i);
      this.startThreads();
      this.lock.notifyAll();
    }
    return request;
  }

  public final NetworkRequest submit(Record record, Object listener, int priority) {
    return this.send(record, listener, priority);
  }

  public final NetworkRequest submit(Record record) {
    return this.send(record, null, 50);
  }

  public final NetworkRequest sendRequest(Record record, Object listener, int priority) {
    return this.send(record, listener, priority);
  }

  public final NetworkRequest schedule(Record record, Object listener, int priority) {
    return this.send(record, listener, priority);
  }

  /** Sends a record again with a new priority, keeping its listener. */
  public final void resend(Record record, int priority) {
    Object listener = null;
    synchronized (this.lock) {
      NetworkRequest old = this.find(record);
      if (old != null) {
        listener = old.listener;
        old.cancel(false);
      }
    }
    this.send(record, listener, priority);
  }

  /** Drops a queued record, or cancels it while it is being sent. */
  public final void cancel(Record record) {
    synchronized (this.lock) {
      NetworkRequest r = this.find(record);
      if (r != null) {
        r.cancel(false);
      }
      this.cancelQueued(record);
    }
  }

  /** The next queued request (called with the lock held), counted as active. */
  final NetworkRequest nextRequest() {
    if (this.queue.isEmpty()) {
      return null;
    }
    NetworkRequest r = (NetworkRequest) this.queue.elementAt(0);
    this.queue.removeElementAt(0);
    this.activeThreads++;
    this.running.addElement(r);
    return r;
  }

  private final Vector running = new Vector();

  /** Called by a request when it has ended. */
  final void finished(NetworkRequest r) {
    synchronized (this.lock) {
      this.running.removeElement(r);
    }
  }

  /** Stops the worker threads after their current request. */
  public final void shutdown() {
    synchronized (this.lock) {
      for (int i = 0; i < this.threads.length; i++) {
        if (this.threads[i] != null) {
          this.threads[i].requestStop();
          this.threads[i] = null;
        }
      }
      this.queue.removeAllElements();
      this.lock.notifyAll();
    }
  }

  private NetworkRequest find(Record record) {
    for (int i = 0; i < this.running.size(); i++) {
      NetworkRequest r = (NetworkRequest) this.running.elementAt(i);
      if (r.record == record) {
        return r;
      }
    }
    for (int i = 0; i < this.queue.size(); i++) {
      NetworkRequest r = (NetworkRequest) this.queue.elementAt(i);
      if (r.record == record) {
        return r;
      }
    }
    return null;
  }

  private void cancelQueued(Record record) {
    for (int i = this.queue.size() - 1; i >= 0; i--) {
      if (((NetworkRequest) this.queue.elementAt(i)).record == record) {
        this.queue.removeElementAt(i);
      }
    }
  }

  private void startThreads() {
    for (int i = 0; i < this.threads.length; i++) {
      if (this.threads[i] == null || !this.threads[i].isAlive()) {
        this.threads[i] = new NetworkThread(this, i);
        this.threads[i].start();
      }
    }
  }
}
