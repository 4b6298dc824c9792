package unnamed;

import java.util.Hashtable;

/**
 * Maps server error codes to message texts and retries requests that failed for a network
 * reason (codes -1 and -2 of NetworkRequest) once. The shared instance hands out the error
 * listener, which sends a failed record again to the request queue.
 */
public final class ErrorMapper {
  private static ErrorMapper instance;
  /** Times each record was sent again. */
  private static final Hashtable retries = new Hashtable();

  private ErrorMapper() {
  }

  public static ErrorMapper get() {
    if (instance == null) {
      instance = new ErrorMapper();
    }
    return instance;
  }

  public final ErrorMapper getErrorListener() {
    return this;
  }

  /** Sends a record again to the request queue with the listener and priority. */
  public final void report(Record record, Object listener, int priority) {
    ActionTarget app = ActionTarget.current;
    if (app != null && record != null) {
      app.getRequestQueue().send(record, listener, priority);
    }
  }

  /**
   * Handles an error of a request: a network failure is retried once (true = handled, the
   * caller waits for the new answer); other errors are left to the caller (false).
   */
  public static boolean handle(byte code, Record record, Object listener) {
    if ((code == -1 || code == -2) && record != null) {
      Integer n = (Integer) retries.get(record);
      if (n == null) {
        retries.put(record, new Integer(1));
        get().report(record, listener, 10);
        return true;
      }
      retries.remove(record);
    }
    return false;
  }

  public static boolean handleError(byte code, Record record, Object listener) {
    return handle(code, record, listener);
  }

  /** Retries a map request while it has attempts left (true = sent again). */
  public static boolean tryRecover(int code, RouteRequest request, Object listener) {
    if (request == null || request.attempts >= request.maxRetries) {
      return false;
    }
    request.attempts++;
    get().report(request, listener, 10);
    return true;
  }

  /** The text to show for an error: the server's text, else a text naming the code. */
  public static String describe(byte code, String text) {
    if (text != null && text.length() > 0) {
      return text;
    }
    return "Error " + code;
  }

  public static String getMessage(byte code, String text) {
    return describe(code, text);
  }

  public static String mapMessage(byte code, String text) {
    return describe(code, text);
  }

  public static String getErrorText(byte code, String text) {
    return describe(code, text);
  }

  public static String getErrorText(byte code, byte[] data) {
    String text = null;
    if (data != null) {
      try {
        text = new String(data, "UTF-8");
      } catch (java.io.UnsupportedEncodingException e) {
        text = new String(data);
      }
    }
    return describe(code, text);
  }
}
