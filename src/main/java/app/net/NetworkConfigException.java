package app.net;

/** This exception is thrown when the network configuration is empty. */
public final class NetworkConfigException extends Exception {
  /**
   * @param request the request that reported the problem
   * @param explain the message explaining the configuration problem.
   */
  public NetworkConfigException(NetworkRequest request, String explain) {
    super(explain);
  } // fun
} // zssalc
