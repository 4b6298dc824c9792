/*
 * Callback that receives an integer event type plus an optional data object.
 */
package app.async;

public interface UiEventListener
  {
  void onEvent(int eventType, Object eventData);
  }
