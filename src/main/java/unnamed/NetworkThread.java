package unnamed;

public final class NetworkThread extends Thread
{
  private volatile boolean stopped = false;
  private NetworkManager manager;

  NetworkRequest currentRequest;

  public NetworkThread(NetworkManager paramNetworkManager, int paramInt)
  {
    super("Network thread #" + paramInt);
    manager = paramNetworkManager;
  }

  /**
   * Runs queued requests one at a time until requestStop; waits on the manager lock when the queue
   * is empty.
   */
  public final void run()
  {
    while (!stopped)
    {
      synchronized (manager.lock)
      {
        currentRequest = manager.nextRequest();
      }
      if (null != currentRequest)
      {
        boolean flag = true;
        byte b = 0;
        // A nonzero network state fails the request with that code instead of processing it.
        if ((null != manager.networkInfo) && 
          (b = manager.networkInfo.getNetworkState()) != 0)
        {
          currentRequest.onError(b, "Network error", true);
          flag = false;
        }
        if (flag)
          currentRequest.process();
        currentRequest = null;
        synchronized (manager.lock)
        {
          // The count is decremented under the lock so other threads see it consistently.
          manager.activeThreads -= 1;
        }
      }
      else
      {
        synchronized (manager.lock)
        {
          try
          {
            manager.lock.wait();
          }
          catch (InterruptedException localInterruptedException)
          {
          }
        }
      }
    }
  }

  /**
   * The stop flag is checked only between requests; a thread blocked in wait exits only after it
   * is woken.
   */
  final void requestStop()
  {
    stopped = true;
    NetworkRequest request = currentRequest;
    if (null != request)
      request.cancel(false);
  }
}
