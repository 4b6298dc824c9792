/*
 * Forwards server responses of type 41 to the app's record handler when one is set. Errors, acks,
 * completions and every other type are ignored.
 */
package inca.app;

import app.core.io.ServerMessage;
import app.core.io.Writer;

public final class MessageRouter implements Writer {
  private PolarisApp app;

  public MessageRouter( PolarisApp app) {
    this.app = app;
  }

  public final void onError( ServerMessage channel, byte type,  String message) {
  }

  /**
   * Returns false when the type differs or no handler exists; otherwise returns the handler's
   * result.
   */
  public final boolean onResponse( ServerMessage channel, byte type,  byte[] data) {
    if (type == 41 && app.recordHandler != null) {
      return app.recordHandler.onResponse(channel, type, data);
    } else {
      return false;
    }
  }

  public final void onAck( ServerMessage channel, boolean connected) {
  }

  public final void onComplete( ServerMessage channel) {
  }
}
