/*
 * Worker loop for a shared NetworkManager. Each thread takes the next queued request under
 * manager.lock, or waits on that lock when there is none. It reports a network error instead of
 * processing the request when the manager's network state is non-zero, and decrements
 * manager.activeThreads after each request.
 */
package unnamed;

public final class NetworkThread extends Thread
{
  private volatile boolean stopped = false;
  private NetworkManager manager;

  NetworkRequest currentRequest;

  public NetworkThread(NetworkManager networkManager, int threadNumber)
  {
    super("Network thread #" + threadNumber);
    manager = networkManager;
  }

  public final void run()
  {
    while (!stopped)
    {
      synchronized (manager.lock)
      {
        currentRequest = manager.nextRequest();
      }
      // activeThreads is lowered after a request is handled, whether it was processed or failed
      // the network check.
      if (null != currentRequest)
      {
        boolean canProcess = true;
        byte networkState = 0;
        if ((null != manager.networkInfo) && 
          (networkState = manager.networkInfo.getNetworkState()) != 0)
        {
          currentRequest.onError(networkState, "Network error", true);
          canProcess = false;
        }
        if (canProcess)
          currentRequest.process();
        currentRequest = null;
        synchronized (manager.lock)
        {
          manager.activeThreads -= 1;
        }
      }
      else
      {
        // A thread waiting here sees a stop request only after the lock is notified or the thread
        // is interrupted.
        synchronized (manager.lock)
        {
          try
          {
            manager.lock.wait();
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    }
  }

  /**
   * Also cancels any in-flight request so the loop can reach the volatile flag check sooner.
   */
  final void requestStop()
  {
    stopped = true;
    NetworkRequest request = currentRequest;
    if (null != request)
      request.cancel(false);
  }
}
