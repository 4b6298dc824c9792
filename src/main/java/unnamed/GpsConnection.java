package unnamed;

/**
 * An open connection to a GPS receiver: its state (1 = connected) and closing it.
 */
public interface GpsConnection {
  int getState();

  void close();
}
