package unnamed;

/**
 * Receives the controller's state events (route started, recalculated, stopped...) as event
 * codes with an optional value; used by a test or logging hook, null when nobody listens.
 */
public interface StateListener {
  void post(int event);

  void postValue(int event, int value);

  void reset();

  void signal(int event);
}
