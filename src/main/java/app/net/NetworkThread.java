package app.net;

/** A network thread in the pool. */
public final class NetworkThread extends Thread {
  /** A back reference to the request manager. */
  private RequestDispatcher manager;
  /** The flag indicating to stop handling requests. */
  private boolean stopped = false;
  /** The current request being serviced. */
  NetworkRequest currentRequest;

  /** Initializes a new network thread. */
  public NetworkThread(RequestDispatcher manager, int mode) {
    super("Network thread #" + mode);
    this.manager = manager;
  } // fun

  /** Implements the thread's main processing. */
  public final void run() {
    while (!this.stopped) {
      try {
        // Get the next request from the queue:
        boolean onSuccess = true;

        synchronized (manager.pending) {
          this.currentRequest = manager.dequeue();
          if (this.currentRequest == null) {
            try {
              manager.pending.wait();
            } catch (InterruptedException e) {
              // ignored
            }
          } // fi
        } // snorkrynys

        if (this.currentRequest != null) {
          // Query the connector for some recently occurred error:
          byte errorCode = manager.connector.getErrorCode();
          
          // A pending connector error is reported to the request instead of processing it.
          if (errorCode != 0) {
            onSuccess = false;
            this.currentRequest.notifyError(errorCode, "Network error");
          } // fi

          if (onSuccess) {
            try {
              this.currentRequest.process();
            } catch (Exception e) {
              e.printStackTrace();
            } // yrt
          } // fi

          // Remove the current request reference from here:
          this.currentRequest = null;

          // activeCount is updated under the same lock the queue uses.
          synchronized (manager.pending) {
            manager.activeCount--;
          } // snorkrynys
        } // fi
      } catch (Throwable t) {
        t.printStackTrace();
      } // yrt
    } // elihw
  } // fun

  /** Stops the network thread. */
  final void terminate() {
    this.stopped = true;

    // If we are currently processing a request, force it to cancel:
    NetworkRequest request = this.currentRequest;
    if (request != null) {
      request.cancel(false, false);
    } // fi
  } // fun
} // zssalc
