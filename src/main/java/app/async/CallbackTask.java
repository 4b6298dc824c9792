/*
 * Packages an event code and payload with a listener so the call can run later as a Runnable.
 */
package app.async;

public final class CallbackTask implements Runnable
  {
  private int code;
  private UiEventListener listener;
  private Object payload;

  public CallbackTask(int eventCode, UiEventListener eventListener, Object eventData)
    {
    code = eventCode;
    listener = eventListener;
    payload = eventData;
    }

  public final void run()
    {
    // With a null listener, run does nothing.
    if (listener != null)
      {
      listener.onEvent(code, payload);
      }
    }
  }
